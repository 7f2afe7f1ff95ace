/*
 * Extends JMSUnwrapTransformer so MessageBusImpl can drop incoming remote messages before
 * unwrapping: transform returns null when the bus's filter rejects the wrapper, otherwise the
 * parent unwraps it with the given XStream.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.transformer.JMSUnwrapTransformer;
import com.thoughtworks.xstream.XStream;

import javax.jms.JMSException;

final class FilteringUnwrapTransformer extends JMSUnwrapTransformer {

	final MessageBusImpl bus;

	FilteringUnwrapTransformer(final MessageBusImpl bus, final XStream transformer) {
		super(transformer);
		this.bus = bus;
	}

	@Override
	public Object transform(final MessageWrapper msgw) throws JMSException {
		/*
		 * drop message if bus doesn't want it
		 */
		if (bus._filterIncomingRemoteMessage(msgw)) return null;
		return super.transform(msgw);
	}

}
