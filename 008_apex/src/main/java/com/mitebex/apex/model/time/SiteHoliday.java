/*
 * Represents a holiday observed at one site: its type is fixed to SITE, its name and date rule are
 * read and written through the wrapped standard holiday, its country comes from the site's
 * address, and its date ranges are moved into the site's time zone.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Site;

import java.util.SortedSet;
import java.util.TreeSet;

public class SiteHoliday extends AbstractHoliday {
    private Site site;

    public SiteHoliday() {
        super();

        // Ensure this type is set
        setType(HolidayType.SITE);
    }

    /**
     * Copies country and organization from the given holiday and keeps it as the standard holiday
     * that name and date-rule calls go to.
     */
    public SiteHoliday(Holiday holiday) {
        this();

        setCountry(holiday.getCountry());
        setOrganization(holiday.getOrganization());
        setStandardHoliday(holiday);
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        // A null site is ignored, so once a site is set it can be replaced but not cleared.
        if (site != null) {
            this.site = site;
        }
    }

    @Override
    public DateRule getDateRule() {
        return getStandardHoliday().getDateRule();
    }

    @Override
    public void setDateRule(DateRule dateRule) {
        getStandardHoliday().setDateRule(dateRule);
    }

    @Override
    public String getName() {
        return getStandardHoliday().getName();
    }

    @Override
    public void setName(String name) {
        getStandardHoliday().setName(name);
    }

    @Override
    public Country getCountry() {
        return site.getAddress().getCountry();
    }

    @Override
    public SortedSet<DateRange> getDateRanges(DateRange dates) {

        // A site must already be set, since the site's zone is read for every range.
        SortedSet<DateRange> ranges = new TreeSet<DateRange>(getCoalescedDateRanges(dates));

        for (DateRange range : ranges) {
            range.applyTimeZone(getSite().getTimezone().getTimeZone());
        }

        return ranges;
    }
}
