/*
 * A Callable that runs MessageBusImpl._access$13 on its bus; its null result carries no data, only
 * completion or a thrown exception.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

final class MessageBusImpl$4 implements Callable<Object>
{
	MessageBusImpl$4(final MessageBusImpl bus)
	{
		this.bus = bus;
	}

	@Override
	public Object call() throws Exception
	{
		MessageBusImpl._access$13(this.bus);
		return null;
	}

	final MessageBusImpl bus;
}
