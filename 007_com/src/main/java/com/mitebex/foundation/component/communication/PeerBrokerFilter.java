/*
 * Forwards broker add and remove events to the wrapped broker and tells the message bus to join
 * the HA network once per broker id and to leave it when no registered peer with that id remains.
 * Peers are checked before registering on add and after unregistering on remove.
 */
package com.mitebex.foundation.component.communication;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.command.BrokerInfo;

class PeerBrokerFilter extends BrokerFilter {

    private final MessageBusImpl messageBus;

    PeerBrokerFilter(MessageBusImpl messageBus, Broker broker) {
        super(broker);
        this.messageBus = messageBus;
    }

    @Override
    public void addBroker(Connection connection, BrokerInfo info) {
        // Only brokers that report a broker upload URL are handled.
        if(info.getBrokerUploadUrl() == null) {
            return;
        }

        // Stays true unless a registered peer with this broker id already has an upload URL, so
        // repeated connections from one broker cause one join.
        boolean socketActiveBrokerBegin = true;
        BrokerInfo[] peers = getPeerBrokerInfos();
        for (BrokerInfo peer : peers) {
            if (peer.getBrokerId().equals(info.getBrokerId())) {
                if(peer.getBrokerUploadUrl() != null) {
                    socketActiveBrokerBegin = false;
                }
            }
        }

        // Registering after the scan keeps this entry from counting as an existing peer.
        super.addBroker(connection, info);

        if (socketActiveBrokerBegin) {
            messageBus.joinHaNetwork(connection, info);
        }
    }

    @Override
    public void removeBroker(Connection connection, BrokerInfo info) {
        // Unregistering first leaves only the other registrations for this id in the scan below.
        super.removeBroker(connection, info);

        boolean socketActiveBrokerEnd = true;
        BrokerInfo[] peers = getPeerBrokerInfos();
        for (BrokerInfo peer : peers) {
            if (peer.getBrokerId().equals(info.getBrokerId())) {
                // This checks the broker URL, not the upload URL that addBroker tests.
                if(peer.getBrokerURL() != null) {
                    socketActiveBrokerEnd = false;
                }
            }
        }

        if (socketActiveBrokerEnd) {
            messageBus.leaveHaNetwork(connection, info);
        }
    }
}
