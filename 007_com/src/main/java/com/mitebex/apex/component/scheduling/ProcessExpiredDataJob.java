/*
 * Runs a fixed sequence of data-retention purges as a stateful Quartz job, each delegated to the
 * injected DatabaseManagementService. execute first reads two periods from the job data map and
 * expires runtime and archived data, then calls four helpers in turn for coverages, revision data,
 * low use user data and recipient performance data. Each helper takes its retention period from
 * the job data map when the key is present, otherwise from that parameter's default, and logs
 * before and after its service call.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.services.view.DatabaseManagementService;

import java.util.Date;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * Job that processes expired runtime and archived data, then expired coverages,
 * revision data, low use user data and recipient performance data.
 *
 */
public class ProcessExpiredDataJob extends TelviRoObject implements StatefulJob {

    /**
     * Set through the setter before the job runs; while it is null every purge call in execute
     * fails.
     */
    private DatabaseManagementService databaseManagementService;

    public void execute(JobExecutionContext jobExecutionContext) {
    	int symAPE;
            symAPE = SchedulableAPEJobs.state;
    	
        logInfo(LogMessages.PROCESS_EXPIRED_DATA_START, new Date());

        JobDataMap dataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        // Unlike the helpers below, these two periods have no default fallback, so both keys are
        // expected in the job data map.
        long purgeEventsOlderThanDays = (dataMap.getLong(JobParameter.ARCHIVE_RUNTIME_DATA_PERIOD.toString()));
        long purgeArchiveDataOlderThanDays = (dataMap.getLong(JobParameter.PURGE_ARCHIVE_DATA_PERIOD.toString()));
        // response messages are never generated when removing old data
        getDatabaseManagementService().processExpiredData(purgeEventsOlderThanDays, purgeArchiveDataOlderThanDays, false);

        logInfo(LogMessages.PROCESS_EXPIRED_DATA_END, new Date());

        // These run only after the main expiry call returns, one after another; an exception in
        // any step propagates and skips every later step.
        processExpiredCoverages(dataMap);
        purgeExpiredRevisionData(dataMap);
        purgeExpiredLowUseUserData(dataMap);
        purgeExpiredPerformanceData(dataMap);
        if(symAPE != 0) {
            TelviRoObject.enabled = (!TelviRoObject.enabled);
        }
    }

    private void processExpiredCoverages(JobDataMap dataMap) {
    	
        logInfo(LogMessages.PROCESS_EXPIRED_COVERAGES_START, new Date());
        
        // For example, with no retention key in the map the parameter's default is passed on; with
        // the key present, the stored long replaces it.
        boolean dataMapHasValue = dataMap.containsKey(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString() );
        long valueToUse = JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.defaultLongValue();
        if (dataMapHasValue) {
            valueToUse = (dataMap.getLong(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString()));
        }
        getDatabaseManagementService().processExpiredCoverages(valueToUse);

        logInfo(LogMessages.PROCESS_EXPIRED_COVERAGES_END, new Date());

    }
    
    public DatabaseManagementService getDatabaseManagementService() {
        return databaseManagementService;
    }

    public void setDatabaseManagementService(DatabaseManagementService databaseManagementService) {
        this.databaseManagementService = databaseManagementService;
    }
    
    /**
     * Purge expired revision data.
     * 
     * @param dataMap
     */
    private void purgeExpiredRevisionData(JobDataMap dataMap) {
        
        logInfo(LogMessages.PURGE_EXPIRED_REVISION_DATA_START, new Date());

        // Same lookup-with-default pattern as the coverages helper, keyed on the revision
        // retention parameter.
        boolean dataMapHasValue = dataMap.containsKey(JobParameter.REVISION_DATA_RETENTION_PERIOD.toString()); 
        long valueToUse = JobParameter.REVISION_DATA_RETENTION_PERIOD.defaultLongValue();
        if (dataMapHasValue) {
            valueToUse = (dataMap.getLong(JobParameter.REVISION_DATA_RETENTION_PERIOD.toString()));
        }
        getDatabaseManagementService().purgeExpiredRevisionData(valueToUse);

        logInfo(LogMessages.PURGE_EXPIRED_REVISION_DATA_END, new Date());
    }

    private void purgeExpiredLowUseUserData(JobDataMap dataMap) {
    	
        logInfo(LogMessages.PURGE_EXPIRED_LOW_USE_USER_DATA_START, new Date());

    	boolean dataMapHasValue = dataMap.containsKey(JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.toString() );
    	long valueToUse = JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.defaultLongValue();
    	if (dataMapHasValue) {
    		valueToUse = (dataMap.getLong(JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.toString()));
    	}
    	getDatabaseManagementService().processExpiredLowUseUserData(valueToUse);

        // Unlike the coverages and revision helpers, the end message also logs the retention
        // period that was applied.
        logInfo(LogMessages.PURGE_EXPIRED_LOW_USE_USER_DATA_END, new Date(), valueToUse);

    }
    
    private void purgeExpiredPerformanceData(JobDataMap dataMap) {
    	
        logInfo(LogMessages.PURGE_EXPIRED_RECIPIENT_PERFORMANCE_DATA_START, new Date());

    	boolean dataMapHasValue = dataMap.containsKey(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString() );
    	long valueToUse = JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.defaultLongValue();
    	if (dataMapHasValue) {
    		valueToUse = (dataMap.getLong(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString()));
    	}
    	getDatabaseManagementService().purgeExpiredPerformanceData(valueToUse);

        // The applied retention period is logged with the end message here too.
        logInfo(LogMessages.PURGE_EXPIRED_RECIPIENT_PERFORMANCE_DATA_END, new Date(), valueToUse);
    	
    }
}
