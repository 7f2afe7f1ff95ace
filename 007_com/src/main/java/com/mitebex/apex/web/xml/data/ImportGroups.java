/*
 * Imports the rows of the Groups sheet, either creating one group per row or deleting the group a
 * row names. The base class's processData applies sheet defaults to each row, then calls
 * importData or removeData depending on its flag. A row returning true is counted and removed from
 * the sheet, and a thrown exception is recorded against the row. Creation resolves the observer
 * role and the timezone against the current user's organization before saving.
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

/**
 * Handles groups, which have properties in a single row.
 */
public class ImportGroups extends ImportSpreadsheet {
	/**
	 * Compared without regard to case against the row's ObserverRole; a match lets all roles
	 * observe instead of naming one group.
	 */
	public static final String OBSERVED_BY_ALL = "Observed by all";

	/**
	 * Passes the Groups sheet name and the Timezone/ObserverRole default keys, so the base fills
	 * empty cells from defaults prefixed with "Default".
	 */
	public ImportGroups(XMLDataServiceImpl xmlDataService, Person person, Spreadsheet workbook, Map<String, String> defaults) {
		super(xmlDataService, person, workbook, defaults, GROUPS_SHEET, GROUP_DEFAULTS);
	}

	// returns the administrative group matching the observer role as a set, or null if the role is not valid
	@SuppressWarnings("unchecked")
	protected Set<AdministrativeGroup> getObserverRole(Organization org, String observer) {
		// Returns a one-element set holding the first admin group whose name matches ignoring
		// case, for example "managers" matching "Managers"; null means no match, which the caller
		// turns into InvalidObserverException.
		if (observer == null) {
			return null;
		}
		Set<AdministrativeGroup> groups = new HashSet<AdministrativeGroup>();
		// check all the organization's administrative groups
		for (AdministrativeGroup group : org.getAdminGroups()) {
			if (group.getName().equalsIgnoreCase(observer)) {
				groups.add(group);
				break;
			}
		}
		if (groups.size() == 0) {
			return null;
		}
		return groups;
	}
	
	/**
	 * Values are trimmed; an empty Timezone or ObserverRole falls back to a row-independent
	 * default.
	 */
	protected boolean importData(Row data) throws Exception {
		//gather inputs
		final String name = data.get("GroupName") != null ? data.get("GroupName").trim() : data.get("GroupName");
		String desc = data.get("Description") != null ? data.get("Description").trim() : data.get("Description");
		String timezoneID = data.get("Timezone") != null ? data.get("Timezone").trim() : data.get("Timezone");
		if (StringUtility.isEmptyString(timezoneID)) {
			timezoneID = getDefaults().get("DefaultTimeZone");
		}
		// The observer role is read from the row, falling back to the DefaultObserverRole default when empty.
		String observerName = data.get("ObserverRole") != null ? data.get("ObserverRole").trim() : data.get("ObserverRole");
		if (StringUtility.isEmptyString(observerName)) {
			observerName = getDefaults().get("DefaultObserverRole");
		}
		// operation
		String operation = data.get("Operation");
		// True when the trimmed Operation contains "remove" in any case, so " Remove " counts as a
		// removal.
		final boolean removeOperation = (operation != null ? operation.trim() : operation) != null 
				&& operation.trim().toLowerCase().contains("remove");
		try {
			Organization org = getCurrentUser().getOrganization();

			Group existingGroup = getXMLDataService().getGroupService().getCoverageByTargetName(org, name);
			// Removal rows return false here, so in import mode processData neither counts them
			// nor deletes them from the sheet.
			if (removeOperation) {
				return false;
			}
			if (existingGroup != null) {
				throw new GroupExistsException(getXMLDataService().getErrorMessageService(), name);
			}

			// Only reached for a new name; a name already in the organization is rejected above.
			Group g = getXMLDataService().getGroupService().createCoverage(getCurrentUser());

			// set up the observers
			if (ImportGroups.OBSERVED_BY_ALL.equalsIgnoreCase(observerName)) {
				g.setAllRolesObserve(true);
			} else {
				g.setAllRolesObserve(false);
				Set<AdministrativeGroup> observers = getObserverRole(org, observerName);
				if (observers == null) {
					throw new InvalidObserverException(getXMLDataService().getErrorMessageService(), observerName);
				}
				g.setObservers(observers);
			}
			g.setTargetName(name);
			g.setDescription(desc);
			// Throws TimezoneNotFoundException when no organization timezone matches, which the
			// catch below passes on unchanged.
			g.changeTimezone(lookupTimezone(timezoneID));
			// The importing user becomes the sole supervisor of the new group.
			Set<Person> supervisors = new HashSet<Person>();
			supervisors.add(getCurrentUser());
			g.setSupervisors(supervisors);
			getXMLDataService().getGroupService().saveOrUpdateGroup(g);
			getXMLDataService().getGroupService().setTwentyFourSevenSchedule(g);
			getXMLDataService().getGroupService().persistGroup(g);
		} catch (InvalidObserverException e) {
			// The known import exceptions are rethrown as they are, and any other failure is
			// wrapped in UnknownImportException carrying its message.
			throw(e);
		} catch (GroupNotExistsException e) {
			throw(e);
		} catch (GroupExistsException e) {
			throw(e);
		} catch (TimezoneNotFoundException e) {
			throw(e);
		} catch (Exception e) {
			throw new UnknownImportException(getXMLDataService().getErrorMessageService(), e.getLocalizedMessage());
		}
		return true;
	}
	
	/**
	 * Unlike importData, the name and operation are used untrimmed.
	 */
	protected boolean removeData(Row data) throws Exception {
		final String name = data.get("GroupName");
		String operation = data.get("Operation");
		final boolean removeOperation = operation != null && operation.toLowerCase().contains("remove");
		try {
			Organization org = getCurrentUser().getOrganization();
			Group g = getXMLDataService().getGroupService().getCoverageByTargetName(org, name);
			// Non-removal rows return false, so in remove mode they are left in the sheet
			// uncounted.
			if (!removeOperation) {
				return false;
			}
			if (g != null) {
				getXMLDataService().getGroupService().deleteCoverage(g.getId());
			} else {
				// A removal naming no existing group fails the row rather than being skipped.
				throw new GroupNotExistsException(getXMLDataService().getErrorMessageService(), name);
			}
		} catch (GroupNotExistsException e) {
			throw(e);
		} catch (Exception e) {
			throw new UnknownImportException(getXMLDataService().getErrorMessageService(), e.getLocalizedMessage());
		}
		return true;
	}

	// retrieves an OrgTimeZone from an input TimeZone ID
	protected OrgTimeZone lookupTimezone(String timezoneID) throws Exception{
		Organization org = getCurrentUser().getOrganization();
		List<OrgTimeZone> timezones = getXMLDataService().getOrganizationService().getTimeZonesInOrg(org);
		for (OrgTimeZone tz : timezones) {
			// IDs are compared ignoring case; a null ID matches nothing, so the method throws.
			if (tz.getTimeZone().getID().equalsIgnoreCase(timezoneID)) {
				return tz;
			}
		}
		throw new TimezoneNotFoundException(getXMLDataService().getErrorMessageService(), timezoneID);
	}
}
