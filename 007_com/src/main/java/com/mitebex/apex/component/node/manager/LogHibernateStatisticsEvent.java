/*
 * Holds one listener from construction and forwards each firing of the event to that listener's
 * statistics callback.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.component.thread.InternalEvent;

/**
 * Event that triggers logging of hibernate statistics.
 */
public class LogHibernateStatisticsEvent implements InternalEvent {

	private NodeManagerInternalEventListener listener;

	public LogHibernateStatisticsEvent(
			NodeManagerInternalEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void fireEvent() {
		// The handler name differs from the class name, so search for this method when tracing the
		// event.
		listener.onCheckLogHibernateStatisticsEvent();
	}

}
