/*
 * Holds a mutable, unordered set of DateRange objects as a date rule of type RANGES, and answers
 * rule queries by scanning that set. The queries cover whether a date is covered, which ranges
 * overlap a given range, and the nearest range starting before, after or at a date. Every query
 * walks the same backing set that the add, remove and set methods change, so results reflect the
 * set at the moment of the call. XML output builds on the superclass document and appends one
 * collection element whose child names come from a table filled once in a static initializer.
 * Calendar fields are read in the JVM default time zone, and setTimeZone has no effect.
 */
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
import org.jdom.output.XMLOutputter;

/**
 * A collection of zero or more DateRanges.
 */

@SuppressWarnings("unchecked")
public class DateRangeCollection extends DateRuleImpl {

    /**
     * Fixed serialization id; if instances are serialized, changing it stops earlier serialized
     * forms from being read back.
     */
    private static final long serialVersionUID = -6761629451735646930L;

    /**
     * Backing set for every query and mutator; HashSet means no ordering, and duplicates are
     * judged by DateRange equals and hashCode.
     */
    private Set<DateRange> dateRanges = new HashSet<DateRange>();

    private String name;

    private static final String[] elementNames;

    // The element names are stored encoded and decoded once when the class is loaded
    static {
        // Thirteen slots filled in a fixed order: the first pass runs the default case (nextCase
        // starts at -1) and writes slot 0, cases 0 through 10 write slots 1 to 11, and case 11
        // writes slot 12.
        String[] decoded = new String[13];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        // One pass of this labeled loop per string; each pass takes the current input text and the
        // case to run once the text has been processed.
        decode: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // State 0 rewrites the character at the current position, state 1 checks whether every
            // character has been handled; inputs of length 0 or 1 start in state 0, longer ones in
            // state 1.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        // The key is picked by position modulo 5, so the same five keys repeat
                        // across the string; the character is XORed with that key in place.
                        switch (position % 5) {
                            case 0:
                                key = 37;
                                break;
                            case 1:
                                key = 76;
                                break;
                            case 2:
                                key = 8;
                                break;
                            case 3:
                                key = 84;
                                break;
                            default:
                                key = 69;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        // The self-assignment leaves limit unchanged, so for a nonzero length this
                        // exits after one character and control returns to state 1, which decides
                        // whether another character is processed.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once position reaches the length, the whole buffer becomes an interned string
                // and is stored in the current slot.
                if ((limit = limit) <= position) {
                    String value = new String(buffer).intern();
                    int offset = limit;
                    // Each case stores the value at the current index, then sets the next index,
                    // the next input and the case that will store it.
                    switch (currentCase) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextCase = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            nextCase = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            nextCase = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            nextCase = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            nextCase = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            nextCase = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            // Only this last case assigns elementNames, so the final field is set
                            // exactly once, after all thirteen slots are filled.
                            elementNames = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    @Override
    public String toXML() {
        Document myDocument = toDocument();

        XMLOutputter outputter = JDOMUtility.getXMLOutputter(true);

        return outputter.outputString(myDocument);
    }

    @Override
    public Document toDocument() {

        // The superclass document supplies the root element; this method only appends the
        // collection subtree to it.
        Document myDocument = super.toDocument();

        Element rootElement = myDocument.getRootElement();

        // Every element name below is fetched by its index into elementNames; reusing an index
        // reuses the same tag, as the start and end elements do.
        Element collectionElement = new Element(elementNames[1]);

        rootElement.addContent(collectionElement);

        Element descriptionElement = new Element(elementNames[2]);

        descriptionElement.setText(getDescription());

        collectionElement.addContent(descriptionElement);

        // The description element is always written, but the range list element is left out
        // entirely when the set is empty.
        if (!getAllDateRanges().isEmpty()) {

            Element rangeListElement = new Element(elementNames[5]);

            collectionElement.addContent(rangeListElement);

            // Order of range elements follows HashSet iteration, which is unspecified, so two runs
            // over equal sets may emit ranges in different orders.
            Iterator dateRangeIterator = getAllDateRanges().iterator();

            while (dateRangeIterator.hasNext()) {

                DateRange dateRangeObject = (DateRange) dateRangeIterator.next();

                Date startDate = dateRangeObject.getStartDate();

                Date endDate = dateRangeObject.getEndDate();

                Element rangeElement = new Element(elementNames[0]);

                rangeListElement.addContent(rangeElement);

                // Single-day layout: start and end elements carry only hour and minute, and one
                // date element built from the start date is added to the range element after the
                // end element rather than inside the start element.
                if (dateRangeObject.hasSingleDayCoverage()) {

                    // Start and end times, followed by the start date

                    Element startElement = new Element(elementNames[6]);

                    rangeElement.addContent(startElement);

                    Element startTimeElement = new Element(elementNames[9]);

                    startElement.addContent(startTimeElement);

                    Element startHourElement = new Element(elementNames[8]);

                    startHourElement.setText(getDateProperty(startDate, Calendar.HOUR_OF_DAY));

                    startTimeElement.addContent(startHourElement);

                    Element startMinuteElement = new Element(elementNames[4]);

                    startMinuteElement.setText(getDateProperty(startDate, Calendar.MINUTE));

                    startTimeElement.addContent(startMinuteElement);

                    Element endElement = new Element(elementNames[10]);

                    rangeElement.addContent(endElement);

                    Element endTimeElement = new Element(elementNames[9]);

                    endElement.addContent(endTimeElement);

                    Element endHourElement = new Element(elementNames[8]);

                    endHourElement.setText(getDateProperty(endDate, Calendar.HOUR_OF_DAY));

                    endTimeElement.addContent(endHourElement);

                    Element endMinuteElement = new Element(elementNames[4]);

                    endMinuteElement.setText(getDateProperty(endDate, Calendar.MINUTE));

                    endTimeElement.addContent(endMinuteElement);

                    Element startDateElement = new Element(elementNames[3]);

                    rangeElement.addContent(startDateElement);

                    Element startYear = new Element(elementNames[7]);

                    startYear.setText(getDateProperty(startDate, Calendar.YEAR));

                    startDateElement.addContent(startYear);

                    Element startMonth = new Element(elementNames[12]);

                    // Calendar.MONTH counts from zero, so an offset of 1 is added; a March date
                    // yields 2 + 1, written as "3".
                    startMonth.setText(getDateProperty(startDate, Calendar.MONTH, 1));

                    startDateElement.addContent(startMonth);

                    Element startDay = new Element(elementNames[11]);

                    startDay.setText(getDateProperty(startDate, Calendar.DATE));

                    startDateElement.addContent(startDay);

                } else {

                    // Start and end each carry a full date and a time

                    Element startElement = new Element(elementNames[6]);

                    rangeElement.addContent(startElement);

                    // Multi-day layout: start and end each hold a date element followed by a time
                    // element, each built from its own Date, so a range spanning two days records
                    // both days.
                    Element startDateElement = new Element(elementNames[3]);

                    startElement.addContent(startDateElement);

                    Element startYear = new Element(elementNames[7]);

                    startYear.setText(getDateProperty(startDate, Calendar.YEAR));

                    startDateElement.addContent(startYear);

                    Element startMonth = new Element(elementNames[12]);

                    startMonth.setText(getDateProperty(startDate, Calendar.MONTH, 1));

                    startDateElement.addContent(startMonth);

                    Element startDay = new Element(elementNames[11]);

                    startDay.setText(getDateProperty(startDate, Calendar.DATE));

                    startDateElement.addContent(startDay);

                    Element startTimeElement = new Element(elementNames[9]);

                    startElement.addContent(startTimeElement);

                    Element startHourElement = new Element(elementNames[8]);

                    startHourElement.setText(getDateProperty(startDate, Calendar.HOUR_OF_DAY));

                    startTimeElement.addContent(startHourElement);

                    Element startMinuteElement = new Element(elementNames[4]);

                    startMinuteElement.setText(getDateProperty(startDate, Calendar.MINUTE));

                    startTimeElement.addContent(startMinuteElement);

                    Element endElement = new Element(elementNames[10]);

                    rangeElement.addContent(endElement);

                    Element endDateElement = new Element(elementNames[3]);

                    endElement.addContent(endDateElement);

                    Element endYear = new Element(elementNames[7]);

                    endYear.setText(getDateProperty(endDate, Calendar.YEAR));

                    endDateElement.addContent(endYear);

                    Element endMonth = new Element(elementNames[12]);

                    endMonth.setText(getDateProperty(endDate, Calendar.MONTH, 1));

                    endDateElement.addContent(endMonth);

                    Element endDay = new Element(elementNames[11]);

                    endDay.setText(getDateProperty(endDate, Calendar.DATE));

                    endDateElement.addContent(endDay);

                    Element endTimeElement = new Element(elementNames[9]);

                    endElement.addContent(endTimeElement);

                    Element endHourElement = new Element(elementNames[8]);

                    endHourElement.setText(getDateProperty(endDate, Calendar.HOUR_OF_DAY));

                    endTimeElement.addContent(endHourElement);

                    Element endMinuteElement = new Element(elementNames[4]);

                    endMinuteElement.setText(getDateProperty(endDate, Calendar.MINUTE));

                    endTimeElement.addContent(endMinuteElement);
                }
            }
        }

        return myDocument;
    }

    @Override
    public void setTimeZone(TimeZone timeZone) {
        // DateRanges do not contain a TimeZone variable

    }

    /**
     * Returns the chosen Calendar field as a decimal string with no offset, or null for a null
     * date; for 14:05, HOUR_OF_DAY gives "14" and MINUTE gives "5".
     */
    public String getDateProperty(Date date, int property) {

        return getDateProperty(date, property, 0);
    }

    private String getDateProperty(Date date, int property, int offset) {

        if (date != null) {

            // Calendar.getInstance uses the default time zone and locale, so the same Date can
            // give a different hour or day on machines with different defaults.
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(date);

            // The offset is added to the raw field value before it is turned into a string.
            String dateString = Integer.toString(calendar.get(property) + offset);

            if (dateString.length() < 2) {
                return "" + dateString;
            } else {
                return dateString;
            }
        }

        return null;
    }

    @Override
    public SortedSet<DateRange> getStartRanges(DateRange present) {

        // TreeSet orders entries by DateRange natural ordering and keeps only one of any ranges
        // that compare equal; present must be non-null.
        SortedSet<DateRange> startingWithinRanges = new TreeSet<DateRange>();

        Iterator ranges = getDateRanges().iterator();

        while (ranges.hasNext()) {

            DateRange dateRange = (DateRange) ranges.next();

            // Whole stored ranges are kept, not clipped, whenever the argument overlaps them.
            if (present.overlaps(dateRange)) {

                startingWithinRanges.add(dateRange);
            }
        }

        return startingWithinRanges;
    }

    @Override
    public SortedSet<DateRange> getDateRanges(DateRange dateRange) {

        SortedSet<DateRange> overlappingDateRanges = new TreeSet<DateRange>();

        Iterator someDateRanges = getDateRanges().iterator();

        while (someDateRanges.hasNext()) {

            DateRange myDateRange = (DateRange) someDateRanges.next();

            if (myDateRange.overlaps(dateRange)) {

                // Each overlapping stored range is clipped to the argument, and clipped results
                // that are empty are dropped.
                DateRange intersection = myDateRange.intersection(dateRange);

                if (!intersection.isEmptyRange()) {

                    overlappingDateRanges.add(intersection);
                }
            }
        }

        // The result is whatever the inherited normalizer returns for these intersections, with
        // null as its second argument; with stored 09:00-11:00 and 10:00-12:00 and a query of
        // 10:30-13:00, the intersections are 10:30-11:00 and 10:30-12:00 before that step.
        overlappingDateRanges = normalizer.addDateRanges(overlappingDateRanges, null);

        return overlappingDateRanges;
    }

    @Override
    public boolean inRange(Date date) {

        Iterator ranges = getDateRanges().iterator();

        while (ranges.hasNext()) {

            DateRange range = (DateRange) ranges.next();

            // Null entries, which can arrive through setDateRanges, are skipped; the first range
            // covering the date returns true, and an empty set gives false.
            if (range != null && range.inRange(date)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns the closest preceeding occurrence of one of the DateRanges that make up the DateRule
     */

    @Override
    public DateRange getPreviousOccurrence(Date startDate) {

        DateRange result = null;

        // initialize to at the earlest possible to any date

        Date closestPreviousStartDate = new Date(0);

        Iterator ranges = getDateRanges().iterator();

        while (ranges.hasNext()) {

            DateRange localDateRange = (DateRange) ranges.next();

            if (localDateRange != null) {

                Date localDateRangeStartDate = localDateRange.getStartDate();

                // Both tests are strict, so a range starting exactly at startDate is not previous,
                // and on equal start times the first range found in iteration order is kept; with
                // starts at 08:00, 09:00 and 11:00 and startDate 10:00, the 09:00 range is
                // returned; startDate must be non-null.
                if (localDateRangeStartDate.getTime() < startDate.getTime()
                        && localDateRangeStartDate.getTime() > closestPreviousStartDate.getTime()) {

                    closestPreviousStartDate = localDateRangeStartDate;

                    result = localDateRange;
                }
            }
        }

        return result;
    }

    /**
     * Returns the closest subsequent occurrence of one of the DateRanges that make up the DateRule
     */

    @Override
    public DateRange getNextOccurrence(Date startDate) {

        DateRange result = null;

        // initialize to the latest date possible

        Date closestNextStartDate = new Date(Long.MAX_VALUE);

        Iterator ranges = getDateRanges().iterator();

        while (ranges.hasNext()) {

            DateRange localDateRange = (DateRange) ranges.next();

            if (localDateRange != null) {

                Date localDateRangeStartDate = localDateRange.getStartDate();

                // Strict on both sides: with starts at 08:00, 09:00 and 11:00 and startDate 09:00,
                // the 11:00 range is returned, and ties keep the first one found; null means
                // nothing starts later.
                if (localDateRangeStartDate.getTime() > startDate.getTime()
                        && localDateRangeStartDate.getTime() < closestNextStartDate.getTime()) {

                    closestNextStartDate = localDateRangeStartDate;

                    result = localDateRange;
                }
            }
        }

        return result;
    }

    /**
     * Returns the earliest of the DateRanges that make up the DateRule starting at or after the given date
     */

    @Override
    public DateRange getFirstOccurrence(Date date) {

        DateRange result = null;

        // initialize to the latest date possible

        Date firstOccurance = new Date(Long.MAX_VALUE);

        Iterator ranges = getDateRanges().iterator();

        while (ranges.hasNext()) {

            DateRange localDateRange = (DateRange) ranges.next();

            if (localDateRange != null) {

                Date localDateRangeStartDate = localDateRange.getStartDate();

                // Both comparisons are inclusive, so a range starting exactly at date qualifies
                // (starts 09:00 and 11:00 with date 09:00 give the 09:00 range), and on equal
                // start times a later-iterated range replaces an earlier one.
                if (localDateRangeStartDate.compareTo(date) >= 0
                        && localDateRangeStartDate.compareTo(firstOccurance) <= 0) {

                    firstOccurance = localDateRangeStartDate;

                    result = localDateRange;
                }
            }
        }

        return result;
    }

    /**
     * Returns an iterator over the DateRanges in this collection
     */

    public Iterator getIterator() {

        // Iterates the live backing set, so removing through this iterator removes from the
        // collection.
        return getDateRanges().iterator();
    }

    public void addDateRange(DateRange candidate) {

        // Null is ignored, and a range equal to one already held is not stored twice.
        if (candidate != null) {

            getDateRanges().add(candidate);
        }
    }

    public void addAllRanges(DateRangeCollection dateRangeCollection) {

        if (dateRangeCollection != null) {

            // Reads the other instance's set directly; the same DateRange references end up in
            // both collections.
            getDateRanges().addAll(dateRangeCollection.getDateRanges());
        }
    }

    public void addAllRanges(SortedSet<DateRange> dateRangesSet) {

        if (dateRangesSet != null) {

            getDateRanges().addAll(dateRangesSet);
        }
    }

    /**
     * Returns true if the candidate range has been added to the set for this collection.
     */

    public boolean hasDateRange(DateRange candidate) {

        if (candidate != null) {

            // Lookup uses DateRange equals and hashCode; a null candidate is reported as absent.
            return getDateRanges().contains(candidate);
        } else {

            return false;
        }
    }

    public void removeDateRange(DateRange candidate) {

        if (candidate != null) {

            // Removes by equality, and a range not present is silently ignored.
            getDateRanges().remove(candidate);
        }
    }

    /**
     * Single accessor for the backing set; every query and mutator goes through it.
     */
    private Set<DateRange> getDateRanges() {
        return dateRanges;
    }

    public void setDateRanges(Set<DateRange> dateRanges) {
        // Stores the caller's set itself, so later changes made by the caller are seen by this
        // collection and the reverse.
        this.dateRanges = dateRanges;
    }

    public Set<DateRange> getAllDateRanges() {
        // Returns the live backing set rather than a copy, so changes through it alter this
        // collection.
        return getDateRanges();
    }

    /**
     * Returns a SortedSet of the DateRanges, coalesced.
     */

    public SortedSet<DateRange> getCoalescedDateRanges() {

        // Hands the whole unordered backing set to the inherited normalizer with null as its
        // second argument and returns its result.
        return normalizer.addDateRanges(getDateRanges(), null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DateRuleType getType() {
        // Returns the same constant as getDateRuleType.
        return DateRuleType.RANGES;
    }

    @Override
    public DateRuleType getDateRuleType() {
        return DateRuleType.RANGES;
    }

    protected void setDateRuleType(DateRuleType dateRuleType) {
        // Only validates: RANGES is accepted with no change, and any other type throws, so the
        // rule type of this class cannot change.
        if(dateRuleType!=DateRuleType.RANGES){
            throw new TelviRoBadStateArgumentException(logString(LogMessages.INVALID_DATE_RULE));
        }
    }

    public List<Object> registerMyEquates() {

        // Builds the list from the live range set, the rule type and the name through the
        // inherited createEquatesList.
        return createEquatesList(getDateRanges(), getDateRuleType(), getName());
    }
}
