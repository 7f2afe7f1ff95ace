package com.quabelor.reb.client.reporting.eventreportcard;

import java.sql.Timestamp;

/**
 * This class holds the Audit data necessary for an Event Delivery report card.
 *
 */
public class EventDeliveryDetailsAuditData {
    private static final int NUM_OF_QUERY_FIELDS = 5;
    
    private String initiatorFirstName;
    private String initiatorLastName;
    private long creationTime;
    private long duration;
    
    /**
     * Reads one query row by position: first name, last name, creation timestamp, then two
     * duration columns. A null array or one shorter than five leaves every field at its default:
     * null names and zero times.
     */
    public EventDeliveryDetailsAuditData(Object[] fields) {
        if (fields == null || fields.length < NUM_OF_QUERY_FIELDS) {
            return;
        }
        
        Object initiatorFirstNameObj = fields[0];
        Object initiatorLastNameObj = fields[1];
        Object creationTimeObj = fields[2];
        Object rebDurationObj = fields[3];
        Object emDurationObj = fields[4];

        // A value of another type, or null, is skipped and the field keeps its default.
        if (initiatorFirstNameObj instanceof String) {
            this.initiatorFirstName = (String)initiatorFirstNameObj;
        }
        if (initiatorLastNameObj instanceof String) {
            this.initiatorLastName = (String)initiatorLastNameObj;
        }
        if (creationTimeObj instanceof Timestamp) {
            this.creationTime = ((Timestamp)creationTimeObj).getTime();
        }
        // set the duration from the reb duration
        if (rebDurationObj instanceof Number) {
            this.duration = ((Number)rebDurationObj).longValue();
        }
         // if duration (from the reb table) hasn't been set,
         // try to set it from the em table
        if (duration == 0 && emDurationObj instanceof Number) {
            this.duration = ((Number)emDurationObj).longValue();
        }
    }

    /**
     * 
     * @return String First name of user that performed the task to create the event campaign.
     */
    public String getInitiatorFirstName() {
        return this.initiatorFirstName;
    }
    
    /**
     * 
     * @return String Last name of user that performed the task send an event campaign.
     */
    public String getInitiatorLastName() {
        return this.initiatorLastName;
    }
    
    /**
     * 
     * @return long Time stamp in ms The time of creation of the event campaign
     */
    public long getCreationTime() {
        return this.creationTime;
    }
    
    /**
     * 
     * @return long Duration of the event campaign.
     */
    public long getDuration() {
        return this.duration;
    }    
}
