/*
 * Builds a flat, string-only snapshot of a person notification for SOAP responses. The constructor
 * reads the notification's browser content, message, parent event, recipient and creation date
 * once and stores each as text. Response choices become one comma-joined string, numeric ids
 * become decimal strings, and the creation date is formatted in GMT using a class-wide pattern.
 * The setters only overwrite the stored strings and never touch the source notification.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.notifications.person.PersonNotification;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class SoapFindDetailedPersonNotification {
	
	private String message;
	private String subject;
	/**
	 * Starts as an empty string so the constructor's concatenation builds the list from nothing;
	 * with no choices it stays empty.
	 */
	private String responseChoices="";
	private String incident_id;
	private String targetNameId;
	/**
	 * Static and shared by every instance; changing it through setDateFormat only affects objects
	 * constructed afterwards, because the timestamp is formatted once in the constructor.
	 */
	private static String dateFormat = "dd/MM/yyyy h:mm:ss a";
	private String personNotificationId;
	private String eventIdentifier;
	private String targetName;
	private String notificationTimestamp;
	
	public SoapFindDetailedPersonNotification(PersonNotification pn){
		List<String> responses = pn.getBrowserContent().getChoicesCommodityField().getValues();
		// Puts a comma between items and none after the last, so choices Yes and No give Yes,No.
		for(int i=0;i<responses.size();i++){
			responseChoices +=responses.get(i);
			if(i+1 < responses.size()){
				responseChoices+=",";
			}
		}
		subject = pn.getBrowserContent().getStringValue("subject");
		message = pn.getBrowserMessage().toString();
		incident_id = pn.getParent().getEvent().getIncidentId();
		targetNameId=Long.toString(pn.getPersonId());
		personNotificationId = Long.toString(pn.getId());
		eventIdentifier = Long.toString(pn.getEventId());
		targetName=pn.getRecipient().getTargetName();
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		// Fixing the zone to GMT keeps the timestamp text independent of the server's default
		// zone.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		notificationTimestamp = formatter.format(pn.getCreationDate());
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getResponseChoices() {
		return responseChoices;
	}
	
	public void setResponseChoices(String responseChoices) {
		this.responseChoices = responseChoices;
	}
	
	public String getIncident_id() {
		return incident_id;
	}
	
	public void setIncident_id(String incidentId) {
		incident_id = incidentId;
	}
	public static String getDateFormat() {
		return dateFormat;
	}
	public static void setDateFormat(String dateFormat) {
		SoapFindDetailedPersonNotification.dateFormat = dateFormat;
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

	public String getNotificationTimestamp() {
		return notificationTimestamp;
	}

	public void setNotificationTimestamp(String notificationTimestamp) {
		this.notificationTimestamp = notificationTimestamp;
	}

	public String getTargetNameId() {
		return targetNameId;
	}

	public void setTargetNameId(String targetNameId) {
		this.targetNameId = targetNameId;
	}
	
}
