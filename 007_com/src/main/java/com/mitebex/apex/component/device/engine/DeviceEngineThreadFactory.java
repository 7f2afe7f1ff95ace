/*
 * Creates the worker threads for a device engine thread pool, naming each from a prefix that
 * embeds the pool's protocol name plus a per-factory counter. The constructor fixes the thread
 * group and prefix once; newThread only appends the next counter value.
 */
package com.mitebex.apex.component.device.engine;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class DeviceEngineThreadFactory implements ThreadFactory {

    /* XOR key for the encoded name parts */
    private static final char[] STRING_KEY = {72, 95, 43, 91, 127};

    /* [0] thread name prefix, [1] separator after the protocol name */
    private static final String[] STRINGS = {
        decode(""), decode("")
    };

    final ThreadGroup group;
    final AtomicInteger threadNumber;
    final String namePrefix;

    final DeviceEngineThreadPool threadPool;

    DeviceEngineThreadFactory(DeviceEngineThreadPool daThreadPool) {
        threadPool = daThreadPool;
        threadNumber = new AtomicInteger(1);
        SecurityManager s = System.getSecurityManager();
        // Uses the security manager's thread group when one is installed, otherwise the creating
        // thread's group.
        group = (s != null)? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = STRINGS[0]
            + daThreadPool.getProtocolName() + STRINGS[1];
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement starts at 1, so the first thread ends in 1, then 2; stack size 0 leaves
        // the size to the JVM.
        Thread t = new Thread(group, r,
                              namePrefix + threadNumber.getAndIncrement(),
                              0);
        // New threads inherit daemon status and priority from their creator, so both are reset
        // here.
        if (t.isDaemon())
            t.setDaemon(false);
        if (t.getPriority() != Thread.NORM_PRIORITY)
            t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The modulo repeats the five-char key over inputs longer than the key.
            chars[i] = (char) (chars[i] ^ STRING_KEY[i % STRING_KEY.length]);
        }
        return new String(chars).intern();
    }

}
