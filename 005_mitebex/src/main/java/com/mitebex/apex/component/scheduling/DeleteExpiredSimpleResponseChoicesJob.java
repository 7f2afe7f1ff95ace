package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Job for deleting expired simple response choices; it currently does nothing.
 * 
 */
public class DeleteExpiredSimpleResponseChoicesJob extends TelviRoObject implements StatefulJob
{
    /**
     * As a StatefulJob, Quartz will not start this job again while an earlier run of the same job
     * detail is still executing.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
    }

}
