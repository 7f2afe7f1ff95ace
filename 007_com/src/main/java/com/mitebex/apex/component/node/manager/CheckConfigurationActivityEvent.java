/*
 * Wraps a listener so that firing this event runs its configuration activity check; the listener
 * cannot change after construction.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.component.thread.InternalEvent;

public class CheckConfigurationActivityEvent implements InternalEvent {

	private NodeManagerInternalEventListener listener;

	public CheckConfigurationActivityEvent(
			NodeManagerInternalEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void fireEvent() {
		// A null listener fails here rather than in the constructor.
		listener.onCheckConfigurationActivityEvent();
	}

}
