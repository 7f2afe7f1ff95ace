/*
 * Declares a coverage schedule: a timeframe with workers or a worker team, an owner group, a site,
 * an optional repeating pattern or holiday container rule, a covering shift and excluded date
 * ranges. Callers can cut it down to a range or a single day, ask who works on a date, and export
 * it as a JDOM document with or without workers.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.jdom.Document;

public interface CoverageTimeframe extends Timeframe {
    Document toDocument(boolean includeWorkers);
    boolean isComplete();
    boolean isOneTimeSchedule();
    boolean isHolidayContainerSchedule();
    DateRule getHolidayContainer();
    DateRule getRepeatingPattern();
    Team getWorkerTeam();
    void setWorkerTeam(Team workerTeam);
    CoverageTimeframe getScheduleForRange(Date startDate, Date endDate);
    /**
     * Same as the one-argument overload further down, but with an explicit time zone.
     */
    CoverageTimeframe getScheduleForDayOf(Date date, TimeZone tz);
    void addExcludedDateRange(DateRange range);
    void setCoveringShift(DateRange coveringShift);
    void setIncludedDateRange(Date includeBeginningOfRange, Date excludeUntilEndOfRange);
    DateRange getCoveringShift();
    boolean removeExclusiveDateRange(DateRange dr);
    void setIsDeleted(boolean isDeleted);
    void setOwner(Group owner);
    boolean hasWorker(GroupableRecipient aWorker);
    List<GroupableRecipient> getWorkers();
    void setSite(Site site);
    int compareTo(CoverageTimeframe aCoverageTimeframe);
    Group getOwner();
    boolean hasWorkerTeam();
    void addWorkers(List<GroupableRecipient> teamMembers);
    void setIncludeSiteHolidays(boolean includeSiteHolidays);
    /**
     * Declares no checked exception, unlike the clone of DateRule.
     */
    Object clone();
    Set<DateRange> getOneTimeExclusions();
    List<GroupableRecipient> getWorkers(Date date);
    boolean isIncludeSiteHolidays();
    void clearOneTimeExclusions();
    CoverageTimeframe getScheduleForDayOf(Date date);
    int getMemberCount();
}
