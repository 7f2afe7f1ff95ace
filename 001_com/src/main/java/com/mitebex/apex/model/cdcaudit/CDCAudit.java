/*
 * Holds one change-capture audit record: an audit type and a creation time set at construction, an
 * organization and an updating user read and written through the revision interface, and optional
 * uuid references to the entities the change concerns. Only the organization and updater setters
 * are public. The other setters are package-private, so only classes in this package can fill the
 * references after construction. toString prints every field, with the base-class uuid first.
 */
package com.mitebex.apex.model.cdcaudit;

import com.quabelor.reb.helper.AbstractModelWithRealUUID;
import com.quabelor.revisions.AuditServiceRevisionableChangeCaptureObject;

import java.util.Date;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * The record's own identity comes from AbstractModelWithRealUUID; toString reads it through
 * getUuid.
 */
public class CDCAudit extends AbstractModelWithRealUUID implements AuditServiceRevisionableChangeCaptureObject {
    /**
     * A fixed serialVersionUID keeps the serialization id steady instead of letting Java compute
     * one from the class shape.
     */
    private static final long serialVersionUID = -3950216126456506311L;

    /**
     * The interface requires these two, so their accessors are public.
     */
    private UUID orgUuid;
    private UUID updatedByUuid;
    /**
     * Set by the package-private constructor; it can be changed afterwards only through the
     * package-private setter.
     */
    private String auditType;
    private Date creationDate;
    /**
     * Each reference field holds the uuid of one kind of affected entity; any of them may stay
     * null, and toString then prints "null" for it.
     */
    private UUID eventUuid;
    private UUID personUuid;
    private UUID deviceUuid;
    private UUID eventAnnotationUuid;
    private UUID notificationUuid;
    private UUID responseUuid;
    private UUID vendorResponseUuid;
    private UUID groupUuid;
    private UUID shiftUuid;
    private UUID tempAbsenceUuid;
    private UUID roleUuid;
    private UUID formUuid;
    private UUID planUuid;
    private UUID siteUuid;
    private UUID functionUuid;
    private UUID holidayUuid;
    private UUID recipientUuid;

    /**
     * Private, so outside code cannot create a record without a type and a date; reflection can
     * still call it.
     */
    private CDCAudit() {
    }

    CDCAudit(@Nonnull String auditType, @Nonnull Date creationDate) {
        this.auditType = auditType;
        // The Date is stored as passed; it is not copied.
        this.creationDate = creationDate;
    }

    @Override
    public UUID getOrgUuid() {
        return orgUuid;
    }

    @Override
    public void setOrgUuid(UUID orgUuid) {
        this.orgUuid = orgUuid;
    }

    @Override
    public UUID getUpdatedByUuid() {
        return updatedByUuid;
    }

    @Override
    public void setUpdatedByUuid(UUID updatedByUuid) {
        this.updatedByUuid = updatedByUuid;
    }

    public String getAuditType() {
        return auditType;
    }

    /**
     * Package-private like the setters below, so the type can be changed after construction only
     * from this package.
     */
    void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Replaces the timestamp set by the constructor; only classes in this package can call it.
     */
    void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public UUID getEventUuid() {
        return eventUuid;
    }

    /**
     * Each reference setter only assigns its field; nothing stops several references from being
     * set on one record.
     */
    void setEventUuid(UUID eventUuid) {
        this.eventUuid = eventUuid;
    }

    public UUID getPersonUuid() {
        return personUuid;
    }

    void setPersonUuid(UUID personUuid) {
        this.personUuid = personUuid;
    }

    public UUID getDeviceUuid() {
        return deviceUuid;
    }

    void setDeviceUuid(UUID deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public UUID getEventAnnotationUuid() {
        return eventAnnotationUuid;
    }

    void setEventAnnotationUuid(UUID eventAnnotationUuid) {
        this.eventAnnotationUuid = eventAnnotationUuid;
    }

    public UUID getNotificationUuid() {
        return notificationUuid;
    }

    void setNotificationUuid(UUID notificationUuid) {
        this.notificationUuid = notificationUuid;
    }

    public UUID getResponseUuid() {
        return responseUuid;
    }

    /**
     * Kept separate from vendorResponseUuid below, so one record can point at both kinds of
     * response.
     */
    void setResponseUuid(UUID responseUuid) {
        this.responseUuid = responseUuid;
    }

    public UUID getVendorResponseUuid() {
        return vendorResponseUuid;
    }

    void setVendorResponseUuid(UUID vendorResponseUuid) {
        this.vendorResponseUuid = vendorResponseUuid;
    }

    public UUID getGroupUuid() {
        return groupUuid;
    }

    void setGroupUuid(UUID groupUuid) {
        this.groupUuid = groupUuid;
    }

    public UUID getShiftUuid() {
        return shiftUuid;
    }

    void setShiftUuid(UUID shiftUuid) {
        this.shiftUuid = shiftUuid;
    }

    public UUID getTempAbsenceUuid() {
        return tempAbsenceUuid;
    }

    void setTempAbsenceUuid(UUID tempAbsenceUuid) {
        this.tempAbsenceUuid = tempAbsenceUuid;
    }

    public UUID getRoleUuid() {
        return roleUuid;
    }

    /**
     * Assigns without checks; passing null clears a reference set earlier.
     */
    void setRoleUuid(UUID roleUuid) {
        this.roleUuid = roleUuid;
    }

    public UUID getFormUuid() {
        return formUuid;
    }

    void setFormUuid(UUID formUuid) {
        this.formUuid = formUuid;
    }

    public UUID getPlanUuid() {
        return planUuid;
    }

    void setPlanUuid(UUID planUuid) {
        this.planUuid = planUuid;
    }

    public UUID getSiteUuid() {
        return siteUuid;
    }

    void setSiteUuid(UUID siteUuid) {
        this.siteUuid = siteUuid;
    }

    public UUID getFunctionUuid() {
        return functionUuid;
    }

    void setFunctionUuid(UUID functionUuid) {
        this.functionUuid = functionUuid;
    }

    public UUID getHolidayUuid() {
        return holidayUuid;
    }

    void setHolidayUuid(UUID holidayUuid) {
        this.holidayUuid = holidayUuid;
    }

    public UUID getRecipientUuid() {
        return recipientUuid;
    }

    /**
     * The last reference setter; its field is also the last one toString prints.
     */
    void setRecipientUuid(UUID recipientUuid) {
        this.recipientUuid = recipientUuid;
    }

    @Override
    public String toString() {
        // auditType is printed inside single quotes so an empty or padded value can be seen, and
        // the result ends with a space after the closing brace.
        return "CDCAudit{" +
                "audit_uuid=" + getUuid() +
                ", orgUuid=" + orgUuid +
                ", updatedByUuid=" + updatedByUuid +
                ", auditType='" + auditType + '\'' +
                ", creationDate=" + creationDate +
                ", eventUuid=" + eventUuid +
                ", personUuid=" + personUuid +
                ", deviceUuid=" + deviceUuid +
                ", eventAnnotationUuid=" + eventAnnotationUuid +
                ", notificationUuid=" + notificationUuid +
                ", responseUuid=" + responseUuid +
                ", vendorResponseUuid=" + vendorResponseUuid +
                ", groupUuid=" + groupUuid +
                ", shiftUuid=" + shiftUuid +
                ", tempAbsenceUuid=" + tempAbsenceUuid +
                ", roleUuid=" + roleUuid +
                ", formUuid=" + formUuid +
                ", planUuid=" + planUuid +
                ", siteUuid=" + siteUuid +
                ", functionUuid=" + functionUuid +
                ", holidayUuid=" + holidayUuid +
                ", recipientUuid=" + recipientUuid +
                '}' + ' ';
    }
}
