/*
 * Declares the live notification report types: a sort-column enum per view, a filter-column enum
 * and row interfaces. The column enums hold no data, so a constant's name and position are all a
 * caller gets. Every view's enum starts with the same eight identity columns, NOTIFICATION_ID
 * through DEVICE_TYPE, and then adds its own time or response columns.
 */
package com.quabelor.reb.client.reporting.livenotifications;

import com.quabelor.reb.client.reporting.NotificationSortColumn;
import com.quabelor.reb.client.reporting.NotificationsReportDTO;

import java.util.Date;

public interface LiveNotificationsReportDTO extends NotificationsReportDTO {

    public enum PendingNotificationsColumn implements NotificationSortColumn {
        NOTIFICATION_ID,
        COMPANY_NAME,
        USER_NAME,
        EVENT_ID,
        EVENT_UUID,
        EVENT_DOMAIN,
        DEVICE_NAME,
        DEVICE_TYPE,
        ELAPSED_SECONDS;
    }

    public enum DeliveredNotificationsColumn implements NotificationSortColumn {
        NOTIFICATION_ID,
        COMPANY_NAME,
        USER_NAME,
        EVENT_ID,
        EVENT_UUID,
        EVENT_DOMAIN,
        DEVICE_NAME,
        DEVICE_TYPE,
        DELIVERED_TIME;
    }

    public enum RespondedNotificationsColumn implements NotificationSortColumn {
        NOTIFICATION_ID,
        COMPANY_NAME,
        USER_NAME,
        EVENT_ID,
        EVENT_UUID,
        EVENT_DOMAIN,
        DEVICE_NAME,
        DEVICE_TYPE,
        DELIVERED_TIME,
        RESPONSE_TIME,
        RESPONSE;
    }

    public enum FailedNotificationsColumn implements NotificationSortColumn {
        NOTIFICATION_ID,
        COMPANY_NAME,
        USER_NAME,
        EVENT_ID,
        EVENT_UUID,
        EVENT_DOMAIN,
        DEVICE_NAME,
        DEVICE_TYPE,
        FAILED_TIME;
    }

    /**
     * Includes FAILED_TIME, which the B2C total columns lack; its delivery column is named
     * DELIVERY_TIME, not DELIVERED_TIME as in the delivered and responded views, so a lookup by
     * name differs between these enums.
     */
    public enum TotalNotificationsColumn implements NotificationSortColumn {
        NOTIFICATION_ID,
        COMPANY_NAME,
        USER_NAME,
        EVENT_ID,
        EVENT_UUID,
        EVENT_DOMAIN,
        DEVICE_NAME,
        DEVICE_TYPE,
        DELIVERY_TIME,
        RESPONSE_TIME,
        RESPONSE,
        FAILED_TIME;
    }

    /**
     * Does not implement NotificationSortColumn, so these constants cannot be passed where a sort
     * column is expected.
     */
    public enum FilterColumn {
        EVENT_DOMAIN,
        DEVICE_TYPE,
        NOTIFICATION_ID;
    }

    public interface Row extends NotificationsReportDTO.Row {
        String getDeviceName();
        String getEventDomain();
    }

    public interface PendingRow extends Row {
        long getElapsedTime();
    }

    public interface FailedRow extends Row {
        Date getFailedTime();
    }

    public interface DeliveredRow extends Row {
        Date getDeliveredTime();
    }

    public interface RespondedRow extends DeliveredRow {
        Date getResponseTime();
        String getResponse();
        void setResponse(String response);
    }

    /**
     * Through RespondedRow and DeliveredRow it already has delivered time, response time and
     * response; only failed time is added.
     */
    public interface AllRow extends RespondedRow {
        Date getFailedTime();
    }

    public interface ExportRow extends Row {
        String getIncidentId();

        @Override
        String getCompanyName();
        String getFirstName();
        String getLastName();
        String getTargetName();

        Date getCreationTime();
        String getSender();
        String getStatus();
        Date getRespondedTime();
        String getResponse();
        Date getDeliveredTime();
        String getSubscriptionName();
        String getSubscriptionDomain();
        String getTokens();

        void setStatus(String status);
        void setResponse(String response);
    }
}
