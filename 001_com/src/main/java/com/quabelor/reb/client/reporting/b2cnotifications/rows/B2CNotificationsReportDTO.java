/*
 * Describes the B2C notification report data: a report-level interface with a command UUID and a
 * cancelled flag, enums naming the sortable columns of each report view, and row interfaces
 * carrying one notification's fields. Each column enum gets a B2CNotificationAttribute for every
 * constant through its constructor and returns it from getNotificationAttribute, so a chosen sort
 * column can be turned into the attribute it sorts on. Views come in pairs: the Sys variant of a
 * view has the same constants with COMPANY_NAME, mapped to ORG_ID, added in front. The row
 * interfaces build on one another from Row up to ExportRow, each adding the getters its view
 * shows.
 */
package com.quabelor.reb.client.reporting.b2cnotifications.rows;

import com.quabelor.reb.client.event.B2CNotificationAttribute;
import com.quabelor.reb.client.reporting.NotificationsReportDTO;
import com.quabelor.reb.client.reporting.b2cnotifications.B2CNotificationSortColumn;

import java.util.Date;
import java.util.EnumSet;

public interface B2CNotificationsReportDTO extends NotificationsReportDTO {
    String getCmdUUID();

    boolean isCancelled();

    /**
     * Unlike SysTotalNotificationsColumn, this enum has EVENT_CREATE_TIME, declared after every
     * other constant, and getAllUIColumns depends on that position.
     */
    public enum TotalNotificationsColumn implements B2CNotificationSortColumn {
        USER_NAME(B2CNotificationAttribute.DEVICE_PIN),
        EVENT_ID(B2CNotificationAttribute.EVENT_ID),
        ENGINE(B2CNotificationAttribute.APPLICATION_NAME),
        FORM(B2CNotificationAttribute.MESSAGE_PANEL_NAME),
        DEVICE_TYPE(B2CNotificationAttribute.DEVICE_TYPE),
        DELIVERY_TIME(B2CNotificationAttribute.DELIVERY_TIMESTAMP),
        RESPONSE_TIME(B2CNotificationAttribute.RESPONDED_TIMESTAMP),
        RESPONSE(B2CNotificationAttribute.RESPONSE),
        EVENT_CREATE_TIME(B2CNotificationAttribute.EVENT_CREATION_TIMESTAMP);

        /**
         * Set once per constant by the constructor; the same attribute recurs across enums, e.g.
         * USER_NAME maps to DEVICE_PIN in every enum of this interface.
         */
        private final B2CNotificationAttribute attribute;

        private TotalNotificationsColumn(final B2CNotificationAttribute attribute) {
            this.attribute = attribute;
        }

        // Columns shown in the UI: everything up to RESPONSE, i.e. without EVENT_CREATE_TIME
        public static EnumSet<TotalNotificationsColumn> getAllUIColumns() {
            // EnumSet.range is inclusive and follows declaration order, so this yields the eight
            // constants from USER_NAME through RESPONSE; a constant inserted between them becomes
            // a UI column, one added after RESPONSE does not. Each call builds a new set that the
            // caller may change.
            return EnumSet.range(USER_NAME, RESPONSE);
        }

        @Override
        public B2CNotificationAttribute getNotificationAttribute() {
            return this.attribute;
        }
    }

    /**
     * Nine constants: COMPANY_NAME on ORG_ID, then the total columns up to RESPONSE, with no event
     * creation time column.
     */
    public enum SysTotalNotificationsColumn implements B2CNotificationSortColumn {
        COMPANY_NAME(B2CNotificationAttribute.ORG_ID),
        USER_NAME(B2CNotificationAttribute.DEVICE_PIN),
        EVENT_ID(B2CNotificationAttribute.EVENT_ID),
        ENGINE(B2CNotificationAttribute.APPLICATION_NAME),
        FORM(B2CNotificationAttribute.MESSAGE_PANEL_NAME),
        DEVICE_TYPE(B2CNotificationAttribute.DEVICE_TYPE),
        DELIVERY_TIME(B2CNotificationAttribute.DELIVERY_TIMESTAMP),
        RESPONSE_TIME(B2CNotificationAttribute.RESPONDED_TIMESTAMP),
        RESPONSE(B2CNotificationAttribute.RESPONSE);

        private final B2CNotificationAttribute attribute;

        private SysTotalNotificationsColumn(final B2CNotificationAttribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public B2CNotificationAttribute getNotificationAttribute() {
            return this.attribute;
        }
    }

    /**
     * Pending view has no delivery or response columns; it ends with ELAPSED_SECONDS, which sorts
     * on ELAPSED_TIME.
     */
    public enum PendingNotificationsColumn implements B2CNotificationSortColumn {
        USER_NAME(B2CNotificationAttribute.DEVICE_PIN),
        EVENT_ID(B2CNotificationAttribute.EVENT_ID),
        ENGINE(B2CNotificationAttribute.APPLICATION_NAME),
        FORM(B2CNotificationAttribute.MESSAGE_PANEL_NAME),
        DEVICE_TYPE(B2CNotificationAttribute.DEVICE_TYPE),
        ELAPSED_SECONDS(B2CNotificationAttribute.ELAPSED_TIME);

        private final B2CNotificationAttribute attribute;

        private PendingNotificationsColumn(final B2CNotificationAttribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public B2CNotificationAttribute getNotificationAttribute() {
            return this.attribute;
        }
    }

    /**
     * COMPANY_NAME comes first, so every other constant's ordinal is one higher than in
     * PendingNotificationsColumn and the two enums cannot be matched by ordinal.
     */
    public enum SysPendingNotificationsColumn implements B2CNotificationSortColumn {
        COMPANY_NAME(B2CNotificationAttribute.ORG_ID),
        USER_NAME(B2CNotificationAttribute.DEVICE_PIN),
        EVENT_ID(B2CNotificationAttribute.EVENT_ID),
        ENGINE(B2CNotificationAttribute.APPLICATION_NAME),
        FORM(B2CNotificationAttribute.MESSAGE_PANEL_NAME),
        DEVICE_TYPE(B2CNotificationAttribute.DEVICE_TYPE),
        ELAPSED_SECONDS(B2CNotificationAttribute.ELAPSED_TIME);

        private final B2CNotificationAttribute attribute;

        private SysPendingNotificationsColumn(final B2CNotificationAttribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public B2CNotificationAttribute getNotificationAttribute() {
            return this.attribute;
        }
    }

    /**
     * Delivered view ends at DELIVERY_TIME, sorted on DELIVERY_TIMESTAMP.
     */
    public enum DeliveredNotificationsColumn implements B2CNotificationSortColumn {
        USER_NAME(B2CNotificationAttribute.DEVICE_PIN),
        EVENT_ID(B2CNotificationAttribute.EVENT_ID),
        ENGINE(B2CNotificationAttribute.APPLICATION_NAME),
        FORM(B2CNotificationAttribute.MESSAGE_PANEL_NAME),
        DEVICE_TYPE(B2CNotificationAttribute.DEVICE_TYPE),
        DELIVERY_TIME(B2CNotificationAttribute.DELIVERY_TIMESTAMP);

        private final B2CNotificationAttribute attribute;

        private DeliveredNotificationsColumn(final B2CNotificationAttribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public B2CNotificationAttribute getNotificationAttribute() {
            return this.attribute;
        }
    }

    public enum SysDeliveredNotificationsColumn implements B2CNotificationSortColumn {
        COMPANY_NAME(B2CNotificationAttribute.ORG_ID),
        USER_NAME(B2CNotificationAttribute.DEVICE_PIN),
        EVENT_ID(B2CNotificationAttribute.EVENT_ID),
        ENGINE(B2CNotificationAttribute.APPLICATION_NAME),
        FORM(B2CNotificationAttribute.MESSAGE_PANEL_NAME),
        DEVICE_TYPE(B2CNotificationAttribute.DEVICE_TYPE),
        DELIVERY_TIME(B2CNotificationAttribute.DELIVERY_TIMESTAMP);

        private final B2CNotificationAttribute attribute;

        private SysDeliveredNotificationsColumn(final B2CNotificationAttribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public B2CNotificationAttribute getNotificationAttribute() {
            return this.attribute;
        }
    }

    /**
     * Same eight constants, in the same order and with the same attributes, as the range returned
     * by TotalNotificationsColumn.getAllUIColumns.
     */
    public enum RespondedNotificationsColumn implements B2CNotificationSortColumn {
        USER_NAME(B2CNotificationAttribute.DEVICE_PIN),
        EVENT_ID(B2CNotificationAttribute.EVENT_ID),
        ENGINE(B2CNotificationAttribute.APPLICATION_NAME),
        FORM(B2CNotificationAttribute.MESSAGE_PANEL_NAME),
        DEVICE_TYPE(B2CNotificationAttribute.DEVICE_TYPE),
        DELIVERY_TIME(B2CNotificationAttribute.DELIVERY_TIMESTAMP),
        RESPONSE_TIME(B2CNotificationAttribute.RESPONDED_TIMESTAMP),
        RESPONSE(B2CNotificationAttribute.RESPONSE);

        private final B2CNotificationAttribute attribute;

        private RespondedNotificationsColumn(final B2CNotificationAttribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public B2CNotificationAttribute getNotificationAttribute() {
            return this.attribute;
        }
    }

    public enum SysRespondedNotificationsColumn implements B2CNotificationSortColumn {
        COMPANY_NAME(B2CNotificationAttribute.ORG_ID),
        USER_NAME(B2CNotificationAttribute.DEVICE_PIN),
        EVENT_ID(B2CNotificationAttribute.EVENT_ID),
        ENGINE(B2CNotificationAttribute.APPLICATION_NAME),
        FORM(B2CNotificationAttribute.MESSAGE_PANEL_NAME),
        DEVICE_TYPE(B2CNotificationAttribute.DEVICE_TYPE),
        DELIVERY_TIME(B2CNotificationAttribute.DELIVERY_TIMESTAMP),
        RESPONSE_TIME(B2CNotificationAttribute.RESPONDED_TIMESTAMP),
        RESPONSE(B2CNotificationAttribute.RESPONSE);

        private final B2CNotificationAttribute attribute;

        private SysRespondedNotificationsColumn(final B2CNotificationAttribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public B2CNotificationAttribute getNotificationAttribute() {
            return this.attribute;
        }
    }

    /**
     * FAILED_TIME sorts on AUDIT_TIMESTAMP rather than on a delivery or response timestamp.
     */
    public enum FailedNotificationsColumn implements B2CNotificationSortColumn {
        USER_NAME(B2CNotificationAttribute.DEVICE_PIN),
        EVENT_ID(B2CNotificationAttribute.EVENT_ID),
        ENGINE(B2CNotificationAttribute.APPLICATION_NAME),
        FORM(B2CNotificationAttribute.MESSAGE_PANEL_NAME),
        DEVICE_TYPE(B2CNotificationAttribute.DEVICE_TYPE),
        FAILED_TIME(B2CNotificationAttribute.AUDIT_TIMESTAMP);

        private final B2CNotificationAttribute attribute;

        private FailedNotificationsColumn(final B2CNotificationAttribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public B2CNotificationAttribute getNotificationAttribute() {
            return this.attribute;
        }
    }

    public enum SysFailedNotificationsColumn implements B2CNotificationSortColumn {
        COMPANY_NAME(B2CNotificationAttribute.ORG_ID),
        USER_NAME(B2CNotificationAttribute.DEVICE_PIN),
        EVENT_ID(B2CNotificationAttribute.EVENT_ID),
        ENGINE(B2CNotificationAttribute.APPLICATION_NAME),
        FORM(B2CNotificationAttribute.MESSAGE_PANEL_NAME),
        DEVICE_TYPE(B2CNotificationAttribute.DEVICE_TYPE),
        FAILED_TIME(B2CNotificationAttribute.AUDIT_TIMESTAMP);

        private final B2CNotificationAttribute attribute;

        private SysFailedNotificationsColumn(final B2CNotificationAttribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public B2CNotificationAttribute getNotificationAttribute() {
            return this.attribute;
        }
    }

    /**
     * Base row for every B2C view, adding engine, form and a boxed Long org id to the fields of
     * NotificationsReportDTO.Row.
     */
    public interface Row extends NotificationsReportDTO.Row {
        String getEngine();

        String getForm();

        Long getOrgId();
    }

    /**
     * Does not extend DeliveredRow or RespondedRow, so it declares delivery time, response time
     * and response itself, and an AllRow is not usable where a RespondedRow is expected.
     */
    public interface AllRow extends Row {
        NotificationsReportDTO.ReportType getStatus();

        Date getDeliveryTime();

        Date getResponseTime();

        String getResponse();
    }

    /**
     * Adds event creation time, sender and provider details to AllRow; protocol is the only field
     * with a setter, so it is the one value that can be changed after the row exists.
     */
    public interface ExportRow extends AllRow {
        Date getEventCreationTime();

        String getSender();

        String getProtocol();

        void setProtocol(String protocol);

        String getProtocolProvider();

        String getUserServiceProvider();
    }

    /**
     * Inherits delivery time from DeliveredRow; its response getters have the same signatures as
     * those in AllRow, so one class can implement both interfaces.
     */
    public interface RespondedRow extends DeliveredRow {
        Date getResponseTime();

        String getResponse();
    }

    public interface DeliveredRow extends B2CNotificationsReportDTO.Row {
        Date getDeliveryTime();
    }

    public interface FailedRow extends B2CNotificationsReportDTO.Row {
        Date getFailedTime();
    }

    /**
     * Elapsed time is a boxed Long, unlike the primitive long of the live PendingRow, so it may be
     * null.
     */
    public interface PendingRow extends B2CNotificationsReportDTO.Row {
        Long getElapsedTime();
    }
}
