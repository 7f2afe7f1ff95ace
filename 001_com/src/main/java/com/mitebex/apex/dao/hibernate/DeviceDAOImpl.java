/*
 * Reads and writes device records, device names, service providers and related lookups through a
 * Hibernate session. It mixes HQL against the mapped entities with native SQL against the
 * underlying tables. Deleting a single device is soft: its subscription, scenario and message
 * panel links are removed first, then the device is flagged deleted, and purgeDeletedDevices later
 * removes flagged recipient rows that nothing else references. Phone lookups compare an area code
 * followed by the digits of the number, and a CA or US country code is widened to both.
 * getPageOfDevices builds a permission-aware paged query with TelviRoQueryBuilder and enables a
 * session filter before its own queries, disabling it again afterwards.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.component.ServiceProvider;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.DevicesPage;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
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
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.devices.StandardDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.devices.VoiceIVRDevice;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.CollectionsUtils;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.services.panel.MessagePanelRecipientDAO;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanToPropertyValueTransformer;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.StaleObjectStateException;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

/**
 * Extends RecipientSearchDAOImpl, which supplies the session and the find, save, merge, delete and
 * get helpers used below. The queries treat a deleted_id of -1 as a live row, and
 * purgeDeletedDevices treats any other value as deleted. The collaborating DAOs and the logged-in
 * user registry are injected through setters and must be set before the methods that use them run.
 */
@SuppressWarnings({"unchecked", "LocalCanBeFinal"})
public class DeviceDAOImpl extends RecipientSearchDAOImpl implements DeviceDAO {
    // The phone lookups treat these two codes as interchangeable, so a search in either country
    // also searches the other.
    private static final String CANADA_COUNTRY_CODE = "CA";
    private static final String US_COUNTRY_CODE = "US";
    private static final String QUERY_ALL_DEVICES = "from com.mitebex.apex.model.DeviceImpl as device ";
    // Counts every device of the owner, including ones flagged deleted, because no deletedId
    // condition is applied. getUserDeviceCountByType appends a type condition to this string.
    private static final String QUERY_DEVICE_COUNT_FOR_PERSON = "select count(d) from DeviceImpl d where d.owner = :owner";
    private static final String QUERY_ALL_STANDARD_DEVICE_NAMES = "from com.mitebex.apex.model.devices.StandardDeviceName sdn";
    // Appends a where clause to the list-all query, so it selects the same entity filtered by the
    // type compared as a string.
    private static final String QUERY_STANDARD_DEVICE_NAMES_BY_DEVICE_TYPE = QUERY_ALL_STANDARD_DEVICE_NAMES + " where sdn.type = :devType";
    private static final String QUERY_SERVICE_PROVIDERS_FOR_DEVICE_TYPE = "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider sp where sp.organization = :org and sp.deviceType = :devType";
    // Ordered by id, so findFirstBy in getDevice returns the lowest-id match when several devices
    // of one type in an org share an external key.
    private static final String QUERY_DEVICE_BY_EXTERNAL_KEY = " select device "
            + "   from com.mitebex.apex.model.DeviceImpl as device "
            + "       ,com.mitebex.apex.model.location.Organization org "
            + " where device.organization = org "
            + "   and org.id = :org "
            + "   and device.type = :devType "
            + "   and device.externalKey = :key "
            + " order by device.id";
    // Unlike the voice queries, phoneNumber is compared with the stored value as it is, without
    // stripping non-digits. Only live devices (deletedId -1) are returned.
    private static final String QUERY_TEXT_DEVICE_BY_NUMBER = " select device "
            + "   from com.mitebex.apex.model.devices.TextPhoneDevice as device "
            + "       ,com.mitebex.apex.model.location.Organization org"
            + " where device.organization = org "
            + "   and org.id = :orgId"
            + " and device.phoneNumber = :phoneNumber"
            + " and device.country in (:countryCodes)"
            + " and device.deletedId = -1"
            + " order by device.lowerTargetName ";
    private static final String QUERY_VOICE_DEVICE = "from com.mitebex.apex.model.devices.VoiceDevice as device ";
    // The stored number is normalised inside the query: the area code (empty when null) is joined
    // to the number with every non-digit removed, and the bound phoneNumber must be in that same
    // form. Area code 555 with number 123-4567 matches the parameter 5551234567. regexp_replace
    // with the 'g' flag is a PostgreSQL function.
    private static final String QUERY_VOICE_DEVICE_BY_NUMBER = " select device"
            + " from com.mitebex.apex.model.devices.VoiceDevice as device "
            + "       ,com.mitebex.apex.model.location.Organization org "
            + " where device.organization = org "
            + "   and org.id = :orgId"
            + " and device.phoneNumber.countryCode in (:countryCodes) "
            + "    and "
            + "COALESCE(device.phoneNumber.areaCode,'') || COALESCE(regexp_replace(device.phoneNumber.number, '[^0-9]','','g'),'')"
            + " = :phoneNumber"
            + "    and device.deletedId = -1"
            + " order by device.lowerTargetName";
    // Uses the same normalised comparison as QUERY_VOICE_DEVICE_BY_NUMBER but has no organization
    // join, so matches come from every organization.
    private static final String QUERY_VOICE_DEVICE_BY_NUMBER_ONLY = " select device"
            + " from com.mitebex.apex.model.devices.VoiceDevice as device "
                + "    where device.phoneNumber.countryCode in (:countryCodes)"
                + "  AND COALESCE(device.phoneNumber.areaCode,'') || COALESCE(regexp_replace(device.phoneNumber.number, '[^0-9]','','g'),'')"
                + " = :phoneNumber" +
            "    and device.deletedId = -1" + " order by device.lowerTargetName";
    // One of these two clauses is appended to the matching-number queries. With an extension, the
    // device's extension must be equal; without one, only devices whose extension is null match.
    private static final String CLAUSE_HAS_EXTENSION = " and v.extension = :extension";
    private static final String CLAUSE_NO_EXTENSION = " and v.extension is null";
    // Native SQL template. Its %s is replaced by a voice detail table name, VOC_DVC_DTL or
    // VOICE_IVR_DVC_DTL, through String.format. Only undeleted devices of the org with the bound
    // status match.
    private static final String QUERY_VOICE_DEVICE_ID_BY_MATCHING_NUMBER =
        "select v.dvc_id" +
        " from %s v" +
        " join dvc d on d.dvc_id = v.dvc_id " +
        " join recipients rd on rd.recipient_id = d.dvc_id" +
        " where rd.org_id = :orgId" +
        " and d.status = :status" +
        " and d.deleted_id = -1" +
        " and v.country_code = :countryCode" +
        " and COALESCE(v.area_code,'') || COALESCE(regexp_replace(v.phone_num, '[^0-9]','','g'),'') = :phoneNumber";
    // Takes two %s values in this order: the detail table name, then one of the extension clauses.
    // The outer conditions skip rows that already have the target status and rows that are
    // deleted. There is no organization condition, so matching devices in every organization are
    // updated.
    private static final String QUERY_INVALIDATE_MATCHING_VOICE_DEVICES =
        "UPDATE dvc d SET status = :status, test_status = :testStatus, web_updated = :webUpdated" +
        " WHERE exists (" +
        "select v.dvc_id" +
        " from %s v" +
        " where v.country_code = :countryCode %s" +
        " and COALESCE(v.area_code,'') || COALESCE(regexp_replace(v.phone_num, '[^0-9]','','g'),'') = :phoneNumber" +
        " and v.dvc_id = d.dvc_id" +
        ") and status <> :status and deleted_id = -1";
    // Selects only ids, so callers get Long values without entities being loaded; deleted devices
    // are included.
    private static final String QUERY_DEVICE_ID_BY_TYPE = " select device.id "
            + "   from com.mitebex.apex.model.DeviceImpl as device "
            + "       ,com.mitebex.apex.model.location.Organization org "
            + " where device.organization = org "
            + "   and org.id = :orgId "
            + "   and device.type = :type";
    // Counts devices of the type in the org, including deleted ones, because no deletedId
    // condition is present.
    private static final String CHECK_DEVICE_TYPE_IN_USE = " select count(device) "
            + "   from com.mitebex.apex.model.DeviceImpl as device "
            + "  where device.organization.id = :orgId and "
            + "      device.type = :deviceType";
    // Produces one row per live text phone device with its pin. When the device has a country
    // code, that country's dialing code from COUNTRIES is prefixed; otherwise the bare pin is
    // used.
    private static final String BASE_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN =
        "SELECT dvc_id, pin FROM ("
            + "  SELECT T.DVC_ID, "
            + "         CASE WHEN T.COUNTRY_CODE IS NULL THEN T.PIN "
            + "           ELSE C.DIALING_CODE || T.PIN END "
            + "         AS pin "
            + "  FROM TXT_PHONE_DVC_DTL T JOIN DVC D ON T.DVC_ID = D.DVC_ID AND D.DELETED_ID = -1 "
            + "  LEFT JOIN COUNTRIES C ON T.COUNTRY_CODE = C.COUNTRY_CODE) phone ";
    // Matches when the source address ends with the pin's digits: the pin has its non-digits
    // stripped and a leading % wildcard added. Source 15551234567 matches pins 5551234567 and
    // 1-555-123-4567 alike.
    private static final String POSTGRES_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN =
        BASE_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN + " WHERE :srcAddress like '%' || regexp_replace(pin, '[^0-9]', '', 'g')";
    // Exact token equality on live devices only; the token is bound as given, without case
    // folding.
    private static final String QUERY_MATCHING_APPLE_PUSH_DEVICES_BY_TOKEN =
        "select T.DVC_ID FROM APPLE_PUSH_DVC_DTL T, DVC D WHERE T.DVC_ID = D.DVC_ID AND D.DELETED_ID = -1 AND APN_TOKEN = :token ";
    private static final String QUERY_OWNER_ID = "select d.owner.id from com.mitebex.apex.model.DeviceImpl as d where d.id = :deviceID";
    // Physically deletes recipient rows of category DEVICE that are flagged deleted (deleted_id
    // other than :deletedId, which is bound to -1) and were last updated at or before :date. Each
    // LEFT JOIN paired with an IS NULL check keeps only recipients with no row in that table, so
    // any audit, timeframe, notification, import or statistics reference keeps the recipient. The
    // DVC join on deleted_id = :deletedId also keeps recipients whose device row is still live.
    private static final String PURGE_DELETED_DEVICES =
        "DELETE FROM recipients WHERE recipient_id IN (SELECT r.RECIPIENT_ID FROM RECIPIENTS r"
            + "     LEFT JOIN AUDIT_EVS_ALL AEA1 ON (r.recipient_id = AEA1.RECIPIENT_ID)"
            + "     LEFT JOIN AUDIT_EVS_ALL AEA2 ON (r.recipient_id = AEA2.DVC_ID)"
            + "     LEFT JOIN DVC_TF ON (r.recipient_id = DVC_TF.dvc_id)"
            + "     LEFT JOIN ENH_MSG_RECIPIENTS ON (r.recipient_id = ENH_MSG_RECIPIENTS.RECIPIENT_ID)"
            + "     LEFT JOIN EV_RECIPIENT_SO ON (r.recipient_id = EV_RECIPIENT_SO.RECIPIENT_ID)"
            + "     LEFT JOIN EVS_TML ON (r.recipient_id = EVS_TML.OWNER)"
            + "     LEFT JOIN IMPORTED_RECIPIENT ON (r.recipient_id = IMPORTED_RECIPIENT.RECIPIENT_ID)"
            + "     LEFT JOIN LIVE_NTFN ON (r.recipient_id = LIVE_NTFN.dvc_id)"
            + "     LEFT JOIN RECIP_RESP_STATS ON (r.recipient_id = RECIP_RESP_STATS.RECIP_ID)"
            + "     LEFT JOIN RECIPIENT_NTFN ON (r.recipient_id = RECIPIENT_NTFN.RECIPIENT_ID)"
            + "     LEFT JOIN SNS ON (r.recipient_id = SNS.LAST_UPDATE_RECIPIENT_ID)"
            + "     LEFT JOIN SNS_RECIPIENTS ON (r.recipient_id = SNS_RECIPIENTS.RECIPIENT_ID)"
            + "     LEFT JOIN DVC ON (r.recipient_id = DVC.dvc_id AND DVC.deleted_id = :deletedId)"
            + " WHERE r.DELETED_ID != :deletedId AND r.RECIPIENT_CAT = 'DEVICE' AND r.WHEN_UPDATED <= :date"
            + "     AND AEA1.RECIPIENT_ID IS NULL AND AEA2.DVC_ID IS NULL"
            + "     AND DVC.DVC_ID IS NULL AND DVC_TF.DVC_ID IS NULL"
            + "     AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL"
            + "     AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL AND EVS_TML.OWNER IS NULL"
            + "     AND IMPORTED_RECIPIENT.RECIPIENT_ID IS NULL AND LIVE_NTFN.DVC_ID IS NULL"
            + "     AND RECIP_RESP_STATS.RECIP_ID IS NULL AND RECIPIENT_NTFN.RECIPIENT_ID is null"
            + "     AND SNS.LAST_UPDATE_RECIPIENT_ID IS NULL"
            + "     AND SNS_RECIPIENTS.RECIPIENT_ID IS NULL)";
 // Counts live devices on the provider whose type differs from the given one. A non-zero count
 // means the provider already serves another device type.
 private static final String CHECK_SERVICE_PROVIDER_DEVICE_TYPE_CONFLICTS = " select count(device) "
         + "   from com.mitebex.apex.model.DeviceImpl as device "
         + "  where device.provider.id = :providerId and "
         + "        device.type <> :deviceType and "
         + "        device.deletedId = -1";
    private static final String QUERY_ORG_DEVICE_NAME = "from com.mitebex.apex.model.devices.OrgDeviceName as dn";
    // Returns the names of OrgDeviceName rows whose ids are bound to :ids.
    private static final String QUERY_FIND_DEVICE_NAME_BY_ID = "select dn.name " +
                    "from com.mitebex.apex.model.devices.OrgDeviceName as dn " +
                    "where dn.id in (:ids)";
    // A count above zero means at least one text phone device has no country;
    // isTextPhoneUsingCountryCode caches the negation of that test.
    private static final String SQL_QUERY_NULL_COUNTRY_CODE = "select count(device) " +
            "from com.mitebex.apex.model.devices.TextPhoneDevice device " +
            "where device.country is null";



    private final LogProxy logProxy = new LogProxy(getClass());
    // Null until isTextPhoneUsingCountryCode first runs; after that it holds the result for the
    // life of this DAO. It is read and written only inside that synchronized method.
    private Boolean isTextPhoneUsingCountryCode;
    private OrganizationDAO organizationDao;
    private SubscriptionDAO subscriptionDAO;
    private ScenarioDAO scenarioDAO;
    private MessagePanelRecipientDAO messagePanelRecipientDAO;
    // Supplies the user id written to web_updated by the invalidate methods. Those methods call it
    // without a null check, so it must be injected first.
    private LoggedInUserRegistry loggedInUserRegistry;

    @Override
    public SortedSet<StandardDeviceName> getStandardDeviceNameList(DeviceType deviceType) {
        if (deviceType == null) {
            throw new TelviRoInvalidArgumentException("Cannot query for Device Names using a NULL Device Type");
        }
        // Binds the enum's name() string because the query compares sdn.type as text. The TreeSet
        // then orders the names by their natural ordering and drops any that compare equal.
        final Collection<StandardDeviceName> results = findByNamedParam(QUERY_STANDARD_DEVICE_NAMES_BY_DEVICE_TYPE,
                "devType", deviceType.name());
        return new TreeSet<StandardDeviceName>(results);
    }

    @Override
    public Collection<Long> getAllDeviceIDsInOrgByType(long orgId, DeviceType type) {
        // Both arguments are required because type.toString() is called without a null check.
        // Deleted devices are included in the ids.
        final Query q = getSession().createQuery(QUERY_DEVICE_ID_BY_TYPE);
        q.setParameter("orgId", orgId);
        q.setParameter("type", type.toString());
        return HibernateCastUtil.list(q);

    }

    @Override
    public Collection<UserServiceProvider> getServiceProvidersForDeviceType(DeviceType deviceType,
            Organization organization) {
        if (deviceType == null || organization == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_DEVICE_TYPE));
        }
        // Returns only providers configured for this organization; the device type is matched by
        // its name string.
        final Query query = getSession().createQuery(QUERY_SERVICE_PROVIDERS_FOR_DEVICE_TYPE);
        query.setParameter("org", organization);
        query.setParameter("devType", deviceType.name());
        return HibernateCastUtil.list(query);
    }

    @Override
    public ServiceProvider mergeServiceProvider(ServiceProvider unmergedProvider) {
        return merge(unmergedProvider);
    }

    @Override
    public Collection<DeviceName> getOrgDeviceNameList(Organization org) {
        // A null org skips the query and returns an empty set instead of throwing.
        List<DeviceName> result = new LinkedList<DeviceName>();
        if(org != null) {
            final String hql = "from com.mitebex.apex.model.devices.OrgDeviceName as dn where dn.organization = :org";
            result = findByNamedParam(hql, "org", org);
        }
        return new TreeSet<DeviceName>(result);
    }

    @Override
    public OrgDeviceName mergeOrgDeviceName(OrgDeviceName unmergedName) {
        return merge(unmergedName);
    }


    @Override
    public Collection<DeviceName> getOrgDeviceNameList(String deviceTypeId, String orgId) {
        // orgId must parse as a long, otherwise NumberFormatException is thrown. The device type
        // and org are resolved first and passed to the typed overload, which returns an empty set
        // when either lookup finds nothing.
        Collection<DeviceName> result = new TreeSet<DeviceName>();
        if (deviceTypeId != null && orgId != null) {
            final long id = Long.parseLong(orgId);
            final DeviceType deviceType = getDeviceTypeById(deviceTypeId);
            final Organization org = getOrganizationDao().getOrganizationById(id);
            result = getOrgDeviceNameList(deviceType, org);
        }
        return result;
    }

    @Override
    public Collection<DeviceName> getOrgDeviceNameList(DeviceType deviceType, Organization org) {
        List<DeviceName> result = new LinkedList<DeviceName>();
        if(deviceType != null && org != null) {
            final String hql = "from com.mitebex.apex.model.devices.OrgDeviceName as dn"
                + " where dn. organization = :org"
                + " and dn.type = :devType";
            // Binds the DeviceType value itself, unlike the name-string binding used by
            // getStandardDeviceNameList.
            result = findBy(hql, "org", org, "devType", deviceType);
        }
        return new TreeSet<DeviceName>(result);
    }

    @Override
    public OrgDeviceName addDeviceNameForOrganization(StandardDeviceName stdDeviceName, Organization org) {
        // Returns null when the org already has a name equal to the standard name.
        // saveOrUpdateOrgDeviceName ignores null, so nothing is saved in that case.
        OrgDeviceName orgDeviceName = null;
        if (!deviceNameExistsForOrg(stdDeviceName.getName(), org)) {
            orgDeviceName = new OrgDeviceName(stdDeviceName, org);
        }
        saveOrUpdateOrgDeviceName(orgDeviceName);
        return orgDeviceName;
    }

    @Override
    public void addDeviceNameForOrgnization(List<DeviceName> deviceNameList, Organization org) {
        // Only StandardDeviceName entries are copied into the org; other DeviceName kinds are
        // skipped, and names the org already has are not added again.
        for(DeviceName deviceName : deviceNameList) {
            if (deviceName instanceof StandardDeviceName) {
                addDeviceNameForOrganization((StandardDeviceName) deviceName, org);
            }
        }
    }

    public boolean deviceNameExistsForOrg(String deviceName, Organization org1) {
        // Has no device type condition, so a name already used under any type counts as existing
        // for the org.
        final String hsql = "select count(dn) from com.mitebex.apex.model.devices.OrgDeviceName as dn where dn.organization = :org and dn.name = :name";
        final Number count = (Number) getSession().createQuery(hsql).setParameter("org", org1).setParameter(
                "name", deviceName).uniqueResult();
        return count.intValue() > 0;
    }

    @Override
    public void saveOrUpdateOrgDeviceName(OrgDeviceName orgDeviceName) {
        // Calls save, not the saveOrUpdate used by saveStandardDeviceName; a null argument is
        // ignored.
        if (orgDeviceName != null) {
            save(orgDeviceName);
        }
    }

    @Override
    public void saveStandardDeviceName(StandardDeviceName stdDeviceName) {
        if (stdDeviceName != null) {
            saveOrUpdate(stdDeviceName);
        }
    }

    @Override
    public Device getDevice(long deviceId) {
        // findFirstBy yields null when no device has the id; devices flagged deleted are still
        // returned.
        final String hql = "from DeviceImpl as d where d.id = :devId";
        return (Device) findFirstBy(hql, "devId", deviceId);
    }

    @Override
    public Device getDevice(UUID deviceUuid) {
        // The UUID is compared in its string form, so deviceUuid must be non-null.
        final String hql = "from DeviceImpl as d where d.uuid = :devUuid";
        return (Device) findFirstBy(hql, "devUuid", deviceUuid.toString());
    }

    @Override
    public Collection<ApplePushDevice> getAppleDevice(String apnToken) {
        // The token is lower-cased before the exact-match query, so a null token throws
        // NullPointerException here.
        apnToken = apnToken.toLowerCase();
        return findByNamedParam("from ApplePushDevice d where d.apnToken = :token","token",apnToken);
    }

    @Override
    public Device getDeviceInOrg(long deviceId, long orgId) {
        final String hql = "from com.mitebex.apex.model.DeviceImpl as d where d.id = :devId and d.organization.id = :org";
        // Returns null when the device exists but belongs to a different organization.
        return (Device) findFirstBy(hql, "devId", deviceId, "org", orgId);
    }

    @Override
    public Device getDevice(long orgId, DeviceType deviceType, String externalKey) {
        // Binds the DeviceType value itself for :devType. When there are several matches, the
        // lowest id wins because the query orders by id.
        return (Device) findFirstBy(QUERY_DEVICE_BY_EXTERNAL_KEY, "org", orgId, "devType", deviceType, "key", externalKey);
    }

    @Override
    public Device getUniqueDeviceByPhoneNumber(long orgId, String phoneNumber, String countryCode) {
        // Runs the voice and text lookups in the same org with the same widened country set, then
        // decides uniqueness by owner rather than by device.
        final Query voiceDevicesQuery = getSession().createQuery(QUERY_VOICE_DEVICE_BY_NUMBER);
        voiceDevicesQuery.setParameter("phoneNumber", phoneNumber);
        voiceDevicesQuery.setParameter("orgId", orgId);
        // countryCode must be non-null because equals is called on it. CA becomes {CA, US}, US
        // becomes {US, CA}, and any other code stays alone.
        final Set<String> countryCodes = new HashSet<String>();
        countryCodes.add(countryCode);
        if (countryCode.equals(CANADA_COUNTRY_CODE)) {
            // if it is Canada's number, maybe they also use United State's number
            countryCodes.add(US_COUNTRY_CODE);
        } else if (countryCode.equals(US_COUNTRY_CODE)){
            // if it is United State's number, maybe they also use Canada's number
            countryCodes.add(CANADA_COUNTRY_CODE);
        }
        voiceDevicesQuery.setParameterList("countryCodes", countryCodes);

        final Query textDevicesQuery = getSession().createQuery(QUERY_TEXT_DEVICE_BY_NUMBER);
        textDevicesQuery.setParameter("phoneNumber", phoneNumber);
        textDevicesQuery.setParameter("orgId", orgId);
        textDevicesQuery.setParameterList("countryCodes", countryCodes);

        final List<Device> voiceDevices = HibernateCastUtil.list(voiceDevicesQuery);
        final List<Device> textDevices = HibernateCastUtil.list(textDevicesQuery);

        final List<Device> allDevices = new ArrayList<Device>();
        allDevices.addAll(voiceDevices);
        allDevices.addAll(textDevices);
        // Keys every matched device by its owner id, so several devices of one person count once.
        // The value kept for an owner is the last device put; text devices are added after voice
        // ones, so a person with both gets a text device back. No match, or two or more owners,
        // gives null.
        final HashMap<Long, Device> personDevices = new HashMap<Long, Device>();
        for (Device device : allDevices) {
            personDevices.put(device.getOwnerId(), device);
        }
        return personDevices.size() == 1 ? personDevices.entrySet().iterator().next().getValue() : null;
    }

    @Override
    public List<Device> getVoiceDevicesByPhoneNumber(String phoneNumber, String countryCode) {
        // Uses the same CA/US widening as getUniqueDeviceByPhoneNumber, but the query has no
        // organization condition, so voice devices from every organization are returned.
        final Set<String> countryCodes = new HashSet<String>();
        countryCodes.add(countryCode);
        if (countryCode.equals(CANADA_COUNTRY_CODE)) {
            // if it is Canada's number, maybe they also use United State's number
            countryCodes.add(US_COUNTRY_CODE);
        } else if (countryCode.equals(US_COUNTRY_CODE)){
            // if it is United State's number, maybe they also use Canada's number
            countryCodes.add(CANADA_COUNTRY_CODE);
        }
        final Query voiceDevicesQuery = getSession().createQuery(QUERY_VOICE_DEVICE_BY_NUMBER_ONLY);
        voiceDevicesQuery.setParameter("phoneNumber", phoneNumber);
        voiceDevicesQuery.setParameterList("countryCodes", countryCodes);
        final List<Device> voiceDevices = HibernateCastUtil.list(voiceDevicesQuery);
        // The results are copied into a new ArrayList, so the caller receives a fresh mutable
        // list.
        final List<Device> allDevices = new ArrayList<Device>();
        allDevices.addAll(voiceDevices);
        return allDevices;
    }

    @Override
    public Long findEmailInitiator(final String emailAddress, final Organization org1, final MessagePanel messagePanel) {
        // Finds the owner of a live email device in the org whose address equals emailAddress
        // ignoring case. That person must also hold a form permission on the panel, either
        // directly or through a function listed in persons_func. setMaxResults(1) lets
        // uniqueResult return one id even when several persons qualify, and null when none does.
        String sql =
            "select d.person_id\n" +
                "from email_dvc_dtl e\n" +
                "  join dvc d on d.dvc_id = e.dvc_id\n" +
                "  join recipients rd on rd.recipient_id = d.dvc_id\n" +
                "  left join persons_func pf on pf.person_id = d.person_id\n" +
                "  join form_perms fp on fp.panel_id = :panelId and (fp.person_id = d.person_id or fp.role_id = pf.func_id)\n" +
                "where lower(e.address) = lower(:emailAddress) \n" +
                "      and rd.deleted_id = -1\n" +
                "      and rd.org_id = :orgId";
        return (Long)getSession().createNativeQuery(sql)
            .addScalar("person_id", StandardBasicTypes.LONG)
            .setParameter("panelId", messagePanel.getId())
            .setParameter("emailAddress", emailAddress)
            .setParameter("orgId", org1.getId())
            .setMaxResults(1)
            .uniqueResult();
    }

    @Override
    public void deleteDevicesForOrgDeviceName(String orgId, Collection<String> ids) {
        // Every id must parse as a long, and so must orgId; a bad value throws
        // NumberFormatException before anything is deleted. Each matching device is soft-deleted
        // through deleteDevice, so its subscription, scenario and panel links are removed too.
        List<Long> longs = new ArrayList<Long>(ids.size());
        for (String id : ids) {
            longs.add(Long.parseLong(id));
        }
        Query query = getSession().createQuery("from DeviceImpl where organization.id = :orgId and deviceName.id in (:ids)").setParameter("orgId", Long.parseLong(orgId)).setParameterList("ids", longs);
        List<Device> devices = HibernateCastUtil.list(query);
        for (Device device : devices) {
            deleteDevice(device);
        }
    }

    @Override
    public Device mergeDevice(Device unmergedDevice) {
        return merge(unmergedDevice);
    }

    @Override
    public Collection<Device> getDevices(Collection<String> input_deviceIds) {
        // All ids must parse as longs. An empty input returns an empty list without querying, and
        // deleted devices are included.
        Collection<Device> result = new ArrayList<Device>();
        Collection<Long> deviceIds = new ArrayList<Long>();
        for(String idStr : input_deviceIds) {
            deviceIds.add(Long.parseLong(idStr));
        }
        if(deviceIds.size() > 0) {
            final Query query = getSession().createQuery("from DeviceImpl where id in (:ids)").setParameterList("ids", deviceIds);
            List<Device> ids = HibernateCastUtil.list(query);
            result.addAll(ids);
        }
        return result;
    }


    @Override
    public Collection<Device> getDevices(long ownerId, Collection<DeviceType> deviceTypes) {
        // Unlike getDevices(ownerId), deleted devices are not filtered out and no ordering is
        // applied.
        final Query q = getSession().createQuery("FROM DeviceImpl WHERE owner.id = :ownerId AND type IN (:deviceTypes)");
        q.setParameter("ownerId", ownerId);
        q.setParameterList("deviceTypes", deviceTypes);
        return HibernateCastUtil.list(q);
    }

    @Override
    public Collection<Device> getDevices(long ownerId) {
        // Returns only live devices, in their sequence order.
        final Query q = getSession().createQuery("FROM DeviceImpl WHERE owner.id = :ownerId and deletedId = -1 order by sequence");
        q.setParameter("ownerId", ownerId);
        return HibernateCastUtil.list(q);
    }

    @Override
    public Collection<Device> getDevices(long orgId, DeviceType deviceType, String externalKey) {
        // Runs the same query as getDevice(orgId, deviceType, externalKey) but returns every
        // match, in id order.
        final Query q = getSession().createQuery(QUERY_DEVICE_BY_EXTERNAL_KEY);
        q.setParameter("org", orgId);
        q.setParameter("devType", deviceType);
        q.setParameter("key", externalKey);
        return HibernateCastUtil.list(q);
    }

    @Override
    public Device saveOrUpdateDevice(Device d) {
        // A new device is saved and the same instance is returned. An existing device returns
        // whatever mergeDevice returns, which need not be the object passed in.
        if (d == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(LogMessages.INVALID_DEVICE));
        }
        if (d.isNew()) {
            save(d);
            return d;
        } else {
            return mergeDevice(d);
        }
    }

    @Override
    public void saveDevice(Device d) {
        if (d == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(LogMessages.INVALID_DEVICE));
        }
        save(d);
    }

    // Removes references from subscriptions, scenarios and message panel recipients before
    // flagging the device. The flag is written with saveOrUpdate rather than a delete, so the row
    // stays until purgeDeletedDevices removes it. A null device throws before anything changes.
    @Override
    public void deleteDevice(Device device) {
        if (device == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_REMOVE_DEVICE));
        }
        getSubscriptionDAO().removeRecipientFromSubscriptions(device);
        getScenarioDAO().removeRecipientFromScenario(device);
        getMessagePanelRecipientDAO().deleteMessagePanelRecipient(device.getId());
        try {
            // Only the two listed Hibernate exceptions are caught. Any other failure while
            // deleting the timeframe propagates, and the device is then not flagged.
            if (device.getDeviceTimeframe() != null) {
                delete(device.getDeviceTimeframe());
            }
        } catch (ObjectNotFoundException | StaleObjectStateException e) {
            // A missing or stale timeframe is logged and the device is still marked as deleted.
            this.logProxy.error("Failed to delete device's timeframe with id=" + device.getDeviceTimeframe().getId(), e);
        }
        device.setIsDeleted(true); // Mark the device as deleted
        saveOrUpdate(device);
    }

    @Override
    public DeviceType getDeviceType(String deviceTypeString) {
        // Returns null when no DeviceType has that name.
        return (DeviceType) findFirstBy("from DeviceType as devtype where devtype.name = :devType", "devType", deviceTypeString);
    }

    @Override
    public DeviceType getDeviceTypeById(String inputDeviceId) {
        // A null id logs an error and returns null; a non-numeric id throws NumberFormatException.
        DeviceType result = null;
        if (inputDeviceId != null) {
            long deviceId = Long.parseLong(inputDeviceId);
            final String hsql = "from DeviceType as dt where dt.id = :device";
            result = (DeviceType) findFirstBy(hsql, "device", deviceId);
        } else {
            getLogProxy().error(LogMessages.INVALID_DEVICE_TYPE_ID, new Object[]{null});
        }
        return result;
    }

    public OrganizationDAO getOrganizationDao() {
        return organizationDao;
    }

    // Required by getOrgDeviceNameList(String, String) to resolve the organization by id.
    public void setOrganizationDao(OrganizationDAO organizationDao) {
        this.organizationDao = organizationDao;
    }

    @Override
    public int getDeviceCount(Person p) {
        // The count includes deleted devices, and a null count from the query is reported as 0.
        final Query query = getSession().createQuery(QUERY_DEVICE_COUNT_FOR_PERSON);
        query.setParameter("owner", p);
        final Long result = (Long) query.uniqueResult();
        if (result == null) {
            return 0;
        } else {
            return result.intValue();
        }
    }

    @Override
    public int getUserDeviceCountByType(Person p, DeviceType deviceType) {
        // Extends the per-person count query with a type condition, so deleted devices are counted
        // here as well.
        final String queryStr = QUERY_DEVICE_COUNT_FOR_PERSON + " and d.type = :deviceType";
        final Query query = getSession().createQuery(queryStr);
        query.setParameter("owner", p);
        query.setParameter("deviceType", deviceType);
        final Long result = (Long) query.uniqueResult();
        if (result == null) {
            return 0;
        } else {
            return result.intValue();
        }
    }

    @Override
    public int getDeviceCountInOrgByType(Organization org1, DeviceType deviceType) {
        // Counts every device of the type in the org, including deleted ones.
        final String queryStr = "select count(d) from DeviceImpl d where d.organization = :org and d.type = :deviceType";
        final Query query = getSession().createQuery(queryStr);
        query.setParameter("org", org1);
        query.setParameter("deviceType", deviceType);
        final Long result = (Long) query.uniqueResult();
        if (result == null) {
            return 0;
        } else {
            return result.intValue();
        }
    }

    // Builds the shared base query: devices of the org, left-joined to their owner as person and
    // to their device name, so devices without either remain. The org criterion is always added.
    // criteria must be non-null because hasCriterion is called on it directly, while the other two
    // may be null. Person-level criteria receive the person alias, and deviceCriteria is added
    // without one.
    protected TelviRoQueryBuilder getTelviRoQueryUtil(Organization org, SearchCriteria criteria,
                                                            SearchCriteria memberOfGroupCriteria, SearchCriteria deviceCriteria) {
        if (org == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_ORG));
        }
        final String personAlias = "person";
        final SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
        orgCriterion.setSearchFieldName("organization");
        orgCriterion.setOperator(SearchType.EQUALS);
        orgCriterion.setValue(org);

        TelviRoQueryBuilder telviRoQueryUtil = new TelviRoQueryBuilder();
        telviRoQueryUtil.setEntityName("device");
        telviRoQueryUtil.setUseAlias(false);
        telviRoQueryUtil.setJoin("left join device.owner as person "
            + "left join device.deviceName as deviceName ");

        telviRoQueryUtil.setEntityClass(DeviceImpl.class);
        telviRoQueryUtil.setHibernateSession(getSession());
        telviRoQueryUtil.and(orgCriterion, personAlias);

        if (criteria.hasCriterion()) {
            telviRoQueryUtil.and(criteria, personAlias);
        }
        if (memberOfGroupCriteria != null && memberOfGroupCriteria.hasCriterion()) {
            telviRoQueryUtil.and(memberOfGroupCriteria, personAlias);
        }

        if (deviceCriteria != null && deviceCriteria.hasCriterion()) {
            telviRoQueryUtil.and(deviceCriteria);
        }

        return telviRoQueryUtil;
    }


    // Returns one page of devices in org1 that targetUser may see. pageNumber starts at 1, and
    // a pageSize of 0 sets no row limit. When a non-admin of the same org manages no
    // target groups and supervises no one, no query runs and the page stays empty.
    @Override
    @SuppressWarnings({"OverlyComplexMethod"})
    public DevicesPage getPageOfDevices(Person targetUser, Organization org1, SearchCriteria criteria, SearchCriteria deviceCriteria,
        SearchCriteria customFieldCriteria, SearchCriteria memberOfGroupCriteria, Collection<String> excludedDeviceIds,
        String permission, boolean activeOnly, DefaultAdministrativeGroupImpl role, int pageNumber, int pageSize, Comparator<Group> comparator, String sortDirectionLabel) {
        // firstRecord is zero-based: page 3 with size 10 starts at record 20. With pageSize 0 it
        // is always 0, so no offset is applied.
        DevicesPageImpl page = new DevicesPageImpl();
        int firstRecord = (pageNumber - 1) * pageSize;

        TelviRoQueryBuilder telviRoQueryUtil = getTelviRoQueryUtil(org1, criteria, memberOfGroupCriteria, deviceCriteria);
        telviRoQueryUtil.setIncludeSelect(true);
        telviRoQueryUtil.setSelectDistinct(true);
        // targetAdminRoles collects the groups targetUser may manage. permissionRoles collects
        // groups of which the device owner must belong to at least one; role, when given, is one
        // of them.
        final Collection<AdministrativeGroup> targetAdminRoles = new HashSet<AdministrativeGroup>(128);
        final Collection<AdministrativeGroup> permissionRoles = new HashSet<AdministrativeGroup>(128);

       	if (role != null) {
            permissionRoles.add(role);
        }

        // Computed once and reused both to choose the visibility clause and to decide whether
        // :targetUser has to be bound.
        final boolean hasSupervisees = hasSupervisees(targetUser);


        // Are we trying to get the users that a non-admin can manage?
        if(!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() && targetUser.getOrganization().getId() == org1.getId()) {
            // Get the roles needed to get devices that can be managed by targetUser
            final String hql = " select distinct pg.targetAdminGroup" +
                " from com.mitebex.apex.model.Person person " +
                "    left join person.administrativeGroups ag" +
                " left join ag.permissionGrants pg " +
                " where person = :targetUser" +
                " and pg.permission.name in ( 'View Person','Use Person','Edit Person')";
            // Collects the target groups of every permission grant on the user's administrative
            // groups for viewing, using or editing a person.
            Query query = getSession().createQuery(hql).setParameter("targetUser", targetUser);
            final List<AdministrativeGroup> groups = HibernateCastUtil.list(query);
            targetAdminRoles.addAll(groups);

            // No supervisees means owners must be in one of the target groups. Supervisees but no
            // groups means owners must be supervised by targetUser. Having both means either
            // condition suffices. In the first case targetAdminRoles may be empty, but then the
            // gate further down skips both queries, so :targetRoles is never bound empty.
            if(!hasSupervisees) {
                telviRoQueryUtil.and(" exists ( "
                    + " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
                    + " where ag = any elements(person.administrativeGroups) and ag in (:targetRoles))");
            } else if (targetAdminRoles.isEmpty()) {
                telviRoQueryUtil.and(" exists ( from com.mitebex.apex.model.Person as p1 "
                    + " where p1 = :targetUser" +
                    " and person in elements(p1.personsSupervised) )");
            } else {
                telviRoQueryUtil.and(" exists ( "
                    + " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
                    + " where ag = any elements(person.administrativeGroups) and ag in (:targetRoles)) or " +
                    " exists ( from com.mitebex.apex.model.Person as p1 "
                    + " where p1 = :targetUser" +
                    " and person in elements(p1.personsSupervised) )");
            }
        }
        // SUPER admins can't be seen by non-super admins

        if (role == null || (!targetUser.isSuperAdmin() && "Super Admin".equals(role.getName()) && !targetUser.isSupportUser())) {
            // Applied when no role is given, or when the role is named Super Admin and targetUser
            // is neither a super admin nor a support user. It hides owners who belong to a group
            // with the SUPER role, unless that same group also has the COMPANY role.
            telviRoQueryUtil.and(" not exists ( "
                    + " select distinct ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag inner join ag.roles as role "
                    + " where ag in elements(person.administrativeGroups) "
                    + "   and role.name = 'SUPER' "
                    + "  and ag not in ("
                    + "      select ag1"
                    + "      from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1"
                    + "        inner join ag1.roles as role1"
                    + "        where role1.name = 'COMPANY'))");
        }


        // Is there a role that has the requested permission?
        if (permission != null) {
            // Adds every group that has a role granting the named permission. The device owner
            // must then belong to at least one of these groups or to role.
            String hql = "select distinct ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag left join ag.roles as role left join role.permissions as perm where perm.name = :permission";
            Query query = getSession().createQuery(hql).setParameter("permission", permission);
            final List<AdministrativeGroup> groups = HibernateCastUtil.list(query);
            permissionRoles.addAll(groups);
        }

        // Kept as a string because excludedDeviceIds holds strings; getLongIds converts the
        // collection before it is bound to the filter.
        String dataSyncUserId = String.valueOf(18);

        if (
              excludedDeviceIds != null &&
              !excludedDeviceIds.isEmpty()
           ) {
            // The id is added to the caller's own collection, which must therefore be modifiable,
            // and is removed again at the end. Both branches enable ExcludeRecipientsByIdFilter,
            // so the filter is active for every query below.
            excludedDeviceIds.add(dataSyncUserId); // default exclude the data sync user
            getSession().enableFilter("ExcludeRecipientsByIdFilter").setParameterList("excludedIds", getLongIds(excludedDeviceIds));
        } else {
            // Filter out the datasync user id default
            Collection<String> systemExcludes = new ArrayList<String>();
            systemExcludes.add(dataSyncUserId); // default exclude the data sync user
            getSession().enableFilter("ExcludeRecipientsByIdFilter").setParameterList("excludedIds", getLongIds(systemExcludes));
        }

        if(!permissionRoles.isEmpty()){
            // The :permissionRoles binding further down uses the same emptiness test, which keeps
            // the clause and its parameter in step.
            telviRoQueryUtil.and(" exists ( "
                + " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
                + " where ag = any elements(person.administrativeGroups) and ag in (:permissionRoles))");
        }

        if (activeOnly) {
            // Status.ACTIVE is inlined as a quoted literal rather than bound. Only the owner's
            // status is checked, not the device's.
            telviRoQueryUtil.and("person.status ='" + Status.ACTIVE + "'");
        }

        if (customFieldCriteria != null) {
            String clause = getCustomFieldCriteriaClause(customFieldCriteria);
            if (!StringUtility.isEmptyString(clause)) {
                // The custom-field clause is OR-ed in when the main criteria use any logic other
                // than ALL; otherwise it is AND-ed like the other conditions.
                if (criteria.hasCriterion() && !criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL)) {
                    telviRoQueryUtil.or(clause);
                } else {
                    telviRoQueryUtil.and(clause);
                }
            }
        }

        // It doesn't make sense to query for the devices if the user can't manage any
        if (targetUser.isCompanyAdmin() || !targetAdminRoles.isEmpty() || targetUser.isSuperAdmin() || hasSupervisees ||
            targetUser.getOrganization().getId() != org1.getId()) {
            // In the non-admin same-org case :targetRoles is in the query only when
            // targetAdminRoles is non-empty, so it is bound only then.
            final Query countQuery = telviRoQueryUtil.getCountQuery();
            // The count query and the page query are separate Query objects, so parameters are
            // bound on each. The binding conditions mirror those that put :targetUser and
            // :targetRoles into the HQL.
            if(!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() && targetUser.getOrganization().getId() == org1.getId()) {
                if(hasSupervisees) {
                    countQuery.setParameter("targetUser", targetUser);
                }
                if (!targetAdminRoles.isEmpty()) {
                    countQuery.setParameterList("targetRoles", targetAdminRoles);
                }
            }
            if(!permissionRoles.isEmpty()){
                countQuery.setParameterList("permissionRoles",permissionRoles);
            }

            // The total number of matching devices
            final Integer size = ((Long) countQuery.uniqueResult()).intValue();
            // A page past the end is clamped so the offset equals the total and the page query
            // returns no rows. For example, page 5 with size 10 and 25 matches gives an offset of
            // 25.
            if (firstRecord > size.intValue()) {
                firstRecord = size.intValue();
            }

            // Only a comparator of exactly the same class as DeviceImpl's device name comparator
            // sorts by device name; any other sorts by targetName. comparator and
            // sortDirectionLabel must both be non-null.
            List<String> columnsToOrder = new ArrayList<String>();

            // get their name as the default sort order
            if(comparator.getClass().equals(DeviceImpl.getDeviceNameComparator().getClass())) {
                columnsToOrder.add("deviceName.name");
            } else {
                columnsToOrder.add("targetName");
            }

            // Accending is the default order
            boolean order = true;
            // Only the exact label REVERSE sorts descending; every other value sorts ascending.
            if(sortDirectionLabel.equals("REVERSE")) {
               order = false;
            }
            telviRoQueryUtil.orderBy(columnsToOrder, order, true);

            // The page of devices
            final Query query = telviRoQueryUtil.getQuery();
            if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() && targetUser.getOrganization().getId() == org1.getId()) {
                if(hasSupervisees) {
                    query.setParameter("targetUser", targetUser);
                }
                if (!targetAdminRoles.isEmpty()) {
                    query.setParameterList("targetRoles", targetAdminRoles);
                }
            }
            if (!permissionRoles.isEmpty()) {
                query.setParameterList("permissionRoles", permissionRoles);
            }
            // A pageSize of 0 leaves the row count unlimited, and an offset of 0 is not set at
            // all.
            if (pageSize > 0) {
                query.setMaxResults(pageSize);
            }
            if (firstRecord > 0) {
                query.setFirstResult(firstRecord);
            }

            // Each result row is an Object array whose first element is the device; the other
            // elements are ignored.
            final List<Object[]> objects = HibernateCastUtil.list(query);

            final List<Device> devices = new ArrayList<Device>(objects.size());
            for (Object[] objArray : objects) {
                devices.add((Device) objArray[0]);
            }
            page.setDevices(devices);
            // Page counts round up: 25 matches at size 10 give 25 / 10 = 2, plus 1 for the
            // remainder of 5, so 3. With pageSize 0 everything is one page, or zero pages when
            // nothing matches.
            int numberOfPages = pageSize > 0 ? size.intValue() / pageSize : (size.intValue() > 0 ? 1 : 0);
            if (pageSize > 0 && size.intValue() % pageSize > 0) {
                numberOfPages++;
            }
            page.setNumberOfPages(numberOfPages);
            page.setTotal(size);
            // Set to pageNumber + 1 even when this is the last page.
            page.setNextPageNumber(pageNumber + 1);
        }

        // Disable the filter so it does not apply to later queries in this session
        getSession().disableFilter("ExcludeRecipientsByIdFilter");   
        // if we passed the excludeDatasyncUser into this query, remove it otherwise we get a false positive
        if(excludedDeviceIds != null) {
            // Removes the id added above. This runs for any non-null collection; for an empty one
            // nothing was added, so the call has no effect.
            excludedDeviceIds.remove(dataSyncUserId);
        }
        
        return page;
    }

    public void setLoggedInUserRegistry(LoggedInUserRegistry loggedInUserRegistry) {
        this.loggedInUserRegistry = loggedInUserRegistry;
    }

    // Non-static inner class that holds one page of results; getPageOfDevices fills it and callers
    // read it through DevicesPage.
    public class DevicesPageImpl implements DevicesPage {
        private List<Device> devices;
        private int numberOfPages;
        private int total;
        private int nextRecordNumber;

        @Override
        public List<Device> getDevices() {
            // Creates an empty list on first use, so getDevices never returns null, even for a
            // page that never ran a query.
            if (devices == null) {
                devices = new ArrayList<Device>();
            }
            return devices;
        }

        @Override
        public void setDevices(List<Device> devices) {
            this.devices = devices;
        }

        /**
         * Appends to the current list, creating it first if needed. A list passed to setDevices
         * must be modifiable for this to work.
         */
        public void addDevices(Collection<Device> devices) {
            getDevices().addAll(devices);
        }

        @Override
        public int getNumberOfPages() {
            return numberOfPages;
        }

        @Override
        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        @Override
        public int getTotal() {
            return total;
        }

        @Override
        public void setTotal(int total) {
            this.total = total;
        }

        public int getNextPageNumber() {
            // A negative field value reads as 0; the field is 0 until setNextPageNumber is called.
            if (nextRecordNumber < 0) {
                return 0;
            } else {
                return nextRecordNumber;
            }
        }

        public void setNextPageNumber(int nextRecordNumber) {
            // Any negative argument is stored as 0.
            if (nextRecordNumber > -1) {
                this.nextRecordNumber = nextRecordNumber;
            } else {
                this.nextRecordNumber = 0;
            }
        }
    }

    public SubscriptionDAO getSubscriptionDAO() {
        return subscriptionDAO;
    }

    // Used by deleteDevice to remove the device from subscriptions.
    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
        this.subscriptionDAO = subscriptionDAO;
    }

    public ScenarioDAO getScenarioDAO() {
        return scenarioDAO;
    }

    // Used by deleteDevice to remove the device from scenarios.
    public void setScenarioDAO(ScenarioDAO scenarioDAO) {
        this.scenarioDAO = scenarioDAO;
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

    @Override
    @SuppressWarnings({"CastToConcreteClass"})
    public TextPagerDevice castToTextPagerDevice(Device device2) {
        // A Hibernate proxy is reloaded by id through get, and the object get returns is cast. A
        // non-proxy is cast directly, so a device that is not a TextPagerDevice throws
        // ClassCastException.
        TextPagerDevice device = null;
        Device dev2 = device2;
        if (dev2 instanceof HibernateProxy) {
            device = (TextPagerDevice) get(TextPagerDevice.class, dev2.getId());
        } else {
            device = (TextPagerDevice) dev2;
        }
        return device;
    }

    @Override
    public VirtualDevice castToVirtualDevice(Device device) {
        // Follows the same approach as castToTextPagerDevice: a proxy is reloaded by id before the
        // cast to VirtualDevice.
        if (device instanceof HibernateProxy) {
            device = get(VirtualDevice.class, device.getId());
        }
        return (VirtualDevice) device;
    }

    @Override
    public Device getDeviceFromDeviceTimeframeRule(Long dateRuleId) {
        // Walks from the date rule through drs_includes and drss to the device timeframe and its
        // device. dvc_type is selected, but only the id is read.
        String dvcTypeQueryString =
            "select dvc.dvc_id, dvc.dvc_type" +
            " from dvc, dvc_tf, drss, drs_includes" +
            " where" +
            "   drs_includes.date_rule_id = :dateRuleId and" +
            "   drss.drs_id = dvc_tf.drs_id and" +
            "   drs_includes.drs_id=drss.drs_id and" +
            "   dvc.dvc_id = dvc_tf.dvc_id";
        // Fetches at most one row; an empty result returns null.
        final Query query = getSession().createNativeQuery(dvcTypeQueryString).setParameter("dateRuleId", dateRuleId).setFetchSize(1).setMaxResults(1);
        final List<Object[]> deviceTypes = HibernateCastUtil.list(query);
        if (deviceTypes.isEmpty()) return null;
        Object[] values = deviceTypes.get(0);
        // The id is read through toString and parsed, so any numeric type the driver returns for
        // dvc_id works. The device is then loaded by id, whether deleted or not.
        long deviceId = Long.parseLong(values[0].toString());

        return getDevice(deviceId);
    }


    @Override
    @SuppressWarnings({"NumericCastThatLosesPrecision"})
    public boolean checkIfDeviceTypeInUse(DeviceType deviceType, Long companyId) {
        // Any device of the type in the org makes the result true.
        final Query q = getSession().createQuery(CHECK_DEVICE_TYPE_IN_USE);
        q.setParameter("orgId", companyId);
        q.setParameter("deviceType", deviceType);
        Long result = (Long) q.uniqueResult();
        return result > 0;
    }

    // Only TEXT_PHONE and APPLE_PUSH are accepted; any other type throws IllegalArgumentException.
    // Non-digits are stripped from sourceAddress before the text phone lookup. When several text phones
    // match, only those with the longest pin are kept and a warning is logged.
    @Override
    public Collection<Long> getDevicesWithSameEndings(String sourceAddress, DeviceType type) {
        if (!Arrays.asList(DeviceType.TEXT_PHONE, DeviceType.APPLE_PUSH).contains(type))
            throw new IllegalArgumentException("Invalid device type: " + type);
        if (type.equals(DeviceType.APPLE_PUSH))
            return getDevicesWithSameEndingsForApplePush(sourceAddress);
        // Stripping non-digits first lets a source such as +1 (555) 123-4567 match stored pins by
        // digits alone. The Apple branch above receives the address unchanged.
        sourceAddress = sourceAddress.replaceAll("[^\\d]", "");
        final String queryString = POSTGRES_QUERY_MATCHING_TEXT_PHONE_DEVICES_BY_PIN;
        final NativeQuery query = getSession().createNativeQuery(queryString);
        query.setParameter("srcAddress", sourceAddress);
        query.addScalar("dvc_id", StandardBasicTypes.LONG);
        query.addScalar("pin", StandardBasicTypes.STRING);
        List<Object[]> list = HibernateCastUtil.list(query);
        // Each row becomes a pair of device id and pin string. The pin is kept as the query
        // produced it, including any dialing-code prefix and non-digit characters.
        final List<Pair<Long, String>> l = list.stream().map(d -> new ImmutablePair<>((Long) d[0], d[1].toString())).collect(Collectors.toList());
        // For example, source 15551234567 matching pins 5551234567 and 15551234567 keeps only the
        // second, because its pin is longer.
        Collection<Long> matched = getMostMatched(l);
        if (matched.size() > 1)
            getLogProxy().warn(LogMessages.FOUND_MULTIPLE_MATCH_DEVICES, new Object[]{sourceAddress, matched});
        return matched;
    }

    @Override
    public Long findOwnerID(long deviceID) {
        // Returns null when no device has the id.
        final Query q = getSession().createQuery(QUERY_OWNER_ID);
        q.setParameter("deviceID", deviceID);
        return (Long) q.uniqueResult();
    }

    @Override
    public List<RecipientDescription> findWithMatchingTerm(Person person, String term, int maxResults) {
        return findWithOwnersAndMatchingTerm(person, term, maxResults, null);
    }

    @Override
    public List<RecipientDescription> findWithOwnersAndMatchingTerm(Person person, String term, int limit, String owners) {
        // The term goes through escapeDBWildcardCharacters and is then split on single spaces.
        // Each part must match the target name, first name, last name or device name. Two spaces
        // in a row produce an empty part, which matches every row.
        String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
        String[] termParts = escapedTerm.split(" ");
        Set<AdministrativeGroup> adminGroupsPersonCanUse = null;
        boolean mustCheckPermission = mustCheckPermission(person, owners);
        // Permission is checked only for a person who is neither a company admin nor a super admin
        // and who gave no owners list; an explicit owners list skips the check. With no usable
        // target groups, the search ends early.
        if (mustCheckPermission) {
            adminGroupsPersonCanUse = person.getTargetAdminGroupsForPermission("Use Person");
            if (adminGroupsPersonCanUse.size() == 0) {
                // This person can't use any target groups, so return an empty list
                return new ArrayList<RecipientDescription>();
            }
        }
        // The select is distinct because the persons_func join used for the permission check can
        // repeat a device once per matching function.
        String sql =
            "select distinct d.dvc_id, p.first_name, p.last_name, pr.target_name as userId, dn.name as deviceName, d.dvc_type as deviceType, d.status as deviceStatus "+
                    getSqlDevicesMatch(termParts, owners, person) +
            " order by p.first_name, p.last_name, dn.name";
        Query q = getSession().createNativeQuery(sql);
        if (limit > 0) {
            q.setMaxResults(limit);
        }
        // Parameters are bound under the same conditions getSqlDevicesMatch used to add them.
        // term0, term1 and so on follow the index order of the split parts.
        q.setParameter("orgId", person.getOrganization().getId());
        if (mustCheckPermission) {
            q.setParameterList("loggedInUserTargets", adminGroupsPersonCanUse);
        }
        if ((owners != null) && (owners.length() > 0)) {
            q.setParameterList("ownerIds", parseOwnerIds(owners));
        }
        for (int i = 0; i < termParts.length; i++) {
            q.setParameter("term"+i, termParts[i]);
        }

        List<RecipientDescription> devices = new ArrayList<RecipientDescription>();
        List<Object[]> results = HibernateCastUtil.list(q);
        for (Object[] result : results) {
            // dvc_id is cast to BigInteger, so the driver must return it as that type. The name
            // and id columns go through toString and must be non-null, and the device status must
            // be present because isActive is called on it.
            Long id = result[0] != null ? ((BigInteger)result[0]).longValue() : null;
            String firstName = result[1].toString();
            String lastName = result[2].toString();
            String userId = result[3].toString();
            String deviceName = result[4].toString();
            DeviceType deviceType = result[5] != null ? DeviceType.valueOf((String)result[5]) : null;
            DeviceStatus deviceStatus = result[6] != null ? DeviceStatus.valueOf((String)result[6]): null;
            // For first name Ann, last name Lee, user id alee and device Mobile: fullName is "Ann
            // Lee (alee) - Mobile", targetName is "alee|Mobile" and searchableName is "Ann Lee
            // alee Mobile".
            String fullName = firstName + " " + lastName + " (" + userId + ") - " + deviceName;
            String targetName = userId + "|" + deviceName;
            String searchableName = firstName + " " + lastName + " " + userId + " " + deviceName;
            final RecipientDescription rc = new RecipientDescription(id, targetName, fullName, deviceType, deviceStatus.isActive());
            rc.setSearchableName(searchableName);
            devices.add(rc);
        }
        return devices;
    }

    // owners is a comma-separated list of person ids
    private List<Long> parseOwnerIds(String owners) {
        // "3, 7,,9" gives [3, 7, 9]: each piece is trimmed and blank pieces are skipped. A
        // non-numeric piece throws NumberFormatException.
        List<Long> ownerIds = new ArrayList<Long>();
        for (String owner : owners.split(",")) {
            String trimmed = owner.trim();
            if (!trimmed.isEmpty()) {
                ownerIds.add(Long.valueOf(trimmed));
            }
        }
        return ownerIds;
    }

    private boolean mustCheckPermission(Person person, String owners) {
        // Shared by findWithOwnersAndMatchingTerm and getSqlDevicesMatch, so the SQL clause and
        // the parameter bound to it are decided by the same rule.
        return !person.isCompanyAdmin() &&
                !person.isSuperAdmin() &&
                (owners == null || owners.isEmpty());
    }

    private String getSqlDevicesMatch(String[] termParts, String owners, Person person) {
        boolean checkPermission = mustCheckPermission(person, owners);
        // Joins two recipient rows: dr for the device and pr for its owning person. Both of these,
        // along with the device and person rows, must be live, and the org is taken from the
        // person's recipient row.
        StringBuilder sql = new StringBuilder(
            "from dvc d" +
                " inner join recipients dr on d.dvc_id = dr.recipient_id" +
                " inner join persons p on d.person_id = p.person_id" +
                " inner join recipients pr on p.person_id = pr.recipient_id" +
                " inner join org_dvc_names dn on dr.org_dvc_name_id = dn.org_dvc_name_id ");
            // The function join and its :loggedInUserTargets condition are added together, and
            // only when mustCheckPermission holds.
            if (checkPermission) {
                sql.append("inner join persons_func as pf on pf.person_id = p.person_id ");
            }
            sql.append(
                "where d.deleted_id = -1" +
                " and dr.deleted_id = -1" +
                " and p.deleted_id = -1" +
                " and pr.deleted_id = -1" +
                " and pr.org_id = :orgId" +
                " and dr.recipient_cat = 'DEVICE' ");
            if (checkPermission) {
                sql.append("and pf.func_id in (:loggedInUserTargets) ");
            }
            if ((owners != null) && (owners.length() > 0)) {
                sql.append("and p.person_id in (:ownerIds) ");
            }
            // Adds one parenthesised OR group per term part, and the groups are AND-ed together.
            // For "ann mob", a row needs ann in one of the four columns and mob in one of them
            // too. lower() on both sides makes the match case-insensitive, and backslash is
            // declared as the escape character for the patterns.
            for (int i = 0; i < termParts.length; i++) {
                 sql.append("and (pr.target_name_lower like lower('%' || :term").append(i).append(" || '%') escape '\\' ")
                .append("or lower(p.first_name) like lower('%' || :term").append(i).append(" || '%') escape '\\' ")
                .append("or lower(p.last_name) like lower('%' || :term").append(i).append(" || '%') escape '\\' ")
                .append("or lower(dn.name) like lower('%' || :term").append(i).append(" || '%') escape '\\') ");
            }
        return sql.toString();
    }


    @Override
    public synchronized boolean isTextPhoneUsingCountryCode() {
        // Computed on the first call and cached for the DAO's lifetime, so later changes to text
        // phone countries are not reflected. Because the method is synchronized, only one thread
        // runs the query while the field is null.
        if (isTextPhoneUsingCountryCode == null)
            isTextPhoneUsingCountryCode = !checkAnyNullCountryCode();
        return isTextPhoneUsingCountryCode;
    }

    private boolean checkAnyNullCountryCode() {
        Query<Long> query = getSession().createQuery(SQL_QUERY_NULL_COUNTRY_CODE);
        Long queryResult = query.uniqueResult();
        // A null count is treated as no null countries.
        return queryResult != null && queryResult > 0;
    }

    @Override
    public long purgeDeletedDevices(long retentionPeriod) {
        final NativeQuery query = getSession().createNativeQuery(PURGE_DELETED_DEVICES);
        query.setParameter("deletedId", -1L);
        // retentionPeriod is in milliseconds because it is subtracted from getTime(). A value of
        // 86400000 purges flagged devices last updated at least one day ago. The returned value is
        // the number of recipient rows deleted.
        final Date date = new Date(DateUtil.getInstance().getGMTDate().getTime() - retentionPeriod);
        query.setParameter("date", date);
        return query.executeUpdate();
    }

    @Override
    public List<String> getDeviceNamesByIds(Collection<Long> deviceIds) {
        // The given ids are compared with OrgDeviceName ids, and one name is returned per matching
        // row.
        Query query = getSession().createQuery(QUERY_FIND_DEVICE_NAME_BY_ID).setParameterList("ids", deviceIds);

        return HibernateCastUtil.<String>list(query);
     }

    /**
     * Takes a list of matched devices and finds the entries with the longest matched number
     *
     * @param matched list of result of matched devices in the form of a Pair with left as
     *                the id and right as the number
     * @return All the devices with the longest number
     */
    private Collection<Long> getMostMatched(Collection<Pair<Long, String>> matched) {
        // Empty and single-entry inputs return without grouping. Otherwise entries are grouped by
        // the length of the pin string and every entry in the longest group is returned. Ties all
        // come back: two pins of length 10 are both returned.
        if (matched.isEmpty())
            return Collections.emptyList();
        if (matched.size() == 1)
            return Collections.singletonList(matched.iterator().next().getLeft());
        final Map<Integer, Collection<Pair<Long, String>>> groupedByLength = CollectionsUtils.groupBy(matched,
            element -> element.getRight().length());
        final Integer maxLength = Collections.max(groupedByLength.keySet());
        // BeanToPropertyValueTransformer reads the bean property left, which is the pair's
        // getLeft(), the device id.
        return groupedByLength.get(maxLength).stream().map(n ->
            (Long) new BeanToPropertyValueTransformer("left").transform(n)).collect(Collectors.toList());
    }

    private List<Long> getDevicesWithSameEndingsForApplePush(String pin) {
        // pin holds the source address, and it is compared with APN_TOKEN for exact equality, not
        // by its ending.
        final NativeQuery query = getSession().createNativeQuery(QUERY_MATCHING_APPLE_PUSH_DEVICES_BY_TOKEN);
        query.setParameter("token", pin);
        query.addScalar("dvc_id", StandardBasicTypes.LONG);
        return HibernateCastUtil.list(query);
    }


    public MessagePanelRecipientDAO getMessagePanelRecipientDAO() {
        return messagePanelRecipientDAO;
    }

    public void setMessagePanelRecipientDAO(MessagePanelRecipientDAO messagePanelRecipientDAO) {
        // Used by deleteDevice to remove panel recipient rows by device id.
        this.messagePanelRecipientDAO = messagePanelRecipientDAO;
    }

    @Override
    public boolean isVoiceIVRDevice(Long deviceId) {
        // The device must exist: a missing id makes getDevice return null, and the getType call
        // then throws NullPointerException.
        return getDevice(deviceId.longValue()).getType() == DeviceType.VOICE_IVR;
    }

    @Override
    public List<Long> getActiveDeviceIdsByDescriptionInOrg(String descrion, long orgId) {
        // Exact description match among active devices of the org; DeviceStatus.ACTIVE is bound as
        // its name string.
        String hql = "select d.id from com.mitebex.apex.model.DeviceImpl as d where d.description = :description and d.organization.id = :orgId and d.status = :status";
        return (List<Long>) findBy(hql, "description", descrion, "orgId", orgId, "status", DeviceStatus.ACTIVE.name());
    }

    // address is matched ignoring case.
    @Override
    public List<Long> getActiveDeviceIdsByEmailAddress(String address, long orgId) {
        // Wildcards in address are escaped, so the ILIKE pattern matches only the whole address.
        // Only active devices of the org are returned.
        String sql = "SELECT d.dvc_id FROM email_dvc_dtl e JOIN dvc d ON e.dvc_id = d.dvc_id JOIN recipients r on r.recipient_id = d.dvc_id WHERE e.address ILIKE :address escape '\\' AND r.org_id = :orgId and d.status = :status ";
        Query q = getSession().createNativeQuery(sql).addScalar("dvc_id", StandardBasicTypes.LONG).setParameter("address", HibernateQueryUtil.escapeDBWildcardCharacters(address)).setParameter("orgId", orgId).setParameter("status", DeviceStatus.ACTIVE.name());
        return HibernateCastUtil.list(q);
    }

    @Override
    public void invalidateDevicesWithDescription(String descrion) {
        // Affects every device with that description in all organizations, deleted or not. It sets
        // them inactive with an invalid test status and records the logged-in user in web_updated.
        String sql = "UPDATE dvc SET status = :status, test_status = :testStatus, web_updated = :webUpdated WHERE descrion = :descrion";
        final NativeQuery query = getSession().createNativeQuery(sql);
        query.setParameter("status", DeviceStatus.INACTIVE.name());
        query.setParameter("testStatus", DeviceTestStatus.INVALID.name());
        query.setParameter("descrion", descrion);
        query.setParameter("webUpdated", loggedInUserRegistry.getLoggedInUserId(), StandardBasicTypes.LONG);
        query.executeUpdate();
    }

    // Same as invalidateDevicesWithDescription, but matching the email address ignoring case
    // across all organizations.
    @Override
    public void invalidateDevicesWithEmailAddress(String address) {
        // UPDATE ... FROM joins the email detail table, which is PostgreSQL syntax. The escaped
        // pattern matches only the whole address, and deleted devices are updated too.
        String sql = "UPDATE dvc d SET status = :status, test_status = :testStatus, web_updated = :webUpdated FROM email_dvc_dtl e WHERE e.dvc_id = d.dvc_id and e.address ILIKE :address escape '\\'";
        final NativeQuery query = getSession().createNativeQuery(sql);
        query.setParameter("status", DeviceStatus.INACTIVE.name());
        query.setParameter("testStatus", DeviceTestStatus.INVALID.name());
        query.setParameter("address", HibernateQueryUtil.escapeDBWildcardCharacters(address));
        query.setParameter("webUpdated", loggedInUserRegistry.getLoggedInUserId(), StandardBasicTypes.LONG);
        query.executeUpdate();
    }

    @Override
    public List<Long> getDeviceIdsInEvent(long eventId) {
        // Returns distinct device ids from live_ntfn rows whose ntfn row has ev_id equal to
        // eventId.
        String sql = "SELECT DISTINCT ln.dvc_id FROM live_ntfn ln  INNER JOIN ntfn n ON n.ntfn_id = ln.ntfn_id WHERE n.ev_id = :eventId";
        final NativeQuery query = getSession().createNativeQuery(sql);
        query.addScalar("dvc_id", StandardBasicTypes.LONG);
        query.setParameter("eventId", eventId);
        return HibernateCastUtil.list(query);
    }

    @Override
    public Collection<Long> getMatchingVoiceDeviceIdsInOrg(Device device, long orgId) {
        // Dispatches on device type: VOICE devices search VOC_DVC_DTL and VOICE_IVR devices search
        // VOICE_IVR_DVC_DTL. A null device, any other type or a missing phone number gives an
        // empty list.
        if (isValidVoiceDevice(device)) {
            return getMatchingVoiceDeviceIdsInOrg((VoiceDevice) device, orgId);
        } else if (isValidVoiceIVRDevice(device)) {
            return getMatchingVoiceIVRDeviceIdsInOrg((VoiceIVRDevice) device, orgId);
        } else {
            return Collections.emptyList();
        }

    }

    @Override
    public void invalidateAllMatchingVoiceDevicesInSystem(Device device) {
        // Uses the same dispatch as getMatchingVoiceDeviceIdsInOrg; any other device leaves the
        // data unchanged.
        if (isValidVoiceDevice(device)) {
            invalidateAllMatchingVoiceDevices((VoiceDevice) device);
        } else if (isValidVoiceIVRDevice(device)) {
            invalidateAllMatchingVoiceIVRDevices((VoiceIVRDevice) device);
        }
    }

    private Collection<Long> getMatchingVoiceDeviceIdsInOrg(VoiceDevice voiceDevice, long orgId) {
        // The extension clause is appended before String.format fills in the table name; it
        // contains no % sign, so formatting leaves it unchanged. Only active, undeleted devices of
        // orgId match, including the given device itself when it is active there.
        boolean hasExtention = voiceDevice.getPhoneNumber().getExtension() != null;
        String sql = QUERY_VOICE_DEVICE_ID_BY_MATCHING_NUMBER + (hasExtention ? CLAUSE_HAS_EXTENSION : CLAUSE_NO_EXTENSION);
        final NativeQuery query = getSession().createNativeQuery(String.format(sql, "VOC_DVC_DTL"));
        query.setParameter("orgId", orgId);
        query.setParameter("status", DeviceStatus.ACTIVE.name());
        query.setParameter("countryCode", voiceDevice.getPhoneNumber().getCountryCode());
        // Built the same way the query normalises stored numbers, so both sides compare the area
        // code followed by digits only.
        query.setParameter("phoneNumber", getPhoneNumberString(voiceDevice.getPhoneNumber()));
        if (hasExtention) {
            query.setParameter("extension", voiceDevice.getPhoneNumber().getExtension());
        }
        return getDeviceIdsFromListQuery(query);
    }

    private Collection<Long> getMatchingVoiceIVRDeviceIdsInOrg(VoiceIVRDevice voiceDevice, long orgId) {
        boolean hasExtention = voiceDevice.getPhoneNumber().getExtension() != null;
        // Mirrors the voice variant and differs only in the detail table.
        String sql = QUERY_VOICE_DEVICE_ID_BY_MATCHING_NUMBER + (hasExtention ? CLAUSE_HAS_EXTENSION : CLAUSE_NO_EXTENSION);
        final NativeQuery query = getSession().createNativeQuery(String.format(sql, "VOICE_IVR_DVC_DTL"));
        query.setParameter("orgId", orgId);
        query.setParameter("status", DeviceStatus.ACTIVE.name());
        query.setParameter("countryCode", voiceDevice.getPhoneNumber().getCountryCode());
        query.setParameter("phoneNumber", getPhoneNumberString(voiceDevice.getPhoneNumber()));
        if (hasExtention) {
            query.setParameter("extension", voiceDevice.getPhoneNumber().getExtension());
        }
        return getDeviceIdsFromListQuery(query);
    }

    @Override
    public List<Device> getDevicesByIds(Collection<Long> deviceIds) {
        // Null or empty input returns an immutable empty list without running a query. The
        // in-clause and its parameters are both built under the name ids, so the clause and the
        // binding must use the same name.
        if (deviceIds == null || deviceIds.isEmpty()) {
            return Collections.emptyList();
        } else {
            HibernateQueryUtil queryUtil = new HibernateQueryUtil();
            String queryStr = QUERY_ALL_DEVICES + queryUtil.buildInClause("where", "id", "ids", deviceIds);
            Query devicesQuery = getSession().createQuery(queryStr);
            queryUtil.setInClauseParameters(devicesQuery, "ids", deviceIds);
            return HibernateCastUtil.list(devicesQuery);
        }
    }

    private Collection<Long> getDeviceIdsFromListQuery(NativeQuery query) {
        // These native queries declare no scalar type, so each value is read as a Number and
        // widened to long.
        return HibernateCastUtil.<Number>list(query).stream().map(Number::longValue).collect(Collectors.toList());
    }

    private void invalidateAllMatchingVoiceDevices(VoiceDevice voiceDevice) {
        boolean hasExtension = voiceDevice.getPhoneNumber().getExtension() != null;
        // The format arguments follow the template order: the table name first, then the extension
        // clause. Matching devices in every organization are affected.
        String sql = String.format(QUERY_INVALIDATE_MATCHING_VOICE_DEVICES, "VOC_DVC_DTL", hasExtension ? CLAUSE_HAS_EXTENSION : CLAUSE_NO_EXTENSION);
        final NativeQuery query = getSession().createNativeQuery(sql);
        query.setParameter("status", DeviceStatus.INACTIVE.name());
        query.setParameter("testStatus", DeviceTestStatus.INVALID.name());
        query.setParameter("countryCode", voiceDevice.getPhoneNumber().getCountryCode());
        query.setParameter("phoneNumber", getPhoneNumberString(voiceDevice.getPhoneNumber()));
        query.setParameter("webUpdated", loggedInUserRegistry.getLoggedInUserId(), StandardBasicTypes.LONG);
        if (hasExtension) {
            query.setParameter("extension", voiceDevice.getPhoneNumber().getExtension());
        }
        query.executeUpdate();
    }

    private void invalidateAllMatchingVoiceIVRDevices(VoiceIVRDevice voiceIVRDevice) {
        boolean hasExtention = voiceIVRDevice.getPhoneNumber().getExtension() != null;
        // Same as invalidateAllMatchingVoiceDevices, using the IVR detail table.
        String sql = String.format(QUERY_INVALIDATE_MATCHING_VOICE_DEVICES, "VOICE_IVR_DVC_DTL", hasExtention ? CLAUSE_HAS_EXTENSION : CLAUSE_NO_EXTENSION);
        final NativeQuery query = getSession().createNativeQuery(sql);
        query.setParameter("status", DeviceStatus.INACTIVE.name());
        query.setParameter("testStatus", DeviceTestStatus.INVALID.name());
        query.setParameter("countryCode", voiceIVRDevice.getPhoneNumber().getCountryCode());
        query.setParameter("phoneNumber", getPhoneNumberString(voiceIVRDevice.getPhoneNumber()));
        query.setParameter("webUpdated", loggedInUserRegistry.getLoggedInUserId(), StandardBasicTypes.LONG);
        if (hasExtention) {
            query.setParameter("extension", voiceIVRDevice.getPhoneNumber().getExtension());
        }
        query.executeUpdate();
    }

    @Override
    public Map<DeviceType, List<String>> getDeviceTypeMap(long orgId) {
        // Rows come out grouped by dvc_type and then sorted by lower-cased name;
        // generateDeviceTypeMap relies on the grouping by type.
        String sql = "SELECT dvc_type, name FROM org_dvc_names WHERE org_id = :orgId ORDER BY dvc_type, name_lower";
        final NativeQuery query = getSession().createNativeQuery(sql);
        query.addScalar("dvc_type");
        query.addScalar("name");
        query.setParameter("orgId", orgId);
        List<Object[]> result = HibernateCastUtil.list(query);
        return generateDeviceTypeMap(result);
    }

    @Override
    public Map<DeviceType, List<String>> getProviderMap(long orgId) {
        // Lists only live, non-system providers of the org that have at least one row in
        // org_svc_prov_prots. They are ordered by type for generateDeviceTypeMap.
        String sql = "SELECT dvc_type, name" +
            " FROM org_svc_provs osp" +
            " WHERE org_id = :orgId " +
            "  AND deleted_id = -1 " +
            "  AND system_use = 'N' " +
            " AND EXISTS(SELECT 1 FROM org_svc_prov_prots ip WHERE ip.org_svc_prov_id = osp.org_svc_prov_id)" +
            " ORDER BY dvc_type, name";
        final NativeQuery query = getSession().createNativeQuery(sql);
        query.addScalar("dvc_type");
        query.addScalar("name");
        query.setParameter("orgId", orgId);
        List<Object[]> result = HibernateCastUtil.list(query);
        return generateDeviceTypeMap(result);
    }

    @Override
    public void saveDevices(long personId, List<Device> devices) {
        // Each device goes through saveOrUpdateDevice, in list order.
        for (Device device : devices) {
            saveOrUpdateDevice(device);
        }
    }

    private Map<DeviceType, List<String>> generateDeviceTypeMap(List<Object[]> result) {
        // Rows must arrive grouped by type, because the else branch appends to deviceNameList, the
        // most recently created list, not a list looked up for that type. Rows (EMAIL,a),
        // (EMAIL,b), (SMS,c) give EMAIL→[a, b] and SMS→[c]. A type string that is not a DeviceType
        // name throws IllegalArgumentException.
        Map<DeviceType, List<String>> deviceTypeMap = new HashMap<DeviceType, List<String>>();
        List<String> deviceNameList = new ArrayList<String>();
        for (Object[] row : result) {
            DeviceType deviceType = DeviceType.valueOf(row[0].toString());
            String deviceName = row[1].toString();
            if (deviceTypeMap.get(deviceType) == null) {
                deviceNameList = new ArrayList<String>();
                deviceNameList.add(deviceName);
                deviceTypeMap.put(deviceType, deviceNameList);
            } else {
                deviceNameList.add(deviceName);
            }
        }
        return deviceTypeMap;
    }

    private String getPhoneNumberString(PhoneNumber number) {
        // Mirrors the SQL normalisation: the area code goes through NullUtil.nullCleanString and
        // is followed by the number with every non-digit removed. The number itself must be
        // non-null.
        return NullUtil.nullCleanString(number.getAreaCode()) + number.getNumber().replaceAll("[^0-9]", "");
    }

    private boolean isValidVoiceDevice(Device device) {
        // The type is checked before the cast, so only VOICE devices are cast; a device without a
        // phone number is rejected.
        return device != null && DeviceType.VOICE.equals(device.getType()) && ((VoiceDevice) device).getPhoneNumber() != null;
    }

    private boolean isValidVoiceIVRDevice(Device device) {
        return device != null && DeviceType.VOICE_IVR.equals(device.getType()) && ((VoiceIVRDevice) device).getPhoneNumber() != null;
    }

    @Override
    @SuppressWarnings({"NumericCastThatLosesPrecision"})
    public boolean checkIfServiceProviderDeviceTypeConflicts(Long serviceProviderId, DeviceType deviceType) {
        final Query q = getSession().createQuery(CHECK_SERVICE_PROVIDER_DEVICE_TYPE_CONFLICTS);
        q.setParameter("providerId", serviceProviderId);
        q.setParameter("deviceType", deviceType);
        Long result = (Long) q.uniqueResult();
        return result > 0;
    }

}
