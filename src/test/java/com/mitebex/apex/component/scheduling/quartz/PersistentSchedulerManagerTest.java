package com.mitebex.apex.component.scheduling.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.monitor.health.HealthMonitor;
import com.mitebex.apex.component.scheduling.CheckServiceProvidersJob;
import com.mitebex.apex.component.scheduling.JobParameter;
import com.mitebex.apex.component.scheduling.JobType;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdScheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Scheduled jobs (job 12): the installer stores each default job (name, group, class and bean
 * name of its SchedulableAPEJobs type) through PersistentSchedulerManager.scheduleNewJob; when a
 * trigger fires, NodeJobFactory takes the job instance from the Spring bean the job data names.
 * Quartz runs here with its in-memory job store instead of the database tables.
 */
public class PersistentSchedulerManagerTest
{
    private StdScheduler scheduler;
    private StaticApplicationContext context;

    @Before
    public void createScheduler() throws Exception
    {
        Properties properties = new Properties();
        properties.setProperty("org.quartz.scheduler.instanceName", "PersistentSchedulerManagerTest");
        properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        properties.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        properties.setProperty("org.quartz.threadPool.threadCount", "1");
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = (StdScheduler) new StdSchedulerFactory(properties).getScheduler();
        context = new StaticApplicationContext();
    }

    @After
    public void shutdownScheduler()
    {
        scheduler.shutdown(true);
    }

    private PersistentSchedulerManager startManager() throws Exception
    {
        NodeJobFactory jobFactory = new NodeJobFactory();
        jobFactory.setApplicationContext(context);
        PersistentSchedulerManager manager = new PersistentSchedulerManager();
        manager.setScheduler(scheduler);
        manager.setNodeJobFactory(jobFactory);
        manager.initialize();
        return manager;
    }

    /** The job detail the installer builds for a job type. */
    private static JobDetail installerJobDetail(JobType type)
    {
        JobDetail jobDetail = new JobDetail(type.getName(), type.getGroup(), type.getJobClass());
        jobDetail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), type.getBeanName());
        return jobDetail;
    }

    /** The cron trigger the installer builds for a job type: it names its job. */
    private static CronTrigger installerTrigger(JobType type, JobDetail jobDetail) throws Exception
    {
        CronTrigger trigger = new CronTrigger(type.getName() + " trigger", type.getGroup(), "0 0/5 * * * ?");
        trigger.setJobName(type.getName());
        trigger.setJobGroup(type.getGroup());
        trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
        trigger.setJobDataMap(jobDetail.getJobDataMap());
        return trigger;
    }

    private static HealthMonitor countingHealthMonitor(final CountDownLatch checks)
    {
        return (HealthMonitor) Proxy.newProxyInstance(HealthMonitor.class.getClassLoader(),
            new Class<?>[] { HealthMonitor.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("performServiceProviderHealthCheck"))
                    {
                        checks.countDown();
                    }
                    return null;
                }
            });
    }

    @Test
    public void firedTriggerRunsTheJobBeanItsTypeNames() throws Exception
    {
        CountDownLatch checks = new CountDownLatch(1);
        CheckServiceProvidersJob job = new CheckServiceProvidersJob();
        job.setHealthMonitor(countingHealthMonitor(checks));
        context.getBeanFactory().registerSingleton(SchedulableAPEJobs.CHECK_SERVICE_PROVIDERS.getBeanName(), job);
        PersistentSchedulerManager manager = startManager();

        JobDetail jobDetail = installerJobDetail(SchedulableAPEJobs.CHECK_SERVICE_PROVIDERS);
        SimpleTrigger now = new SimpleTrigger("check now", jobDetail.getGroup(), new Date());
        assertNotNull(manager.scheduleNewJob(jobDetail, now));
        manager.start();

        assertTrue("the health monitor was not asked to check the providers", checks.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void installerRunAgainAfterARestartSchedulesNothingTwice() throws Exception
    {
        JobType type = SchedulableAPEJobs.CHECK_SERVICE_PROVIDERS;
        JobDetail first = installerJobDetail(type);
        assertNotNull(startManager().scheduleNewJob(first, installerTrigger(type, first)));

        PersistentSchedulerManager restarted = startManager();
        JobDetail again = installerJobDetail(type);
        assertNull(restarted.scheduleNewJob(again, installerTrigger(type, again)));

        assertEquals(1, scheduler.getJobNames(type.getGroup()).length);
        assertEquals(1, scheduler.getTriggerNames(type.getGroup()).length);
    }

    @Test
    public void newTriggerForAKnownJobIsBoundToTheStoredJob() throws Exception
    {
        JobType type = SchedulableAPEJobs.CHECK_SERVICE_PROVIDERS;
        JobDetail stored = installerJobDetail(type);
        startManager().scheduleNewJob(stored, installerTrigger(type, stored));

        PersistentSchedulerManager restarted = startManager();
        SimpleTrigger extra = new SimpleTrigger("extra", type.getGroup(), new Date(System.currentTimeMillis() + 3600000L));
        assertNotNull(restarted.scheduleNewJob(installerJobDetail(type), extra));
        assertNull(restarted.scheduleNewJob(installerJobDetail(type), new SimpleTrigger("extra", type.getGroup(), new Date())));

        assertEquals(2, scheduler.getTriggersOfJob(type.getName(), type.getGroup()).length);
        assertEquals(type.getBeanName(),
            scheduler.getTrigger("extra", type.getGroup()).getJobDataMap().get(JobParameter.BEAN_NAME.toString()));
        assertEquals(1, scheduler.getJobNames(type.getGroup()).length);
    }
}
