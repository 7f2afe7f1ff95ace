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
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.devices.ApplePushDevice;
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
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.services.panel.MessagePanelRecipientDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

public class DeviceDAOImpl extends RecipientSearchDAOImpl implements DeviceDAO {

	private final LogProxy logProxy = new LogProxy(this.getClass());

	/**
	 * Custom Query Statements
	 */
    private final static String QUERY_ALL_DEVICES = "from com.mitebex.apex.model.DeviceImpl as device ";
	private final static String QUERY_DEVICE_BY_TEST_STATUS = "from com.mitebex.apex.model.DeviceImpl as device  where device.owner = ? and device.testStatus = ? ";
	private final static String QUERY_DEVICE_COUNT_FOR_PERSON = "select count(d) from com.mitebex.apex.model.DeviceImpl d where d.owner = ?";
	private final static String QUERY_ALL_STANDARD_DEVICE_NAMES = "from com.mitebex.apex.model.devices.StandardDeviceName sdn";
	private final static String QUERY_STANDARD_DEVICE_NAMES_BY_DEVICE_TYPE = "from com.mitebex.apex.model.devices.StandardDeviceName sdn where sdn.type = ?";
	private final static String QUERY_SERVICE_PROVIDERS_FOR_DEVICE_TYPE = "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider sp where sp.organization = ? and sp.deviceType = ?";

	private final static String QUERY_DEVICE_BY_EXTERNAL_KEY =
		" select device" +
	        "    from com.mitebex.apex.model.DeviceImpl as device" +
	        "       ,com.mitebex.apex.model.location.Organization org" +
	        "  where device.organization = org" +
	        "    and org.id = ?" +
	        "    and device.type = ?" +
	        "    and device.externalKey = ?";

	/**
	 * NOTE: this query uses named parameters; it needs the organization id as well as a named variable of TYPE
	 */
	private final static String QUERY_DEVICE_ID_BY_TYPE =
		" select device.id" +
        "    from com.mitebex.apex.model.DeviceImpl as device" +
        "       ,com.mitebex.apex.model.location.Organization org" +
        "  where device.organization = org" +
    	"    and org.id = :orgId" +
        "    and device.type = :type";

	/**
	 * Queries with named parameters that check whether a device name is already used by the same owner
	 */
	private final static String CHECK_DN_IDENT_OWNER_BY_KEY =
		" select count(device)" +
        "   from com.mitebex.apex.model.DeviceImpl as device" +
        "  where device.deviceName.name = :deviceName and" +
        "        device.id != :deviceId and" +
        "        :ownerExternalKey = device.owner.externalKey and" +
        "        :orgId = device.organization.id";

	/**
	 * Matches by target name only among owners without an external key, so an owner with a key is
	 * judged only by the key query.
	 */
	private final static String CHECK_DN_IDENT_OWNER_BY_TARGET =
		" select count(device)" +
        "   from com.mitebex.apex.model.DeviceImpl as device" +
        "  where device.deviceName.name = :deviceName and" +
        "        device.id != :deviceId and" +
        "        device.owner.externalKey is null and" +
        "        :ownerTargetname = device.owner.targetName and" +
        "        :orgId = device.organization.id";


	private final static String CHECK_DEVICE_TYPE_IN_USE =
		" select count(device)" +
        "    from com.mitebex.apex.model.DeviceImpl as device" +
        "   where device.organization.id = ? and" +
    	"       device.type = ?";

	/**
	 * Strips non-digits from each stored PIN, then keeps the device when that digit string is a
	 * suffix of the received PIN. Example: received "15551234567" matches stored "555-1234567" and
	 * "1234567". Only live rows (DELETED_ID = -1) are considered.
	 */
	private final static String ORACLE_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN =
		"select T.DVC_ID, T.PIN FROM TXT_PHONE_DVC_DTL T, DVC D " +
		"WHERE T.DVC_ID = D.DVC_ID AND D.DELETED_ID = -1 AND ? like '%' || REGEXP_REPLACE(pin,?,'')";

	/**
	 * Same suffix match as the Oracle form, using the database function ExtractInteger. It takes
	 * only the received PIN as a parameter.
	 */
	private final static String DB2_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN =
		"select T.DVC_ID, T.PIN FROM TXT_PHONE_DVC_DTL T, DVC D " +
		"WHERE T.DVC_ID = D.DVC_ID AND D.DELETED_ID = -1 AND ? LIKE '%' || ExtractInteger(T.PIN) ";

	private final static String SQLSERVER_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN =
		"SELECT T.DVC_ID, T.PIN FROM TXT_PHONE_DVC_DTL T, DVC D WHERE T.DVC_ID = D.DVC_ID " +
		"AND D.DELETED_ID = -1 AND PATINDEX('%'+(SELECT string FROM ExtractInteger(pin)), ? ) > 0";

	private final static String QUERY_MATCHING_APPLE_PUSH_DEVICES_BY_TOKEN =
		"select T.DVC_ID FROM APPLE_PUSH_DVC_DTL T, DVC D WHERE T.DVC_ID = D.DVC_ID " +
		"AND D.DELETED_ID = -1 AND APN_TOKEN = ? ";




	private final static String QUERY_OWNER_ID =
			"select d.owner.id from com.mitebex.apex.model.DeviceImpl as d where d.id = :deviceID";

	private final static String QUERY_DEVICE_COUNT_FOR_SYSTEM = "select count(d) from com.mitebex.apex.model.DeviceImpl d ";

	/**
	 * Hard-deletes device recipients whose DELETED_ID is not -1 and that were last updated on or
	 * before the cutoff. A recipient is deleted only when it has no row in any of the left-joined
	 * tables. A new table that references recipients has to be added here as another left join
	 * with an IS NULL test, or its rows will be left pointing at nothing.
	 */
	private final static String PURGE_DELETED_DEVICES =
		"DELETE FROM recipients WHERE recipient_id IN (" +
		"SELECT r.RECIPIENT_ID FROM RECIPIENTS r " +
		"    LEFT JOIN AUDIT_EVS_ALL AEA1 ON (r.recipient_id = AEA1.RECIPIENT_ID) " +
		"    LEFT JOIN AUDIT_EVS_ALL AEA2 ON (r.recipient_id = AEA2.DVC_ID) " +
		"    LEFT JOIN DVC_TF ON (r.recipient_id = DVC_TF.dvc_id) " +
		"    LEFT JOIN ENH_MSG_RECIPIENTS ON (r.recipient_id = ENH_MSG_RECIPIENTS.RECIPIENT_ID) " +
		"    LEFT JOIN EV_RECIPIENT_SO ON (r.recipient_id = EV_RECIPIENT_SO.RECIPIENT_ID) " +
		"    LEFT JOIN EVS_TML ON (r.recipient_id = EVS_TML.OWNER) " +
		"    LEFT JOIN IMPORTED_RECIPIENT ON (r.recipient_id = IMPORTED_RECIPIENT.RECIPIENT_ID) " +
		"    LEFT JOIN LIVE_NTFN ON (r.recipient_id = LIVE_NTFN.dvc_id) " +
		"    LEFT JOIN RECIP_RESP_STATS ON (r.recipient_id = RECIP_RESP_STATS.RECIP_ID) " +
		"    LEFT JOIN RECIPIENT_NTFN ON (r.recipient_id = RECIPIENT_NTFN.RECIPIENT_ID) " +
		"    LEFT JOIN SNS ON (r.recipient_id = SNS.LAST_UPDATE_RECIPIENT_ID) " +
		"    LEFT JOIN SNS_RECIPIENTS ON (r.recipient_id = SNS_RECIPIENTS.RECIPIENT_ID) " +
		"    LEFT JOIN TM_TMPL_MBRSHIPS ON (r.recipient_id = TM_TMPL_MBRSHIPS.RECIPIENT_ID) " +
		"    LEFT JOIN DVC ON (r.recipient_id = DVC.dvc_id AND DVC.deleted_id = ?) " +
		"WHERE r.DELETED_ID != ? AND r.RECIPIENT_CAT = 'DEVICE' AND r.WHEN_UPDATED <= ? " +
		"    AND AEA1.RECIPIENT_ID IS NULL AND AEA2.DVC_ID IS NULL " +
		"    AND DVC.DVC_ID IS NULL AND DVC_TF.DVC_ID IS NULL " +
		"    AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL " +
		"    AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL AND EVS_TML.OWNER IS NULL " +
		"    AND IMPORTED_RECIPIENT.RECIPIENT_ID IS NULL AND LIVE_NTFN.DVC_ID IS NULL " +
		"    AND RECIP_RESP_STATS.RECIP_ID IS NULL AND RECIPIENT_NTFN.RECIPIENT_ID is null " +
		"    AND SNS.LAST_UPDATE_RECIPIENT_ID IS NULL " +
		"    AND SNS_RECIPIENTS.RECIPIENT_ID IS NULL " +
		"    AND TM_TMPL_MBRSHIPS.RECIPIENT_ID IS NULL)";

	private static String SQL_QUERY_NULL_COUNTRY_CODE = "select count(device) from com.mitebex.apex.model.devices.TextPhoneDevice device where device.country is null";

	private static final String QUERY_ORG_DEVICE_NAME = "from com.mitebex.apex.model.devices.OrgDeviceName as dn";

	private static final String QUERY_FIND_DEVICE_NAME_BY_ID = "select dn.name from com.mitebex.apex.model.devices.OrgDeviceName as dn where dn.id in (:ids)";


	/**
	 * Null means not yet computed. Once set, it is never recomputed for the life of this instance.
	 */
	private Boolean isTextPhoneUsingCountryCode;
	private OrganizationDAO organizationDao;

	private SubscriptionDAO subscriptionDAO;
	private TeamTemplateDAO teamTemplateDAO;
	private ScenarioDAO scenarioDAO;
	private MessagePanelRecipientDAO messagePanelRecipientDAO;

	/**
	 * Retrieve the list of Standard Device Names for the given device type
	 * @param deviceType
	 * @return SortedSet of StandardDeviceName Objects
	 */
	@Override
	public SortedSet<StandardDeviceName> getStandardDeviceNameList(DeviceType deviceType)
	{
		SortedSet<StandardDeviceName> result;

		if (deviceType == null)
		{
			throw new TelviRoInvalidArgumentException("Cannot query for Device Names using a NULL Device Type");
		}

		@SuppressWarnings("unchecked")
		Collection<StandardDeviceName> results = (Collection<StandardDeviceName>) getHibernateTemplate().find(DeviceDAOImpl.QUERY_STANDARD_DEVICE_NAMES_BY_DEVICE_TYPE, deviceType.name());
		// The TreeSet sorts the names and drops any that compare equal.
		result = new TreeSet<StandardDeviceName>(results);

		return result;
	}

	@Override
	public StandardDeviceName getStandardDeviceNameById(long deviceNameId)
	{
		StandardDeviceName standardDeviceName = null;
		StringBuffer hql = new StringBuffer();
		hql.append("from com.mitebex.apex.model.devices.StandardDeviceName sdn");
		hql.append(" where sdn.id = ?");
		@SuppressWarnings("unchecked")
		List<StandardDeviceName> result = getHibernateTemplate().find(hql.toString(), new Long(deviceNameId));

		if(result.size() > 0)
		{
			standardDeviceName = result.get(0);
		}
		return standardDeviceName;
	}

	/**
	 * Retrieve the list of all Standard Device Names in the System
	 * @return Collection of StandardDeviceName Objects
	 */
	@Override
	public Collection<StandardDeviceName> getAllStandardDeviceNames()
	{
		@SuppressWarnings("unchecked")
		Collection<StandardDeviceName> result = getHibernateTemplate().find(QUERY_ALL_STANDARD_DEVICE_NAMES);
		return result;
	}


	/**
	 * Return all the Device IDs in the Org by type.
	 * @param orgId
	 * @param type
	 * @return
	 */
	@Override
	public Collection<Long> getAllDeviceIDsInOrgByType(long orgId, DeviceType type)
	{
        @SuppressWarnings("unchecked")
        Query q = this.getSession().createQuery(DeviceDAOImpl.QUERY_DEVICE_ID_BY_TYPE);
        q.setParameter("orgId", orgId);
        q.setParameter("type", type.toString());
        return q.list();
	}

	/**
	 *  Returns a list of all ServiceProviders currently defined for the given DeviceType and Organization.
	 *
	 * @param deviceType - Non-Null, Valid DeviceType
	 * @param organization - Non-Null, Valid Organization
	 */
	@Override
	public Collection<UserServiceProvider> getServiceProvidersForDeviceType(DeviceType deviceType, Organization organization)
	{
		//validate input params
		if (deviceType == null || organization == null)
		{
			throw new TelviRoInvalidArgumentException(
				getLogProxy().logString(LogMessages.INVALID_DEVICE_TYPE));
		}

		Query query = getSession().createQuery(QUERY_SERVICE_PROVIDERS_FOR_DEVICE_TYPE);
		query.setEntity(0, organization);
		query.setParameter(1, deviceType.name());

		return query.list();
	}


	/**
	 * Merge and update the service provider provided
	 * @return
	 */
	@Override
	public ServiceProvider mergeServiceProvider(ServiceProvider unmergedProvider)
	{
		return (ServiceProvider) getHibernateTemplate().merge(unmergedProvider);
	}

	/**
	 * Return the device names defined for the organization.
	 * @param org
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<DeviceName> getOrgDeviceNameList(Organization org)
	{
		List<DeviceName> result = new LinkedList<DeviceName>();

		if(org != null)
		{
			StringBuffer hql = new StringBuffer();
			hql.append(QUERY_ORG_DEVICE_NAME);
			hql.append(" where dn.organization = ?");
			result  = getHibernateTemplate().find(hql.toString(), org);
		}

		// A null org gives an empty set. The TreeSet orders names by their natural order and
		// collapses entries that compare equal.
		return new TreeSet<DeviceName>(result);
	}

	/**
	 * Merge and update the organization device name provided
	 */
	@Override
	public OrgDeviceName mergeOrgDeviceName(OrgDeviceName unmergedName)
	{
		return (OrgDeviceName) getHibernateTemplate().merge(unmergedName);
	}

	/**
	 * Get org device names for a given device type
	 *
	 * @param deviceTypeId
	 * @param orgId
	 * @return
	 */
	@Override
	public Collection<DeviceName> getOrgDeviceNameList(String deviceTypeId, String orgId)
	{
		Collection<DeviceName> result = new TreeSet<DeviceName>();

		if (deviceTypeId != null && orgId != null)
		{
			// orgId must be numeric, or parseLong throws NumberFormatException.
			long id = Long.parseLong(orgId);
			DeviceType deviceType = getDeviceTypeById(deviceTypeId);

			Organization org = getOrganizationDao().getOrganizationById(id);

			result = getOrgDeviceNameList(deviceType,org);
		}

		return result;
	}

	/**
	 * Returns the DeviceName's of the given device type for an Organization.
	 *
	 * @param deviceType
	 * @param org
	 * @return OrgDeviceNames
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<DeviceName> getOrgDeviceNameList(DeviceType deviceType, Organization org)
	{
		List<DeviceName> result = new LinkedList<DeviceName>();

		if((deviceType != null) && (org != null))
		{
			StringBuffer hql = new StringBuffer();
			ArrayList<Object> paramList = new ArrayList<Object>();
			paramList.add(org);
			paramList.add(deviceType);

			hql.append(QUERY_ORG_DEVICE_NAME);
			hql.append(" where dn. organization = ?");
			hql.append(" and dn.type = ?");

			result = getHibernateTemplate().find(hql.toString(), paramList.toArray());
		}

		return new TreeSet<DeviceName>(result);
	}

	/**
	 * Add the specified standard device name for the provided organization.
	 * If the device name exists for the organization, no issues. If it is already there, just ignore the
	 * request to add this device name and continue.
	 *
	 * @param standardDeviceName
	 * @param org
	 */
	@Override
	public OrgDeviceName addDeviceNameForOrganization(StandardDeviceName standardDeviceName, Organization org){
		OrgDeviceName orgDeviceName = null;

		// Returns null when the name already exists for the org. saveOrUpdateOrgDeviceName ignores
		// null, so no duplicate is saved.
		if(!deviceNameExistsForOrg(standardDeviceName.getName(), org)) {
			orgDeviceName = new OrgDeviceName(standardDeviceName, org);
		}

		saveOrUpdateOrgDeviceName(orgDeviceName);

		return orgDeviceName;
	}

	/**
	 * Add the specified list of device names to the provided organization.
	 * If the device name exists for the organization, no issues. If it is already there, just ignore the
	 * request to add this device name and continue.
	 *
	 * @param deviceNameList
	 * @param org
	 */
	@Override
	public void addDeviceNameForOrgnization(List<DeviceName> deviceNameList, Organization org){
		for (DeviceName deviceName : deviceNameList){
			// Only StandardDeviceName entries are added, and other DeviceName kinds are skipped
			// without notice.
			if (deviceName instanceof StandardDeviceName){
				addDeviceNameForOrganization((StandardDeviceName) deviceName ,org);
			}
		}
	}

	/**
	 * Check if a device name already exists for the organization
	 *
	 * @param deviceName
	 * @param org
	 * @return
	 */
	@Override
	public boolean deviceNameExistsForOrg(String deviceName, Organization org){
		StringBuffer hsql = new StringBuffer();
		hsql.append(QUERY_ORG_DEVICE_NAME);
		hsql.append(" where dn.organization = ?");
		hsql.append(" and dn.name = ?");

		ArrayList<Object> paramList = new ArrayList<Object>();
		paramList.add(org);
		paramList.add(deviceName);

		@SuppressWarnings("unchecked")
		List<OrgDeviceName> orgDeviceNameList = getHibernateTemplate().find(hsql.toString(), paramList.toArray());

		return orgDeviceNameList.size()>0;
	}

	/**
	 * Save or update the OrgDeviceName object
	 */
	@Override
	public void saveOrUpdateOrgDeviceName(OrgDeviceName orgDeviceName)
	{
		if(orgDeviceName != null)
		{
			getHibernateTemplate().save(orgDeviceName);
		}
	}

	/**
	 * Save the StandardDeviceName object
	 */
	@Override
	public void saveStandardDeviceName(StandardDeviceName stdDeviceName)
	{
		if(stdDeviceName != null)
		{
			getHibernateTemplate().saveOrUpdate(stdDeviceName);
		}
	}

	/**
	 * Retrieve a device record using the device ID provided
	 * @param deviceId
	 * @return device object matching the device ID provided or null
	 */
	@Override
	public Device getDevice(long deviceId)
	{
		Device result = null;

		StringBuffer hql = new StringBuffer();
		hql.append("from com.mitebex.apex.model.DeviceImpl as d where d.id = ?");
		List<?> list = getHibernateTemplate().find(hql.toString(), Long.valueOf(deviceId));

		if(list.size() > 0)
		{
			result = (DeviceImpl)list.get(0);
		}

		return result;
	}

	/**
	 * Select the device using the mobile apple token
	 *
	 * @param apnToken
	 * @return
	 */
	@Override
	public Collection<ApplePushDevice> getAppleDevice(String apnToken)
	{
		// The token is lowercased before lookup, so only tokens stored in lowercase match. The
		// token must be non-null.
		apnToken = apnToken.toLowerCase();

		@SuppressWarnings("unchecked")
		Collection<ApplePushDevice> devices =  (Collection<ApplePushDevice>) getHibernateTemplate().find("from com.mitebex.apex.model.devices.ApplePushDevice d where d.apnToken = ?", apnToken);
		return devices;
	}

	/**
	 * Retrieve a device record using the device ID provided, within the given organization
	 * @param deviceId
	 * @param orgId
	 * @return device object matching the device ID provided or null
	 */
	@Override
	public Device getDeviceInOrg(long deviceId, long orgId)
	{
		Device result = null;

		StringBuffer hql = new StringBuffer();
		hql.append("from com.mitebex.apex.model.DeviceImpl as d where d.id = ? and d.organization.id = ?");
		List<?> list = getHibernateTemplate().find(hql.toString(), new Object[]{ new Long(deviceId), new Long(orgId) });
		if(list.size() > 0)
		{
			result = (DeviceImpl)list.get(0);
		}

		return result;
	}

	/**
	 * Retrieve a Device using the OrgId, DeviceType and ExternalKey.
	 *
	 *
	 * @param orgId
	 * @param deviceType
	 * @param externalKey
	 * @return Device or NULL if not found
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Device getDevice(long orgId, DeviceType deviceType, String externalKey)
	{
		List<Device> matches = (List<Device>)getHibernateTemplate().find(
	        DeviceDAOImpl.QUERY_DEVICE_BY_EXTERNAL_KEY,
	        new Object[] { new Long(orgId), deviceType, externalKey });

		// Returns the first match when several devices share the org, type and key.
		return matches.isEmpty() ? null : matches.get(0);
	}

	/**
	 * This method looks up and deletes devices associated with one the given
	 * org device names.
	 *
	 * @param orgId - the org id
	 * @param ids - IDs of the Org Device names associated with devices to be
	 * deleted
	 */
	@Override
	public void deleteDevicesForOrgDeviceName(String orgId, Collection<String> ids)
	{
		List<Long> longs = new ArrayList<Long>(ids.size());
		for (String id:  ids)
		{
			longs.add(Long.parseLong(id));
		}

		@SuppressWarnings("unchecked")
		List<Device> devices = (List<Device>)getSession().createQuery("from DeviceImpl where organization.id = :orgId and deviceName.id in (:ids)")
			.setLong("orgId", Long.parseLong(orgId))
			.setParameterList("ids", longs)
			.list();

		for (Device device : devices)
		{
			deleteDevice(device);
		}
	}

	/**
	 * Merge and update the device provided
	 * @param unmergedDevice
	 * @return
	 */
	@Override
	public Device mergeDevice(Device unmergedDevice)
	{
		return(Device)getHibernateTemplate().merge(unmergedDevice);
	}

	/**
	 * Return all the devices for a list of IDs.
	 * @param inputDeviceIds
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<Device> getDevices(Collection<String> inputDeviceIds)
	{
		Collection<Device> result = new ArrayList<Device>();

		Collection<Long> deviceIds = new ArrayList<Long>();

		for(String idStr : inputDeviceIds)
        {
            deviceIds.add(Long.parseLong(idStr));
        }

        // An empty id list skips the query and returns an empty list. Every id string must parse
        // as a long.
        if(deviceIds.size() > 0)
        {
            Query q = getCurrentSession().createQuery("from com.mitebex.apex.model.DeviceImpl where id in (:ids)");
            q.setParameterList("ids", deviceIds);
            result.addAll(q.list());
        }
		return result;
	}

	/**
	 * Retrieves all devices for the specified owner and device test status.
	 * @param owner
	 * @param testStatus
	 * @return SortedSet containing 0 or more Device Objects
	 */
	@Override
	public SortedSet<Device> getDevicesByTestStatus(Person owner, DeviceTestStatus testStatus)
	{
		Collection<Device> result;

		if (owner == null || testStatus == null)
		{
			throw new TelviRoInvalidArgumentException(
				getLogProxy().logString(LogMessages.INVALID_DEVICE_OWNER));
		}

		Object[] values = new Object[2];
		values[0] = owner;
		values[1] = testStatus.getName();

		@SuppressWarnings("unchecked")
		Collection<Device> temp = (Collection<Device>)getHibernateTemplate().find(QUERY_DEVICE_BY_TEST_STATUS, values);
		result = temp;

		return new TreeSet<Device>(result);
	}

	/**
	 * Saves or updates a device in the database.
	 */
	@Override
	public void saveOrUpdateDevice(Device device)
	{
		if (device == null)
		{
			throw new TelviRoCouldNotSaveOrUpdateException(
				getLogProxy().logString(LogMessages.INVALID_DEVICE));
		}
		getHibernateTemplate().saveOrUpdate(device);
	}

	/**
	 * Deletes the specified device from the database.
	 * And deletes the DeviceTimeframe and removes the device from related objects
	 * @param device
	 */
	@Override
	public void deleteDevice(Device device)
	{
		if (device == null)
		{
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_REMOVE_DEVICE));
		}
		//Remove the Device from all related objects
		getSubscriptionDAO().removeRecipientFromSubscriptions(device);
		// References from subscriptions, team templates, scenarios and message panels are removed
		// before the device is marked deleted. device.getId() must already be set.
		getTeamTemplateDAO().removeRecipientFromTeamTemplates(device);
		getScenarioDAO().removeRecipientFromScenario(device);
		getMessagePanelRecipientDAO().deleteMessagePanelRecipient(device.getId());

		//delete DeviceTimeFrame
		if(device.getDeviceTimeframe() != null){
			// The timeframe row is deleted outright, while the device row itself is only flagged.
			getHibernateTemplate().delete(device.getDeviceTimeframe());
		}

        // A soft delete. The device row stays with its deleted flag set, and the flag is saved
        // here.
        device.setIsDeleted(true);
        getHibernateTemplate().saveOrUpdate(device);
	}

	/**
	 * Retrieve a device type given the device type string provided (name of DeviceType)
	 * @param deviceTypeString
	 * @return DeviceType if found
	 */
	@Override
	public DeviceType getDeviceType(String deviceTypeString)
	{
		@SuppressWarnings("unchecked")
		List<DeviceType> l = (List<DeviceType>)getHibernateTemplate().find("from com.mitebex.apex.model.devices.DeviceType as devtype where devtype.name = ?", deviceTypeString);

		if(l != null && l.size() >= 1)
		{
			return l.get(0);
		}
		else
		{
			// An unknown name throws rather than returning null.
			throw new TelviRoNotFoundException(
				getLogProxy().logString(LogMessages.INVALID_DEVICE_TYPE_STR, deviceTypeString));
		}
	}

	/**
	 * Retrieve a device type by its ID; logs an error and returns null if the ID is null
	 * @param inputDeviceId
	 */
	@Override
	public DeviceType getDeviceTypeById(String inputDeviceId)
	{
		DeviceType result = null;

		// A null id is logged and returns null. A non-numeric id throws NumberFormatException.
		if(inputDeviceId != null)
		{
			long deviceId = Long.parseLong(inputDeviceId);

			StringBuffer hsql = new StringBuffer();
			hsql.append("from com.mitebex.apex.model.devices.DeviceType as dt where dt.id = ?");

			@SuppressWarnings("unchecked")
			List<DeviceType> deviceTypeList = getHibernateTemplate().find(hsql.toString(), Long.valueOf(deviceId));

			if(deviceTypeList.size() > 0)
			{
				result = deviceTypeList.get(0);
			}
		}
		else
		{
			getLogProxy().logError(LogMessages.INVALID_DEVICE_TYPE_ID, inputDeviceId);
		}

		return result;
	}

	/**
	 * @return the organizationDao
	 */
	public OrganizationDAO getOrganizationDao() {
		return organizationDao;
	}

	/**
	 * @param organizationDao the OrganizationDAO to set
	 */
	public void setOrganizationDao(OrganizationDAO organizationDao) {
		this.organizationDao = organizationDao;
	}

	/**
	 * Retrieve the device count for the person provided.
	 * @param person
	 * @return number of devices or zero
	 */
	@Override
	public int getDeviceCount(Person person)
	{
		Query query = getSession().createQuery(QUERY_DEVICE_COUNT_FOR_PERSON);
		query.setParameter(0, person);
		Long result = (Long)query.uniqueResult();
		// A null count is reported as 0.
		if (result == null)
		{
			return 0;
		}
		return result.intValue();
	}

	/**
	 * Retrieve the device count for the telviro system
	 * @return number of devices or zero
	 */
	@Override
	public int getDeviceCount()
	{
		Query query = getSession().createQuery(QUERY_DEVICE_COUNT_FOR_SYSTEM);
		Long result = (Long)query.uniqueResult();
		if (result == null)
		{
			return 0;
		}
		return result.intValue();
	}

	/**
	 * Wraps the given criteria up into a complete query.  This might look like:
	 *
	 * <pre>
	 * from com.mitebex.apex.model.DeviceImpl as device
	 * join device.owner as person
	 * where (
	 *     device.organization = :org AND
	 *     (
	 *         person.firstName like 'john%'
	 *     ) AND (
	 *         organization = :devicesorg
	 *     ) AND
	 *     (
	 *        person.status ='A' and
	 *        person.targetName = :target
	 *     )
	 * )
	 * </pre>
	 *
	 * @param org
	 * @param criteria
	 * @return
	 */
	protected TelviRoQueryBuilder getTelviRoQueryUtil(final Organization org,
		final SearchCriteria criteria, final SearchCriteria memberOfGroupCriteria,
		final SearchCriteria deviceCriteria)
	{
		if (org == null)
		{
			throw new TelviRoInvalidArgumentException(
				getLogProxy().logString(LogMessages.INVALID_ORG));
		}

		final String personAlias = "person";
		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();

		//The base organization and enabled criteria
		SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
		orgCriterion.setSearchFieldName("organization");
		orgCriterion.setOperator(SearchType.EQUALS);
		orgCriterion.setValue(org);

		TelviRoQueryBuilder telviRoQueryUtil = new TelviRoQueryBuilder();
		telviRoQueryUtil.setEntityName("device");
		telviRoQueryUtil.setUseAlias(false);
		// A left join, so the base query does not by itself drop devices without an owner row.
		// Clauses that refer to person can still drop them.
		telviRoQueryUtil.setJoin("left join device.owner as person");
		telviRoQueryUtil.setEntityClass(DeviceImpl.class);
		telviRoQueryUtil.setHibernateSession(currentSession);
		telviRoQueryUtil.and(orgCriterion, personAlias);
		if (criteria.hasCriterion())
		{
			telviRoQueryUtil.and(criteria, personAlias);
		}

		if (memberOfGroupCriteria != null && memberOfGroupCriteria.hasCriterion())
		{
			telviRoQueryUtil.and(memberOfGroupCriteria, personAlias);
		}

		if (deviceCriteria != null && deviceCriteria.hasCriterion())
		{
			// Device criteria are applied without the person alias, unlike the person-side
			// criteria. criteria itself must be non-null, while the other two criteria may be
			// null.
			telviRoQueryUtil.and(deviceCriteria);
		}

		return telviRoQueryUtil;
	}

	/**
	 * Returns a page of devices.
	 *
	 * parameter excludedDeviceIds can be null.
	 *
	 * parameter targetUser cannot be null.  The person objects are filtered to only return
	 * ones that the targetUser has permission to use
	 */
	@Override
	public DevicesPage getPageOfDevices(final Person targetUser, final Organization org,
		final SearchCriteria criteria,
		final SearchCriteria deviceCriteria, final SearchCriteria customFieldCriteria,
		final SearchCriteria memberOfGroupCriteria,
		final Collection<String> excludedDeviceIds,
		final String permission,
		final boolean activeOnly,
		DefaultAdministrativeGroupImpl role,
		int pageNumber,
		int pageSize,
		Comparator<Group> comparator,
		String sortDirectionLabel)
	{
		DevicesPageImpl page = new DevicesPageImpl();
		// Pages are numbered from 1. Example: page 3 with pageSize 20 starts at record 40.
		int firstRecord = (pageNumber - 1) * pageSize;

		TelviRoQueryBuilder telviRoQueryUtil = getTelviRoQueryUtil(org, criteria, memberOfGroupCriteria, deviceCriteria);
		telviRoQueryUtil.setIncludeSelect(true);
		telviRoQueryUtil.setSelectDistinct(true);

		/**
		 *  Filter based on the targetUser if the targetUser is not Company Admin or Super Admin.
		 *  All Company Admins and Super Admins can view all Persons.
		 *  We need to filter out only persons that TargeUer can view.
		 *  We have to check both targetRoles and Supervised user
		 */
		Collection<DefaultAdministrativeGroupImpl> targetAdminRoles = new HashSet<DefaultAdministrativeGroupImpl>(128);
		// The HashSets drop duplicate groups gathered from the grant query and the permission
		// query.
		Collection<DefaultAdministrativeGroupImpl> permissionRoles = new HashSet<DefaultAdministrativeGroupImpl>(128);
		if (role != null)
		{
			permissionRoles.add(role);
		}
		// Computed once and reused to choose the clause and to decide whether :targetUser is
		// bound.
		boolean hasSupervisees = hasSupervisees(targetUser);

		if( (!targetUser.isCompanyAdmin()) && (!targetUser.isSuperAdmin())
				&& (targetUser.getOrganization().getId() == org.getId()))
		{
			//Retrieve the permissionGrants for the targeUser
			targetAdminRoles.addAll(getCurrentSession().createQuery(
			        " select distinct pg.targetAdminGroup" +
			        " from com.mitebex.apex.model.Person person " +
			        "    left join person.administrativeGroups ag" +
			        " left join ag.permissionGrants pg " +
			        " where person = :targetUser and pg.permission.name in ( 'View Person','Use Person','Edit Person')")
				.setParameter("targetUser", targetUser)
				.list()
				);

			// Runs only for a user of the same org who is neither company admin nor super admin.
			// Such a user sees persons in the admin groups the user holds View, Use or Edit Person
			// grants on, plus the user's own supervisees when any exist.
			if(!hasSupervisees){
				telviRoQueryUtil.and(" exists ( " +
				" from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
				" where ag = any elements(person.administrativeGroups) and ag in (:targetRoles))" );
			}else{
				telviRoQueryUtil.and(" exists ( " +
				" from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
				" where ag = any elements(person.administrativeGroups) and ag in (:targetRoles)) or " +
				" exists ( from com.mitebex.apex.model.Person as p1 " +
					" where p1 = :targetUser and person in elements(p1.personsSupervised) )");
			}
		}

		//Administrators can only see users within their domain unless they have super admin rights
		if( ((role == null)
			||( (!targetUser.isSuperAdmin())
					&& ("Super Admin".equals(role.getName())) && !targetUser.isSupportUser())))
		{
			// Applied when no role is given, or when "Super Admin" is requested by a user who is
			// neither super admin nor support user. It hides persons in any SUPER group that is
			// not also a COMPANY group.
			telviRoQueryUtil.and(" not exists ( " +
			" select distinct ag" +
			" from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag" +
			" inner join ag.roles as role " +
			" where ag in elements(person.administrativeGroups) and role.name = 'SUPER' and " +
				" ag not in ( " +
				" select ag1" +
				" from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1" +
				" inner join ag1.roles as role1 " +
				" where role1.name = 'COMPANY'))");
		}

		if(permission != null)
		{
			permissionRoles.addAll(getCurrentSession().createQuery(
					  "select distinct ag " +
					  "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
					  "left join ag.roles as role " +
					  "left join role.permissions as perm " +
					  "where perm.name = :permission")
                    .setParameter("permission", permission)
		            .list());
		}

		// Exclude the data sync user
		String dataSyncUserId = String.valueOf(18);
		if (excludedDeviceIds != null && !excludedDeviceIds.isEmpty())
		{
			// The id is added to the caller's own collection and removed again at the end, so on a
			// normal return the caller's collection is as it was.
			excludedDeviceIds.add(dataSyncUserId);
			// The filter stays enabled on the session through both the count and the page query,
			// and is disabled just before returning.
			getSession().enableFilter("ExcludeRecipientsByIdFilter").setParameterList("excludedIds", getLongIds(excludedDeviceIds));
		}
		else
		{
			Collection<String> systemExcludes = new ArrayList<String>();
			systemExcludes.add(dataSyncUserId);
			getSession().enableFilter("ExcludeRecipientsByIdFilter").setParameterList("excludedIds", getLongIds(systemExcludes));
		}

		if (!permissionRoles.isEmpty())
		{
			telviRoQueryUtil.and(" exists ( " +
			" from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
			" where ag = any elements(person.administrativeGroups) and ag in (:permissionRoles))");
		}

		if (activeOnly)
		{
			telviRoQueryUtil.and("person.status ='" + Status.ACTIVE + "'");
		}

		if (customFieldCriteria != null)
		{
			String clause = getCustomFieldCriteriaClause(customFieldCriteria);
			if (!StringUtility.isEmptyString(clause))
			{
				// With criteria whose logic is not ALL, a custom-field match is ORed in so that it
				// alone can qualify a device. Otherwise it narrows the result like any other
				// clause.
				if (criteria.hasCriterion() && !criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
				{
					telviRoQueryUtil.or(clause);
				}
				else
				{
					telviRoQueryUtil.and(clause);
				}

			}
		}

		//Skip the second DB operation if targetUser is not Company Admin and TargetRoles are empty
		if (targetUser.isCompanyAdmin() || (!targetAdminRoles.isEmpty()) || targetUser.isSuperAdmin()
				|| (targetUser.getOrganization().getId() != org.getId()))
		{
			//count matching devices
			Query countQuery = telviRoQueryUtil.getCountQuery();

			// These bindings must follow exactly the same conditions as the clauses added above.
			// :targetUser appears only in the supervisee form and :targetRoles only in the
			// restricted-user form, and binding a name the query lacks, or leaving one unbound,
			// fails the query.
			if ((!targetUser.isCompanyAdmin()) && (!targetUser.isSuperAdmin())
					&& (targetUser.getOrganization().getId() == org.getId()))
			{
				if(hasSupervisees){
					countQuery.setParameter("targetUser", targetUser);
				}
				countQuery.setParameterList("targetRoles", targetAdminRoles);
			}

			if (!permissionRoles.isEmpty())
			{
				countQuery.setParameterList("permissionRoles", permissionRoles);
			}

			// The total comes from a separate count query run before ordering and paging, so it
			// counts every matching device and not just the current page.
			Integer size = ((Long) countQuery.uniqueResult()).intValue();

			// A page past the end moves the offset to the total count, so the page query returns
			// no rows.
			if (firstRecord > size.intValue())
			{
				firstRecord = size.intValue();
			}

			//apply ordering && paging
			List<String> columnsToOrder = new ArrayList<String>();
			String deviceNmImpl = "deviceName";
			String targetNm = "targetName";

			// The sort is by device name only when the comparator is the same class as the
			// device-name comparator. Any other comparator sorts by target name.
			if (comparator.getClass().equals(DeviceImpl.getDeviceNameComparator().getClass()))
			{
				columnsToOrder.add(deviceNmImpl);
			}
			else
			{
				columnsToOrder.add(targetNm);
			}

			boolean order = true;
			// Only the exact label "REVERSE" sorts descending, and any other label sorts
			// ascending. The label must not be null.
			if( sortDirectionLabel.equals("REVERSE"))
			{
				order = false;
			}

			telviRoQueryUtil.orderBy(columnsToOrder, order, true);
			Query query = telviRoQueryUtil.getQuery();

			// The page query is built from the same builder as the count query, so it needs the
			// same parameters bound under the same conditions.
			if ((!targetUser.isCompanyAdmin()) && (!targetUser.isSuperAdmin())
					&& (targetUser.getOrganization().getId() == org.getId()))
			{
				if(hasSupervisees){
					query.setParameter("targetUser", targetUser);
				}
				query.setParameterList("targetRoles", targetAdminRoles);
			}

			if (!permissionRoles.isEmpty())
			{
				query.setParameterList("permissionRoles", permissionRoles);
			}

			// A pageSize of 0 or less sets no row limit on the query.
			if (pageSize > 0)
			{
				query.setMaxResults(pageSize);
			}

			// An offset of 0 is left unset, so the first page runs without a first-result clause.
			if (firstRecord > 0)
			{
				query.setFirstResult(firstRecord);
			}

			// Execute query
			@SuppressWarnings("unchecked")
			List<Object[]> objects = query.list();
	        List<Device> devices = new ArrayList<Device>(objects.size());
	        for (Object objArray[] : objects)
	        {
		        // With select and distinct enabled, each row is an array whose first element is
		        // the device.
		        devices.add((Device)objArray[0]);
	        }

	        page.setDevices(devices);

			// Rounds up. Example: 45 devices at 20 per page gives 2 with remainder 5, so 3 pages.
			int numberOfPages = pageSize > 0 ? size.intValue() / pageSize : (size.intValue() > 0 ? 1 : 0);
			if (pageSize > 0 && size.intValue() % pageSize > 0)
			{
				numberOfPages++;
			}

			page.setNumberOfPages(numberOfPages);
			page.setTotal(size.intValue());
			page.setNextPageNumber(pageNumber + 1);
		}

		// Disabling here keeps the exclusion from applying to later queries on the same session.
		getSession().disableFilter("ExcludeRecipientsByIdFilter");
		if (excludedDeviceIds != null)
		{
			excludedDeviceIds.remove(dataSyncUserId);
		}
		// When the count and page block was skipped, the page keeps its defaults: an empty device
		// list, a total of 0, 0 pages and next page 0. That block is skipped for a same-org user
		// who is neither company admin nor super admin and holds no target roles.
		return page;
	}

   /**
    * Returns true if a second device exists with the same name and owner or device name and targetname.
    * @param deviceName - the device name to use
    * @param ownerExternalKey - the owner's external key to use
    * @param ownerTargetname - the target name to use
    * @param currentDeviceId - the current device id
    * @param orgId - the organization id
    * @return boolean true if the device name is in use
    */
   @Override
   public boolean checkIfDeviceNameIsTaken(String deviceName, String ownerExternalKey, String ownerTargetname, long currentDeviceId, long orgId)
   {
	   // The first check finds the same name on another device of an owner with the same external
	   // key in the org. A null external key never compares equal in SQL, so it yields 0 and
	   // control passes to the target-name check.
	   Query q = this.getSession().createQuery(DeviceDAOImpl.CHECK_DN_IDENT_OWNER_BY_KEY);

       q.setParameter("deviceName", deviceName);
       q.setParameter("ownerExternalKey", ownerExternalKey);
       // Excluding the current id keeps a device from clashing with its own name.
       q.setParameter("deviceId", new Long(currentDeviceId));
       q.setParameter("orgId", new Long(orgId));
       Long result = (Long)q.uniqueResult();

       // The target-name query runs only when the key query found nothing. Either query finding a
       // device is enough to count the name as taken.
       if (result.longValue() == 0)
       {
           q = this.getSession().createQuery(DeviceDAOImpl.CHECK_DN_IDENT_OWNER_BY_TARGET);

           q.setParameter("deviceName", deviceName);
           q.setParameter("ownerTargetname", ownerTargetname);
           q.setParameter("deviceId", new Long(currentDeviceId));
           q.setParameter("orgId", new Long(orgId));
           result = (Long)q.uniqueResult();
       }

       return result.longValue() > 0;
   }


	public class DevicesPageImpl implements DevicesPage
	{
		private List<Device> devices;
		private int numberOfPages;
		private int total;
		private int nextRecordNumber;

		public DevicesPageImpl()
		{
			super();
		}

		@Override
		public List<Device> getDevices()
        {
			// Created on first access, so callers never receive null.
			if (this.devices == null)
            {
				this.devices = new ArrayList<Device>();
			}
			return this.devices;
		}

		@Override
		public void setDevices(List<Device> devices)
        {
			this.devices = devices;
		}

		public void addDevices(Collection<Device> devices)
        {
			this.getDevices().addAll(devices);
		}

		@Override
		public int getNumberOfPages()
        {
			return this.numberOfPages;
		}

		@Override
		public void setNumberOfPages(final int numberOfPages)
        {
			this.numberOfPages = numberOfPages;
		}

		@Override
		public int getTotal()
        {
			return this.total;
		}

		@Override
		public void setTotal(final int total)
        {
			this.total = total;
		}

		public int getNextPageNumber()
        {
			if (nextRecordNumber < 0)
			{
				return 0;
			}
			else
			{
				return nextRecordNumber;
			}
		}

		public void setNextPageNumber(int value)
        {
			// Negative values are stored as 0, so the next page number is never negative.
			if (value > -1)
			{
				this.nextRecordNumber = value;
			}
			else
			{
				this.nextRecordNumber = 0;
			}
		}

	}


	/**
	 * Returns the subscription DAO
	 * @return the subscriptionDAO.
	 */
	public SubscriptionDAO getSubscriptionDAO() {
		return subscriptionDAO;
	}

	/**
	 * Sets the subscriptionDAO to use
	 * @param subscriptionDAO the subscriptionDAO to set.
	 */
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

	/**
	 * Obtain the logging instance.
	 *
	 * @return a LogProxy instance for this class.
	 */
	private LogProxy getLogProxy() {
		return this.logProxy;
	}

	/**
	 * Casts the specified device as a TextPagerDevice.
	 * @return TextPagerDevice
	 * @throws ClassCastException if the device,query results is not of the
	 * specified type.
	 */
	@Override
	public TextPagerDevice castToTextPagerDevice(Device device) {
		// A lazy proxy is not an instance of the concrete subclass, so the device is fetched by id
		// as the target class before the cast.
		if (device instanceof HibernateProxy) {
			device = (Device)this.getHibernateTemplate().get(
				TextPagerDevice.class, device.getId());
		}

		return (TextPagerDevice) device;
	}

	/**
	 * The Method casts the specified device as a VirtualDevice.
	 * @return VirtualDevice
	 * @throws ClassCastException if the device,query results is not of the
	 * specified type.
	 */
	@Override
	public VirtualDevice castToVirtualDevice(Device device) {
		if (device instanceof HibernateProxy) {
			device = (Device)this.getHibernateTemplate().get(
				VirtualDevice.class, device.getId());
		}

		return (VirtualDevice) device;
	}

	@Override
	public Device getDeviceFromDeviceTimeframeRule(Long dateRuleId){
		String dvcTypeQueryString = "select dvc.dvc_id, dvc.dvc_type from dvc, dvc_tf, drss, drs_includes " +
                        "where   drs_includes.date_rule_id = :dateRuleId and " +
                        "  drss.drs_id = dvc_tf.drs_id and " +
                        "  drs_includes.drs_id=drss.drs_id and " +
                        "  dvc.dvc_id = dvc_tf.dvc_id";
		SQLQuery dvcTypeQuery = this.getCurrentSession().createSQLQuery(dvcTypeQueryString);
		dvcTypeQuery.setParameter("dateRuleId", dateRuleId);

		List idAndTypeList = dvcTypeQuery.list();

		if (idAndTypeList != null && idAndTypeList.size() >=1){
			// Only the first matching device is used when several share the date rule.
			Object[] values = (Object[]) idAndTypeList.get(0);
			// The id is parsed from its string form, so any numeric type the driver returns works.
			long deviceId = Long.parseLong( values[0].toString());

			return this.getDevice(deviceId);
		}
		else
		{
			return null;
		}
	}



	/**
	 * Check if a DeviceType is in use by the specified organization
	 *
	 * @param deviceType
	 * @param companyId
	 * @return
	 */
	@Override
	public boolean checkIfDeviceTypeInUse(DeviceType deviceType, Long companyId)
	{
		Query q = this.getSession().createQuery(DeviceDAOImpl.CHECK_DEVICE_TYPE_IN_USE);

		// companyId must be non-null, because the count is unboxed in the comparison below.
		q.setParameter(0, companyId);
		q.setParameter(1, deviceType);
		Long result = (Long)q.uniqueResult();

		return (result > 0);
	}

	/**
	 * Used for inbound communications to obtain the matching devices for a PIN
	 * number. Only the devices with the longest matching PIN are returned.
	 * @param pin Receiving PIN including prefix
	 * @param type the device type to match
	 * @return IDs of the matching devices
	 */
	@Override
	public List<Long> getMatchingDevices(String pin, DeviceType type)
	{
		// Pattern used by the Oracle query to strip non-digit characters from stored PINs
		String regexPattern = "[^][[:digit:]]";
		// The Oracle text-phone query is the starting value. It is replaced for text phones on SQL
		// Server or DB2, and for Apple push.
		String queryString = DeviceDAOImpl.ORACLE_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN;


		boolean isSqlServer = this.getCurrentDBMS().equals(TelviRoSupportedDBMS.SQLSERVER);
		boolean isDb2 = this.getCurrentDBMS().equals(TelviRoSupportedDBMS.DB2);

		if(type.equals(DeviceType.TEXT_PHONE))
		{

			if (isSqlServer)
			{
				queryString = DeviceDAOImpl.SQLSERVER_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN;
			}
			else if (isDb2)
			{
				queryString = DeviceDAOImpl.DB2_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN;
			}
			else
			{
				queryString = DeviceDAOImpl.ORACLE_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN;
			}
		}
		else if(type.equals(DeviceType.APPLE_PUSH))
		{
			queryString = DeviceDAOImpl.QUERY_MATCHING_APPLE_PUSH_DEVICES_BY_TOKEN;
		}

		SQLQuery query = this.getSession().createSQLQuery(queryString);
		query.setParameter(0, pin);
		// Only the Oracle text-phone query has a second placeholder for the regex. The SQL Server
		// and DB2 forms take the PIN alone, so this test must stay in step with the query chosen
		// above.
		if (type.equals(DeviceType.TEXT_PHONE)
				&& !isSqlServer && !isDb2)
		{
			query.setParameter(1, regexPattern);
		}
		query.addScalar("dvc_id", LongType.INSTANCE);
		query.addScalar("pin",StringType.INSTANCE);
		List<Object[]> results = query.list();

		List<Long> matched = getDevicesWithLongestMatchingPin(results);

		// Several devices sharing the longest PIN is logged as a warning, but all of them are
		// still returned.
		if (matched.size()>1)
		{
			getLogProxy().logWarn(LogMessages.FOUND_MULTIPLE_MATCH_DEVICES,
				new Object[] {pin, matched});
		}
		return matched;

	}

	/**
	 * Keeps only the devices whose stored PIN is longest among the rows. A longer PIN resets the
	 * result list, and a PIN of equal length adds to it, so ties are all returned. Example: PIN
	 * lengths 7, 10 and 10 give the ids of the two 10-character rows. Length is taken from the raw
	 * stored PIN column as returned, and null or empty PINs are skipped.
	 */
	private List<Long> getDevicesWithLongestMatchingPin(List<Object[]> matched)
	{
		int maxLen = 0;
		List<Long> results = new ArrayList<Long>();
		for (Object[] row : matched)
		{
			String pin = (String) row[1];
			if (pin == null || pin.length()==0)
			{
				continue;
			}

			if (pin.length()>maxLen)
			{
				results = new ArrayList<Long>();
				maxLen = pin.length();
			}

			if (pin.length()==maxLen)
			{
				results.add((Long) row[0]);
			}
		}
		return results;
	}


	/**
	 * Find the owner of a given device.
	 * @param deviceID The id of the device we're interested in.
	 * @return The device owning user ID (null if the device does not exist).
	 */
	@Override
	public Long findOwnerID(long deviceID)
    {
        Query q = this.getSession().createQuery(DeviceDAOImpl.QUERY_OWNER_ID);
        q.setParameter("deviceID", new Long(deviceID));
        // Null when no device has this id.
        Long result = (Long)q.uniqueResult();
        return result;
     }

	@Override
	public int countWithMatchingTerm(Person person, String term)
	{
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
		// Splits on single spaces, and every part must match at least one of the four fields.
		// Example: "jo sm" needs one field containing "jo" and one containing "sm". Consecutive
		// spaces yield an empty part, which becomes '%%' and matches any non-null value.
		String[] termParts = escapedTerm.split(" ");

		String hql = "select count (d.id) " + getHqlMatch(termParts, person);
		Query q = this.getSession().createQuery(hql);
		q.setParameter("org", person.getOrganization());

		if (mustCheckPermission(person))
		{
			q.setParameter("loggedInUserId", person.getId());
		}

		for (int i=0; i<termParts.length; i++)
		{
			q.setParameter("term"+i, termParts[i]);
		}

		int count = 0;
		// The count comes back through an iterator, and every returned number is added to the
		// total.
		Iterator<Number> it = q.iterate();
		while (it.hasNext())
		{
			count += it.next().intValue();
		}
		return count;
	}

	@Override
	public List<RecipientDescription> findWithMatchingTerm(Person person, String term, int maxResults)
	{
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
		String[] termParts = escapedTerm.split(" ");

		String hql = "select d.id, " +
				"  p.firstName, " +
				"  p.lastName, " +
				"  p.targetName as userId, " +
				"  dn.name as deviceName, " +
				"  d.type as deviceType, " +
				"  d.status as deviceStatus " + getHqlMatch(termParts, person) +
				" order by p.firstName, p.lastName, dn.name";

		Query q = this.getSession().createQuery(hql);
		// Rows are ordered by first name, last name and device name before the limit applies, so
		// the cap keeps the first rows in that order.
		q.setMaxResults(maxResults);
		q.setParameter("org", person.getOrganization());

		if (mustCheckPermission(person))
		{
			q.setParameter("loggedInUserId", person.getId());
		}

		for (int i=0; i<termParts.length; i++)
		{
			q.setParameter("term"+i, termParts[i]);
		}

		List<RecipientDescription> devices = new ArrayList<RecipientDescription>();
		List<Object[]> results = q.list();
		// Result indexes follow the select list above, so changing its order means changing these
		// casts.
		for (Object[] result : results)
		{
			Long id = (Long)result[0];
			String firstName = result[1].toString();
			String lastName = result[2].toString();
			String userId = result[3].toString();
			String deviceName = result[4].toString();
			DeviceType deviceType = (DeviceType)result[5];
			DeviceStatus deviceStatus = (DeviceStatus)result[6];

			// Example: Ann, Lee, user "alee", device "Work Email" gives "Ann Lee (alee) - Work
			// Email" and the target name "alee|Work Email".
			String fullName = firstName + " " + lastName + " " + "(" + userId + ") - " + deviceName;
			String targetName = userId + "|" + deviceName;
			String searchableName = firstName + " " + lastName + " " + userId + " " + deviceName;
			RecipientDescription rc = new RecipientDescription(id, targetName, fullName, deviceType, deviceStatus.isActive());
			rc.setSearchableName(searchableName);
			devices.add(rc);
		}
		return devices;
	}

	@Override
	public synchronized boolean isTextPhoneUsingCountryCode()
	{
		// Synchronized so the null-country query runs only once, even with concurrent callers.
		if (this.isTextPhoneUsingCountryCode == null)
		{
			this.isTextPhoneUsingCountryCode = !this.checkAnyNullCountryCode();
		}

		return this.isTextPhoneUsingCountryCode;
	}

	/**
	 * Check if any textphonedevice has a null country code
	 *
	 * @return
	 */
	private boolean checkAnyNullCountryCode()
	{
		Long queryResult = (Long)getSession().createQuery(DeviceDAOImpl.SQL_QUERY_NULL_COUNTRY_CODE).uniqueResult();

		// A null count is treated as "no null country codes".
		return (queryResult != null) ? queryResult > 0 : false;
	}

	private boolean mustCheckPermission(Person person)
	{
		return (!person.isCompanyAdmin() && !person.isSuperAdmin());
	}

	private String getHqlMatch(String[] termParts, Person person)
	{
		StringBuilder hql = new StringBuilder(
			"from DeviceImpl d " +
			"  join d.owner p " +
			"  join d.deviceName dn " +
			"where p.organization = :org ");

		// Ensure that we only return devices that the current user has permission to look at
		if (mustCheckPermission(person))
		{
			// For users who are neither company admin nor super admin, a device is kept only if
			// one of the user's grants with permission id '5' targets a group of the device owner.
			hql.append("and exists (");
			hql.append("select 1 " +
				"from com.mitebex.apex.model.Person as loggedInUser " +
				"inner join loggedInUser.administrativeGroups as groups " +
				"inner join groups.permissionGrants as grants " +
				"inner join grants.permission as permission " +
				"where loggedInUser.id = :loggedInUserId " +
				"and permission.id = '5' " +
				"and grants.targetAdminGroup in elements(p.administrativeGroups)");
			hql.append(") ");
		}

		// Each part gets its own :termN parameter, bound by the same loop index in the callers.
		for (int i=0; i<termParts.length; i++)
		{
			hql.append("and (p.lowerTargetName like lower(concat(concat('%', :term").append(i).append("), '%')) escape '_' ");
			hql.append("or lower(p.firstName) like lower(concat(concat('%', :term").append(i).append("), '%')) escape '_' ");
			hql.append("or lower(p.lastName) like lower(concat(concat('%', :term").append(i).append("), '%')) escape '_' ");
			hql.append("or lower(dn.name) like lower(concat(concat('%', :term").append(i).append("), '%')) escape '_') ");
		}
		return hql.toString();
	}

    @Override
    public long purgeDeletedDevices(long retentionPeriod)
    {
        SQLQuery query = getSession().createSQLQuery(DeviceDAOImpl.PURGE_DELETED_DEVICES);
        // Parameter 0 is the DVC join value and parameter 1 is the value the recipient must differ
        // from. Both use -1, the same DELETED_ID value the lookup queries require.
        query.setParameter(0, Long.valueOf(-1L));
        query.setParameter(1, Long.valueOf(-1L));
        // The cutoff is the current GMT time minus retentionPeriod, in milliseconds because Date
        // works in milliseconds. Example: 604800000 (7 days) purges rows updated a week or more
        // ago.
        Date date = new Date(DateUtil.getInstance().getGMTDate().getTime() - retentionPeriod);
        query.setParameter(2, date);
        // Returns the number of recipient rows deleted.
        return query.executeUpdate();
    }

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getDeviceNamesByIds(Collection<Long> deviceIds)
	{
		// The ids are matched against OrgDeviceName ids. The names come back in query order, not
		// input order.
		return getSession().createQuery(QUERY_FIND_DEVICE_NAME_BY_ID).setParameterList("ids", deviceIds).list();
	}

	public MessagePanelRecipientDAO getMessagePanelRecipientDAO() {
		return messagePanelRecipientDAO;
	}

	public void setMessagePanelRecipientDAO(MessagePanelRecipientDAO messagePanelRecipientDAO) {
		this.messagePanelRecipientDAO = messagePanelRecipientDAO;
	}
}
