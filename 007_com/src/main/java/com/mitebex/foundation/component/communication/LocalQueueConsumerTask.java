/*
 * Callable that runs the bus's localQueueConsumer on the bus given at construction.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

final class LocalQueueConsumerTask implements Callable<Object> {

	LocalQueueConsumerTask(final MessageBusImpl bus) {
		super();
		this.bus = bus;
	}

	final MessageBusImpl bus;

	/**
	 * Always returns null, and exceptions from the bus propagate.
	 */
	public Object call() throws Exception {
		bus.localQueueConsumer();
		return null;
	}

}
