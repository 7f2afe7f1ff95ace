/*
 * Carries a health-monitor listener as an internal event, and calling it back with
 * onCheckMessageBusEvent when fired.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.thread.InternalEvent;

public class CheckMessageBusEvent implements InternalEvent
{
	private HealthMonitorInternalEventListener	listener;

	public
		CheckMessageBusEvent(HealthMonitorInternalEventListener listener)
	{
		setListener(listener);
	}

	public void
		fireEvent()
	{
		// The listener is not checked, so a null passed to the constructor surfaces here as a
		// NullPointerException.
		getListener().onCheckMessageBusEvent();
	}

	private HealthMonitorInternalEventListener
		getListener()
	{
		return this.listener;
	}

	private void
		setListener(HealthMonitorInternalEventListener listener)
	{
		this.listener = listener;
	}
}
