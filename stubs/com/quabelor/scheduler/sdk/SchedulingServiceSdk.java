package com.quabelor.scheduler.sdk;

import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the client of the scheduling service, an outside service whose client library is not
 * available. The service itself runs the jobs submitted to it, outside this program. Here a
 * submitted job is kept in this JVM under its customer and job key (a later submit with the same
 * key replaces it); nothing runs it.
 */
public class SchedulingServiceSdk {

    private final Map<String, ScheduledJob> submitted = new ConcurrentHashMap<String, ScheduledJob>();

    public void submit(ScheduledJob job, UUID customerId) {
        submitted.put(customerId + "/" + job.getJobKey(), job);
    }
}
