package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The <code>DeviceEngineThreadPool</code> class encapsulates the implementation details for managing a set of worker threads.
 * 
 */
public class DeviceEngineThreadPool extends TelviRoObject {

    public static final int DEFAULT_CORE_THREAD_POOL_SIZE = 1;
    private static final int DEFAULT_SHUTDOWN_WAIT_TIMEOUT = 5;
    private static final int DEFAULT_KEEP_ALIVE_TIME = 120;
    private static final long LOG_TIME_INTERVAL = 30000;
    private long shutdownTimeout = DEFAULT_SHUTDOWN_WAIT_TIMEOUT;

    private String protocolName;
    private int maxPoolSize;
    private AtomicLong lastLogTime = new AtomicLong(0);

    /**
     * Thread pools rely on a blocking queue to hold tasks being executed.
     */
    private final BlockingQueue<Runnable> threadPoolQueue = new LinkedBlockingQueue<Runnable>();

    /*
     * Container for all threads in the pool
     */
    private DeviceEngineTaskThreadPool workerPool;

    /*
     * Constructors.
     */
    /**
     * No arg constructor
     */
    public DeviceEngineThreadPool() {
        super();
    }

    /*
     * Public methods.
     */
    /**
     * Method to invoke a runnable thread
     * 
     * @param task
     *            The instantiated runnable task to be executed by the engine.
     */
    public void submit(EngineTask task) {
        getWorkerPool().execute(task);
        logCurrentNumWaitTasksInDE();
    }

    /**
     * Refresh the thread pool size on device engine side.
     * 
     */
    public synchronized void restartWorkerPool() {
        logDebug(LogMessages.DE_RESTART_WORKER_POOL);
        getWorkerPool().setMaxNumberThreadInPool(getMaximumPoolSize());
    }

    public void stop() {
        getWorkerPool().setShutdownTimeout(getShutdownTimeout());
        getWorkerPool().stop();
    }

    /**
     * Shuts down the worker pool, invokes the <code>shutdown()</code> method on the queued tasks, waits for termination,
     * invokes <code>shutdown()</code> on the tasks returned by <code>shutdownNow()</code> and then purges the worker pool.
     */
    public void shutdown() {

        getWorkerPool().shutdown();

        for (Runnable task : getWorkerPool().getQueue()) {
            ((EngineTask) task).shutdown();
        }

        try {
            getWorkerPool().awaitTermination(getShutdownTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            /*
             * Interrupted while waiting; fall through to shutdownNow
             */
        }

        for (Runnable runnable : getWorkerPool().shutdownNow()) {
            ((EngineTask) runnable).shutdown();
        }

        getWorkerPool().purge();
    }

    /**
     * Invokes the <code>shutdown()</code> method all threads in the queue.
     * 
     * @param timeout
     *            wait period in milliseconds for the remaining tasks
     */
    public void stopAllTasks(long timeout) {

        for (Runnable task : getWorkerPool().getQueue()) {
            ((EngineTask) task).shutdown();
        }
        getWorkerPool().purge();

        // Sleep for timeout (in millisecond) or sleep at least one second
        long sleepCount = (timeout / 1000) < 1 ? 1 : timeout / 1000;
        while ((getWorkerPool().getTaskCount() > 0) && (sleepCount > 0)) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            getWorkerPool().purge();
            sleepCount--;
        }
    }

    /*
     * Public getters/setters.
     */

    /**
     * Sets the maximumPoolSize
     * 
     * @param value
     *            - maximumPoolSize
     */
    public void setMaximumPoolSize(int value) {
        maxPoolSize = value;
    }

    /**
     * 
     * @return Max pool size
     */
    public int getMaximumPoolSize() {
        return maxPoolSize;
    }

    /**
     * Sets the CorePollSize
     * 
     * @param value
     *            - CorePollSize
     */
    public void setCorePoolSize(int value) {
        getWorkerPool().setMaxNumberThreadInPool(value);
    }

    /**
     * 
     * @return Core pool size
     */
    public int getCorePoolSize() {
        return getWorkerPool().getMaxNumberThreadInPool();
    }

    /*
     * Private getters/setters.
     */

    /**
     * 
     * @return thread pool queue
     */
    private BlockingQueue<Runnable> getThreadPoolQueue() {
        return this.threadPoolQueue;
    }

    /**
     * 
     * @return thread pool
     */
    private synchronized DeviceEngineTaskThreadPool getWorkerPool() {
        if (this.workerPool == null) {
            this.workerPool = new DeviceEngineTaskThreadPool(DEFAULT_CORE_THREAD_POOL_SIZE, DEFAULT_CORE_THREAD_POOL_SIZE,
                    DEFAULT_KEEP_ALIVE_TIME, TimeUnit.SECONDS, getThreadPoolQueue());
        }
        return this.workerPool;
    }

    /**
     * 
     * @return timeout period for the <code>awaitTermination()</code> call
     */
    public long getShutdownTimeout() {
        return shutdownTimeout;
    }

    /**
     * @param shutdownTimeout
     *            timeout period for the <code>awaitTermination()</code> call
     */
    public void setShutdownTimeout(long shutdownTimeout) {
        this.shutdownTimeout = shutdownTimeout;
    }

    /**
     * @return protocolName
     */
    public String getProtocolName() {
        return protocolName;
    }

    /**
     * Assign engine protocol name
     * 
     * @param protocolName
     */
    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    private long getLastLogTime() {
        return lastLogTime.get();
    }

    private void setLastLogTime(long timeInMillisecond) {
        lastLogTime.set(timeInMillisecond);
    }

    /**
     * Logs the number of waiting tasks at most every 30sec
     */
    private void logCurrentNumWaitTasksInDE() {

        long storedLastLogTimeInMillisecond = getLastLogTime();
        long currentTimeInMillisecond = System.currentTimeMillis();

        if (storedLastLogTimeInMillisecond == 0) { // nothing logged yet
            logDebug(LogMessages.CURRENT_NUM_WAIT_TASKS_IN_DE, getThreadPoolQueue().size());

            //set time to current time
            setLastLogTime(currentTimeInMillisecond);

        } else if (currentTimeInMillisecond - storedLastLogTimeInMillisecond > LOG_TIME_INTERVAL) { // interval elapsed since last log

            //log current number of waiting tasks.
            logDebug(LogMessages.CURRENT_NUM_WAIT_TASKS_IN_DE, getThreadPoolQueue().size());

            //set time to current time
            setLastLogTime(currentTimeInMillisecond);
        }
    }

/**
 * Support for a factory class that handles the creation of threads for the device
 * engine thread pool.
 */
static class DeviceEngineThreadFactory implements ThreadFactory {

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
}
