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

public class DateRangeCollection extends DateRuleImpl
{
	/**
	 * Unordered and deduplicated by DateRange equals/hashCode, so iteration order here is not
	 * chronological; code that needs order goes through a TreeSet or the normalizer.
	 */
	private Set<DateRange>	dateRanges		= new HashSet<DateRange>();
	private String 			name;

	private static final String[] ELEMENT_NAMES = decode(new String[] {
			/* 00 */"",
			/* 01 */"",
			/* 02 */"",
			/* 03 */"",
			/* 04 */"",
			/* 05 */"",
			/* 06 */"",
			/* 07 */"",
			/* 08 */"",
			/* 09 */"",
			/* 10 */"",
			/* 11 */"",
			/* 12 */"",
	});

	/**
	 * Restores the stored strings by XOR-ing each character with a value
	 * chosen by its position.
	 */
	private static String[] decode(String[] encoded)
	{
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				// keyAt repeats every five positions, so j = 7 is XOR-ed with the same value as j
				// = 2.
				chars[j] = (char) (chars[j] ^ keyAt(j));
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	private static int keyAt(int index)
	{
		switch (index % 5)
		{
			case 0:
				return 48;
			case 1:
				return 9;
			case 2:
				return 59;
			case 3:
				return 72;
			default:
				return 9;
		}
	}

	@Override
	public String toXML()
	{
		return JDOMUtility.getXMLOutputter(true).outputString(toDocument());
	}

	@Override
	public Document toDocument()
	{
		// Builds on the superclass document and hangs the collection element under its root, so
		// inherited content comes first.
		Document doc = super.toDocument();
		Element root = doc.getRootElement();
		Element collectionRoot = new Element(ELEMENT_NAMES[1]);
		root.addContent(collectionRoot);

		Element descriptionElement = new Element(ELEMENT_NAMES[10]);
		descriptionElement.setText(getDescription());
		collectionRoot.addContent(descriptionElement);

		// The live set is iterated, so range elements come out in hash order rather than sorted by
		// start.
		Set<DateRange> ranges = this.getAllDateRanges();
		// With no ranges the collection element holds only the description, and the ranges
		// container is omitted entirely.
		if (!ranges.isEmpty())
		{
			Element rangesElement = new Element(ELEMENT_NAMES[0]);
			collectionRoot.addContent(rangesElement);

			// go through each DateRange in the collection
			for (DateRange dateRange : ranges)
			{
				Date start = dateRange.getStartDate();
				Date end = dateRange.getEndDate();

				Element range = new Element(ELEMENT_NAMES[6]);
				rangesElement.addContent(range);

				/*
				 * if the range is a single day, the start and end only carry
				 * their times and one shared date follows. Otherwise both the
				 * start and the end carry a full date and time.
				 */
				if (dateRange.hasSingleDayCoverage())
				{
					// start of the range
					Element startRange = new Element(ELEMENT_NAMES[7]);
					// A single-day range writes start time, end time, then one date element taken
					// from the start; the end's date is never read on this path.
					range.addContent(startRange);
					Element start_time = new Element(ELEMENT_NAMES[5]);
					startRange.addContent(start_time);
					Element start_hour = new Element(ELEMENT_NAMES[8]);
					start_hour.setText(getDateProperty(start, Calendar.HOUR_OF_DAY));
					start_time.addContent(start_hour);
					Element start_minute = new Element(ELEMENT_NAMES[11]);
					start_minute.setText(getDateProperty(start, Calendar.MINUTE));
					start_time.addContent(start_minute);

					// end of the range
					Element endRange = new Element(ELEMENT_NAMES[2]);
					range.addContent(endRange);
					Element end_time = new Element(ELEMENT_NAMES[5]);
					endRange.addContent(end_time);
					Element end_hour = new Element(ELEMENT_NAMES[8]);
					end_hour.setText(getDateProperty(end, Calendar.HOUR_OF_DAY));
					end_time.addContent(end_hour);
					Element end_minute = new Element(ELEMENT_NAMES[11]);
					end_minute.setText(getDateProperty(end, Calendar.MINUTE));
					end_time.addContent(end_minute);

					// shared date
					Element date = new Element(ELEMENT_NAMES[12]);
					range.addContent(date);
					Element year = new Element(ELEMENT_NAMES[4]);
					year.setText(getDateProperty(start, Calendar.YEAR));
					date.addContent(year);
					Element month = new Element(ELEMENT_NAMES[9]);
					// need to adjust the month by one since java months 0->11,
					// ours are 1->12
					month.setText(getDateProperty(start, Calendar.MONTH, 1));
					date.addContent(month);
					Element day = new Element(ELEMENT_NAMES[3]);
					day.setText(getDateProperty(start, Calendar.DAY_OF_MONTH));
					date.addContent(day);
				}
				else
				{

					// start of the range
					Element startRange = new Element(ELEMENT_NAMES[7]);
					range.addContent(startRange);
					Element date = new Element(ELEMENT_NAMES[12]);
					startRange.addContent(date);
					Element year = new Element(ELEMENT_NAMES[4]);
					year.setText(getDateProperty(start, Calendar.YEAR));
					date.addContent(year);
					Element month = new Element(ELEMENT_NAMES[9]);
					month.setText(getDateProperty(start, Calendar.MONTH, 1));
					date.addContent(month);
					Element day = new Element(ELEMENT_NAMES[3]);
					day.setText(getDateProperty(start, Calendar.DAY_OF_MONTH));
					date.addContent(day);
					Element start_time = new Element(ELEMENT_NAMES[5]);
					startRange.addContent(start_time);
					Element start_hour = new Element(ELEMENT_NAMES[8]);
					start_hour.setText(getDateProperty(start, Calendar.HOUR_OF_DAY));
					start_time.addContent(start_hour);
					Element start_minute = new Element(ELEMENT_NAMES[11]);
					start_minute.setText(getDateProperty(start, Calendar.MINUTE));
					start_time.addContent(start_minute);

					// end of the range
					Element endRange = new Element(ELEMENT_NAMES[2]);
					range.addContent(endRange);
					Element end_date = new Element(ELEMENT_NAMES[12]);
					endRange.addContent(end_date);
					Element end_year = new Element(ELEMENT_NAMES[4]);
					end_year.setText(getDateProperty(end, Calendar.YEAR));
					end_date.addContent(end_year);
					Element end_month = new Element(ELEMENT_NAMES[9]);
					end_month.setText(getDateProperty(end, Calendar.MONTH, 1));
					end_date.addContent(end_month);
					Element end_day = new Element(ELEMENT_NAMES[3]);
					end_day.setText(getDateProperty(end, Calendar.DAY_OF_MONTH));
					end_date.addContent(end_day);
					Element end_time = new Element(ELEMENT_NAMES[5]);
					endRange.addContent(end_time);
					Element end_hour = new Element(ELEMENT_NAMES[8]);
					end_hour.setText(getDateProperty(end, Calendar.HOUR_OF_DAY));
					end_time.addContent(end_hour);
					Element end_minute = new Element(ELEMENT_NAMES[11]);
					end_minute.setText(getDateProperty(end, Calendar.MINUTE));
					end_time.addContent(end_minute);

				}

			}
		}
		// The document is returned even when values are null, since getDateProperty yields null
		// for a missing date and that becomes the element text.
		return doc;
	}

	@Override
	public void setTimeZone(TimeZone timeZone)
	{
		// intentionally left empty: the time zone is not passed on to the
		// contained date ranges
	}

	/**
	 * Public two-argument form with no offset; only the private overload adds the month
	 * correction.
	 */
	public String getDateProperty(Date date, int field)
	{
		return getDateProperty(date, field, 0);
	}

	private String getDateProperty(Date date, int field, int offset)
	{
		if (date != null)
		{
			// Calendar.getInstance uses the JVM default time zone, so the written hour and day
			// depend on where this runs, not on any zone set through setTimeZone.
			Calendar time = Calendar.getInstance();
			time.setTime(date);
			String prop = Integer.toString(time.get(field) + offset);
			// Pads single digits to two characters, e.g. MINUTE 5 gives "05" and MONTH 0 with
			// offset 1 gives "1" then "01"; values of two or more digits are left unchanged.
			if (prop.length() < 2) prop = "0" + prop;
			return prop;
		}
		return null;
	}

	/**
	 * Return the date ranges that overlap the given date range.
	 * Take, for example, a range collection with 3 ranges starting on the first,
	 * second and third months respectively. If we ask for date ranges
	 * during the first 1.5 months, we should get 2 date ranges returned.
	 */
	@Override
	public SortedSet<DateRange> getStartRanges(DateRange dateRange)
	{
		// Unlike getDateRanges(DateRange), whole ranges are kept unclipped and not normalised; the
		// TreeSet drops ranges that compare equal to one already added.
		TreeSet<DateRange> applicableRanges = new TreeSet<DateRange>();
		for (DateRange range : this.getDateRanges())
		{
			if (dateRange.overlaps(range))
			{
				applicableRanges.add(range);
			}
		}
		return applicableRanges;
	}

	/**
	 * Get the date ranges that intersect what was asked for.
	 * 
	 * @return Returns a sorted set of date ranges. These will represent a portion of
	 *         the ranges in the set given the date filter provided.
	 */
	@Override
	public SortedSet<DateRange> getDateRanges(DateRange dateFilter)
	{
		TreeSet<DateRange> applicableRanges = new TreeSet<DateRange>();
		for (DateRange range : this.getDateRanges())
		{
			if (range.overlaps(dateFilter))
			{
				// Only the part inside the filter is kept, and an intersection that comes out
				// empty is discarded before sorting.
				DateRange filtered = range.intersection(dateFilter);
				if (!filtered.isEmptyRange())
				{
					applicableRanges.add(filtered);
				}
			}
		}
		// The clipped ranges go through the same normalizer call that getCoalescedDateRanges uses.
		return normalizer.addDateRanges(applicableRanges, null);
	}

	@Override
	public boolean inRange(Date date)
	{
		for (DateRange range : getDateRanges())
		{
			// Null entries are skipped, so a null in a set given to setDateRanges does not stop
			// the scan; the first match returns true.
			if (range != null && range.inRange(date)) return true;
		}
		return false;
	}

	@Override
	public DateRange getPreviousOccurrence(Date theTime)
	{
		DateRange prevDR = null;

		// The search window starts at epoch zero and both comparisons are strict, so only ranges
		// starting after the epoch and before theTime count; the latest such start wins.
		Date aStartDate = new Date(0);

		for (DateRange dr : getDateRanges())
		{
			if (dr != null)
			{
				Date aDate = dr.getStartDate();
				if ((aDate.getTime() < theTime.getTime()) && (aDate.getTime() > aStartDate.getTime()))
				{
					aStartDate = aDate;
					prevDR = dr;
				}
			}
		}
		return prevDR;
	}

	/**
	 * Find the DateRange with the earliest start after a given point in time.
	 */
	@Override
	public DateRange getNextOccurrence(Date theTime)
	{
		DateRange nextDR = null;
		
		// Starts at the largest possible time so any range starting strictly after theTime
		// replaces it; a range starting exactly at theTime is not returned.
		Date aStartDate = new Date(Long.MAX_VALUE);

		for (DateRange dr : getDateRanges())
		{
			if (dr != null)
			{
				Date aDate = dr.getStartDate();
				if ((aDate.getTime() > theTime.getTime()) && (aDate.getTime() < aStartDate.getTime()))
				{
					aStartDate = aDate;
					nextDR = dr;
				}
			}
		}
		return nextDR;
	}

	@Override
	public DateRange getFirstOccurrence(Date theStartDate)
	{
		DateRange firstDR = null;
		Date aStartDate = new Date(Long.MAX_VALUE);

		for (DateRange dr : getDateRanges())
		{
			if (dr != null)
			{
				Date aDate = dr.getStartDate();
				// Both tests are inclusive: a start equal to theStartDate qualifies, and among
				// equal earliest starts the one seen last in hash iteration order wins.
				if ((aDate.compareTo(theStartDate) >= 0) && (aDate.compareTo(aStartDate) <= 0))
				{
					aStartDate = aDate;
					firstDR = dr;
				}
			}
		}
		return firstDR;
	}

	public Iterator getIterator()
	{
		return getDateRanges().iterator();
	}

	/**
	 * Null is ignored; adding a range equal to one already held leaves the set unchanged.
	 */
	public void addDateRange(DateRange dateRange)
	{
		if (dateRange != null)
		{
			getDateRanges().add(dateRange);
		}
	}

	public void addAllRanges(DateRangeCollection dateRanges)
	{
		if (dateRanges != null)
		{
			// Copies the other collection's members into this set; afterwards the two collections
			// share the same DateRange objects.
			getDateRanges().addAll(dateRanges.getDateRanges());
		}
	}

	public void addAllRanges(SortedSet<DateRange> dateRanges)
	{
	    if (dateRanges != null)
	    {
	        getDateRanges().addAll(dateRanges);
	    }
	}

	public boolean hasDateRange(DateRange dateRange)
	{
		// Lookup relies on DateRange equals/hashCode, as removeDateRange does, and a null argument
		// answers false.
		if (dateRange != null) { return this.getDateRanges().contains(dateRange); }
		return false;
	}

	public void removeDateRange(DateRange dateRange)
	{
		if (dateRange != null)
		{
			getDateRanges().remove(dateRange);
		}
	}

	/**
	 * Returns the field itself, so every public add, remove and query works on the one shared set.
	 */
	private Set<DateRange> getDateRanges()
	{
		return dateRanges;
	}

	public void setDateRanges(Set<DateRange> dr)
	{
		// Stores the given set as is; later changes made through this collection and through the
		// caller's reference affect the same set.
		dateRanges = dr;
	}

	/**
	 * Hands out the internal set rather than a copy, so callers that change it change this rule.
	 */
	public Set<DateRange> getAllDateRanges()
	{
		return getDateRanges();
	}

	/**
	 * Returns the date ranges of this rule after passing them through the
	 * date range normalizer, which coalesces ranges that touch or overlap.
	 */
	public SortedSet<DateRange> getCoalescedDateRanges()
	{
		return normalizer.addDateRanges(dateRanges, null);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gives the same constant as getDateRuleType.
	 */
	public DateRuleType getType_2()
	{
		return DateRuleType.RANGES;
	}

	@Override
	public DateRuleType getDateRuleType()
	{
		return DateRuleType.RANGES;
	}

	protected void setDateRuleType(DateRuleType value)
	{
		// Only RANGES passes, and even then nothing is stored, since the type is fixed by
		// getDateRuleType.
		if (value != DateRuleType.RANGES) { throw new TelviRoBadStateArgumentException(logString(
				LogMessages.INVALID_DATE_RULE, new Object[] {  })); }
	}

	@Override
	public List<Object> registerMyEquates()
	{
		// The range set, rule type and name are the values handed to createEquatesList; the
		// description is not among them.
		return createEquatesList(new Object[] {
				getDateRanges(),
				getDateRuleType(),
				getName(),
				});
	}
}
