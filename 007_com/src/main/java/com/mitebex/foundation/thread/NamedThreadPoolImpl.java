/*
 * Runs Runnable tasks on a fixed-size pool of named threads, wrapping each task in a
 * RunnableWrapper that carries the configured ExceptionListener. Setters supply the pool name, the
 * pool size, the listener and an optional wrapper factory. The executor and its thread factory are
 * built on first use, so the name and size must be set before the first execute, invokeAll or
 * shutdown call, and later changes to them have no effect on the running pool.
 */
package com.mitebex.foundation.thread;

import com.mitebex.foundation.FoundationObject;

import java.beans.ExceptionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NamedThreadPoolImpl extends FoundationObject implements NamedThreadPool
{
	private String poolName;
	private int poolSize;
	private ExceptionListener exceptionListener;
	/**
	 * Created on first access through getExecutorService, so a subclass reading this field
	 * directly can see null before any task has been submitted.
	 */
	protected ExecutorService executorService;
	private NamedThreadFactory threadFactory;
	private RunnableWrapperFactory runnableWrapperFactory;

	public NamedThreadPoolImpl()
	{
		super();
	}

	public void shutdown()
	{
		getExecutorService().shutdown();
	}

	public List<Runnable> shutdownNow()
	{
		return getExecutorService().shutdownNow();
	}

	public void execute(Runnable task)
	{
		RunnableWrapper wrapper;
		// Without a factory, a new RunnableWrapperImpl wraps the task; otherwise the factory
		// supplies the wrapper, and it is asked again for each task.
		if (getRunnableWrapperFactory() == null)
			wrapper = new RunnableWrapperImpl();
		else
			wrapper = getRunnableWrapperFactory().createRunnableWrapper();

		wrapper.setTask(task);
		wrapper.setExceptionListener(getExceptionListener());
		getExecutorService().execute(wrapper);
	}

	public List<Future<Object>> invokeAll(Collection<Runnable> tasks) throws InterruptedException
	{
		List<Callable<Object>> wrappers = new ArrayList<Callable<Object>>();
		for (Runnable task : tasks)
		{
			RunnableWrapper wrapper;
			if (getRunnableWrapperFactory() == null)
				wrapper = new RunnableWrapperImpl();
			else
				wrapper = getRunnableWrapperFactory().createRunnableWrapper();

			wrapper.setTask(task);
			wrapper.setExceptionListener(getExceptionListener());
			// Executors.callable adapts the wrapper to a Callable whose result is null, so every
			// Future returned by invokeAll yields null from get().
			wrappers.add(Executors.callable(wrapper));
		}

		// Blocks until every wrapped task has finished, and returns the futures in the order the
		// collection's iterator produced the tasks.
		return getExecutorService().invokeAll(wrappers);
	}

	protected ExecutorService getExecutorService()
	{
		if (executorService == null)
			executorService = Executors.newFixedThreadPool(getPoolSize(), getThreadFactory());

		return executorService;
	}

	protected NamedThreadFactory getThreadFactory()
	{
		if (threadFactory == null)
			threadFactory = new NamedThreadFactory(getPoolName());

		return threadFactory;
	}

	public String getPoolName()
	{
		return poolName;
	}

	public void setPoolName(String poolName)
	{
		this.poolName = poolName;
	}

	public int getPoolSize()
	{
		return poolSize;
	}

	public void setPoolSize(int poolSize)
	{
		this.poolSize = poolSize;
	}

	public ExceptionListener getExceptionListener()
	{
		return exceptionListener;
	}

	public void setExceptionListener(ExceptionListener exceptionListener)
	{
		this.exceptionListener = exceptionListener;
	}

	public RunnableWrapperFactory getRunnableWrapperFactory()
	{
		return runnableWrapperFactory;
	}

	public void setRunnableWrapperFactory(RunnableWrapperFactory runnableWrapperFactory)
	{
		this.runnableWrapperFactory = runnableWrapperFactory;
	}
}
