/*
 * Quartz job whose every run asks the Health Monitor for a service provider check. The job data
 * map is not used, and as a StatefulJob it never runs concurrently with itself.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.monitor.health.HealthMonitor;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Health monitoring job: has the Health Monitor check the service providers for failures.
 */
public class CheckServiceProvidersJob extends TelviRoObject implements StatefulJob
{
    /**
     * Must be set through setHealthMonitor before the first run.
     */
    private HealthMonitor healthMonitor;

    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        getHealthMonitor().performServiceProviderHealthCheck();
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
