/*
 * Runs one pass of the process manager's background work, first the unfinished job and then the
 * continuations, and reports any failure through the owning broker's log instead of letting it
 * leave the thread.
 */
package com.mitebex.apex.component.broker.process;

import org.hibernate.exception.LockAcquisitionException;
import org.springframework.dao.CannotAcquireLockException;

class ContinuationJob implements Runnable {

	public ContinuationJob(ProcessBrokerImpl owner,
			ProcessManager processManager) {
		super();
		this.owner = owner;
		this.setProcessManager(processManager);
	}

	final ProcessBrokerImpl owner;
	private ProcessManager processManager;

	@Override
	public void run() {
		try {
			getProcessManager().processUnfinishedJob();	
			// Reached only if the unfinished job returned normally, so an exception there skips
			// the continuations for this pass.
			getProcessManager().processContinuations();
		} catch (final CannotAcquireLockException e) {
			// Lock conflicts from Spring or Hibernate are logged only at debug level and end this
			// pass quietly.
			owner.logDebug(LogMessages.DATABASE_LOCKING_ISSUE, e.getMessage());
		} catch (final LockAcquisitionException e) {
			owner.logDebug(LogMessages.DATABASE_LOCKING_ISSUE, e.getMessage());
		} catch (final OutOfMemoryError e) {
			owner.logError(LogMessages.GENERAL_EXCEPTION, e.getMessage());
		} catch (final Exception e) {
			owner.logThrowable(e, LogMessages.GENERAL_EXCEPTION, e);
		}
	}

	private ProcessManager getProcessManager() {
		return processManager;
	}

	private void setProcessManager(ProcessManager processManager) {
		this.processManager = processManager;
	}

}
