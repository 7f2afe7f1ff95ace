/*
 * Turns one PersonNotification into a flat record of text fields. Ids become decimal strings and
 * the creation time becomes a GMT timestamp string. The target group and team names come from the
 * parent recipient notification when that parent is a team or group notification. All of this
 * happens in the constructor, and afterwards the accessors only store and return the strings.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SoapFindPersonNotification {

	/**
	 * Shared by every instance: h is the 1 to 12 hour and a is the AM/PM marker, so 14:05:09 GMT
	 * prints as 2:05:09 PM after the day, month and four-digit year.
	 */
	private static String dateFormat = "dd/MM/yyyy h:mm:ss a";

    private String personNotificationId;
    private String eventIdentifier;
    private String targetName;
    private String targetGroupName;
    private String targetTeamName;
    private String notificationTimestamp;
    
    public SoapFindPersonNotification(PersonNotification personNotification) {
        super();
        this.setPersonNotificationId(Long.toString(personNotification.getId()));
        this.setEventIdentifier(Long.toString(personNotification.getEventId()));
        this.setTargetName(personNotification.getRecipient().getTargetName());
        // Both names start empty, so they stay "" when there is no parent or the parent is neither
        // a team nor a group notification.
        this.setTargetGroupName("");
        this.setTargetTeamName("");
        
        //Need to format the date properly. Always display in GMT format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        
        // A new formatter is built for each object, so no SimpleDateFormat is shared between
        // threads, and GMT keeps the text independent of the JVM's default time zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.setNotificationTimestamp(formatter.format(personNotification.getCreationDate()));
        
        if (personNotification.getParentRecipientNotification() != null){
            RecipientNotification rn = personNotification.getParentRecipientNotification();
            if (rn.isTeamNotification() || rn.isGroupNotification()){
                String rname = rn.getRecipientName();
                // Splits at the first "|" only: "Ops|Night" gives group "Ops" and team "Night",
                // and "A|B|C" gives group "A" and team "B|C". A name with no "|" (index -1) or a
                // leading "|" (index 0) takes the else branch, which keeps the whole name as the
                // team name and leaves the group "".
                int idx = rname.indexOf("|");
                if (idx > 0){
                    this.setTargetGroupName(rname.substring(0,idx));
                    this.setTargetTeamName(rname.substring(idx+1));
                } else {
                    this.setTargetTeamName(rname);
                }
            }
        }
        
    }
    
    public String getPersonNotificationId() {
        return this.personNotificationId;
        
    }
    
    public void setPersonNotificationId(String newPersonNotificationId) {
        this.personNotificationId = newPersonNotificationId;
    }
    
    public String getEventIdentifier() {
        return this.eventIdentifier;
        
    }
    
    public void setEventIdentifier(String newEventIdentifier) {
        this.eventIdentifier = newEventIdentifier;
    }
    
    public String getTargetName() {
        return this.targetName;
        
    }
    
    public void setTargetName(String newTargetName) {
        this.targetName = newTargetName;
    }
    
    public String getTargetGroupName() {
        return this.targetGroupName;
        
    }
    
    public void setTargetGroupName(String newTargetGroupName) {
        this.targetGroupName = newTargetGroupName;
    }
    
    public String getTargetTeamName() {
        return this.targetTeamName;
        
    }
    
    public void setTargetTeamName(String newTargetTeamName) {
        this.targetTeamName = newTargetTeamName;
    }
    
    public String getNotificationTimestamp() {
        return this.notificationTimestamp;
        
    }
    
    public void setNotificationTimestamp(String newNotificationTimestamp) {
        this.notificationTimestamp = newNotificationTimestamp;
    }
}
