package com.mitebex.foundation.component.communication;

class MessageBusImpl$RequestReply
	{
		boolean replied;
		boolean exception;
		Object reply;
		final MessageBusImpl bus;

		private MessageBusImpl$RequestReply(final MessageBusImpl bus) {
			super();
			this.bus = bus;
		}

		// the second argument is unused
		MessageBusImpl$RequestReply(final MessageBusImpl bus, final MessageBusImpl$RequestReply unused) {
			this(bus);
		}

	}
