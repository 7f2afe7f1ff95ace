/*
 * An ActiveMQ broker plugin that wraps the next broker in the chain with a MessageBusImpl$2$1
 * filter, which reaches the bus through this plugin.
 */
package com.mitebex.foundation.component.communication;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;

final class MessageBusImpl$2 implements BrokerPlugin
{
	MessageBusImpl$2(final MessageBusImpl bus)
	{
		this.bus = bus;
	}

	@Override
	public Broker installPlugin(final Broker next) throws Exception
	{
		return new MessageBusImpl$2$1(this, next);
	}

	final MessageBusImpl bus;
}
