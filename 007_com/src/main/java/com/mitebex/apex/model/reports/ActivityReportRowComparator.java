/*
 * Orders activity report rows by one chosen column, for use with sorting calls that take a raw
 * Comparator. compare reads the column named by the field type from both rows, hands the two
 * values to compareText, and then flips the sign when descending order was requested. compareText
 * places nulls before any value and sends non-null values through a locale-aware Collator, so text
 * is ordered by the default locale's rules rather than by raw character codes.
 */
package com.mitebex.apex.model.reports;

import java.text.Collator;
import java.util.Comparator;

public class ActivityReportRowComparator implements Comparator
{
    private ActivityReportRowFieldType type;
    private boolean isAscending;
    /**
     * Built once per comparator from the default locale, and reused by compareText for every pair.
     */
    Collator col = null;

    public ActivityReportRowComparator(ActivityReportRowFieldType type, boolean isAscending)
    {
        this.type = type;
        this.isAscending = isAscending;
        this.col = Collator.getInstance();
    }

    public int compare(Object obj1, Object obj2)
    {
        // Anything that is not a report row compares as equal to everything, so such elements
        // never cause a ClassCastException here.
        if (!(obj1 instanceof ActivityReportRow) || !(obj2 instanceof ActivityReportRow))
        {
            return 0;
        }

        ActivityReportRow ar1 = (ActivityReportRow)obj1;
        ActivityReportRow ar2 = (ActivityReportRow)obj2;

        int ret = 0;

        // Every column, timestamps and ids included, is compared as text, so for example a value
        // of 10 sorts before 9 unless the strings are padded.
        switch(type)
        {
            case TIME_STAMP:
                ret = compareText(ar1.getTimeStamp(), ar2.getTimeStamp());
                break;
            case EVENT_ID:
                ret = compareText(ar1.getEventId(), ar2.getEventId());
                break;
            case INCIDENT:
                ret = compareText(ar1.getIncidentId(), ar2.getIncidentId());
                break;
            case DOMAIN:
                ret = compareText(ar1.getDomainName(), ar2.getDomainName());
                break;
            case DETAIL1:
                ret = compareText(ar1.getDetail1(), ar2.getDetail1());
                break;
            case DETAIL2:
                ret = compareText(ar1.getDetail2(), ar2.getDetail2());
                break;
            case DETAIL3:
                ret = compareText(ar1.getDetail3(), ar2.getDetail3());
                break;
            case SENDER:
                ret = compareText(ar1.getSender(), ar2.getSender());
                break;
            case STATUS:
                ret = compareText(ar1.getStatus(), ar2.getStatus());
                break;
            case NOTIFICATION_ID:
                ret = compareText(ar1.getNotificationId(), ar2.getNotificationId());
                break;
            case RECIPIENT:
                ret = compareText(ar1.getRecipient(), ar2.getRecipient());
                break;
            case RESPONSE_TIME:
                ret = compareText(ar1.getResponseTimeStamp(), ar2.getResponseTimeStamp());
                break;
            case MESSAGE:
                ret = compareText(ar1.getMessage(), ar2.getMessage());
                break;
        }

        // Negation happens after the null handling, so nulls come first in ascending order and
        // last in descending order.
        if (ret != 0)
        {
            return isAscending ? ret : -ret;
        }

        return 0;
    }

    /**
     * Null is less than any non-null value and two nulls are equal; otherwise Collator.compare
     * casts both arguments to String.
     */
    private int compareText(Object obj1, Object obj2)
    {
        if (obj1 == null)
        {
            return (obj2 == null) ? 0 : -1;
        }
        if (obj2 == null)
        {
            return 1;
        }
        return col.compare(obj1, obj2);
    }
}
