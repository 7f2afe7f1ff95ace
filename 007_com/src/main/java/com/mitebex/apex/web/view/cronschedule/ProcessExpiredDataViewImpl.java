/*
 * Edits the retention periods stored in a Quartz job's data map for the expired-data processing
 * job. The getters read milliseconds from the inherited job's JobDataMap and convert them with
 * inherited helpers, and the setters convert back and write milliseconds under the same
 * JobParameter keys. All periods are shown in days except the low-use user period, which is in
 * months. Four of the getters fall back to the parameter's default when the key is absent, so they
 * still work for jobs saved before that key existed.
 */
package com.mitebex.apex.web.view.cronschedule;

import com.mitebex.apex.component.scheduling.JobParameter;

import org.quartz.JobDataMap;

public class ProcessExpiredDataViewImpl extends CronScheduleViewImpl
{

    /**
     * Reads the key with no containsKey check, so unlike the retention getters below there is no
     * default and the key must already be in the map.
     */
    public long getArchiveRuntimeDataPeriod()
    {
        long millis = getJob().getJobDataMap().getLong(JobParameter.ARCHIVE_RUNTIME_DATA_PERIOD.toString());
        return convertMillisToDays(millis);
    }

    /**
     * Same direct read as the archive period: no fallback default, so the key must be present.
     */
    public long getPurgeArchiveDataPeriod()
    {
        long millis = getJob().getJobDataMap().getLong(JobParameter.PURGE_ARCHIVE_DATA_PERIOD.toString());
        return convertMillisToDays(millis);
    }

    /**
     * Starts from the parameter's default in milliseconds and replaces it only when the map holds
     * the key, so a job without this entry still shows a period instead of failing.
     */
    public long getExpiredCoveragesRetentionPeriod()
    {
        JobDataMap jobDataMap = getJob().getJobDataMap();
        boolean paramExists = jobDataMap.containsKey(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString());
        long millis = JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.defaultLongValue();
        if (paramExists)
        {
            millis = jobDataMap.getLong(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString());
        }

        return convertMillisToDays(millis);
    }

    /**
     * The only period converted to months rather than days, matching
     * setExpiredLowuseUserRetentionPeriod, which converts from months; changing the unit on one
     * side alone would scale the stored value wrongly.
     */
    public long getExpiredLowuseUserRetentionPeriod()
    {
        JobDataMap jobDataMap = getJob().getJobDataMap();
        boolean paramExists = jobDataMap.containsKey(JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.toString());
        long millis = JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.defaultLongValue();
        if (paramExists)
        {
            millis = jobDataMap.getLong(JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.toString());
        }

        return convertMillisToMonths(millis);
    }

    /**
     * Uses the same default-then-override pattern, reported in days.
     */
    public long getRevisionDataRetentionPeriod()
    {
        JobDataMap jobDataMap = getJob().getJobDataMap();
        boolean paramExists = jobDataMap.containsKey(JobParameter.REVISION_DATA_RETENTION_PERIOD.toString());
        long millis = JobParameter.REVISION_DATA_RETENTION_PERIOD.defaultLongValue();
        if (paramExists)
        {
            millis = jobDataMap.getLong(JobParameter.REVISION_DATA_RETENTION_PERIOD.toString());
        }

        return convertMillisToDays(millis);
    }

    /**
     * The method name says performance, but the key read is
     * RECIPIENT_PERFORMANCE_RETENTION_PERIOD, the same key its setter writes.
     */
    public long getExpiredPerformanceRetentionPeriod()
    {
        JobDataMap jobDataMap = getJob().getJobDataMap();
        boolean paramExists = jobDataMap.containsKey(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString());
        long millis = JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.defaultLongValue();
        if (paramExists)
        {
            millis = jobDataMap.getLong(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString());
        }

        return convertMillisToDays(millis);
    }

    /**
     * Each setter stores milliseconds, the unit the getters read back, so a value entered in days
     * survives a round trip through the helpers.
     */
    public void setArchiveRuntimeDataPeriod(long archivePeriod)
    {
        long millis = convertDaysToMillis(archivePeriod);
        getJob().getJobDataMap().put(JobParameter.ARCHIVE_RUNTIME_DATA_PERIOD.toString(), millis);
    }

    public void setPurgeArchiveDataPeriod(long purgePeriod)
    {
        long millis = convertDaysToMillis(purgePeriod);
        getJob().getJobDataMap().put(JobParameter.PURGE_ARCHIVE_DATA_PERIOD.toString(), millis);
    }

    public void setExpiredCoveragesRetentionPeriod(long coveragePeriod)
    {
        long millis = convertDaysToMillis(coveragePeriod);
        getJob().getJobDataMap().put(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString(), millis);
    }

    /**
     * Takes months, the counterpart of the months conversion in the matching getter.
     */
    public void setExpiredLowuseUserRetentionPeriod(long lowusePeriod)
    {
        long millis = convertMonthsToMillis(lowusePeriod);
        getJob().getJobDataMap().put(JobParameter.EXPIRED_LOW_USE_RETENTION_PERIOD.toString(), millis);
    }

    public void setRevisionDataRetentionPeriod(long revisionPeriod)
    {
        long millis = convertDaysToMillis(revisionPeriod);
        getJob().getJobDataMap().put(JobParameter.REVISION_DATA_RETENTION_PERIOD.toString(), millis);
    }

    public void setExpiredPerformanceRetentionPeriod(long period)
    {
        long millis = convertDaysToMillis(period);
        getJob().getJobDataMap().put(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString(), millis);
    }
}
