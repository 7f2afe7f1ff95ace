/*
 * A Callable that runs MessageBusImpl._access$15 on its bus; its null result carries no data, only
 * completion or a thrown exception.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

final class MessageBusImpl$6 implements Callable<Object>
{
	MessageBusImpl$6(final MessageBusImpl bus)
	{
		this.bus = bus;
	}

	@Override
	public Object call() throws Exception
	{
		MessageBusImpl._access$15(this.bus);
		return null;
	}

	final MessageBusImpl bus;
}
