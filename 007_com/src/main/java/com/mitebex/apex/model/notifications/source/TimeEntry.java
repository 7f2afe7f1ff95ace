/*
 * Holds a source id and its registration time in milliseconds, which NotificationLockManager uses
 * to evict expired lock groups.
 */
package com.mitebex.apex.model.notifications.source;

class TimeEntry {
	String sourceId;
	long addedTime;
	final NotificationLockManager lockManager;

	TimeEntry(NotificationLockManager manager, String sourceId, long time) {
		this.lockManager = manager;
		this.sourceId = sourceId;
		this.addedTime = time;
	}
}
