/*
 * A JMS unwrap transformer that first asks the bus, through _access$16, whether a wrapped message
 * should be dropped. If so it returns null; otherwise it uses the parent's XStream-based
 * transformation.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.transformer.JMSUnwrapTransformer;
import com.thoughtworks.xstream.XStream;

import javax.jms.JMSException;

final class MessageBusImpl$7 extends JMSUnwrapTransformer
{
	MessageBusImpl$7(final MessageBusImpl bus, final XStream xstream)
	{
		super(xstream);
		this.bus = bus;
	}

	@Override
	public Object transform(final MessageWrapper wrapper) throws JMSException
	{
		// The check runs before any unwrapping, so a dropped message never reaches the parent
		// transform.
		if (MessageBusImpl._access$16(this.bus, wrapper))
		{
			// Messages the bus filters out are dropped
			return null;
		}

		return super.transform(wrapper);
	}

	final MessageBusImpl bus;
}
