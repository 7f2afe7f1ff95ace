/*
 * Under MXBean naming the getter surfaces as a read-only attribute, CurrentLoggedIns.
 */
package com.mitebex.apex.web;

/**
 * JMX view of the number of users logged in to the web interface.
 */
public interface LoginMXBean {

	int getCurrentLoggedIns();
}
