/*
 * Carries one notification's row values, all already turned into strings, through plain getters
 * and setters. The only logic is getDisplayName, which chooses between the person name and the
 * recipient so that the report always has a label to show and compare.
 */
package com.mitebex.apex.model.reports;

/**
 * A row of the notification details of an event summary report.
 */
public class NotificationDetailsReportRowImpl implements NotificationDetailsReportRow {

    private String id;
    private String parentId;
    private String eventId;
    /**
     * Times are held as preformatted strings; this class does no date parsing.
     */
    private String createdTime;
    private String completedTime;
    private String recipient;
    private String personName;
    private String sender;
    private String status;
    private String response;
    private String groupName;
    private String dynamicTeamName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(String completedTime) {
        this.completedTime = completedTime;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDynamicTeamName() {
        return dynamicTeamName;
    }

    public void setDynamicTeamName(String dynamicTeamName) {
        this.dynamicTeamName = dynamicTeamName;
    }

    /**
     * The name a row is shown and sorted under: the person's name when there is one, otherwise the
     * recipient; never null.
     */
    public String getDisplayName() {
        // A person name counts only when it is neither null nor empty; with personName "" and
        // recipient "ops" the empty name falls through and "ops" is returned.
        if (personName != null && personName.length() > 0) {
            return personName;
        }
        // With both values null the result is "", so callers can compare or print it without a
        // null check; a person name of "X" wins even when a recipient is set.
        return recipient == null ? "" : recipient;
    }
}
