/*
 * Seeds one organisation, one event with a status callback URL, an earlier report of that event
 * and a later termination audit. It then starts the persistent scheduler and waits for
 * reportStatusJob to fail. A global job listener hands that failure across threads, and the test
 * asserts that its cause chain reaches StringUtility. The scheduler is put back on standby and the
 * listener removed even if the wait or the assertion fails.
 */
package com.mitebex.apex.component.scheduling;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.component.scheduling.quartz.PersistentSchedulerManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * From the node's wiring (applicationContext.xml through NodeBeanFactory, on PostgreSQL): the
 * scheduler fires reportStatusJob on its cron trigger; the job reads the terminated-event audit of an
 * event after the last reported one, and its callback post stops before it connects: the sender reads
 * the URL's user info through StringUtility (AbstractHttpReportStatusSender.java:191), whose static
 * initialiser stops at a hidden class name.
 */
public class ReportStatusJobTest {

    @Test
    public void theScheduledJobsFirstCallbackStopsAtStringUtility() throws Exception {
        // The tables are created before NodeBeanFactory loads, because the scheduler reads its job
        // store while the context loads.
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        PersistentSchedulerManager scheduler = (PersistentSchedulerManager) beans.getBean("persistentSchedulerManager");
        JdbcTemplate db = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        // The organisation allows status callbacks, so the job goes on to post for its event.
        db.update("INSERT INTO ORGS (ORG_ID, WHEN_UPDATED, NAME, NUM_RS_CALLBACK, RS_CALLBACK_THROTTLE) VALUES (900001, now(), 'Acme', 5, 'Y')");
        // an event status reported before: the job starts after it
        db.update("INSERT INTO AUDIT_EVS_ALL (AUDIT_EV_ID, AUDIT_EV_DISCRIMINATOR, AP_AUDIT_EV_TYPE, EV_ID) VALUES (900001, 'TelviRoAuditEvent', 'EVENT_CREATED', 900001)");
        db.update("INSERT INTO AUDIT_EVS_ALL (AUDIT_EV_ID, AUDIT_EV_DISCRIMINATOR, AP_AUDIT_EV_TYPE, PARAM_4) VALUES (900002, 'StatusCallbackAuditEvent', 'REPORT_STATUS', 900001)");
        // Event, commodity, field and value link the event to the callback URL the sender later
        // parses.
        db.update("INSERT INTO EVS (EV_ID, COMPANY_ID, MESSAGE_PANEL_ID) VALUES (900001, 900001, 900001)");
        db.update("INSERT INTO COMM (COMM_ID, CLASS_TYPE, COMM_EV_ID) VALUES (900001, 'EventCommodity', 900001)");
        db.update("INSERT INTO COMM_FLDS (COMM_FLD_ID, NAME, COMM_ID) VALUES (900001, 'eventstatuscallbackurl', 900001)");
        db.update("INSERT INTO COMM_VALUES (COMM_FLD_ID, VALUE, IDX) VALUES (900001, 'http://127.0.0.1:9/status', 0)");
        // Audit row 900003 comes after the reported row 900002 and terminates event 900001, so
        // this is the entry the job reports.
        db.update("INSERT INTO AUDIT_EVS_ALL (AUDIT_EV_ID, AUDIT_EV_DISCRIMINATOR, AP_AUDIT_EV_TYPE, EV_ID, PARAM_1, PARAM_2, PROC_DATE, CREATION_DATE)"
            + " VALUES (900003, 'TelviRoAuditEvent', 'EVENT_TERMINATED', 900001, 'Terminated', 'alice', now(), now())");

        // The listener runs on a scheduler worker thread, so a blocking queue carries the failure
        // back to the test thread.
        BlockingQueue<JobExecutionException> failures = new LinkedBlockingQueue<JobExecutionException>();
        JobListenerSupport listener = new JobListenerSupport() {
            public String getName() {
                return "ReportStatusJobTest";
            }

            public void jobWasExecuted(JobExecutionContext context, JobExecutionException failure) {
                // Only failed runs of ReportStatusJob are kept; other jobs the global listener
                // sees are ignored.
                if (failure != null && context.getJobInstance() instanceof ReportStatusJob) {
                    failures.add(failure);
                }
            }
        };
        scheduler.addGlobalJobListener(listener);
        try {
            scheduler.start();
            // If no failure arrives within 60 seconds, poll returns null. Throwing null then
            // raises NullPointerException, which has no StringUtility frame, so the assertion
            // fails.
            JobExecutionException failure = failures.poll(60, TimeUnit.SECONDS);
            assertStopsAt("StringUtility.java:72", () -> { throw failure; });
        } finally {
            // Standby stops further firing. The listener is removed because it would otherwise
            // stay on the scheduler bean after the test.
            scheduler.standby();
            scheduler.removeGlobalJobListener(listener);
        }
    }
}
