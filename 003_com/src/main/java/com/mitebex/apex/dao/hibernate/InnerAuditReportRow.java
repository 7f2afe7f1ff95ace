package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.dao.hibernate.util.RecipientNameUtility;
import com.mitebex.apex.web.reports.AuditReportRow;

import java.util.Date;

/**
 * Class to represent the results of the nested audit report query.
 */
public class InnerAuditReportRow {

    /**
     * Filled through setters from the nested audit report query, one object per result row.
     */
    private String auditType;
    private Date creationDate;
    private String message;
    private String targetName;
    private String subTargetName;
    private String recipientCategory;
    /**
     * Recipient of the audit event itself.
     */
    private String recipientFirstName;
    private String recipientLastName;
    private String recipientDeviceName;
    private Long recipientPersonId;
    private Long recipientOrgId;
    private String recipientOrgName;
    /**
     * The notification-side fields mirror the event recipient fields and are resolved the same
     * way.
     */
    private String notificationTargetName;
    private String notificationSubTargetName;
    private String ntfnRecipientCategory;
    private String ntfnRecipientFirstName;
    private String ntfnRecipientLastName;
    private String ntfnRecipientDeviceName;
    private Long ntfnRecipientPersonId;
    private Long ntfnRecipientOrgId;
    private String ntfnRecipientOrgName;
    /**
     * Null when the row is a plain event with no notification attached.
     */
    private String notificationCategory;
    private Integer notificationEscalation;
    private Long notificationRecipientId;
    private Long auditEventId;
    private String deviceType;
    private Long notificationId;
    private Long deviceNtfnId;
    private Long parentNotificationId;
    private Long rootNotificationId;

    /**
     * Builds the display row for a report run on behalf of company eventCompanyId. eventCompanyId
     * must be non-null whenever an org id is set, since equals is called on it.
     */
    public AuditReportRow getReportRow(Long eventCompanyId) {
        RecipientNameUtility nu = new RecipientNameUtility();
        String auditRecipientName;
        // A recipient from another organization is named through the overload that also takes the
        // organization name. A null org id counts as the reporting company's own.
        if (recipientOrgId != null && !eventCompanyId.equals(recipientOrgId)) {
            auditRecipientName = nu.getRecipientName(recipientOrgName,
                    recipientCategory, targetName, subTargetName,
                    recipientFirstName, recipientLastName, recipientDeviceName);
        } else {
            auditRecipientName = nu.getRecipientName(recipientCategory,
                    targetName, subTargetName, recipientFirstName,
                    recipientLastName, recipientDeviceName);
        }

        String notificationRecipientName;
        // Same rule for the notification recipient, judged independently of the event recipient.
        if (ntfnRecipientOrgId != null && !eventCompanyId.equals(ntfnRecipientOrgId)) {
            notificationRecipientName = nu.getRecipientName(
                    ntfnRecipientOrgName, ntfnRecipientCategory,
                    notificationTargetName, notificationSubTargetName,
                    ntfnRecipientFirstName, ntfnRecipientLastName,
                    ntfnRecipientDeviceName);
        } else {
            notificationRecipientName = nu.getRecipientName(
                    ntfnRecipientCategory, notificationTargetName,
                    notificationSubTargetName, ntfnRecipientFirstName,
                    ntfnRecipientLastName, ntfnRecipientDeviceName);
        }
        String rowType;
        // Rows with no notification category are labelled "EVENT"; otherwise the category text is
        // used as the row type.
        if (notificationCategory == null) {
            rowType = "EVENT";
        } else {
            rowType = notificationCategory;
        }

        // auditType must exactly match an TelviRoAuditEventType constant name; any other value
        // makes Enum.valueOf throw IllegalArgumentException, and null throws NullPointerException.
        return new AuditReportRow(
                Enum.valueOf(TelviRoAuditEventType.class, auditType),
                creationDate, message, rowType, deviceType,
                auditRecipientName, 0L, notificationRecipientName,
                notificationEscalation, false, false, notificationRecipientId,
                auditEventId, parentNotificationId, rootNotificationId);
    }

    /**
     * @return the auditType
     */
    public String getAuditType() {
        return auditType;
    }

    /**
     * @param auditType
     *            the auditType to set
     */
    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate
     *            the creationDate to set
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the targetName
     */
    public String getTargetName() {
        return targetName;
    }

    /**
     * @param targetName
     *            the targetName to set
     */
    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /**
     * @return the subTargetName
     */
    public String getSubTargetName() {
        return subTargetName;
    }

    /**
     * @param subTargetName
     *            the subTargetName to set
     */
    public void setSubTargetName(String subTargetName) {
        this.subTargetName = subTargetName;
    }

    /**
     * @return the recipientCategory
     */
    public String getRecipientCategory() {
        return recipientCategory;
    }

    /**
     * @param recipientCategory
     *            the recipientCategory to set
     */
    public void setRecipientCategory(String recipientCategory) {
        this.recipientCategory = recipientCategory;
    }

    /**
     * @return the recipientFirstName
     */
    public String getRecipientFirstName() {
        return recipientFirstName;
    }

    /**
     * @param recipientFirstName
     *            the recipientFirstName to set
     */
    public void setRecipientFirstName(String recipientFirstName) {
        this.recipientFirstName = recipientFirstName;
    }

    /**
     * @return the recipientLastName
     */
    public String getRecipientLastName() {
        return recipientLastName;
    }

    /**
     * @param recipientLastName
     *            the recipientLastName to set
     */
    public void setRecipientLastName(String recipientLastName) {
        this.recipientLastName = recipientLastName;
    }

    /**
     * @return the recipientDeviceName
     */
    public String getRecipientDeviceName() {
        return recipientDeviceName;
    }

    /**
     * @param recipientDeviceName
     *            the recipientDeviceName to set
     */
    public void setRecipientDeviceName(String recipientDeviceName) {
        this.recipientDeviceName = recipientDeviceName;
    }

    /**
     * @return the recipientPersonId
     */
    public Long getRecipientPersonId() {
        return recipientPersonId;
    }

    /**
     * @param recipientPersonId
     *            the recipientPersonId to set
     */
    public void setRecipientPersonId(Long recipientPersonId) {
        this.recipientPersonId = recipientPersonId;
    }

    /**
     * @return the recipientOrgId
     */
    public Long getRecipientOrgId() {
        return recipientOrgId;
    }

    /**
     * @param recipientOrgId
     *            the recipientOrgId to set
     */
    public void setRecipientOrgId(Long recipientOrgId) {
        this.recipientOrgId = recipientOrgId;
    }

    /**
     * @return the recipientOrgName
     */
    public String getRecipientOrgName() {
        return recipientOrgName;
    }

    /**
     * @param recipientOrgName
     *            the recipientOrgName to set
     */
    public void setRecipientOrgName(String recipientOrgName) {
        this.recipientOrgName = recipientOrgName;
    }

    /**
     * @return the notificationTargetName
     */
    public String getNotificationTargetName() {
        return notificationTargetName;
    }

    /**
     * @param notificationTargetName
     *            the notificationTargetName to set
     */
    public void setNotificationTargetName(String notificationTargetName) {
        this.notificationTargetName = notificationTargetName;
    }

    /**
     * @return the notificationSubTargetName
     */
    public String getNotificationSubTargetName() {
        return notificationSubTargetName;
    }

    /**
     * @param notificationSubTargetName
     *            the notificationSubTargetName to set
     */
    public void setNotificationSubTargetName(String notificationSubTargetName) {
        this.notificationSubTargetName = notificationSubTargetName;
    }

    /**
     * @return the ntfnRecipientCategory
     */
    public String getNtfnRecipientCategory() {
        return ntfnRecipientCategory;
    }

    /**
     * @param ntfnRecipientCategory
     *            the ntfnRecipientCategory to set
     */
    public void setNtfnRecipientCategory(String ntfnRecipientCategory) {
        this.ntfnRecipientCategory = ntfnRecipientCategory;
    }

    /**
     * @return the ntfnRecipientFirstName
     */
    public String getNtfnRecipientFirstName() {
        return ntfnRecipientFirstName;
    }

    /**
     * @param ntfnRecipientFirstName
     *            the ntfnRecipientFirstName to set
     */
    public void setNtfnRecipientFirstName(String ntfnRecipientFirstName) {
        this.ntfnRecipientFirstName = ntfnRecipientFirstName;
    }

    /**
     * @return the ntfnRecipientLastName
     */
    public String getNtfnRecipientLastName() {
        return ntfnRecipientLastName;
    }

    /**
     * @param ntfnRecipientLastName
     *            the ntfnRecipientLastName to set
     */
    public void setNtfnRecipientLastName(String ntfnRecipientLastName) {
        this.ntfnRecipientLastName = ntfnRecipientLastName;
    }

    /**
     * @return the ntfnRecipientDeviceName
     */
    public String getNtfnRecipientDeviceName() {
        return ntfnRecipientDeviceName;
    }

    /**
     * @param ntfnRecipientDeviceName
     *            the ntfnRecipientDeviceName to set
     */
    public void setNtfnRecipientDeviceName(String ntfnRecipientDeviceName) {
        this.ntfnRecipientDeviceName = ntfnRecipientDeviceName;
    }

    /**
     * @return the ntfnRecipientPersonId
     */
    public Long getNtfnRecipientPersonId() {
        return ntfnRecipientPersonId;
    }

    /**
     * @param ntfnRecipientPersonId
     *            the ntfnRecipientPersonId to set
     */
    public void setNtfnRecipientPersonId(Long ntfnRecipientPersonId) {
        this.ntfnRecipientPersonId = ntfnRecipientPersonId;
    }

    /**
     * @return the ntfnRecipientOrgId
     */
    public Long getNtfnRecipientOrgId() {
        return ntfnRecipientOrgId;
    }

    /**
     * @param ntfnRecipientOrgId
     *            the ntfnRecipientOrgId to set
     */
    public void setNtfnRecipientOrgId(Long ntfnRecipientOrgId) {
        this.ntfnRecipientOrgId = ntfnRecipientOrgId;
    }

    /**
     * @return the ntfnRecipientOrgName
     */
    public String getNtfnRecipientOrgName() {
        return ntfnRecipientOrgName;
    }

    /**
     * @param ntfnRecipientOrgName
     *            the ntfnRecipientOrgName to set
     */
    public void setNtfnRecipientOrgName(String ntfnRecipientOrgName) {
        this.ntfnRecipientOrgName = ntfnRecipientOrgName;
    }

    /**
     * @return the notificationCategory
     */
    public String getNotificationCategory() {
        return notificationCategory;
    }

    /**
     * @param notificationCategory
     *            the notificationCategory to set
     */
    public void setNotificationCategory(String notificationCategory) {
        this.notificationCategory = notificationCategory;
    }

    /**
     * @return the notificationEscalation
     */
    public Integer getNotificationEscalation() {
        return notificationEscalation;
    }

    /**
     * @param notificationEscalation
     *            the notificationEscalation to set
     */
    public void setNotificationEscalation(Integer notificationEscalation) {
        this.notificationEscalation = notificationEscalation;
    }

    /**
     * @return the notificationRecipientId
     */
    public Long getNotificationRecipientId() {
        return notificationRecipientId;
    }

    /**
     * @param notificationRecipientId
     *            the notificationRecipientId to set
     */
    public void setNotificationRecipientId(Long notificationRecipientId) {
        this.notificationRecipientId = notificationRecipientId;
    }

    /**
     * @return the auditEventId
     */
    public Long getAuditEventId() {
        return auditEventId;
    }

    /**
     * @param auditEventId
     *            the auditEventId to set
     */
    public void setAuditEventId(Long auditEventId) {
        this.auditEventId = auditEventId;
    }

    /**
     * @return the deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType
     *            the deviceType to set
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @return the parentNotificationId
     */
    public Long getParentNotificationId() {
        return parentNotificationId;
    }

    /**
     * @param parentNotificationId
     *            the parentNotificationId to set
     */
    public void setParentNotificationId(Long parentNotificationId) {
        this.parentNotificationId = parentNotificationId;
    }

    /**
     * @return the rootNotificationId
     */
    public Long getRootNotificationId() {
        return rootNotificationId;
    }

    /**
     * @param rootNotificationId
     *            the rootNotificationId to set
     */
    public void setRootNotificationId(Long rootNotificationId) {
        this.rootNotificationId = rootNotificationId;
    }

    /**
     * @return the notificationId
     */
    public Long getNotificationId() {
        return notificationId;
    }

    /**
     * @param notificationId
     *            the notificationId to set
     */
    public void setNotificationId(Long notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * @return the deviceNtfnId
     */
    public Long getDeviceNtfnId() {
        return deviceNtfnId;
    }

    /**
     * @param deviceNtfnId
     *            the deviceNtfnId to set
     */
    public void setDeviceNtfnId(Long deviceNtfnId) {
        this.deviceNtfnId = deviceNtfnId;
    }

}
