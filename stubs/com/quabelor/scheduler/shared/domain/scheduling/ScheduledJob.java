package com.quabelor.scheduler.shared.domain.scheduling;

import java.util.UUID;

/**
 * Stand-in for a job of the scheduling service's shared domain (an outside service whose client
 * library is not available): its id, key, name and trigger.
 */
public interface ScheduledJob {

    UUID getId();

    String getJobKey();

    String getJobName();

    ScheduleTriggerDO getTrigger();
}
