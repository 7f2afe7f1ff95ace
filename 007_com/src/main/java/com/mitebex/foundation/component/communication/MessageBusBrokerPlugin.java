/*
 * Wraps an ActiveMQ broker in a BrokerFilter so that the bus trusts a peer broker when it first
 * appears and untrusts it when its last entry is gone.
 */
package com.mitebex.foundation.component.communication;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.command.BrokerInfo;

final class MessageBusBrokerPlugin implements BrokerPlugin {

	final MessageBusImpl bus;

	MessageBusBrokerPlugin(final MessageBusImpl bus) {
		super();
		this.bus = bus;
	}

	public Broker installPlugin(final Broker broker) throws Exception {
		return new BrokerFilter(broker) {
			public void addBroker(final Connection conn, final BrokerInfo brokerInfoToAdd) {
				// A peer without an upload URL returns here and never reaches the wrapped broker,
				// so it is neither added nor trusted.
				if (brokerInfoToAdd.getBrokerUploadUrl() == null) return;

				// check that we haven't already trusted this broker
				boolean firstTime = true;
				// The scan runs before super.addBroker, so the new entry is not yet listed. A
				// match means this id is already known with an upload URL.
				for (final BrokerInfo knownBroker : getPeerBrokerInfos()) {
					if (knownBroker.getBrokerId().equals(brokerInfoToAdd.getBrokerId()) && knownBroker.getBrokerUploadUrl() != null) {
						firstTime = false;
						break;
					}
				}
				super.addBroker(conn, brokerInfoToAdd);
				if (firstTime) {
					bus._trustBroker(conn, brokerInfoToAdd);
				}

			}

			public void removeBroker(final Connection conn, final BrokerInfo brokerInfo) {
				// The wrapped broker removes the peer first, so the scan sees only the remaining
				// entries. Any entry with the same id and a broker URL keeps the trust.
				super.removeBroker(conn, brokerInfo);

				// check whether this broker is still a known peer
				boolean lastTime = true;
				for (final BrokerInfo knownBroker : getPeerBrokerInfos()) {
					if (knownBroker.getBrokerId().equals(brokerInfo.getBrokerId()) && knownBroker.getBrokerURL() != null) {
						lastTime = false;
						break;
					}
				}
				// untrust this broker if we are no longer peers
				if (lastTime) {
					bus._untrustBroker(conn, brokerInfo);
				}

			}
		};
	}
}
