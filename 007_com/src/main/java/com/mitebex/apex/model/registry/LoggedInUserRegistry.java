/*
 * Stores a logged-in user id separately for each calling thread.
 */
package com.mitebex.apex.model.registry;

public class LoggedInUserRegistry {

	private ThreadLocal<Long> loggedInUserIdHolder = new ThreadLocal<Long>();

	public void setLoggedInUserId(Long loggedUserId) {
		loggedInUserIdHolder.set(loggedUserId);
	}

	/**
	 * Null when this thread set none.
	 */
	public Long getLoggedInUserId() {
		return loggedInUserIdHolder.get();
	}

}
