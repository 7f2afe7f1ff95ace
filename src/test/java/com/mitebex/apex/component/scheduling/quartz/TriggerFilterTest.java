package com.mitebex.apex.component.scheduling.quartz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * Stale-trigger rule of the scheduler (job 12): Quartz reports a misfired trigger to the
 * TriggerFilter before it fires it late; a STALE_TRIGGER trigger whose missed fire time lies
 * 30 minutes or more in the past is vetoed once, a recent misfire runs. The calls are made as
 * Quartz makes them. (Quartz refuses to register the filter itself: its name is blank, so
 * NodeManager.startScheduler stops there.)
 */
public class TriggerFilterTest
{
    private static Trigger misfiredTrigger(String name, Object strategy, long minutesLate)
    {
        SimpleTrigger trigger = new SimpleTrigger(name, "TriggerFilterTest");
        trigger.setNextFireTime(new Date(System.currentTimeMillis() - minutesLate * 60L * 1000L));
        trigger.getJobDataMap().put(TriggerFilter.FILTER_STRATEGY_KEY, strategy);
        return trigger;
    }

    @Test
    public void staleMisfiredTriggerIsVetoedOnce()
    {
        TriggerFilter filter = new TriggerFilter();
        Trigger trigger = misfiredTrigger("stale", TriggerFilterStrategy.STALE_TRIGGER, 31);

        filter.triggerMisfired(trigger);

        assertTrue(filter.vetoJobExecution(trigger, null));
        assertFalse("the veto covers the late firing only", filter.vetoJobExecution(trigger, null));
    }

    @Test
    public void recentMisfireStillRuns()
    {
        TriggerFilter filter = new TriggerFilter();
        Trigger trigger = misfiredTrigger("recent", TriggerFilterStrategy.STALE_TRIGGER.name(), 29);

        filter.triggerMisfired(trigger);

        assertFalse(filter.vetoJobExecution(trigger, null));
    }

    @Test
    public void unknownStrategyNeverVetoes()
    {
        TriggerFilter filter = new TriggerFilter();
        Trigger trigger = misfiredTrigger("unknown", "NO_SUCH_STRATEGY", 120);

        filter.triggerMisfired(trigger);

        assertFalse(filter.vetoJobExecution(trigger, null));
    }
}
