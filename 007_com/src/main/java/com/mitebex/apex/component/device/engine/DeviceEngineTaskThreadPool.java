/*
 * Extends an auto-adjusting thread pool so that running EngineTask instances are tracked and can
 * be stopped together. beforeExecute adds each such task to a list and afterExecute removes it,
 * both under the pool's monitor; other runnables are not tracked. stop asks every tracked task to
 * shut down, then waits on the same monitor, woken by afterExecute, until the list is empty or the
 * shutdown timeout has passed, and reports whether it emptied.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.thread.AutoAdjustmentThreadPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * This kind of task pool keeps track of running engine tasks in order to stop all of them within the shutdown timeout.
 * 
 */
public class DeviceEngineTaskThreadPool extends AutoAdjustmentThreadPool {
    /**
     * A soft limit: going over it only logs a warning, and the task is still tracked.
     */
    private static final int DE_MAX_POOL_SIZE = 1024;
    /**
     * Default shutdown wait in milliseconds, as used by wait and isTimeExpired.
     */
    private static final int DE_MAX_SHUTDOWN_TIMEOUT = 30000;

    private boolean stoping = false;
    private List<EngineTask> taskPool = new ArrayList<EngineTask>();
    private long shutdownTimeout = DE_MAX_SHUTDOWN_TIMEOUT;

    public DeviceEngineTaskThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, Executors.defaultThreadFactory());
    }

    public DeviceEngineTaskThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
                    ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

        if (r instanceof EngineTask) {
            addTask((EngineTask) r);
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        if (r instanceof EngineTask) {
            EngineTask task = (EngineTask) r;
            removeTask(task);

            // The notify lets stop recheck the list as soon as a task leaves, instead of sleeping
            // out the whole timeout.
            if (isStoping()) {
                // task has removed itself from task pool after
                // execution => notify the stopping thread
                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }

    private synchronized void addTask(EngineTask task) {
        getTaskPool().add(task);
        int poolSize = getTaskPool().size();
        LogDispatcher.getInstance().logDebug(LogMessages.CURRENT_ENGINE_TASK_POOL_SIZE, new Object[] { poolSize });

        // For example, the 1025th concurrent task logs the warning with 1025 and 1024.
        if (poolSize > DE_MAX_POOL_SIZE) {
            // just log warning
            LogDispatcher.getInstance().logWarn(LogMessages.TOO_MANY_ENGIN_TASK_IN_POOL, new Object[] { poolSize, DE_MAX_POOL_SIZE });
        }

    }

    public boolean stop() {
        setStoping(true);
        List<EngineTask> needForShutdown = new ArrayList<EngineTask>();
        List<EngineTask> taskPool = getTaskPool();

        // The list is copied under the lock so the shutdown calls below run without holding the
        // monitor, which lets finishing tasks remove themselves in afterExecute meanwhile.
        synchronized (this) {
            Iterator<EngineTask> iter = taskPool.iterator();
            while (iter.hasNext()) {
                needForShutdown.add(iter.next());
            }
        }

        // trigger shutdown task available in task
        // pool;
        Iterator<EngineTask> iter = needForShutdown.iterator();
        while (iter.hasNext()) {
            // Completion is observed through afterExecute removing the task, not through this call
            // returning.
            iter.next().shutdown();
        }

        // wait at most the shutdown timeout, during this time all tasks will
        // remove themselves from task pool
        Date beginTime = new Date();
        while (getTaskPool().size() > 0) {
            // wake up every time any task completely shutting down
            synchronized (this) {
                try {
                    // Each wait lasts up to the full timeout, but the overall deadline is measured
                    // from beginTime; a timeout of 0 makes wait block until a notify.
                    wait(getShutdownTimeout());
                } catch (Exception e) {
                    LogDispatcher.getInstance().logWarn(LogMessages.UNHANDLED_EXCEPTION_NO_PROTOCOL, new Object[] { e });
                }
            }
            // With 30000 ms, a wake at 12000 ms with tasks left loops again, and the first check
            // after 30000 ms breaks out.
            if (isTimeExpired(beginTime, getShutdownTimeout())) {
                break;
            }
        }

        // True only when every tracked task has left the list.
        return !(getTaskPool().size() > 0);
    }

    private synchronized void removeTask(EngineTask task) {
        getTaskPool().remove(task);
    }

    private boolean isTimeExpired(Date beginTime, long timeLength) {
        Date expiredTime = new Date();
        expiredTime.setTime(beginTime.getTime() + timeLength);
        Date now = new Date();
        // The comparison is strictly after, so a check at exactly begin plus length is not yet
        // expired.
        return now.after(expiredTime);
    }

    private List<EngineTask> getTaskPool() {
        return this.taskPool;
    }

    private synchronized boolean isStoping() {
        return this.stoping;
    }

    private synchronized void setStoping(boolean stoping) {
        this.stoping = stoping;
    }

    private long getShutdownTimeout() {
        return this.shutdownTimeout;
    }

    /**
     * Affects later stop calls, since the timeout is read again on each wait and expiry check.
     */
    public void setShutdownTimeout(long shutdownTimeout) {
        this.shutdownTimeout = shutdownTimeout;
    }
}
