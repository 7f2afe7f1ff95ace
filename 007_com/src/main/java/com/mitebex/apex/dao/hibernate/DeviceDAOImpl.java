/*
 * Stores, loads and searches device records, device names and device types through Hibernate,
 * using the inherited template for simple finds and the current session for named parameters,
 * criteria queries and session filters. All query text comes from constants and the STRINGS table,
 * which decode builds once at class load, so each method picks its query by constant or by index.
 * Most single lookups return the first row or null. Most list lookups are copied into a TreeSet,
 * so they come back in the elements' natural order and entries that compare equal collapse into
 * one. getPageOfDevices starts from the organization-scoped builder made by getTelviRoQueryUtil,
 * adds security, group, status and custom-field clauses, and keeps a session filter enabled across
 * its count and page queries. deleteDevice needs the subscription, team template and scenario DAOs
 * injected through their setters before it is called.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.component.ServiceProvider;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.DevicesPage;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.TeamTemplateDAO;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.devices.DeviceName;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.StandardDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.classic.Session;
import org.hibernate.proxy.HibernateProxy;

/**
 * DAO Implementation for Device-related saving, loading, and searching.
 */
public class DeviceDAOImpl extends RecipientSearchDAOImpl implements DeviceDAO {
	/**
	 * One logger per instance, reached only through getLogProxy; the validation methods use it to
	 * build exception messages.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());

	/*
	 * Query Strings
	 */
	private static final String QUERY_ALL_DEVICES = decode("");
	
	/**
	 * Resolved once at class load through decode, then passed to Hibernate as query text with
	 * positional or named parameters by the methods below.
	 */
	private static final String QUERY_DEVICE_BY_TEST_STATUS = decode("");
	
	private static final String QUERY_DEVICE_COUNT_FOR_PERSON = decode("");

	private static final String QUERY_ALL_STANDARD_DEVICE_NAMES = decode("");
	private static final String QUERY_STANDARD_DEVICE_NAMES_BY_DEVICE_TYPE = decode("");
	private static final String QUERY_SERVICE_PROVIDERS_FOR_DEVICE_TYPE = decode("");
	
	private static final String QUERY_DEVICE_BY_EXTERNAL_KEY = decode("");
	private static final String QUERY_DEVICE_BY_ORG_DVCTYPE_DVCNAME_OWNER = decode("");

	private static final String QUERY_DEVICE_ID_BY_TYPE = decode("");

	private static final String CHECK_DN_IDENT_OWNER_BY_KEY = decode("");
	private static final String CHECK_DN_IDENT_OWNER_BY_TARGET = decode("");
	
	private static final String CHECK_DEVICE_TYPE_IN_USE = decode("");

	/*
	 * Further encoded strings, looked up by index.
	 */
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};
	
	/**
	 * Used only by getOrgDeviceNameList(String, String) to turn an organization id into an
	 * Organization.
	 */
	private OrganizationDAO organizationDao;

	/**
	 * These three are called by deleteDevice to detach a device from subscriptions, team templates
	 * and scenarios, so all must be set first.
	 */
	private SubscriptionDAO subscriptionDAO;
	private TeamTemplateDAO teamTemplateDAO;
	private ScenarioDAO scenarioDAO;

	/**
	 * Decodes a string stored in encoded form by XOR-ing each
	 * character with a repeating five-value key.
	 */
	private static String decode(String encoded) {
		// toCharArray works on a copy, so the argument string is never changed.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with the index modulo 5: indexes 0 and 5 both use 113, and index 7
			// uses 90. Applying the same XOR a second time restores the input.
			switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 80;
					break;
				default:
					key = 29;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled instance, so equal results share one String object.
		return new String(chars).intern();
	}

	public SortedSet<StandardDeviceName>
		getStandardDeviceNameList(DeviceType devType) {
		
		SortedSet<StandardDeviceName> sdnSet;

		// A null type is rejected before any query runs.
		if (devType == null)
			throw new TelviRoInvalidArgumentException(STRINGS[28]);

		// The type's name() is the only positional parameter, and the TreeSet orders the names by
		// their natural order.
		List list = getHibernateTemplate().find(QUERY_STANDARD_DEVICE_NAMES_BY_DEVICE_TYPE, devType.name());
		sdnSet = new TreeSet<StandardDeviceName>(list);

		return sdnSet;
	}

	public StandardDeviceName getStandardDeviceNameById(long devNameId) {
		List sandardDeviceNameList = null;
		StandardDeviceName deviceName = null;

		StringBuffer sb = new StringBuffer();
		sb.append(STRINGS[33]);
		sandardDeviceNameList = 
			getHibernateTemplate().find(sb.toString(),devNameId);

		// Returns the first match for the id, or null when the STRINGS[33] query finds nothing.
		if(sandardDeviceNameList.size()>0) {
			deviceName = (StandardDeviceName)sandardDeviceNameList.get(0);
		}
		return deviceName;
	}

	/**
	 *  Get a list of all the StandardDeviceNames currently in the database.
	 */
	public Collection<StandardDeviceName> getAllStandardDeviceNames()
	{
		// The raw List from find is returned unsorted, through an unchecked cast.
		return (List) getHibernateTemplate().find(QUERY_ALL_STANDARD_DEVICE_NAMES);
	}
	
	/**
     * Get a list of all the Device Id's by organization id and
     * device type.
	 */
	public Collection<Long> getAllDeviceIDsInOrgByType(long orgID, DeviceType devType) {
		// Uses the session directly so the query can bind named parameters: STRINGS[23] takes the
		// org id and STRINGS[22] takes the type's toString(). A null devType throws
		// NullPointerException at that call.
		Query query = getSession().createQuery(QUERY_DEVICE_ID_BY_TYPE);
		query.setParameter(STRINGS[23], orgID);
		query.setParameter(STRINGS[22], devType.toString());
		return query.list();
	}
	
	/**
	 * Get UserServiceProviders matching the 
	 * specified DeviceType.
	 * @param devType the DeviceType restriction.
	 * @param organization the Organization the providers belong to.
	 * @return a List of UserServiceProvider's.
	 */
	public Collection<UserServiceProvider> getServiceProvidersForDeviceType(
		DeviceType devType,
		Organization organization) {
		// Query database for a list of user service providers.
		if (devType == null || organization == null)
			throw new TelviRoInvalidArgumentException(
				getLogProxy().logString(LogMessages.INVALID_DEVICE_TYPE));

		Query query = getSession().createQuery(QUERY_SERVICE_PROVIDERS_FOR_DEVICE_TYPE);
		// Positional binding: index 0 takes the organization as an entity and index 1 takes the
		// type's name().
		query.setEntity(0, organization);
		query.setParameter(1, devType.name());
		return query.list();
	}
	
	public ServiceProvider mergeServiceProvider(ServiceProvider provider) {
		// merge returns the managed instance, so callers should keep the returned object rather
		// than the one they passed in.
		return getHibernateTemplate().merge(provider);
	}

	public Collection<DeviceName> getOrgDeviceNameList(Organization org) {
		List list = new LinkedList();
		// A null org skips the query and returns an empty set; otherwise the org's names from
		// STRINGS[26] come back sorted.
		if(null != org){
		StringBuffer sb = new StringBuffer();
		sb.append(STRINGS[26]);
		list = 
			getHibernateTemplate().find(sb.toString(),org);
		}

		return new TreeSet<DeviceName>(list);
	}

	public OrgDeviceName mergeOrgDeviceName(OrgDeviceName orgDeviceName) {
		return getHibernateTemplate().merge(orgDeviceName);
	}
	
	/**
	 * Gets a list of device names for the specified device type and organization.
	 */
	public Collection<DeviceName> getOrgDeviceNameList(String deviceTypeString, String orgIdString) {
		Collection<DeviceName> returnSet = new TreeSet<DeviceName>();
		if (deviceTypeString != null && orgIdString != null) {
			// Long.parseLong throws NumberFormatException for a non-numeric org id. A type id that
			// matches nothing gives a null type, and the overload below then returns an empty set.
			long orgId = Long.parseLong(orgIdString);
			DeviceType devType = getDeviceTypeById(deviceTypeString);
			Organization org = getOrganizationDao().getOrganizationById(orgId);
			returnSet = getOrgDeviceNameList(devType, org);
		}
		return returnSet;
	}

	public Collection<DeviceName> 
		getOrgDeviceNameList(DeviceType deviceType, Organization org) {
		List list = new LinkedList();
		// Both arguments are required. They are bound in the order org, then type, which has to
		// match the positional placeholders in STRINGS[19].
		if(null!=deviceType && null != org){
			StringBuffer sb = new StringBuffer();
			List queryParams = new ArrayList();
			queryParams.add(org);
			queryParams.add(deviceType);
			sb.append(STRINGS[19]);
			list = 
				getHibernateTemplate().find(sb.toString(),queryParams.toArray());
		}
		return new TreeSet<DeviceName>(list);
	}

	public OrgDeviceName addDeviceNameForOrganization
		(StandardDeviceName standardDeviceName, Organization org) {
		OrgDeviceName orgDeviceName = null;
		// When the name already exists for the org, orgDeviceName stays null,
		// saveOrUpdateOrgDeviceName ignores null, and null is returned. Example: adding the same
		// standard name twice returns the new entity the first time and null the second.
		if(!deviceNameExistsForOrg(standardDeviceName.getName(),org))
			orgDeviceName = new OrgDeviceName(standardDeviceName,org);
		saveOrUpdateOrgDeviceName(orgDeviceName);
		return orgDeviceName;
	}

	public void addDeviceNameForOrgnization
		(List<DeviceName> deviceNameList, Organization org) {

		// Add each standard device name in the list to the organization.
		for (DeviceName name : deviceNameList) {
			// Only StandardDeviceName entries are added; other DeviceName kinds in the list are
			// skipped without notice.
			if(name instanceof StandardDeviceName)
				addDeviceNameForOrganization((StandardDeviceName)name, org);
		}
	}

	/**
	 * Matches on org and name text, bound in that order; true when the STRINGS[27] query returns
	 * at least one row.
	 */
	public boolean deviceNameExistsForOrg(String deviceName, Organization org) {
		StringBuffer sb = new StringBuffer();
		sb.append(STRINGS[27]);

		List list = new ArrayList<Organization>();
		list.add(org);
		list.add(deviceName);


		List existingDevices = 
			getHibernateTemplate().find(sb.toString(),list.toArray());
		if(existingDevices.size() > 0){
			return true;
		}
		return false;
	}
	
	public void saveOrUpdateOrgDeviceName(OrgDeviceName od){
		if (od != null){
			// Calls save, whereas saveStandardDeviceName calls saveOrUpdate; a null argument is
			// ignored without error.
			getHibernateTemplate().save(od);
		}
	}

	public void saveStandardDeviceName(StandardDeviceName sd){
		if (sd != null){
			getHibernateTemplate().saveOrUpdate(sd);
		}
	}

	public Device getDevice(long telviRoId) {
		List devices = null;
		DeviceImpl device = null;

		StringBuffer sb = new StringBuffer();
		sb.append(STRINGS[21]);
		devices = 
			getHibernateTemplate().find(sb.toString(),telviRoId);

		// Returns the first match for the id from STRINGS[21], or null.
		// getDeviceFromDeviceTimeframeRule also ends here once it has resolved the id.
		if(devices.size()>0){
			device =(DeviceImpl) devices.get(0);
		}
		return device;
	}
	
	/**
	 * Return an Device object with the specified
	 * unique Id within the specified organization.
	 */
	public Device getDeviceInOrg(long devId, long orgId) {
		List devices = null;
		DeviceImpl device = null;
		StringBuffer sb = new StringBuffer();
		sb.append(STRINGS[29]);
		// Returns a device only when it belongs to orgId as well, so a missing device and a device
		// in another organization both give null.
		devices = 
			getHibernateTemplate().find(sb.toString(), new Object[]{new Long(devId), new Long(orgId)});

		if(devices.size()>0){
			device =(DeviceImpl) devices.get(0);
		}
		return device;
	}

	/**
	 * Get a Device by the unique target key for the given organization.
	 * @param orgId the organization id.
	 * @param targetKey the target key.
	 * @return the Device object, or null if one wasn't found for this key.
	 */
	public Device getDevice(long orgId, DeviceType devType, String targetKey) {

		// Query database for a device matching the original record.
		List devices = 
			getHibernateTemplate().find(QUERY_DEVICE_BY_EXTERNAL_KEY, new Object[] {new Long(orgId), devType, targetKey});
		// The org id, type and key are bound positionally in that order; when several rows match,
		// the first one returned is used.
		if(devices.isEmpty()) {
			return null;
		}
		else {
			return (Device) devices.get(0);
		}
	}
	
	/**
	 * Get a Device by the criteria provided.
	 * @param orgId the organization id.
	 * @param devType the DeviceType.
	 * @param deviceName the device name.
	 * @param owner the owner of the device.
	 * @return the Device object, or null if one wasn't found for the provided criteria.
	 */
	public Device getDevice(long orgId, DeviceType devType, String deviceName, Person owner) {
		// Binds org id, type, name and owner entity positionally in that order; null when nothing
		// matches, else the first row.
		List devices = getHibernateTemplate().find(QUERY_DEVICE_BY_ORG_DVCTYPE_DVCNAME_OWNER, new Object[]
		    {new Long(orgId), devType, deviceName, owner});
		if (devices.isEmpty())
			return null;
		else
			return (Device) devices.get(0);
	}

	/**
	 * Merge the DeviceImpl.  This will save it if it has not been
	 * saved yet.
	 */
	public Device mergeDevice(Device device) {
		return getHibernateTemplate().merge(device);
	}
	
	/**
	 * Get the DeviceImpl objects for a list of IDs.
	 * @param deviceIds a Collection of device IDs as String objects.
	 * @return a Collection of DeviceImpl objects.
	 */
	public Collection<Device> getDevices(Collection<String> deviceIds) {
		Collection<Device> devices = new ArrayList<Device>();
		Collection<Long> ids = new ArrayList<Long>();
		for (String id : deviceIds) {
			// Every id is parsed before any query runs, so a single non-numeric entry throws
			// NumberFormatException.
			ids.add(Long.parseLong(id));
		}
		// An empty id list skips the query and yields an empty collection, so no empty IN list is
		// ever bound.
		if (ids.size() > 0) {
			devices.addAll( getCurrentSession().createQuery(
				STRINGS[0]).setParameterList(STRINGS[1], ids).list() );
		}
		return devices;
	}

	public SortedSet<Device> 
		getDevicesByTestStatus(Person creator, DeviceTestStatus testStatus) {
		
		SortedSet<Device> deviceList;
		// Both creator and status are required; the status is matched by getName(), and the result
		// is sorted by the TreeSet.
		if(null!=creator && null !=testStatus)
			deviceList =  new TreeSet<Device>(
				(List) getHibernateTemplate().find(QUERY_DEVICE_BY_TEST_STATUS,
					new Object[]{creator, testStatus.getName()}));
		else
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_DEVICE_OWNER));
		
		return deviceList;
	}

	public void saveOrUpdateDevice(Device device) {
		if (null == device){
			// A null device raises the save exception rather than the invalid-argument one.
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_DEVICE));
		}
		getHibernateTemplate().saveOrUpdate(device);
	}

	public void deleteDevice(Device device) {
		if(null == device)
			throw new TelviRoInvalidArgumentException(
				getLogProxy().logString(LogMessages.INVALID_REMOVE_DEVICE));
		// Order matters here: the device is first removed from subscriptions, team templates and
		// scenarios, then its timeframe is deleted, and only then is it flagged as deleted and
		// saved. The device row itself is never removed, only marked.
		getSubscriptionDAO().removeRecipientFromSubscriptions(device);
		getTeamTemplateDAO().removeRecipientFromTeamTemplates(device);
		getScenarioDAO().removeRecipientFromScenario(device);
		if (device.getDeviceTimeframe() != null) {
			getHibernateTemplate().delete(device.getDeviceTimeframe());
		}
		device.setIsDeleted(true);
		getHibernateTemplate().saveOrUpdate(device);
	}

	public DeviceType getDeviceType(String deviceType){
		DeviceType devType = null;
		List devices;
		StringBuffer sb = new StringBuffer();
		sb.append(STRINGS[24]);
		devices = 
			getHibernateTemplate().find(sb.toString(), deviceType);
		// Unlike getDeviceTypeById, this never returns null: an unknown name throws
		// TelviRoNotFoundException with the name in the message.
		if(devices != null && devices.size()>=1){
			devType = (DeviceType)devices.get(0);
		}
		else
			throw new TelviRoNotFoundException(
					getLogProxy().logString(LogMessages.INVALID_DEVICE_TYPE_STR, deviceType));

		return devType;
	}

	public DeviceType getDeviceTypeById(String devIdString){
		long deviceTypeId;
		List devices = null;
		DeviceType devType = null;

		// A null string logs an error and returns null. A non-numeric string throws
		// NumberFormatException, and an unknown id returns null.
		if (devIdString != null) {
			deviceTypeId = Long.parseLong(devIdString);

			StringBuffer sb = new StringBuffer();
			sb.append(STRINGS[20]);
			devices = 
				getHibernateTemplate().find(sb.toString(),deviceTypeId);

			if(devices.size()>0){
				devType = (DeviceType)devices.get(0);
			}
		} // End if (devIdString != null)
		else {
			getLogProxy().logError(LogMessages.INVALID_DEVICE_TYPE_ID, devIdString);
		}

		return devType;
	}

	public SortedSet<Device> filterDevices(
		Organization org, SearchCriteria criteriaSet) {

		if (null == org) {
			throw new TelviRoCouldNotSaveOrUpdateException(
				getLogProxy().logString(LogMessages.INVALID_ORG));
		}

		// Uses the factory's current session, so a session has to be bound to the calling context.
		Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();

		HibernateQueryUtil queryUtil = new HibernateQueryUtil();
		queryUtil.setEntityClass(DeviceImpl.class);
		queryUtil.setHibernateSession(session);
		SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
		// The org restriction is always ANDed first and matched case-sensitively. The caller's
		// criteria are added only when they hold a criterion, so a null or empty set returns every
		// device of the org.
		orgCriterion.setSearchFieldName(STRINGS[25]);
		orgCriterion.setOperator(SearchType.EQUALS);
		orgCriterion.setIsCaseInsensitive(false);
		orgCriterion.setValue(org);
		queryUtil.and(orgCriterion);	

		if (null != criteriaSet && criteriaSet.hasCriterion())
			queryUtil.and(criteriaSet);
		
		List devices = queryUtil.list();
		return new TreeSet<Device>(devices);
	}

	public OrganizationDAO getOrganizationDao() {
		return organizationDao;
	}

	public void setOrganizationDao(OrganizationDAO organizationDao) {
		this.organizationDao = organizationDao;
	}

	/**
	 * Get the number of devices that are owned by the provided person.
	 * @param owner of the devices to count.
	 * @return an int with the number of devices owned by the person.
	 */
	public int getDeviceCount(Person owner) {
		Query query = getSession().createQuery(QUERY_DEVICE_COUNT_FOR_PERSON);
		query.setParameter(0, owner);
		// A null unique result maps to 0; otherwise the Long count is narrowed to int.
		Long count = (Long) query.uniqueResult();
		if (count == null)
			return 0;
		else
			return count.intValue();
	}
	
	/**
	 * Uses <code>TelviRoQueryBuilder</code> to generate a queryObject
	 * given the criteria passed in
	 * @param organization	Organization that owned the device
	 * @param filterCriteria	non <code>null</code>
	 * @param selectFilter	may be <code>null</code>
	 * @param extensionFilter	may be <code>null</code>
	 * @return	<code>TelviRoQueryBuilder</code> instance.
	 */
	protected TelviRoQueryBuilder getTelviRoQueryUtil(Organization organization, SearchCriteria filterCriteria, SearchCriteria selectFilter, SearchCriteria extensionFilter) {
		Session session;

		// A null organization is rejected first. filterCriteria must be non-null, because
		// hasCriterion is called on it without a check, while selectFilter and extensionFilter may
		// be null.
		if (organization == null){
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
		}

		String entityAlias = STRINGS[36];

		session = getHibernateTemplate().getSessionFactory().getCurrentSession();

		BasicSearchCriterionImpl orgCriterion = new BasicSearchCriterionImpl();
		orgCriterion.setSearchFieldName(STRINGS[25]);
		orgCriterion.setOperator(SearchType.EQUALS);
		orgCriterion.setValue(organization);

		TelviRoQueryBuilder queryUtil = new TelviRoQueryBuilder();
		// The entity name and join come from STRINGS[37] and STRINGS[38], with aliasing turned
		// off. Callers add selects, ordering and further clauses to the returned builder.
		queryUtil.setEntityName(STRINGS[37]);
		queryUtil.setUseAlias(false);
		queryUtil.setJoin(STRINGS[38]);
		queryUtil.setEntityClass(DeviceImpl.class);
		queryUtil.setHibernateSession(session);
		queryUtil.and(orgCriterion,entityAlias);	

		// The org, filter and select restrictions are qualified with the STRINGS[36] alias, while
		// extensionFilter is added without one.
		if (filterCriteria.hasCriterion())
			queryUtil.and(filterCriteria, entityAlias);
		if ((null != selectFilter) && selectFilter.hasCriterion()){
			queryUtil.and(selectFilter, entityAlias);		
		}
		if ((null != extensionFilter) && extensionFilter.hasCriterion()){
			queryUtil.and(extensionFilter);		
		}
		return queryUtil;
	}

	/**
	 * Gets a page of DEVICES. Optionally, can filter the list
	 * using the criteria provided.
	 * @return the requested page of devices.
	 */
	public DevicesPage getPageOfDevices(Person person, Organization organization
		, SearchCriteria filterCriteria, SearchCriteria selectFilter
		, SearchCriteria customFieldCriterion, SearchCriteria phoneNumberFilter
		, Collection<String> categoryFilters, String masterOncallId
		, boolean statusFilterIsOngoing, DefaultAdministrativeGroupImpl daGroup
		, int currentPage, int pageSize, Comparator<Group> deviceNameComparator, String orderString) {

		// The page stays empty, with no devices and zero counts, when a non-admin's security query
		// finds no device ids.
		DevicesPageImpl devicesPage = new DevicesPageImpl();

		List<Device> deviceList = null;
		// Pages start at 1: page 3 with a size of 20 gives startIndex 40, and page 1 gives 0.
		int startIndex = (currentPage - 1) * pageSize;

		// Arguments are passed so that phoneNumberFilter fills the selectFilter slot, which is
		// alias-qualified, and selectFilter fills the extensionFilter slot, which is not.
		TelviRoQueryBuilder queryUtil = getTelviRoQueryUtil(organization, filterCriteria, phoneNumberFilter, selectFilter);
		queryUtil.setIncludeSelect(true);
		queryUtil.setSelectDistinct(true);

		// HashSets drop duplicate ids and groups before they are bound as parameter lists.
		Collection deviceIds = new HashSet(128);
		Collection grParams = new HashSet(128);

		if (daGroup != null)
			grParams.add(daGroup);

		// Non-admins are limited to the device ids found for this person by STRINGS[14]. The
		// clause chosen depends on whether they supervise anyone, and the supervised case later
		// also binds the person parameter.
		if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
			// Device security
			deviceIds.addAll(
				getCurrentSession().createQuery(STRINGS[14])
					.setParameter(STRINGS[5], person).list());
			Collection<?> supervisedDeviceOwners = person.getPersonsSupervised();
			if (!supervisedDeviceOwners.isEmpty()) {
				queryUtil.and(STRINGS[13]);
			} else {
				queryUtil.and(STRINGS[4]);
			}
		}

		// STRINGS[9] is added when no group is given, or when a non-super-admin passes the group
		// named by STRINGS[17].
		if ((daGroup == null) || ((!person.isSuperAdmin()) && (daGroup.getName().equals(STRINGS[17])))) {
			queryUtil.and(STRINGS[9]);
		}

		if (masterOncallId != null) {
			// Groups looked up by the on-call id join the optional daGroup in grParams.
			grParams.addAll(
				getCurrentSession().createQuery(STRINGS[18]
						).setParameter(STRINGS[10], masterOncallId).list());
		}

		// The string "18" is always put in the filter's id list, both alongside the caller's
		// categories and alone as the default. It is removed from categoryFilters before
		// returning, so the caller's collection changes while this method runs.
		String allDeviceIdString = String.valueOf(18);
		// Apply category filtering
		if (categoryFilters != null && !categoryFilters.isEmpty()) {
			categoryFilters.add(allDeviceIdString);
			// The STRINGS[3] session filter stays enabled for both queries below and is disabled
			// near the end of the method.
			getSession().enableFilter(STRINGS[3]).setParameterList(STRINGS[16], getLongIds(categoryFilters));
		} else {
			Collection<String> defaultFilters = new ArrayList<String>();
			defaultFilters.add(allDeviceIdString);
			getSession().enableFilter(STRINGS[3]).setParameterList(STRINGS[16], getLongIds(defaultFilters));
		}

		// The group clause is added only when grParams is non-empty, which matches the guarded
		// binding of STRINGS[11] further down.
		if (!grParams.isEmpty()) {
			queryUtil.and(STRINGS[2]);
		}

		// Status.ACTIVE is concatenated into the clause text as a literal, not bound as a
		// parameter.
		if (statusFilterIsOngoing)
			queryUtil.and(STRINGS[12] + Status.ACTIVE + "");


		if (customFieldCriterion != null) {
			String cfCriteriaWhereClause = getCustomFieldCriteriaClause(customFieldCriterion);
			if (!StringUtility.isEmptyString(cfCriteriaWhereClause)){
				// When the filter uses logic other than ALL, the custom-field clause is ORed into
				// the query; otherwise it is ANDed.
				if (filterCriteria.hasCriterion() && !filterCriteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL)){
					queryUtil.or(cfCriteriaWhereClause);
				}else{
					queryUtil.and(cfCriteriaWhereClause);
				}
			}
		}

		// Leave the Devices page empty if the security filter is empty.
		if (person.isCompanyAdmin() || !deviceIds.isEmpty() || person.isSuperAdmin()) {
			Query queryObject;

			// The count query is taken before orderBy is applied. Both the count query and the
			// page query need the same parameters, which is why the binding is repeated.
			queryObject = queryUtil.getCountQuery();

			if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
				Collection<?> supervisedDeviceOwners = person.getPersonsSupervised();
				if (!supervisedDeviceOwners.isEmpty()) {
					queryObject.setParameter(STRINGS[5], person);
				}
				queryObject.setParameterList(STRINGS[8], deviceIds);
			}
			if (!grParams.isEmpty()) {
				queryObject.setParameterList(STRINGS[11], grParams);
			}

			Integer totalDeviceRows = ((Long)queryObject.uniqueResult()).intValue();
			// startIndex is clamped to the row count. With 45 rows, page 4 of 20 gives 60, which
			// is reduced to 45, so the page comes back empty.
			if (startIndex > totalDeviceRows) {
				startIndex = totalDeviceRows;
			}

			List<String> attributes = new ArrayList<String>();
			// Sorts by STRINGS[15] when the comparator has the same class as DeviceImpl's
			// device-name comparator, and by STRINGS[7] otherwise; only the classes are compared.
			if (deviceNameComparator.getClass().equals(DeviceImpl.getDeviceNameComparator().getClass())) {
				attributes.add(STRINGS[15]);
			} else {
				attributes.add(STRINGS[7]);
			}


			boolean direction = true;
			// Only an orderString equal to STRINGS[6] sets direction to false; orderString must
			// not be null.
			if (orderString.equals(STRINGS[6])){
				direction = false;
			}
			queryUtil.orderBy(attributes, direction, true);


			queryObject = queryUtil.getQuery();

			if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
				Collection<?> supervisedDeviceOwners = person.getPersonsSupervised();
				if (!supervisedDeviceOwners.isEmpty()) {
					queryObject.setParameter(STRINGS[5], person);
				}

				queryObject.setParameterList(STRINGS[8], deviceIds);
			}

			if (!grParams.isEmpty()) {
				queryObject.setParameterList(STRINGS[11], grParams);
			}

			// A pageSize of 0 or less leaves the results unlimited, and a startIndex of 0 leaves
			// the first result unset.
			if (pageSize > 0) {
				queryObject.setMaxResults(pageSize);
			}
			if (startIndex > 0) {
				queryObject.setFirstResult(startIndex);
			}

			// This query returns rows as Object arrays, and the device is element 0 of each row.
			List devices= queryObject.list();
			deviceList = new ArrayList<Device>(devices.size());
			Iterator deviceIterator = devices.iterator();
			while (deviceIterator.hasNext()) {
				// Each row holds the device as its first element.
				Object[] objectArray = (Object[]) deviceIterator.next();
				deviceList.add((Device) objectArray[0]);
			}
			devicesPage.setDevices(deviceList);

			// Set paging data.
			int totalPages = pageSize > 0 ? totalDeviceRows/pageSize : (totalDeviceRows > 0 ? 1 : 0);
			if (pageSize > 0 && totalDeviceRows % pageSize > 0) {
				totalPages++;
			}
			devicesPage.setNumberOfPages(totalPages);
			devicesPage.setTotal(totalDeviceRows);
			// The next page is always currentPage + 1, even on the last page.
			devicesPage.setNextPageNumber(currentPage + 1);
		}

		getSession().disableFilter(STRINGS[3]);
		if (categoryFilters != null) {
			categoryFilters.remove(allDeviceIdString);
		}
		return devicesPage;
	}

	public boolean checkIfDeviceNameIsTaken(String deviceName, String targetKey,
			String targetIdentifier, long deviceOwnerId, long orgId) {
		// First counts matches on name, target key, owner and org. Only when that count is 0 does
		// it count again by target identifier instead. Either count above 0 means the name is
		// taken.
		Query query = getSession().createQuery(CHECK_DN_IDENT_OWNER_BY_KEY);
		query.setParameter(STRINGS[15], deviceName);
		query.setParameter(STRINGS[30], targetKey);
		query.setParameter(STRINGS[31], deviceOwnerId);
		query.setParameter(STRINGS[23], orgId);
		Long count = (Long) query.uniqueResult();
		if (count == 0) {
			query = getSession().createQuery(CHECK_DN_IDENT_OWNER_BY_TARGET);
			query.setParameter(STRINGS[15], deviceName);
			query.setParameter(STRINGS[32], targetIdentifier);
			query.setParameter(STRINGS[31], deviceOwnerId);
			query.setParameter(STRINGS[23], orgId);
			count = (Long) query.uniqueResult();
		}
		if (count > 0)
			return true;
		else
			return false;
	}
	
	
	public SubscriptionDAO getSubscriptionDAO() {
		return subscriptionDAO;
	}

	public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
		this.subscriptionDAO = subscriptionDAO;
	}
	
	public TeamTemplateDAO getTeamTemplateDAO() {
		return teamTemplateDAO;
	}

	public void setTeamTemplateDAO(TeamTemplateDAO teamTemplateDAO) {
		this.teamTemplateDAO = teamTemplateDAO;
	}
	
	public ScenarioDAO getScenarioDAO() {
		return scenarioDAO;
	}

	public void setScenarioDAO(ScenarioDAO scenarioDAO) {
		this.scenarioDAO = scenarioDAO;
	}
	
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
	/**
	 * Cast a Device to a TextPagerDevice object.
	 * @param device to cast.
	 * @return the device, cast to TextPagerDevice.
	 */
	public TextPagerDevice castToTextPagerDevice(Device device) {
		// A Hibernate proxy may not be castable to the subclass, so it is replaced by the entity
		// loaded by id for TextPagerDevice; a non-proxy is cast directly.
		if (device instanceof HibernateProxy)
			device = (Device) getHibernateTemplate().get(TextPagerDevice.class, device.getId());
		return (TextPagerDevice)device;
	}

	/**
	 * Cast a Device to a device of type VirtualDevice.
	 * @param device the Device to cast
	 * @return VirtualDevice the casted device
	 */
	public VirtualDevice castToVirtualDevice(Device device) {
		// The same proxy handling as castToTextPagerDevice, here loading through VirtualDevice.
		if (device instanceof HibernateProxy)
			device = (Device) getHibernateTemplate().get(VirtualDevice.class, device.getId());
		return (VirtualDevice)device;
	}
	
	/**
	 * Returns the Device belonging to the specified ID.
	 * @param ruleId the ID of the device timeframe rule.
	 * @return the Device with the specified rule.
	 */
	public Device getDeviceFromDeviceTimeframeRule(Long ruleId) {
		String sql = STRINGS[34];
		// Native SQL with a named rule id. The first column of the first row is parsed as a device
		// id and loaded through getDevice; with no rows the method returns null.
		SQLQuery q = getCurrentSession().createSQLQuery(sql);
		q.setParameter(STRINGS[35], ruleId);
		List list = q.list();
		if (list != null && list.size() >= 1) {
			return getDevice(Long.parseLong(((Object[]) list.get(0))[0].toString()));
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns a boolean value representing if the device
	 * type is currently in use, therefore preventing deletion.
	 * @param devType the DeviceType to check.
	 * @param orgId the organization id.
	 * @return boolean True if the device type is in use.
	 */
	public boolean checkIfDeviceTypeInUse(DeviceType devType, Long orgId) {
		// Positional binding: org id at 0 and type at 1. Returns true when the count is at least
		// one.
		Query query = getSession().createQuery(CHECK_DEVICE_TYPE_IN_USE);
		query.setParameter(0, orgId);
		query.setParameter(1, devType);
		Long count = (Long) query.uniqueResult();
		if (count > 0)
			return true;
		else
			return false;
	}

	private static final String QUERY_FIND_DEVICE_NAME_BY_ID = "select dn.name from com.mitebex.apex.model.devices.OrgDeviceName as dn where dn.id in (:ids)";

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getDeviceNamesByIds(Collection<Long> deviceIds)
	{
		// Returns the names of OrgDeviceName rows whose ids are in deviceIds; the query requests
		// no ordering.
		return getSession().createQuery(QUERY_FIND_DEVICE_NAME_BY_ID).setParameterList("ids", deviceIds).list();
	}

	/**
	 * Counts text phone devices whose country is null.
	 */
	private static final String SQL_QUERY_NULL_COUNTRY_CODE = "select count(device) from com.mitebex.apex.model.devices.TextPhoneDevice device where device.country is null";

	/** Found on first use, then kept. */
	private Boolean isTextPhoneUsingCountryCode;

	@Override
	public synchronized boolean isTextPhoneUsingCountryCode()
	{
		// synchronized makes the first check-and-fill run once per instance. Later calls return
		// the cached value without querying, so rows added with a null country after that are not
		// seen. The result is true only when no text phone has a null country, and a null count is
		// treated as zero.
		if (this.isTextPhoneUsingCountryCode == null)
		{
			Long queryResult = (Long) getSession().createQuery(SQL_QUERY_NULL_COUNTRY_CODE).uniqueResult();
			this.isTextPhoneUsingCountryCode = !((queryResult != null) ? queryResult > 0 : false);
		}
		return this.isTextPhoneUsingCountryCode;
	}

    /**
     * An inner, non-static class, so each instance is tied to a DeviceDAOImpl; getPageOfDevices
     * fills it with one page of results.
     */
    public class DevicesPageImpl implements DevicesPage {

        private List<Device> devices;

        private int numberOfPages;

        private int total;
        
        private int nextRecordNumber;

        /**
         * get devices.
         */
        public List<Device> getDevices() {
            // A list is created lazily, so getDevices never returns null even when setDevices was
            // never called.
            if (devices == null) {
                devices = new ArrayList<Device>();
            }
            // Default List init should there not be a member array yet.
            return devices;
        }

        /** set devices */
        public void setDevices(final List<Device> devices) {
            this.devices = devices;
        }

        public void addDevices(Collection<Device> devices) {
            // Appends to the current list, which after setDevices is the very list object the
            // caller passed in.
            getDevices().addAll(devices);
        }

        public int getNumberOfPages() {
            return numberOfPages;
        }

        public void setNumberOfPages(final int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(final int total) {
            this.total = total;
        }

        /**
         * @return The next page number to use for the paged query
         */
        public int getNextPageNumber() {
            // Reports a stored negative value as 0, matching the clamp in the setter.
            if (nextRecordNumber < 0) {
                return 0;
            } else {
                return nextRecordNumber;
            }
        }

        /**
         * Set the next page number for this result; negative values become 0.
         * @param nextRecordNumber next page number
         */
        public void setNextPageNumber(final int nextRecordNumber) {
            if ((nextRecordNumber > -1)) {
                this.nextRecordNumber = nextRecordNumber;
            } else {
                this.nextRecordNumber = 0;
            }
        }
    }
}
