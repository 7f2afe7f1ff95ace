/*
 * Imports group rows from a "Groups" spreadsheet, using the ImportSpreadsheet base together with
 * the GROUP_DEFAULTS field defaults. For a new group, importData takes the name, description and
 * time zone from the row, with a default time zone, and the observer role from the defaults map.
 * It makes the current user the only supervisor, then saves the group, gives it a 24-7 schedule
 * and persists it. removeData deletes an existing group by name. Each of the two methods returns
 * false for rows whose Operation means the other action. Known import exceptions pass through
 * unchanged, and any other failure is wrapped in UnknownImportException.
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

public class ImportGroups extends ImportSpreadsheet
{
    /**
     * Special observer value, compared case-insensitively against the ObserverRole default: when
     * it matches, all roles observe and no role lookup happens.
     */
    public final static String OBSERVED_BY_ALL = "Observed by all";

    /**
     * The "Groups" name and GROUP_DEFAULTS go to the base class, together with the caller's
     * defaults map.
     */
    public ImportGroups(final XMLDataServiceImpl xmlDataService, final Person currentUser, final Spreadsheet spreadsheet,
            final Map<String, String> defaults)
    {
        // Initialize base, including fields and defaults
        super(xmlDataService, currentUser, spreadsheet, defaults, "Groups", GROUP_DEFAULTS);
    }
    
    /**
     * Returns a set holding at most one group: the first administrative group whose name matches
     * the role case-insensitively. It returns null for a null role or when nothing matches, and
     * never an empty set.
     */
    protected Set<AdministrativeGroup> getObserverRole(final Organization org, final String role)
    {
        Set<AdministrativeGroup> observers;
        
        // No role specified
        if (role == null) return null;
        
        // Lookup role
        observers = new HashSet<AdministrativeGroup>();
        for (AdministrativeGroup observer: org.getAdminGroups())
        {
            if (observer.getName().equalsIgnoreCase(role))
            {
                observers.add(observer);
                // Stops at the first match, so if two admin groups share a name only the first one
                // found becomes the observer.
                break;
            }
        }
        
        // No match returns null
        return (observers.size() == 0 ? null : observers);
    }
    
    // Process a row during import
    @Override
    protected boolean importData(final Row row) throws Exception
    {
        Group group;
        Organization org;
        String groupName;
        String description;
        String timezone;
        String observer;
        Set<AdministrativeGroup> observers;
        String operation;
        boolean delete;
        
        // Collect action items
        groupName = row.get("GroupName");
        // Cells are trimmed before use, so " Sales " is looked up and stored as "Sales".
        if (groupName != null) groupName = groupName.trim();
        description = row.get("Description");
        if (description != null) description = description.trim();
        timezone = row.get("Timezone");
        if (timezone != null) timezone = timezone.trim();
        // An empty time zone cell falls back to the DefaultTimeZone entry of the defaults map.
        if (StringUtility.isEmptyString(timezone)) timezone = this.getDefaults().get("DefaultTimeZone");
        // The observer role comes only from the defaults map, not from the row, so every group in
        // one import gets the same observer setting.
        observer = this.getDefaults().get("ObserverRole");
        operation = row.get("Operation");
        if (operation != null) operation = operation.trim();
        // Any Operation that contains "remove", in any case, counts as a removal, for example
        // "Remove" or "REMOVED".
        delete = (operation != null && operation.toLowerCase().contains("remove"));
        
        // Process
        try
        {
            // Get organization
            org = this.getCurrentUser().getOrganization();
            
            // Look up group
            group = this.getXMLDataService().getGroupService().getCoverageByTargetName(org, groupName);
        
            // If remove
            if (delete) return false;

            // New group
            if (group != null)
            {
                // An existing group name is rejected, so this import only creates groups and never
                // updates one.
                throw new GroupExistsException(this.getXMLDataService().getErrorMessageService(), groupName);
            }
            // The new group is created for the current user and is filled in below before its
            // first save.
            group = this.getXMLDataService().getGroupService().createCoverage(this.getCurrentUser());

            // Observer or all
            if (observer.equalsIgnoreCase(OBSERVED_BY_ALL))
            {
                // With all roles observing, no specific observer set is assigned.
                group.setAllRolesObserve(true);
            }
            else
            {
                group.setAllRolesObserve(false);
                
                // Observer role
                observers = this.getObserverRole(org, observer);
                // A role name that matches no administrative group in the organization stops the
                // row with InvalidObserverException.
                if (observers == null) throw new InvalidObserverException(this.getXMLDataService().getErrorMessageService(), observer);
                
                // Set observers
                group.setObservers(observers);
            }
            
            // Props
            group.setTargetName(groupName);
            // The description may be null when the cell is absent.
            group.setDescription(description);

            // Lookup and set timezome
            group.changeTimezone(this.lookupTimezone(timezone));

            // Supervisor
            Set<Person> supervisors;
            // The importing user becomes the group's only supervisor.
            supervisors = new HashSet<Person>();
            supervisors.add(this.getCurrentUser());
            group.setSupervisors(supervisors);
            
            // Save
            this.getXMLDataService().getGroupService().saveOrUpdateGroup(group);
            
            // Supply 24-7 coverage
            this.getXMLDataService().getGroupService().setTwentyFourSevenSchedule(group);
            // The 24-7 schedule is applied to the group after its first save, and the group is
            // then persisted again.
            this.getXMLDataService().getGroupService().persistGroup(group);
        }
        catch(InvalidObserverException e)
        {
            // The specific import exceptions are rethrown as they are so their own messages reach
            // the caller instead of the generic wrapper below.
            throw e;
        }
        catch(GroupNotExistsException e)
        {
            throw e;
        }
        catch(GroupExistsException e)
        {
            throw e;
        }
        catch(TimezoneNotFoundException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            // Any other failure, including a service error, is reduced to its localized message
            // inside an UnknownImportException.
            throw new UnknownImportException(this.getXMLDataService().getErrorMessageService(), e.getLocalizedMessage());
        }

        // Success
        return true;
    }

    // Process a row marked for removal
    @Override
    protected boolean removeData(final Row row) throws Exception
    {
        // Counterpart of importData for rows whose Operation contains "remove". It returns false
        // for every other row and deletes the group found by name.
        Group group;
        Organization org;
        String groupName;
        String operation;
        boolean delete;
        
        // Collect action items
        groupName = row.get("GroupName");
        operation = row.get("Operation");
        // Uses the same "remove" test as importData, so each row is handled by exactly one of the
        // two methods.
        delete = (operation != null && operation.toLowerCase().contains("remove"));
        
        // Process
        try
        {
            // Get organization
            org = this.getCurrentUser().getOrganization();
            
            // Look up group
            group = this.getXMLDataService().getGroupService().getCoverageByTargetName(org, groupName);
        
            // If not remove
            if (!delete) return false;
            
            // Does not exist
            if (group == null)
            {
                // Removing a name that does not exist is an error, not a silent no-op.
                throw new GroupNotExistsException(this.getXMLDataService().getErrorMessageService(), groupName);
            }

            // Delete group
            this.getXMLDataService().getGroupService().deleteCoverage(group.getId());
        }
        catch(GroupNotExistsException e)
        {
            // Only GroupNotExistsException keeps its type here; anything else is wrapped.
            throw e;
        }
        catch(Exception e)
        {
            // Failures from the lookup or from the delete call both end up here.
            throw new UnknownImportException(this.getXMLDataService().getErrorMessageService(), e.getLocalizedMessage());
        }

        // Success
        return true;
    }
    
    /**
     * Finds the organization's OrgTimeZone whose time zone ID matches case-insensitively, so "utc"
     * matches an entry with ID "UTC". A null or unknown value matches nothing and throws
     * TimezoneNotFoundException.
     */
    protected OrgTimeZone lookupTimezone(final String timezone) throws Exception
    {
        Organization org;
        List<OrgTimeZone> times;
        
        // Get organization and associated time zones
        org = this.getCurrentUser().getOrganization();
        times = this.getXMLDataService().getOrganizationService().getTimeZonesInOrg(org);
        
        // Lookup time zones
        for (OrgTimeZone time : times)
        {
            // Returns the first matching zone in the order the organization service lists them.
            if (time.getTimeZone().getID().equalsIgnoreCase(timezone)) return time;
        }
        
        // No match
        throw new TimezoneNotFoundException(this.getXMLDataService().getErrorMessageService(), timezone);
    }
}
