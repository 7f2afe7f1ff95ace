/*
 * Wraps a lazily created DeviceEngineTaskThreadPool that starts with one thread, runs EngineTask
 * objects on it and logs the queue depth at most once per 30 seconds. The pool and this class
 * share one LinkedBlockingQueue, so the depth logged by submit is the pool's own backlog. Pool
 * size can be set at once through setCorePoolSize, or stored with setMaximumPoolSize and applied
 * later by restartWorkerPool. stop hands the shutdown timeout to the pool, while shutdown and
 * stopAllTasks mark queued tasks as shut down before the pool drops them.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is abstract layer for the configuration of thread pool size
 */

public class DeviceEngineThreadPool extends TelviRoObject {

    /**
     * Passed to the worker pool when it is created, so tasks waiting for a thread sit here and its
     * size is the backlog.
     */
    private final BlockingQueue<Runnable> threadPoolQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * Created on first use by getWorkerPool, never assigned elsewhere.
     */
    private DeviceEngineTaskThreadPool workerPool;

    private String protocolName;

    public static final int DEFAULT_CORE_THREAD_POOL_SIZE = 1;

    private static final int DEFAULT_SHUTDOWN_WAIT_TIMEOUT = 5;

    /**
     * Only stored; it reaches the pool when restartWorkerPool runs.
     */
    private int maxPoolSize;

    /**
     * shutdown reads this as milliseconds in awaitTermination, and stop passes it unchanged to the
     * pool.
     */
    private long shutdownTimeout = DEFAULT_SHUTDOWN_WAIT_TIMEOUT;

    private static final int DEFAULT_KEEP_ALIVE_TIME = 120;// seconds

    /**
     * Zero means nothing has been logged yet, so the first submit always logs.
     */
    private AtomicLong lastLogTime = new AtomicLong(0);

    private static final long LOG_TIME_INTERVAL = 30000; // 30 sec

    public void submit(EngineTask task) {
        getWorkerPool().execute(task);

        long lastLogTime = getLastLogTime();
        long currTime = System.currentTimeMillis();
        // Example: last log at 10,000 ms and now at 40,001 ms gives a gap of 30,001, which is
        // above 30,000, so the queue size is logged again.
        if ((lastLogTime == 0) || ((currTime - lastLogTime) > LOG_TIME_INTERVAL)) {
            logDebug(LogMessages.CURRENT_NUM_WAIT_TASKS_IN_DE, new Object[]{getThreadPoolQueue().size()});

            setLastLogTime(currTime);
        }
    }

    /**
     * Applies the stored maxPoolSize, which stays 0 if setMaximumPoolSize was never called.
     */
    public synchronized void restartWorkerPool() {
        logDebug(LogMessages.DE_RESTART_WORKER_POOL);

        getWorkerPool().setMaxNumberThreadInPool(getMaximumPoolSize());
    }

    public void stop() {
        getWorkerPool().setShutdownTimeout(getShutdownTimeout());

        getWorkerPool().stop();
    }

    public void shutdown() {
        // for a thread pool queue, just set each task to shutdown, so it knows
        // to exit
        getWorkerPool().shutdown();
        // Each queued Runnable is cast to EngineTask, so anything else in the queue makes this
        // throw ClassCastException.
        for (Runnable r : getWorkerPool().getQueue()) {
            ((EngineTask) r).shutdown();
        }

        try {
            // An interrupt ends the wait early and the forced shutdown below still runs.
            getWorkerPool().awaitTermination(getShutdownTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // logged by the ExceptionLogging aspect
        }

        // shut down the tasks still left after the wait
        List<Runnable> runningTasks = getWorkerPool().shutdownNow();

        // These are tasks that never started; marking them lets each one know it will not run.
        for (Runnable r : runningTasks) {
            ((EngineTask) r).shutdown();
        }
        getWorkerPool().purge();
    }

    /**
     * Shuts down the queued tasks, purges them from the queue and waits while the pool still reports tasks
     */
    public void stopAllTasks(long timeout) {
        // Timeout is in milliseconds; queued tasks are marked first so purge can take them off the
        // queue.
        for (Runnable r : getWorkerPool().getQueue()) {
            ((EngineTask) r).shutdown();
        }

        getWorkerPool().purge();

        // one iteration per second of the timeout, at least one
        long numIterations = timeout / 1000;

        // Example: timeout 3500 gives 3 checks about a second apart, and timeout 500 gives 0,
        // raised here to 1.
        if (numIterations < 1) {
            numIterations = 1;
        }
        while (true) {
            // The count is checked before each sleep, so with 3 iterations the loop sleeps at most
            // 3 times.
            if ((getWorkerPool().getTaskCount() <= 0) || (numIterations <= 0)) {
                return;
            }
            try {
                // An interrupt is swallowed and the loop carries on counting down.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // logged by the ExceptionLogging aspect
            }
            getWorkerPool().purge();
            numIterations--;
        }
    }

    public void setMaximumPoolSize(int maximumPool) {
        this.maxPoolSize = maximumPool;
    }

    public int getMaximumPoolSize() {
        return maxPoolSize;
    }

    public void setCorePoolSize(int size) {
        // Unlike setMaximumPoolSize this changes the live pool at once, and it creates the pool if
        // none exists yet.
        getWorkerPool().setMaxNumberThreadInPool(size);
    }

    public int getCorePoolSize() {
        return getWorkerPool().getMaxNumberThreadInPool();
    }

    private BlockingQueue<Runnable> getThreadPoolQueue() {
        return threadPoolQueue;
    }

    /**
     * Synchronized so two callers cannot each build a pool; core and maximum size both start at 1,
     * with a 120-second keep-alive.
     */
    private synchronized DeviceEngineTaskThreadPool getWorkerPool() {
        if (workerPool == null) {
            workerPool = new DeviceEngineTaskThreadPool(DEFAULT_CORE_THREAD_POOL_SIZE,
                    DEFAULT_CORE_THREAD_POOL_SIZE, DEFAULT_KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                    getThreadPoolQueue());
        }
        return workerPool;
    }

    public long getShutdownTimeout() {
        return shutdownTimeout;
    }

    public void setShutdownTimeout(long shutdownTimeout) {
        this.shutdownTimeout = shutdownTimeout;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    private long getLastLogTime() {
        return lastLogTime.get();
    }

    private void setLastLogTime(long timeValue) {
        lastLogTime.set(timeValue);
    }

}
