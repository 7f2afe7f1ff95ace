/*
 * Keeps one shared ReentrantLock per notification ID, created on first request.
 */
package com.mitebex.apex.model.notifications;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class NotificationLockManager {

	private ConcurrentHashMap<Long, ReentrantLock> notificationLocks = null;
	
	public NotificationLockManager() {
		notificationLocks = new ConcurrentHashMap<Long, ReentrantLock> ();
	}
	
	public ReentrantLock getLock(Long notificationID){
		ReentrantLock lock = new ReentrantLock ();
		// putIfAbsent is atomic, so concurrent callers for an ID share one lock; the new lock is
		// dropped if another was stored first.
		ReentrantLock returned = notificationLocks.putIfAbsent(notificationID, lock);
		if(returned == null){
			//the returned value is null, so the value was not present in the map
			returned = lock;
		}
		return returned;
	}
	
	public void removeLock(Long notificationID, ReentrantLock lock){
		// Removes the entry only if this exact lock is still mapped to the ID.
		notificationLocks.remove(notificationID, lock);
	}
}
