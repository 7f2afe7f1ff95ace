package com.quabelor.scheduler.shared.domain.scheduling;

import java.time.Instant;

/**
 * Stand-in for a trigger of the scheduling service: from a start time, repeating by a cron
 * expression without end.
 */
public final class ScheduleTriggerDO {

    private final Instant startTime;
    private final String cron;

    private ScheduleTriggerDO(Instant startTime, String cron) {
        this.startTime = startTime;
        this.cron = cron;
    }

    public static ScheduleTriggerDO newRepeatingForeverTrigger(Instant startTime, String cron) {
        return new ScheduleTriggerDO(startTime, cron);
    }

    @Override
    public String toString() {
        return "start=" + startTime + " cron=" + cron;
    }
}
