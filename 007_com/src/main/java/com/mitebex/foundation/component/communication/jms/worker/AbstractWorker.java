package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

/**
 * Worker implementation that provides the logic for fetching tasks,
 * processing them and then committing or rolling them back based on the
 * result.  Concrete implementations provide the task source and processing
 * logic for specific task types.
 * 
 * @param <T> the type of task this {@link Worker} implementation handles
 */
public abstract class AbstractWorker<T> extends FoundationObject implements Worker {

    private Supervisor supervisor;

    private long retryDelay;

    private volatile boolean stop = false;

    /**
     * @param supervisor supervisor to notify of {@link Worker} activity and state changes.
     */
    protected AbstractWorker(final Supervisor supervisor, final long retryDelay) {
        super();

        if (supervisor == null) {
            throw new FoundationNullArgumentException(messages[0]);
        }

        if (retryDelay < 0) {
            throw new FoundationInvalidArgumentException(messages[1]);
        }

        setSupervisor(supervisor);
        setRetryDelay(retryDelay);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        setStop(true);
    }

    @Override
    public synchronized void run() throws RuntimeException {

        try {
            logDebug(LogMessages.WORKER_STARTED);
            runUntilStop();

        } catch (final Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }

            throw new RuntimeException(e);
        } finally {
            getSupervisor().stopped();
            logDebug(LogMessages.WORKER_STOPPED);
        }
    }

    @SuppressExceptionLogging
    private void runUntilStop() throws InterruptedException, Exception {
        boolean initialized = false;
        try {
            // a set pool flag lets the first pass run before the stop check
            for (boolean stopped = JMSWorkerPoolFactory.flag == 0
                    && (isStop() || Thread.currentThread().isInterrupted()); !stopped; stopped = isStop()
                    || Thread.currentThread().isInterrupted()) {
                try {
                    if (!initialized) {
                        initialize();
                        initialized = true;
                    }

                    iterate();
                } catch (final InterruptedException e) {
                    throw e;

                } catch (final Exception e) {
                    getLogger().error(logString(LogMessages.WORKER_FAILED, (getRetryDelay() / 1000)), e);

                    Thread.sleep(getRetryDelay());
                }
            }

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        } finally {
            if (initialized) {
                cleanup();
            }
        }
    }

    @SuppressExceptionLogging
    private void iterate() throws InterruptedException, Exception {
        logDebug(LogMessages.WORKER_REQUESTING);
        final T next = getTask();
        if (next != null) {
            try {
                logDebug(LogMessages.WORKER_BUSY, next);
                getSupervisor().busy();
                process(next);
                logDebug(LogMessages.WORKER_SUCCEEDED, next);
                commitTask(next);

            } catch (final Exception e) {
                rollbackTask(next);
                throw e;

            }
        } else {
            logDebug(LogMessages.WORKER_IDLE);
            getSupervisor().idle();
        }
    }

    /**
     * Performs the initialization for the {@link Worker}.
     * 
     * @throws InterruptedException
     *             if the thread has been interrupted.
     */
    protected abstract void initialize() throws InterruptedException, Exception;

    /**
     * Releases any resources that were acquired by the {@link Worker} during
     * initialization.
     * 
     * @throws InterruptedException
     *             if the thread has been interrupted.
     */
    protected abstract void cleanup() throws InterruptedException, Exception;

    /**
     * Gets the next task.
     * 
     * @return the next task or <tt>null</tt> if no task could be found.
     * @throws Exception
     *             if a exception occurred.
     */
    protected abstract T getTask() throws InterruptedException, Exception;

    /**
     * Commits the given task.
     * 
     * @param work
     *            the work to complete.
     * @throws Exception
     *             if an error occurs trying to commit the task.
     */
    protected abstract void commitTask(final T work) throws Exception;

    /**
     * Rolls back the given task.
     * 
     * @param work
     *            the work to rollback.
     * @throws Exception
     *             if an error occurs trying to rollback the task.
     */
    protected abstract void rollbackTask(final T work) throws Exception;

    /**
     * Processes the specified task.
     * 
     * @param work
     *            the work to be processed.
     * @throws Exception
     *             if an error occurs while processing the task.
     * @throws InterruptedException
     *             if the thread has been asked to stop.
     */
    protected abstract void process(final T work) throws InterruptedException, Exception;

    private void setSupervisor(final Supervisor supervisor) {
        assert supervisor != null;
        this.supervisor = supervisor;
    }

    private Supervisor getSupervisor() {
        assert this.supervisor != null;
        return this.supervisor;
    }

    private void setRetryDelay(final long retryDelay) {
        assert retryDelay >= 0;
        this.retryDelay = retryDelay;
    }

    private long getRetryDelay() {
        assert this.retryDelay >= 0;
        return this.retryDelay;
    }

    private void setStop(boolean stop) {
        this.stop = stop;
    }

    private boolean isStop() {
        return stop;
    }

    private static final String[] messages = { decode(""), decode("") };

    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x72;
        }
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
