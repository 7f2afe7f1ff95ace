package com.mitebex.foundation.component.communication;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.command.BrokerInfo;

final class MessageBusImpl$2$1 extends BrokerFilter
{
	MessageBusImpl$2$1(final MessageBusImpl$2 plugin, final Broker next)
	{
		super(next);
		this.plugin = plugin;
	}

	@Override
	public void addBroker(Connection connection, BrokerInfo info)
	{
		if (info.getBrokerUploadUrl() == null)
		{
			// Only brokers with an upload URL are of interest
			return;
		}

		// Notify only if no known peer with this broker id has an upload URL
		boolean firstTime = true;
		for (final BrokerInfo peer : this.getPeerBrokerInfos())
		{
			if (peer.getBrokerId()
					.equals(info.getBrokerId()) && peer.getBrokerUploadUrl() != null)
			{
				firstTime = false;
			}
		}

		super.addBroker(connection, info);

		if (firstTime)
		{
			MessageBusImpl._access$10(this.plugin.bus, connection, info);
		}
	}

	@Override
	public void removeBroker(Connection connection, BrokerInfo info)
	{
		super.removeBroker(connection, info);

		// Notify only if no remaining peer with this broker id has a broker URL
		boolean lastTime = true;
		for (final BrokerInfo peer : this.getPeerBrokerInfos())
		{
			if (peer.getBrokerId()
					.equals(info.getBrokerId()) && peer.getBrokerURL() != null)
			{
				lastTime = false;
			}
		}

		if (lastTime)
		{
			MessageBusImpl._access$11(this.plugin.bus, connection, info);
		}
	}

	final MessageBusImpl$2 plugin;
}
