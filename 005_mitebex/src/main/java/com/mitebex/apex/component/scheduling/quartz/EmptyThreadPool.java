/*
 * Implements the Quartz ThreadPool contract without any threads: it reports a size of zero,
 * accepts no work, and treats setup, resizing and shutdown as no-ops.
 */
package com.mitebex.apex.component.scheduling.quartz;

import org.quartz.SchedulerConfigException;
import org.quartz.spi.ThreadPool;

public class EmptyThreadPool
implements ThreadPool
{

	public int blockForAvailableThreads()
	{
		return 0;
	}

	public int getPoolSize()
	{
		return 0;
	}

	public void initialize()
		throws SchedulerConfigException
	{
	}

	public boolean runInThread(Runnable runnable)
	{
		return false;
	}

	public void setThreadCount(int count)
	{
	}

	public void shutdown(boolean waitForJobsToComplete)
	{
	}
}
