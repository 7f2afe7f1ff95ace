package com.mitebex.foundation.thread;

/**
 * Provides an object to use to synchronize access to a shared resource.
 * <p>
 * The following example illustrates how to do this. (Assume that "lock" is a
 * Mutex instance created once in a place accessible to the threads.)
 * 
 * <pre>
 * lock.acquire();
 * try {
 * 	// Access shared resource.
 * } finally {
 * 	lock.release();
 * }
 * </pre>
 */
public class Mutex {

	private Thread owner = null;
	private int lock_count = 0;
	private static final String ERROR_MESSAGE;

	/**
	 * Acquire this Mutex instance for the current thread. Wait until no other
	 * thread holds this lock.
	 */
	public synchronized void acquire() throws InterruptedException {
		boolean acquired = false;

		while (!acquired) {
			if (tryToAcquire()) {
				acquired = true;
			} else {
				wait();
			}
		}
	}

	/**
	 * Return false if another thread holds this lock, true if the current
	 * thread acquired it.
	 */
	public synchronized boolean tryToAcquire() {

		if (owner == null) {
			// No thread currently owns the lock; acquire it.
			owner = Thread.currentThread();
			lock_count = 1;
			return true;
		} else if (owner == Thread.currentThread()) {
			// Lock is already owned by this thread; re-acquire it.
			lock_count++;
			return true;
		} else {
			// Lock is owned by another thread.
			return false;
		}
	}

	/**
	 * Release this Mutex instance.
	 */
	public synchronized void release() {

		if (owner != Thread.currentThread()) {
			// Doesn't hold lock: throw an exception.
			throw new IllegalStateException(ERROR_MESSAGE);
		} else if (--lock_count <= 0) {
			/*
			 * Last re-acquiring thread has released the lock: clean up and
			 * notify other threads that the lock is available.
			 */
			owner = null;
			notify();
		}
	}

	static {
		final char[] buf = "".toCharArray();
		for (int i = 0; i < buf.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 101;
				break;
			case 1:
				key = 42;
				break;
			case 2:
				key = 46;
				break;
			case 3:
				key = 33;
				break;
			default:
				key = 123;
				break;
			}
			buf[i] = (char) (buf[i] ^ key);
		}
		ERROR_MESSAGE = new String(buf).intern();
	}

}
