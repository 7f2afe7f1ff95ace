/*
 * Holds one flat export row: every column of a notification in a single object, instead of the
 * per-status row classes. It extends the base row directly, so the delivery and response values
 * live in its own fields, not in those of DeliveredRowImpl or RespondedRowImpl. Each field is set
 * through its setter and returned unchanged, and a column that is never set stays null.
 */
package com.quabelor.reb.client.reporting.livenotifications.rows;

import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;

import java.util.Date;

/**
 * A row of the live notification export: the notification with its incident, recipient, event
 * creation, delivery and response, subscription and token columns, and its status.
 */
public class ExportRowImpl extends RowImpl implements LiveNotificationsReportDTO.ExportRow {

    private static final long serialVersionUID = -8757046227367906590L;

    private String incidentId;
    private String firstName;
    private String lastName;
    private String targetName;
    private String sender;
    /**
     * Read back through getCreationTime, but the setter keeps the field's name, setCreationDate,
     * so code that fills the row must call that name.
     */
    private Date creationDate;
    private Date deliveredTime;
    /**
     * Kept here apart from RespondedRowImpl's response. Its setter, like setStatus, overrides a
     * declaration from the interface or the base row, so callers holding only that type can set
     * it.
     */
    private String response;
    /**
     * Named respondedTime here, while RespondedRowImpl calls its matching value responseTime.
     */
    private Date respondedTime;
    private String subscriptionName;
    private String subscriptionDomain;
    /**
     * Stored as one string; this class imposes no structure on it.
     */
    private String tokens;
    /**
     * Free text; nothing here checks it against a fixed set of values.
     */
    private String status;

    @Override
    public String getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    @Override
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * When the event was created.
     */
    @Override
    public Date getCreationTime() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public Date getDeliveredTime() {
        return deliveredTime;
    }

    public void setDeliveredTime(Date deliveredTime) {
        this.deliveredTime = deliveredTime;
    }

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public Date getRespondedTime() {
        return respondedTime;
    }

    public void setRespondedTime(Date respondedTime) {
        this.respondedTime = respondedTime;
    }

    @Override
    public String getSubscriptionName() {
        return subscriptionName;
    }

    public void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    @Override
    public String getSubscriptionDomain() {
        return subscriptionDomain;
    }

    public void setSubscriptionDomain(String subscriptionDomain) {
        this.subscriptionDomain = subscriptionDomain;
    }

    @Override
    public String getTokens() {
        return tokens;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }
}
