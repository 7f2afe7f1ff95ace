/*
 * Sorts site holidays into three SOAP lists: one-time holidays defined by date ranges,
 * day-of-month holidays whose repeating pattern lists no weekdays, and day-of-week holidays whose
 * pattern does. When a date range is given, a holiday is kept only if it has at least one start in
 * that range; without a range every holiday is kept. The no-argument constructor creates three
 * empty lists instead.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRuleType;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.SiteHoliday;

import java.util.ArrayList;
import java.util.Collection;

public class SoapActiveHolidays {
    SoapDayOfMonthHolidayList dayOfMonthHolidayList;
	SoapDayOfWeekHolidayList dayOfWeekHolidayList;
	SoapOneTimeHolidayList oneTimeHolidayList;
	
	public SoapActiveHolidays() {
		dayOfMonthHolidayList = new SoapDayOfMonthHolidayList();
		dayOfWeekHolidayList = new SoapDayOfWeekHolidayList();
		oneTimeHolidayList = new SoapOneTimeHolidayList();
	}
	
	public SoapActiveHolidays(Collection<SiteHoliday> siteHolidays, DateRange dateRange) {
		RepeatingPattern rp;
		Collection<SiteHoliday> dom = new ArrayList<SiteHoliday>();
		Collection<SiteHoliday> dow = new ArrayList<SiteHoliday>();
		Collection<SiteHoliday> ot = new ArrayList<SiteHoliday>();
		// The collection must not be null, since it is iterated directly, and each output list
		// keeps the input order.
		for(SiteHoliday siteHoliday : siteHolidays){
			if (dateRange != null){
				if(siteHoliday.getDateRuleType().equals(DateRuleType.RANGES)) {
					if(!siteHoliday.getStartRanges(dateRange).isEmpty()) {
						ot.add(siteHoliday);
					}
				} else {
					// Any rule type other than RANGES is cast to RepeatingPattern, so such a
					// holiday's date rule must be one or the cast throws.
					rp = (RepeatingPattern) siteHoliday.getDateRule();
					// An empty weekday string sends the holiday to the day-of-month list, and a
					// non-empty one sends it to the day-of-week list.
					if (rp.getStringDayList().length() == 0) {
						if(!siteHoliday.getStartRanges(dateRange).isEmpty()) {
							dom.add(siteHoliday);
						}
					} else {
						if(!siteHoliday.getStartRanges(dateRange).isEmpty()) {
							dow.add(siteHoliday);
						}
					}
				}
			} else {
				// With no range the same classification is applied to every holiday, without any
				// filtering.
				if(siteHoliday.getDateRuleType().equals(DateRuleType.RANGES)) {
					ot.add(siteHoliday);
				} else {
					rp = (RepeatingPattern) siteHoliday.getDateRule();
					if (rp.getStringDayList().length() == 0) {
						dom.add(siteHoliday);
					} else {
						dow.add(siteHoliday);
					}
				}
			}
		}
		// Each list object is built even when its collection is empty.
		dayOfMonthHolidayList = new SoapDayOfMonthHolidayList(dom);
		dayOfWeekHolidayList = new SoapDayOfWeekHolidayList(dow);
		oneTimeHolidayList = new SoapOneTimeHolidayList(ot);
	}


	public SoapDayOfMonthHolidayList getDayOfMonthHolidayList() {
		return dayOfMonthHolidayList;
	}

	public void setDayOfMonthHolidayList(SoapDayOfMonthHolidayList dayOfMonthHolidayList) {
		this.dayOfMonthHolidayList = dayOfMonthHolidayList;
	}

	public SoapDayOfWeekHolidayList getDayOfWeekHolidayList() {
		return dayOfWeekHolidayList;
	}

	public void setDayOfWeekHolidayList(SoapDayOfWeekHolidayList dayOfWeekHolidayList) {
		this.dayOfWeekHolidayList = dayOfWeekHolidayList;
	}

	public SoapOneTimeHolidayList getOneTimeHolidayList() {
		return oneTimeHolidayList;
	}

	public void setOneTimeHolidayList(SoapOneTimeHolidayList oneTimeHolidayList) {
		this.oneTimeHolidayList = oneTimeHolidayList;
	}
	
}
