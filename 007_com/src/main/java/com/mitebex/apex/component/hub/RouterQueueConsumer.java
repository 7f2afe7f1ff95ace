/*
 * Consumer for a RouterQueue that takes queued messages one at a time and hands each to the
 * queue's post.
 */
package com.mitebex.apex.component.hub;

import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.foundation.thread.SEDAProcessor;

public class RouterQueueConsumer extends SEDAProcessor {

	private RouterQueue routerQueue;
	
	/**
	 * The same queue is stored twice: as the base queue read by getQueueMessage, and as the typed
	 * RouterQueue used for post. start runs only after both are set.
	 */
	public RouterQueueConsumer(RouterQueue routerQueue) {

		setRouterQueue(routerQueue);
		setQueue(routerQueue);
		
		start();
		
	}
	
	/**
	 * Returns true only when a message was taken; a null read returns false.
	 */
	public boolean process() {

		boolean dequeued = false;
		
		APMessage message = (APMessage)getQueueMessage();
		if(message != null) {
			getRouterQueue().post(message);
			dequeued = true;
		}
		
		return(dequeued);
	}

	private RouterQueue getRouterQueue() {
		return routerQueue;
	}

	private void setRouterQueue(RouterQueue routerQueue) {
		this.routerQueue = routerQueue;
	}
}
