/*
 * Wraps MessageBusImpl._pollMessages in a Callable so an executor can run it. The call returns
 * null.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

final class PollMessagesTask implements Callable<Object> {

	PollMessagesTask(final MessageBusImpl bus) {
		super();
		this.bus = bus;
	}

	final MessageBusImpl bus;

	public Object call() throws Exception {
		bus._pollMessages();
		return null;
	}

}
