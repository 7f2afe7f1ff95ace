package com.mitebex.apex.model.notifications.source;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands out one ReentrantLock per source notification and device pair, and drops all locks of a
 * source once it is older than the lock timeout. Every public method that touches the maps is
 * synchronized, and the private helpers rely on that monitor.
 */
public class NotificationLockManager extends TelviRoObject {
	
	/**
	 * The default lock timeout as a time delta in milliseconds.  Value is currently 30 Minutes.
	 */
	private final static long DEFAULT_LOCK_TIMEOUT = 1800000;

	// We do not keep a reference to the notification object itself.  We keep
	// the unique id so that we can locate the central notification object on demand.
	// <source notification id + device Id , ReentrantLock>
	private Map<String, ReentrantLock> notificationLock = null;

	// <source notification id , list of lock keys>
	private Map<String, List<String>> sourceToLocks = null;
	
	/**
	 * The lock timeout as a time delta in milliseconds.  By default this is
	 * set to DEFAULT_LOCK_TIMEOUT.
	 */
	private long lockTimeout = DEFAULT_LOCK_TIMEOUT;
	
	private List<TimeEntry> sourceTimeList = null;
	
	public NotificationLockManager () {
		notificationLock = new HashMap<String, ReentrantLock>();
		sourceToLocks = new HashMap<String, List<String>>();
		sourceTimeList = new ArrayList<TimeEntry> ();
	}

	/**
	 * Repeated calls with the same ids return the same lock instance until that source's locks are
	 * removed or expire. A null id throws NullPointerException before anything is stored.
	 */
	public synchronized ReentrantLock getLock (Long sourceNotifID, Long devID) {
		
		String theKey = new StringBuilder (sourceNotifID.toString()).append(':').append(devID.toString()).toString();
		if (notificationLock.containsKey(theKey)) {
			return notificationLock.get(theKey);
		}
		ReentrantLock aLock = new ReentrantLock ();
		addToSourceLocksMap(sourceNotifID.toString(), theKey);
		notificationLock.put(theKey, aLock);
		return aLock;
	}
	
	public synchronized void removeLocks (Long sourceNotifID) {
		removeLocksWitoutLocking (sourceNotifID);
		Iterator<TimeEntry> it = sourceTimeList.iterator();
		while (it.hasNext()) {
			if (it.next().sourceId.equals(sourceNotifID.toString())) {
				it.remove();
			}
		}
	}
	
	
	/**
	 * An entry is appended only when a source gets its first lock, so sourceTimeList stays ordered
	 * oldest first.
	 */
	private class TimeEntry {
		String 	sourceId;
		long	addedTime;
		
		TimeEntry (String sourceId, long addedTime) {
			this.sourceId = sourceId;
			this.addedTime = addedTime;
		}
	}
	
	private void addToSourceLocksMap (String srcNotfID, String lockKey) {
		// Not using thread lock, because this is private to this manager.   The 
		// calling method holds the lock.
		if (!sourceToLocks.containsKey(srcNotfID)) {
			List<String> aList = new ArrayList<String> ();
			aList.add(lockKey);
			sourceToLocks.put(srcNotfID, aList);
			// Expiry is checked only here, when a new source is registered. Nothing else triggers
			// it.
			sourceTimeList.add(new TimeEntry (srcNotfID, System.currentTimeMillis()));
			removeOldEntries ();
			this.logTrace(LogMessages.NUM_LOCKS, new Object[] {notificationLock.size()});
		} else {
			List<String> theLocksList = sourceToLocks.get(srcNotfID);
			theLocksList.add(lockKey);
			sourceToLocks.put(srcNotfID, theLocksList);
		}
	}
	
	/**
	 * Stops at the first unexpired entry, relying on the oldest-first order. With the 1800000 ms
	 * default, an entry added 1800001 ms ago is removed and one added exactly 1800000 ms ago is
	 * kept.
	 */
	private void removeOldEntries () {
		
		long currentTime = System.currentTimeMillis();
		List<TimeEntry> removeEntries = new ArrayList<TimeEntry> (); // Used to delayed removing element from sourceTimeList.
		for (TimeEntry entry : sourceTimeList) {
			if (currentTime - entry.addedTime > getLockTimeout()) {
					removeEntries.add(entry);
			} else {
				break;
			}
		}
		if (removeEntries.size() > 0) {
			sourceTimeList.removeAll(removeEntries);
			for (TimeEntry rentry : removeEntries) {
				// The id was stored with Long.toString, so parsing it back yields the same value.
				removeLocksWitoutLocking (Long.parseLong(rentry.sourceId));
			}
		}
	}
	/**
	 * The caller must hold the manager's monitor. An unknown id is a no-op. This tolerates an
	 * entry whose locks are already gone.
	 */
	private void removeLocksWitoutLocking (Long sourceNotifID) {
		
		if (!sourceToLocks.containsKey(sourceNotifID.toString())) {
			return;
		}
		List<String> lockKeys = sourceToLocks.remove(sourceNotifID.toString());
		for (String key : lockKeys) {
			notificationLock.remove(key);
		}
	}
	
	/**
	 * @return the lockTimeout
	 */
	public long getLockTimeout() {
		return lockTimeout;
	}

	/**
	 * @param lockTimeout the lockTimeout to set
	 */
	public void setLockTimeout(long lockTimeout) {
		this.lockTimeout = lockTimeout;
	}
	
}
