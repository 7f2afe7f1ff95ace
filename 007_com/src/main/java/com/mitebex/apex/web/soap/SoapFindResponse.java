/*
 * Builds a flat record of one reply to a notification, from either a PersonNotification or a
 * DeviceNotification. Both constructors fill the same fields in the same way: ids as decimal
 * strings, the reply text through setResponseValue, the reply time as a GMT string, and group and
 * team names split from an enclosing team or group recipient notification. They differ only in
 * where each value is read. The device form reports its parent recipient notification's id and
 * looks one level higher, at the grandparent, for the team or group.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SoapFindResponse {

	/**
	 * Uses the same pattern as the person notification record, so a reply time of 09:30:00 GMT
	 * renders as 9:30:00 AM after the dd/MM/yyyy date.
	 */
	private static String dateFormat = "dd/MM/yyyy h:mm:ss a";
	
    private String personNotificationId;
    private String eventIdentifier;
    
    private String responseValue;
    
    private String targetName;
    
    private String targetGroupName;
    
    private String targetTeamName;
    
    private String notificationTimestamp;
    
    public SoapFindResponse(PersonNotification personNotification) {
        super();
        this.setPersonNotificationId(Long.toString(personNotification.getId()));
        this.setEventIdentifier(Long.toString(personNotification.getEventId()));
        // Goes through the setter rather than the field, so the NUL replacement also applies to
        // replies read from the model.
        this.setResponseValue(personNotification.getReply());
        this.setTargetName(personNotification.getPerson().getTargetName());
        this.setTargetGroupName("");
        this.setTargetTeamName("");

        //Need to format the date properly. Always display in GMT format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The reply time is formatted here, not the creation time.
        this.setNotificationTimestamp(formatter.format(personNotification.getReplyTime()));
        
        if (personNotification.getParentRecipientNotification() != null){
            RecipientNotification rn = personNotification.getParentRecipientNotification();
            if (rn.isTeamNotification() || rn.isGroupNotification()){
                String rname = rn.getRecipientName();
                // Uses the same split rule as the person notification record: "Ops|Night" yields
                // group "Ops" and team "Night". A name with no "|", or one starting with "|",
                // becomes the team name and the group stays "".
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
    
    public SoapFindResponse(DeviceNotification deviceNotification) {
        super();
    	// The device form stores its parent recipient notification's id instead of its own. The
    	// parent must be non-null, since it is dereferenced without a check.
    	this.setPersonNotificationId(Long.toString(deviceNotification.getParentRecipientNotification().getId()));
        this.setEventIdentifier(Long.toString(deviceNotification.getEventId()));
        this.setResponseValue(deviceNotification.getReply());
        this.setTargetName(deviceNotification.getDevice().getTargetName());
        this.setTargetGroupName("");
        this.setTargetTeamName("");
        
        //Need to format the date properly. Always display in GMT format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.setNotificationTimestamp(formatter.format(deviceNotification.getReplyTime()));
        
        // Looks at the grandparent rather than the parent. With no grandparent, or one that is
        // neither a team nor a group notification, both names stay "".
        if (deviceNotification.getGrandParentRecipientNotification() != null){
            RecipientNotification rn = deviceNotification.getGrandParentRecipientNotification();
            if (rn.isTeamNotification() || rn.isGroupNotification()){
                String rname = rn.getRecipientName();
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
    
    public String getResponseValue() {
        return this.responseValue;
        
    }
    
    /**
     * Stores the reply, replacing NUL characters with spaces.
     */
    public void setResponseValue(String newResponseValue) {
        this.responseValue = newResponseValue;
        // The field is set first and then rewritten, so a non-empty reply read back holds no NUL
        // characters. The length is kept: "Yes\0\0" becomes "Yes" followed by two spaces. Values
        // that StringUtility.isEmptyString treats as empty are stored unchanged.
        if (!StringUtility.isEmptyString(responseValue)) responseValue = responseValue.replace('\0', ' ');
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
