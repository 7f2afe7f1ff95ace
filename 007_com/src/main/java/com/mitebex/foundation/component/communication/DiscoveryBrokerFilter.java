/*
 * Intercepts broker-join events in the embedded ActiveMQ broker, so that each joining broker that
 * advertises an upload URL is registered with the bus's network connector discovery agent.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.utility.ExceptionUtility;

import java.io.IOException;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.command.BrokerInfo;

class DiscoveryBrokerFilter extends BrokerFilter {

    final DiscoveryBrokerPlugin    plugin;

    DiscoveryBrokerFilter(DiscoveryBrokerPlugin plugin, Broker broker) {
        super(broker);
        this.plugin = plugin;
    }

    @Override
    public void addBroker(Connection connection, BrokerInfo info) {
        // Delegating first keeps the normal broker registration, and discovery registration
        // happens only after it.
        super.addBroker(connection, info);

        if (info.getBrokerUploadUrl() == null) {
            return;
        }

        try {
            plugin.bus.networkConnector.getDiscoveryAgent().registerService(info.getBrokerUploadUrl());
        } catch (IOException e) {
            // addBroker cannot declare checked exceptions, so the IOException is rethrown
            // unchecked.
            throw ExceptionUtility.recastToRuntime(e);
        }
    }

}
