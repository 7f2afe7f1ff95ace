/*
 * Wraps a listener so that firing this event calls its session check; the listener is set once
 * when constructed.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.component.thread.InternalEvent;

public class CheckSessionEvent implements InternalEvent {

	private NodeManagerInternalEventListener listener;

	public CheckSessionEvent(NodeManagerInternalEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void fireEvent() {
		// A null listener only fails at this point.
		listener.onCheckSessionEvent();
	}

}
