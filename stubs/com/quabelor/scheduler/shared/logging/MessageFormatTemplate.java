/*
 * Joins action, customer id, the job's id, key and name, and its trigger into one key=value line.
 */
package com.quabelor.scheduler.shared.logging;

import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;

import java.util.UUID;

/**
 * Stand-in for the scheduling service's log message format.
 */
public final class MessageFormatTemplate {

    private MessageFormatTemplate() {
    }

    public static String toSchedulingMessage(ScheduledJob job, UUID customerId, Action action) {
        return "action=" + action + " customerId=" + customerId + " jobId=" + job.getId() + " jobKey=" + job.getJobKey()
            + " jobName=" + job.getJobName() + " trigger=[" + job.getTrigger() + "]";
    }
}
