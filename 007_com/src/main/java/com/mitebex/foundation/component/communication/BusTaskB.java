package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

final class BusTaskB implements Callable<Object> {

	BusTaskB(final MessageBusImpl bus) {
		super();
		this.bus = bus;
	}

	final MessageBusImpl bus;

	public Object call() throws Exception {
		bus.localQueueConsumer();
		return null;
	}

}
