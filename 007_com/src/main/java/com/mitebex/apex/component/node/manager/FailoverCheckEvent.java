/*
 * Wraps a listener so that firing this event calls its failover check; the listener is set once
 * when constructed.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.component.thread.InternalEvent;

public class FailoverCheckEvent implements InternalEvent {

	private NodeManagerInternalEventListener listener;

	public FailoverCheckEvent(NodeManagerInternalEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void fireEvent() {
		// A null listener only fails at this point.
		listener.onFailoverCheckEvent();
	}

}
