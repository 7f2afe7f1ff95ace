package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Site;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Date rule that applies the start time and duration of its start range
 * to every holiday of its site.
 */
public class HolidayContainer extends DateRuleImpl {


    // The site whose holidays are used
    private Site site = null;

    // The starting date range for the seed holiday
    private DateRange startRange = null;

    // When the holiday ends
    private Date endDate = null;

    // Message for a missing or empty test scope, decoded at class load
    private static final String MESSAGE;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        MESSAGE = new String(chars).intern();
    }

    /**
     * The default constructor of a holiday
     */
    public HolidayContainer() {
        setStartRange(new DateRangeImpl());
    }
    
    @Override
	public SortedSet<DateRange> getStartRanges(DateRange testScope) {
        
        // If there is no test scope, we cant go any further
        if(testScope == null || testScope.isEmptyRange()){
            throw new TelviRoInvalidArgumentException(MESSAGE);
        }

        // Set of the ranges we return
        SortedSet<DateRange> rangeSet = new TreeSet<DateRange>();
        
        // Make sure we can get some details
        if(this.getSite() == null){
            return rangeSet;
        }

        // Get all the site holidays of the site!
        Collection<SiteHoliday> holidays = 
            this.getSite().getSiteHolidays();
        
        // Holiday container date range will have the same stuff
        // as all the site holidays for the site 
        DateRange containerRange = new DateRangeImpl(this.getStartRange());

        // check to see if there is a end date specified
        // constrain the scope range
        if(this.getEndDate() != null){
            
            // if the end date of the holiday is before the scpoe of 
            // the test, use that as the new test range
            if(this.getEndDate().before(testScope.getEndDate())){
                containerRange.setEndDate(this.getEndDate());
            }else{
                containerRange.setEndDate(testScope.getEndDate());
            }
        }else{
            
            // go for the full scope
            containerRange.setEndDate(testScope.getEndDate());
        }

        // Now we have to loop through each site holiday given the scope of
        // the test scope.
        for (Iterator<SiteHoliday> iter = holidays.iterator(); iter.hasNext();) {
            SiteHoliday holiday = iter.next();
            SortedSet<DateRange> ranges = holiday.getDateRanges(testScope);
            
            // now we have our dateranges, we need to make sure all of these date
            // ranges are not in conflict with the container range we setup above
            for (Iterator<DateRange> i = ranges.iterator(); i.hasNext();) {
                DateRange range = i.next();

                // Now, we need to adjust all siteholiday ranges to the
                // setting of the holiday container date range
                // the rule is to adjust the start and duration of the daterange
                // to that of the daterange of the container date range.                    
                DateRange adjustedDateRange = new DateRangeImpl(range);

                // Get the calendar for date rolling..
                Calendar cal = Calendar.getInstance(
                    this.getSite().getTimezone().getTimeZone());
                
                cal.setTime(adjustedDateRange.getStartDate());

                // The time of day comes from the container's start range
                Calendar timeCal = Calendar.getInstance(
                    this.getSite().getTimezone().getTimeZone());
                
                timeCal.setTime(this.getStartRange().getStartDate());

                // set the start time of the holiday's date range to be that of 
                // of the container.
                cal.set(Calendar.HOUR_OF_DAY, 
                    timeCal.get(Calendar.HOUR_OF_DAY));
                
                cal.set(Calendar.MINUTE, 
                    timeCal.get(Calendar.MINUTE));
                
                // And now set the updated date to the range
                adjustedDateRange.setStartDate(cal.getTime());
                    
                // set the duration of the holiday to be that of the container
                adjustedDateRange.setDuration(
                    this.getStartRange().getDuration());
                
                // Correct the adjusted range for daylight saving time changes
                DateUtil.getInstance().adjustDateRangeForDST(
                    adjustedDateRange, this.getSite().getTimezone().getTimeZone(),
                        timeCal.get(Calendar.HOUR_OF_DAY),
                        timeCal.get(Calendar.MINUTE));                    

                // so, here we will create the intersection of the two 
                // date ranges.  This is because only date ranges that 
                // are valid for site holiday will actually fall inside the test
                // scope for the holiday container.
                DateRange intersection = 
                    containerRange.intersection(adjustedDateRange);
            
                // Ive got an intersection here, add to the result set
                if(intersection.getStartDate() != null &&
                    intersection.getEndDate() != null &&
                    intersection.getDuration() > 0L){
                    rangeSet.add(new DateRangeImpl(intersection));
                }

            }
        }
        
        return rangeSet;
	}

    /**
     * @see com.mitebex.apex.model.time.DateRule#getDateRanges(com.mitebex.apex.model.time.DateRange)
     */
    @Override
    public SortedSet<DateRange> 
        getDateRanges(DateRange testScope) {

        // Store the scope dates for further cross reference
        Date scopeStartDate = testScope.getStartDate();
        Date scopeEndDate = testScope.getEndDate();
        
        // Now force all our adjusted daterange
        SortedSet<DateRange> dates = getStartRanges(testScope);
        
        // set for the date ranges
        SortedSet<DateRange> rangeSet = new TreeSet<DateRange>();

        for (Iterator<DateRange> iter = dates.iterator(); iter.hasNext();) {
            DateRange rangeFromDate = 
                iter.next();
            
            // new range 
            DateRange baseRange = 
                new DateRangeImpl(rangeFromDate);
            
            // skip empty ranges and ranges outside the scope
            if(rangeFromDate != null &&
                !rangeFromDate.before(scopeStartDate) &&
                !rangeFromDate.after(scopeEndDate) && 
                !rangeFromDate.getStartDate().equals(
                    rangeFromDate.getEndDate())){

                // Range contains the scope start, clip its start
                if(rangeFromDate.inRange(scopeStartDate)){
                    baseRange.setStartDate(scopeStartDate);
                    rangeSet.add(baseRange);
                }

                // Range contains the scope end, clip its end
                if(rangeFromDate.inRange(scopeEndDate)){
                    baseRange.setEndDate(scopeEndDate);
                    rangeSet.add(baseRange);
                }
                
                rangeSet.add(baseRange);                
            }
        }
        
        return rangeSet;
    }

    /**
     * @see com.mitebex.apex.model.time.DateRule#inRange(java.util.Date)
     */
    @Override
    public boolean inRange(Date date) {

        DateRange range = getPreviousOccurrence(date);

        if (range != null && range.inRange(date)) {
            return true;
        }

        return false;
    }

    /**
     * @see com.mitebex.apex.model.time.DateRule#getPreviousOccurrence(java.util.Date)
     */
    @Override
    public DateRange getPreviousOccurrence(Date fromDate) {

        DateRange nextRange = null;

        Date dayBeforeFromDate = new Date(fromDate.getTime() - this.getStartRange().getDuration());
        DateRange testRange = new DateRangeImpl();
        testRange.setStartDate(dayBeforeFromDate);
        testRange.setEndDate(fromDate);

        SortedSet<DateRange> ranges = getStartRanges(testRange);

        for (Iterator<DateRange> iter = ranges.iterator(); iter.hasNext();) {
            DateRange nextRangeCandidate = iter.next();
            Date testFromDate = nextRangeCandidate.getStartDate();

            // For the candidate startdate should be less then the fromDate.
            if (testFromDate.getTime() >= fromDate.getTime())
                continue;
            else {
                if (nextRange == null) {
                    nextRange = nextRangeCandidate;
                } else {
                    // make sure the candidate is the latest previous event so
                    // far.
                    if (nextRange.getStartDate() != null
                            && testFromDate.getTime() > nextRange
                                    .getStartDate().getTime()) {
                        nextRange = nextRangeCandidate;
                    }
                }
            }

        }

        return nextRange;
    }

    /**
     * @see com.mitebex.apex.model.time.DateRule#getNextOccurrence(java.util.Date)
     */
    @Override
    public DateRange getNextOccurrence(Date fromDate) {

        DateRange nextRange = null;

        Date anotherDayAfter = new Date(fromDate.getTime() + this.getStartRange().getDuration());
        DateRange testRange = new DateRangeImpl();
        testRange.setStartDate(fromDate);
        testRange.setEndDate(anotherDayAfter);

        SortedSet<DateRange> ranges = getStartRanges(testRange);

        for (Iterator<DateRange> iter = ranges.iterator(); iter.hasNext();) {
            DateRange nextRangeCandidate = iter.next();
            Date testFromDate = nextRangeCandidate.getStartDate();

            // For the candidate startdate should be greater then the fromDate.
            if (testFromDate.getTime() <= fromDate.getTime())
                continue;
            else {
                if (nextRange == null) {
                    nextRange = nextRangeCandidate;
                } else {
                    // make sure the candidate is the earliest next event so
                    // far.
                    if (nextRange.getStartDate() != null
                            && testFromDate.getTime() < nextRange
                                    .getStartDate().getTime()) {
                        nextRange = nextRangeCandidate;
                    }
                }
            }

        }

        return nextRange;

    }

    /**
     * @see com.mitebex.apex.model.time.DateRule#getFirstOccurrence(java.util.Date)
     */
    @Override
    public DateRange getFirstOccurrence(Date fromDate) {

        DateRange nextRange = null;

        Date anotherDayAfter = new Date(fromDate.getTime() + this.getStartRange().getDuration());
        
        DateRange testRange = new DateRangeImpl();
        testRange.setStartDate(fromDate);
        testRange.setEndDate(anotherDayAfter);

        SortedSet<DateRange> ranges = getStartRanges(testRange);

        for (Iterator<DateRange> iter = ranges.iterator(); iter.hasNext();) {
            DateRange nextRangeCandidate = 
                iter.next();
            Date testFromDate = nextRangeCandidate.getStartDate();

            // For the candidate startdate should not be before the fromDate.
            if (testFromDate.before(fromDate))
                continue;
            else {
                if (nextRange == null) {
                    nextRange = nextRangeCandidate;
                } else {
                    // make sure the candidate is the earliest next event so
                    // far.
                    if (nextRange.getStartDate() != null
                            && testFromDate.compareTo(nextRange.getStartDate()) <= 0) {
                        nextRange = nextRangeCandidate;
                    }
                }
            }
        }

        return nextRange;
    }
    
    public DateRuleType getType() {
	    return DateRuleType.HOLIDAYCONTAINER;
	}
    
    @Override
    public DateRuleType getDateRuleType() {
        return DateRuleType.HOLIDAYCONTAINER;
    }

    protected void setDateRuleType(DateRuleType dateRuleType) {
        if (dateRuleType != DateRuleType.HOLIDAYCONTAINER) {
            throw new TelviRoBadStateArgumentException(logString(LogMessages.INVALID_DATE_PART, new Object[0]));
        }
    }
    
    /**
     * @see com.mitebex.apex.model.equate.BaseObject#registerMyEquates()
     */
    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[] {
            this.getDescription()
            , this.getDateRuleType()
            , this.getStartRange()
        });
    }

    /**
     * @return Returns the startRange.
     */
    public DateRange getStartRange() {
        return startRange;
    }

    /**
     * @param startRange The startRange to set.
     */
    public void setStartRange(DateRange startRange) {
        this.startRange = startRange;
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
	 * @see com.mitebex.apex.model.time.DateRule#isUntilForever()
	 */
	public boolean isUntilForever() {
		if (this.getEndDate() == null) {
			return true;
		}
		return false;
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#isUntilDate()
	 */
	public boolean isUntilDate() {
		if (this.getEndDate() != null) {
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
