package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.component.communication.jms.sink.MessageSink;
import com.mitebex.foundation.component.communication.jms.source.MessageSource;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.concurrent.TimeoutException;

/**
 * A worker abstraction for handling messages by retrieving messages from a source and processing the messages with a
 * sink.
 * 
 * @param <T>
 *            the message type
 */
public class MessageProcessingWorker<T>
    extends Worker
{
    // ===================================================================================================================
    //
    // Attribute(s):
    //
    // ===================================================================================================================

    private MessageSource<T> source;
    private MessageSink<T> sink;
    private long receiveTimeout;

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
     * @param receiveTimeout
     *            the timeout, in milliseconds, for fetching a message before failing
     * @param source
     *            the message source. Must be non-<code>null</code>
     * @param sink
     *            the message sink. Must be non-<code>null</code>
     */
    public MessageProcessingWorker(final Supervisor supervisor, final long retryDelay, final long receiveTimeout,
                                   final MessageSource<T> source, final MessageSink<T> sink)
    {
        super(supervisor, retryDelay);

        if (source == null)
        {
            throw new FoundationNullArgumentException("");
        }
        if (sink == null)
        {
            throw new FoundationNullArgumentException("");
        }
        if (receiveTimeout <= 0)
        {
            throw new FoundationInvalidArgumentException("");
        }

        setReceiveTimeout(receiveTimeout);
        setSource(source);
        setSink(sink);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.foundation.component.communication.jms.worker.Worker#doWork()
     */
    @SuppressExceptionLogging
    @Override
    protected void doWork()
        throws Exception
    {
        try
        {
            processMessage(getSource().getMessage(getReceiveTimeout()));
        }
        catch (final TimeoutException e)
        {
            // A timeout only means that no message was received
        }
        catch (final InterruptedException e)
        {
            // We'll read the state of the supervisor on next loop iteration and exit if it's STOP
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.foundation.component.communication.jms.worker.Worker#cleanup()
     */
    @Override
    protected void cleanup()
    {
        getSource().cleanup();
        getSink().cleanup();
    }

    /**
     * Processes a message with the sink, committing it to the source on success and rolling it back on failure.
     */
    @SuppressExceptionLogging
    private void processMessage(final T message)
        throws Exception
    {
        try
        {
            getSink().process(message);
        }
        catch (final Exception e)
        {
            getSource().rollbackMessage(message);

            throw e;
        }

        getSource().commitMessage(message);
    }

    // ===============================================================================
    //
    // Accessor(s):
    //
    // ===============================================================================

    /**
     * @param receiveTimeout
     *            the receiveTimeout to set
     */
    private void setReceiveTimeout(final long receiveTimeout)
    {
        assert receiveTimeout > 0;

        this.receiveTimeout = receiveTimeout;
    }

    /**
     * @param source
     *            the source to set
     */
    private void setSource(final MessageSource<T> source)
    {
        assert source != null;

        this.source = source;
    }

    /**
     * @param sink
     *            the sink to set
     */
    private void setSink(final MessageSink<T> sink)
    {
        assert sink != null;

        this.sink = sink;
    }

    /**
     * @return the receiveTimeout
     */
    private long getReceiveTimeout()
    {
        assert receiveTimeout > 0;

        return receiveTimeout;
    }

    /**
     * @return the source
     */
    private MessageSource<T> getSource()
    {
        assert source != null;

        return source;
    }

    /**
     * @return the sink
     */
    private MessageSink<T> getSink()
    {
        assert sink != null;

        return sink;
    }
}
