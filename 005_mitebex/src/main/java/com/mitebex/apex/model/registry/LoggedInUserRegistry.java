/*
 * Keeps one user id per thread; get returns null in any thread that has not called set.
 */
package com.mitebex.apex.model.registry;

public class LoggedInUserRegistry {

	private ThreadLocal<Long> loggedInUserIdHolder = new ThreadLocal<Long>();

	public void setLoggedInUserId(Long userId) {
		loggedInUserIdHolder.set(userId);
	}

	public Long getLoggedInUserId() {
		return loggedInUserIdHolder.get();
	}

}
