/*
 * A report row holding a company id, name and live notification count, filled either by the
 * three-argument constructor or by the setters, and ordered by name through compareTo.
 */
package com.mitebex.apex.model.reports;

/**
 * A row of the live notification totals report: a company and the number of its live
 * notifications.
 */
public class TotalLiveNotificationReportRow implements Comparable<TotalLiveNotificationReportRow> {

    private Long orgId;
    private String orgName;
    private Long totalLiveNotifications;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public TotalLiveNotificationReportRow() {
    }

    /**
     * Used by the report query ("select new ... (org.id, org.name, count(ln.state))").
     */
    public TotalLiveNotificationReportRow(Long orgId, String orgName, Long totalLiveNotifications) {
        this.orgId = orgId;
        this.orgName = orgName;
        this.totalLiveNotifications = totalLiveNotifications;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getTotalLiveNotifications() {
        return totalLiveNotifications;
    }

    public void setTotalLiveNotifications(Long totalLiveNotifications) {
        this.totalLiveNotifications = totalLiveNotifications;
    }

    /**
     * Rows are ordered by company name, case ignored (a missing name first).
     */
    public int compareTo(TotalLiveNotificationReportRow other) {
        // A null name becomes the empty string, which sorts before any non-empty name.
        String a = orgName == null ? "" : orgName;
        String b = other.orgName == null ? "" : other.orgName;
        // Case is ignored, so "acme" sorts before "Beta" and "ACME" against "acme" gives 0; ids
        // and counts never take part, and a null other throws NullPointerException.
        return a.compareToIgnoreCase(b);
    }
}
