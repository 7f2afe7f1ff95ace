/*
 * Starts a fixed number of workers on a thread pool and stops them all through a shared
 * supervisor. The constructor makes a pool with one thread per worker, then asks the factory for
 * that many workers and submits each one. stop sets the supervisor to STOP, which the run loop of
 * each worker sharing that supervisor reads before its next iteration, then optionally waits for
 * the threads to end.
 */
package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Simple executor service wrapper that provides stop functionality
 * 
 */
public class WorkerPool
{
	// ===================================================================================================================
	//
	// Attribute(s):
	//
	// ===================================================================================================================

	private Supervisor supervisor;
	/**
	 * Sized to numberOfThreads, so each submitted worker holds its own thread for as long as its
	 * run loop lasts.
	 */
	private ExecutorService executorService;

	// ===================================================================================================================
	//
	// Method(s):
	//
	// ===================================================================================================================

	public WorkerPool(final int numberOfThreads, final ThreadFactory threadFactory, final Supervisor supervisor,
					  final WorkerFactory workerFactory)
		throws Exception
	{
		super();

		if (numberOfThreads <= 0)
		{
			throw new FoundationInvalidArgumentException("");
		}
		if (threadFactory == null)
		{
			throw new FoundationNullArgumentException("");
		}
		if (supervisor == null)
		{
			throw new FoundationNullArgumentException("");
		}
		if (workerFactory == null)
		{
			throw new FoundationNullArgumentException("");
		}

		setSupervisor(supervisor);
		setExecutorService(Executors.newFixedThreadPool(numberOfThreads, threadFactory));

		// Workers run until STOP, so submitting exactly numberOfThreads keeps every thread busy.
		// For example, 4 threads get 4 workers, while a fifth would wait in the queue until one
		// ended.
		for (int i = 0; i < numberOfThreads; i++)
		{
			final Worker worker = workerFactory.createWorker();

			getExecutorService().execute(worker);
		}
	}

	public void stop(final long timeoutMillis)
		throws TimeoutException, InterruptedException
	{
		// Setting STOP first is what lets the workers leave their loops and free their threads.
		// Shutdown alone does not end tasks that are already running.
		getSupervisor().setState(Supervisor.State.STOP);

		getExecutorService().shutdown();

		// A timeout of zero or less skips the wait, and stop returns while workers may still be
		// finishing. With a positive timeout, threads still alive when it expires cause a
		// TimeoutException.
		if ((timeoutMillis > 0) && (!getExecutorService().awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)))
		{
			throw new TimeoutException(MessageFormat.format("", timeoutMillis));
		}
	}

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
	 * @param executorService
	 *            the executorService to set
	 */
	private void setExecutorService(final ExecutorService executorService)
	{
		assert executorService != null;

		this.executorService = executorService;
	}

	/**
	 * @return the executorService
	 */
	private ExecutorService getExecutorService()
	{
		assert executorService != null;

		return executorService;
	}

	/**
	 * @return the supervisor
	 */
	private Supervisor getSupervisor()
	{
		assert supervisor != null;

		return supervisor;
	}
}
