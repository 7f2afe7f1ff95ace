/*
 * Wraps a listener so that firing this event calls its message check; the listener is set once
 * when constructed.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.component.thread.InternalEvent;

public class CheckMessagesEvent implements InternalEvent {

	private NodeManagerInternalEventListener listener;

	public CheckMessagesEvent(NodeManagerInternalEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void fireEvent() {
		// A null listener only fails at this point.
		listener.onCheckMessagesEvent();
	}

}
