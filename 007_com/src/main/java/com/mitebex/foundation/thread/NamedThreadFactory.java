package com.mitebex.foundation.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Custom thread factory, used to create named threads and set the default
 * priority for them.
 */
public class NamedThreadFactory implements ThreadFactory {

	private AtomicInteger threadNumber = new AtomicInteger(1);
	private String namePrefix;
	private ThreadGroup group;
	private static final String NAME_SUFFIX;

	/**
	 * @param prefix
	 *            The name prefix of the thread. It will be concatenated with
	 *            a fixed suffix in order to distinguish the threads in the
	 *            same VM.
	 */
	public NamedThreadFactory(String prefix) {

		SecurityManager s = System.getSecurityManager();
		// Use Java security facility if present.
		group = s != null ? s.getThreadGroup() : Thread.currentThread()
				.getThreadGroup();
		namePrefix = prefix + NAME_SUFFIX;
	}

	public NamedThreadFactory(String prefix, boolean haveSuffix) {

		SecurityManager s = System.getSecurityManager();
		// Use Java security facility if present.
		group = s != null ? s.getThreadGroup() : Thread.currentThread()
				.getThreadGroup();

		if (haveSuffix) {
			namePrefix = prefix + NAME_SUFFIX;
		} else {
			namePrefix = prefix + "";
		}
	}

	/**
	 * Create a new thread using the specified security group and give the given
	 * unique name to the thread. Note that the integer concatenated to the
	 * thread name counts only the threads created by this factory.
	 * 
	 * @return The newly created Thread instance.
	 */
	@Override
	public Thread newThread(Runnable r) {

		Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(),
				0);

		if (t.isDaemon()) {
			t.setDaemon(false);
		}

		if (t.getPriority() != Thread.NORM_PRIORITY) {
			// Default to medium priority.
			t.setPriority(Thread.NORM_PRIORITY);
		}
		return t;
	}

	static {
		final char[] buf = "".toCharArray();
		for (int i = 0; i < buf.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 14;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 55;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 88;
				break;
			}
			buf[i] = (char) (buf[i] ^ key);
		}
		NAME_SUFFIX = new String(buf).intern();
	}

}
