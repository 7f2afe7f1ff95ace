/*
 * Defines the contract for a notifications report: a list of rows, a total row count, the Row
 * accessors, a shared date-time pattern, and a ReportType enum that maps each report filter to a
 * database status string.
 */
package com.quabelor.reb.client.reporting;

import com.mitebex.apex.model.devices.DeviceType;

import java.io.Serializable;
import java.util.List;

public interface NotificationsReportDTO extends Serializable {

    /**
     * Date-time pattern text with a four-digit year, slash-separated month and day, and 24-hour
     * hours and minutes.
     */
    String DATETIME_PATTERN = "yyyy/MM/dd HH:mm";

    List<? extends Row> getRows();

    /**
     * Reported separately from getRows(), and nothing here requires it to equal the number of rows
     * returned.
     */
    int getTotalRowCount();

    interface Row extends Serializable {

        String getCompanyName();

        Long getNotificationId();

        String getUserName();

        DeviceType getDeviceType();

        Long getEventId();

        String getEventIdLink();

        void setEventIdLink(String eventIdLink);

        boolean isShowEventLink();

        void setShowEventLink(boolean showEventLink);

        void setCompanyName(String companyName);

    }

    public enum ReportType {
        ALL("ALL"),
        /**
         * The constant name and its stored status differ, so PENDING is written and read as
         * "QUEUED".
         */
        PENDING("QUEUED"),
        DELIVERED("DELIVERED"),
        RESPONDED("RESPONDED"),
        FAILED("FAILED");

        private ReportType(String status) {
            this.status = status;
        }

        private final String status;

        public String getDBStatus() {
            return this.status;
        }

        /**
         * Matches without regard to case, so "queued" returns PENDING; an unknown string or null
         * returns null, since equalsIgnoreCase(null) is false.
         */
        public static ReportType convertFromDBStatus(String string) {
            for (ReportType curr : values()) {
                if (curr.getDBStatus().equalsIgnoreCase(string)) {
                    return curr;
                }
            }
            return null;
        }

    }

}
