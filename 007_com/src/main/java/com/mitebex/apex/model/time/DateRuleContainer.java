package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;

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
 * Container to hold a list of DateRules.
 * @see com.mitebex.apex.model.time.DateRule
 */
public class DateRuleContainer extends DateRuleImpl {
    /**
     * Set of DateRules that are used to create new DateRanges for this
     * DateRuleContainer.
     */
    private Set<DateRule> inclusiveRules    =   new HashSet<DateRule>();

    /**
     * Set of DateRules that are used to purge DateRanges from the list of
     * DateRanges created from the 'inclusiveRules'.
     */
    private Set<DateRule> exclusiveRules    =   new HashSet<DateRule>();

    /**
     * Associated Site that this DateRuleContainer is normally associated with
     * (Optional).
     */
    private Site    site;
  
    private boolean includeSiteHolidays;
    private static final String[] STRINGS;
    private DateRuleContainer(final DateRuleContainer drContainer) {
        // the rule sets are copied, not shared
        inclusiveRules.addAll(drContainer.inclusiveRules);
        exclusiveRules.addAll(drContainer.exclusiveRules);
    }
    public DateRuleContainer() {
    }
    /**
     * Return the total number of DateRule's in this DateRuleContainer.
     *
     * Size is the total of the Exclusive and Inclusive sets.
     *
     * @return the number of DateRules in this DateRuleContainer.
     */
    public int getSize() {
        return (getInclusiveRules().size() + getExclusiveRules().size());
    }

    /**
     * Indicate whether this DateRuleContainer has any DateRules in it.
     *
     * @return true if this DateRuleContainer has any DateRules; false
     * otherwise.
     */
    public boolean hasRules() {
        return (getSize() > 0);
    }
    @Override
    public String toXML() {
        return JDOMUtility.getXMLOutputter(true).outputString(toDocument());
    }
    @Override
    public Document toDocument() {
        final Element ruleContainerEl   =   new Element(STRINGS[2]);
        final Element inclusiveEl   =   new Element(STRINGS[1]);
        for (final DateRule rule : getInclusiveRules()) {
            inclusiveEl.addContent(rule.toDocument().removeContent());
        }
        ruleContainerEl.addContent(inclusiveEl);
        final Element exclusiveEl   =   new Element(STRINGS[3]);
        for (final DateRule rule : getExclusiveRules()) {
            exclusiveEl.addContent(rule.toDocument().removeContent());
        }
        ruleContainerEl.addContent(exclusiveEl);
        final Document doc  =   super.toDocument();
        doc.getRootElement().addContent(ruleContainerEl);
        return doc;
    }
    @Override
    public void setTimeZone(final TimeZone timeZone) {
        for (final DateRule rule : getInclusiveRules()) {
            if (rule != null) {
                rule.setTimeZone(timeZone);
            }
        }
        for (final DateRule rule : getExclusiveRules()) {
            if (rule != null) {
                rule.setTimeZone(timeZone);
            }
        }
    }
    @Override
    public SortedSet<DateRange> getStartRanges(final DateRange range) {
        final DateRuleContainer siteHolidays    =   getSiteHolidays();
        if (siteHolidays != null) {
            return siteHolidays.getStartRanges(range);
        } else {
            SortedSet<DateRange>    startRanges =   new TreeSet<DateRange>();
            for (final DateRule rule : getInclusiveRules()) {
                if (rule != null) {
                    // is holiday in range?
                    if (rule.getClass().equals(SiteHoliday.class)) {
                        if (((SiteHoliday) rule).getDateRanges(range).size() <= 0) {
                            continue;
                        }
                        // calculate position of holiday and add all fit to end.
                        startRanges.addAll(rule.getDateRanges(range));
                        continue;
                    }
                    // add start ranges
                    startRanges.addAll(rule.getStartRanges(range));
                }
            }
            for (final DateRule rule : getExclusiveRules()) {
                if (rule != null) {
                    // is holiday in range?
                    if (rule.getClass().equals(SiteHoliday.class)) {
                        if (((SiteHoliday) rule).getDateRanges(range).size() <= 0) {
                            continue;
                        }
                        // calculate position of holiday and add all fit to end.
                        startRanges = normalizer.subtractDateRanges(
                                startRanges, rule.getDateRanges(range));
                        continue;
                    }
                    startRanges = normalizer.subtractDateRanges(
                            startRanges, rule.getStartRanges(range));
                }
            }
            return startRanges;
        }
    }

    /**
     * Return the List of DateRanges for the given DateRange.
     *
     * This method first gets the normalized DateRanges for the inclusive list
     * and subtracts the normalized DateRanges for the exclusive list.
     *
     * @param period the period that you want the DateRanges for
     * @return the SortedSet of DateRanges representing the period that apply
     * to normalized period
     * @see com.mitebex.apex.model.time.DateRule#getDateRanges(DateRange)
     */
    @Override
    public SortedSet<DateRange> getDateRanges(final DateRange period) {
        final Date    dateStart   =   period.getStartDate();
        final Date    dateEnd     =   period.getEndDate();
        final SortedSet<DateRange> startRanges    =   getStartRanges(period);
        final SortedSet<DateRange> tempDateRanges    =   new TreeSet<DateRange>();
        for (final DateRange nextRange : startRanges) {
            // add as much as we can from the start ranges
            final DateRange range   =   new DateRangeImpl(nextRange);
            if (nextRange == null || nextRange.before(dateStart) ||
                    nextRange.after(dateEnd) ||
                    nextRange.getStartDate().equals(nextRange.getEndDate())) {
                continue;
            }
            if (nextRange.inRange(dateStart)) {
                // use startDate as startTime
                range.setStartDate(dateStart);
                tempDateRanges.add(range);
            }
            if (nextRange.inRange(dateEnd)) {
                // add endDate as endTime
                range.setEndDate(dateEnd);
                tempDateRanges.add(range);
            }
            tempDateRanges.add(range);
        }
        return tempDateRanges;
    }

    public boolean hasShiftInRange(final Date    startTime, final Date      endTime) {
        final DateRange inRange   =   new DateRangeImpl();
        inRange.setStartDate(startTime);
        inRange.setEndDate(endTime);
        final SortedSet<DateRange> startRanges    =   getStartRanges(inRange);
        for (final DateRange nextRange : startRanges) {
            if (nextRange.overlaps(inRange)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean inRange(final Date date) {
        // is holiday in range?
        final DateRuleContainer siteHolidays    =   getSiteHolidays();
        if (siteHolidays != null) {
            return siteHolidays.inRange(date);
        } else {
            for (final DateRule rule : getExclusiveRules()) {
                if (rule != null && rule.inRange(date)) {
                    return false;
                }
            }
            for (final DateRule rule : getInclusiveRules()) {
                if (rule != null && rule.inRange(date)) {
                    return true;
                }
            }
            return false;
        }
    }
    @Override
    public DateRange getPreviousOccurrence(final Date startDate) {
        // is holiday in range?
        final DateRuleContainer siteHolidays    =   getSiteHolidays();
        if (siteHolidays != null) {
            return siteHolidays.getPreviousOccurrence(startDate);
        } else {
            SortedSet<DateRange> startRanges = new TreeSet<DateRange>();
            final SortedSet<DateRange>    tempStartRanges =   new TreeSet<DateRange>();
            for (final DateRule rule : getInclusiveRules()) {
                if (rule != null) {
                    final DateRange nextRange   =   rule.getPreviousOccurrence(startDate);
                    if (nextRange != null) {
                        tempStartRanges.add(nextRange);
                    }
                }
            }
            final DateRange range   =   findRangeForRanges(tempStartRanges);
            if (range != null) {

                for (final DateRule rule : getExclusiveRules()) {
                    // is holiday in range?
                    if (rule != null &&
                            (rule.getClass().equals(SiteHoliday.class))) {
                        if (((SiteHoliday) rule).getDateRanges(range).size() <= 0) {
                            continue;
                        }
                        // calculate position of holiday and add all fit to end.
                        startRanges.addAll(rule.getDateRanges(range));
                        continue;
                    }
                    if (rule != null) {
                        startRanges.addAll(rule.getStartRanges(range));
                    }
                }
            }
            // subtract the exclusive ranges from the inclusive occurrences
            startRanges    =   normalizer.subtractDateRanges(tempStartRanges,  startRanges);


            if (startRanges.isEmpty()) {
                return null;
            } else {
                // return the last one
                return startRanges.last();
            }
        }
    }
    @Override
    public DateRange getNextOccurrence(final Date startDate) {
        // is holiday in range?
        final DateRuleContainer siteHolidays    =   getSiteHolidays();
        if (siteHolidays != null) {
            return siteHolidays.getNextOccurrence(startDate);
        } else {
            SortedSet<DateRange> startRanges = new TreeSet<DateRange>();
            final SortedSet<DateRange>    tempStartRanges =   new TreeSet<DateRange>();
            for (final DateRule rule : getInclusiveRules()) {
                if (rule != null) {
                    final DateRange nextRange   =   rule.getNextOccurrence(startDate);
                    if (nextRange != null) {
                        tempStartRanges.add(nextRange);
                    }
                }
            }
            final DateRange range   =   findRangeForRanges(tempStartRanges);
            if (range != null) {

                for (final DateRule rule : getExclusiveRules()) {
                    // is holiday in range?
                    if (rule != null &&
                            (rule.getClass().equals(SiteHoliday.class))) {
                        if (((SiteHoliday) rule).getDateRanges(range).size() <= 0) {
                            continue;
                        }
                        // calculate position of holiday and add all fit to end.
                        startRanges.addAll(rule.getDateRanges(range));
                        continue;
                    }
                    if (rule != null) {
                        startRanges.addAll(rule.getStartRanges(range));
                    }
                }
            }
            // subtract the exclusive ranges from the inclusive occurrences
            startRanges    =   normalizer.subtractDateRanges(tempStartRanges,  startRanges);


            if ((startRanges == null) || startRanges.isEmpty()) {
                return null;
            } else {
                // return the first one
                return startRanges.first();
            }
        }
    }

    /**
     * Find the first occurrence of this DateRule after the given Date.
     *
     * @param startDate a single Date defining the period to check against.
     * @return the first occurrence after the given Date
     */

    @Override
    public DateRange getFirstOccurrence(final Date startDate) {
        // is holiday in range?
        final DateRuleContainer siteHolidays    =   getSiteHolidays();
        if (siteHolidays != null) {
            return siteHolidays.getFirstOccurrence(startDate);
        } else {
            SortedSet<DateRange> startRanges = new TreeSet<DateRange>();
            final SortedSet<DateRange>    tempStartRanges =   new TreeSet<DateRange>();
            for (final DateRule rule : getInclusiveRules()) {
                if (rule != null) {
                    final DateRange nextRange   =   rule.getFirstOccurrence(startDate);
                    if (nextRange != null) {
                        tempStartRanges.add(nextRange);
                    }
                }
            }
            final DateRange range   =   findRangeForRanges(tempStartRanges);
            if (range != null) {

                for (final DateRule rule : getExclusiveRules()) {
                    // is holiday in range?
                    if (rule != null &&
                            (rule.getClass().equals(SiteHoliday.class))) {
                        if (((SiteHoliday) rule).getDateRanges(range).size() <= 0) {
                            continue;
                        }
                        // calculate position of holiday and add all fit to end.
                        startRanges.addAll(rule.getDateRanges(range));
                        continue;
                    }
                    if (rule != null) {
                        startRanges.addAll(rule.getStartRanges(range));
                    }
                }
            }
            // subtract the exclusive ranges from the inclusive occurrences
            startRanges    =   normalizer.subtractDateRanges(tempStartRanges,  startRanges);


            if ((startRanges == null) || startRanges.isEmpty()) {
                return null;
            } else {
                // return the first one
                return startRanges.first();
            }
        }
    }

    /**
     * Take a list of DateRanges and turn it into ONE DateRange.
     *
     * This display only makes sense if ALL of the DateRanges are
     * sequentially in one day.
     *
     * @param ranges the set of DateRanges to be converted
     * @return one DateRange corresponding to the set
     */
    private DateRange findRangeForRanges(final Set<DateRange> ranges) {
        DateRange result = null;
        for (final DateRange nextRange : ranges) {
            if (result == null) {
                result  =   new DateRangeImpl(nextRange);
            }
            if (nextRange.getStartDate().before(result.getStartDate())) {
                result.setStartDate(nextRange.getStartDate());
            }
            if (nextRange.getEndDate().after(result.getEndDate())) {
                result.setEndDate(nextRange.getEndDate());
            }
        }
        return result;
    }

    /**
     * Returns an iterator attached to inclusive rules.
     * @return an iterator attached to inclusive rules.
     */
    public Iterator<DateRule>    getInclusiveRuleIterator() {
        return getInclusiveRules().iterator();
    }

    /**
     * Returns an iterator attached to exclusive rules.
     * @return an iterator attached to exclusive rules.
     */
    public Iterator<DateRule>    getExclusiveRuleIterator() {
        return getExclusiveRules().iterator();
    }

    /**
     * Add an inclusive DateRule to this DateRuleContainer.
     *
     * @param dateRule the DateRule to add to this DateRuleContainer
     */
    public void addInclusiveRule    (final DateRule dateRule) {
        getInclusiveRules().add(dateRule);
    }

    /**
     * Check if an inclusive DateRule exists.
     *
     * @param dateRule the DateRule to check for
     * @return a boolean indicating whether the DateRule is in the inclusive list.
     */
    public boolean hasInclusiveRule   (final DateRule dateRule) {
        return getInclusiveRules().contains(dateRule);
    }

    /**
     * Check if an inclusive DateRule exists.
     *
     * @param dateRuleId the id to check for
     * @return a boolean indicating whether the DateRule is in the inclusive
     * list.
     */
    public boolean hasInclusiveRuleById   (final long dateRuleId) {
        for (final DateRule dateRule : getInclusiveRules()) {
            if (dateRule.getId() == dateRuleId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if an inclusive DateRule exists by description.
     *
     * @param dateRule the DateRule to check for
     * @return a boolean indicating whether the DateRule is in the inclusive
     * list.
     */
    public boolean hasInclusiveRuleByDescription   (final DateRule dateRule) {
        if (dateRule == null) {
            return false;
        }
        for (final DateRule nextDateRule : getInclusiveRules()) {
            if (nextDateRule.getDescription().equals(dateRule.getDescription())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Remove an inclusive DateRule.
     *
     * @param dateRule the DateRule to remove from the inclusive list
     */
    public void removeInclusiveRule (final DateRule dateRule) {
        getInclusiveRules().remove(dateRule);
    }

    /**
     * Remove all inclusive rules.
     */
    public void removeAllInclusiveRules() {
        getInclusiveRules().clear();
    }

    /**
     * Remove all exclusive rules.
     */
    public void removeAllExclusiveRules() {
        getExclusiveRules().clear();
    }

    /**
     * Remove all rules.
     */
    public void removeAllRules() {
        removeAllInclusiveRules();
        removeAllExclusiveRules();
    }

    /**
     * Add an exclusive DateRule to this DateRuleContainer.
     *
     * @param dateRule the DateRule to add to this DateRuleContainer
     */
    public void addExclusiveRule    (final DateRule dateRule) {
        getExclusiveRules().add(dateRule);
    }

    /**
     * Check if an exclusive DateRule exists.
     *
     * @param dateRule the DateRule to check for
     * @return a boolean indicating whether the DateRule is in the exclusive
     * list
     */
    public boolean hasExclusiveRule   (final DateRule dateRule) {
        return getExclusiveRules().contains(dateRule);
    }

    /**
     * Check if an exclusive DateRule exists.
     * 
     * @param dateRuleId the id to check for
     * @return a boolean indicating whether the DateRule is in the exclusive
     * list
     */
    public boolean hasExclusiveRuleById   (final long dateRuleId) {
        for (final DateRule dateRule : getExclusiveRules()) {
            if (dateRule.getId() == dateRuleId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if an exclusive DateRule exists by description.
     *
     * @param dateRule the DateRule to check for
     * @return a boolean indicating whether the DateRule is in the exclusive
     * list.
     */
    public boolean hasExclusiveRuleByDescription   (final DateRule dateRule) {
        if (dateRule == null) {
            return false;
        }
        for (final DateRule nextDateRule : getExclusiveRules()) {
            if (nextDateRule.getDescription().equals(dateRule.getDescription())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove an exclusive DateRule.
     *
     * @param dateRule the DateRule to remove from the exclusive list
     */
    public void removeExclusiveRule (final DateRule dateRule) {
        getExclusiveRules().remove(dateRule);
    }

    /**
     * Get the set of inclusive DateRules.
     * @return the inclusive set of DateRules
     */
    public Set<DateRule> getInclusiveRules() {
        return inclusiveRules;
    }

    /**
     * Set the inclusive DateRule's.
     * @param inclusive the set of inclusive DateRule's
     */
    public void setInclusiveRules(final Set<DateRule> inclusive) {
        this.inclusiveRules = inclusive;
    }

    /**
     * Get the set of exclusive DateRules.
     *
     * @return the exclusive set of DateRules
     */
    protected Set<DateRule> getExclusiveRules() {
        return exclusiveRules;
    }

    /**
     * Set the exclusive DateRule's.
     * @param exclusive the set of exclusive DateRule's
     */
    protected void setExclusiveRules(final Set<DateRule> exclusive) {
        this.exclusiveRules = exclusive;
    }

    /**
     * @see com.mitebex.apex.model.time.DateRule#getDateRuleType().
     * @return DateRuleType.CONTAINER
     */
    public DateRuleType getType() {
        return DateRuleType.CONTAINER;
    }

    /**
     * @return DateRuleType.CONTAINER
     */
    @Override
    public DateRuleType getDateRuleType() {
        return DateRuleType.CONTAINER;
    }

    protected void setDateRuleType(final DateRuleType dateRuleType) {
        if (dateRuleType != DateRuleType.CONTAINER) {
            throw new TelviRoBadStateArgumentException(STRINGS[0]);
        }
    }

    /**
     * This constructs a list of the persistence members.
     * This does not include inherited members from the parent, but does include
     * inherited members from this generation.
     *
     * @return list of persistence members in the physical model of this object
     */
    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[] {
            getDateRuleType(),
            getInclusiveRules(),
            getExclusiveRules(),
        });
    }

    /**
     * Creates a deep structural copy of this DateRuleContainer.
     * @return a DateRuleContainer copy
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        final DateRuleContainer cloneDateRule = new DateRuleContainer();
        cloneDateRule.setDateRuleType(getDateRuleType());
        cloneDateRule.setExcludeHolidays(isExcludeHolidays());
        cloneDateRule.setDescription(getDescription());
        cloneDateRule.setVisible(isVisible());
        cloneDateRule.setSite(getSite());
        cloneDateRule.setIncludeSiteHolidays(isIncludeSiteHolidays());

        if (getInclusiveRules() != null) {
            for (final DateRule dateRule : getInclusiveRules()) {
                cloneDateRule.addInclusiveRule((DateRule) dateRule.clone());
            }
        }

        if (getExclusiveRules() != null) {
            for (final DateRule dateRule : getExclusiveRules()) {
                cloneDateRule.addExclusiveRule((DateRule) dateRule.clone());
            }
        }
        return cloneDateRule;
    }
    /**
     * include site holidays in inclusive rules when searching for next
     * occurrence.
     * @return whether site holidays are included.
     */
    public boolean isIncludeSiteHolidays() {
        return includeSiteHolidays;
    }
    /**
     * @param includeSiteHolidays The includeSiteHolidays to set.
     */
    public void setIncludeSiteHolidays(final boolean includeSiteHolidays) {
        this.includeSiteHolidays = includeSiteHolidays;
    }
    /**
     * Build a dateRuleContainer from this site holiday.
     * The site holidays are either included or excluded, depending on
     * whether site holidays are included with the normal schedule.
     * @return holiday rule.
     */
    public DateRuleContainer getSiteHolidays() {
        final DateRule             rule        =   getInclusiveRules().iterator().next();
        final Site                  site        =   getSite();
        if ((site == null) ||
                ((rule != null) && ! rule.getClass().equals(RepeatingPattern.class))) {
            return null;
        }
        final DateRuleContainer    drc         =   new DateRuleContainer();
        final HolidayContainer      holidays    =   new HolidayContainer();
        holidays.setEndDate(((RepeatingPattern) rule).getUntil());
        holidays.setSite(site);
        // add range
        final DateRange range   =   new DateRangeImpl();
        range.setStartDate(((RepeatingPattern)rule).getInitialStartDate());
        range.setEndDate(((RepeatingPattern)rule).getInitialEndDate());
        holidays.setStartRange(range);
        
        // add holidays, clear off all others.
        if (isIncludeSiteHolidays()) {
            drc.getInclusiveRules().clear();
            drc.getInclusiveRules().add(holidays);
        } else {
            drc.getExclusiveRules().clear();
            drc.getExclusiveRules().add(holidays);
        }
        // add regular rule
        drc.addInclusiveRule(new DateRuleContainer(this));
        return drc;    
    }
    /**
     * Site that this rule relates to.  This is Optional.
     * @return the site associated with this RuleContainer.
     */
    public Site getSite() {
        return site;
    }
    
  
    /**
     * @param site The site to set.
     */
    public void setSite(final Site site) {
        this.site = site;
    }
    static {
        // string table, XOR-decoded at class load
        final String[] encoded = {"", "", "", ""};
        final int[]    key     = {29, 113, 97, 21, 38};
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
