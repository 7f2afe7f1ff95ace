/*
 * Turns a DeviceNotification into string fields for a SOAP find result. The constructor does all
 * the work: ids become decimal text, the parent person-notification id or "" is recorded, the
 * device's target and name are copied, the delivery status becomes text, and a GMT timestamp is
 * taken from the most recent date available. The accessors afterwards only hold and return those
 * strings.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.notifications.device.DeviceNotification;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SoapFindDeviceNotification {

    /**
     * The field is static and not final, so reassigning it changes the pattern for every instance
     * built afterwards.
     */
    private static String dateFormat = "dd/MM/yyyy h:mm:ss a";
    
    private String deviceNotificationId;
    private String personNotificationId;
    private String eventIdentifier;
    private String targetName;
    private String deviceName;
    private String notificationStatus;
    private String notificationTimestamp;

    public SoapFindDeviceNotification(DeviceNotification deviceNotification){
    		this.deviceNotificationId = Long.toString(deviceNotification.getId());
    		// The parent id is recorded only when a parent exists and is a person notification;
    		// otherwise the field is "", never null. A person-notification parent with id 17 gives
    		// "17", while a parent of another kind gives "".
    		if (deviceNotification.getParent() != null && deviceNotification.getParent().isPersonNotification()) {
				this.personNotificationId = Long.toString(deviceNotification.getParent().getId());
			} else {
				this.personNotificationId = "";
			}
    		this.eventIdentifier = Long.toString(deviceNotification.getEventId());
    		// getDevice() must be non-null. The target name is copied as returned and may itself
    		// be null.
    		this.targetName = deviceNotification.getDevice().getTargetName();
    		// A device with no device-name object yields "" rather than null, and only the
    		// object's getName() text is kept.
    		if (deviceNotification.getDevice().getDeviceName() != null) {
    			this.deviceName = deviceNotification.getDevice().getDeviceName().getName();
    		} else {
    			this.deviceName = "";
    		}
    		// The delivery status must be non-null; only its toString text is stored.
    		this.notificationStatus = deviceNotification.getDeliveryStatus().toString();
    		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
    		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    		// The last update time is preferred and the creation time is the fallback, so a
    		// notification that was never updated reports when it was created. In that case the
    		// creation date has to be present.
    		if (deviceNotification.getLastUpdateDate() != null) {
    			this.notificationTimestamp = formatter.format(deviceNotification
					.getLastUpdateDate());
    		} else {
    			this.notificationTimestamp = formatter.format(deviceNotification
					.getCreationDate());
    		}
    }
     
    
    public String getDeviceNotificationId() {
        return deviceNotificationId;
    }
    public void setDeviceNotificationId(String deviceNotificationId) {
        this.deviceNotificationId = deviceNotificationId;
    }
    public String getPersonNotificationId() {
        return personNotificationId;
    }
    public void setPersonNotificationId(String personNotificationId) {
        this.personNotificationId = personNotificationId;
    }
    public String getEventIdentifier() {
        return eventIdentifier;
    }
    public void setEventIdentifier(String eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }
    public String getTargetName() {
        return targetName;
    }
    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }
    public String getDeviceName() {
        return deviceName;
    }
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    public String getNotificationStatus() {
        return notificationStatus;
    }
    public void setNotificationStatus(String notificationStatus) {
        this.notificationStatus = notificationStatus;
    }
    public String getNotificationTimestamp() {
        return notificationTimestamp;
    }
    public void setNotificationTimestamp(String notificationTimestamp) {
        this.notificationTimestamp = notificationTimestamp;
    }

    
    
}
