package com.mitebex.apex.component.broker.process;

import com.mitebex.foundation.log.SuppressExceptionLogging;

import org.hibernate.exception.LockAcquisitionException;
import org.springframework.dao.CannotAcquireLockException;

class ProcessBrokerImpl$ContinuationJob implements Runnable
{
	private ProcessManager processManager;
	final ProcessBrokerImpl broker;

	public ProcessBrokerImpl$ContinuationJob(ProcessBrokerImpl broker, ProcessManager processManager)
	{
		this.broker = broker;
		setProcessManager(processManager);
	}

	@Override
	@SuppressExceptionLogging
	public void run()
	{
		try
		{
			getProcessManager().processUnfinishedJob();
			getProcessManager().processContinuations();
		}
		catch (CannotAcquireLockException e)
		{
			broker.logDebug(LogMessages.DATABASE_LOCKING_ISSUE, e.getMessage());
		}
		catch (LockAcquisitionException e)
		{
			broker.logDebug(LogMessages.DATABASE_LOCKING_ISSUE, e.getMessage());
		}
		catch (OutOfMemoryError e)
		{
			broker.logError(LogMessages.GENERAL_EXCEPTION, e.getMessage());
		}
		catch (Exception e)
		{
			broker.logThrowable(e, LogMessages.GENERAL_EXCEPTION, e);
		}
	}

	private ProcessManager getProcessManager()
	{
		return processManager;
	}

	private void setProcessManager(ProcessManager processManager)
	{
		this.processManager = processManager;
	}
}
