/*
 * Exercises the node's persistent scheduler manager, fetched from the shared NodeWiring context,
 * against the Quartz job store. Each test builds job details with installerJob and schedules them
 * through the manager. Each removes or stands down what it added in a finally block, because the
 * manager bean and its store are shared by every test in the JVM. The first test starts the
 * scheduler and waits on a queue fed by a global job listener. The other two only inspect the
 * stored triggers.
 */
package com.mitebex.apex.component.scheduling.quartz;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.scheduling.DeleteExpiredURLAliasesJob;
import com.mitebex.apex.component.scheduling.JobParameter;
import com.mitebex.apex.component.scheduling.JobType;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SimpleTrigger;
import org.quartz.listeners.JobListenerSupport;

/**
 * Scheduled jobs: the scheduler manager from the node's wiring, on the Quartz job store in PostgreSQL. The
 * node's start of the scheduler is refused at the trigger filter's blank listener name (TriggerFilter.java:32, so
 * NodeManager.startScheduler never starts it); started here, a fired trigger runs the job bean its data names,
 * which stops at its DAO's hidden query. The installer's jobs are stored once, also after a restart.
 */
public class PersistentSchedulerManagerTest {

    /**
     * Keys the job the way the installer's jobs are keyed: name, group and job class come from the
     * JobType, and the BEAN_NAME entry in the data map carries the bean name the job class is to
     * run.
     */
    private static JobDetail installerJob(JobType type) {
        JobDetail job = new JobDetail(type.getName(), type.getGroup(), type.getJobClass());
        job.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), type.getBeanName());
        return job;
    }

    @Test
    public void aFiredTriggerRunsTheJobBeanItsDataNames() throws Exception {
        PersistentSchedulerManager manager = (PersistentSchedulerManager) NodeWiring.context().getBean("persistentSchedulerManager");
        try {
            // Expected to throw IllegalArgumentException; reaching fail means the unnamed listener
            // was accepted.
            manager.addTriggerListener((TriggerFilter) NodeWiring.context().getBean("triggerFilter"));
            fail("Quartz took a listener without a name");
        } catch (IllegalArgumentException refused) {
            // NodeManager.startScheduler logs it and leaves the scheduler in standby
        }

        JobType type = SchedulableAPEJobs.DELETE_EXPIRED_URL_ALIASES;
        // Unbounded queue that hands each run's job instance and failure from the Quartz worker
        // thread to the test thread; poll below blocks on it.
        BlockingQueue<Object[]> runs = new LinkedBlockingQueue<Object[]>();
        JobListenerSupport listener = new JobListenerSupport() {
            public String getName() {
                return "test";
            }

            // Called on a scheduler thread after each execution; failure is null when the job
            // returned normally.
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException failure) {
                if (context.getJobInstance() instanceof DeleteExpiredURLAliasesJob) { // the node's own cron jobs fire too
                    runs.add(new Object[] { context.getJobInstance(), failure });
                }
            }
        };
        // Registered before start so the first firing cannot be missed, and removed in finally so
        // later tests do not see it.
        manager.addGlobalJobListener(listener);
        try {
            // A SimpleTrigger with only a start time fires once at that time, which is already
            // past by the time the scheduler starts, so it runs at once. A non-null result means
            // the manager stored it; the duplicate case in the next test returns null.
            assertNotNull(manager.scheduleNewJob(installerJob(type), new SimpleTrigger("now", type.getGroup(), new Date())));
            manager.start();
            // Waits at most 30 seconds; a null result means the job never ran and fails the next
            // assertion.
            Object[] run = runs.poll(30, TimeUnit.SECONDS);
            assertNotNull("the job ran", run);
            // Rethrows the captured JobExecutionException inside the lambda so assertStopsAt can
            // inspect its stack.
            assertStopsAt("URLAliasDAOImpl.java:173", () -> { throw (Exception) run[1]; });
            // Polls up to 100 times at 100 ms, about ten seconds, until the job detail is gone;
            // the loop ends either way without asserting.
            for (int wait = 0; manager.getJobDetail(type.getName(), type.getGroup()) != null && wait < 100; wait++) {
                Thread.sleep(100L); // the fired one-shot job leaves the store
            }
        } finally {
            // Standby stops further firings, including the node's own cron jobs, while leaving the
            // shared scheduler usable by other tests.
            manager.standby();
            manager.removeGlobalJobListener(listener);
        }
    }

    @Test
    public void theInstallersJobIsStoredOnceAlsoAfterARestart() throws Exception {
        PersistentSchedulerManager manager = (PersistentSchedulerManager) NodeWiring.context().getBean("persistentSchedulerManager");
        JobType type = SchedulableAPEJobs.CHECK_INTEGRATION_SERVICES;
        // Fires at second 0 of every fifth minute; the trigger names the job by name and group so
        // it attaches to the installer's job.
        CronTrigger cron = new CronTrigger("cron", type.getGroup(), type.getName(), type.getGroup(), "0 0/5 * * * ?");
        try {
            assertNotNull(manager.scheduleNewJob(installerJob(type), cron));
            // initialize plays the part of the restart; the identical cron trigger scheduled after
            // it must come back null, meaning no second copy is stored.
            manager.initialize();
            assertNull(manager.scheduleNewJob(installerJob(type), new CronTrigger("cron", type.getGroup(), type.getName(), type.getGroup(), "0 0/5 * * * ?")));
            // A trigger with a new name, one hour out, is still accepted for the same job, giving
            // two triggers: the cron one and this one.
            assertNotNull(manager.scheduleNewJob(installerJob(type), new SimpleTrigger("later", type.getGroup(), new Date(System.currentTimeMillis() + 3600000L))));
            assertEquals(2, manager.getTriggersOfJob(type.getName(), type.getGroup()).length);
        } finally {
            // Quartz's deleteJob also removes the job's triggers, so later runs start with
            // neither.
            manager.deleteJob(type.getName(), type.getGroup());
        }
    }

    @Test
    public void aSecondTriggerWithoutAJobNameJoinsTheJobTheFirstStored() throws Exception {
        PersistentSchedulerManager manager = (PersistentSchedulerManager) NodeWiring.context().getBean("persistentSchedulerManager");
        JobType type = SchedulableAPEJobs.SCHEDULED_MESSAGE;
        Date later = new Date(System.currentTimeMillis() + 3600000L);
        try {
            // Neither SimpleTrigger names a job; the first call stores the job detail together
            // with its trigger.
            assertNotNull(manager.scheduleNewJob(installerJob(type), new SimpleTrigger("first", type.getGroup(), later)));
            // The second job detail has the same name and group, yet the call still returns
            // non-null, and the trigger joins the stored job; the count of two confirms that.
            assertNotNull(manager.scheduleNewJob(installerJob(type), new SimpleTrigger("second", type.getGroup(), later)));
            assertEquals(2, manager.getTriggersOfJob(type.getName(), type.getGroup()).length);
        } finally {
            manager.deleteJob(type.getName(), type.getGroup());
        }
    }
}
