/*
 * Turns one person notification into a SOAP-facing object holding the person's names, a status
 * string derived from audit messages, the device notifications among its children, and at most one
 * response. The constructor does all the work in a fixed order. It resolves the status first,
 * which also sets the future notification time. Then it converts the child notifications and wraps
 * any reply. After that the object is a plain bean read through its getters.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class SoapPersonNotification {
	private SoapDeviceNotification[] device;
	private String firstName;
	private String lastName;
	private String targetName;
	private String status;
	private String futureNotificationTime;
		
	ResponseList responseList[]; //Response Information
	
	/**
	 * Rows are checked top to bottom, and earlier rows outrank later ones. The first column is
	 * matched against message strings, the second becomes the status, and the third, parsed as a
	 * boolean, decides whether a future time is reported.
	 */
	private final String statusOverrides [][] = { 
			//Notification Message, Target Status, Future Time
			{TelviRoAuditEventType.PERSON_DELETED.toString(), "DELETED", "False"},
			{TelviRoAuditEventType.INACTIVE_PRIORITY_TOO_LOW.toString(), "INACTIVE_PRIORITY_TOO_LOW","False"},
			{TelviRoAuditEventType.PERSON_NO_NOTIFIABLE_DEVICES.toString(),"NO_NOTIFIABLE_DEVICES", "False"},
			{TelviRoAuditEventType.PERSON_NO_DEVICES_AFTER_FILTERING.toString(),"NO_DEVICES_AFTER_FILTERING", "False"}
	};
	
	/**
	 * The map is keyed by person notification id. A missing entry leaves the status at ACTIVE, or
	 * at DELETED for a deleted person.
	 */
	public SoapPersonNotification(PersonNotification personNotification, HashMap<Long, List<String>> notificationMessageByPersonNotificationId){
		Person person = personNotification.getPerson();
		
		this.firstName = person.getFirstName();
		this.lastName = person.getLastName();
		this.targetName = person.getTargetName();
		
		//Need to be careful here -- if default value is DELETED or something similar then other statuses would break this
		this.status = getStatusFromList(personNotification, personNotification.getId(), notificationMessageByPersonNotificationId.get(personNotification.getId()));
		
		//Now gather device notification information
		populateNotificationsLists(personNotification);
		
		// The response list is always an array: one entry when a reply exists, otherwise empty.
		if(personNotification.getReply() != null){
			ResponseList[] responses = new ResponseList[1];
			responses[0] = new ResponseList(personNotification);
			this.setResponseList(responses);
		} else {
			ResponseList[] responses = new ResponseList[0];
			this.setResponseList(responses);
		}
		
	}
	
	/**
	 * Messages are applied in list order, but a message replaces the current status only if its
	 * row sits at or above that status's row. With status INACTIVE_PRIORITY_TOO_LOW, a
	 * PERSON_NO_NOTIFIABLE_DEVICES message stops the scan at row two and is ignored, while
	 * PERSON_DELETED matches row one and wins. ACTIVE matches no row, so any recognized message
	 * replaces it.
	 */
	private String getStatusFromList(PersonNotification notification, Long personNotificationId, List<String> statuses){
		// Day-first date with a 12-hour clock and AM/PM marker, in GMT.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		formatter.setTimeZone( TimeZone.getTimeZone("GMT") );
		
		PersonNotification ourNotification = notification;
		String newStatus = "";
		String finalStatus = "ACTIVE";
		
		if(ourNotification.getPerson().getIsDeleted()){
			finalStatus = "DELETED";
		} 
		
		if(statuses != null){
		
			for(String status : statuses){
				newStatus = status;
							
				//If we don't recognize the value, the current status is kept
				for(String[] mapping : statusOverrides){
					if(newStatus.equals(mapping[0])){
						
						finalStatus = mapping[1];
						String futureNotificationTime = null;
							// With a false third column or no target date the field is reset to
							// null, so a later matching message clears a time set earlier.
							if(Boolean.parseBoolean(mapping[2]) && notification.getTargetDate() != null){
								futureNotificationTime = formatter.format(notification.getTargetDate());
							}
				
						setFutureNotificationTime(futureNotificationTime);
					
						break;
					} else if (finalStatus.equals(mapping[1])){
						// The current status's own row was reached without a match, so
						// lower-ranked rows must not override it.
						break;
					}
				}
			}
	
		}
		
		return finalStatus;
	}
	
	private void populateNotificationsLists(PersonNotification notification){
		//need to get DEVICE notifications
		ArrayList<SoapDeviceNotification> deviceList = new ArrayList<SoapDeviceNotification>();
		
		for(Notification deviceNotification: notification.getChildren()){
			// Children of other categories are skipped, and the cast below depends on this check.
			if(deviceNotification.getCategory() == NotificationCategory.DEVICE){
				deviceList.add(new SoapDeviceNotification((DeviceNotification) deviceNotification));
			}
		}
		
		// The zero-length array lets toArray allocate a correctly typed array; with no device
		// children the result is empty.
		SoapDeviceNotification[] devices = new SoapDeviceNotification[0];
		this.setDevice(deviceList.toArray(devices));
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	public String getTargetName() {
		return targetName;
	}


	public void setDevice(SoapDeviceNotification[] device) {
		this.device = device;
	}


	public SoapDeviceNotification[] getDevice() {
		return device;
	}


	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public void setResponseList(ResponseList[] responseList) {
		this.responseList = responseList;
	}


	public ResponseList[] getResponseList() {
		return responseList;
	}


	public String getFutureNotificationTime() {
		return futureNotificationTime;
	}


	public void setFutureNotificationTime(String futureNotificationTime) {
		this.futureNotificationTime = futureNotificationTime;
	}
	
	
}
