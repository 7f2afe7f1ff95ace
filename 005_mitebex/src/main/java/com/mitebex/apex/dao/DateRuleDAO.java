package com.mitebex.apex.dao;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.CustomHoliday;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.RepeatingPattern;

import java.util.Collection;
import java.util.List;

/**
 * DAO containing date rule persistence functionality.
 *
 */
public interface DateRuleDAO {

    /**
     * Get a DateRule, specified by id.
     * @param ruleId DateRule configuration id.
     * @return Found DateRule
     */
    DateRule getRule(long ruleId);

    /**
     * Get a RepeatingPattern, specified by id.
     * @param patternId RepeatingPattern configuration id.
     * @return Found RepeatingPattern
     */
    RepeatingPattern getRepeatingPattern(long patternId);

    /**
     * Get a RepeatingPattern, specified by external key.
     * @param essId String ID uniquely identifying the pattern rule in an external system, for the purpose of
     *        comparing with external records to perform updates.
     * @param orgId Owning organization id
     * @return Found RepeatingPattern.
     */
    RepeatingPattern getRepeatingPatternByExternalKey(String essId, long orgId);

    /**
     * Get a DeviceTimeframe, specified by name and device.
     * @param name Name of DeviceTimeframe to find
     * @param device Device of DeviceTimeframe to find
     * @return Found DeviceTimeframe.
     */
    DeviceTimeframe getDeviceTimeframeByNameAndDevice(String name, Device device);

    /**
     * Persist a DateRule.
     * @param dateRule rule to persist.
     * @return Persisted copy.
     */
    DateRule mergeDateRule(DateRule dateRule);

    /**
     * Get a list of all standard holidays.
     * @return Collection of StandardHoliday.
     */
    List<Holiday> getStandardHolidays();

    /**
     * Get a standard holiday by id.
     * @param id Database id of desired standard holiday.
     * @return Holiday specified.
     */
    public Holiday getStandardHoliday(long id);

    /**
     * Get a custom holiday by id.
     * @param id Database id of desired custom holiday.
     * @return Holiday specified.
     */
    public CustomHoliday getCustomHoliday(long id);

    /**
     * Persist a Holiday.
     * @param holiday Holiday to persist.
     * @return Persisted copy.
     */
    public Holiday mergeHoliday(Holiday holiday);

    /**
     * Save or update a DateRule.
     * @param dateRule Date rule to save or update.
     */
    public void saveOrUpdate(DateRule dateRule);

    /**
     * Persist a Holiday.
     * @param holiday Holiday to persist.
     */
    public void saveOrUpdateHoliday(Holiday holiday);

    /**
     * Delete a Holiday.
     * @param holiday Holiday to delete.
     */
    public void deleteHoliday(Holiday holiday);

    /**
     * Delete a Holiday by id.
     * @param id Id of holiday to delete.
     */
    public void deleteHoliday(long id);

    /**
     * Filters the holiday based on name and organization.
     *
     * @param filterParams search criteria encapsulating filtering parameters.
     * @return a collection of custom holidays that satisfy the filter criteria.
     */
    public List<Holiday> searchCustomHolidays(SearchCriteria filterParams);

    /**
     * Filters the holiday based on name and organization.
     *
     * @param filterParams search criteria encapsulating filtering parameters.
     * @return a collection of standard holidays that satisfy the filter criteria.
     */
    public List<Holiday> searchStandardHolidays(SearchCriteria filterParams);

    /**
     * Determine if a holiday with a matching name exists in the organization with a different id than the holiday passed.
     *
     * @param holidayName holiday name to check for.
     * @param holidayId id of holiday to ignore in the comparision.
     * @param holidayOrganizationId id of organization to check.
     * @param orgToCheck organization to check.
     * @return True if a custom holiday with a matching name exists in the organization.
     */
    public boolean checkIfNameExists(String holidayName, Long holidayId,
            Long holidayOrganizationId, Organization orgToCheck);

    /**
     * Retrieves device timeframe identifiers of all device timeframe rules in an organization.
     *
     * @param orgId id of the organization that device timeframe rules should belong to.
     * @return the collection of device timeframe rule identifiers.
     */
    public Collection<Long> getAllDeviceTimeframeRuleIDsInOrg(long orgId);

}
