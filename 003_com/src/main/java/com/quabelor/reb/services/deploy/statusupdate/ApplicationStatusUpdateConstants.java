/*
 * Holds the texts as String.format-style templates. Only the first entry of each array has
 * placeholders, and the other entries are spoken as they are.
 */
package com.quabelor.reb.services.deploy.statusupdate;

/**
 * The spoken texts of the status update calls. The first initiation message takes the initiator
 * and the form name, the first conclusion message the form name and the event status.
 */
public final class ApplicationStatusUpdateConstants {

    public static final String[] INITIATION_VOICE_MESSAGES = {
        "%s initiated the %s form.",
        "The event has been initiated.",
        "You will be notified when the event concludes."
    };

    /**
     * Example: form Outage and status Completed give "The event of the Outage form has concluded
     * with status Completed."
     */
    public static final String[] CONCLUSION_VOICE_MESSAGES = {
        "The event of the %s form has concluded with status %s."
    };

    private ApplicationStatusUpdateConstants() {
    }
}
