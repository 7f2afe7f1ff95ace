/*
 * Carries the per-run Metrics from QuabeLorJob.execute into executeInternal. One instance is made
 * per run, and its metrics reference never changes.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.component.scheduling.metrics.Metrics;

/**
 * What one run of a QuabeLorJob works with: the metrics it gathers.
 */
public class QuabeLorJobExecutionEnv
{
    private final Metrics metrics;

    public QuabeLorJobExecutionEnv(Metrics metrics)
    {
        this.metrics = metrics;
    }

    public Metrics getMetrics()
    {
        return metrics;
    }
}
