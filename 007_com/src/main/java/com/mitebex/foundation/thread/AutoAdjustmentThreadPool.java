/*
 * A ThreadPoolExecutor that resizes its own core pool around each task. Before a task runs, it
 * raises the core and maximum sizes to a target stored in maxThreadPoolSize. After a task
 * finishes, it lowers the core size again when few tasks are active or many threads are idle.
 * Every constructor sets the target to 1, so the pool only grows after setMaxNumberThreadInPool
 * raises it. Every resize call is made while holding adjustLock.
 */
package com.mitebex.foundation.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AutoAdjustmentThreadPool extends ThreadPoolExecutor {

	/**
	 * Target pool size read by both hooks; it only changes through setMaxNumberThreadInPool.
	 */
	private int maxThreadPoolSize;
	private static final int DEFAULT_CORE_THREAD_POOL_SIZE = 1;

	private final ReentrantLock adjustLock = new ReentrantLock();

	public AutoAdjustmentThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, Executors.defaultThreadFactory());
		maxThreadPoolSize=DEFAULT_CORE_THREAD_POOL_SIZE;
	}

	public AutoAdjustmentThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		maxThreadPoolSize=DEFAULT_CORE_THREAD_POOL_SIZE;
	}

	public AutoAdjustmentThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, Executors.defaultThreadFactory(), handler);
		maxThreadPoolSize=DEFAULT_CORE_THREAD_POOL_SIZE;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ThreadPoolExecutor#beforeExecute(java.lang.Thread, java.lang.Runnable)
	 */
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		int corePoolSize = getCorePoolSize();
		int maxPool=getMaxNumberThreadInPool();
		// For example, with core 1 and target 4, both core and maximum become 4; if core is
		// already at or above the target, nothing is resized.
		if(corePoolSize<maxPool) {
			try {
				adjustLock.lock();
				setCorePoolSize(getMaxNumberThreadInPool());
				setMaximumPoolSize(getMaxNumberThreadInPool());
				// Clears the worker thread's interrupt status before the task runs.
				Thread.interrupted();
			} catch (Exception e) {
			} finally {
				adjustLock.unlock();
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ThreadPoolExecutor#afterExecute(java.lang.Runnable, java.lang.Throwable)
	 */
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		int poolSize=getPoolSize();
		int corePoolSize = getCorePoolSize();
		int acitveCount = getActiveCount();
        // Threads in the pool that are not running a task at this moment.
        int unactiveCount = poolSize - acitveCount;
        int avg = getMaxNumberThreadInPool() / 2;
        int minPoolSize = DEFAULT_CORE_THREAD_POOL_SIZE;
        // When only one task is active, the core size drops back to 1 and the idle-count rule
        // below is skipped.
        if (acitveCount == 1 && minPoolSize != corePoolSize) {
        	try {
        		adjustLock.lock();
        		setCorePoolSize(minPoolSize);
        	} finally {
        		adjustLock.unlock();
        	}
        	return;
        }

        if (unactiveCount > avg) {
        	// With target 8, avg is 4; pool 8 and active 2 give 6 idle, so the new core is 5. If
        	// avg or active is 1 or less, the core goes to 1.
        	int newSize = acitveCount > 1 ? (avg > 1 ? avg + 1 : minPoolSize) : minPoolSize;
        	if (newSize != corePoolSize) {
        		try {
        			adjustLock.lock();
        			setCorePoolSize(newSize);
        		} finally {
        			adjustLock.unlock();
        		}
        	}
        }
	}

	/**
	 * @return the maxThreadPoolSize
	 */
	public int getMaxNumberThreadInPool() {
		return maxThreadPoolSize;
	}

	/**
	 * @param maxThreadPoolSize the maxThreadPoolSize to set
	 */
	public void setMaxNumberThreadInPool(int maxThreadPoolSize) {
		// Pool sizes follow this value only at the next beforeExecute whose core size is below it.
		this.maxThreadPoolSize = maxThreadPoolSize;
	}

}
