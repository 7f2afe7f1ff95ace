/*
 * Feeds the node's trigger filter two misfired triggers, one 31 and one 29 minutes overdue, and
 * checks which late executions it vetoes around a 30-minute threshold.
 */
package com.mitebex.apex.component.scheduling.quartz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.NodeWiring;

import java.util.Date;

import org.junit.Test;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * The scheduler's stale-trigger rule, on the node's trigger filter: Quartz reports a misfired trigger
 * before it fires it late; a STALE_TRIGGER trigger 30 minutes or more late is vetoed once, a recent one runs.
 */
public class TriggerFilterTest {

    /**
     * Builds an unscheduled trigger whose next fire time lies the given minutes in the past, e.g.
     * 31 gives now minus 1,860,000 ms, and marks it for the STALE_TRIGGER strategy through its
     * data map.
     */
    private static Trigger misfired(String name, long minutesLate) {
        SimpleTrigger trigger = new SimpleTrigger(name, "TriggerFilterTest");
        trigger.setNextFireTime(new Date(System.currentTimeMillis() - minutesLate * 60000L));
        trigger.getJobDataMap().put(TriggerFilter.FILTER_STRATEGY_KEY, TriggerFilterStrategy.STALE_TRIGGER);
        return trigger;
    }

    @Test
    public void aStaleMisfireIsVetoedOnceARecentOneRuns() throws Exception {
        TriggerFilter filter = (TriggerFilter) NodeWiring.context().getBean("triggerFilter");
        Trigger stale = misfired("stale", 31);
        Trigger recent = misfired("recent", 29);
        // Reported before the veto calls, in the order Quartz uses: misfire first, then the late
        // execution.
        filter.triggerMisfired(stale);
        filter.triggerMisfired(recent);
        assertTrue(filter.vetoJobExecution(stale, null));
        // A second call for the same trigger passes, so each misfire yields at most one veto.
        assertFalse("the veto covers the late firing only", filter.vetoJobExecution(stale, null));
        assertFalse(filter.vetoJobExecution(recent, null));
    }
}
