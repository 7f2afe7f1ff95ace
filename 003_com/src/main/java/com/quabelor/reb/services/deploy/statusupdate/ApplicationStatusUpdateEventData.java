/*
 * Turns one event and the recipient viewing it into display-ready strings: incident id, a readable
 * status label, initiator, submission, expected-completion and actual-completion dates and times,
 * duration in whole minutes, and a map from recipient name to type. The constructor does all the
 * work, and the getters only return what it computed; toString dumps the same values for logging.
 * If either event or recipient is null, nothing is computed and every field stays null. Dates are
 * formatted in the owning organization's time zone when the recipient is a Device that has one,
 * and in the JVM default zone otherwise.
 */
package com.quabelor.reb.services.deploy.statusupdate;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.OrgTimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationStatusUpdateEventData {
    private static final String DATE_FORMAT = "MMM dd, yyyy";
    private static final String TIME_FORMAT = "HH:mm";
    private static final int SECONDS_IN_MINUTE = 60;
    
    private String incidentId;
    private String eventStatus;
    private String initiator;
    private String dateSubmitted;
    private String timeSubmitted;
    private String dateToComplete;
    private String timeToComplete;
    private String dateCompleted;
    private String timeCompleted;
    private String durationInMinutes;
    private Map<String, String> recipientNameTypes;
    
    /**
     * CREATE and ACTIVE share the label "In progress". A status missing from this map leaves
     * eventStatus null, because get returns null for it.
     */
    private static final Map<EventStatus, String> EVENT_STATUS_NAMES = new HashMap<EventStatus, String>();
    static {
        EVENT_STATUS_NAMES.put(EventStatus.CREATE, "In progress");
        EVENT_STATUS_NAMES.put(EventStatus.ACTIVE, "In progress");
        EVENT_STATUS_NAMES.put(EventStatus.TERMINATED, "Terminated");
        EVENT_STATUS_NAMES.put(EventStatus.TERMINATED_EXTERNAL, "Terminated via the web user interface or a web service operation");
        EVENT_STATUS_NAMES.put(EventStatus.TERMINATED_BY_USER, "Terminated by User");
        EVENT_STATUS_NAMES.put(EventStatus.TERMINATED_WITH_ERR, "Terminated with an error");
        EVENT_STATUS_NAMES.put(EventStatus.SUSPENDED, "Suspended");
        EVENT_STATUS_NAMES.put(EventStatus.PURGED, "Purged");
    }
    
    public ApplicationStatusUpdateEventData(Event event, Recipient recipient, List<String> recipientNames) {
        if (event != null && recipient != null) {
            
            this.incidentId = event.getIncidentId();
            this.eventStatus = EVENT_STATUS_NAMES.get(event.getStatus());
            // The initiator and duration come from the event commodity's "initiator" and
            // "duration" keys rather than from fields on the event itself.
            this.initiator = event.getEventCommodity().getStringValue("initiator");
            this.recipientNameTypes = getRecipientsNameTypes(recipientNames);
            
            int durationInSeconds = event.getEventCommodity().getIntValue("duration");
            // The duration is stored in seconds, and integer division truncates it, so 150 seconds
            // becomes "2" and 59 seconds becomes "0".
            this.durationInMinutes = String.valueOf(durationInSeconds / SECONDS_IN_MINUTE);
            
            // Expected completion is the creation time plus the duration; for example, an event
            // created at 10:00 with a duration of 5400 seconds gives 11:30 on the same day.
            Calendar toCompleteDate = Calendar.getInstance();
            toCompleteDate.setTime(event.getCreationDate());
            toCompleteDate.add(Calendar.SECOND, durationInSeconds);
            
            // New formatters are built for each object, so the time zone set below applies only to
            // this object's strings.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);   
          
            // Only Device recipients supply an organization time zone. A missing zone, or a zone
            // wrapper holding null, keeps the default zone. Changing the Calendar's zone does not
            // move its instant, so the expected completion still falls at the same moment.
            if(recipient instanceof Device){
               OrgTimeZone timeZone = (( Device )recipient).getOwnerOrgTimeZone();
                if(timeZone != null && timeZone.getTimeZone() != null){
                    dateFormat.setTimeZone(timeZone.getTimeZone());
                    timeFormat.setTimeZone(timeZone.getTimeZone());
                    toCompleteDate.setTimeZone(timeZone.getTimeZone());
                } 
            }
            
            // These lines run after the zone is chosen, so submitted, expected and completed
            // values are all rendered in the same zone.
            this.dateSubmitted = dateFormat.format(event.getCreationDate());
            this.timeSubmitted = timeFormat.format(event.getCreationDate());
            
            this.dateToComplete = dateFormat.format(toCompleteDate.getTime());
            this.timeToComplete = timeFormat.format(toCompleteDate.getTime());
            
            Date eventTerminationTime = event.getTerminationDate();
            // An event that has not ended has no termination date, so the completed date and time
            // fall back to the expected-completion strings.
            if (eventTerminationTime != null) {
                this.dateCompleted = dateFormat.format(eventTerminationTime);
                this.timeCompleted = timeFormat.format(eventTerminationTime);    
            } else {
                this.dateCompleted = this.dateToComplete;
                this.timeCompleted = this.timeToComplete;
            }
        }
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("\nApplicationStatusUpdateEventData: \n");
        result.append("incidentId: ").append(incidentId).append("\n");
        result.append("eventStatus: ").append(eventStatus).append("\n");
        result.append("initiator: ").append(initiator).append("\n");
        result.append("dateSubmitted: ").append(dateSubmitted).append("\n");
        result.append("timeSubmitted: ").append(timeSubmitted).append("\n");
        result.append("dateToComplete: ").append(dateToComplete).append("\n");
        result.append("timeToComplete: ").append(timeToComplete).append("\n");
        result.append("dateCompleted: ").append(dateCompleted).append("\n");
        result.append("timeCompleted: ").append(timeCompleted).append("\n");
        result.append("durationInMinutes: ").append(durationInMinutes).append("\n");
        result.append("recipientNameTypes:").append("\n");
        // The map is null only when the constructor skipped its work because of a null event or
        // recipient.
        if (recipientNameTypes != null) {
            for (Map.Entry<String, String> n :recipientNameTypes.entrySet()) {
                result.append(n.getKey()).append(": ").append(n.getValue()).append("\n");
            }   
        }
        return result.toString();
    }
    
    // Splits entries of the form "name-type" at the last dash into a name to type map
    private Map<String, String> getRecipientsNameTypes(List<String> recipients) {
        // An entry is kept only when its last dash is neither the first nor the last character, so
        // "Main Office-Site" gives "Main Office" mapped to "Site", "A-B-Group" gives "A-B" mapped
        // to "Group", and entries like "Bob", "-x" and "x-" are dropped. A repeated name keeps the
        // type seen last.
        Map<String, String> nameTypeMap = new HashMap<String, String>();
        if (recipients != null) {
            for (String s : recipients) {
                int token = s.lastIndexOf("-");
                if (token > 0 &&  token < (s.length() - 1)) {
                    String name = s.substring(0, token).trim();
                    String type = s.substring(token + 1).trim();
                    nameTypeMap.put(name, type);   
                }
            }
            
        }
        return nameTypeMap;
    }
    
    public String getIncidentId() {
        return incidentId;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public String getInitiator() {
        return initiator;
    }

    public String getDateSubmitted() {
        return dateSubmitted;
    }

    public String getTimeSubmitted() {
        return timeSubmitted;
    }

    public String getDateToComplete() {
        return dateToComplete;
    }

    public String getTimeToComplete() {
        return timeToComplete;
    }
    
    public String getDurationInMinutes() {
        return durationInMinutes;
    }
    
    /**
     * This returns the internal map itself, so changes made by a caller show up in this object.
     */
    public Map<String, String> getRecipientNameTypes() {
        return this.recipientNameTypes;
    }
    
    public String getDateCompleted() {
        return this.dateCompleted;
    }
    
    public String getTimeCompleted() {
        return this.timeCompleted;
    }
}
