package com.mitebex.apex.component.monitor.health;

public interface NotificationGenerator
{
	/**
	 * Generate a notification using the default target.
	 */
	public void generateNotification(String message);
}
