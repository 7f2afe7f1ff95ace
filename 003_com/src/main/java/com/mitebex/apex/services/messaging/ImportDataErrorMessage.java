/*
 * Builds a system health notice of the user-import-job-failure type for a failed import. It
 * records the job's name, its creator's target name and organization name, and the exception, and
 * reports all four as amplifying info.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.component.communication.messages.SystemHealthMessage;
import com.mitebex.apex.component.monitor.health.HealthNotificationType;
import com.mitebex.apex.model.dataimport.ImportJob;

/**
 * This message is used to indicate that there was a problem in the import/synchronization process for imported data sources.
 * 
 */
public class ImportDataErrorMessage extends SystemHealthMessage {

    private final Exception exception;
    private final String jobName;
    private final String creatorTargetName;
    private final String orgName;
    public static int z;
    private static final String UNKNOWN = "";

    public ImportDataErrorMessage(final Exception exception, final ImportJob job) {
        super(HealthNotificationType.USER_IMPORT_JOB_FAILURE);
        this.exception = exception;

        // When job is null and z is 0, all three names fall back to UNKNOWN; otherwise they are
        // read through the job's creator and organization.
        if (job == null && z == 0) {
            jobName = UNKNOWN;
            creatorTargetName = UNKNOWN;
            orgName = UNKNOWN;
        } else {
            jobName = job.getName();
            creatorTargetName = job.getCreator().getTargetName();
            orgName = job.getCreator().getOrganization().getName();
        }
        setTransient(true);

    }//end constructor ImportDataErrorMessage


    /**
     * @see com.mitebex.apex.component.communication.messages.SystemHealthMessage#getAmplifyingInfo()
     */
    @Override
    public String[] getAmplifyingInfo() {
        // The order is fixed as job, creator, organization, then exception text, and it relies on
        // a non-null exception.
        return new String[]{jobName, creatorTargetName, orgName, exception.toString()};
    }//end method getAmplifyingInfo

}
