/*
 * Flattens a PersonNotification into strings and a list for a SOAP reply. The constructor reads
 * everything once from the notification's browser content, message, parent event, recipient and
 * ids, so the object holds no link back to it. The setters then only replace those copied values.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.notifications.person.PersonNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SoapFindDetailedPersonNotification {

    private String message;
    private String subject;
    private List<String> responseChoices;
    private String incident_id;
    private String targetNameId;

    /**
     * Same day/month/year, 12-hour clock and AM/PM pattern as the other SOAP replies. It is static
     * but not final, so reassigning it would change every instance built afterwards.
     */
    private static String DATE_FORMAT = "dd/MM/yyyy h:mm:ss a";
    private String personNotificationId;
    private String eventIdentifier;
    private String targetName;
    private String notificationTimestamp;

    public SoapFindDetailedPersonNotification(final PersonNotification pn) {
        // The choices are copied into a new ArrayList, so later edits to this list do not touch
        // the notification's content.
        this.responseChoices = new ArrayList<String>(pn.getBrowserContent().getChoicesCommodityField().getValues());
        // The subject is read from the browser content under the key subject.
        this.subject = pn.getBrowserContent().getStringValue("subject");
        this.message = pn.getBrowserMessage().toString();
        // The incident id comes from the event of the notification's parent, not from the
        // notification itself.
        this.incident_id = pn.getParent().getEvent().getIncidentId();
        // Numeric ids are kept as decimal strings, so an id of 42 is stored as "42".
        this.targetNameId = Long.toString(pn.getPersonId());
        this.personNotificationId = Long.toString(pn.getId());
        this.eventIdentifier = Long.toString(pn.getEventId());
        this.targetName = pn.getRecipient().getTargetName();
        // Each instance builds its own formatter, so no SimpleDateFormat, which is not
        // thread-safe, is shared between threads. GMT keeps the text independent of the server's
        // zone.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.notificationTimestamp = formatter.format(pn.getCreationDate());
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

    public List<String> getResponseChoices() {
        return responseChoices;
    }

    /**
     * The list is stored as given, without the copy the constructor makes.
     */
    public void setResponseChoices(List<String> responseChoices) {
        this.responseChoices = responseChoices;
    }

    public String getIncident_id() {
        return incident_id;
    }

    public void setIncident_id(String incidentId) {
        this.incident_id = incidentId;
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

    /**
     * Lists every field except the static date pattern, with string fields in single quotes and
     * the choices in List form.
     */
    @Override
    public String toString() {
        return "SoapFindDetailedPersonNotification{" +
                "message='" + message + '\'' +
                ", subject='" + subject + '\'' +
                ", responseChoices=" + responseChoices +
                ", incident_id='" + incident_id + '\'' +
                ", targetNameId='" + targetNameId + '\'' +
                ", personNotificationId='" + personNotificationId + '\'' +
                ", eventIdentifier='" + eventIdentifier + '\'' +
                ", targetName='" + targetName + '\'' +
                ", notificationTimestamp='" + notificationTimestamp + '\'' +
                '}';
    }
}
