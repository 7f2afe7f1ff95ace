/*
 * Models a holiday whose date calculations (ranges, occurrences, membership tests and the
 * description) are all passed to a replaceable DateRule. It renders that rule as a small JDOM XML
 * summary, writing only the first range, or the first month and day of a repeating pattern,
 * through one shared formatter. The holiday type and the optional link to a standard holiday
 * together feed getBaseType. The copy method lets subclasses duplicate the name, a cloned rule,
 * the organization, the country and the standard link. Two nested comparators sort holidays by
 * display name or by their first occurrence in the current year.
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
import java.util.Set;
import java.util.SortedSet;

import org.jdom.Document;
import org.jdom.Element;

public abstract class AbstractHoliday extends TelviRoAuditableModelObject implements Holiday
{
    private long id;
    private String name;
    /**
     * Starts as an empty container so the delegating methods have a rule to call before
     * setDateRule runs; the description is stored on this object too.
     */
    private DateRule dateRule = new DateRuleContainer();
    private Organization organization;
    private Country country;
    /**
     * Never null unless a subclass sets it so, because isOfType calls equals on it.
     */
    private HolidayType type = HolidayType.UNKNOWN;
    private Holiday standardHoliday;
    private boolean excludeHolidays = false;

    /**
     * @see com.mitebex.apex.model.time.DateRule#getStartRanges(com.mitebex.apex.model.time.DateRange)
     */
    public SortedSet<DateRange> getStartRanges(final DateRange dateRange)
    {
        // Start ranges are always the coalesced ones; there is no uncoalesced variant at this
        // level.
        return getCoalescedStartRanges(dateRange);
    }

    public SortedSet<DateRange> getCoalescedStartRanges(final DateRange dateRange)
    {
        return getDateRule().getCoalescedStartRanges(dateRange);
    }

    public void setTimeZone(final TimeZone value) {}

    public SortedSet<DateRange> getDateRanges(final DateRange dateRange)
    {
        // Like getStartRanges, this always answers with the coalesced ranges.
        return getCoalescedDateRanges(dateRange);
    }

    public SortedSet<DateRange> getCoalescedDateRanges(final DateRange dateRange)
    {
        return getDateRule().getCoalescedDateRanges(dateRange);
    }

    public boolean inRange(final Date checkDate)
    {
        return getDateRule().inRange(checkDate);
    }

    @Override
    public String toXML()
    {
        return JDOMUtility.getXMLOutputter(false).outputString(toDocument());
    }

    public Document toDocument()
    {
        final Element rootEl = new Element("holiday-description");
        final DateRule rule = getDateRule();
        // Only RANGES and REPEATINGPATTERN rules add content; any other rule type yields a
        // document with an empty holiday-description root.
        if (rule.getDateRuleType() == DateRuleType.RANGES)
        {
            addDateRangeXMLElement(rootEl, (DateRangeCollection)rule);
        }
        else if (rule.getDateRuleType() == DateRuleType.REPEATINGPATTERN)
        {
            addRepeatingPatternXMLElement(rootEl, (RepeatingPattern)rule);
        }
        final Document document = new Document();
        document.setRootElement(rootEl);
        return document;
    }

    private void addDateRangeXMLElement(final Element rootEl, final DateRangeCollection dateRule)
    {
        // Only the first range of the collection is written; an empty collection adds no
        // holiday-date-range element.
        final Iterator rangeIter = dateRule.getIterator();
        if (rangeIter.hasNext())
        {
            final Element rangeEl = new Element("holiday-date-range");
            rootEl.addContent(rangeEl);
            final DateRange firstRange = (DateRange)rangeIter.next();
            final Date startDate = firstRange.getStartDate();
            final Element yearEl = new Element("year");
            final Element monthEl = new Element("month");
            final Element dayEl = new Element("day");
            // The formatter is a static SimpleDateFormat shared by all instances and is not
            // thread-safe, and applyPattern changes its state, so each pattern switch and its
            // format call must stay inside this one lock.
            synchronized (dateFormatter)
            {
                dateFormatter.applyPattern("yyyy");
                yearEl.setText(dateFormatter.format(startDate));
                dateFormatter.applyPattern("MM");
                monthEl.setText(dateFormatter.format(startDate));
                dateFormatter.applyPattern("dd");
                dayEl.setText(dateFormatter.format(startDate));
            }
            rangeEl.addContent(yearEl);
            rangeEl.addContent(monthEl);
            rangeEl.addContent(dayEl);
        }
    }

    private void addRepeatingPatternXMLElement(final Element rootEl, final RepeatingPattern dateRule)
    {
        final Element patternEl = new Element("holiday-repeating-pattern");
        rootEl.addContent(patternEl);
        final List monthlist = dateRule.getMonthList();
        final Iterator monthIter = monthlist.iterator();
        if (monthIter.hasNext())
        {
            final Number monthnum = (Number)monthIter.next();
            // The calendar starts from the current date, so only the month is meaningful here.
            final Calendar cal = Calendar.getInstance();
            // The day is set to 1 before the month so a lenient calendar cannot roll over; for
            // example, on the 31st, moving to month index 1 (February) would otherwise land in
            // March.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // Calendar months are zero-based while the list holds one-based numbers; for example,
            // 3 becomes index 2 and formats as "Mar" under the US locale.
            cal.set(Calendar.MONTH, monthnum.intValue() - 1);
            final Element monthEl = new Element("month-name");
            synchronized (dateFormatter)
            {
                dateFormatter.applyPattern("MMM");
                monthEl.setText(dateFormatter.format(cal.getTime()));
            }
            patternEl.addContent(monthEl);
        }
        final String daylistString = dateRule.getStringDayList();
        // An empty string-day list means the pattern uses numeric month days; otherwise the
        // decorated weekday entries are used.
        if (daylistString.length() == 0)
        {
            final List daylist = dateRule.getMonthDayList();
            final Iterator dayIter = daylist.iterator();
            if (dayIter.hasNext())
            {
                final Element dayEl = new Element("day");
                dayEl.setText(((Integer)dayIter.next()).toString());
                patternEl.addContent(dayEl);
            }
        }
        else
        {
            final List daylist = dateRule.getDecoratedDayList();
            final Iterator dayIter = daylist.iterator();
            if (dayIter.hasNext())
            {
                final String day = (String)dayIter.next();
                // Each decorated entry is split so that its last two characters are the day name
                // and everything before them is the position; for example, a five-character entry
                // gives a three-character position and a two-character name.
                final String daypos = day.substring(0, day.length() - 2);
                final String dayname = day.substring(day.length() - 2, day.length());
                final Element dayPositionEl = new Element("day-position");
                dayPositionEl.setText(getDayPosition(daypos));
                patternEl.addContent(dayPositionEl);
                final Element dayNameEl = new Element("day-name");
                dayNameEl.setText(dayname);
                patternEl.addContent(dayNameEl);
            }
        }
    }

    private String getDayPosition(final String position)
    {
        // The position text must be an integer, or parseInt throws NumberFormatException; a number
        // with no entry in weekPositionList produces a null text.
        final Integer pos = Integer.parseInt(position);
        return (String)weekPositionList.get(pos);
    }

    public String getUIDisplay()
    {
        return "";
    }

    /**
     * @see com.mitebex.apex.model.time.DateRule#getPreviousOccurrence(java.util.Date)
     */
    public DateRange getPreviousOccurrence(final Date value)
    {
        return getDateRule().getPreviousOccurrence(value);
    }

    /**
     * @see com.mitebex.apex.model.time.DateRule#getNextOccurrence(java.util.Date)
     */
    public DateRange getNextOccurrence(final Date value)
    {
        return getDateRule().getNextOccurrence(value);
    }

    /**
     * @see com.mitebex.apex.model.time.DateRule#getFirstOccurrence(java.util.Date)
     */
    public DateRange getFirstOccurrence(final Date value)
    {
        return getDateRule().getFirstOccurrence(value);
    }

    /**
     * @see com.mitebex.apex.model.time.DateRule#getDateRuleType()
     */
    public DateRuleType getDateRuleType()
    {
        return getDateRule().getDateRuleType();
    }

    // Common copy method for subclasses
    protected void copy(final Holiday oldHoliday)
    {
        setName(oldHoliday.getName());
        try
        {
            // The rule is cloned so the copy can change its rule without affecting the source; if
            // cloning throws, the copy keeps the rule it already had.
            setDateRule((DateRule)oldHoliday.getDateRule().clone());
        }
        catch (final CloneNotSupportedException e)
        {
            // Logged by the ExceptionLogging aspect
        }
        setOrganization(oldHoliday.getOrganization());
        setCountry(oldHoliday.getCountry());

        // Ensure references to the standard holiday are copied correctly
        final Holiday standard = oldHoliday.getStandardHoliday();
        // A holiday that already points to a standard holiday shares that reference, while a
        // standard holiday with no such link becomes the reference itself. The id, type and
        // exclude flag are not copied here.
        if (standard != null)
        {
            setStandardHoliday(standard);
        }
        else if (oldHoliday instanceof StandardHoliday)
        {
            setStandardHoliday(oldHoliday);
        }
    }

    public long getId()
    {
        return id;
    }

    public void setId(final long id)
    {
        this.id = id;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription()
    {
        return getDateRule().getDescription();
    }

    /**
     * @param description The description to set.
     */
    public void setDescription(final String description)
    {
        // The description lives on the date rule, so replacing the rule with setDateRule also
        // replaces the description.
        this.checkLength("Description", description, null, 255);
        getDateRule().setDescription(description);
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(final String name)
    {
        // Checked against a limit of 100 before it is stored.
        this.checkLength("Name", name, null, 100);
        this.name = name;
    }

    /**
     * @return the country
     */
    public Country getCountry()
    {
        return country;
    }

    /**
     * @param country the country to set
     */
    public void setCountry(final Country country)
    {
        this.country = country;
    }

    /**
     * @return the standardHoliday
     */
    public Holiday getStandardHoliday()
    {
        return standardHoliday;
    }

    /**
     * @return whether or not the holiday is standard
     */
    public boolean isStandardHoliday()
    {
        return isOfType(HolidayType.STANDARD);
    }

    /**
     * @param standardHoliday the standardHoliday to set
     */
    @Override
    public void setStandardHoliday(final Holiday standardHoliday)
    {
        this.standardHoliday = standardHoliday;
    }

    /**
     * @see com.mitebex.apex.model.time.Holiday#isCustomHoliday()
     */
    public boolean isCustomHoliday()
    {
        return isOfType(HolidayType.CUSTOM);
    }

    /**
     * @param holidayType the type to check against
     * @return whether the holiday is of the given type
     */
    public boolean isOfType(final HolidayType holidayType)
    {
        if (holidayType == null)
        {
            // A null type is rejected with an invalid-argument exception instead of yielding
            // false.
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_HOLID, new Object[0]));
        }
        return this.getType_2().equals(holidayType);
    }

    public DateRule getDateRule()
    {
        return this.dateRule;
    }

    public void setDateRule(final DateRule dateRule)
    {
        this.dateRule = dateRule;
    }

    public Organization getOrganization()
    {
        return organization;
    }

    public void setOrganization(final Organization organization)
    {
        this.organization = organization;
    }

    @Override
    public HolidayType getType_2()
    {
        return type;
    }

    protected void setType(final HolidayType type)
    {
        this.type = type;
    }

    /**
     * Return the base type of the holiday, derived from the holiday itself
     * and from its standard holiday.
     *
     * @return The basic holiday type for the object.
     */
    public HolidayType getBaseType()
    {
        // With no standard holiday the holiday's own type is returned. Otherwise a CustomHoliday
        // instance, or a standard holiday of type CUSTOM, yields CUSTOM, and a standard holiday of
        // type STANDARD or ORG yields STANDARD; for example, a non-custom holiday linked to an ORG
        // holiday reports STANDARD.
        final Holiday testHoliday = getStandardHoliday();
        if (testHoliday == null)
        {
            return getType_2();
        }
        final HolidayType type = testHoliday.getType_2();
        if ((this instanceof CustomHoliday) ||
            (type != null && type.equals(HolidayType.CUSTOM)))
        {
            return HolidayType.CUSTOM;
        }
        else if ((type != null && (type.equals(HolidayType.STANDARD) || type.equals(HolidayType.ORG))))
        {
            return HolidayType.STANDARD;
        }
        return getType_2();
    }

    @Override
    public List<Object> registerMyEquates()
    {
        // Name, date rule, country and type are the values handed to the inherited equates
        // mechanism.
        return createEquatesList(new Object[]{getName(), getDateRule(), getCountry(), getType_2()});
    }

    public int compareTo(final DateRule dateRule)
    {
        // The argument must actually be a Holiday or the cast throws ClassCastException. The order
        // is name, then date rule, then country, and names and countries must be non-null.
        final Holiday holiday = (Holiday)dateRule;

        int result = this.getName().compareTo(holiday.getName());
        if (result == 0)
        {
            result = this.getDateRule().compareTo(holiday.getDateRule());
        }
        if (result == 0)
        {
            result = this.getCountry().compareTo(holiday.getCountry());
        }
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Cloning is refused with an invalid-state exception, so duplication goes through copy.
        throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_AHOLD_CLO, new Object[0]));
    }

    public boolean isExcludeHolidays()
    {
        return excludeHolidays;
    }

    public void setExcludeHolidays(final boolean excludeHolidays)
    {
        this.excludeHolidays = excludeHolidays;
    }

    public static Comparator<AbstractHoliday> getDefaultComparator()
    {
        return new HolidayDateRuleComparator();
    }

    public String getDisplayName()
    {
        if (getCountry() != null)
        {
            // Gives the country's string, a hyphen, then the name; for example, country text "X"
            // and name "Day" give "X-Day". A null name throws.
            return getCountry().toString() + "-" + getName().toString();
        }
        return getName().toString();
    }

    public static Comparator<AbstractHoliday> getDisplayNameComparator()
    {
        return new DisplayNameComparator();
    }

    /**
     * Compares two holidays by their display name, ignoring case.
     */
    public static class DisplayNameComparator implements Comparator<AbstractHoliday>
    {
        static LogProxy proxy = new LogProxy(DisplayNameComparator.class);

        public int compare(final AbstractHoliday holiday1, final AbstractHoliday holiday2)
        {
            // A null on either side is reported as ClassCastException, not NullPointerException.
            if (holiday1 == null || holiday2 == null)
            {
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_PER, new Object[0]));
            }
            return holiday1.getDisplayName().compareToIgnoreCase(holiday2.getDisplayName());
        }
    }

    /**
     * Compares two holidays by their first occurrence from the start of the
     * current year, then by name and then by country.
     */
    public static class HolidayDateRuleComparator implements Comparator<AbstractHoliday>
    {
        static LogProxy proxy = new LogProxy(HolidayDateRuleComparator.class);

        public int compare(final AbstractHoliday holiday1, final AbstractHoliday holiday2)
        {
            if (holiday1 == null || holiday2 == null)
            {
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_PER, new Object[0]));
            }
            // The reference point is midnight on January 1 of the current year in the default time
            // zone, so both holidays are measured from the same instant.
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.DAY_OF_MONTH, 1);

            // This gets rid of time information that is not necessary
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            final DateRange range1 = getFirstOccurrence(holiday1, cal.getTime());
            final DateRange range2 = getFirstOccurrence(holiday2, cal.getTime());
            // Equal first occurrences fall back to name, then to country, the same tie-break order
            // as compareTo.
            if (range1.compareTo(range2) == 0)
            {
                if (holiday1.getName().compareTo(holiday2.getName()) == 0)
                {
                    return holiday1.getCountry().compareTo(holiday2.getCountry());
                }
                return holiday1.getName().compareTo(holiday2.getName());
            }
            return range1.compareTo(range2);
        }

        private DateRange getFirstOccurrence(final AbstractHoliday holiday, final Date targetDate)
        {
            if (holiday.getDateRuleType() == DateRuleType.RANGES)
            {
                // Range-based holidays use the first element the set's iterator gives rather than
                // searching from the target date; an empty collection makes next throw
                // NoSuchElementException.
                final Set<DateRange> ranges = ((DateRangeCollection)holiday.getDateRule()).getAllDateRanges();
                return ranges.iterator().next();
            }
            else
            {
                return holiday.getFirstOccurrence(targetDate);
            }
        }
    }

    /**
     * Created with an empty pattern because each use applies its own pattern under a lock; the US
     * locale fixes the month-name text.
     */
    protected static final transient SimpleDateFormat dateFormatter = new SimpleDateFormat("", Locale.US);

    /**
     * Maps the week-position constants to display words for getDayPosition; the capacity of 5
     * matches its five entries.
     */
    private static transient HashMap<Integer, String> weekPositionList = new HashMap<Integer, String>(5);

    static
    {
        weekPositionList.put(FIRST, "First");
        weekPositionList.put(SECOND, "Second");
        weekPositionList.put(THIRD, "Third");
        weekPositionList.put(FOURTH, "Fourth");
        weekPositionList.put(LAST, "Last");
    }
}
