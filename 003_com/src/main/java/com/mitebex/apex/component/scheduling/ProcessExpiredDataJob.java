/*
 * Runs a scheduled maintenance pass that first generates billing data and then processes or purges
 * expired records through a fixed sequence of database steps. execute pauses the scheduled billing
 * job, runs billing inline when it is licensed, then calls each purge step in turn. Before each
 * step it raises a matching flag on the shared JobMXHolder instance and clears the flag after the
 * step. Each step reads its own retention period from the job data map, or uses a parameter
 * default, and passes it to adjustMaxRetention. The final step, purging deleted entities, uses the
 * largest period collected, and the billing job is resumed in a finally block.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.services.BillingDataService;
import com.mitebex.apex.services.messaging.BillingDataProcessingErrorMessage;
import com.mitebex.apex.services.view.DatabaseManagementService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.foundation.component.communication.MessageBus;

import java.util.Date;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * Implements Quartz StatefulJob, so the scheduler does not run two executions of this job detail
 * at the same time.
 */
public class ProcessExpiredDataJob extends TelviRoObject implements StatefulJob {
    private DatabaseManagementService databaseManagementService;
    private BillingDataService billingDataService;
    private LicenseService licenseService;
    private MessageBus messageBus;
    /**
     * Largest retention period passed to adjustMaxRetention so far; it starts at 0, only
     * adjustMaxRetention writes it, and this class never lowers or resets it.
     */
    private long maxRetention = 0;

    public void execute(JobExecutionContext context) {

        logInfo(LogMessages.PROCESS_EXPIRED_DATA_START, new Object[] { new Date() });

        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();

        // Pausing happens before the try block; pauseDependentJobs catches its own failures, so
        // execution always reaches the try and the finally always attempts to resume.
        pauseDependentJobs(context);

        try {
            // Run process billing data
            runProcessBilling();

            // This section will actually process/purge that data.
            JobMXHolder instance = JobMXHolder.instance;
            // Each flag is cleared only on normal flow. If a step throws, its flag stays true, the
            // later steps are skipped, and only the finally block runs.
            instance.setPurgingExpired(true);
            // Unlike the later steps, these two periods are read with getLong directly, with no
            // containsKey check or default, so both keys are expected in the map.
            long archivePeriod = jobDataMap.getLong(JobParameter.ARCHIVE_RUNTIME_DATA_PERIOD.toString());
            adjustMaxRetention(archivePeriod);
            long purgePeriod = jobDataMap.getLong(JobParameter.PURGE_ARCHIVE_DATA_PERIOD.toString());
            adjustMaxRetention(purgePeriod);

            databaseManagementService.processExpiredData(archivePeriod, purgePeriod, false);
            logInfo(LogMessages.PROCESS_EXPIRED_DATA_END, new Object[] { new Date() });
            instance.setPurgingExpired(false);

            instance.setPurgingCoverages(true);
            processExpiredCoverages(jobDataMap);
            instance.setPurgingCoverages(false);

            instance.setPurgingRevision(true);
            purgeExpiredRevisionData(jobDataMap);
            instance.setPurgingRevision(false);

            instance.setPurgingLowUse(true);
            purgeExpiredLowUseUserData(jobDataMap);
            instance.setPurgingLowUse(false);

            instance.setPurgingPerformance(true);
            purgeExpiredPerformanceData(jobDataMap);
            instance.setPurgingPerformance(false);

            instance.setPurgingStats(true);
            purgeExpiredStatisticsData(jobDataMap);
            instance.setPurgingStats(false);

            instance.setPurgingSecurityAudit(true);
            purgeExpiredSecurityAndWebServiceAuditData(jobDataMap);
            instance.setPurgingSecurityAudit(false);

            instance.setPurgingDeletedCompany(true);
            // Takes no retention period, so it leaves maxRetention unchanged.
            databaseManagementService.purgeMarkedOrganizations();
            instance.setPurgingDeletedCompany(false);

            instance.setPurgingDeleted(true);
            // Must stay last, because purgeDeletedEntities reads maxRetention, which is complete
            // only after every adjustMaxRetention call above. For example, with archive 30, purge
            // 90, coverages 60 and lower values elsewhere, deleted entities are purged with 90.
            purgeDeletedEntities();
            instance.setPurgingDeleted(false);

        } finally {
            resumeDependentJobs(context);
        }

    }

    /**
     * Pauses the PROCESS_BILLING job by its name and group, so its triggers do not fire while this
     * job runs billing itself and purges. Any exception is logged with the billing error message
     * and swallowed.
     */
    private void pauseDependentJobs(JobExecutionContext context) {
        JobType jobType = SchedulableAPEJobs.PROCESS_BILLING;
        String name = jobType.getName();
        String group = jobType.getGroup();
        try {

            context.getScheduler().pauseJob(name, group);

        } catch (Exception e) {
            logError(LogMessages.PROCESS_BILLING_DATA_ERROR, new Object[0]);
        }
    }

    /**
     * Counterpart of pauseDependentJobs, called from the finally block. Its exceptions are caught
     * and logged, so a resume failure does not replace an exception already leaving execute.
     */
    private void resumeDependentJobs(JobExecutionContext context) {
        JobType jobType = SchedulableAPEJobs.PROCESS_BILLING;
        String name = jobType.getName();
        String group = jobType.getGroup();

        try {
            context.getScheduler().resumeJob(name, group);

        } catch (Exception e) {
            logError(LogMessages.PROCESS_BILLING_DATA_ERROR, new Object[0]);
        }
    }

    private void runProcessBilling() {
        // Billing is skipped, with only an info log, unless HAS_NOTIFICATION_BILLING is among the
        // licensed components.
        if (!licenseService.getAllLicensedComponents().contains(LicensedComponent.HAS_NOTIFICATION_BILLING)) {

            logInfo(LogMessages.PROCESS_BILLING_DATA_FROM_ARCHIVE_UNLICENSED, new Object[0]);

        } else {

            logInfo(LogMessages.PROCESS_BILLING_DATA_START, new Object[0]);

            try {
                long numberOfBillingRecordsAdded = this.billingDataService.processBillingData();
                logInfo(LogMessages.PROCESS_BILLING_DATA_ADDED, new Object[] { numberOfBillingRecordsAdded });

            } catch (Exception e) {
                // The failure is logged and posted as a BillingDataProcessingErrorMessage instead
                // of being rethrown, so the end log is still written and purging goes on.
                logThrowable(e, LogMessages.PROCESS_BILLING_DATA_ERROR, new Object[0]);
                messageBus.post(new BillingDataProcessingErrorMessage(e));
            }

            logInfo(LogMessages.PROCESS_BILLING_DATA_END, new Object[0]);

        }
    }

    private void processExpiredCoverages(JobDataMap jobDataMap) {
        logInfo(LogMessages.PROCESS_EXPIRED_COVERAGES_START, new Object[] { new Date() });

        // The key is optional: the parameter's default applies when it is absent. Either value
        // then raises maxRetention before the service call. The purge steps below follow the same
        // pattern.
        boolean containsKey = jobDataMap.containsKey(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString());
        long expiredCoveragesRetentionPeriod = JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.defaultLongValue();

        if (containsKey) {
            expiredCoveragesRetentionPeriod =
                    jobDataMap.getLong(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString());
        }

        adjustMaxRetention(expiredCoveragesRetentionPeriod);
        databaseManagementService.processExpiredCoverages(expiredCoveragesRetentionPeriod);
        logInfo(LogMessages.PROCESS_EXPIRED_COVERAGES_END, new Object[] { new Date() });
    }

    private void purgeExpiredRevisionData(JobDataMap jobDataMap) {
        logInfo(LogMessages.PURGE_EXPIRED_REVISION_DATA_START, new Object[] { new Date() });

        // Same optional-key pattern as processExpiredCoverages, using the revision data retention
        // parameter.
        boolean containsKey = jobDataMap.containsKey(JobParameter.REVISION_DATA_RETENTION_PERIOD.toString());
        long revisionDataRetentionPeriod = JobParameter.REVISION_DATA_RETENTION_PERIOD.defaultLongValue();

        if (containsKey) {
            revisionDataRetentionPeriod = jobDataMap.getLong(JobParameter.REVISION_DATA_RETENTION_PERIOD.toString());
        }

        adjustMaxRetention(revisionDataRetentionPeriod);
        databaseManagementService.purgeExpiredRevisionData(revisionDataRetentionPeriod);
        logInfo(LogMessages.PURGE_EXPIRED_REVISION_DATA_END, new Object[] { new Date() });

    }

    private void purgeExpiredLowUseUserData(JobDataMap jobDataMap) {
        logInfo(LogMessages.PURGE_EXPIRED_LOW_USE_USER_DATA_START, new Object[] { new Date() });

        // Same optional-key pattern, and the period used is also written to the end log.
        boolean containsKey = jobDataMap.containsKey(JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.toString());
        long expiredUserRetention = JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.defaultLongValue();

        if (containsKey) {
            expiredUserRetention = jobDataMap.getLong(JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.toString());
        }

        adjustMaxRetention(expiredUserRetention);
        databaseManagementService.processExpiredLowUseUserData(expiredUserRetention);
        logInfo(LogMessages.PURGE_EXPIRED_LOW_USE_USER_DATA_END, new Object[] { new Date(), expiredUserRetention });
    }

    private void purgeExpiredPerformanceData(JobDataMap jobDataMap) {
        logInfo(LogMessages.PURGE_EXPIRED_RECIPIENT_PERFORMANCE_DATA_START, new Object[] { new Date() });

        // Same optional-key pattern for recipient performance data, and the period is included in
        // the end log.
        boolean containsKey = jobDataMap.containsKey(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString());
        long expiredPerformanceDataRetention = JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.defaultLongValue();

        if (containsKey) {
            expiredPerformanceDataRetention =
                    jobDataMap.getLong(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString());
        }

        adjustMaxRetention(expiredPerformanceDataRetention);
        databaseManagementService.purgeExpiredPerformanceData(expiredPerformanceDataRetention);
        logInfo(LogMessages.PURGE_EXPIRED_RECIPIENT_PERFORMANCE_DATA_END, new Object[] { new Date(),
                expiredPerformanceDataRetention });

    }

    private void purgeExpiredStatisticsData(JobDataMap jobDataMap) {
        logInfo(LogMessages.PURGE_EXPIRED_STATISTICS_DATA_START, new Object[] { new Date() });

        // Same optional-key pattern for statistics data, and the period is included in the end
        // log.
        boolean containsKey = jobDataMap.containsKey(JobParameter.EXPIRED_STATISTICS_RETENTION_PERIOD.toString());
        long expiredStatisticsDataRetention = JobParameter.EXPIRED_STATISTICS_RETENTION_PERIOD.defaultLongValue();

        if (containsKey) {
            expiredStatisticsDataRetention =
                    jobDataMap.getLong(JobParameter.EXPIRED_STATISTICS_RETENTION_PERIOD.toString());
        }

        adjustMaxRetention(expiredStatisticsDataRetention);
        databaseManagementService.purgeExpiredStatisticsData(expiredStatisticsDataRetention);
        logInfo(LogMessages.PURGE_EXPIRED_STATISTICS_DATA_END, new Object[] { new Date(), expiredStatisticsDataRetention });
    }

    private void purgeExpiredSecurityAndWebServiceAuditData(JobDataMap jobDataMap) {
        // One period covers both the security audit purge and the web service audit purge. Unlike
        // the other steps, the start logs come after the period is read, and each end log records
        // the period and the number of rows purged.
        boolean containsKey =
                jobDataMap.containsKey(JobParameter.EXPIRED_SECURITY_WEBSERVICE_AUDIT_RETENTION_PERIOD.toString());
        long expiredSecurityAndWebServiceRetention =
                JobParameter.EXPIRED_SECURITY_WEBSERVICE_AUDIT_RETENTION_PERIOD.defaultLongValue();

        if (containsKey) {
            expiredSecurityAndWebServiceRetention =
                    jobDataMap.getLong(JobParameter.EXPIRED_SECURITY_WEBSERVICE_AUDIT_RETENTION_PERIOD.toString());
        }

        adjustMaxRetention(expiredSecurityAndWebServiceRetention);

        logInfo(LogMessages.PURGE_EXPIRED_SECURITY_AUDIT_DATA_START, new Object[] { new Date() });
        int purgeCount =
                databaseManagementService.purgeExpiredSecurityAuditData(expiredSecurityAndWebServiceRetention);
        logInfo(LogMessages.PURGE_EXPIRED_SECURITY_AUDIT_DATA_END, new Object[] { new Date(),
                expiredSecurityAndWebServiceRetention, purgeCount });

        logInfo(LogMessages.PURGE_EXPIRED_WEBSERVICE_AUDIT_DATA_START, new Object[] { new Date() });
        // The count variable is reused, so the second end log reports only the web service audit
        // count.
        purgeCount =
                databaseManagementService.purgeExpiredWebServiceAuditData(expiredSecurityAndWebServiceRetention);
        logInfo(LogMessages.PURGE_EXPIRED_WEBSERVICE_AUDIT_DATA_END, new Object[] { new Date(),
                expiredSecurityAndWebServiceRetention, purgeCount });
    }

    private void purgeDeletedEntities() {
        logInfo(LogMessages.PURGE_DELETED_DATA_START, new Object[] { new Date() });
        // Uses maxRetention instead of a period of its own, so it depends on every earlier step
        // having reported its retention.
        long count = databaseManagementService.purgeDeletedEntities(maxRetention);
        logInfo(LogMessages.PURGE_DELETED_DATA_END, new Object[] { new Date(), maxRetention, count });
    }

    /**
     * Keeps the larger of the current maximum and newValue, so equal or smaller values change
     * nothing. For example, a current value of 90 and a newValue of 60 leave 90. The method is
     * synchronized on the job instance.
     */
    private synchronized void adjustMaxRetention(long newValue) {
        if (newValue > maxRetention) {
            maxRetention = newValue;
        }
    }


    /**
     * Setters supply the collaborators. execute uses them without null checks, though
     * billingDataService is reached only on the licensed path and messageBus only when billing
     * fails.
     */
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public void setMessageBus(MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    public void setBillingDataService(BillingDataService billingDataService) {
        this.billingDataService = billingDataService;
    }

    public void setDatabaseManagementService(DatabaseManagementService databaseManagementService) {
        this.databaseManagementService = databaseManagementService;
    }
}
