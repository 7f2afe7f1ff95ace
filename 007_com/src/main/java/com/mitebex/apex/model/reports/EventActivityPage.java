/*
 * One page of activity report rows with the total page count and a recipient name; the three
 * hasDetail flags have no setters here.
 */
package com.mitebex.apex.model.reports;

import java.util.List;

public interface EventActivityPage {
    List<ActivityReportRow> getActivityReportRows();
    void setActivityReportRows(List<ActivityReportRow> rows);
    int getNumberOfPages();
    void setNumberOfPages(int numberOfPages);
    boolean hasDetail1();
    boolean hasDetail2();
    boolean hasDetail3();
    String getRecipientName();
    void setRecipientName(String recipientName);
}
