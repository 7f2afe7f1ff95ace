/*
 * A Callable that runs MessageBusImpl._access$12 on its bus and returns null, so callers learn
 * only of completion or failure.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

final class MessageBusImpl$3 implements Callable<Object>
{
	MessageBusImpl$3(final MessageBusImpl bus)
	{
		this.bus = bus;
	}

	@Override
	public Object call() throws Exception
	{
		MessageBusImpl._access$12(this.bus);
		return null;
	}

	final MessageBusImpl bus;
}
