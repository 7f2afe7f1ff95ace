package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;

/**
 * A timeframe used for subscriptions, holding a single inclusive rule and
 * whether holidays are included.
 * 
 */
public class SubscriptionTimeframeImpl extends TimeframeImpl implements
		SubscriptionTimeframe {

	/**
     * Whether holidays are included in this timeframe.
     */
    private boolean includeHolidays;
	private Long webUpdated;

    /**
     * 
     */
    public SubscriptionTimeframeImpl()
    {
        super();
    }

    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.TimeframeImpl#setDefaultTimeFrameForUser(com.mitebex.apex.model.Person)
     */
    @Override
    @SuppressWarnings("boxing")
	public void setDefaultTimeFrameForUser(Person owner)
    {
        // owner must not be null, since its preferred timezone is read below.
        Set<DateRule> rules = this.getRules().getInclusiveRules();
        this.setName("TIMEFRAME-SUBSCRIPTION_24_7"); 
        this.setTimeZone(owner.getPreferredTimezone());
        RepeatingPattern rp = new RepeatingPattern();
        rp.setDescription("Default Subscription Timeframe");
        rp.setStringDayList("SU,MO,TU,WE,TH,FR,SA");
  // A weekly frequency with all seven days listed covers every day of the week.
  rp.setFrequency(ScheduleFrequency.WEEKLY);
        // Midnight today is taken in the JVM default zone from Calendar.getInstance, not in the
        // owner's zone set above.
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        rp.setInitialStartDate(new Date(startTime.getTime().getTime()));

        //Make the initial duration 24 hours long by default
        startTime.add(Calendar.HOUR_OF_DAY, 24);
        // add of 24 hours adds elapsed time, so on a daylight-saving change day the end is not the
        // next midnight.
        rp.setInitialEndDate(new Date(startTime.getTime().getTime()));
        rules.add(rp);
    }

    /**
     * Only 1 rule is expected
     */
    @Override
    public DateRule getRule()
    {
        // Throws NoSuchElementException when there is no inclusive rule. With several rules, the
        // one returned depends on the set's iteration order.
        return (DateRule) getRules().getInclusiveRules().iterator().next();
    }

    /**
     * Whether holidays are included in this timeframe.
     */
	@Override
	public boolean getIncludeHolidays() {
		return includeHolidays;
	}

    /**
     * Sets whether holidays are included in this timeframe.
     */
	@Override
	public void setIncludeHolidays(boolean includeHolidays) {
		this.includeHolidays = includeHolidays;
	}

	@Override
	public TimeframeImpl getTimeframeForRange(Date start, Date end){
        try
        {
            //Return a clone of this timeframe limited to the requested range
	    	TimeframeImpl weekSchedule = (TimeframeImpl)clone();
	    	// The copy keeps this timeframe's rules and time zone. Only its start and end are
	    	// replaced.
	    	weekSchedule.setStartDate(start);
	    	weekSchedule.setEndDate(end);
	    	return weekSchedule;
        }
        catch (CloneNotSupportedException e)
        {
    		logError(LogMessages.UNABLE_TO_CLONE_ERROR);
            throw new TelviRoInvalidDataException(
            		logString(LogMessages.INVALID_TIMEF_CLO));
		}
	}

	/**
	 * Convert the timeframe into an XML document.
	 * 
	 * @see com.mitebex.foundation.xml.XMLable#toXML()
	 * @return String - An XML document representation of the timeframe.
	 */
	@Override
	public String toXML()
	{
		Document doc = toDocument();
		XMLOutputter xmlOut = JDOMUtility.getXMLOutputter(false);
		String xml = xmlOut.outputString(doc);
		
		return xml;
	}

    @Override
    public Document toDocument() {
        return super.toDocument();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
    	// The copy carries rules, date range, time zone, includeHolidays and webUpdated. Name and
    	// id stay at their defaults.
    	SubscriptionTimeframeImpl schedule = new SubscriptionTimeframeImpl();
    	schedule.setIncludeHolidays(includeHolidays);
    	schedule.setWebUpdated(webUpdated);
    	// Each rule is cloned, so editing the copy's rules leaves this timeframe's rules
    	// unchanged. A null rule set is skipped.
    	if (getIncludedRules() != null) {
    		for (DateRule includeRule: getIncludedRules()){
    			schedule.addIncludeRule((DateRule) includeRule.clone());
    		}
    	}
    	if (getExcludedRules() != null) {
    		for (DateRule excludeRule: getExcludedRules()){
    			schedule.addExcludeRule((DateRule) excludeRule.clone());
    		}
    	}
    	
    	// getDateRange must not return null, or cloning fails here.
    	schedule.setDateRange((DateRange)getDateRange().clone());
    	schedule.setTimeZone(getTimeZone());

    	return schedule;
    }
    
	/**
	 * @return the webUpdated
	 */
	@Override
	public Long getWebUpdated() {
		return webUpdated;
	}

	/**
	 * @param webUpdated the webUpdated to set
	 */
	@Override
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}

}
