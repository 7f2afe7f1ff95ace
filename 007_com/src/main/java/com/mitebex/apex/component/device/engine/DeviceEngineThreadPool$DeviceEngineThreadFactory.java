package com.mitebex.apex.component.device.engine;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Support for a factory class that handles the creation of threads for the device
 * engine thread pool.
 */
class DeviceEngineThreadFactory implements ThreadFactory {

    //
    // properties
    //

    // The thread pool that uses the factory (for naming).
    final DeviceEngineThreadPool threadPool;

    //
    // internal
    //

    // Thread management.
    final ThreadGroup group;
    final AtomicInteger threadNumber;
    final String namePrefix;

    // Obfuscated thread name parts: [0] suffix, [1] prefix.
    private static final String[] STRINGS = {decode(""), decode("")};

    //
    // implementation
    //

    /**
     * Construct a device engine thread pool factory.
     *
     * @param threadPool The thread pool which uses the factory.
     */
    DeviceEngineThreadFactory(final DeviceEngineThreadPool threadPool) {

        this.threadPool = threadPool;
        threadNumber = new AtomicInteger(1);
        final SecurityManager sm = System.getSecurityManager();
        group = (sm != null) ? sm.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = STRINGS[1] + threadPool.getProtocolName() + STRINGS[0];
    }

    /**
     * Called by the thread pool to start a new thread.
     *
     * @param runnableTask The task that will be run on the thread.
     * @return Reference to the new thread object.
     */
    @Override
    public Thread newThread(final Runnable runnableTask) {

        // create the new thread
        final Thread thread = new Thread(group, runnableTask, namePrefix + threadNumber.getAndIncrement(), 0L);

        // threads are created as non-daemon threads
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }

        // set the normal thread priority.
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }

        return thread;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
