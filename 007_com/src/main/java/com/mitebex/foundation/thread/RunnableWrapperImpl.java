package com.mitebex.foundation.thread;

import com.mitebex.foundation.FoundationObject;

import java.beans.ExceptionListener;

/**
 * This class is purely a servant class to encapsulate an individual task.
 *
 */
public class RunnableWrapperImpl extends FoundationObject implements RunnableWrapper
{
	private Runnable task;

	private ExceptionListener exceptionListener;

	/**
	 * @return the task
	 */
	public Runnable getTask() {
		return task;
	}

	/**
	 * @param task the task to set
	 */
	public void setTask(Runnable task) {
		this.task = task;
	}

	/**
	 * @return the exceptionListener
	 */
	public ExceptionListener getExceptionListener() {
		return exceptionListener;
	}

	/**
	 * @param exceptionListener the exceptionListener to set
	 */
	public void setExceptionListener(ExceptionListener exceptionListener) {
		this.exceptionListener = exceptionListener;
	}

	/**
	 * Runs the task and passes any exception it throws to the exception listener.
	 */
	public void run() {
		try
		{
			this.getTask().run();
		}
		catch(Exception e)
		{
			this.getExceptionListener().exceptionThrown(e);
		}
	}
}
