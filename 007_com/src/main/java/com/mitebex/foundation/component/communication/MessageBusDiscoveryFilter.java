/*
 * Extends the ActiveMQ broker filter chain so that each peer broker added with an upload URL is
 * also registered with the discovery agent of the bus's transport connector.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.utility.ExceptionUtility;

import java.io.IOException;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.command.BrokerInfo;

class MessageBusDiscoveryFilter extends BrokerFilter
{
    final MessageBusDiscoveryPlugin plugin;

    MessageBusDiscoveryFilter(MessageBusDiscoveryPlugin plugin, Broker broker)
    {
        super(broker);
        this.plugin = plugin;
    }

    @Override
    public void addBroker(Connection client, BrokerInfo info)
    {
        // The wrapped broker records the peer first, so the peer is added even when it has no URL
        // or registration later fails.
        super.addBroker(client, info);

        if (info.getBrokerUploadUrl() == null)
        {
            // Only brokers with an upload URL are registered for discovery.
            return;
        }
        try
        {
            MessageBusImpl.transportConnector(plugin.bus).getDiscoveryAgent().registerService(info.getBrokerUploadUrl());
        }
        catch (final IOException e)
        {
            // addBroker declares no checked exceptions, so the IOException is rethrown as the
            // unchecked exception that recastToRuntime returns.
            throw ExceptionUtility.recastToRuntime(e);
        }
    }
}
