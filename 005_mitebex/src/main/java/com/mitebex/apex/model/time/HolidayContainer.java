package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Site;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Date rule whose occurrences are the holidays of a site, each placed
 * at the time of day and with the duration of the container's start range.
 */
public class HolidayContainer extends DateRuleImpl {

	/**
	 * A null site makes getStartRanges return an empty set, so every query method then finds
	 * nothing.
	 */
	private Site site;
	private DateRange startRange;
    /**
     * Null means no end; isUntilForever and isUntilDate only report whether this is null.
     */
    private Date endDate;

	/**
	 * Leaves site and end date null, so queries return nothing until a site is set.
	 */
	public HolidayContainer() { 
		setStartRange(new DateRangeImpl());
	}

	/**
	 * site must be non-null, since its time zone is read before anything else.
	 */
	public HolidayContainer(
		Site site, 
		int hour, 
		int minute, 
		int durationHour, 
		int durationMinute) {
		
		Calendar cal = Calendar.getInstance(site.getTimezone().getTimeZone());
		// The start range falls on 1 January of the current year in the site's zone; e.g. hour 9,
		// minute 30, duration 2 h 15 min gives 09:30 to 11:45, and 22:00 plus 4 h rolls over to
		// 02:00 on 2 January.
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		Date start = cal.getTime();
		cal.add(Calendar.HOUR_OF_DAY, durationHour);
		cal.add(Calendar.MINUTE, durationMinute);
		Date end = cal.getTime();
		setSite(site);
		setStartRange(new DateRangeImpl(start, end)); 

	}

	/**
	 * For a given date range <code>DateRange</code> object
	 * it retrieves a <code>SortedSet</code> of <code>DateRange</code>
	 * instances, one for each site holiday occurrence within the supplied
	 * <code>DateRange</code>, starting at the time of day of the start range
	 * and lasting its duration, limited by the end date of this rule.
	 * @param dates A <code>DateRange</code> containing the extremities
	 *  of this date range over which we will find the subset <code>DateRange</code> objects
	 * @return A <code>SortedSet</code> of <code>DateRange</code> instances.
	 * @exception TelviRoInvalidArgumentException thrown if a NULL or empty
	 * <code>DateRange</code> is passed
	 */
	@Override
	public SortedSet<DateRange> getStartRanges(final DateRange dates) {
		
		if(dates == null || dates.isEmptyRange()) {
			throw new TelviRoInvalidArgumentException(
				"Cannot get ranges for NULL or empty range"
			);
		}
		
		SortedSet<DateRange> results = new TreeSet<DateRange>();
		// No site yields an empty set rather than an exception.
		if(this.getSite() == null) { return results; }
		
		Collection<SiteHoliday> siteHolidays = this.getSite().getSiteHolidays();
		
		// fullRange keeps the start range's start date, so nothing earlier than that date survives
		// the intersection below.
		DateRange fullRange = new DateRangeImpl(getStartRange());
		
		// The end is the earlier of this rule's end date and the requested end; e.g. a rule ending
		// on day 10 with a request ending on day 20 gives day 10.
		if(getEndDate() != null) {
			if(getEndDate().before(dates.getEndDate())) {
				fullRange.setEndDate(getEndDate());
			} else {
				fullRange.setEndDate(dates.getEndDate());
			}
		} else {
			fullRange.setEndDate(dates.getEndDate());
		}
		
		// Supplies only the hour and minute applied to each holiday below.
		Calendar rangeCal = Calendar.getInstance(this.getSite().getTimezone().getTimeZone());
		rangeCal.setTime(getStartRange().getStartDate());
		
		for(SiteHoliday holiday : siteHolidays) {
			// Holidays are queried over the full requested range; clipping to fullRange happens at
			// the intersection.
			for(DateRange holidayRange : holiday.getDateRanges(dates)) {
				
				// 1) the time portion of the start date needs to be
				// replaced by the one for the start range -> rangeCal
				
				// 2) Then the ending date is computed from the start date + duration.
				DateRange adjustedHoliday = new DateRangeImpl(holidayRange);
				// Built in the site's zone so hour and minute replace local wall-clock time;
				// seconds and milliseconds of the holiday start stay as they were.
				Calendar cal = Calendar.getInstance(this.getSite().getTimezone().getTimeZone());
				cal.setTime(adjustedHoliday.getStartDate());
				cal.set(Calendar.HOUR_OF_DAY, rangeCal.get(Calendar.HOUR_OF_DAY));
				cal.set(Calendar.MINUTE, rangeCal.get(Calendar.MINUTE));
				adjustedHoliday.setStartDate(cal.getTime());
				// Set after the start so the end becomes the new start plus the start range's
				// duration.
				adjustedHoliday.setDuration(getStartRange().getDuration());
				
				// 3) Adjust the site holiday start and end times for daylight savings
				DateUtil.getInstance()
					.adjustDateRangeForDST(adjustedHoliday, 
						this.getSite().getTimezone().getTimeZone(), 
						rangeCal.get(Calendar.HOUR_OF_DAY), 
						rangeCal.get(Calendar.MINUTE));
				
				// Finally, compute the intersection of the holiday range with the
				// allowed range of this rule
                DateRange intersection = fullRange.intersection(adjustedHoliday);
                
                // only keep non-empty intersections
                if(   intersection.getStartDate() != null 
                   && intersection.getEndDate() != null
                   && intersection.getDuration() > 0) {
                
                	// Results go into a TreeSet, so ranges that DateRange's ordering treats as
                	// equal, such as two holidays on the same day, collapse into one entry.
                	results.add(new DateRangeImpl(intersection));
                
                }
                
			}
		}		
	
		return results;
		
	}

	/**
	 * For a given date range <code>DateRange</code> object
	 * it retrieves a <code>SortedSet</code> of <code>DateRange</code>
	 * instances, for which the start and end date is the 
	 * time when <code>DateRule</code> is true for the duration
	 * of the <code>DateRange</code>.
	 * @param dates A <code>DateRange</code> containing the extremities
	 * of this date range over which we will find the subset <code>DateRange</code> objects
	 * @return A <code>SortedSet</code> of <code>DateRange</code> instances.
	 * @exception TelviRoInvalidArgumentException thrown if an empty
	 * <code>DateRange</code> is passed
	 */
	@Override
	public SortedSet<DateRange> getDateRanges(final DateRange dates) {

		// dates must be non-null here; it is read before getStartRanges checks it.
		Date start = dates.getStartDate();
		Date end = dates.getEndDate();

		SortedSet<DateRange> results 
            = getStartRanges(dates);

		SortedSet<DateRange> filtered = new TreeSet<DateRange>();
		
		// Ranges wholly before start or after end, and zero-length ones, are dropped; the rest are
		// clipped to the requested bounds.
		for(DateRange range: results) {
			DateRange truncatedRange = new DateRangeImpl(range);
			
			if( range == null) {
				continue;
			} else if( range.before(start)  ) {
				continue;
			} else if( range.after(end) ) {
				continue;
			} else if(range.getStartDate().equals(range.getEndDate())) {
				continue;
			} else if(range.inRange(start)) {
			    truncatedRange.setStartDate(start);
			    filtered.add(truncatedRange);
			}
			if(range.inRange(end)) {
			    truncatedRange.setEndDate(end);
                filtered.add(truncatedRange);
            }
			filtered.add(truncatedRange);
		}
		
		return filtered;

		
	}
	
	/**
	 * @param checkDate The Date to check whether it is in range or not.
	 * @return A boolean which is true if checkDate is in range, false if it is not.
	 */
	@Override
	public boolean inRange(final Date checkDate) {
	    
	    // An occurrence starting exactly at checkDate is not returned by getPreviousOccurrence, so
	    // it does not count here.
	    DateRange prev = getPreviousOccurrence(checkDate);
	    if(prev != null && prev.inRange(checkDate)) {
	        return true;
	    }
	    return false;
	    
	}

	/**
	 * Returns the latest holiday range starting before the supplied date,
	 * searching back by one duration of the start range.
	 * @param targetDate The Date to get the previous date range with
	 * respect to.
	 * @return A DateRange representing the previous occurrence, or null.
	 */
	@Override
	public DateRange getPreviousOccurrence(final Date targetDate) {

		long targetMillis = targetDate.getTime();
		// The window reaches back one start-range duration; e.g. target 12:00 with a 2 h duration
		// searches 10:00 to 12:00.
		long recurMillis = this.getStartRange().getDuration();

		Date d = new Date( (targetMillis - recurMillis) );

		DateRange range = new DateRangeImpl();
		range.setStartDate(d);
		range.setEndDate(targetDate);

		SortedSet<DateRange> results =
			this.getStartRanges(
				range
			);

		DateRange right = null;

		// The latest start is chosen by comparison, not by the set's iteration order.
		for(DateRange current : results) {
			d = current.getStartDate();

			if (d.getTime() >= targetDate.getTime() /* timeframe is/after targetDate */ ) { 
				continue; /* look at next timeframe */
			}

			if (right == null) { /* first iteration through loop */
				right = current;
				continue;
			}
			/* keep the latest start before targetDate */
			if ((right.getStartDate() != null) &&
				(d.getTime() > right.getStartDate().getTime())) {

				right = current;
			}
		}

		return right;

	}
	
	/**
	 * Returns the earliest holiday range starting after the supplied date,
	 * searching forward by one duration of the start range.
	 * @param targetDate The Date to get the next date range with
	 * respect to.
	 * @return A DateRange representing the next occurrence, or null.
	 */
	@Override
	public DateRange getNextOccurrence(final Date targetDate) {
			
		long targetMillis = targetDate.getTime();
		// The window reaches forward one start-range duration from targetDate; starts equal to
		// targetDate are skipped below.
		long recurMillis = this.getStartRange().getDuration();

		Date d = new Date( (targetMillis + recurMillis) );

		DateRange range = new DateRangeImpl();
		range.setStartDate(targetDate);
		range.setEndDate(d);

		SortedSet<DateRange> results =
			this.getStartRanges(
				range
			);

		DateRange right = null;

		for(DateRange current : results) {
			d = current.getStartDate();

			if (d.getTime() <= targetDate.getTime()) { 
				continue; /* look at next timeframe */
			}

			if (right == null) { /* first iteration through loop */
				right = current;
				continue;
			}
			/* keep the earliest start after targetDate */
			if ((right.getStartDate() != null) &&
				(d.getTime() < right.getStartDate().getTime())) {

				right = current;
			}
		}

		return right;

	}
	

	/**
	 * Returns the first occurrence of the date range AFTER or ON the
	 * supplied date.
	 * @param targetDate The Date to get the next date range after with
	 * respect to.
	 * @return A DateRange representing the first occurrence on or after
	 * the supplied date, or null.
	 */
	@Override
	public DateRange getFirstOccurrence(final Date targetDate) {
	
		long targetMillis = targetDate.getTime();
		long recurMillis = this.getStartRange().getDuration();

		Date d = new Date( (targetMillis + recurMillis) );

		DateRange range = new DateRangeImpl();
		range.setStartDate(targetDate);
		range.setEndDate(d);

		SortedSet<DateRange> results =
			this.getStartRanges(
				range
			);

		DateRange right = null;

		for(DateRange current : results) {
			d = current.getStartDate();

			// Unlike getNextOccurrence, a start equal to targetDate is kept.
			if (d.before(targetDate)) { 
				continue; /* look at next timeframe */
			}

			if (right == null) { /* first iteration through loop */
				right = current;
				continue;
			}
			/* keep the earliest start on or after targetDate */
			if ((right.getStartDate() != null) &&
				(d.compareTo(right.getStartDate()) <= 0)) {

				right = current;
			}
		}

		return right;		

	}

    /**
     * Returns the same value as getDateRuleType.
     */
    public DateRuleType getType_2() { return DateRuleType.HOLIDAYCONTAINER; }
    
    /**
     * @return A DateRuleType object for this instance.
     */
    @Override
    public DateRuleType getDateRuleType() { 
        return DateRuleType.HOLIDAYCONTAINER;
    }
    
    /**
     * Only accepts the holiday container type.
     * 
     * @param dateRuleType The DateRuleType to set the type of this DateRule to.
     */
    protected void setDateRuleType(DateRuleType dateRuleType) {
        // Any other type throws; HOLIDAYCONTAINER is accepted but nothing is stored, since
        // getDateRuleType returns a constant.
        if(dateRuleType != DateRuleType.HOLIDAYCONTAINER) {
            throw new TelviRoBadStateArgumentException(
            		logString(
            				LogMessages.INVALID_DATE_PART
            		));
        }
    }
    
    /**
      * {@inheritDoc} *
      */
    @Override
	public List<Object> registerMyEquates() {
		// Site and end date are not in this list.
		return createEquatesList(new Object[] { getDescription(),
												getDateRuleType(),
												getStartRange() });
	}
	
	public DateRange getStartRange() {
		return startRange;
	}

	public void setStartRange(DateRange dateRange) {
		this.startRange = dateRange;
	}
	

	/**
	 * @return Returns the endDate.
	 */
	public Date getEndDate() {
		return endDate;
	}


	/**
	 * @param endDate The endDate to set.
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Return true if this is a forever sentinel
	 * @return boolean
	 */
	public boolean isUntilForever() {
		// A null end date means occurrences are bounded only by the requested range.
		if(getEndDate() == null) {
			return true;
		}
		return false;
	}
	/**
	 * Return true it is an end date (and not infinity)
	 * @return boolean
	 */
	public boolean isUntilDate() {
		if(getEndDate() != null) {
			return true;
		}
		return false;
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
		this.site = site;
	}

}
