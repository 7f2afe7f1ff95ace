package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationInvalidStateException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic implementation of a variable-sized worker pool. This class implements the ThreadPoolExecutor lifecycle
 * methods.
 */
public class VariableWorkerPool extends FoundationObject implements WorkerPool {
    // a value of 0 for WorkerInfo.idleTimestamp means the Worker reported that it entered a busy state, not an implied
    // 1970 worker
    private static final long NOT_IDLE_TIMESTAMP = 0;

    private int coreSize;
    private int maxSize;

    private long idleTimeout;

    private WorkerFactory workerFactory;
    private ThreadFactory threadFactory;

    // all operations on the list are done while synchronized on the list itself
    private List<WorkerInfo> workers = new ArrayList<WorkerInfo>();

    private AtomicInteger numIdle = new AtomicInteger(0);

    // if null, pool has not been shutdown, otherwise it has been shutdown
    private CountDownLatch stopLatch;

    // message strings are stored encoded and decoded once when the class is loaded
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Constructor.
     *
     * @param coreSize number of core workers, which are started in start() and replaced when they stop
     * @param maxSize maximum number of workers
     * @param idleTimeout number of millis in which idle worker threads are considered for shutdown
     * @param workerFactory worker factory
     * @param threadFactory thread factory
     */
    public VariableWorkerPool(final int coreSize, final int maxSize, final long idleTimeout,
            final WorkerFactory workerFactory, final ThreadFactory threadFactory) {
        // validate arguments in Fail-Fast manner
        super();
        if (coreSize < 1) {
            throw new FoundationInvalidArgumentException(STRINGS[4]);
        }
        if (maxSize < coreSize) {
            throw new FoundationInvalidArgumentException(STRINGS[2]);
        }
        if (idleTimeout < 0) {
            throw new FoundationInvalidArgumentException(STRINGS[3]);
        }
        if (workerFactory == null) {
            throw new FoundationNullArgumentException(STRINGS[1]);
        }
        if (threadFactory == null) {
            throw new FoundationNullArgumentException(STRINGS[0]);
        }

        // set instance variables
        setCoreSize(coreSize);
        setMaxSize(maxSize);
        setIdleTimeout(idleTimeout);
        setWorkerFactory(workerFactory);
        setThreadFactory(threadFactory);
    }

    /**
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#start()
     */
    @Override
    public void start() {
        synchronized (getWorkers()) {
            if (getStopLatch() != null) {
                throw new FoundationInvalidStateException(STRINGS[5]);
            }

            if (getWorkers().isEmpty()) {
                for (int i = 0; i < getCoreSize(); ++i) {
                    conditionalStartWorker(true);
                }
            }
        }
    }

    /**
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#shutdown()
     */
    @Override
    public void shutdown() {
        // prevent new workers from starting and stop all current workers after they finish their current work item
        synchronized (getWorkers()) {
            if (getStopLatch() == null) {
                setStopLatch(new CountDownLatch(getWorkers().size()));

                // wake up threads waiting in awaitTermination() for shutdown to be initiated
                getWorkers().notifyAll();

                for (WorkerInfo info : getWorkers()) {
                    info.worker.stop();
                }
            }
        }
    }

    /**
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#shutdownNow()
     */
    @Override
    public void shutdownNow() {
        // initiate shutdown (so intreruption makes workers exit lifecycle)
        shutdown();

        // interrupt all worker threads
        synchronized (getWorkers()) {
            for (WorkerInfo info : getWorkers()) {
                info.thread.interrupt();
            }
        }
    }

    /**
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#isShutdown()
     */
    @Override
    public boolean isShutdown() {
        return (getStopLatch() != null);
    }

    /**
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#awaitTermination(long)
     */
    @Override
    public boolean awaitTermination(final long timeout) throws InterruptedException {
        synchronized (getWorkers()) {
            long numMillisWaited = 0;
            while ((numMillisWaited < timeout) && (getStopLatch() == null)) {
                long now = System.currentTimeMillis();
                getWorkers().wait(timeout - numMillisWaited);
                numMillisWaited += (System.currentTimeMillis() - now);
            }
        }

        // if shutdown was not initiated within the timeout, return false, else await on the latch
        return (getStopLatch() == null) ? false : getStopLatch()
                .await(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#isTerminated()
     */
    @Override
    public boolean isTerminated() {
        return ((getStopLatch() != null) && (getStopLatch().getCount() == 0));
    }

    public int getNumWorkers() {
        return getWorkers().size();
    }

    public int getNumIdleWorkers() {
        return getNumIdle().get();
    }

    public int getNumBusyWorkers() {
        return (getNumWorkers() - getNumIdleWorkers());
    }

    private void started(final WorkerInfo info) {
        logStats();
    }

    private void stopped(final WorkerInfo info) {
        logStats();

        synchronized (getWorkers()) {
            // remove worker from list, decrement idle count (if necessary), then count down the stop latch if in
            // shutdown, otherwise replace a stopped core worker
            getWorkers().remove(info);
            if (info.idleTimestamp != NOT_IDLE_TIMESTAMP) {
                if (getNumIdle().decrementAndGet() == 0) {
                    logDebug(LogMessages.NO_IDLE_WORKERS);

                    conditionalStartWorker(false);
                }
            }

            if (getStopLatch() != null) {
                getStopLatch().countDown();
            }
            else if (info.core) {
                logWarn(LogMessages.CORE_WORKER_STOPPED);
                conditionalStartWorker(true);
            }
        }

        logStats();
    }

    private void busy(final WorkerInfo info) {
        logStats();

        // update stats
        if (info.idleTimestamp != NOT_IDLE_TIMESTAMP) {
            info.idleTimestamp = NOT_IDLE_TIMESTAMP;
            if (getNumIdle().decrementAndGet() == 0) {
                logDebug(LogMessages.NO_IDLE_WORKERS);

                conditionalStartWorker(false);
            }
        }

        logStats();
    }

    private void idle(final WorkerInfo info) {
        logStats();

        // update stats
        if (info.idleTimestamp == NOT_IDLE_TIMESTAMP) {
            info.idleTimestamp = System.currentTimeMillis();
            getNumIdle().incrementAndGet();
        }

        // stop a non-core worker that has been idle past the timeout, as long as another idle worker remains
        if (!info.core && (System.currentTimeMillis() - info.idleTimestamp) >= getIdleTimeout()
                && (getNumIdle().get() > 1)) {
            logDebug(LogMessages.IDLE_WORKER_TIMEOUT, (System.currentTimeMillis() - info.idleTimestamp) / 1000,
                    getIdleTimeout() / 1000);

            // inform worker to stop running
            info.worker.stop();
        }

        logStats();
    }

    /**
     * There are three primary ways workers are started: (1) explicitly, in start(), (2) when a core worker is stopped,
     * but this pool is not shutting down (so the pool should replenish the thread), and (3) when the number of idle
     * workers drops to zero (so no worker is free to take the next work item).
     *
     * @param isCoreWorker true if the worker is a core worker
     */
    private void conditionalStartWorker(final boolean isCoreWorker) {
        synchronized (getWorkers()) {
            // can't allow starting of workers if shutting down
            if (getStopLatch() != null) {
                logDebug(LogMessages.START_WORKER_SHUTDOWN);
                return;
            }

            // make sure the max worker threshold has not been hit
            else if (getWorkers().size() >= getMaxSize()) {
                logDebug(LogMessages.START_WORKER_MAXED, getWorkers().size(), getMaxSize());
                return;
            }

            // create worker and start it (the worker starts out counted as idle)
            final WorkerInfo info = new WorkerInfo();
            info.worker = getWorkerFactory().createWorker(new Supervisor() {

                @Override
                public void started() {
                    VariableWorkerPool.this.started(info);
                }

                @Override
                public void stopped() {
                    VariableWorkerPool.this.stopped(info);
                }

                @Override
                public void busy() {
                    VariableWorkerPool.this.busy(info);
                }

                @Override
                public void idle() {
                    VariableWorkerPool.this.idle(info);
                }
            });
            getWorkers().add(info);
            info.core = isCoreWorker;
            info.idleTimestamp = System.currentTimeMillis();
            getNumIdle().incrementAndGet();
            info.thread = getThreadFactory().newThread(info.worker);
            info.thread.start();
        }
    }

    private void logStats() {
        logDebug(LogMessages.WORKER_POOL_STATS, isShutdown(), isTerminated(), getCoreSize(), getMaxSize(),
                getWorkers().size(), getNumIdle().get());
    }

    private void setCoreSize(final int coreSize) {
        assert (coreSize > 0);
        this.coreSize = coreSize;
    }

    private int getCoreSize() {
        assert (coreSize > 0);
        return coreSize;
    }

    private void setMaxSize(final int maxSize) {
        assert (maxSize > 0);
        this.maxSize = maxSize;
    }

    private int getMaxSize() {
        assert (maxSize > 0);
        return maxSize;
    }

    private void setIdleTimeout(final long idleTimeout) {
        assert (idleTimeout >= 0);
        this.idleTimeout = idleTimeout;
    }

    private long getIdleTimeout() {
        assert (idleTimeout >= 0);
        return idleTimeout;
    }

    private void setWorkerFactory(final WorkerFactory workerFactory) {
        assert (workerFactory != null);
        this.workerFactory = workerFactory;
    }

    private WorkerFactory getWorkerFactory() {
        assert (workerFactory != null);
        return workerFactory;
    }

    private void setThreadFactory(final ThreadFactory threadFactory) {
        assert (threadFactory != null);
        this.threadFactory = threadFactory;
    }

    private ThreadFactory getThreadFactory() {
        assert (threadFactory != null);
        return threadFactory;
    }

    private List<WorkerInfo> getWorkers() {
        assert (workers != null);
        return workers;
    }

    private AtomicInteger getNumIdle() {
        assert (numIdle != null);
        return numIdle;
    }

    private void setStopLatch(final CountDownLatch stopLatch) {
        assert (stopLatch != null);
        this.stopLatch = stopLatch;
    }

    private CountDownLatch getStopLatch() {
        return stopLatch;
    }

    /**
     * Helper class for storing information regarding a created worker.
     */
    private static final class WorkerInfo {
        // associated worker with thread it's running in and basic stats
        Worker worker;
        boolean core;
        long idleTimestamp;
        private Thread thread;

        private WorkerInfo() {
        }
    }
}
