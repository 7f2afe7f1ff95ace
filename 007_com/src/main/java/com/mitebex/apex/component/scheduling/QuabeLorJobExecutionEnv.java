package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.component.scheduling.metrics.Metrics;

import org.quartz.JobExecutionContext;

/**
 * What one run of a QuabeLorJob works with: the Quartz context of the run and the metrics it
 * gathers.
 */
public class QuabeLorJobExecutionEnv
{
    private final JobExecutionContext context;
    private final Metrics metrics;

    public QuabeLorJobExecutionEnv(JobExecutionContext context, Metrics metrics)
    {
        this.context = context;
        this.metrics = metrics;
    }

    public JobExecutionContext getContext()
    {
        return context;
    }

    public Metrics getMetrics()
    {
        return metrics;
    }
}
