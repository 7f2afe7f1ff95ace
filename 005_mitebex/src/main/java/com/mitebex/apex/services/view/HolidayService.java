/*
 * Declares storage, lookup, cloning, deletion, merging, search and name checks for standard and
 * custom holidays and their date rules. A DateRule can be viewed as a RepeatingPattern, a
 * DateRangeCollection or a DateRuleContainer through the three getters. Holidays and date rules
 * each have separate saveOrUpdate and merge methods.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.CustomHoliday;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DateRuleContainer;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.RepeatingPattern;

import java.util.Collection;
import java.util.List;

public interface HolidayService {
    
    public Holiday getStandardHoliday(long id);

    public Holiday saveOrUpdateHoliday(Holiday holiday);

    public DateRule saveOrUpdateDateRule(DateRule rule);
    
    public Holiday createStandardHoliday();
    
    public Holiday createCustomHoliday(Organization organization);
    
    public RepeatingPattern getRepeatingPattern(DateRule holiday);

    public DateRangeCollection getDateRangeCollection(DateRule holiday);

    public DateRuleContainer getDateRuleContainer(DateRule holiday);

    /**
     * createCustomHoliday returns the general Holiday type, whereas cloneHoliday and
     * getCustomHoliday return CustomHoliday.
     */
    public CustomHoliday cloneHoliday(long id);

    public CustomHoliday getCustomHoliday(long id);

    public void deleteCustomHoliday(long id);

    public void deleteHoliday(long id);

    public List<Holiday> searchHolidays(Country country, String searchTerm);

    /**
     * Selects from a collection the caller already holds, with the id given as a string.
     */
    public Holiday getHolidayWithId(String id, Collection<Holiday> holidays);

    public Holiday mergeHoliday(Holiday holiday);

    public DateRule mergeDateRule(DateRule rule);

    /**
     * The holiday and country ids are boxed Long, so the compiler accepts null for them.
     */
    public boolean checkIfNameExists(String trim, Long holidayId, Long countryId, Organization organization);

}
