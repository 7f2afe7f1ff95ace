package com.mitebex.foundation.thread;

import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Iterator;
import java.util.List;

public abstract class ProcessorThread extends Thread
{
	/** <code>true</code> - thread is in WAITING state. <code>false</code> - not waiting. */
	private volatile boolean _waiting = true;

	public ProcessorThread()
	{
		super();
	}

	public synchronized boolean isWaiting()
	{
		return _waiting;
	}

	private void setWaiting(boolean waiting)
	{
		_waiting = waiting;
	}

	protected synchronized void waiting()
	{
		setWaiting(true);
	}

	protected synchronized void processing()
	{
		setWaiting(false);
	}

	@SuppressExceptionLogging
	protected synchronized void waitMe(int waitMilliseconds)
	{		
		waiting();

		try
		{
			if (waitMilliseconds <= 0)
			{
				this.wait();
			}
			else
			{
				this.wait(waitMilliseconds);
			}
		}
		catch (InterruptedException e)
		{
			// Interruption ends the wait early
		}

		processing();
	}

	protected void sleepMe(int sleepMilliseconds)
	{
		try
		{
			if (sleepMilliseconds > 0)
			{
				sleep(sleepMilliseconds);
			}
		}
		catch (InterruptedException e)
		{
			// Interruption ends the sleep early
		}
	}

	public synchronized void notifyMe()
	{
		notify();
	}

	/**
	 * Interrupt the first waiting ProcessorThread contained within a List.
	 *
	 * @param threads List of processor threads to search.
	 * @param useLargerRing if true, the interrupted thread is moved to the end of the list.
	 */
	public static void interruptProcessorThread(List<Thread> threads, boolean useLargerRing)
	{
		for (Iterator<Thread> i = threads.listIterator(0); i.hasNext(); )
		{
			ProcessorThread pthread = (ProcessorThread) i.next();

			if (pthread.isWaiting() == false)
			{
				//
				// Skip this thread
				//
				continue;
			}

			if (useLargerRing)
			{
				//
				// Remove, to move to back
				//
				i.remove();
				//
				// Add thread to end of list
				//
				threads.add(pthread);
			}

			//
			// Interrupt the thread
			//
			synchronized (pthread)
			{
				pthread.interrupt();
			}

			break;
		}
	}

	/**
	 * Interrupt the first waiting ProcessorThread contained within a List.
	 *
	 * @param threads List of processor threads to search.
	 */
	public static void interruptProcessorThread(List<Thread> threads)
	{
		interruptProcessorThread(threads, false);
	}

	/**
	 * Interrupt all waiting ProcessorThreads contained within a List.
	 *
	 * @param threads List of processor threads to interrupt.
	 */
	public static void interruptProcessorThreads(List threads)
	{
		//
		// Interrupt all threads that are waiting
		//
		for (Iterator i = threads.listIterator(0); i.hasNext(); )
		{
			ProcessorThread pthread = (ProcessorThread) i.next();

			if (pthread.isWaiting() == false)
			{
				//
				// Skip this thread
				//
				continue;
			}

			synchronized (pthread)
			{
				pthread.interrupt();
			}
		}
	}

	/**
	 * Determine if any of the collection of ProcessorThread are running.
	 *
	 * @param listOfProcessThreads List of processor threads to interrogate.
	 * @return True if any of the threads are still marked as running.
	 */
	public static boolean isAlive(List listOfProcessThreads)
	{
		boolean runningThread = false;
		for (Iterator iterator = listOfProcessThreads.listIterator(0); iterator.hasNext() && runningThread == false; )
		{
			ProcessorThread pthread = (ProcessorThread) iterator.next();
			runningThread = pthread.isAlive();
		}
		return runningThread;
	}
}
