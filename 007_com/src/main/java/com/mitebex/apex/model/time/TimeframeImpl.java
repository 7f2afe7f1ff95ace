package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import java.util.Comparator;

public abstract class TimeframeImpl extends TelviRoModelObject implements Timeframe

{

	protected final DateRangeNormalizer normalizer = DateRangeNormalizerImpl.getInstance();
	private long id;
	private String name;
	private OrgTimeZone timeZone;
	private DateRange dateRange;
	private DateRuleContainer rules;

	// cache of period date ranges; a WeakHashMap lets the memory be freed when it's needed
	private WeakHashMap<DateRange, SortedSet<DateRange>> cachedPeriodDateRanges;
	public long getId() {
		return id;
	}

	public void setId(long id){
		this.id = id;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		checkLength( STRINGS[5], name, null, 100);
		checkRegex(STRINGS[5], name,STRINGS[4]);
		this.name = name;
	}

	public OrgTimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(OrgTimeZone timeZone){
		this.timeZone = timeZone;
		cachedPeriodDateRanges = null;
	}
	
	/**
	 * Changes the time zone of this timeframe and of all of its rules.
	 *  
	 * @param timeZone the new time zone
	 */
	public void changeTimeZone(OrgTimeZone timeZone){
		this.timeZone = timeZone;
		cachedPeriodDateRanges = null;
		getRules().setTimeZone(timeZone.getTimeZone());
	}
	
	public DateRuleContainer getRules() {
		if (rules==null)
			rules=new DateRuleContainer();
		return rules;
	}

	public void setRules(DateRuleContainer rules) {
		this.rules = rules;
		cachedPeriodDateRanges = null;
	}

	public DateRange getDateRange(){
		if (dateRange==null){
			dateRange = new DateRangeImpl();
		}
		return this.dateRange;
	}

	public void setDateRange(DateRange dateRange) {
		this.dateRange=dateRange;
	}

	public Set<DateRule> getIncludedRules() {
		return getRules().getInclusiveRules();
	}

	public void setIncludedRules(Set<DateRule> set) {
		// copy the contents of the set into a TreeSet so the rules are kept ordered
		TreeSet<DateRule> coll = new TreeSet<DateRule>(set);
		getRules().setInclusiveRules(coll);
		cachedPeriodDateRanges = null;
	}

	// clear all the date rule references within this timeframe
	public void purgeIncludedRules() {
		cachedPeriodDateRanges = null;
		if (getIncludedRules() != null) {
			for (Iterator<DateRule> iter = getIncludedRules().iterator(); iter.hasNext(); ) {
				iter.next();
				iter.remove();
			}
		}
	}

	// clear all the date rule references within this timeframe
	public void purgeExcludedRules() {
		cachedPeriodDateRanges = null;
		if (getExcludedRules() != null) {
			for (Iterator<DateRule> iter = getExcludedRules().iterator(); iter.hasNext(); ) {
				iter.next();
				iter.remove();
			}
		}
	}

	public void addIncludeRule(DateRule rule) {
		getRules().addInclusiveRule(rule);
		cachedPeriodDateRanges = null;
	}

	public void removeIncludeRule(DateRule rule) {
		getRules().removeInclusiveRule(rule);
		cachedPeriodDateRanges = null;
	}
	
	public boolean hasInclusiveRule(DateRule rule){
		return getRules().hasInclusiveRule(rule);
	}
	
	public boolean hasInclusiveRuleById(long ruleId){
		return getRules().hasInclusiveRuleById(ruleId);
	}

	public Set<DateRule> getExcludedRules() {
		return getRules().getExclusiveRules();
	}

	public void setExcludedRules(Set<DateRule> set) {
		// copy the contents of the set into a TreeSet so the rules are kept ordered
		TreeSet<DateRule> coll = new TreeSet<DateRule>(set);
		getRules().setExclusiveRules(coll);
		cachedPeriodDateRanges = null;
	}

	public void addExcludeRule(DateRule rule) {
		getRules().addExclusiveRule(rule);
		cachedPeriodDateRanges = null;
	}

	public void removeExcludeRule(DateRule rule) {
		getRules().removeExclusiveRule(rule);
		cachedPeriodDateRanges = null;
	}
	
	public boolean hasExclusiveRule(DateRule rule){
		return getRules().hasExclusiveRule(rule);
	}
	
	public boolean hasExclusiveRuleById(long ruleId){
		return getRules().hasExclusiveRuleById(ruleId);
	}

	public void addExcludeDateRange(DateRange dateRange) {
		cachedPeriodDateRanges = null;
		boolean found = false;
		// add the range to every existing date range collection among the exclusive rules,
		// and create a new collection only if there is none
		for (DateRule rule : getExcludedRules()) {
			if (rule instanceof DateRangeCollection) {
				((DateRangeCollection) rule).addDateRange(dateRange);
				found = true;
			}
		}
		
		if (!found) {
			DateRangeCollection coll = new DateRangeCollection();
			coll.addDateRange(dateRange);
			addExcludeRule(coll);
		}
	}
	
	public Date getStartDate() {
		return getDateRange().getStartDate();
	}

	/**
	 * Gets the start hour (hours since the epoch) for this timeframe.
	 */
	public long getStartDateHour() {
		return getStartDate().getTime() / (60 * 60 * 1000);
	}
	
	public void setStartDate(Date startDate) {
		getDateRange().setStartDate(startDate);
	}

	public Date getEndDate() {
		return getDateRange().getEndDate();
	}
	
	/**
	 * Gets the end hour (hours since the epoch) for this timeframe.
	 */
	public long getEndDateHour() {
		return getEndDate().getTime() / (60 * 60 * 1000);
	}

	public void setEndDate(Date endDate) {
		getDateRange().setEndDate(endDate);
	}

	public long getDuration() {
		return getEndDate().getTime() - getStartDate().getTime();
	}

	public long getDurationHours() {
		return getDuration() / 1000 / 60 / 60;
	}

	public SortedSet<DateRange> getDateRanges(Date fromDate, Date toDate) {
		DateRange range = new DateRangeImpl();
		range.setStartDate(fromDate);
		range.setEndDate(toDate);
		return getRules().getDateRanges(range);
	}

	/* ----------------------------- additional scheduler helper methods ----------------------------------------- */
	
	/**
	 * returns a timeframe for exactly 1 month, the month of the passed in date

	 * @param date date which specifies the month to return 
	 * @return a new timeframe for the month of date
	 */
	public TimeframeImpl getTimeframeForMonthOf (Date date) {
		return getTimeframeForMonthOf (date, getTimeZone().getTimeZone());
	}

	/**
	 * 
	 * @param date date which specifies the month to return 
	 * @param timeZone the time zone in which the month is determined
	 * @return a new timeframe for the month of date
	 */
	public TimeframeImpl getTimeframeForMonthOf (Date date, TimeZone timeZone) {
		if (date == null)
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATE_SER, new Object[0]));
		
		Calendar cal = Calendar.getInstance();  
		cal.setTimeZone(timeZone);
		cal.setTime(date);	
		int numDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		Calendar startDate = (Calendar) cal.clone();
		// set range to first day of this month 
		startDate.set(Calendar.DAY_OF_MONTH, 1);
		// and set time to 12am 
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		startDate.set(Calendar.MILLISECOND, 0);
		
		Calendar endDate = (Calendar) cal.clone();
		// move to the last day of the month, then to the day after it
		endDate.set(Calendar.DAY_OF_MONTH, numDaysInMonth);
		endDate.add(Calendar.DAY_OF_MONTH, 1);
		// end range is midnight at the start of the next month
		endDate.set(Calendar.HOUR_OF_DAY, 0);
		endDate.set(Calendar.MINUTE, 0);
		endDate.set(Calendar.SECOND, 0);
		endDate.set(Calendar.MILLISECOND, 0);
		
		return getTimeframeForRange(startDate.getTime(), endDate.getTime());
	}

	/**
	 * returns a timeframe for exactly 1 week, starting on the calendar's first day of the week
	 * @param date date which specifies the week to return 
	 * @return a new timeframe for the week of date
	 */
	public TimeframeImpl getTimeframeForWeekOf (Date date) {		
		return getTimeframeForWeekOf (date, getTimeZone().getTimeZone());		
	}
	/**
	 * returns a timeframe for exactly 1 week, starting on the calendar's first day of the week
	 * @param date date which specifies the week to return
	 * @param timeZone the time zone in which the week is determined
	 * @return a new timeframe for the week of date
	 */
	public TimeframeImpl getTimeframeForWeekOf (Date date, TimeZone timeZone) {		
		if (date == null)
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATE_SER, new Object[0]));
		
		Calendar cal = Calendar.getInstance();  
		cal.setTimeZone(timeZone);
		cal.setTime(date);

		int firstDayOfWeek = cal.getFirstDayOfWeek();
		int lastDayOfWeek = firstDayOfWeek + 6;
		
		Calendar startDate = (Calendar) cal.clone();
		startDate.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		startDate.set(Calendar.MILLISECOND, 0);
		
		Calendar endDate = (Calendar) cal.clone();
		endDate.set(Calendar.DAY_OF_WEEK, lastDayOfWeek);
		
		// end range is midnight of the day after the last day of the week
		endDate.add(Calendar.DAY_OF_WEEK, 1);
		endDate.set(Calendar.HOUR_OF_DAY, 0);
		endDate.set(Calendar.MINUTE, 0);
		endDate.set(Calendar.SECOND, 0);
		endDate.set(Calendar.MILLISECOND, 0);
		
		return getTimeframeForRange(startDate.getTime(), endDate.getTime());
	}

	/**
	 * returns a timeframe for exactly 1 day from beginning to end,
	 * or null if this timeframe has no shift on that day
	 * @param date date which specifies the day to return
	 * @return a new timeframe for the day of date
	 */
	public TimeframeImpl getTimeframeForDayOf (Date date) {		
		return getTimeframeForDayOf (date, getTimeZone().getTimeZone());
	}
	
	/**
	 * returns a timeframe for exactly 1 day from beginning to end,
	 * or null if this timeframe has no shift on that day
	 * @param date date which specifies the day to return
	 * @param timeZone the time zone in which the day is determined
	 * @return a new timeframe for the day of date
	 */
	public TimeframeImpl getTimeframeForDayOf (Date date, TimeZone timeZone) {		
		if (date == null)
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATE_SER, new Object[0]));
		
		Calendar startDate = Calendar.getInstance();
		startDate.setTimeZone(timeZone);
		startDate.setTime(date);

		// move the range to 12:00am
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		startDate.set(Calendar.MILLISECOND, 0);
		
		Calendar endDate = (Calendar) startDate.clone();		
		endDate.add(Calendar.DAY_OF_MONTH, 1); // end date is midnight the next day
		
		if (!hasShiftInRange(startDate.getTime(), endDate.getTime()))
			return null;
				
		return getTimeframeForRange(startDate.getTime(), endDate.getTime());
	}
	
	/**
	 * @param date the day to check
	 * @return if this timeframe has any shift for date
	 */
	public boolean hasShiftOnDayOf (Date date) {
		if (date == null)
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATE_SER, new Object[0]));
		
		// true if at least 1 shift exists on the day of date
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(date);
		// move the range to 12:00am
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		startDate.set(Calendar.MILLISECOND, 0);
		
		Calendar endDate = (Calendar) startDate.clone();	
		endDate.add(Calendar.DAY_OF_MONTH, 1); // end date is midnight the next day
		return hasShiftInRange(startDate.getTime(), endDate.getTime());
	}

	protected abstract TimeframeImpl getTimeframeForRange(Date startDate, Date endDate);

	/**
	 * @param startDate consider date in GMT
	 * @param endDate consider date in GMT
	 * @return true if there are scheduled shifts in this range
	 */
	public boolean hasShiftInRange(Date startDate, Date endDate) {
		return getRules().hasShiftInRange(startDate, endDate);
	}

	/* ----------------------------- additional schedule helper methods ----------------------------------------- */
	
	/**
	 * @param dateGMT consider date in GMT
	 * @return true if dateGMT is included in this timeframe
	 */	
	public boolean inSchedule(Date dateGMT) {
		return getRules().inRange(dateGMT);
	}
	
	/**
	 * 
	 * @param date Returns the next shift at or after date
	 * @return next shift or null if none          
	 */
	public DateRange getNextShift(Date date){
		return getRules().getNextOccurrence(date);
	}

	public DateRange getFirstShift(Date date) {
		DateRange interestRange = new DateRangeImpl(); // zero length range at date, will NOT be returned 
		interestRange.setStartDate(date);
		interestRange.setEndDate(date);
		
		// find out if there is a leftover first rule
		DateRange dateRange = getRules().getPreviousOccurrence(date);
		
		// use the previous occurrence only if date lies within it and it is not adjacent to date
		if (dateRange!=null && dateRange.inRange(date) && !dateRange.adjacent(interestRange)) {
			return dateRange;
		}
		else {
			return getRules().getFirstOccurrence(date);
		}
	}

	/**
	 * @param dateGMT consider date in GMT
	 * @return the date that the next active timeframe occurs at, this is the next startRange 
	 */
	public Date getNextActiveTimeframe(Date dateGMT) {
		DateRange occurrence = getRules().getNextOccurrence(dateGMT);

		if (occurrence == null)
			return null;

		return occurrence.getStartDate();
	}

	/**
	 * @param dateGMT consider date in GMT
	 * @return the date that the timeframe occurred before dateGMT 
	 */
	public Date getPreviousActiveTimeframe(Date dateGMT) {
		DateRange occurrence = getRules().getPreviousOccurrence(dateGMT);

		if (occurrence == null)
			return null;

		return occurrence.getStartDate();
	}

	/**
	 * @param dateGMT use date in GMT
	 * @return the end date of the previous occurrence, or null if there is none 
	 */
	public Date getEndOfCurrentTimeframe(Date dateGMT){
		// get the rule data for the rules contained within this timeframe
		DateRuleContainer rules = getRules();
		if(rules.getSize() == 0){
			return null;
		}
		DateRange prev = rules.getPreviousOccurrence(dateGMT);
		if (prev == null){
			return null;
		}
		return prev.getEndDate();

	}  

	
	
	
	/**
	 * @param dateGMT use date in GMT
	 * @return true of this date is within the time period that we are supposed to be active
	 */
	public boolean isActive(Date dateGMT){
		
		if(getRules().getSize() == 0){
			return true;
			
		}
		
		return getRules().inRange(dateGMT);
	}
	
/**
 *  find the date ranges that match the inclusive date rules of
 * this timeframe within its period
 * 
 * @return a sorted set of date ranges, built day by day and trimmed to the period
 */
public SortedSet<DateRange> getPeriodDateRanges() {
	DateRange rp = getDateRange();
    SortedSet<DateRange> dateRanges;
      
    //ensure valid in range
    if (rp == null || rp.isEmptyRange()){
    	throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_PEROID, new Object[0]));
    }

	dateRanges = getCachedPeriodDateRanges().get(rp);
	    	
	if(dateRanges != null){
		if (logger.isDebugEnabled()){
			logger.debug(STRINGS[3] + getId() +STRINGS[0] + rp.getStartDate().toString()+STRINGS[2]+ rp.getEndDate().toString());     			
		}

		SortedSet<DateRange> dailyDateRanges = new TreeSet<DateRange>();
		
		for (DateRange d : dateRanges){
			//daterange is a mutable object, so return a copy not the internal representation
			dailyDateRanges.add(new DateRangeImpl(d));
		}
		return dailyDateRanges;
	}
	
	dateRanges = new TreeSet<DateRange>();

	// break apart on day by day boundaries
	// and add the start ranges of the rules for each day
	List <DateRange> listRanges = splitSchedulePeriodByDay();

	for (DateRange dr : listRanges) {
		//Note: getStartRanges returns a sorted set
		dateRanges = normalizer.addDateRanges(dateRanges, getRules().getStartRanges(dr));
	}

	// iterate over a copy, since ranges are replaced in dateRanges
	for (DateRange drp : new TreeSet<DateRange>(dateRanges)) {
		// limit the date range to the bounds of the period
		Date limitStartTime = drp.getStartDate();
		if (limitStartTime.before(rp.getStartDate()))
			limitStartTime= rp.getStartDate();
		
		Date limitEndTime = drp.getEndDate();
		if (limitEndTime.after(rp.getEndDate()))
			limitEndTime= rp.getEndDate();
		
		// replace a range that doesn't match the rules within the limited bounds
		SortedSet<DateRange> checks = getDateRanges(limitStartTime, limitEndTime);
		
		if (!checks.contains(drp)) {
			dateRanges.remove(drp);
			dateRanges.addAll(checks);
		}
	}
	addCachedPeriodDateRanges(rp, dateRanges);
	if (logger.isDebugEnabled())
		logger.debug(STRINGS[3] + getId() +STRINGS[1]+ rp.getStartDate().toString()+STRINGS[2]+ rp.getEndDate().toString());
	
	return dateRanges;
}

/**
* find the date ranges that match the date rules of this timeframe
* within the limiting range
* 
* @return a sorted set of date ranges, cached per limiting range
*/
private SortedSet<DateRange> getDateRanges(DateRange rangeToLimitTo) {
	
	SortedSet<DateRange> dr;
	
	//ensure valid in range
    if (rangeToLimitTo == null || rangeToLimitTo.isEmptyRange()){
    	throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_PEROID, new Object[0]));
    }

	dr = getCachedPeriodDateRanges().get(rangeToLimitTo);
	
	if(dr != null){
		if (logger.isDebugEnabled())
			logger.debug(STRINGS[3] + getId() + STRINGS[0] + 
					rangeToLimitTo.getStartDate().toString() + STRINGS[2] + rangeToLimitTo.getEndDate().toString());     			
		return dr;
	}
	
	dr = getDateRanges(rangeToLimitTo.getStartDate(), rangeToLimitTo.getEndDate());

	
	addCachedPeriodDateRanges(rangeToLimitTo,dr);
	if (logger.isDebugEnabled())
		logger.debug(STRINGS[3] + getId() +STRINGS[1]+ rangeToLimitTo.getStartDate().toString()+STRINGS[2]+ rangeToLimitTo.getEndDate().toString());
	return dr;
}       	



private List<DateRange> splitSchedulePeriodByDay() {
	List <DateRange> listRanges = new ArrayList<DateRange>();

	DateRange rp = getDateRange();
	
	if (rp == null || rp.isEmptyRange()){
		return listRanges;
	}    	
	Calendar dayEnum = Calendar.getInstance();
	dayEnum.setTimeZone(getTimeZone().getTimeZone());
	dayEnum.setTime(rp.getStartDate());

	Calendar endCal = (Calendar) dayEnum.clone();
	endCal.setTime(rp.getEndDate());

	// for each day between 2 dates
	while (dayEnum.before(endCal)) {
    	//get range piece
    	Date startRange = dayEnum.getTime();

    	//increase day
    	dayEnum.add(Calendar.DAY_OF_MONTH, 1);

    	Date endRange = dayEnum.getTime();
    	
    	// keep only days with shifts, trimmed to the end of the period
    	if (hasShiftInRange(startRange, endRange)){
			DateRange newRange = new DateRangeImpl();
    		newRange.setStartDate(startRange);
    		newRange.setEndDate(endRange);

    		if (endRange.after(rp.getEndDate())){
    			newRange.setEndDate(rp.getEndDate());
    		}
    		listRanges.add(newRange);
    	}
	}
    
	return listRanges;
	
}

protected SortedSet<DateRange> getDailyPeriodDateRanges(){
		DateRange rp = getDateRange();

		if (rp == null || rp.isEmptyRange()){
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_PEROID, new Object[0]));
		}

		SortedSet<DateRange> dailyDateRanges = new TreeSet<DateRange>();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(rp.getStartDate());
		
		//we should always start at 12am on a date
		
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		Date endRange = rp.getStartDate();
		do {
		
			Date startRange = endRange;
			
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			endRange = calendar.getTime();
			
			if(endRange.after(rp.getEndDate())){
				endRange = rp.getEndDate();
			}
			
			dailyDateRanges.addAll(getDateRanges(startRange, endRange));
			
		
		}while(endRange.before(rp.getEndDate()));
		
		return dailyDateRanges;
}

/**
 * Returns the period date ranges of the timeframe together with the gaps between them
 * 
 * Gap date ranges are marked with setIsGapRange(true)
 */
public SortedSet<DateRange> getPeriodDateRangesWithGaps(){
	
	return getDateRangesWithGaps(getPeriodDateRanges());
}

/**
 * Returns the daily period date ranges of the timeframe together with the gaps between them
 * 
 * Gap date ranges are marked with setIsGapRange(true)
 */
public SortedSet<DateRange> getDailyPeriodDateRangesWithGaps(){
	
	return getDateRangesWithGaps(getDailyPeriodDateRanges());
}

/**
 * Returns copies of the given date ranges together with the gaps between them
 * within the period of this timeframe
 * 
 * Gap date ranges are marked with setIsGapRange(true)
 */
public SortedSet<DateRange> getDateRangesWithGaps(SortedSet<DateRange> dateRangesWithoutGaps){

	SortedSet<DateRange> dateRangesWithGaps = new TreeSet<DateRange>();

	//Then create gap ranges using the period date range
	Date previousDateRangeEnd = getDateRange().getStartDate();
	
	for(DateRange dateRange : dateRangesWithoutGaps){
		DateRange currentDateRange = new DateRangeImpl(dateRange);
		
		DateRange gapDateRange = new DateRangeImpl();
		gapDateRange.setStartDate(previousDateRangeEnd);
		gapDateRange.setEndDate(currentDateRange.getStartDate());
		
		if(!gapDateRange.getStartDate().equals(gapDateRange.getEndDate())){
			gapDateRange.setIsGapRange(true);
			dateRangesWithGaps.add(gapDateRange);
		}
		
		//trim a range that extends past the end of the period
		if(currentDateRange.getEndDate().after(getDateRange().getEndDate())){
			currentDateRange.setEndDate(getDateRange().getEndDate());
		}
		
		dateRangesWithGaps.add(currentDateRange);
		
		previousDateRangeEnd = currentDateRange.getEndDate();
	}
	
	if (previousDateRangeEnd.before(getDateRange().getEndDate())){
		DateRange aGapRange = new DateRangeImpl();
		aGapRange.setStartDate(previousDateRangeEnd);
		aGapRange.setEndDate(getDateRange().getEndDate());
		aGapRange.setIsGapRange(true);
		dateRangesWithGaps.add(aGapRange);
	}
	
	return dateRangesWithGaps;
}

public boolean hasExclusiveDateRange(DateRange dateRange) {
	for (DateRule rule : getRules().getExclusiveRules()) {
		if (rule instanceof DateRangeCollection) {
			if (((DateRangeCollection) rule).hasDateRange(dateRange))
				return true;
		}
	}
	return false;
}

public Calendar getCalendar() {
	Calendar calendar;
	
	if (getTimeZone() == null)
		calendar = Calendar.getInstance();
	else
		calendar = Calendar.getInstance(getTimeZone().getTimeZone());
	
	return calendar;
}

/*
 *  Dump the timeframe rules as xml
 * 
 * @see com.mitebex.apex.model.time.Timeframe#toXML()
 */
public String toXML() {
	return JDOMUtility.getXMLOutputter(true).outputString( toDocument());
}

public Document toDocument( ) {
	// put the rule elements directly under the root element, without the rules document's own root
	Element elem = new Element(STRINGS[6]);
	elem.addContent(getRules().toDocument().removeContent());
	Document doc = new Document();
	doc.setRootElement(elem);
	return doc;
}

	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[] { getName(), getTimeZone(), getRules() });
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public Date getOutOfCoverageTime(final Date startDate, final Date endDate) {
		ensureValidParameter(startDate);
		ensureValidParameter(endDate);
		
		// check to see if timeframe contains Date
		// if so, find next shift off
		// else null
		if (!inSchedule(startDate)) {
			return null;
		}
		// get next off shift
		final DateRange range = new DateRangeImpl();
		range.setStartDate(startDate);
		range.setEndDate(endDate);
		
		final SortedSet<DateRange> set = this.getRules().getCoalescedDateRanges(range);
		if (set == null || set.size() == 0) {
			return endDate;
		}

		final DateRange offRange = set.first();
		if (offRange.getEndDate() == null) {
			return endDate;
		}

		return offRange.getEndDate();		
	}

	public Date getInCoverageTime(final Date startDate, final Date endDate) {
		ensureValidParameter(startDate);
		ensureValidParameter(endDate);
		
		if (inSchedule(startDate)) {
			return null;
		}
		// get time when it is in schedule - if none, return
		final DateRange range = new DateRangeImpl();
		range.setStartDate(startDate);
		range.setEndDate(endDate);
		
		final SortedSet<DateRange> set = this.getRules().getCoalescedDateRanges(range);
		if (set == null || set.size() == 0) {
			return endDate;
		}

		final DateRange onRange = set.first();
		if (onRange.getStartDate() == null) {
			return endDate;
		}

		return onRange.getStartDate();		
	}

	/**
	 * Like getDateRangesWithGaps, but a range that includes a daylight saving time change
	 * is adjusted using the hour and minute of the start of the last given range.
	 */
	public SortedSet<DateRange> getDateRangesWithGapsAndDST(
			SortedSet<DateRange> dateRangesWithoutGaps, TimeZone timeZone, boolean normalizeWithEndDateOfAlarm) {

		SortedSet<DateRange> dateRangesWithGaps = new TreeSet<DateRange>();

		//Then create gap ranges using the period date range
		Date previousDateRangeEnd = getDateRange().getStartDate();
		
		for(DateRange dateRange : dateRangesWithoutGaps){
			DateRange currentDateRange = new DateRangeImpl(dateRange);
			
			DateRange gapDateRange = new DateRangeImpl();
			gapDateRange.setStartDate(previousDateRangeEnd);
			gapDateRange.setEndDate(currentDateRange.getStartDate());
			
			if(!gapDateRange.getStartDate().equals(gapDateRange.getEndDate())){
				gapDateRange.setIsGapRange(true);
				dateRangesWithGaps.add(gapDateRange);
			}
			
			//trim a range that extends past the end of the period
			if(currentDateRange.getEndDate().after(getDateRange().getEndDate())){
				currentDateRange.setEndDate(getDateRange().getEndDate());
			}
			
			if (DateUtil.getInstance().includesDST(currentDateRange, timeZone)) {
				DateRange endDateRange = dateRangesWithoutGaps.last();
				Calendar endDateRangeCalendar = Calendar.getInstance(timeZone);
				endDateRangeCalendar.setTime(endDateRange.getStartDate());
				DateUtil.getInstance().adjustDateRangeForDST(currentDateRange, timeZone, endDateRangeCalendar.get(Calendar.HOUR), endDateRangeCalendar.get(Calendar.MINUTE));
			}
			
			dateRangesWithGaps.add(currentDateRange);
			
			
			previousDateRangeEnd = currentDateRange.getEndDate();
			
		}
		
		if (previousDateRangeEnd.before(getDateRange().getEndDate())){
			DateRange aGapRange = new DateRangeImpl();
			aGapRange.setStartDate(previousDateRangeEnd);
			aGapRange.setEndDate(getDateRange().getEndDate());
			aGapRange.setIsGapRange(true);
			dateRangesWithGaps.add(aGapRange);
		}
		
		return dateRangesWithGaps;
	}

	public WeakHashMap<DateRange, SortedSet<DateRange>> getCachedPeriodDateRanges() {
		if(cachedPeriodDateRanges == null) {
			return new WeakHashMap<DateRange, SortedSet<DateRange>>();
		}
		return cachedPeriodDateRanges;
	}

	public void setCachedPeriodDateRanges(WeakHashMap<DateRange, SortedSet<DateRange>> cachedPeriodDateRanges) {
		this.cachedPeriodDateRanges = cachedPeriodDateRanges;
	}

	public void addCachedPeriodDateRanges(DateRange key, SortedSet<DateRange> value) {
		if(cachedPeriodDateRanges == null) {
			cachedPeriodDateRanges = new WeakHashMap<DateRange, SortedSet<DateRange>>();
		}
		cachedPeriodDateRanges.put(key, value);
		
	}

	// encoded strings, decoded once when the class is loaded
	private static String decode(String encoded) {
		final char[] key = { 117, 54, 13, 110, 8 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= key[i % key.length];
		}
		return new String(chars).intern();
	}

	private static final Logger logger = Logger.getLogger(TimeframeImpl.class);
	private static final String[] STRINGS = new String[] { 
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
};

public static class DefaultTimeframeImplComparator implements Comparator<TimeframeImpl>

{
	

	public int compare(TimeframeImpl o, TimeframeImpl o1) {		
		
		if (o == null || o1 == null){
			throw new ClassCastException(MESSAGE);
		}

		return o.getName().compareToIgnoreCase(o1.getName());
	} 

	// encoded string, decoded once when the class is loaded
	private static String decode(String encoded) {
		final char[] key = { 87, 90, 85, 11, 60 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= key[i % key.length];
		}
		return new String(chars).intern();
	}
	
	private static final String MESSAGE = decode("");
}
}
