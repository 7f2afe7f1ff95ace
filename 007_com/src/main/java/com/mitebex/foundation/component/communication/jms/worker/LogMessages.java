/*
 * Holds the log message templates a worker uses when it fails and later recovers, exposed through
 * the shared log message interface.
 */
package com.mitebex.foundation.component.communication.jms.worker;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages
{
	WORKER_FAILED("The worker has failed due to an exception: {0}.  The worker will pause for {1} seconds then retry.  No subsequent exceptions will be reported until the worker recovers."),
	/**
	 * Takes three arguments: cause, seconds taken, retry count.
	 */
	WORKER_RECOVERED("The worker has recovered from a previous exception: {0}.  The recovery took {1} seconds and {2} rety attempt(s).");

    private String logMessage;

    private LogMessages(String logMessage)
    {
        this.logMessage = logMessage;
    }

	public String getLogMessage()
	{
		return logMessage;
	}
}
