/*
 * A callback that Context keeps per queue name, added with addJobProcessResultListener.
 */
package com.quabelor.qless.job;

/**
 * Told the result of every job a worker of the queue it is registered for has run.
 */
public interface JobProcessResultListener {

    void jobProcessed(String queueName, String jid, JobProcessResult result);
}
