package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.component.communication.jms.sink.MessageSink;
import com.mitebex.foundation.component.communication.jms.source.MessageSource;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.concurrent.TimeoutException;

/** Worker class which uses a MessageSource to get tasks from, and a MessageSink to put
 * those tasks into.
 *
 *	@param <T> Task object the source gets from the input, and passed into the sink.
 */
public class MessageProcessingWorker<T> extends AbstractWorker<T>
{
	/** Source of input tasks.
	 *
	 */
	private MessageSource<T> source;

	/** Sink of output tasks.
	 *
	 */
	private MessageSink<T> sink;

	/**	Amount of time to wait for a message to arrive
	 *
	 */
	private long receiveTimeout;

	/** Constructor for the MessageProcessingWorker.
	 *
	 * @param supervisor The supervisor of this worker.
	 * @param source The MessageSource from wich to take tasks to process.
	 * @param sink The MessageSink where processed tasks will be put.
	 * @param retryWaitTime Time to wait in cas of failure when receiving messages.
	 * @param receiveTimeout Time to wait before quiting an invocation of receive() on the source.
	 *
	 * @pre none
	 */
	public MessageProcessingWorker(
		Supervisor supervisor,
		long retryWaitTime,
		long receiveTimeout,
		MessageSource<T> source,
		MessageSink<T> sink )
	{
		super( supervisor, retryWaitTime );

		if ( source == null )
			throw new FoundationNullArgumentException( "" );

		if ( sink == null )
			throw new FoundationNullArgumentException( "" );

		if ( receiveTimeout <= 0 )
			throw new FoundationInvalidArgumentException( "" );

		this.setReceiveTimeout( receiveTimeout );
		this.setSource( source );
		this.setSink( sink );
	}

	/** Does nothing.
	 *
	 */
	protected void initialize() throws Exception
	{
	}

	/** Cleanup procedure.
	 * 		Cleans up both the source & sink.
	 */
	protected void cleanup()
	{
		try
		{
			this.getSource().cleanup();
		}
		finally
		{
			this.getSink().cleanup();
		}
	}

	/** Returns a task from the input source, waiting up to receiveTimeout for it.
	 *
	 * @return The task from the input (source), or null if none arrived in time.
	 *
	 * @pre none
	 */
	@SuppressExceptionLogging
	protected T getTask() throws InterruptedException, Exception
	{
		try
		{
			return this.getSource().getMessage( this.getReceiveTimeout() );
		}
		catch ( TimeoutException e )
		{
			// No message arrived in time
		}

		return null;
	}

	/** Invokes commit in the source.
	 *
	 * @param task The task that needs to get commited
	 *
	 * @pre none
	 */
	protected void commitTask( T task ) throws Exception
	{
		this.getSource().commitMessage( task );
	}

	/** Invokes rollback in the source.
	 *
	 * @param task The task that needs to get rolled back.
	 *
	 * @pre none
	 */
	protected void rollbackTask( T task ) throws Exception
	{
		this.getSource().rollbackMessage( task );
	}

	/** Actual processing of an object.
	 *
	 *	@param task A task to be processed by the worker.
	 *
	 *
	 * 	@pre none
	 */
	protected void process( T task ) throws InterruptedException, Exception
	{
		this.getSink().process( task );
	}

	/** Establishes a new value for receiveTimeout.
	 * 		If receiveTimeout <= 0, this generates an AssertionError.
	 *
	 * @param receiveTimeout The receiveTimeout to set
	 *
	 * @post receiveTimeout will have a new value.
	 * @pre none
	 */
	private void setReceiveTimeout( long receiveTimeout )
	{
		assert receiveTimeout > 0;

		this.receiveTimeout = receiveTimeout;
	}

	/** Establishes a new value for source.
	 * 		If source == null, this generates an AssertionError.
	 *
	 * @param source The source to set
	 *
	 * @post source will have a new value.
	 * @pre none
	 */
	private void setSource( MessageSource<T> source )
	{
		assert source != null;

		this.source = source;
	}

	/** Establishes a new value for sink.
	 * 		If sink == null, this generates an AssertionError.
	 *
	 * @param sink The sink to set
	 *
	 * @post sink will have a new value.
	 * @pre none
	 */
	private void setSink( MessageSink<T> sink )
	{
		assert sink != null;

		this.sink = sink;
	}

	/** Returns the receiveTimeout.
	 * 		If receiveTimeout <= 0, this generates an AssertionError
	 *
	 * @return The receiveTimeout.
	 * @pre none
	 */
	private long getReceiveTimeout()
	{
		assert receiveTimeout > 0;

		return receiveTimeout;
	}

	/** Returns the source.
	 * 		If source == null, this generates an AssertionError
	 *
	 * @return The source.
	 * @pre none
	 */
	private MessageSource<T> getSource()
	{
		assert source != null;

		return source;
	}

	/** Returns the sink.
	 * 		If sink == null, this generates an AssertionError
	 *
	 * @return The sink.
	 * @pre none
	 */
	private MessageSink<T> getSink()
	{
		assert sink != null;

		return sink;
	}
}
