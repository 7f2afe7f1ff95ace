/*
 * Declares a rule that yields date ranges. It gives occurrences before, after or at a date, lists
 * plain or coalesced occurrence and start ranges inside a search range, tests whether a date is in
 * range, and serializes to XML text or a JDOM document.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.model.location.TimeZone;
import java.util.Date;
import java.util.SortedSet;
import org.jdom.Document;

public interface DateRule {
    String getDescription();
    void setDescription(String description);
    void setTimeZone(TimeZone tz);
    boolean isExcludeHolidays();
    SortedSet<DateRange> getCoalescedDateRanges(DateRange range);
    SortedSet<DateRange> getCoalescedStartRanges(DateRange range);
    String toXML();
    Document toDocument();
    int compareTo(DateRule obj);
    DateRange getNextOccurrence(Date date);
    SortedSet<DateRange> getDateRanges(DateRange searchRange);
    SortedSet<DateRange> getStartRanges(DateRange searchRange);
    boolean inRange(Date checkDate);
    DateRange getPreviousOccurrence(Date date);
    DateRange getFirstOccurrence(Date date);
    long getId();
    Object clone() throws CloneNotSupportedException;
    DateRuleType getDateRuleType();
}
