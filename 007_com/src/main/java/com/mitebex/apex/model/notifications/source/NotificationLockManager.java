/*
 * Hands out one ReentrantLock per pair of notification id and lock id. The lock is created on the
 * first request and the same object is returned after that. Keys are grouped under the
 * notification id, and each group's first registration time is recorded. Groups older than the
 * lock timeout are dropped whenever a new group appears. getLock and removeLocks synchronize on
 * the manager, which guards the three plain collections.
 */
package com.mitebex.apex.model.notifications.source;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class NotificationLockManager extends TelviRoObject {

	/**
	 * In milliseconds, compared against differences of System.currentTimeMillis; 1800000 ms is 30
	 * minutes.
	 */
	private static final long DEFAULT_LOCK_TIMEOUT = 1800000;

	// cache mapping event notification's unique key -> notification lock
	private Map<String, ReentrantLock> notificationLock = null;

	// cache mapping source notification ids -> event notification unique keys
	private Map<String, List<String>> sourceToLocks = null;

	private long lockTimeout = DEFAULT_LOCK_TIMEOUT;

	private List<TimeEntry> sourceTimeList = null;

	public NotificationLockManager() {
		notificationLock = new HashMap<String, ReentrantLock>();
		sourceToLocks = new HashMap<String, List<String>>();
		sourceTimeList = new ArrayList<TimeEntry>();
	}

	/**
	 * Example: getLock(5L, 7L) uses key "5:7" and files it under "5". Both ids must be non-null,
	 * since toString is called on them.
	 */
	public synchronized ReentrantLock getLock(Long notificationId, Long lockId) {

		String fullKey = notificationId.toString() + ":" + lockId.toString();
		ReentrantLock rvalue;
		if (notificationLock.containsKey(fullKey)) {

			rvalue = notificationLock.get(fullKey);
		} else {
			rvalue = new ReentrantLock();
			addToSourceLocksMap(notificationId.toString(), fullKey);
			notificationLock.put(fullKey, rvalue);
		}

		return rvalue;
	}

	/**
	 * Also drops the id's TimeEntry, which removeLocksWitoutLocking leaves in place.
	 */
	public synchronized void removeLocks(Long sourceNotificationId) {
		removeLocksWitoutLocking(sourceNotificationId);
		for (Iterator<TimeEntry> it = sourceTimeList.iterator(); it.hasNext();) {
			if (it.next().sourceId.equals(sourceNotificationId.toString())) {
				it.remove();
			}
		}
	}

	/**
	 * Only a source id's first key creates a TimeEntry and triggers eviction. The logged count is
	 * taken before getLock stores the new lock.
	 */
	private void addToSourceLocksMap(final String sourceNotificationId, final String key) {
		if (!sourceToLocks.containsKey(sourceNotificationId)) {
			List<String> temp = new ArrayList<String>();
			temp.add(key);

			sourceToLocks.put(sourceNotificationId, temp);

			sourceTimeList.add(new TimeEntry(this, sourceNotificationId, System.currentTimeMillis()));

			removeOldEntries();

			logTrace(LogMessages.NUM_LOCKS, new Object[] { notificationLock.size() });
		} else {
			List<String> temp = sourceToLocks.get(sourceNotificationId);
			temp.add(key);
			sourceToLocks.put(sourceNotificationId, temp);
		}
	}

	/**
	 * Expired entries are collected first and removed afterwards, because removing during the
	 * for-each would throw ConcurrentModificationException. An entry expires when its age strictly
	 * exceeds the timeout.
	 */
	private void removeOldEntries() {
		long now = System.currentTimeMillis();
		List<TimeEntry> found = new ArrayList<TimeEntry>();
		for (TimeEntry time1 : sourceTimeList) {
			if ((now - time1.addedTime) > getLockTimeout()) {
				found.add(time1);
			}
		}

		if (found.size() > 0) {
			sourceTimeList.removeAll(found);

			for (TimeEntry time1 : found) {
				// remove locks
				removeLocksWitoutLocking(Long.parseLong(time1.sourceId));
			}
		}
	}

	/**
	 * Relies on the caller holding the manager's monitor. Holders of a dropped lock can still use
	 * it, and the next getLock for that key creates a new lock.
	 */
	private void removeLocksWitoutLocking(Long sourceNotificationId) {

		if (!sourceToLocks.containsKey(sourceNotificationId.toString())) {
			return;
		}

		List<String> l = sourceToLocks.remove(sourceNotificationId.toString());
		for (String lkey : l) {
			notificationLock.remove(lkey);
		}

	}

	public long getLockTimeout() {
		return lockTimeout;
	}

	public void setLockTimeout(long val) {
		lockTimeout = val;
	}

}
