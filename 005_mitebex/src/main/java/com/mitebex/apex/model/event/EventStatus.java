package com.mitebex.apex.model.event;

/**
 * Defines the states of an event. An active event is one that is actively being processed. Termination can occur by a
 * number of means.
 */
public enum EventStatus {

    /** The event is being created. */
    CREATE,

    /** The event is active. */
    ACTIVE,

    /** The event was terminated by some real workflow processing. */
    TERMINATED,

    /** The event has been terminated externally. */
    TERMINATED_EXTERNAL,

    /** The event has been terminated by the user. */
    TERMINATED_BY_USER,

    /** The event has been terminated due to an error. */
    TERMINATED_WITH_ERR,
    
    /** The event has been temporarily suspended. */
    SUSPENDED,

    /** The event's data has been purged; reports show it in place of the status it had. */
    PURGED;
    
    /**
     * Returns true if the status indicates a terminated event.
     * 
     * @param eventStatus the status to check.
     * 
     * @return true if the status indicates a terminated event.
     */
    public static boolean isTerminated(EventStatus eventStatus) {
        // CREATE, ACTIVE, SUSPENDED and null return false. AbstractEventImpl.isTerminated checks
        // the same four statuses, so a new terminal status must be added to both.
        if ((eventStatus == EventStatus.TERMINATED) || (eventStatus == EventStatus.TERMINATED_BY_USER)
                || (eventStatus == EventStatus.TERMINATED_EXTERNAL)
                || (eventStatus == EventStatus.TERMINATED_WITH_ERR)) {
            return true;
        }
        return false;
    }
}
