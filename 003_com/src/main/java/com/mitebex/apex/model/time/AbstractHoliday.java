/*
 * A holiday model object whose date behaviour is handed to a DateRule: range, occurrence,
 * description and 24/7 queries all go through getDateRule(). It can render the first entry of a
 * range rule or a repeating-pattern rule as a small JDOM document. Element names and date patterns
 * come from a static label table built when the class loads. copy() takes over another holiday's
 * fields together with a cloned rule, and getBaseType() classifies the holiday through its linked
 * standard holiday. Two nested comparators sort holidays by display name or by first occurrence in
 * the current year.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.log.LogProxy;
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

import org.jdom.Document;
import org.jdom.Element;

public abstract class AbstractHoliday extends TelviRoAuditableModelObject
		implements Holiday {

	private static final long serialVersionUID = -2133575001439442229L;
	private String name;
	private Country country;
	/**
	 * The holiday this one derives from; copy() sets it and getBaseType() reads it.
	 */
	private Holiday standardHoliday;
	/**
	 * Starts as a new DateRuleContainer, so the delegating methods have a rule to call before
	 * setDateRule is used.
	 */
	private DateRule dateRule = new DateRuleContainer();
	private Organization organization;
	private HolidayType type = HolidayType.UNKNOWN;
	private boolean excludeHolidays = false;
	/**
	 * One formatter is shared by every instance, so each use in the XML builders applies its
	 * pattern immediately before formatting.
	 */
	protected static final transient SimpleDateFormat dateFormatter;
	/**
	 * Maps the week-position constants FIRST to LAST onto their labels; only getDayPosition reads
	 * it.
	 */
	private static transient HashMap<Integer, String> weekPositionList;
	/**
	 * Element names, date patterns and field names for checkLength are looked up by index, so the
	 * order of entries matters.
	 */
	private static final String labels[];

	static {
		// Each entry goes through prepare and then unscramble, in the order the indexes used below
		// expect.
		labels = new String[] { unscramble(prepare("")),
				unscramble(prepare("")), unscramble(prepare("")),
				unscramble(prepare("")), unscramble(prepare("")),
				unscramble(prepare("")), unscramble(prepare("")),
				unscramble(prepare("")), unscramble(prepare("")),
				unscramble(prepare("")), unscramble(prepare("")),
				unscramble(prepare("")), unscramble(prepare("")),
				unscramble(prepare("")), unscramble(prepare("")) };
		dateFormatter = new SimpleDateFormat("", Locale.US);
		weekPositionList = new HashMap<Integer, String>(5);
		weekPositionList.put(FIRST, unscramble(prepare("")));
		weekPositionList.put(SECOND, unscramble(prepare("")));
		weekPositionList.put(THIRD, unscramble(prepare("")));
		weekPositionList.put(FOURTH, unscramble(prepare("")));
		weekPositionList.put(LAST, unscramble(prepare("")));
	}

	@Override
	public SortedSet<DateRange> getStartRanges(DateRange range) {
		return getCoalescedStartRanges(range);
	}

	@Override
	public SortedSet<DateRange> getCoalescedStartRanges(DateRange range) {
		return getDateRule().getCoalescedStartRanges(range);
	}

	@Override
	public void setTimeZone(TimeZone timeZone) {
	}

	@Override
	public SortedSet<DateRange> getDateRanges(DateRange range) {
		return getCoalescedDateRanges(range);
	}

	@Override
	public SortedSet<DateRange> getCoalescedDateRanges(DateRange range) {
		return getDateRule().getCoalescedDateRanges(range);
	}

	@Override
	public boolean inRange(Date date) {
		return getDateRule().inRange(date);
	}

	@Override
	public boolean isTwentyFourSeven() {
		return getDateRule().isTwentyFourSeven();
	}

	@Override
	public String toXML() {
		return JDOMUtility.getXMLOutputter(false).outputString(toDocument());
	}

	@Override
	public Document toDocument() {
		// Only RANGES and REPEATINGPATTERN rules add children; any other rule type yields a bare
		// root element.
		Element rootElement = new Element(labels[8]);
		DateRule myDateRule = getDateRule();
		if (myDateRule.getDateRuleType() == DateRuleType.RANGES) {
			addDateRangeXMLElement(rootElement,
					(DateRangeCollection) myDateRule);
		} else if (myDateRule.getDateRuleType() == DateRuleType.REPEATINGPATTERN)
			addRepeatingPatternXMLElement(rootElement,
					(RepeatingPattern) myDateRule);

		Document doc = new Document();
		doc.setRootElement(rootElement);
		return doc;
	}

	/**
	 * Writes only the first range of the collection, its start date formatted with three label
	 * patterns into children of one single-date element; an empty collection adds nothing.
	 */
	private void addDateRangeXMLElement(Element rootElement,
			DateRangeCollection dateRangeCollection) {
		Iterator itElements = dateRangeCollection.getIterator();
		if (itElements.hasNext()) {
			Element singleDate = new Element(labels[0]);
			rootElement.addContent(singleDate);
			DateRange aDateRange = (DateRange) itElements.next();
			Date startDate = aDateRange.getStartDate();
			Element element = new Element(labels[6]);
			// The shared formatter keeps whatever pattern was applied last, so it is reset before
			// every format call.
			dateFormatter.applyPattern(labels[2]);
			String dateYYYYMMDD = dateFormatter.format(startDate);
			element.setText(dateYYYYMMDD);
			singleDate.addContent(element);
			element = new Element(labels[5]);
			dateFormatter.applyPattern(labels[1]);
			String dateDD = dateFormatter.format(startDate);
			element.setText(dateDD);
			singleDate.addContent(element);
			element = new Element(labels[3]);
			dateFormatter.applyPattern(labels[4]);
			String dateMM = dateFormatter.format(startDate);
			element.setText(dateMM);
			singleDate.addContent(element);
		}

	}

	/**
	 * The pattern element is always added; after it come the first listed month, then either the
	 * first day of the month or the first decorated weekday entry.
	 */
	private void addRepeatingPatternXMLElement(Element rootElement,
			RepeatingPattern repeatingPattern) {
		Element repeatingPatternElement = new Element(labels[11]);
		rootElement.addContent(repeatingPatternElement);
		Iterator itElements = repeatingPattern.getMonthList()
				.iterator();
		if (itElements.hasNext()) {
			Number numberMonth = (Number) itElements.next();
			Calendar aDate = Calendar.getInstance();
			// Calendar field 5 is DAY_OF_MONTH and 2 is MONTH. The day is set to 1 first so that
			// on the 31st, moving to a shorter month does not roll over. Months are stored from 1,
			// so month 3 becomes Calendar month 2.
			aDate.set(5, 1);
			aDate.set(2, numberMonth.intValue() - 1);
			dateFormatter.applyPattern(labels[10]);
			Element element = new Element(labels[14]);
			String month = dateFormatter.format(aDate.getTime());
			element.setText(month);
			repeatingPatternElement.addContent(element);
		}

		// An empty day-list string marks a day-of-month pattern; anything else is handled as a
		// weekday-position pattern.
		if (repeatingPattern.getStringDayList().length() == 0) {
			Iterator itMonthDays = repeatingPattern.getMonthDayList()
					.iterator();
			if (itMonthDays.hasNext()) {
				Element day = new Element(labels[3]);
				Integer dayOfMonth = (Integer) itMonthDays.next();
				day.setText(dayOfMonth.toString());
				repeatingPatternElement.addContent(day);
			}
			return;
		}
		Iterator itElementsDecor = repeatingPattern
				.getDecoratedDayList().iterator();
		if (itElementsDecor.hasNext()) {
			String stringDay = (String) itElementsDecor.next();
			// The last two characters are the day text and the rest is the numeric position; for
			// example "3AB" gives position "3" and day "AB".
			String dayPosition = stringDay.substring(0, stringDay.length() - 2);
			String dayStringRep = stringDay.substring(
					stringDay.length() - 2, stringDay.length());
			Element element = new Element(labels[12]);
			String weekPosition = getDayPosition(dayPosition);
			element.setText(weekPosition);
			repeatingPatternElement.addContent(element);
			element = new Element(labels[13]);
			element.setText(dayStringRep);
			repeatingPatternElement.addContent(element);
		}
	}

	/**
	 * parseInt throws NumberFormatException on a non-numeric prefix, and a number with no entry in
	 * the map yields null.
	 */
	private String getDayPosition(String position) {
		Integer intPos = Integer.parseInt(position);
		return (String) weekPositionList.get(intPos);
	}

	public String getUIDisplay() {
		return "";
	}

	@Override
	public DateRange getPreviousOccurrence(Date date) {
		return getDateRule().getPreviousOccurrence(date);
	}

	@Override
	public DateRange getNextOccurrence(Date date) {
		return getDateRule().getNextOccurrence(date);
	}

	@Override
	public DateRange getFirstOccurrence(Date date) {
		return getDateRule().getFirstOccurrence(date);
	}

	@Override
	public DateRuleType getDateRuleType() {
		return getDateRule().getDateRuleType();
	}

	/**
	 * Takes the name, a clone of the date rule, the organization and the country. If cloning
	 * fails, the error is logged and this holiday keeps its current rule. The standard link
	 * becomes the source's own standard holiday, or the source itself when it is a
	 * StandardHoliday; otherwise it is left unchanged.
	 */
	protected void copy(Holiday holiday) {
		setName(holiday.getName());
		try {
			setDateRule((DateRule) ((DateRule) holiday.getDateRule())
					.clone());
		} catch (CloneNotSupportedException e) {
			getLogger().error(e.toString(), e);
		}

		setOrganization(holiday.getOrganization());
		setCountry(holiday.getCountry());
		Holiday standard = holiday.getStandardHoliday();
		if (standard != null) {
			setStandardHoliday(standard);
		} else if (holiday instanceof StandardHoliday)
			setStandardHoliday(holiday);
	}

	@Override
	public String getDescription() {
		return getDateRule().getDescription();
	}

	@Override
	public void setDescription(String description) {
		// The text goes through checkLength with a limit of 255 and is then stored on the date
		// rule, not on this object.
		checkLength(labels[7], description, null, 255);
		getDateRule().setDescription(description);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		// The name goes through checkLength with a limit of 100 before it is stored.
		checkLength(labels[9], name, null, 100);
		this.name = name;
	}

	@Override
	public Country getCountry() {
		return country;
	}

	@Override
	public void setCountry(Country country) {
		this.country = country;
	}

	@Override
	public Holiday getStandardHoliday() {
		return standardHoliday;
	}

	@Override
	public boolean isTypeStandardHoliday() {
		return isOfType(HolidayType.STANDARD);
	}

	@Override
	public void setStandardHoliday(Holiday standardHoliday) {
		this.standardHoliday = standardHoliday;
	}

	@Override
	public boolean isCustomHoliday() {
		return isOfType(HolidayType.CUSTOM);
	}

	/**
	 * A null argument is rejected; type starts as UNKNOWN, so getType() gives a value unless
	 * setType was handed null.
	 */
	public boolean isOfType(HolidayType type) {
		if (type == null) {
			throw new TelviRoInvalidArgumentException(
					logString(LogMessages.INVALID_HOLID, new Object[0]));
		}

		return getType().equals(type);
	}

	@Override
	public DateRule getDateRule() {
		return dateRule;
	}

	@Override
	public void setDateRule(DateRule dateRule) {
		this.dateRule = dateRule;
	}

	@Override
	public Organization getOrganization() {
		return organization;
	}

	@Override
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	@Override
	public HolidayType getType() {
		return type;
	}

	protected void setType(HolidayType type) {
		this.type = type;
	}

	/**
	 * Without a standard holiday, the holiday's own type is returned. A CustomHoliday, or a
	 * holiday whose standard is CUSTOM, gives CUSTOM. A standard of STANDARD or ORG gives
	 * STANDARD, and anything else falls back to the own type. For example, a non-custom holiday
	 * linked to an ORG standard reports STANDARD.
	 */
	public HolidayType getBaseType() {
		Holiday standard = getStandardHoliday();
		if (standard == null) {
			return getType();
		}
		HolidayType baseType = standard.getType();
		if ((this instanceof CustomHoliday)
				|| ((baseType != null) && (baseType.equals(HolidayType.CUSTOM)))) {
			baseType = HolidayType.CUSTOM;
		} else if ((baseType != null)
				&& ((baseType.equals(HolidayType.STANDARD)) || (baseType
						.equals(HolidayType.ORG)))) {
			baseType = HolidayType.STANDARD;
		} else {
			baseType = getType();
		}

		return baseType;
	}

	/**
	 * An unsaved holiday (id 0) is compared by content; a saved one is compared by class name and
	 * id, so two objects with the same class and id match even if their fields differ.
	 */
	public List<Object> registerMyEquates() {
		if (getId() == 0L) {
			return createEquatesList(new Object[] { getName(), getDateRule(),
					getCountry(), getType() });
		}

		return createEquatesList(new Object[] { getClass().getName(),
				Long.valueOf(getId()) });
	}

	@Override
	public int compareTo(DateRule compareObj) {
		// The argument is cast to Holiday, so a DateRule that is not a Holiday throws
		// ClassCastException. Ties on name fall to the date rule and then to the country.
		Holiday compareHol = (Holiday) compareObj;
		int compareValue = getName().compareTo(compareHol.getName());
		if (compareValue == 0)
			compareValue = getDateRule().compareTo(compareHol.getDateRule());
		if (compareValue == 0)
			compareValue = getCountry().compareTo(compareHol.getCountry());
		return compareValue;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is always refused here; a subclass that does not override clone throws
		// TelviRoInvalidStateException, and copy() is the way to duplicate.
		throw new TelviRoInvalidStateException(
				logString(LogMessages.INVALID_AHOLD_CLO, new Object[0]));
	}

	@Override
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
		if (getCountry() != null) {
			// When a country is set, its text comes before the name.
			return getCountry().toString() + "" + getName().toString();
		}

		return getName().toString();
	}

	public static Comparator<AbstractHoliday> getDisplayNameComparator() {
		return new DisplayNameComparator();
	}

	/**
	 * First decoding step: a string of fewer than two characters gets its
	 * first character XORed with a fixed key.
	 */
	private static char[] prepare(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x71);
		}
		return chars;
	}

	/**
	 * Second decoding step: every character is XORed with a five-value
	 * rotating key.
	 */
	private static String unscramble(char[] chars) {
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 113;
				break;
			case 1:
				key = 22;
				break;
			case 2:
				key = 49;
				break;
			case 3:
				key = 11;
				break;
			default:
				key = 113;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		// The result is interned, so equal labels share one String instance.
		return new String(chars).intern();
	}

	public static class DisplayNameComparator implements
			Comparator<AbstractHoliday> {
		static transient LogProxy proxy = new LogProxy(
				DisplayNameComparator.class);

		@Override
		public int compare(AbstractHoliday holiday, AbstractHoliday other) {
			// Null arguments throw ClassCastException with a logged message; otherwise display
			// names are compared without regard to case.
			if ((holiday == null) || (other == null)) {
				throw new ClassCastException(
						proxy.logString(LogMessages.INVALID_COMP_PER, new Object[0]));
			}
			return holiday.getDisplayName().compareToIgnoreCase(
					other.getDisplayName());
		}
	}

	public static class HolidayDateRuleComparator implements
			Comparator<AbstractHoliday> {
		static transient LogProxy proxy = new LogProxy(
				HolidayDateRuleComparator.class);

		@Override
		public int compare(AbstractHoliday first, AbstractHoliday second) {
			if ((first == null) || (second == null)) {
				throw new ClassCastException(
						proxy.logString(LogMessages.INVALID_COMP_PER, new Object[0]));
			}
			// The reference date is January 1 of the current year at midnight; fields 2, 5, 11,
			// 12, 13 and 14 are MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
			Calendar calendar = Calendar.getInstance();
			calendar.set(2, 0);
			calendar.set(5, 1);
			calendar.set(11, 0);
			calendar.set(12, 0);
			calendar.set(13, 0);
			calendar.set(14, 0);

			DateRange rangeFirst = getFirstOccurrence(first, calendar.getTime());
			DateRange rangeSecond = getFirstOccurrence(second, calendar.getTime());

			// Holidays whose first occurrences compare equal are ordered by name, then by country;
			// two holidays on the same date therefore sort by name.
			if (rangeFirst.compareTo(rangeSecond) == 0) {
				if (first.getName().compareTo(second.getName()) == 0) {
					return first.getCountry().compareTo(second.getCountry());
				}

				return first.getName().compareTo(second.getName());
			}

			return rangeFirst.compareTo(rangeSecond);
		}

		/**
		 * A RANGES rule returns the first range of its whole collection and ignores the reference
		 * date; every other rule type asks for its first occurrence from that date.
		 */
		private DateRange getFirstOccurrence(AbstractHoliday holiday, Date date) {
			if (holiday.getDateRuleType() == DateRuleType.RANGES) {
				return (DateRange) ((DateRangeCollection) holiday.getDateRule())
						.getAllDateRanges().iterator().next();
			}

			return holiday.getFirstOccurrence(date);
		}
	}
}
