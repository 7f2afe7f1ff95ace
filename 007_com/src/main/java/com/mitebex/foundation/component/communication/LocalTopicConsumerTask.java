/*
 * Callable that runs the bus's localTopicConsumer on the bus given at construction.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

final class LocalTopicConsumerTask implements Callable<Object> {

	LocalTopicConsumerTask(final MessageBusImpl bus) {
		super();
		this.bus = bus;
	}

	final MessageBusImpl bus;

	/**
	 * Always returns null, and exceptions from the bus propagate.
	 */
	public Object call() throws Exception {
		bus.localTopicConsumer();
		return null;
	}
}
