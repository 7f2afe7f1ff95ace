/*
 * Builds the executor for the inherited named-pool code lazily. The first getExecutorService call
 * creates an AutoAdjustmentThreadPool from fixed constants, the inherited pool size and thread
 * factory, and this instance's own task queue. Later calls return that stored executor while the
 * field stays set.
 */
package com.mitebex.foundation.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NamedAutoAdjustmentThreadPool extends NamedThreadPoolImpl {
    
    public static final int DEFAULT_CORE_THREAD_POOL_SIZE = 1;
    
    /**
     * Measured in seconds, because getExecutorService passes it with TimeUnit.SECONDS.
     */
    private static final int DEFAULT_KEEP_ALIVE_TIME = 120;
    
    /**
     * Gets an initialized executor service.
     *
     * @return An executor service.
     */
    protected ExecutorService getExecutorService() {
        if (executorService == null) { // TODO: Solve multi-threading init.
            // getPoolSize() is used twice: once here as the constructor's size argument, and again
            // below through setMaxNumberThreadInPool.
            executorService = new AutoAdjustmentThreadPool(DEFAULT_CORE_THREAD_POOL_SIZE,
                                                           getPoolSize(),
                                                           DEFAULT_KEEP_ALIVE_TIME,
                                                           TimeUnit.SECONDS,
                                                           getThreadPoolQueue(),
                                                           getThreadFactory());
            ((AutoAdjustmentThreadPool)executorService).setMaxNumberThreadInPool(getPoolSize());
        }
        return executorService;
    }
    
    /**
     * Gets the task queue.
     *
     * @return The task queue.
     */
    private BlockingQueue<Runnable> getThreadPoolQueue() {
        return threadPoolQueue;
    }
    
    /**
     * This queue is created with no capacity, so it can hold up to Integer.MAX_VALUE tasks before
     * offers fail. It is built per instance and handed to the executor.
     */
    private final BlockingQueue<Runnable> threadPoolQueue = new LinkedBlockingQueue<Runnable>();

}
