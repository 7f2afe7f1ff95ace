package com.quabelor.scheduler.sdk;

import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the client of the scheduling service, an outside service whose client library is not
 * available. Submitted jobs are kept in this JVM; nothing runs them.
 */
public class SchedulingServiceSdk {

    private final List<ScheduledJob> submitted = Collections.synchronizedList(new ArrayList<ScheduledJob>());

    public void submit(ScheduledJob job, UUID customerId) {
        submitted.add(job);
    }
}
