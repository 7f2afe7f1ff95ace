package com.mitebex.foundation.epic;

/**
 * The states of an uploaded data synchronization job, in the order a job goes through them. The
 * constant names are stored in the upload table.
 */
public enum SynchronizationJobStatus {
    /** The data file has been uploaded and waits to be processed. */
    FILE_UPLOADED,
    /** The data synchronizer is processing the file. */
    DATA_SYNC_PROCESSING,
    /** The synchronization completed. */
    JOB_SUCCESS,
    /** The synchronization failed. */
    DATA_SYNC_FAILED
}
