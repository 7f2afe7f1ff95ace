package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;

/**
 *
 * This class implements the functionalities of a group of date ranges or periods. <p>
 * A date range collection is a concept formed by a group date ranges. There is no limit in how many date ranges it
 * contains. <p> The Date range collection rule is composed by multiple Date ranges. Each date range represents a time
 * period that an event occurs.
 */
@SuppressWarnings({"serial"})
public class DateRangeCollection extends DateRuleImpl {
	
	/** 
	 * The group of time periods during which an event occurs.  
	 */
	private Set <DateRange> dateRanges = new HashSet<DateRange>();
	/** String variable. */
	private String name;

	/** XML element names, stored masked. */
	private static final String[] NAMES;

	static {
		String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
		NAMES = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			NAMES[i] = decode(encoded[i]);
		}
	}

	/**
	 * Removes the XOR mask from a stored element name.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 18;
					break;
				case 1:
					mask = 46;
					break;
				case 2:
					mask = 104;
					break;
				case 3:
					mask = 10;
					break;
				default:
					mask = 79;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}


	/**
	 * {@inheritDoc}
	 */
	public String toXML() {
    	return JDOMUtility.getXMLOutputter(true).outputString(toDocument());
	}

	/**
	 * {@inheritDoc}
	 */
	public Document toDocument() {
		Document d = super.toDocument();
		Element root = d.getRootElement();

		Element collection = new Element(NAMES[8]); 
		root.addContent(collection);

		Element description = new Element(NAMES[7]);
		description.setText(getDescription());
		collection.addContent(description);

		// Date Ranges:
		if (!getAllDateRanges().isEmpty()) {
			// There are DateRanges:
			Element dateRanges = new Element(NAMES[12]);
			collection.addContent(dateRanges);
			
			Iterator<DateRange> it = getAllDateRanges().iterator();
			while (it.hasNext()) {
				DateRange r = it.next();
				Date startTime = r.getStartDate();
				Date endTime = r.getEndDate();
				
				Element dateRange = new Element(NAMES[1]); 
				dateRanges.addContent(dateRange);
				
				// If the Date Range starts and ends on the day, then use the
				// complex XML element:
				if (r.hasSingleDayCoverage()) {
	
		            // Start time on the day of interest:
					Element start = new Element(NAMES[6]);
					dateRange.addContent(start);

	                Element daily = new Element(NAMES[4]);
	                start.addContent(daily);
	    			
					Element hour = new Element(NAMES[11]);
					hour.setText(getDateProperty(startTime, Calendar.HOUR_OF_DAY));
					daily.addContent(hour);

					Element minute = new Element(NAMES[2]);
					minute.setText(getDateProperty(startTime, Calendar.MINUTE));
					daily.addContent(minute);
					
					// End time on the day of interest:
					Element end = new Element(NAMES[3]);
					dateRange.addContent(end);

	                Element endDaily = new Element(NAMES[4]);
	                end.addContent(endDaily);
	    			
					Element endHour = new Element(NAMES[11]);
					endHour.setText(getDateProperty(endTime, Calendar.HOUR_OF_DAY));
					endDaily.addContent(endHour);

					Element endMinute = new Element(NAMES[2]);
					endMinute.setText(getDateProperty(endTime, Calendar.MINUTE));
					endDaily.addContent(endMinute);
					
					// The day itself:
					Element oneDate = new Element(NAMES[5]);
					dateRange.addContent(oneDate);
					
					Element year = new Element(NAMES[10]);
					year.setText(getDateProperty(startTime, Calendar.YEAR));
					oneDate.addContent(year);
					
					Element month = new Element(NAMES[0]);
					month.setText(getDateProperty(startTime, Calendar.MONTH, 1));
					oneDate.addContent(month);
	
					Element day = new Element(NAMES[9]);
					day.setText(getDateProperty(startTime, Calendar.DAY_OF_MONTH));
					oneDate.addContent(day);

				// Otherwise use the more general format:
				} else {

					// The start date/time:
					Element start = new Element(NAMES[6]);
					dateRange.addContent(start);
					
					Element startDate = new Element(NAMES[5]);
					start.addContent(startDate);

					Element year = new Element(NAMES[10]);
					year.setText(getDateProperty(startTime, Calendar.YEAR));
					startDate.addContent(year);
					
					Element month = new Element(NAMES[0]);
					month.setText(getDateProperty(startTime, Calendar.MONTH, 1));
					startDate.addContent(month);

					Element day = new Element(NAMES[9]);
					day.setText(getDateProperty(startTime, Calendar.DAY_OF_MONTH));
					startDate.addContent(day);
					
	                Element daily = new Element(NAMES[4]);
	                start.addContent(daily);
	    			
					Element hour = new Element(NAMES[11]);
					hour.setText(getDateProperty(startTime, Calendar.HOUR_OF_DAY));
					daily.addContent(hour);

					Element minute = new Element(NAMES[2]);
					minute.setText(getDateProperty(startTime, Calendar.MINUTE));
					daily.addContent(minute);
					
					// The end date/time:
					Element end = new Element(NAMES[3]);
					dateRange.addContent(end);
					
					Element endDate = new Element(NAMES[5]);
					end.addContent(endDate);

					Element year2 = new Element(NAMES[10]);
					year2.setText(getDateProperty(endTime, Calendar.YEAR));
					endDate.addContent(year2);
					
					Element month2 = new Element(NAMES[0]);
					month2.setText(getDateProperty(endTime, Calendar.MONTH, 1));
					endDate.addContent(month2);

					Element day2 = new Element(NAMES[9]);
					day2.setText(getDateProperty(endTime, Calendar.DAY_OF_MONTH));
					endDate.addContent(day2);

	                Element daily2 = new Element(NAMES[4]);
	                end.addContent(daily2);
	    			
					Element hour2 = new Element(NAMES[11]);
					hour2.setText(getDateProperty(endTime, Calendar.HOUR_OF_DAY));
					daily2.addContent(hour2);

					Element minute2 = new Element(NAMES[2]);
					minute2.setText(getDateProperty(endTime, Calendar.MINUTE));
					daily2.addContent(minute2);

				}
			}
		}
		return d;
	}

/**
 * {@inheritDoc}
 */
public void setTimeZone(TimeZone timeZone) {
	/* Here we do nothing... DateRangeCollection does not have a TimeZone of its own. */
}

/**
 * Gets a part of the date as a string, without any displacement of its value.
 * 
 * @param date The Date instance object. 
 * @param datePart The Calendar field that represents the part of a date, such as YEAR, MONTH, DAY_OF_MONTH,
 * HOUR_OF_DAY or MINUTE. 
 * @return A string that represents the date part. 
 */
public String getDateProperty(Date date, int datePart) {
	return getDateProperty(date, datePart, 0);
}

/**
 *This method gets one part of the date, such as the year, month, day, hour or minute.
 * @param date The parameter for the Date instance.
 * @param field The Calendar field to read, such as YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY or MINUTE. 
 * @param displace For instance, if is gotten the Calendar.MONTH field, we need to displace one unit to display the correspondent
 * number of the month.
 * @return It returns the String that will be used in the XML, or null if the date is null. 
 */
private String getDateProperty(Date date, int field, int displace) {
	if (date != null) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String value = Integer.toString(c.get(field)+displace);
		// If there is only one digit in this part of the date/time, pad it
		// with a leading zero:
		if (value.length() < 2) {
			return "0" + value;
		} else {
			return value;
		}
	}
	return null;
}

	/**
	 * {@inheritDoc}
	 */
	public SortedSet<DateRange> getStartRanges(final DateRange period) {
		final SortedSet<DateRange> ranges = new TreeSet<DateRange>();
		for (final DateRange currentRange : getDateRanges()) {
			if (period.overlaps(currentRange)) {
				ranges.add(currentRange);
			}
		}
		return ranges;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public SortedSet<DateRange> getDateRanges(final DateRange period) {
		SortedSet<DateRange> ranges = new TreeSet<DateRange>();
		DateRange intersect;
		for (final DateRange currentRange : getDateRanges()) {
			if (currentRange.overlaps(period)) {
				intersect = currentRange.intersection(period);
				if (!intersect.isEmptyRange()) {
					ranges.add(intersect);
				}
			}
		}
		ranges = normalizer.addDateRanges(ranges, null);
		return ranges;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean inRange(final Date date) {
		for (final DateRange dateRange : getDateRanges()) {
			if (dateRange != null && dateRange.inRange(date)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public DateRange getPreviousOccurrence(final Date refDate) {
		DateRange range = null;
		Date startDate = new Date(0);
		for (final DateRange dateRange : getDateRanges()) {
			if (dateRange != null) {
				Date start = dateRange.getStartDate();
				if (start.getTime() < refDate.getTime()
						&& start.getTime() > startDate.getTime()) {
					startDate = start;
					range = dateRange;
				}
			}
		}
		return range;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public DateRange getNextOccurrence(final Date refDate) {
		DateRange range = null;
		Date startDate = new Date(Long.MAX_VALUE);
		for (final DateRange dateRange : getDateRanges()) {
			if (dateRange != null) {
				Date start = dateRange.getStartDate();
				if (start.getTime() > refDate.getTime()
						&& start.getTime() < startDate.getTime()) {
					startDate = start;
					range = dateRange;
				}
			}
		}
		return range;
	}

	/**
	 * {@inheritDoc}
	 */
	public DateRange getFirstOccurrence(final Date refDate) {	
		DateRange range = null;
		Date startDate = new Date(Long.MAX_VALUE);
		for (final DateRange dateRange : getDateRanges()) {
			if (dateRange != null) {
				Date start = dateRange.getStartDate();
				if (start.compareTo(refDate) >= 0 
						&& start.compareTo(startDate) <= 0) {
					startDate = start;
					range = dateRange;
				}
			}
		}
		return range;
	}

	/**
	 * Gets the iterator of the date ranges for the collection.
	 * 
	 * @return The Iterator instance.
	 */
	public Iterator getIterator()
    {
	   return getDateRanges().iterator();
    }
	
	/**
	 * This method adds a DateRange to the DateRangeCollection.
	 * 
	 * @param dateRange The DateRange to be added. 
	 */
	public void addDateRange(final DateRange dateRange) {
		if (dateRange != null) {
			getDateRanges().add(dateRange);
		}
	}

	/**
	 * This adds all DateRanges to the DateRangeCollection.
	 * 
	 * @param dateRangeCollection The DateRangeCollection instance.
	 */
	public void addAllRanges(final DateRangeCollection dateRangeCollection) {
		if (dateRangeCollection != null) {
			getDateRanges().addAll(dateRangeCollection.getDateRanges());
		}
	}
	
	/**
	 * This adds all DateRanges to the DateRangeCollection from a sorted set.
	 * 
	 * @param allDateRanges The sorted set of DateRanges to be added.
	 */
	public void addAllRanges(final SortedSet<DateRange> allDateRanges) {
		if (allDateRanges != null) {
			getDateRanges().addAll(allDateRanges);
		}
	}	
	
	/**
	 * Checks whether the DateRange is on the collection or not.
	 * 
	 * @param dateRange The DateRange to look for.
	 * @return It returns TRUE if the DateRange is on the collection, or FALSE if it is not. 
	 */
	public boolean hasDateRange(final DateRange dateRange) {
		if (dateRange != null) {
			return getDateRanges().contains(dateRange);
		}
		return false;
	}

	/**
	 * Removes a DateRange from the DateRangeCollection.
	 * 
	 * @param dateRange The DateRange instance to be removed.
	 */
	public void removeDateRange(final DateRange dateRange) {
		if (dateRange != null) {
			getDateRanges().remove(dateRange);
		}
	}

	/**
	 * Gets all the DateRanges in the DateRangeCollection.
	 * 
	 * @return DateRanges a set.
	 */
	private Set<DateRange> getDateRanges() {
		return dateRanges;
	}

	/**
	 * Sets all the DateRanges in the DateRangeCollection.
	 * 
	 * @param dateRanges The DateRanges to be set in the DateRangeCollection.
	 */
	public void setDateRanges(final Set<DateRange> dateRanges) {
		this.dateRanges = dateRanges;
	}

	/**
	 * This is the getter method for the DateRanges in the DateRangeCollection.
	 * 
	 * @return Set of the DateRanges without coalesce. 
	 */
	public Set<DateRange> getAllDateRanges() {
		return getDateRanges();
	}

	/**
	 * This is the getter method for the DateRanges in the DateRangeCollection.
	 * 
	 * @return Set of the DateRanges coalesced. 
	 */
	public SortedSet<DateRange> getCoalescedDateRanges() {
		return normalizer.addDateRanges(dateRanges, null);
	}
	
	/**
	 * This is the getter for the name of the DateRange collection.
	 */
	public String getName() {
		return name;
	}

	/**
	 * This is the setter for the name.
	 * 
	 * @param name The DateRange collection  name String.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the type of this date rule.
	 */
	public DateRuleType getType() {
		return DateRuleType.RANGES;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DateRuleType getDateRuleType() {
		return DateRuleType.RANGES;
	}
	
	/**
	 * Only the RANGES type is accepted.
	 */
	protected void setDateRuleType(DateRuleType type) {
		if (type != DateRuleType.RANGES) {
			throw new TelviRoBadStateArgumentException(logString(LogMessages.INVALID_DATE_RULE));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	 public List<Object> registerMyEquates() {
	        
	        return createEquatesList(getDateRanges(), 
	        						 getDateRuleType(),
	        						 getName()
	                                 );
	    }
}
