package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.JDOMUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.jdom.Document;
import org.jdom.Element;
import com.mitebex.foundation.log.LogProxy;

public abstract class AbstractHoliday extends TelviRoAuditableModelObject implements Holiday {

	private long id;

	private String name;

	private Country country;

	/**
	 * The holiday this one derives from; copy sets it and getBaseType reads its type.
	 */
	private Holiday standardHoliday;

	/**
	 * Every delegated date query goes through this rule, so it starts as an empty
	 * DateRuleContainer rather than null; setting it to null makes those queries throw
	 * NullPointerException.
	 */
	private DateRule dateRule = new DateRuleContainer();

	private Organization organization;

	/**
	 * Defaults to UNKNOWN so getType, and through it isOfType, has a non-null value until a
	 * subclass calls setType.
	 */
	private HolidayType type = HolidayType.UNKNOWN;

	private boolean excludeHolidays = false;
	
	/**
	 * One formatter is shared by all instances, so each XML helper calls applyPattern right before
	 * format and never relies on the pattern a previous call left behind.
	 */
	protected static final transient SimpleDateFormat dateFormatter;
	/**
	 * Keyed by the five Holiday position constants; getDayPosition returns null for any other
	 * number.
	 */
	private static transient HashMap<Integer, String> weekPositionList;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

	/** Masked string constants, decoded once at class load. */
	private static final String[] TEXT;

	static {
		// Each entry is decoded once here, and code below reads them by fixed index (TEXT[15] and
		// TEXT[16] feed the Factory), so reordering the array changes every use.
		TEXT = new String[] {
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars(""))
		};
		try {
			// Join point handed to the exception logging aspect in copy(Holiday)
			Factory factory = new Factory(TEXT[16], Class.forName(TEXT[15]));
			ajc$tjp_0 = factory.makeESJP(unmask(toMaskedChars("")),
					factory.makeMethodSig("", unmask(toMaskedChars("")), TEXT[15],
							unmask(toMaskedChars("")),
							unmask(toMaskedChars("")), "", unmask(toMaskedChars(""))), 285);
		} catch (ClassNotFoundException e) {
			// A missing class aborts class initialization, so the whole class becomes unusable
			// rather than running without the join point.
			throw new ExceptionInInitializerError(e);
		}
		dateFormatter = new SimpleDateFormat("", Locale.US);
		weekPositionList = new HashMap<Integer, String>(5);
		weekPositionList.put(Holiday.FIRST, unmask(toMaskedChars("")));
		weekPositionList.put(Holiday.SECOND, unmask(toMaskedChars("")));
		weekPositionList.put(Holiday.THIRD, unmask(toMaskedChars("")));
		weekPositionList.put(Holiday.FOURTH, unmask(toMaskedChars("")));
		weekPositionList.put(Holiday.LAST, unmask(toMaskedChars("")));
	}
	
	/**
	 * @see com.mitebex.apex.model.time.DateRule#getStartRanges(DateRange)
	 */
	public SortedSet<DateRange> getStartRanges(DateRange searchRange) {
		// Both start-range entry points return the coalesced result from the rule.
		return getCoalescedStartRanges(searchRange);
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#getStartRanges(DateRange)
	 */
	public SortedSet<DateRange> getCoalescedStartRanges(DateRange searchRange) {
		return getDateRule().getCoalescedStartRanges(searchRange);
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#setTimeZone(TimeZone)
	 */
	public void setTimeZone(TimeZone timeZone) {
		return;
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#getDateRanges(DateRange)
	 */
	public SortedSet<DateRange> getDateRanges(DateRange searchRange) {
		return getCoalescedDateRanges(searchRange);
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#getDateRanges(DateRange)
	 */
	public SortedSet<DateRange> getCoalescedDateRanges(DateRange searchRange) {
		return getDateRule().getCoalescedDateRanges(searchRange);
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#inRange(Date)
	 */
	public boolean inRange(Date checkDate) {
		return getDateRule().inRange(checkDate);
	}
	
	public String toXML() {
		return JDOMUtility.getXMLOutputter(false).outputString(toDocument());
	}
	public Document toDocument() {
        Element root = new Element(TEXT[12]);
		DateRule rule = this.getDateRule();
		// Only RANGES and REPEATINGPATTERN rules add content; any other rule type yields a
		// document holding just the empty root element.
		if(rule.getDateRuleType() == DateRuleType.RANGES) {
			DateRangeCollection dateRangeCollection = (DateRangeCollection)rule;
			this.addDateRangeXMLElement(root, dateRangeCollection);
		} else if(rule.getDateRuleType() == DateRuleType.REPEATINGPATTERN) {
			this.addRepeatingPatternXMLElement(root, (RepeatingPattern)rule);
		}
		
        Document doc = new Document();
        doc.setRootElement(root);
		return doc;
    }
	
	private void addDateRangeXMLElement(Element rootElement, DateRangeCollection dateRangeCollection) {
		Iterator iterator = dateRangeCollection.getIterator();
		// Only the first range from the iterator is written, and an empty collection adds nothing;
		// the three child elements all format the same start date under three different patterns.
		if(iterator.hasNext()){
			Element rangeElement = new Element(TEXT[11]);
			rootElement.addContent(rangeElement);
			DateRange dateRange = (DateRange)iterator.next();		
			Date date = dateRange.getStartDate();
			
			Element firstPartElement = new Element(TEXT[10]);
			this.dateFormatter.applyPattern(TEXT[7]);
			firstPartElement.setText(dateFormatter.format(date));
			rangeElement.addContent(firstPartElement);
			
			Element secondPartElement = new Element(TEXT[9]);
			this.dateFormatter.applyPattern(TEXT[6]);
			secondPartElement.setText(dateFormatter.format(date));
			rangeElement.addContent(secondPartElement);
			
			Element thirdPartElement = new Element(TEXT[5]);
			this.dateFormatter.applyPattern(TEXT[8]);
			thirdPartElement.setText(dateFormatter.format(date));
			rangeElement.addContent(thirdPartElement);
		}		
	}
	
	private void addRepeatingPatternXMLElement(Element rootElement, RepeatingPattern repeatingPattern) {
		Element repeatingPatternElement = new Element(TEXT[2]);
		rootElement.addContent(repeatingPatternElement);
		
		Iterator monthListIterator = repeatingPattern.getMonthList().iterator();
		// Only the first month of the list is written; an empty month list adds no month element.
		if(monthListIterator.hasNext()) {
			Number monthNumber = (Number)monthListIterator.next();
			Calendar calendar = Calendar.getInstance();
			// The day is set to 1 before the month so that a current day such as 31 cannot roll
			// into the next month; months are 1-based here, so month 3 becomes Calendar index 2.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.MONTH, monthNumber.intValue() - 1);
			this.dateFormatter.applyPattern(TEXT[1]);
			Element monthElement = new Element(TEXT[0]);
			monthElement.setText(dateFormatter.format(calendar.getTime()));
			repeatingPatternElement.addContent(monthElement);			
		}
		// An empty string day list selects the numeric month-day form; otherwise the decorated
		// form is used, and in either case only the first entry is written.
		if(repeatingPattern.getStringDayList().length() == 0) {
			Iterator iterator = repeatingPattern.getMonthDayList().iterator();
			if(iterator.hasNext()) {
				Element dayElement = new Element(TEXT[5]);
				Integer day = (Integer)iterator.next();		
				dayElement.setText(day.toString());
				repeatingPatternElement.addContent(dayElement);
			}					
		} else {
			Iterator iterator = repeatingPattern.getDecoratedDayList().iterator();
			if(iterator.hasNext()) {
				String dayValue = (String)iterator.next();
				// The last two characters are the day and everything before them is the position,
				// so a value "12AB" splits into position "12" and day "AB"; a value shorter than
				// two characters throws StringIndexOutOfBoundsException.
				String position = dayValue.substring(0, dayValue.length() - 2);
				String day = dayValue.substring(dayValue.length() - 2, dayValue.length());
	
				Element weekElement = new Element(TEXT[4]);
				weekElement.setText(this.getDayPosition(position));
				repeatingPatternElement.addContent(weekElement);			
				
				Element dayElement = new Element(TEXT[3]);
				dayElement.setText(day);
				repeatingPatternElement.addContent(dayElement);				
			}		
		}
	}
	
	private String getDayPosition(String position) {
		// A non-numeric prefix throws NumberFormatException, and a number outside the five mapped
		// positions yields null text.
		Integer positionNum = Integer.parseInt(position);
		return this.weekPositionList.get(positionNum);
	}
	
	public String getUIDisplay() {
		return "";
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#getPreviousOccurrence(Date)
	 */
	public DateRange getPreviousOccurrence(Date date) {
		return getDateRule().getPreviousOccurrence(date);
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#getNextOccurrence(Date)
	 */
	public DateRange getNextOccurrence(Date date) {
		return getDateRule().getNextOccurrence(date); 
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#getFirstOccurrence(Date)
	 */
	public DateRange getFirstOccurrence(Date date) {
		return getDateRule().getFirstOccurrence(date); 
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#getDateRuleType()
	 */
	public DateRuleType getDateRuleType() {
		return getDateRule().getDateRuleType();
	}

	/**
	 * Copies the name, a clone of the rule so the two holidays never share one rule object, the
	 * organization, the country and the standard-holiday link; id, type and excludeHolidays are
	 * not copied.
	 */
	protected void copy(Holiday holiday) {
		this.setName(holiday.getName());
		try { 
			this.setDateRule((DateRule)holiday.getDateRule().clone());
		} catch (CloneNotSupportedException cnse) {
			// On a failed clone the exception only reaches the logging aspect, and this holiday
			// keeps whatever rule it already had.
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(cnse, ajc$tjp_0);
		}
		this.setOrganization(holiday.getOrganization());
		this.setCountry(holiday.getCountry());
		// A source that has its own standard holiday passes that link on; a StandardHoliday source
		// without one becomes the link itself; otherwise the existing link stays.
		Holiday holidaySrc = holiday.getStandardHoliday();
		if(holidaySrc != null) {
			this.setStandardHoliday(holidaySrc);
		} else if(holiday instanceof StandardHoliday) {
			this.setStandardHoliday(holiday);
		}
	}
	
	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public String getDescription() {
		return getDateRule().getDescription();
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#setDescription(String)
	 */
	public void setDescription(String description) {
		// The description lives on the rule, so a later setDateRule replaces it; the 255-character
		// check runs before the rule is touched.
		checkLength(TEXT[13], description, null, 255);
		getDateRule().setDescription(description);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		// The 100-character check runs before the field is written.
		checkLength(TEXT[14], name, null, 100);
		this.name = name;
	}

	public Country getCountry() {
		return this.country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public Holiday getStandardHoliday() {
		return this.standardHoliday;
	}

	public boolean isStandardHoliday() {
		return this.isOfType(HolidayType.STANDARD);
	}

	public void setStandardHoliday(Holiday standardHoliday) {
		this.standardHoliday = standardHoliday;
	}

	public boolean isCustomHoliday() {
		return this.isOfType(HolidayType.CUSTOM);
	}

	public boolean isOfType(HolidayType type) {
		// A null type is rejected with an exception instead of answering false.
		if(type == null) {
			throw new TelviRoInvalidArgumentException(this.logString(LogMessages.INVALID_HOLID, new Object[0]));
		}
		return this.getType().equals(type);
	}
	
	public DateRule getDateRule() {
		return this.dateRule;
	}

	public void setDateRule(DateRule dateRule) {
		this.dateRule = dateRule;
	}

	public Organization getOrganization() {
		return this.organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public HolidayType getType() {
		return this.type;
	}

	protected void setType(HolidayType type) {
		this.type = type;
	}

	/**
	 * Without a standard holiday the own type is returned. With one, CUSTOM wins if this is a
	 * CustomHoliday or the base is CUSTOM; a STANDARD or ORG base maps to STANDARD, e.g. a
	 * non-custom holiday whose base is ORG reports STANDARD; otherwise the own type is used.
	 */
	public HolidayType getBaseType() {
		HolidayType baseType = null;
		Holiday baseHoliday = this.getStandardHoliday();
		if(baseHoliday == null) {
			baseType = this.getType();		
		} else {
			baseType = baseHoliday.getType();
			if((this instanceof CustomHoliday)
			   || (baseType != null && baseType.equals(HolidayType.CUSTOM))) {
				baseType = HolidayType.CUSTOM;
			} else if(baseType != null 
			          && (baseType.equals(HolidayType.STANDARD) 
			          	  || baseType.equals(HolidayType.ORG))) {
				baseType = HolidayType.STANDARD;
			} else {
				baseType = this.getType();
			}
		}
		return baseType;
	}
	
	public List<Object> registerMyEquates() {
		// Name, rule, country and type are the values handed over; id, organization, standard link
		// and excludeHolidays are not among them.
		return this.createEquatesList(new Object[] { this.getName(), this.getDateRule(), this.getCountry(), this.getType() });
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#compareTo(DateRule)
	 */
	public int compareTo(DateRule dateRule) {
		// A rule that is not a Holiday throws ClassCastException; order is by name, then rule,
		// then country, and a null name or country throws NullPointerException.
		Holiday holiday = (Holiday) dateRule;
		int val = this.getName().compareTo(holiday.getName());
		if (val == 0) {
			val = this.getDateRule().compareTo(holiday.getDateRule());
		}
		if (val == 0) {
			val = this.getCountry().compareTo(holiday.getCountry());
		}
		return val;
	}

	/**
	 * Clone is not supported. Copy() is used to simulate a cloning operation.
	 * @see #copy(Holiday)
	 */
	public Object clone() throws CloneNotSupportedException {
		// Always throws, so callers must construct a new instance and call copy instead.
		throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_AHOLD_CLO, new Object[0]));
	}
	
	public boolean isExcludeHolidays() {
		return excludeHolidays;
	}

	public void setExcludeHolidays(boolean excludeHolidays) {
		this.excludeHolidays = excludeHolidays;
	}
	
	public static Comparator<AbstractHoliday> getDefaultComparator() {
		return new HolidayDateRuleComparator();
	}
	
	public String getDisplayName() {		
		// With a country its text is placed before the name; without one the name alone is shown.
		return this.getCountry() != null ? this.getCountry().toString() + "" + this.getName().toString() : this.getName().toString();
	}
	
	public static Comparator<AbstractHoliday> getDisplayNameComparator() {
		return new DisplayNameComparator(); 
	}

	/** First decoding step: a single-character value has its character flipped. */
	private static char[] toMaskedChars(String value) {
		// Only a single-character value is changed here; longer values pass through untouched to
		// unmask.
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x11;
		}
		return chars;
	}

	/** Second decoding step: each character is XORed with a five-step rolling mask. */
	private static String unmask(char[] chars) {
		// The mask is chosen by index modulo five, so index 5 reuses the mask of index 0; the
		// result is interned.
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 109;
					break;
				case 1:
					mask = 93;
					break;
				case 2:
					mask = 51;
					break;
				case 3:
					mask = 10;
					break;
				default:
					mask = 17;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

public static class DisplayNameComparator implements Comparator<AbstractHoliday> {

	static LogProxy proxy = new LogProxy(DisplayNameComparator.class);
	
	public int compare(AbstractHoliday o1, AbstractHoliday o2) {
		// A null argument is reported as ClassCastException rather than NullPointerException.
		if(o1 == null || o2 == null) {
			throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_PER, new Object[0]));
		}
		// Case is ignored, so two names that differ only in letter case compare as equal.
		int result = o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());

		return result;
		
	}

}

public static class HolidayDateRuleComparator implements Comparator<AbstractHoliday> {

	static LogProxy proxy = new LogProxy(HolidayDateRuleComparator.class);
	
	public int compare(AbstractHoliday o1, AbstractHoliday o2) {
		int result = 0;
		
		if(o1 == null || o2 == null) {
			throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_PER, new Object[0]));
		}
		
		// Midnight on January 1 of the current year, taken from Calendar.getInstance, is the
		// common reference for both holidays.
		Calendar monthYear = Calendar.getInstance();
		monthYear.set(Calendar.MONTH, Calendar.JANUARY);
		monthYear.set(Calendar.DAY_OF_MONTH, 1);
		monthYear.set(Calendar.HOUR_OF_DAY, 0);
		monthYear.set(Calendar.MINUTE, 0);
		monthYear.set(Calendar.SECOND, 0);
		monthYear.set(Calendar.MILLISECOND, 0);
		DateRange range1 = getFirstOccurrence(o1, monthYear.getTime());
		DateRange range2 = getFirstOccurrence(o2, monthYear.getTime());
		
		// Holidays whose first occurrences tie are ordered by name, and by country only when the
		// names are equal.
		result = range1.compareTo(range2);
		if(result == 0) {
			if(o1.getName().compareTo(o2.getName()) == 0) {
				result = o1.getCountry().compareTo(o2.getCountry());
			} else {
				result = o1.getName().compareTo(o2.getName());
			}
		}
		
		return result;
		
	}

	private DateRange getFirstOccurrence(AbstractHoliday o1, Date date) {
		DateRange dateRange;
		// RANGES rules ignore the reference date and use the first range that getAllDateRanges
		// yields; an empty collection throws NoSuchElementException.
		if(o1.getDateRuleType() == DateRuleType.RANGES) {
			DateRangeCollection dateRangeCollection = (DateRangeCollection) o1.getDateRule();
			dateRange = dateRangeCollection.getAllDateRanges().iterator().next();
		} else {
			dateRange = o1.getFirstOccurrence(date);
		}
		return dateRange;
	}

}
}
