/*
 * Wraps a listener so that firing this event calls its component statistics check; the listener is
 * fixed at construction.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.component.thread.InternalEvent;

public class CheckComponentStatisticsEvent implements InternalEvent {

	private NodeManagerInternalEventListener listener;

	public CheckComponentStatisticsEvent(
			NodeManagerInternalEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void fireEvent() {
		// A null listener is only detected here, as a NullPointerException.
		listener.onCheckComponentStatisticsEvent();
	}

}
