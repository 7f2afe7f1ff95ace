package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

final class BusTaskC implements Callable<Object> {

	BusTaskC(final MessageBusImpl bus) {
		super();
		this.bus = bus;
	}

	final MessageBusImpl bus;

	public Object call() throws Exception {
		bus.localTopicConsumer();
		return null;
	}
}
