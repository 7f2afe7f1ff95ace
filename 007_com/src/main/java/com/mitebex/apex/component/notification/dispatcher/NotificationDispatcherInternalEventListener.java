package com.mitebex.apex.component.notification.dispatcher;

/**
 * Receives the timed internal events of the Notification Dispatcher.
 */
public interface NotificationDispatcherInternalEventListener {

	/**
	 * Check for notifications that have not been serviced in time.
	 */
	void onCheckUnservicedNotifications();

	/**
	 * Check the notifications being dispatched.
	 */
	void onCheckDispatchingNotifications();

	/**
	 * Process the dispatch requests received from the device engines.
	 */
	void onCheckProcessDispatchRequests();
}
