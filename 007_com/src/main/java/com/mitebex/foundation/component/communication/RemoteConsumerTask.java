/*
 * Wraps MessageBusImpl.remoteConsumer in a Callable for an executor. Any exception propagates from
 * call, and the result is null.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

final class RemoteConsumerTask implements Callable<Object> {

	RemoteConsumerTask(final MessageBusImpl bus) {
		super();
		this.bus = bus;
	}

	final MessageBusImpl bus;

	public Object call() throws Exception {
		bus.remoteConsumer();
		return null;
	}
}
