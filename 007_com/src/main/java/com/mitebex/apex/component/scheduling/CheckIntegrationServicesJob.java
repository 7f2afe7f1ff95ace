/*
 * Quartz job that passes each run to the Health Monitor's integration check. It hands over the
 * job's own data map, so the check can read and update the state left by the previous run.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.monitor.health.HealthMonitor;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Health monitoring job: has the Health Monitor check the integration agents and services. The
 * job data map carries the agents and services found active or failed by the previous run; as a
 * StatefulJob, the changes the check makes to it are kept for the next run.
 */
public class CheckIntegrationServicesJob extends TelviRoObject implements StatefulJob
{
    /**
     * Must be set through setHealthMonitor before execute runs; execute does not check it for
     * null.
     */
    private HealthMonitor healthMonitor;

    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        // This is the JobDetail's map, not the merged trigger map, so with a StatefulJob the
        // changes made to it persist into the next run.
        getHealthMonitor().performIntegrationServicesHealthCheck(context.getJobDetail().getJobDataMap());
    }

    public HealthMonitor getHealthMonitor()
    {
        return healthMonitor;
    }

    public void setHealthMonitor(HealthMonitor healthMonitor)
    {
        this.healthMonitor = healthMonitor;
    }
}
