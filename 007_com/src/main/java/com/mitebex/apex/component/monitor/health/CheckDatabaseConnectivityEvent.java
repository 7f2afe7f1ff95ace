package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.thread.InternalEvent;

public class CheckDatabaseConnectivityEvent implements InternalEvent  {
	private HealthMonitorInternalEventListener listener;

	public CheckDatabaseConnectivityEvent( HealthMonitorInternalEventListener listener ) {
		setListener( listener );
	}

	/**
	 * Notifies the listener that the database connectivity should be checked.
	 */
	public void fireEvent() {
		getListener().onCheckDatabaseConnectivityEvent();
	}

	/**
	 * @return Returns the listener.
	 */
	private HealthMonitorInternalEventListener getListener() {
		return listener;
	}

	/**
	 * @param listener The listener to set.
	 */
	private void setListener( HealthMonitorInternalEventListener listener ) {
		this.listener = listener;
	}
}
