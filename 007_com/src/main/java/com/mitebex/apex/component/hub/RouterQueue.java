/*
 * Staged queue whose consumer hands each dequeued APMessage to an injected InboundMessageHandler.
 * createProcessor supplies a RouterQueueConsumer bound to this queue. post and isActive both
 * delegate to the handler, so it must be set before either is used.
 */
package com.mitebex.apex.component.hub;

import com.mitebex.apex.component.hub.ape2.apjc.InboundMessageHandler;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.foundation.thread.SEDAProcessor;
import com.mitebex.foundation.thread.SEDAQueue;

public class RouterQueue extends SEDAQueue {
	private InboundMessageHandler inboundMessageHandler;

	protected SEDAProcessor createProcessor() {
		return new RouterQueueConsumer(this);
	}

	protected void post(APMessage apMessage) {
		getInboundMessageHandler().post(apMessage);
	}

	protected boolean isActive() {
		return getInboundMessageHandler().isActive();
	}

	public InboundMessageHandler getInboundMessageHandler() {
		return inboundMessageHandler;
	}

	public void setInboundMessageHandler(
			InboundMessageHandler inboundMessageHandler) {
		this.inboundMessageHandler = inboundMessageHandler;
	}
}
