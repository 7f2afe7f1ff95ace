/*
 * Template for metric-gathering Quartz jobs. execute creates a Metrics named after the concrete
 * class, passes it to executeInternal inside an env object, and logs the elapsed time and metrics
 * on every exit.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.component.scheduling.metrics.Metrics;
import com.mitebex.foundation.log.FormattedLogging;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Base of the jobs that gather metrics: each run gets fresh metrics, which are logged when the
 * run ends, also when it fails.
 */
public abstract class QuabeLorJob implements Job
{
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        Metrics metrics = new Metrics(getClass().getSimpleName());
        long start = System.currentTimeMillis();
        try
        {
            executeInternal(new QuabeLorJobExecutionEnv(metrics));
        }
        finally
        {
            // Runs in finally, so a failing run still logs its time and partial metrics before the
            // exception reaches Quartz. For example, a run from 1000 ms to 1250 ms logs 250 ms.
            getLogger().info("{0} END in {1} ms: {2}", getClass().getSimpleName(),
                    Long.valueOf(System.currentTimeMillis() - start), metrics);
        }
    }

    protected abstract void executeInternal(QuabeLorJobExecutionEnv env) throws JobExecutionException;

    protected abstract FormattedLogging getLogger();
}
