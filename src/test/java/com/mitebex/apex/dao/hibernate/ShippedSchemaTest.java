/*
 * Validates the shipped schema in two ways: Hibernate checks every mapping of both session
 * factories against the tables, and the Quartz scheduler writes a job with its trigger and reads
 * both back. The trigger is an hour away, so NoJob is stored and deleted again without being run.
 */
package com.mitebex.apex.dao.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;

import java.util.Date;

import org.hibernate.cfg.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

/**
 * The shipped postgresql/createdb.sql against the node's own wiring (NodeBeanFactory): the session
 * factory with every mapping validates against it, and the Quartz scheduler's PostgreSQL delegate
 * stores and reads a job and its trigger in its QRTZ_ tables.
 */
public class ShippedSchemaTest {

    @BeforeClass
    public static void createSchema() throws Exception {
        TestDatabase.create();
    }

    @Test
    public void everyMappingValidatesAgainstTheShippedSchema() {
        // The & prefix returns the factory bean itself rather than the SessionFactory it produces,
        // giving access to its Configuration and schema validation.
        LocalSessionFactoryBean factory = (LocalSessionFactoryBean) NodeBeanFactory.getInstance().getBean("&sessionFactory");
        Configuration configuration = factory.getConfiguration();
        // Guards against an empty configuration, which would let the validation pass without
        // checking anything.
        assertTrue(configuration.getClassMappings().hasNext());
        factory.validateDatabaseSchema();
        ((LocalSessionFactoryBean) NodeBeanFactory.getInstance().getBean("&archiveSessionFactory")).validateDatabaseSchema();
    }

    @Test
    public void theSchedulerKeepsJobsAndTriggersInTheQuartzTables() throws Exception {
        Scheduler scheduler = (Scheduler) NodeBeanFactory.getInstance().getBean("quartzPersistentScheduler");
        JobDetail job = new JobDetail("schemaCheck", "test", NoJob.class);
        // Only the data-map value is read back; NoJob never uses it.
        job.getJobDataMap().put("BEAN_NAME", "processExpiredDataJob");
        Date start = new Date(System.currentTimeMillis() + 3600000L);
        try {
            scheduler.scheduleJob(job, new SimpleTrigger("schemaCheck", "test", start));
            assertEquals("processExpiredDataJob", scheduler.getJobDetail("schemaCheck", "test").getJobDataMap().get("BEAN_NAME"));
            // Date equality compares milliseconds, so the start time must come back exactly.
            assertEquals(start, scheduler.getTrigger("schemaCheck", "test").getStartTime());
        } finally {
            scheduler.deleteJob("schemaCheck", "test");
        }
    }

    /**
     * An empty job gives the stored detail a loadable class; it is public and static so Quartz can
     * instantiate it by reflection.
     */
    public static class NoJob implements Job {
        public void execute(JobExecutionContext context) {
        }
    }
}
