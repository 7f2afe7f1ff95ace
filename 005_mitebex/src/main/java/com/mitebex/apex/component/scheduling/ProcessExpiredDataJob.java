/*
 * Runs as a Quartz job that drives DatabaseManagementService through five maintenance steps in a
 * fixed order: archive and purge of expired data, then expired coverages, revision data, low use
 * user data and recipient performance data. Each step logs a start and an end message with the
 * current time. Settings come from the job's JobDataMap, keyed by JobParameter constant names. The
 * first step's two periods are required, while each later step falls back to its JobParameter
 * default when its key is absent.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.services.view.DatabaseManagementService;

import java.util.Date;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * Job to prompt database management service to process expired data, expired coverages,
 * expired revision data, expired low use user data and expired recipient performance data.
 * 
 */
public class ProcessExpiredDataJob extends TelviRoObject implements StatefulJob
{
    
    /**
     * Injected through its setter and read only through the getter; execute needs it set.
     */
    private DatabaseManagementService databaseManagementService;

    
    /**
     * Called by Quartz when it wants to start processing data.  The archive and purge periods
     * must be set in the JobDataMap stored in the JobDetail; the retention periods are optional.
     */
    public void execute(JobExecutionContext context)
    {

        logInfo(LogMessages.PROCESS_EXPIRED_DATA_START, new Object[] {new Date()});

        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
                        
        // Read without a containsKey check or a default, unlike the retention periods below, so
        // these two keys must be present; JobParameter has no default for them and would throw if
        // asked for one.
        long archivePeriod = jobDataMap.getLong(JobParameter.ARCHIVE_RUNTIME_DATA_PERIOD.toString());
        long purgePeriod = jobDataMap.getLong(JobParameter.PURGE_ARCHIVE_DATA_PERIOD.toString());
        
        getDatabaseManagementService().processExpiredData(archivePeriod, purgePeriod, false);

        logInfo(LogMessages.PROCESS_EXPIRED_DATA_END, new Object[] {new Date()});
     
        // The steps run in sequence on this thread, so an exception from any step skips the steps
        // after it.
        processExpiredCoverages(jobDataMap);
        purgeExpiredRevisionData(jobDataMap);
        purgeExpiredLowUseUserData(jobDataMap);
        purgeExpiredPerformanceData(jobDataMap);
    }

    public DatabaseManagementService getDatabaseManagementService()
    {
        return databaseManagementService;
    }

    public void setDatabaseManagementService(DatabaseManagementService databaseManagementService)
    {
        this.databaseManagementService = databaseManagementService;
    }

    private void processExpiredCoverages(JobDataMap jobDataMap)
    {
        logInfo(LogMessages.PROCESS_EXPIRED_COVERAGES_START, new Object[] {new Date()});

        boolean paramExists = jobDataMap.containsKey(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString());
        // The default is read before the key check, which works because this constant overrides
        // defaultLongValue; the 7 day default is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
        long retentionPeriod = JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.defaultLongValue();
        if (paramExists)
        {
            retentionPeriod = jobDataMap.getLong(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString());
        }
        getDatabaseManagementService().processExpiredCoverages(retentionPeriod);
        
        logInfo(LogMessages.PROCESS_EXPIRED_COVERAGES_END, new Object[] {new Date()});        
    }
    
    private void purgeExpiredRevisionData(JobDataMap jobDataMap)
    {
        logInfo(LogMessages.PURGE_EXPIRED_REVISION_DATA_START, new Object[] {new Date()});
        
        boolean paramExists = jobDataMap.containsKey(JobParameter.REVISION_DATA_RETENTION_PERIOD.toString());
        long retentionPeriod = JobParameter.REVISION_DATA_RETENTION_PERIOD.defaultLongValue();
        if (paramExists)
        {
            retentionPeriod = jobDataMap.getLong(JobParameter.REVISION_DATA_RETENTION_PERIOD.toString());
        }
        getDatabaseManagementService().purgeExpiredRevisionData(retentionPeriod);
        
        logInfo(LogMessages.PURGE_EXPIRED_REVISION_DATA_END, new Object[] {new Date()});
    }
    
    private void purgeExpiredLowUseUserData(JobDataMap jobDataMap)
    {
        logInfo(LogMessages.PURGE_EXPIRED_LOW_USE_USER_DATA_START, new Object[] {new Date()});
        
        boolean paramExists = jobDataMap.containsKey(JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.toString());
        // Defaults to 720 days, or 62,208,000,000 ms, which is larger than an int can hold; this
        // is why JobParameter computes it with long arithmetic.
        long retentionPeriod = JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.defaultLongValue();
        if (paramExists)
        {
            retentionPeriod = jobDataMap.getLong(JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.toString());
        }
        getDatabaseManagementService().processExpiredLowUseUserData(retentionPeriod);
        
        // The retention period is logged as the second argument, so the message shows which
        // period, default or configured, was applied.
        logInfo(LogMessages.PURGE_EXPIRED_LOW_USE_USER_DATA_END, new Object[] {new Date(), retentionPeriod});
    }
    
    private void purgeExpiredPerformanceData(JobDataMap jobDataMap)
    {
        logInfo(LogMessages.PURGE_EXPIRED_RECIPIENT_PERFORMANCE_DATA_START, new Object[] {new Date()});
        
        boolean paramExists = jobDataMap.containsKey(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString());
        // Same fallback pattern as the other retention steps, with a 365 day default of
        // 31,536,000,000 ms.
        long retentionPeriod = JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.defaultLongValue();
        if (paramExists)
        {
            retentionPeriod = jobDataMap.getLong(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString());
        }
        getDatabaseManagementService().purgeExpiredPerformanceData(retentionPeriod);
        
        logInfo(LogMessages.PURGE_EXPIRED_RECIPIENT_PERFORMANCE_DATA_END, new Object[] {new Date(), retentionPeriod});
    }

}
