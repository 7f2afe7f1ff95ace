package com.mitebex.apex.model.dataimport;

/**
 * The states of an import job, in the order a job goes through them. Stored by name.
 */
public enum JobState {
    NEW,
    VALIDATING,
    VALIDATED,
    SCHEDULED_FOR_PROCESSING,
    PROCESSING,
    PROCESSED,
    PROCESSED_WITH_ERROR,
    DELETED;

    public String getName() {
        return name();
    }
}
