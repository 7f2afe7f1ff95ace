package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.ExceptionUtility;

/**
 * Base class provided to make it easier to have polymorphic behavior for worker objects.
 * <p>
 * This class / interface type is intended to provided handling for shared behavior:
 * </p>
 * <ul>
 * <li>Within its {@link #run()} method, continuously invokes the {@link #doWork()} method provided by derivative types.</li>
 * <li>Provides handling for exceptions thrown during processing.</li>
 * </ul>
 * <p>
 * This type also provides access to information from a {@link Supervisor}.
 * </p>
 */
public abstract class Worker
    extends FoundationObject
    implements Runnable
{
    // ===================================================================================================================
    //
    // Attribute(s):
    //
    // ===================================================================================================================

    private Supervisor supervisor;
    private long retryDelay;

    // ===================================================================================================================
    //
    // Method(s):
    //
    // ===================================================================================================================

    /**
     * Creates a new instance.
     * 
     * @param supervisor
     *            the supervisor. Must be non-<code>null</code>
     * @param retryDelay
     *            a delay, in milliseconds, to wait before retrying to recover from a failure
     */
    protected Worker(final Supervisor supervisor, final long retryDelay)
    {
        super();

        if (supervisor == null)
        {
            throw new FoundationNullArgumentException("");
        }
        if (retryDelay < 0)
        {
            throw new FoundationInvalidArgumentException("");
        }

        setSupervisor(supervisor);
        setRetryDelay(retryDelay);
    }

    /**
     * Continuously loops, executing/re-reading the supervisor state and delegating work to derivative types as necessary.
     * <p>
     * {@inheritDoc}
     * </p>
     * 
     * @see java.lang.Runnable#run()
     */
    @SuppressExceptionLogging
    @Override
    public void run()
    {
        Throwable failure = null;
        long failureStart = 0;
        int failureRetryCount = 0;

        while (getSupervisor().getState() == Supervisor.State.RUN)
        {
            try
            {
                doWork();

                if (failure != null)
                {
                    final long seconds = (System.currentTimeMillis() - failureStart) / 1000;
                    logWarn(LogMessages.WORKER_RECOVERED,
                            ExceptionUtility.getDescriptiveRoot(failure),
                            seconds,
                            failureRetryCount);

                    failure = null;
                }
            }
            catch (Throwable e)
            {
                if (failure == null)
                {
                    failure = e;
                    failureRetryCount = 0;
                    failureStart = System.currentTimeMillis();

                    logWarn(LogMessages.WORKER_FAILED,
                            ExceptionUtility.getDescriptiveRoot(failure),
                            getRetryDelay() / 1000);
                }

                try
                {
                    Thread.sleep(getRetryDelay());
                }
                catch (InterruptedException e1)
                {
                    // The supervisor state is re-read on the next loop iteration
                }

                failureRetryCount++;
            }
        }

        cleanup();
    }

    /**
     * Performs type-specific work.
     * 
     * @throws Exception
     *             if the work fails
     */
    protected abstract void doWork()
        throws Exception;

    /**
     * Performs type-specific cleanup.
     */
    protected abstract void cleanup();

    // ===============================================================================
    //
    // Accessor(s):
    //
    // ===============================================================================

    /**
     * @param supervisor
     *            the supervisor to set
     */
    private void setSupervisor(final Supervisor supervisor)
    {
        assert supervisor != null;

        this.supervisor = supervisor;
    }

    /**
     * @param retryDelay
     *            the retryDelay to set
     */
    private void setRetryDelay(final long retryDelay)
    {
        assert retryDelay >= 0;

        this.retryDelay = retryDelay;
    }

    /**
     * @return the supervisor
     */
    private Supervisor getSupervisor()
    {
        assert supervisor != null;

        return supervisor;
    }

    /**
     * @return the retryDelay
     */
    private long getRetryDelay()
    {
        assert retryDelay >= 0;

        return retryDelay;
    }
}
