package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.DevicesPage;
import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.ServiceProviderDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.StandardDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.DeviceSearchFieldName;
import com.mitebex.apex.model.search.DeviceSearchListFieldName;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.DeviceTimeframeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.utility.StringUtility;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DeviceServiceImpl extends TelviRoObject implements DeviceService {

	/**
	 * Together these bound the validation code. The code is FOUR_DIGIT_MIN plus a random value
	 * below FOUR_DIGIT_MAX_ADD, which keeps it within 1000 to 9999.
	 */
	private static final int FOUR_DIGIT_MIN = 1000;
	private static final int FOUR_DIGIT_MAX_ADD = 9000;
	private DeviceDAO deviceDAO;
	private OrganizationDAO organizationDAO;
	private NotificationService notificationService;
	private PersonService personService;
	private ServiceProviderDAO serviceProviderDAO;
	private EnhancedMessageDAO enhancedMessageDAO;
	private GroupDAO groupDAO;
	private LicenseService licenseService;

	@Override
	public DeviceType getDeviceTypeByName(String deviceTypeName) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		return DeviceType.valueOf(DeviceType.class, deviceTypeName);
	}

	@Override
	public boolean isConfiguredDeviceType(DeviceType deviceType, Organization organization) {
		// The type counts as configured only when at least one of its service providers has
		// protocol providers. An empty result gives false.
		Collection serviceProviders = getDeviceDAO().getServiceProvidersForDeviceType(deviceType, organization);
		if (serviceProviders.isEmpty()) {
			return false;
		} else {
			for (Iterator iter = serviceProviders.iterator(); iter.hasNext();) {
				UserServiceProvider serviceProvider = (UserServiceProvider) iter.next();
				if (serviceProvider.hasProtocolProviders()) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public SortedSet<StandardDeviceName> getStandardDeviceNameList(DeviceType deviceType) {
		return getDeviceDAO().getStandardDeviceNameList(deviceType);
	}

	@Override
	public SortedSet<StandardDeviceName> getAvailableStandardDeviceNames(
			DeviceType deviceType, Collection<OrgDeviceName> namesInUse) {
		SortedSet<StandardDeviceName> allNamesForType = getStandardDeviceNameList(deviceType);
		for (OrgDeviceName orgName : namesInUse) {
			StandardDeviceName nameToRemove = orgName.getStandardDeviceName();
			// Organization names with no standard name behind them are skipped. Only standard
			// names already in use are removed.
			if (nameToRemove != null) {
				allNamesForType.remove(nameToRemove);
			}
		}

		return allNamesForType;
	}

	@Override
	public Device saveOrUpdateDevice(String deviceId, RepeatingPattern rule) {
		Device d = getDevice(Long.parseLong(deviceId));
		// A rule id of 0 marks a new rule. A non-zero id updates the matching included rule in
		// place, and if no rule matches, nothing changes before the save.
		if (rule.getId() != 0) {
			for (DateRule incRule : d.getDeviceTimeframe().getIncludedRules()) {
				if (incRule.getId() == rule.getId()) {
					RepeatingPattern repeatingPattern = ((RepeatingPattern) incRule);
					repeatingPattern.setDescription(rule.getDescription());
					repeatingPattern.setDayList(rule.getDayList());
					repeatingPattern.setTimeZoneId(rule.getTimeZoneId());
					repeatingPattern.setInitialStartDate(rule.getInitialStartDate());
					repeatingPattern.setInitialEndDate(rule.getInitialEndDate());
					repeatingPattern.setExcludeHolidays(rule.isExcludeHolidays());
					repeatingPattern.setVisible(rule.isVisible());
				}
			}
		} else {
			// A timeframe is created only if the device has none yet. After the rule is added, the
			// whole timeframe is moved to the owner organization's time zone.
			if (d.getDeviceTimeframe() == null) {
				DeviceTimeframe timeFrame = new DeviceTimeframeImpl();
				timeFrame.setName("TIMEFRAME - " + d.getTargetName() + " - " + d.getName());
				timeFrame.setDevice(d);
				d.setDeviceTimeframe(timeFrame);
			}
			d.getDeviceTimeframe().addIncludeRule(rule);
			d.getDeviceTimeframe().changeTimeZone(d.getOwnerOrgTimeZone());
		}

		getDeviceDAO().saveOrUpdateDevice(d);

		return d;
	}

	@Override
	public void saveStandardDeviceName(StandardDeviceName stdDeviceName) {
		getDeviceDAO().saveStandardDeviceName(stdDeviceName);
	}

	public OrgDeviceName saveOrUpdateOrgDeviceName(OrgDeviceName orgDeviceName) {
		if (orgDeviceName != null) {
			// Callers should use the returned merged instance rather than the argument. A null
			// argument returns null without touching the DAO.
			OrgDeviceName persistedName = getDeviceDAO().mergeOrgDeviceName(orgDeviceName);
			getDeviceDAO().saveOrUpdateOrgDeviceName(persistedName);
			return persistedName;
		}
		return null;
	}

	public Collection<OrgDeviceName> saveOrUpdateOrgDeviceNames(Collection<OrgDeviceName> orgDeviceNames) {
		// The returned collection holds the merged instances in iteration order, not the objects
		// passed in.
		Collection<OrgDeviceName> persistedNames = new ArrayList<OrgDeviceName>(orgDeviceNames.size());

		for (OrgDeviceName orgDeviceName : orgDeviceNames) {
			OrgDeviceName persistedName = getDeviceDAO().mergeOrgDeviceName(orgDeviceName);
			saveOrUpdateOrgDeviceName(persistedName);
			persistedNames.add(persistedName);
		}

		return persistedNames;
	}

	@Override
	public Device saveOrUpdateDevice(Device device) {
		if (device.isNew()) {
			// New devices always start with a default 24x7 timeframe. A negative sequence means
			// none has been assigned yet.
			DeviceTimeframe defaultTimeframe =
				DeviceTimeframeImpl.getDefaultTwentyFourSevenTimeframe(device.getOwnerOrgTimeZone(), device);
			defaultTimeframe.setDevice(device);
			device.setDeviceTimeframe(defaultTimeframe);
			if (device.getSequence() < 0) {
				device.setNextSequence();
			}
		}

		getDeviceDAO().saveOrUpdateDevice(device);

		// The description is derived after the save, from the device type and details. It is
		// applied only when non-null, for example when getDetails returns null.
		String description = createDescription(device);

		if (description != null) {
			device.setDescription(description);
		}
		return device;
	}

	public String createDescription(Device d) {

		String description = "Unknown Device";

		DeviceType devType = d.getType();

		switch (devType) {
			case EMAIL:
				description = d.getDetails();

				break;

			case VOICE:
				description = d.getDetails();

				break;

			case TEXT_PHONE:
				description = d.getDetails();

				break;

			case TEXT_PAGER:
				description = d.getDetails();

				break;

			case NUMERIC_PAGER:
				description = d.getDetails();

				break;

			case VIRTUAL:
				description = d.getDetails();

				break;

			case BES:
				description = d.getDetails();

				break;

			case IM:
				description = d.getDetails();

				break;

			case BROWSER:
				// BROWSER devices get a fixed description instead of their details.
				description = "Invalid Device";

				break;

			case GENERIC:
				description = d.getDetails();

				break;
			default:
				break;
		}

		return description;
	}

	@Override
	public Device getDevice(long deviceId) {
		return getDeviceDAO().getDevice(deviceId);
	}

	@Override
	public Device getDeviceInOrg(long deviceId, long orgId) {
		return getDeviceDAO().getDeviceInOrg(deviceId, orgId);
	}

	@Override
	public Device getDeviceByOrgExternalKey(long orgId, DeviceType deviceType, String externalKey) {
		Device device = getDeviceDAO().getDevice(orgId, deviceType, externalKey);
		// The lookup also saves the device, which refreshes its description from its current
		// details.
		if (device != null) {
			saveOrUpdateDevice(device);
		}
		return device;
	}

	@Override
	public Device getDeviceByDeviceTypeNameOwner(long orgId, DeviceType deviceType,
		String deviceName, Person owner) {
		Device device = getDeviceDAO().getDevice(orgId, deviceType, deviceName, owner);
		if (device != null) {
			saveOrUpdateDevice(device);
		}
		return device;
	}

	public boolean deviceNameExistsForOrg(String deviceName, Organization org) {
		return getDeviceDAO().deviceNameExistsForOrg(deviceName, org);
	}

	@Override
	public Collection<Device> getDevices(List<String> deviceIds) {
		// A null list is rejected, whereas the test, reset and delete methods treat null as a
		// no-op.
		if (deviceIds == null) {
			throw new TelviRoInvalidArgumentException("Cannot use NULL list of Device IDs");
		}

		Collection<Device> devices = getDeviceDAO().getDevices(deviceIds);

		Map<Long, Device> deviceMap = new HashMap<Long, Device>();
		for (Device device : devices) {
			deviceMap.put(device.getId(), device);
		}

		// Clear original collection and re-add in same order as original ids.
		devices.clear();
		for (Iterator iter = deviceIds.iterator(); iter.hasNext();) {
			Long id = Long.valueOf((String) iter.next());
			devices.add(deviceMap.get(id));
		}

		return devices;
	}

	@Override
	public Device createDevice(Person owner) {
		Device device = new DeviceImpl();
		device.setOwner(owner);
		return device;
	}

	@Override
	public SortedSet<Device> getDevicesByTestStatus(Person owner, DeviceTestStatus testStatus) {
		return getDeviceDAO().getDevicesByTestStatus(owner, testStatus);
	}

	@Override
	public void testDevices(Person sender, List<String> deviceIds, Map<String, String> messageTemplates) {
		if ((deviceIds == null) || sender == null) {
			return;
		} else {
			for (String deviceId : deviceIds) {
				testDevice(sender, deviceId, messageTemplates);
			}
		}
	}

	@Override
	public void testDevice(Person sender, String deviceId, Map<String, String> messageTemplates) {
		if ((deviceId == null) || sender == null) {
			return;
		} else {
			Device d = getDevice(Long.parseLong(deviceId));
			Random randomGenerator = new SecureRandom();

			// generate four-digit random numbers
			int validationCode = randomGenerator.nextInt(FOUR_DIGIT_MAX_ADD) + FOUR_DIGIT_MIN;

			StringBuilder sb = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();

			Formatter formatter = new Formatter(sb, Locale.US);
			Formatter formatter2 = new Formatter(sb2, Locale.US);

			// Both templates receive the device name as the first argument and the code as the
			// second. Locale.US keeps number formatting the same whatever the server locale is.
			formatter.format(messageTemplates.get("PAYLOAD"), d.getName(), Integer.valueOf(validationCode));
			formatter2.format(messageTemplates.get("ABBREVIATED"), d.getName(), Integer.valueOf(validationCode));

			String payload = sb.toString();
			String abbreviated = sb2.toString();

			getNotificationService().injectValidationMessage(sender, d, messageTemplates.get("SUBJECT"),
				payload, abbreviated, validationCode);
			// Status and code are set only after the message has been injected. The stored code is
			// what validateDevices compares the user's entry against.
			d.setTestStatus(DeviceTestStatus.PENDING);
			d.setValidationCode(Integer.valueOf(validationCode));
			saveOrUpdateDevice(d);
		}
	}

	@Override
	public void resetDevices(List<String> deviceIds) {
		if (deviceIds == null) {
			return;
		} else {
			for (String s : deviceIds) {
				long deviceId = Long.parseLong(s);
				Device d = getDevice(deviceId);
				d.setTestStatus(DeviceTestStatus.UNTESTED);
				// The code is cleared so that a code issued before the reset can no longer
				// validate the device.
				d.setValidationCode(null);
				saveOrUpdateDevice(d);
			}
		}
	}

	@Override
	public Collection<Long> validateDevices(Map<Long, String> validationCodes) {
		Collection<Long> failedIds = new ArrayList<Long>();
		boolean valid = false;
		if (validationCodes == null) {
			return failedIds;
		} else {
			// The valid flag is reset after each entry, so every id is judged on its own. An id is
			// reported as failed when its code is empty, its device is missing, the device is not
			// PENDING, or the code differs. A code that is not numeric is reported as failed and
			// the loop goes on with the next entry.
			for (Map.Entry entry : validationCodes.entrySet()) {
				Device d = getDevice((Long) entry.getKey());
				String validationCodeStr = (String) entry.getValue();
				if (!StringUtility.isEmptyString(validationCodeStr) && (d != null)) {
					int validationCode;
					try {
						validationCode = Integer.parseInt(validationCodeStr);
					} catch (NumberFormatException e) {
						failedIds.add((Long) entry.getKey());
						continue;
					}
					// Status is checked before the stored code is unboxed. Only PENDING devices
					// are expected to have a code; testDevice sets both, and resetDevices and
					// validation clear it.
					if ((d.getTestStatus().equals(DeviceTestStatus.PENDING))
						&& (validationCode == d.getValidationCode().intValue())) {
						d.setTestStatus(DeviceTestStatus.TESTED);
						d.setValidationCode(null);
						saveOrUpdateDevice(d);
						valid = true;
					}
				}

				if (!valid) {
					failedIds.add((Long) entry.getKey());
				}

				valid = false;
			}
		}
		return failedIds;
	}

	@Override
	public Device createEmailDevice(Person owner, OrgDeviceName deviceName) {
		Device d = new EmailDevice();

		OrgUserServiceProvider provider = new OrgUserServiceProvider();
		provider.setId(1L);
		provider.setOrganization(owner.getOrganization());

		d.setProvider(provider);
		d.setOwner(owner);
		d.setOrganization(owner.getOrganization());
		DeviceType deviceType = getDeviceDAO().getDeviceType("email");
		d.setType(deviceType);
		d.setCategory(RecipientCategory.DEVICE);
		d.setDeviceName(deviceName);
		d.setTargetName(owner.getTargetName());
		return d;
	}


	@Override
	public Device createDevice(Person owner, DeviceType devType) {
		Device d;

		// The type is checked before the owner is used. Every type without a concrete class here,
		// including BROWSER, is rejected.
		if (devType == null) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DETYPE));
		} else if (devType.equals(DeviceType.EMAIL)) {
			d = new EmailDevice();
		} else if (devType.equals(DeviceType.VOICE)) {
			d = new VoiceDevice();
		} else if (devType.equals(DeviceType.TEXT_PHONE)) {
			d = new TextPhoneDevice();
		} else if (devType.equals(DeviceType.TEXT_PAGER)) {
			d = new TextPagerDevice();
		} else if (devType.equals(DeviceType.NUMERIC_PAGER)) {
			d = new NumericPagerDevice();
		} else if (devType.equals(DeviceType.VIRTUAL)) {
			d = new VirtualDevice();
		} else if (devType.equals(DeviceType.IM)) {
			d = new InstantMsgDevice();
		} else if (devType.equals(DeviceType.GENERIC)) {
			d = new GenDevice();
		} else if (devType.equals(DeviceType.BES)) {
			d = new BESDevice();
		} else {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.UNKNOWN_DETYPE, devType));
		}

		// The owner must be non-null, since its organization and target name are copied onto the
		// device and provider.
		OrgUserServiceProvider provider = new OrgUserServiceProvider();
		provider.setId(1L);
		provider.setOrganization(owner.getOrganization());

		d.setProvider(provider);
		d.setOwner(owner);
		d.setOrganization(owner.getOrganization());
		d.setType(devType);
		d.setCategory(RecipientCategory.DEVICE);
		d.setTargetName(owner.getTargetName());
		return d;
	}

	/**
	 * This method deletes the Device specified in the parameter. Any group memberships will be removed.
	 * Any pending notifications will be delinked. Since device recipients for enhanced messages may exist
	 * when the device is deleted, the individual enhanced messages will be orphaned so that no link
	 * remains between them and the deleted device.
	 * 
	 * @param device
	 *                The device to delete
	 */
	@Override
	public void deleteDevice(Device device) {
		removeDevice(device);
	}

	@Override
	public void deleteDevice(long deviceId) {
		Device dev = getDeviceDAO().getDevice(deviceId);
		removeDevice(dev);
	}

	private void removeDevice(Device device) {
		// When a recipient is deleted, any existing enhanced message recipients
		// are orphaned so that there is no longer any link between the recipients and
		// the messages.

		getEnhancedMessageDAO().orphanRecipientEnhancedMessages(device);

		getNotificationService().delinkDeviceNotifications(device);

		Person owner = device.getOwner();
		if (owner != null) {
			owner.removeOwnedDevice(device);
		}

		// copy the same memberships before removing device from any team
		Collection<Team> memberships = new ArrayList<Team>(device.getGroupMemberships());
		for (Team membership : memberships) {
			membership.removeMember(device);
		}

		getDeviceDAO().deleteDevice(device);

	}

	@Override
	public void deleteDevices(Collection<String> deviceIds) {
		if (deviceIds == null) {
			return;
		} else {
			for (String devId : deviceIds) {
				// Each id is parsed and deleted in turn, so an id that is not numeric throws and
				// leaves later ids undeleted.
				deleteDevice(Long.parseLong(devId));
			}
		}
	}

	/**
	 * This method deletes the inclusive timeframe rules specified in the parameter, always keeping
	 * at least one rule.
	 * 
	 * @param deviceId
	 *                The ID of the device from which to delete rules
	 * @param ruleIds
	 *                A Collection of rule IDs to delete.
	 */
	@Override
	public void deleteDeviceTimeframeRules(String deviceId, Collection<String> ruleIds) {
		Device d = getDevice(Long.parseLong(deviceId));
		if (d != null) {
			int numberOfRules = d.getDeviceTimeframe().getRules().getInclusiveRules().size();

			for (String id : ruleIds) {
				// At least one inclusive rule is always kept, and the counter drops only when a
				// rule is removed. For example, with 3 rules and 5 ids, the first 2 ids are
				// removed and the rest are ignored.
				if (numberOfRules > 1) {
					d.removeInclusiveRule(Long.parseLong(id));
					numberOfRules--;
				}
			}
		}
	}

	@Override
	public SortedSet<Device> filterDevices(Person user, SearchCriteriaLogic searchLogic,
		Collection<SearchCriterion> deviceCriterion, Collection<SearchCriterion> personCriterion,
		Collection<SearchCriterion> customFieldValues) {
		Organization org = user.getOrganization();

		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(searchLogic);
		criteria.setSearchCriterion(deviceCriterion);

		List persons = null;

		// With no person criteria, persons stays null and the owner filter is skipped. A non-empty
		// criterion list that matches nobody instead removes every device.
		if (personCriterion.size() > 0) {
			persons = getPersonService().filterPersonsInOrg(user, org, searchLogic, personCriterion, customFieldValues);
		}

		SortedSet results = getDeviceDAO().filterDevices(org, criteria);

		// The owner of the device will be filtered here.
		filterDevicesForPersons(persons, results);

		filterDevicesForView(user, results);

		return results;
	}

	/**
	 * Filter devices based on the given search criteria.
	 * 
	 * @param user
	 *                The person doing the search.
	 * @param searchLogic
	 *                - A SearchCriteriaLogic
	 * @param deviceCriteria
	 *                - A SearchCriteria object with the Device criteria
	 * @param personCriteria
	 *                - A SearchCriteria object with the Person criteria
	 * @param customFieldCriteria
	 *                - A SearchCriteria object with the Custom Field criteria
	 * @param filterActive
	 *                - boolean for active devices only
	 * @return A SortedSet of Devices
	 */
	@Override
	public SortedSet<Device> filterDevices(Person user, SearchCriteriaLogic searchLogic,
		SearchCriteria deviceCriteria, SearchCriteria personCriteria,
		SearchCriteria customFieldCriteria, boolean filterActive) {
		Organization org = user.getOrganization();

		List<Person> persons =
			getPersonService().filterPersonsInOrg(user, org, personCriteria, customFieldCriteria,
				filterActive);

		SortedSet<Device> results = getDeviceDAO().filterDevices(org, deviceCriteria);

		// The owner of the device will be filtered here.
		filterDevicesForPersons(persons, results);

		if (filterActive) {
			filterActiveDevicesForView(user, results);
		} else {
			filterDevicesForView(user, results);
		}

		return results;
	}

	@Override
	public DevicesPage getPageOfDevices(Person user, Organization org, SearchCriteria initialCriteria,
		SearchCriteria deviceCriteria, SearchCriteria customFieldCriteria, Collection<String> excludedDeviceIds,
		String permission, String memberOfGroupName, boolean filterActive, DefaultAdministrativeGroupImpl role,
		int pageNumber, int pageSize, Comparator<Group> comparator, String sortDirectionLabel) {

		Group group = null;

		if (!StringUtility.isEmptyString(memberOfGroupName)) {
			group = getGroupDAO().getCoverageByTargetName(org, memberOfGroupName);
			// Under ALL logic, a named group that is missing or has no team members cannot match
			// anything, so no page is built and null is returned. Under ANY, the search goes on
			// without a membership criterion.
			if (((group == null) || !group.hasTeamMembers())
				&& (initialCriteria.getSearchCriteriaLogic() == SearchCriteriaLogic.ALL)) {
				return null;
			}
		}

		SearchCriteria memberOfCriteria = getMemberOfCriteria(group);

		return getDeviceDAO().getPageOfDevices(user, org, initialCriteria, deviceCriteria,
			customFieldCriteria, memberOfCriteria, excludedDeviceIds, permission, filterActive, role, pageNumber,
			pageSize, comparator, sortDirectionLabel);
	}

	private SearchCriteria getMemberOfCriteria(Group group) {
		// One IN criterion is added per owned team and they are joined with ANY, so a device
		// matches if it is in any of the group's teams. Null means no membership restriction.
		if ((group != null) && group.hasTeamMembers()) {
			SearchCriteria criteria = new HibernateSearchCriteriaImpl();
			criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);

			for (Team team : group.getOwnedTeams()) {
				BasicSearchCriterionImpl basicCriterion = new BasicSearchCriterionImpl();
				basicCriterion.setSearchFieldName(PersonSearchFieldName.GROUP_MEMBER.getAccessorName());
				basicCriterion.setOperator(SearchType.IN);
				basicCriterion.setValue(team);

				criteria.addSearchCriterion(basicCriterion);
			}

			return criteria;
		}

		return null;
	}

	/**
	 * Filter devices based on the given character.
	 * 
	 * @param person
	 *                The person doing the filtering.
	 * @param character
	 *                The character by which the device owners are filtered.
	 * @return A SortedSet of Devices filtered by Person.
	 */
	@Override
	public SortedSet<Device> filterDevicesByCharacter(Person person, String character) {
		Organization org = person.getOrganization();

		List persons = getPersonService().filterPersonsByCharacter(person, org, character);

		// Passing null causes the filterDevices method to return a set that contains all
		// devices for the org.
		SortedSet results = getDeviceDAO().filterDevices(org, null);

		// The owner of the device will be filtered here.
		filterDevicesForPersons(persons, results);

		filterDevicesForView(person, results);

		return results;
	}

	@Override
	public SortedSet<Device> filterDevices(Person user, String searchType, String searchField,
		String searchText, boolean filterActive) {

		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);

		Set criteriaElements = new HashSet();

		// With empty search text, no criterion is added and the DAO receives criteria with an
		// empty set. Unknown field or search type names make valueOf throw
		// IllegalArgumentException.
		if (!StringUtility.isEmptyString(searchText)) {
			SearchCriterion textCritElement = new BasicSearchCriterionImpl();
			textCritElement.setSearchFieldName(DeviceSearchFieldName.valueOf(searchField).getAccessorName());
			textCritElement.setOperator(SearchType.valueOf(searchType));
			textCritElement.setValue(searchText);
			criteriaElements.add(textCritElement);
		}

		criteria.setSearchCriterion(criteriaElements);

		SortedSet results = getDeviceDAO().filterDevices(user.getOrganization(), criteria);

		if (filterActive) {
			filterActiveDevicesForView(user, results);
		} else {
			filterDevicesForView(user, results);
		}

		return results;
	}

	/**
	 * This method filters the devices collection by permissions for the user, as well as to remove
	 * devices whose owners are SuperAdmins but not CompanyAdmins.
	 * 
	 * @param user
	 *                The person filtering devices
	 * @param devices
	 *                The devices to filter
	 */
	private void filterDevicesForView(Person user, Collection<Device> devices) {
		// With no user, nothing is visible and the collection is emptied.
		if (user == null) {
			devices.clear();
			return;
		}
		if (devices == null) {
			return;
		}

		for (Iterator iter = devices.iterator(); iter.hasNext();) {
			Device nextDevice = (Device) iter.next();
			Person nextPerson = nextDevice.getOwner();
			// Devices whose owners are SuperAdmins but not CompanyAdmins are removed before the
			// permission check, so even a CompanyAdmin user never sees them.
			if (nextPerson.isSuperAdmin() && !nextPerson.isCompanyAdmin()) {
				iter.remove();
			} else if (user.isCompanyAdmin() || user.hasUseAdminGroupPermission(nextPerson)
				|| user.hasViewAdminGroupPermission(nextPerson) || user.hasEditAdminGroupPermission(nextPerson)) {
				continue;
			} else {
				iter.remove();
			}
		}
	}

	/**
	 * This method filters the devices collection by permissions for the user, as well as to remove
	 * inactive devices and devices whose owners are SuperAdmins but not CompanyAdmins.
	 * 
	 * @param user
	 *                The person filtering devices
	 * @param devices
	 *                The devices to filter
	 */
	private void filterActiveDevicesForView(Person user, Collection<Device> devices) {
		if (user == null) {
			devices.clear();
			return;
		}
		if (devices == null) {
			return;
		}

		for (Iterator iter = devices.iterator(); iter.hasNext();) {
			Device nextDevice = (Device) iter.next();
			Person nextPerson = nextDevice.getOwner();
			// Inactive devices are dropped first, then the same SuperAdmin and permission rules as
			// filterDevicesForView apply.
			if (!nextDevice.isActive()) {
				iter.remove();
			} else if (nextPerson.isSuperAdmin() && !nextPerson.isCompanyAdmin()) {
				iter.remove();
			} else if (user.isCompanyAdmin() || user.hasUseAdminGroupPermission(nextPerson)
				|| user.hasViewAdminGroupPermission(nextPerson) || user.hasEditAdminGroupPermission(nextPerson)) {
				continue;
			} else {
				iter.remove();
			}
		}
	}

	/**
	 * This method removes from the given Devices any that are NOT associated with a Person in the
	 * Persons collection.
	 * 
	 * @param persons
	 *                The Persons with which to filter.
	 * @param devices
	 *                The Devices to filter
	 */
	private void filterDevicesForPersons(List<Person> persons, Collection<Device> devices) {
		// A null persons list means no owner filtering at all, while an empty list removes every
		// device.
		if ((devices == null) || (persons == null)) {
			return;
		}

		for (Iterator iter = devices.iterator(); iter.hasNext();) {
			Device nextDevice = (Device) iter.next();
			Person nextPerson = nextDevice.getOwner();
			if (!persons.contains(nextPerson)) {
				iter.remove();
			}
		}
	}

	@Override
	public SortedSet<Device> filterDevices(Organization org, String searchLogic,
		String searchFieldName, String searchText, String searchTypeString, String type) {

		Set criteriaElements = new HashSet();

		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(SearchCriteriaLogic.valueOf(searchLogic));

		// The type and text criteria are joined by the caller's searchLogic. The type string is
		// resolved through the DAO and compared by its toString form.
		if (!StringUtility.isEmptyString(type)) {
			SearchCriterion selectCritElement = new BasicSearchCriterionImpl();
			selectCritElement.setSearchFieldName(DeviceSearchListFieldName.TYPE.getName());
			selectCritElement.setValue(getDeviceDAO().getDeviceType(type).toString());
			selectCritElement.setOperator(SearchType.EQUALS);
			criteriaElements.add(selectCritElement);
		}

		if (!StringUtility.isEmptyString(searchText)) {
			SearchCriterion textCritElement = new BasicSearchCriterionImpl();
			textCritElement.setSearchFieldName(DeviceSearchFieldName.valueOf(searchFieldName).getName());
			textCritElement.setOperator(SearchType.valueOf(searchTypeString));
			textCritElement.setValue(searchText);
			criteriaElements.add(textCritElement);
		}

		criteria.setSearchCriterion(criteriaElements);

		return getDeviceDAO().filterDevices(org, criteria);
	}

	@Override
	public Collection<Long> getAllDeviceIDsInOrgByType(long orgId, DeviceType type) {
		return getDeviceDAO().getAllDeviceIDsInOrgByType(orgId, type);
	}

	private DeviceDAO getDeviceDAO() {
		return deviceDAO;
	}

	public void setDeviceDAO(DeviceDAO deviceDAO) {
		this.deviceDAO = deviceDAO;
	}

	@Override
	public DeviceType getDeviceType(String deviceTypeString) {
		return getDeviceDAO().getDeviceType(deviceTypeString);
	}

	/**
	 * This method returns the DeviceType matching the given id.
	 * 
	 * @param deviceId
	 *                The ID of the DeviceType to retrieve.
	 * @return The DeviceType matching the given id.
	 */
	@Override
	public DeviceType getDeviceTypeById(String deviceId) {
		return getDeviceDAO().getDeviceTypeById(deviceId);
	}

	/**
	 * This method returns a collection of deviceTypes for the deviceTypeIds passed in.
	 * 
	 * @param deviceTypeIds
	 *                The ids to convert
	 * @return the DeviceType objects matching the given Ids
	 */
	@Override
	public Collection<DeviceType> getDeviceTypesById(Collection<String> deviceTypeIds) {
		// A null input gives an empty set. The TreeSet sorts the types and merges duplicate ids
		// that resolve to the same type.
		if (deviceTypeIds == null) {
			return new TreeSet<DeviceType>();
		} else {
			Collection<DeviceType> deviceTypes = new TreeSet<DeviceType>();
			for (String deviceTypeID : deviceTypeIds) {
				deviceTypes.add(getDeviceTypeById(deviceTypeID));
			}
			return deviceTypes;
		}
	}

	@Override
	public SortedSet<DeviceType> getDeviceTypeList() {
		SortedSet<DeviceType> types = new TreeSet<DeviceType>();
		types.addAll(Arrays.asList(DeviceType.VIEWABLE_DEVICE_TYPES));

		LicensedComponent component = getLicenseService().getLicensedVersionComponent();
		// The Express license hides the voice device type.
		if (component.isVersionExpress()) {

			// remove the voice device type
			types.remove(DeviceType.VOICE);
		}

		return types;
	}

	/**
	 * This method returns the valid device types of the given organization.
	 * 
	 * @param org
	 *                The Organization whose device types are returned
	 * @return A SortedSet of DeviceType
	 */
	@Override
	public SortedSet<DeviceType> getDeviceTypeList(Organization org) {
		List<DeviceType> result = new ArrayList<DeviceType>();
		if (org != null) {
			result.addAll(org.getValidDeviceTypes());
		}

		return new TreeSet<DeviceType>(result);
	}

	@Override
	public SortedSet<DeviceType> getAvailableDeviceTypes(Collection<DeviceType> deviceTypes) {
		SortedSet<DeviceType> availableDevices = getDeviceTypeList();
		availableDevices.removeAll(deviceTypes);
		// BROWSER is never offered as an available type, and the types already passed in are
		// removed as well.
		availableDevices.remove(DeviceType.BROWSER);

		return availableDevices;
	}

	/**
	 * This method will check if the given device name is being used by any other device
	 * except the device passed in the currentDevice.
	 * If a device with that name exists, skip the current device and return TRUE, FALSE otherwise.
	 * Consider for new devices (currentDevice set to 0, so a new device can never
	 * be ignored).
	 * 
	 * @param deviceName
	 *                name to check
	 * @param ownerExternalKey
	 *                The device owner's external key.
	 * @param ownerTargetname
	 *                The target name of the device owner
	 * @param currentDeviceId
	 *                The id of the device to ignore
	 * @param orgId
	 *                The ID of the Organization
	 * @return true if the name is taken
	 */
	@Override
	public boolean checkIfDeviceNameIsTaken(String deviceName, String ownerExternalKey,
		String ownerTargetname, long currentDeviceId, long orgId) {
		return getDeviceDAO().checkIfDeviceNameIsTaken(deviceName, ownerExternalKey, ownerTargetname,
			currentDeviceId, orgId);
	}

	public OrganizationDAO getOrganizationDAO() {
		return organizationDAO;
	}

	public void setOrganizationDAO(OrganizationDAO organizationDAO) {
		this.organizationDAO = organizationDAO;
	}

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public EnhancedMessageDAO getEnhancedMessageDAO() {
		return enhancedMessageDAO;
	}

	public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
		this.enhancedMessageDAO = enhancedMessageDAO;
	}

	@Override
	public void validateDevice(long deviceId) {
		Device device = getDeviceDAO().getDevice(deviceId);
		// This marks the device TESTED without comparing any validation code.
		ensureValidParameter(device);
		device.setTestStatus(DeviceTestStatus.TESTED);
		device.setValidationCode(null);
		saveOrUpdateDevice(device);
	}

	@Override
	public int getDeviceCount(Person p) {
		return getDeviceDAO().getDeviceCount(p);
	}

	public ServiceProviderDAO getServiceProviderDAO() {
		return serviceProviderDAO;
	}

	public void setServiceProviderDAO(ServiceProviderDAO serviceProviderDAO) {
		this.serviceProviderDAO = serviceProviderDAO;
	}

	public GroupDAO getGroupDAO() {
		return groupDAO;
	}

	public void setGroupDAO(GroupDAO groupDAO) {
		this.groupDAO = groupDAO;
	}

	@Override
	public TextPagerDevice castToTextPagerDevice(Device device) {
		return getDeviceDAO().castToTextPagerDevice(device);
	}

	@Override
	public VirtualDevice castToVirtualDevice(Device device) {
		return getDeviceDAO().castToVirtualDevice(device);
	}

	/**
	 * This method queries for the device associated to the device timeframe rule provided
	 * 
	 * @param dateRuleId
	 *                of the DateRule.
	 * @return device associated to the date rule id
	 */
	@Override
	public Device getDeviceFromDeviceTimeframeRule(Long dateRuleId) {
		return getDeviceDAO().getDeviceFromDeviceTimeframeRule(dateRuleId);
	}

	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/**
	 * Check if device of deviceType exists in an organization org.
	 * 
	 * @param deviceType
	 *                deviceType to check.
	 * @param org
	 *                Organization where to check
	 * @return true if device of deviceType exists in an organization org
	 */
	@Override
	public boolean checkIfDeviceTypeInUse(DeviceType deviceType, Organization org) {
		return getDeviceDAO().checkIfDeviceTypeInUse(deviceType, org.getId());
	}
}
