/*
 * Inserts on-call shift notifications of every status and age straight into the database. It then
 * runs the preprocessing job once, created by NodeJobFactory from a job detail that carries its
 * bean name. Afterwards it checks which rows remain. The ages sit one hour either side of each
 * window, so the run's timing cannot move a row across a boundary.
 */
package com.mitebex.apex.component.scheduling;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.scheduling.quartz.NodeJobFactory;
import com.quabelor.model.oncall.OncallShiftNotificationStatus;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The on-call reminder preprocessing from the node's wiring: NodeJobFactory makes the job bean its data
 * names, and one run deletes the shift notifications whose notify date is past their status's window (COMPLETED
 * 24 hours, FAILED, DISABLED and PENDING 720 hours); newer ones stay.
 */
public class OncallReminderPreprocessorJobTest {

    @Test
    public void oneRunDeletesTheNotificationsPastTheirStatussWindow() throws Exception {
        NodeJobFactory factory = (NodeJobFactory) NodeWiring.context().getBean("nodeJobFactory");
        // Rows are written and read through the context's own data source, so the job sees exactly
        // what the test inserted.
        JdbcTemplate db = new JdbcTemplate((DataSource) NodeWiring.context().getBean("telviRoDataSource"));
        long now = System.currentTimeMillis();
        int id = 0;
        for (OncallShiftNotificationStatus status : OncallShiftNotificationStatus.values()) {
            // For each status, ages 23 and 25 straddle the 24-hour window, and 719 and 721
            // straddle the 720-hour one.
            for (int hoursAgo : new int[] { 23, 25, 719, 721 }) {
                // STATUS holds the enum's ordinal, so the enum's order decides which status each
                // block of ids stands for.
                db.update("INSERT INTO ONCALL_SHIFT_NOTIFICATION (ID, NOTIFY_DATE, STATUS) VALUES (?, ?, ?)",
                        ++id, new Timestamp(now - hoursAgo * 3600000L), status.ordinal());
            }
        }

        JobDetail detail = new JobDetail("oncallReminderPreprocessor", "test", OncallReminderPreprocessorJob.class);
        detail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), "oncallReminderPreprocessorJob");
        TriggerFiredBundle bundle = new TriggerFiredBundle(detail, new SimpleTrigger("now", "test"), null, false, null, null, null, null);
        // The job comes from the factory by its bean name, so it carries the wiring the job needs
        // to run.
        OncallReminderPreprocessorJob job = (OncallReminderPreprocessorJob) factory.newJob(bundle);
        // The execution context has no scheduler; only the bundle and the job instance are given.
        job.execute(new JobExecutionContext(null, bundle, job));

        // ids 4 per status in enum order (PENDING, COMPLETED, FAILED, DISABLED), ages 23, 25, 719, 721 hours
        List<Integer> kept = db.queryForList("SELECT ID FROM ONCALL_SHIFT_NOTIFICATION ORDER BY ID", Integer.class);
        // Trace: PENDING ids 1 to 4 lose only 4 (721 hours). COMPLETED ids 5 to 8 keep only 5 (23
        // hours). FAILED ids 9 to 12 lose 12, and DISABLED ids 13 to 16 lose 16.
        assertEquals(Arrays.asList(1, 2, 3, 5, 9, 10, 11, 13, 14, 15), kept);
    }
}
