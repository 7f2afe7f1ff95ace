/*
 * Implements the Quartz ThreadPool contract with no threads: every method either does nothing or
 * reports zero capacity, and no Runnable is ever run.
 */
package com.mitebex.apex.component.scheduling.quartz;

import org.quartz.SchedulerConfigException;
import org.quartz.spi.ThreadPool;

public class EmptyThreadPool implements ThreadPool {

	@Override
	public int blockForAvailableThreads() {
		return 0;
	}

	@Override
	public int getPoolSize() {
		return 0;
	}

	@Override
	public void initialize() throws SchedulerConfigException {
	}

	@Override
	public boolean runInThread(Runnable runnable) {
		// Returning false tells the caller the runnable was not accepted.
		return false;
	}

	public void setThreadCount(int threadCount) {
	}

	public void setInstanceId(String schedInstId) {
	}

	public void setInstanceName(String schedName) {
	}

	@Override
	public void shutdown(boolean waitForJobsToComplete) {
	}

}
