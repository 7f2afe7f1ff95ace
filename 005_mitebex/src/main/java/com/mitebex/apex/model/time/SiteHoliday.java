/*
 * A holiday of type SITE bound to a site, whose country and date ranges come from that site's
 * address and time zone.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Site;

import java.util.SortedSet;
import java.util.TreeSet;

public class SiteHoliday extends AbstractHoliday {
	private Site site;

	public SiteHoliday() {
		setType(HolidayType.SITE);
	}
	
	/**
	 * Copies name, date rule, country and organization from the given holiday and keeps it as the
	 * standard holiday; getCountry reads the site instead of the copied country.
	 */
	public SiteHoliday(Holiday h) {
		this();
		setName(h.getName());
		setDateRule(h.getDateRule());
		setCountry(h.getCountry());
		setOrganization(h.getOrganization());
		setStandardHoliday(h);
	}

	/**
	 * @return Returns the site.
	 */
	public Site getSite() {
		return site;
	}

	/**
	 * @param site The site to set.
	 */
	public void setSite(Site site) {
		// A null argument is ignored, so an assigned site cannot be cleared.
		if (site != null) this.site = site;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.time.Holiday#getCountry()
	 */
	@Override
	public Country getCountry() {
		return site.getAddress().getCountry();
	}

	 @Override
	 public SortedSet<DateRange> getDateRanges(DateRange dates) {
		 SortedSet<DateRange> holidayDates = new TreeSet<DateRange>(getCoalescedDateRanges(dates));
		 for (DateRange d: holidayDates) {
			 // Shifts each coalesced range to the site's time zone; getSite() must be set, or this
			 // fails with NullPointerException.
			 d.applyTimeZone(getSite().getTimezone().getTimeZone());
		 }
		 return holidayDates;
	 }

}
