/*
 * Installs the discovery filter around the ActiveMQ broker chain, passing itself so the filter can
 * reach the owning bus.
 */
package com.mitebex.foundation.component.communication;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;

class DiscoveryBrokerPlugin implements BrokerPlugin {

    final MessageBusImpl    bus;

    DiscoveryBrokerPlugin(MessageBusImpl bus) {
        this.bus = bus;
    }

    public Broker installPlugin(Broker broker) throws Exception {
        return new DiscoveryBrokerFilter(this, broker);
    }
}
