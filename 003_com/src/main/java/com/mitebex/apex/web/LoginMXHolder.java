/*
 * Counts logged-in users in a single shared instance and exposes the count through the platform
 * MBean server once register has been called. Callers change the count with incrementLoggedIn and
 * decrementLoggedIn, and JMX reads it through getCurrentLoggedIns.
 */
package com.mitebex.apex.web;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.OperationsException;

/**
 * A mbean that tracks the number of logged in users
 */
public class LoginMXHolder implements LoginMXBean {
	public static final LoginMXHolder instance = new LoginMXHolder();
	/**
	 * AtomicInteger keeps increments and decrements from concurrent sessions from being lost;
	 * nothing stops it from going below zero.
	 */
	private AtomicInteger currentLoggedIns = new AtomicInteger(0);

	private LoginMXHolder() {
	}

	public static void register() {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		try {
			ObjectName name = new ObjectName("com.quabelor:type=WebLogin");
			// A second registration under the same ObjectName raises
			// InstanceAlreadyExistsException, an OperationsException, which surfaces here as a
			// RuntimeException.
			mbs.registerMBean(LoginMXHolder.instance, name);
		} catch (OperationsException e) {
			throw new RuntimeException(e);

		} catch (MBeanRegistrationException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getCurrentLoggedIns() {
		return currentLoggedIns.get();
	}

	public int incrementLoggedIn() {
		return currentLoggedIns.incrementAndGet();
	}

	public int decrementLoggedIn() {
		return currentLoggedIns.decrementAndGet();
	}
}
