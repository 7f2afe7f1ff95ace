package com.mitebex.apex.component.monitor.health;

public interface HealthMonitorInternalEventListener {

	/**
	 * handleCheckDatabaseConnectivity
	 * This is called by the CheckDatabaseConnectivityEvent to check database connectivity.
	 */
	public void onCheckDatabaseConnectivityEvent();

	/**
	 * Called to report a system health event.
	 * @param type
	 * @param amplifyingInfo
	 */
	public void onSystemHealthEvent(HealthNotificationType type, String... amplifyingInfo);

	/**
	 * Called by the CheckMessageBusEvent to check the communication with the other nodes.
	 */
	public void onCheckMessageBusEvent();

}
