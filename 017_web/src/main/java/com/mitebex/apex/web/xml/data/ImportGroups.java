/*
 * Creates or deletes time groups from the rows of a "Groups" spreadsheet, one row per call.
 * importData handles rows whose Operation does not mention "remove": it rejects a name already in
 * use, creates a group, sets its observers from the ObserverRole default, resolves its time zone
 * through lookupTimezone, makes the current user its only supervisor, and then saves it.
 * removeData handles only the rows that importData skips, deleting the named group. Known import
 * exceptions pass through unchanged, and any other failure is wrapped in UnknownImportException.
 */
package com.mitebex.apex.web.xml.data;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.web.services.XMLDataServiceImpl;
import com.mitebex.apex.web.xml.data.exception.GroupExistsException;
import com.mitebex.apex.web.xml.data.exception.GroupNotExistsException;
import com.mitebex.apex.web.xml.data.exception.InvalidObserverException;
import com.mitebex.apex.web.xml.data.exception.TimezoneNotFoundException;
import com.mitebex.apex.web.xml.data.exception.UnknownImportException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportGroups
        extends ImportSpreadsheet {
    /**
     * Special ObserverRole value, matched ignoring case, that makes every role an observer instead
     * of resolving one named role.
     */
    public static final String OBSERVED_BY_ALL = "Observed by all";

    public ImportGroups(XMLDataServiceImpl service, Person currentUser, Spreadsheet s, Map<String, String> defaultValues) {
        super(service, currentUser, s, defaultValues, "Groups", ImportSpreadsheet.GROUP_DEFAULTS);
    }

    /**
     * Converts a single observer name to a possible Administrative role.
     *
     * @param org      Organization object.
     * @param observer The plain text role name.
     * @return A singleton set containing the role or null if the name does not match any roles within the organization.
     */
    protected Set<AdministrativeGroup> getObserverRole(Organization org, String observer) {
        if (observer == null) {
            return null;
        }

        // The loop stops at the first name that matches ignoring case, so the set holds at most
        // one group; an empty result becomes null so the caller can report an unknown role.
        Set<AdministrativeGroup> observerSet = new HashSet<AdministrativeGroup>();
        Set<AdministrativeGroup> adminGroups = org.getAdminGroups();
        for (AdministrativeGroup group : adminGroups) {
            if (group.getName().equalsIgnoreCase(observer)) {
                observerSet.add(group);
                break;
            }
        }
        return (observerSet.size() == 0) ? (null) : (observerSet);
    }

    @Override
    protected boolean importData(Row row)
            throws Exception {
        String groupName = row.get("GroupName");
        if (groupName != null) {
            groupName = groupName.trim();
        }
        String description = row.get("Description");
        if (description != null) {
            description = description.trim();
        }
        String timezone = row.get("Timezone");
        if (timezone != null) {
            timezone = timezone.trim();
        }

        // A missing or blank Timezone cell falls back to the DefaultTimeZone entry of the defaults
        // map.
        if (StringUtility.isEmptyString(timezone)) {
            timezone = getDefaults().get("DefaultTimeZone");
        }
        // The observer comes from the defaults, not the row, so every group created in one import
        // gets the same observer setting.
        String observer = getDefaults().get("ObserverRole");
        String operation = row.get("Operation");
        if (operation != null) {
            operation = operation.trim();
        }

        // Any Operation containing "remove" in any case, such as "Remove" or "REMOVE ROW", counts
        // as a removal; a missing Operation counts as an import.
        boolean removeFlag = ((operation != null) && (operation.toLowerCase().contains("remove")));
        try {
            Organization org = getCurrentUser().getOrganization();
            // The lookup runs for every row, but its result is only used to reject duplicate names
            // when creating.
            Group existingGroup = getXMLDataService().getGroupService().getCoverageByTargetName(org, groupName);
            if (removeFlag) {
                return false; // Does not apply in this usage.
            } else {
                if (existingGroup != null) {
                    throw new GroupExistsException(getXMLDataService().getErrorMessageService(), groupName);
                }

                // The group is created for the current user before its fields are filled in from
                // the row.
                Group newGroup = getXMLDataService().getGroupService().createCoverage(getCurrentUser());
                if (observer.equalsIgnoreCase(OBSERVED_BY_ALL)) {
                    // Mark as observed by all.
                    newGroup.setAllRolesObserve(true);
                } else {
                    // Try to map the role name to an administrative group within the organization as well as
                    // verify that the role exists.
                    newGroup.setAllRolesObserve(false);
                    Set<AdministrativeGroup> rslt = getObserverRole(org, observer);
                    if (rslt == null) {
                        throw new InvalidObserverException(getXMLDataService().getErrorMessageService(), observer);
                    }
                    newGroup.setObservers(rslt);
                }

                newGroup.setTargetName(groupName);
                newGroup.setDescription(description);
                // Throws TimezoneNotFoundException when no zone matches, which reaches the caller
                // unchanged through the catch below.
                OrgTimeZone tz = lookupTimezone(timezone);
                newGroup.changeTimezone(tz);

                Set<Person> supervisors = new HashSet<Person>();
                supervisors.add(getCurrentUser()); // Assign current user as the supervisor.

                newGroup.setSupervisors(supervisors);
                // The group is saved first, then given a round-the-clock schedule, and then
                // persisted.
                getXMLDataService().getGroupService().saveOrUpdateGroup(newGroup);
                getXMLDataService().getGroupService().setTwentyFourSevenSchedule(newGroup);
                getXMLDataService().getGroupService().persistGroup(newGroup);
            }

        } catch (InvalidObserverException ioe) {
            // Known import errors are rethrown as they are so their specific messages survive;
            // only other exceptions are wrapped below.
            throw ioe;
        } catch (GroupNotExistsException gnee) {
            throw gnee;
        } catch (GroupExistsException gee) {
            throw gee;
        } catch (TimezoneNotFoundException tnf) {
            throw tnf;
        } catch (Exception e) {
            throw new UnknownImportException(getXMLDataService().getErrorMessageService(), e.getLocalizedMessage());
        }
        return true;
    }

    @Override
    protected boolean removeData(Row row)
            throws Exception {
        // Unlike importData, neither value is trimmed here, so a name with surrounding spaces is
        // looked up exactly as written.
        String groupName = row.get("GroupName");
        String operation = row.get("Operation");
        boolean removeFlag = ((operation != null) && (operation.toLowerCase().contains("remove")));

        try {
            Organization org = getCurrentUser().getOrganization();
            Group existingGroup = getXMLDataService().getGroupService().getCoverageByTargetName(org, groupName);
            // Rows without a removal Operation are left to importData, and false reports that this
            // row was not handled here.
            if (!removeFlag) {
                return false; // Does not apply in this usage.
            } else {
                if (existingGroup == null) {
                    throw new GroupNotExistsException(getXMLDataService().getErrorMessageService(), groupName);
                }

                // The group is deleted by its id, not by its name.
                getXMLDataService().getGroupService().deleteCoverage(existingGroup.getId());
            }
        } catch (GroupNotExistsException gnee) {
            throw gnee;
        } catch (Exception e) {
            throw new UnknownImportException(getXMLDataService().getErrorMessageService(), e.getLocalizedMessage());
        }
        return true;
    }

    /**
     * Looks up the organization's time zone based on the specified string.
     *
     * @param timezone Time Zone ID (e.g. GMT-04:00).
     * @return OrgTimeZone object.
     */
    protected OrgTimeZone lookupTimezone(String timezone)
            throws Exception {
        // Only the time zones configured for the user's organization are searched, comparing each
        // zone ID ignoring case, so "gmt-04:00" matches "GMT-04:00"; the first match in list order
        // is returned.
        Organization org = getCurrentUser().getOrganization();
        List<OrgTimeZone> tz = getXMLDataService().getOrganizationService().getTimeZonesInOrg(org);
        for (OrgTimeZone t : tz) {
            if (t.getTimeZone().getID().equalsIgnoreCase(timezone)) {
                return t;
            }
        }
        throw new TimezoneNotFoundException(getXMLDataService().getErrorMessageService(), timezone);
    }
}
