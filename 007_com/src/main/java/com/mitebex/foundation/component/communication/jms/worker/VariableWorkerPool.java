/*
 * Keeps a pool of worker threads that grows from a core count toward a maximum and shrinks again
 * by stopping extra workers that stay idle too long. Each worker gets its own supervisor, which
 * reports started, busy, idle and stopped events to the pool's private handlers. Those handlers
 * update the shared worker list and idle counter, start a new worker when the idle count drops to
 * zero, and replace a core worker that stops before shutdown. The worker list is the lock and wait
 * monitor for every membership change. Shutdown creates a countdown latch sized to the current
 * workers: a non-null latch means shut down, and a zero count means terminated.
 */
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

public class VariableWorkerPool
extends
    FoundationObject
implements
    WorkerPool
{
    /**
     * Rejects a core size below one, a maximum below the core size, a negative idle timeout or a
     * null factory before storing anything, so the asserts in the accessors hold for the pool's
     * life. An idle timeout of zero is allowed.
     */
    public
    VariableWorkerPool(
        int coreSize,
        int maxSize,
        long idleTimeout,
        WorkerFactory workerFactory,
        ThreadFactory threadFactory
    )
    {
        super();
        
        if (coreSize < 1) { throw new FoundationInvalidArgumentException(MESSAGES[5]); }
        if (maxSize < coreSize) { throw new FoundationInvalidArgumentException(MESSAGES[2]); }
        if (idleTimeout < 0) { throw new FoundationInvalidArgumentException(MESSAGES[4]); }
        if (workerFactory == null) { throw new FoundationNullArgumentException(MESSAGES[3]); }
        if (threadFactory == null) { throw new FoundationNullArgumentException(MESSAGES[1]); }
        
        setCoreSize(coreSize);
        setMaxSize(maxSize);
        setIdleTimeout(idleTimeout);
        setWorkerFactory(workerFactory);
        setThreadFactory(threadFactory);
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#start()
     */
    @Override
    public
    void
    start()
    {
        // Holding the list lock makes the latch check and the initial fill a single step with
        // respect to shutdown and worker callbacks.
        synchronized(getWorkers())
        {
            if (getStopLatch() != null)
            {
                throw new FoundationInvalidStateException(MESSAGES[0]);
            }
            
            // Only an empty pool is filled, so a second call adds no workers; with a core size of
            // 3 the first call starts three core workers, each counted idle from creation.
            if (getWorkers().isEmpty())
            {
                for (int ii = 0;
                     ii < getCoreSize();
                     ii++)
                {
                    conditionalStartWorker(true);
                }
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#shutdown()
     */
    @Override
    public
    void
    shutdown()
    {
        synchronized(getWorkers())
        {
            if (getStopLatch() == null)
            {
                // The latch count is the number of workers present now. Each counts it down once
                // in stopped, and none can join later because conditionalStartWorker refuses once
                // the latch is set.
                setStopLatch(new CountDownLatch(getWorkers().size()));
                
                // Wakes threads in awaitTermination that are waiting for the latch to appear.
                getWorkers().notifyAll();
                
                for (WorkerInfo w : getWorkers())
                {
                    // Only requests the stop; the latch is counted down later, when each worker
                    // reports stopped.
                    w.worker.stop();
                }
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#shutdownNow()
     */
    @Override
    public
    void
    shutdownNow()
    {
        // Runs shutdown first so the latch exists before the remaining listed threads are
        // interrupted.
        shutdown();
        
        synchronized(getWorkers())
        {
            for (WorkerInfo w : getWorkers())
            {
                w.getThread().interrupt();
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#isShutdown()
     */
    @Override
    public
    boolean
    isShutdown()
    {
        if (getStopLatch() != null)
        {
            return true;
        }
        
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#awaitTermination(long)
     */
    @Override
    public
    boolean
    awaitTermination(long timeout)
    throws
        InterruptedException
    {
        // The timeout is in milliseconds. Elapsed time is measured around each wait, so early
        // wake-ups shorten what remains; with a timeout of 1000 and shutdown after 300 ms, the
        // loop leaves with elapsed near 300. A timeout of zero or less skips the loop.
        long elapsed = 0;
        
        synchronized(getWorkers())
        {
            while (elapsed < timeout && getStopLatch() == null)
            {
                long startTime = System.currentTimeMillis();
                
                getWorkers().wait(timeout - elapsed);
                
                elapsed += (System.currentTimeMillis() - startTime);
            }
        }
        
        // Shutdown did not begin within the timeout.
        if (getStopLatch() == null)
        {
            return false;
        }
        
        return getStopLatch().await(timeout, TimeUnit.MILLISECONDS);
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.foundation.component.communication.jms.worker.WorkerPool#isTerminated()
     */
    @Override
    public
    boolean
    isTerminated()
    {
        // True only once shutdown has begun and every worker counted into the latch has reported
        // stopped.
        if (getStopLatch() != null
        &&  getStopLatch().getCount() == 0)
        {
            return true;
        }
        
        return false;
    }
    
    public
    int
    getNumWorkers()
    {
        return getWorkers().size();
    }
    
    public
    int
    getNumIdleWorkers()
    {
        return getNumIdle().get();
    }
    
    public
    int
    getNumBusyWorkers()
    {
        // The two counts are read separately, so the difference reflects no single instant.
        return getNumWorkers()
             - getNumIdleWorkers();
    }
    
    private
    void
    started(WorkerInfo info)
    {
        logStats();
    }
    
    private
    void
    stopped(WorkerInfo info)
    {
        logStats();
        
        synchronized(getWorkers())
        {
            // Removing the entry first means any replacement below is checked against the reduced
            // list size.
            getWorkers().remove(info);
            
            // A worker that stopped while idle no longer counts as idle; if none remain idle, a
            // non-core worker is started unless shutdown or the maximum prevents it.
            if (info.idleTimestamp != NOT_IDLE_TIMESTAMP)
            {
                if (getNumIdle().decrementAndGet() == 0)
                {
                    logDebug(LogMessages.NO_IDLE_WORKERS);
                    conditionalStartWorker(false);
                }
            }
            
            // During shutdown each stop counts down the latch instead of being replaced; before
            // shutdown a stopped core worker is replaced by a new core worker.
            if (getStopLatch() != null)
            {
                getStopLatch().countDown();
            }
            else if (info.core)
            {
                logWarn(LogMessages.CORE_WORKER_STOPPED);
                conditionalStartWorker(true);
            }
        }
        
        logStats();
    }
    
    private
    void
    busy(WorkerInfo info)
    {
        logStats();
        
        // Only a change from idle counts, so repeated busy reports leave the counter alone. When
        // the last idle worker turns busy, a non-core worker is started, which is how the pool
        // grows: with core 2 and maximum 4, two busy workers bring in a third.
        if (info.idleTimestamp != NOT_IDLE_TIMESTAMP)
        {
            info.idleTimestamp = NOT_IDLE_TIMESTAMP;
            
            if (getNumIdle().decrementAndGet() == 0)
            {
                logDebug(LogMessages.NO_IDLE_WORKERS);
                conditionalStartWorker(false);
            }
        }
        
        logStats();
    }
    
    private
    void
    idle(WorkerInfo info)
    {
        logStats();
        
        // The timestamp marks the start of this idle stretch and is kept across repeated idle
        // reports, so measured idle time keeps growing until the worker turns busy.
        if (info.idleTimestamp == NOT_IDLE_TIMESTAMP)
        {
            info.idleTimestamp = System.currentTimeMillis();
            
            getNumIdle().incrementAndGet();
        }
        
        // Only non-core workers time out, and only while another worker is also idle. With a
        // timeout of 60000, a worker idle for 60000 ms stops if the idle count is 2 but not if it
        // is 1.
        if (!info.core)
        {
            if (System.currentTimeMillis() - info.idleTimestamp >= getIdleTimeout()
            &&  getNumIdle().get() > 1)
            {
                logDebug(LogMessages.IDLE_WORKER_TIMEOUT, (System.currentTimeMillis() - info.idleTimestamp)/1000L, getIdleTimeout()/1000L);
                
                info.worker.stop();
            }
        }
        
        logStats();
    }
    
    /**
     * Core is true when filling or refilling the core set and false when adding a worker because
     * none is idle.
     */
    private
    void
    conditionalStartWorker(boolean core)
    {
        synchronized(getWorkers())
        {
            if (getStopLatch() != null)
            {
                logDebug(LogMessages.START_WORKER_SHUTDOWN);
            }
            else if (getWorkers().size() >= getMaxSize())
            {
                logDebug(LogMessages.START_WORKER_MAXED, getWorkers().size(), getMaxSize());
            }
            else
            {
                WorkerInfo info = new WorkerInfo();
                
                // The supervisor is bound to this entry, so each callback from the worker reaches
                // the matching WorkerInfo.
                info.worker = getWorkerFactory().createWorker(new VariableSupervisor(info));
                
                getWorkers().add(info);
                
                info.core = core;
                // The entry is listed, timestamped and counted idle before its thread starts, so
                // the worker's first callbacks find consistent state.
                info.idleTimestamp = System.currentTimeMillis();
                
                getNumIdle().incrementAndGet();
                
                info.setThread(getThreadFactory().newThread(info.worker));
                
                info.getThread().start();
            }
        }
    }
    
    private
    void
    logStats()
    {
        logDebug(LogMessages.WORKER_POOL_STATS,
            isShutdown(),
            isTerminated(),
            getCoreSize(),
            getMaxSize(),
            getWorkers().size(),
            getNumIdle().get()
        );
    }
    
    /**
     * These asserts restate the constructor's checks and run only when assertions are enabled.
     */
    private
    void
    setCoreSize(int in)
    {
        assert in > 0;
        coreSize = in;
    }
    
    private
    int
    getCoreSize()
    {
        assert coreSize > 0;
        return coreSize;
    }
    
    private
    void
    setMaxSize(int in)
    {
        assert in > 0;
        maxSize = in;
    }
    
    private
    int
    getMaxSize()
    {
        assert maxSize > 0;
        return maxSize;
    }
    
    private
    void
    setIdleTimeout(long in)
    {
        assert in >= 0;
        idleTimeout = in;
    }
    
    private
    long
    getIdleTimeout()
    {
        assert idleTimeout >= 0;
        return idleTimeout;
    }
    
    private
    void
    setWorkerFactory(WorkerFactory in)
    {
        assert in != null;
        workerFactory = in;
    }
    
    private
    WorkerFactory
    getWorkerFactory()
    {
        assert workerFactory != null;
        return workerFactory;
    }
    
    private
    void
    setThreadFactory(ThreadFactory in)
    {
        assert in != null;
        threadFactory = in;
    }
    
    private
    ThreadFactory
    getThreadFactory()
    {
        assert threadFactory != null;
        return threadFactory;
    }
    
    private
    List<WorkerInfo>
    getWorkers()
    {
        assert workers != null;
        return workers;
    }
    
    private
    AtomicInteger
    getNumIdle()
    {
        assert numIdle != null;
        return numIdle;
    }
    
    private
    void
    setStopLatch(CountDownLatch in)
    {
        assert in != null;
        stopLatch = in;
    }
    
    /**
     * No assert here, because null is the normal state before shutdown and callers test for it.
     */
    private
    CountDownLatch
    getStopLatch()
    {
        return stopLatch;
    }
    
    // reverses the XOR encoding applied to the message strings
    private
    static
    String
    decode(String in)
    {
        // Each character is XORed with one of five keys picked by its position modulo 5, so
        // position 7 uses the key for remainder 2; applying the same step twice restores the
        // input.
        char[] chars = in.toCharArray();
        
        for (int ii = 0; ii < chars.length; ii++)
        {
            int key;
            switch (ii % 5)
            {
                case 0:  key = 114; break;
                case 1:  key = 34;  break;
                case 2:  key = 46;  break;
                case 3:  key = 127; break;
                default: key = 74;  break;
            }
            chars[ii] = (char)(chars[ii] ^ key);
        }
        
        return new String(chars).intern();
    }
    
    /**
     * Per-worker record shared by the pool and that worker's supervisor. Core workers are replaced
     * when they stop and never time out. The timestamp holds either the start of the current idle
     * stretch or the not-idle marker.
     */
    private
    static
    class WorkerInfo
    {
        public
        Worker worker;
        
        public
        boolean core;
        
        public
        long idleTimestamp;
        
        private
        Thread getThread()
        {
            return thread;
        }
        
        private
        void setThread(Thread thread)
        {
            this.thread = thread;
        }
        
        private
        Thread thread;
    }
    
    /**
     * Inner class so each report can reach the enclosing pool's handler along with its own
     * WorkerInfo; stopping needs no action because stopped does the bookkeeping.
     */
    private
    class VariableSupervisor
    implements
        Supervisor
    {
        public
        VariableSupervisor(WorkerInfo info)
        {
            super();
            
            assert info != null;
            workerInfo = info;
        }
        
        @Override
        public
        void
        started()
        {
            VariableWorkerPool.this.started(getWorkerInfo());
        }
        
        @Override
        public
        void
        idle()
        {
            VariableWorkerPool.this.idle(getWorkerInfo());
        }
        
        @Override
        public
        void
        stopping()
        {
            // no-op
        }
        
        @Override
        public
        void
        stopped()
        {
            VariableWorkerPool.this.stopped(getWorkerInfo());
        }
        
        @Override
        public
        void
        busy()
        {
            VariableWorkerPool.this.busy(getWorkerInfo());
        }
        
        private
        WorkerInfo
        getWorkerInfo()
        {
            assert workerInfo != null;
            return workerInfo;
        }
        
        private WorkerInfo workerInfo;
    }
    
    /**
     * Holds the live entries and is the monitor for start, shutdown, stop handling and
     * awaitTermination.
     */
    private List<WorkerInfo> workers = new ArrayList<WorkerInfo>();
    /**
     * Atomic because busy and idle update it from worker threads without the list lock.
     */
    private AtomicInteger numIdle = new AtomicInteger(0);
    private int coreSize;
    private int maxSize;
    private long idleTimeout;
    private WorkerFactory workerFactory;
    private ThreadFactory threadFactory;
    /**
     * Null until shutdown, and set only once.
     */
    private CountDownLatch stopLatch;
    
    /**
     * Zero marks a worker as not idle; real idle timestamps come from the system clock.
     */
    private static final long NOT_IDLE_TIMESTAMP = 0;
    
    /**
     * Indices as used: 0 start after shutdown, 1 null thread factory, 2 maximum below core, 3 null
     * worker factory, 4 negative idle timeout, 5 core size below one.
     */
    private static final String[] MESSAGES = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };
}
