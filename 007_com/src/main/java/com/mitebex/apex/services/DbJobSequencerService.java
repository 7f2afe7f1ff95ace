/*
 * Sends scheduled jobs by type, cron and start time, and reports a toggle.
 */
package com.mitebex.apex.services;

import java.time.Instant;

public interface DbJobSequencerService {

    void sendScheduledJob(DbJobSequencerServiceImpl.JobType jobType, String cron, Instant startTime);

    boolean isDbSequencerToggled();
}
