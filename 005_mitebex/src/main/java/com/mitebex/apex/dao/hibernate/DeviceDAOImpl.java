/*
 * Reads and writes devices, their standard and organization-specific names, device types and
 * service providers through Hibernate, using HQL held in constants, the Hibernate template and the
 * current session. Most single-entity lookups return the first match or null, and many collection
 * results are wrapped in a TreeSet so callers get them in the elements' natural order. Deleting a
 * device first detaches it from subscriptions, team templates and scenarios through the injected
 * DAOs, then flags it deleted instead of removing the row. The paged search builds one query with
 * TelviRoQueryBuilder from search criteria, administrator-role scoping, permission roles and a
 * session filter that excludes ids. It runs a count query and a page query with identical
 * parameter bindings and returns the outcome in the inner DevicesPageImpl.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;

/**
 * Hibernate implementation of the Device Data Access Object.
 * @see com.mitebex.apex.dao.DeviceDAO
 */
public class DeviceDAOImpl extends RecipientSearchDAOImpl implements DeviceDAO {

    /**
     * Per-class logger, used mostly to build exception messages through logString and, in
     * getDeviceTypeById, to record an error.
     */
    private LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * Base HQL that the test-status query extends, using the alias device.
     */
    private static final String QUERY_ALL_DEVICES = "from com.mitebex.apex.model.DeviceImpl as device ";

    /**
     * Bound positionally: the owner entity first, then the test status's getName() value, as
     * getDevicesByTestStatus supplies them.
     */
    private static final String QUERY_DEVICE_BY_TEST_STATUS = QUERY_ALL_DEVICES +
            " where device.owner = ? and device.testStatus = ? ";

    /**
     * Counts every device whose owner is the bound person; getDeviceCount maps a null result to 0.
     */
    private static final String QUERY_DEVICE_COUNT_FOR_PERSON =
            "select count(d) from com.mitebex.apex.model.DeviceImpl d where d.owner = ?";

    // Device Name HQL:
    private static final String QUERY_ALL_STANDARD_DEVICE_NAMES =
            "from com.mitebex.apex.model.devices.StandardDeviceName sdn";
    /**
     * The single marker is bound to the device type's name() string, not to the DeviceType object.
     */
    private static final String QUERY_STANDARD_DEVICE_NAMES_BY_DEVICE_TYPE = QUERY_ALL_STANDARD_DEVICE_NAMES +
            " where sdn.type = ?";

    /**
     * Positional parameters: the organization entity at index 0 and the device type's name() at
     * index 1.
     */
    private static final String QUERY_SERVICE_PROVIDERS_FOR_DEVICE_TYPE = 
        "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider sp" +
        " where sp.organization = ? and sp.deviceType = ?";

    /**
     * Get a device by organization, device type and externalKey.
     *
     * @param orgId Organization identifier
     * @param deviceType Desired device type
     * @param externalKey Desired device shared key
     * @return The device
     */
    private static final String QUERY_DEVICE_BY_EXTERNAL_KEY =
            " select device" +
            "    from com.mitebex.apex.model.DeviceImpl as device" +
            "       ,com.mitebex.apex.model.location.Organization org" +
            "  where device.organization = org" +
            "    and org.id = ?" +
            "    and device.type = ?" +
            "    and device.externalKey = ?";

    /**
     * Get a device belonging to a user, in an organization, by name
     * and type.
     *
     * @param orgId Organization identifier
     * @param deviceType Desired device type
     * @param deviceName Desired device name (not targetName!)
     * @param owner Desired device owner
     * @return The device
     */
    private static final String QUERY_DEVICE_BY_ORG_DVCTYPE_DVCNAME_OWNER =
            " select device" +
            "    from com.mitebex.apex.model.DeviceImpl as device " +
            "left join device.deviceName as deviceName" +
            "       ,com.mitebex.apex.model.location.Organization org" +
            "  where device.organization = org" +
            "    and org.id = ?" +
            "    and device.type = ?" +
            "    and deviceName.name = ?" +
            "    and device.owner = ?";

    /**
     * Obtain all IDs of devices in an organization, by device type name.
     */
    private static final String QUERY_DEVICE_ID_BY_TYPE =
            " select device.id" +
            "    from com.mitebex.apex.model.DeviceImpl as device" +
            "       ,com.mitebex.apex.model.location.Organization org" +
            "  where device.organization = org" +
            "    and org.id = :orgId" +
            "    and device.type = :type";

    /**
     * Counts other devices in the same organization with this name whose owner has the given
     * external key. The id inequality leaves out the device being edited, so saving it with its
     * current name is not reported as a clash.
     */
    private static final String CHECK_DN_IDENT_OWNER_BY_KEY =
    			" select count(device) " + 
    			"  from com.mitebex.apex.model.DeviceImpl as device " + 
    			" where device.deviceName.name = :deviceName and " +
                "       device.id != :deviceId and " +
                "       :ownerExternalKey = device.owner.externalKey and " +
                "       :orgId = device.organization.id";

    /**
     * Fallback for owners with no external key, matched instead by owner target name;
     * checkIfDeviceNameIsTaken runs it only when the key-based count is zero.
     */
    private static final String CHECK_DN_IDENT_OWNER_BY_TARGET =
    			" select count(device) " +
                "  from com.mitebex.apex.model.DeviceImpl as device " +
                " where device.deviceName.name = :deviceName and " +
                "       device.id != :deviceId and " +
                "       device.owner.externalKey is null and " +
                "       :ownerTargetname = device.owner.targetName and " +
                "       :orgId = device.organization.id";	

    // Use this query to check if device type is in use by device
    private static final String CHECK_DEVICE_TYPE_IN_USE =
        " select count(device) " + 
        "   from com.mitebex.apex.model.DeviceImpl as device " +
        "  where device.organization.id = ? and" +
        "       device.type = ?";		
    
    /**
     * Collaborators set through the setters below: organizationDao resolves organizations by id,
     * and the other three detach a device from subscriptions, team templates and scenarios during
     * deleteDevice.
     */
    private OrganizationDAO organizationDao;
    private SubscriptionDAO subscriptionDAO;
    private TeamTemplateDAO teamTemplateDAO;
    private ScenarioDAO scenarioDAO;

    /**
     * {@inheritDoc}
     */
    public SortedSet<StandardDeviceName> getStandardDeviceNameList(final DeviceType deviceType) {

        // A null type is rejected up front because the query needs deviceType.name().
        if (deviceType == null) {
            throw new TelviRoInvalidArgumentException(
                    "Cannot query for Device Names using a NULL Device Type");
        }

        Collection<StandardDeviceName> results = getHibernateTemplate().find(QUERY_STANDARD_DEVICE_NAMES_BY_DEVICE_TYPE,
                deviceType.name());

        // The TreeSet orders the names naturally and keeps only one of any names that compare as
        // equal.
        return new TreeSet<StandardDeviceName>(results);
    }

    public StandardDeviceName getStandardDeviceNameById(final long deviceNameId) {
        StringBuffer hql = new StringBuffer();
        hql.append("from com.mitebex.apex.model.devices.StandardDeviceName sdn where sdn.id = ?");
        List<StandardDeviceName> result = getHibernateTemplate().find(hql.toString(), deviceNameId);
        // Returns the first match for the id, or null when the query finds nothing.
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }


    /**
     * {@inheritDoc}
     */
    public Collection<StandardDeviceName> getAllStandardDeviceNames() {
        return getHibernateTemplate().find(QUERY_ALL_STANDARD_DEVICE_NAMES);
    }

    /**
     * {@inheritDoc} 
     */
    public Collection<Long> getAllDeviceIDsInOrgByType(long orgId, DeviceType type) {
        // Uses named parameters and binds the type through toString(); only ids are selected, so
        // no Device entities are loaded.
        Query q = getSession().createQuery(QUERY_DEVICE_ID_BY_TYPE);
        
        q.setParameter("orgId", orgId);
        q.setParameter("type", type.toString());

        return q.list();
    }

    public Collection<UserServiceProvider> getServiceProvidersForDeviceType(
            DeviceType deviceType, Organization organization) {

        // Both arguments are required; either being null produces the same invalid-device-type
        // error.
        if (deviceType == null || organization == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy()
                    .logString(LogMessages.INVALID_DEVICE_TYPE));
        }

        Query query = getSession().createQuery(QUERY_SERVICE_PROVIDERS_FOR_DEVICE_TYPE);
        query.setEntity(0, organization);
        query.setParameter(1, deviceType.name());

        return query.list();
    }

    public ServiceProvider mergeServiceProvider(ServiceProvider unmergedProvider) {
        // merge copies the given provider's state onto a session-attached instance and returns
        // that instance, so callers must use the returned object rather than the argument.
        ServiceProvider provider = (ServiceProvider) getHibernateTemplate().merge(unmergedProvider);
        return provider;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<DeviceName> getOrgDeviceNameList(final Organization org) {
        
        // With a null organization the query is skipped and an empty sorted set is returned.
        List<DeviceName> result = new LinkedList<DeviceName>();
        
        if (org != null) {
            StringBuffer hql = new StringBuffer();
            hql.append("from com.mitebex.apex.model.devices.OrgDeviceName as dn where dn.organization = ?");

            result = getHibernateTemplate().find(hql.toString(), org);
        }

        return new TreeSet<DeviceName>(result);
    }

    /**
     * {@inheritDoc}
     */
    public OrgDeviceName mergeOrgDeviceName(OrgDeviceName unmergedName) {
        // As with providers, the returned merged instance is the one attached to the session.
        OrgDeviceName name = (OrgDeviceName) getHibernateTemplate().merge(unmergedName);
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<DeviceName> getOrgDeviceNameList(final String deviceTypeId, final String orgId) {
        // Starts as an empty TreeSet so that a missing id yields an empty sorted result.
        Collection<DeviceName> result = new TreeSet<DeviceName>();

        if (deviceTypeId != null && orgId != null) {
            // orgId must be a decimal long; anything else makes parseLong throw
            // NumberFormatException before any lookup.
            long id = Long.parseLong(orgId);

            // An unknown type id gives null here, and the overload below then returns an empty set
            // without querying.
            DeviceType deviceType = getDeviceTypeById(deviceTypeId);
            Organization org = getOrganizationDao().getOrganizationById(id);
            result = getOrgDeviceNameList(deviceType, org);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<DeviceName> getOrgDeviceNameList(final DeviceType deviceType, final Organization org) {
        List<DeviceName> result = new LinkedList<DeviceName>();

        // The organization and the type are both bound as entities, in that order, to match the
        // two positional markers.
        if (deviceType != null && org != null) {
            StringBuffer hql = new StringBuffer();
            ArrayList<Object> paramList = new ArrayList<Object>();
            paramList.add(org);
            paramList.add(deviceType);
            hql.append("from com.mitebex.apex.model.devices.OrgDeviceName as dn where dn. organization = ? and dn.type = ?");

            result = getHibernateTemplate().find(hql.toString(), paramList.toArray());
        }
        return new TreeSet<DeviceName>(result);
    }

    /**
     * {@inheritDoc}
     */
    public OrgDeviceName addDeviceNameForOrganization(final StandardDeviceName stdDeviceName, final Organization org) {
        OrgDeviceName orgDeviceName = null;
        
        // A new OrgDeviceName is built only when the organization lacks a name with this text;
        // otherwise orgDeviceName stays null.
        if (!this.deviceNameExistsForOrg(stdDeviceName.getName(), org)) {
            orgDeviceName = new OrgDeviceName(stdDeviceName, org);
        }
        // saveOrUpdateOrgDeviceName ignores null, so when the name already exists nothing is saved
        // and the method returns null.
        this.saveOrUpdateOrgDeviceName(orgDeviceName);
        return orgDeviceName;
    }

    /**
     * {@inheritDoc}
     */
    public void addDeviceNameForOrgnization(final List<DeviceName> deviceNameList, final Organization org) {

        // Only StandardDeviceName entries are copied to the organization; other DeviceName kinds
        // are skipped, and names the organization already has are skipped inside
        // addDeviceNameForOrganization.
        for (DeviceName deviceName : deviceNameList) {
            if (deviceName instanceof StandardDeviceName) {
                this.addDeviceNameForOrganization((StandardDeviceName) deviceName, org);
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    public boolean deviceNameExistsForOrg(final String deviceName, final Organization org) {
        // Matches on organization and exact name; one or more matching rows give true.
        StringBuffer hsql = new StringBuffer();
        hsql.append("from com.mitebex.apex.model.devices.OrgDeviceName as dn where dn.organization = ? and dn.name = ?");
        ArrayList<Object> paramList = new ArrayList<Object>();

        paramList.add(org);
        paramList.add(deviceName);

        List<OrgDeviceName> orgDeviceNameList = getHibernateTemplate().find(hsql.toString(), paramList.toArray());

        if (orgDeviceNameList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void saveOrUpdateOrgDeviceName(final OrgDeviceName orgDeviceName) {
        // Null is ignored; a non-null name is passed to save, whereas standard names below go
        // through saveOrUpdate.
        if (orgDeviceName != null) {
            getHibernateTemplate().save(orgDeviceName);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void saveStandardDeviceName(final StandardDeviceName stdDeviceName) {
        if (stdDeviceName != null) {
            getHibernateTemplate().saveOrUpdate(stdDeviceName);
        }
    }

    /** 
     * {@inheritDoc}
     */
    public Device getDevice(final long deviceId) {
        Device result = null;
        StringBuffer hql = new StringBuffer();
        // Returns the first device with this id, or null when none is found.
        hql.append("from com.mitebex.apex.model.DeviceImpl as d where d.id = ?");
        List list = getHibernateTemplate().find(hql.toString(), deviceId);

        if (list.size() > 0) {
            result = (DeviceImpl) list.get(0);
        }
        return result;
    }

    /** 
     * {@inheritDoc} 
     */
    public Device getDeviceInOrg(long deviceId, long orgId) {
        Device result = null;
        StringBuffer hql = new StringBuffer();
        // The extra organization condition makes a device id from another organization return
        // null.
        hql.append("from com.mitebex.apex.model.DeviceImpl as d where d.id = ? and d.organization.id = ?");
        
        // Execute the query.
        List list = getHibernateTemplate().find(hql.toString(), new Object[] { new Long(deviceId), new Long(orgId) });

        if (list.size() > 0) {
            result = (DeviceImpl) list.get(0);
        }
        return result;
    }

    /** 
     * {@inheritDoc}
     */
    public Device getDevice(long orgId, DeviceType deviceType, String externalKey) {

        // Values follow the order of the markers: organization id, device type, external key. If
        // several devices match, the first row returned is used.
        List<Device> found = getHibernateTemplate().find(QUERY_DEVICE_BY_EXTERNAL_KEY,
                new Object[] { new Long(orgId), deviceType, externalKey });
        if (found.isEmpty()) {
            return null;
        } else {
            return found.get(0);
        }
    }

    /** 
     * {@inheritDoc}
     */
    public Device getDevice(long orgId, DeviceType deviceType, String deviceName, Person owner) {

        // The name is compared with the name field of the left-joined device name, and the owner
        // is bound as an entity; the first match wins.
        List<Device> found = getHibernateTemplate().find(QUERY_DEVICE_BY_ORG_DVCTYPE_DVCNAME_OWNER,
                new Object[] { new Long(orgId), deviceType, deviceName, owner });
        if (found.isEmpty()) {
            return null;
        } else {
            return found.get(0);
        }

    }
    
    /** 
     * {@inheritDoc}
     */
    public Device mergeDevice(Device unmergedDevice) {
        Device device = (Device) getHibernateTemplate().merge(unmergedDevice);
        return device;
    }

    /** 
     * {@inheritDoc} 
     */
    @SuppressWarnings("unchecked")
    public Collection<Device> getDevices(Collection<String> deviceIdStrings) {
        Collection<Device> result = new ArrayList<Device>();
        Collection<Long> deviceIds = new ArrayList<Long>();

        // Convert collection of deviceId strings to Longs
        for (String idStr : deviceIdStrings) {
            // Each string must parse as a long, or NumberFormatException stops the call before any
            // query runs.
            deviceIds.add(Long.parseLong(idStr));
        }

        // An empty id list skips the query, so no empty IN list is sent and an empty collection
        // comes back.
        if (deviceIds.size() > 0) {
            result.addAll(getCurrentSession().createQuery("from com.mitebex.apex.model.DeviceImpl where id in (:ids)").setParameterList(
                    "ids", deviceIds).list());
        }
        return result;
    }

    /** 
     * {@inheritDoc}
     */
    public SortedSet<Device> getDevicesByTestStatus(final Person owner, final DeviceTestStatus testStatus) {
        // Both arguments are required; either being null throws with the invalid-owner message.
        if (owner != null && testStatus != null) {
            Object[] values = new Object[2];
            values[0] = owner;
            values[1] = testStatus.getName();
            return new TreeSet<Device>(getHibernateTemplate().find(QUERY_DEVICE_BY_TEST_STATUS, values));
        } else {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_DEVICE_OWNER));
        }
    }

    /** 
     * {@inheritDoc} 
     */
    public void saveOrUpdateDevice(final Device device) {
        // A null device is rejected with the save-or-update exception rather than passed to
        // Hibernate.
        if (device == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_DEVICE));
        }
        getHibernateTemplate().saveOrUpdate(device);
    }

    /** 
     * {@inheritDoc}
     */
    public void deleteDevice(final Device device) {

        if (device == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_REMOVE_DEVICE));
        }
        
        // Detaching runs before the device is flagged, so no subscription, team template or
        // scenario still lists it once it is marked deleted.
        getSubscriptionDAO().removeRecipientFromSubscriptions(device);
        getTeamTemplateDAO().removeRecipientFromTeamTemplates(device);
        getScenarioDAO().removeRecipientFromScenario(device);

        // The device's timeframe is the only associated object deleted outright here.
        if (device.getDeviceTimeframe() != null) {
            getHibernateTemplate().delete(device.getDeviceTimeframe());
        }
        
        // Soft delete: the row is kept, its deleted flag set, and the device saved again.
        device.setIsDeleted(true);
        getHibernateTemplate().saveOrUpdate(device);
    }

    /** 
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public DeviceType getDeviceType(String deviceTypeString) {

        // Lookup by exact type name; unlike getDeviceTypeById, finding nothing throws
        // TelviRoNotFoundException instead of returning null.
        List found = getHibernateTemplate().find(
                "from com.mitebex.apex.model.devices.DeviceType as devtype where devtype.name = ?",
                deviceTypeString);
        if (found == null || found.size() < 1) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_DEVICE_TYPE_STR, deviceTypeString));
        } else {
            return (DeviceType) found.get(0);
        }
    }

    /** 
     * {@inheritDoc} 
     */
    public DeviceType getDeviceTypeById(String deviceTypeId) {
        DeviceType result = null;
        // A null id logs an error and returns null, a non-numeric id throws NumberFormatException,
        // and an unknown id returns null.
        if (deviceTypeId != null) {
            long deviceId = Long.parseLong(deviceTypeId);            
            StringBuffer hsql = new StringBuffer();
            hsql.append("from com.mitebex.apex.model.devices.DeviceType as dt where dt.id = ?");
            List<DeviceType> deviceTypeList = getHibernateTemplate().find(hsql.toString(), deviceId);
            if (deviceTypeList.size() > 0) {
                result = deviceTypeList.get(0);
            }
        } else {
            getLogProxy().logError(LogMessages.INVALID_DEVICE_TYPE_ID, deviceTypeId);
        }
        return result;
    }

    /** 
     * {@inheritDoc}
     */
    public SortedSet<Device> filterDevices(final Organization org, final SearchCriteria criteria) {

        // A null organization throws TelviRoCouldNotSaveOrUpdateException before any query is
        // built.
        if (org == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }

        Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
        HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();

        hibernateQueryUtil.setEntityClass(DeviceImpl.class);
        hibernateQueryUtil.setHibernateSession(currentSession);

        // The organization equality is added first and compared case-sensitively; the caller's
        // criteria are ANDed after it only when they hold at least one criterion.
        SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
        orgCriterion.setSearchFieldName("organization");

        orgCriterion.setOperator(SearchType.EQUALS);
        orgCriterion.setIsCaseInsensitive(false);
        orgCriterion.setValue(org);

        hibernateQueryUtil.and(orgCriterion);

        if (criteria != null && criteria.hasCriterion()) {
            hibernateQueryUtil.and(criteria);
        }

        List<Device> tempList = hibernateQueryUtil.list();

        // Results are returned sorted by Device's natural order.
        return new TreeSet<Device>(tempList);

    }

    public OrganizationDAO getOrganizationDao() {
        return organizationDao;
    }

    public void setOrganizationDao(final OrganizationDAO organizationDao) {
        this.organizationDao = organizationDao;
    }

    /** 
     * {@inheritDoc}
     */
    public int getDeviceCount(final Person person) {

        Query query = getSession().createQuery(QUERY_DEVICE_COUNT_FOR_PERSON);
        query.setParameter(0, person);

        // The count arrives as a Long; null becomes 0, and intValue narrows it to an int.
        Long result = (Long) query.uniqueResult();
        if (result == null) {
            return 0;
        }
        return result.intValue();
    }

    /**
     * Helper method to construct a query for the purpose of getting devices. This will take in all kinds of parameters
     * that will be converted into a query to get the applicable list of devices.
     * @param org The containing organization
     * @param criteria Criteria specifying standard fields to filter against
     * @param memberOfGroupCriteria Criteria specifying groups to filter against
     * @param deviceCriteria Criteria specifying Device-specific fields to filter against
     * @return TelviRoQueryBuilder for the specified parameters.
     */
    @SuppressWarnings("unchecked")
    protected TelviRoQueryBuilder getTelviRoQueryUtil(Organization org,
            SearchCriteria criteria, SearchCriteria memberOfGroupCriteria,
            SearchCriteria deviceCriteria) {
        // Preconditions: org must be non-null, and criteria must be non-null because hasCriterion
        // is called on it unchecked, while group and device criteria may be null.
        if (org == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }
        
        final String personAlias = "person";

        Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();

        SearchCriterion orgCriterion =  new BasicSearchCriterionImpl();
        orgCriterion.setSearchFieldName("organization");
        orgCriterion.setOperator(SearchType.EQUALS);
        orgCriterion.setValue(org);
        
        // The query is rooted at the entity name device with the owner left-joined under the alias
        // person, which the criteria and the extra clauses in getPageOfDevices refer to.
        TelviRoQueryBuilder telviRoQueryUtil = new TelviRoQueryBuilder();
        telviRoQueryUtil.setEntityName("device");
        telviRoQueryUtil.setUseAlias(false);
        telviRoQueryUtil.setJoin("left join device.owner as " + personAlias);
        telviRoQueryUtil.setEntityClass(DeviceImpl.class);
        telviRoQueryUtil.setHibernateSession(currentSession);

        // Organization, standard and group criteria are added with the person alias; device
        // criteria further down are added without it.
        telviRoQueryUtil.and(orgCriterion, personAlias);

        if (criteria.hasCriterion()) {
            telviRoQueryUtil.and(criteria, personAlias);
        }
        
        if ((memberOfGroupCriteria != null) && (memberOfGroupCriteria.hasCriterion())) {
            telviRoQueryUtil.and(memberOfGroupCriteria, personAlias);
        }
        
        if ((deviceCriteria != null) && (deviceCriteria.hasCriterion())) {
            telviRoQueryUtil.and(deviceCriteria);
        }
        return telviRoQueryUtil;
    }
    
    /**
     * {@inheritDoc}
     */
    public DevicesPage getPageOfDevices(final Person targetUser,
                                         final Organization org,
                                         final SearchCriteria criteria,
                                         final SearchCriteria deviceCriteria,
                                         final SearchCriteria customFieldCriteria,
                                         final SearchCriteria memberOfGroupCriteria,
                                         final Collection<String> excludedDeviceIds,
                                        String permission,
                                         final boolean activeOnly,
                                         final DefaultAdministrativeGroupImpl role,
                                         final int pageNumber, 
                                         final int pageSize, 
                                         final Comparator<Group> comparator,
                                         final String sortDirectionLabel) {

        DevicesPageImpl page = new DevicesPageImpl();

        // Zero-based row offset; for example pageNumber 3 with pageSize 20 gives 40, and
        // pageNumber 1 gives 0.
        int firstRecord = (pageNumber - 1) * pageSize;

        TelviRoQueryBuilder telviRoQueryUtil = getTelviRoQueryUtil(org, criteria, memberOfGroupCriteria, deviceCriteria);

        telviRoQueryUtil.setIncludeSelect(true);
        telviRoQueryUtil.setSelectDistinct(true);

        // targetAdminRoles gathers the groups the target user may act on; permissionRoles gathers
        // the passed role plus any groups whose roles carry the requested permission.
        Collection targetAdminRoles = new HashSet(128);
        Collection permissionRoles = new HashSet(128);

        if (role != null) {
            permissionRoles.add(role);
        }

        // Company and super admins skip role scoping; everyone else sees only devices whose owners
        // belong to groups that the user's own groups grant View, Use or Edit Person over.
        if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin()) {
            // user is additive across roles, i.e. union
            final String targetRolesQuery =
                    " select distinct pg.targetAdminGroup" +
                    " from com.mitebex.apex.model.Person person " +
                    "    left join person.administrativeGroups ag" +
                    " left join ag.permissionGrants pg " +
                    " where person = :targetUser" +
                    " and pg.permission.name in ( 'View Person','Use Person','Edit Person')";

            // The result is the union across all of the user's groups, so one granting group is
            // enough.
            targetAdminRoles.addAll(getCurrentSession().createQuery(targetRolesQuery).setParameter("targetUser", targetUser).list());

            // Without supervised persons the clause uses only :targetRoles; otherwise it also
            // admits devices of people the user supervises, which adds a :targetUser parameter
            // that both queries later bind only in that case.
            if (targetUser.getPersonsSupervised().isEmpty()) {
            	telviRoQueryUtil.and(
                    " exists (" +
                    "  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " + 
                    " where ag = any elements(person.administrativeGroups)" +
                    " and ag in (:targetRoles)" +
                    ")");
            }
            else {
            	telviRoQueryUtil.and(
                    " exists (" +
                    "  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " + 
                    " where ag = any elements(person.administrativeGroups)" +
                    " and ag in (:targetRoles)" +
                    ")" +
                    " or " +
                    " exists (" +
                    " from com.mitebex.apex.model.Person as p1 " +
                    " where p1 = :targetUser" +
                    " and person in elements(p1.personsSupervised)" +
                    " )"
                );
            }
        }

        // Applies when no role is passed, or when the role is named "Super Admin" and the user is
        // neither super admin nor support user: it then excludes owners in any group that has the
        // SUPER role and is not a group with the COMPANY role.
        if (role == null || ((!targetUser.isSuperAdmin()) && "Super Admin".equals(role.getName()) && (!targetUser.isSupportUser()))) {
            telviRoQueryUtil.and(
                    " not exists ( " +
                            " select distinct ag" +
                            " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag inner join ag.roles as role " +
                            " where ag in elements(person.administrativeGroups) and role.name = 'SUPER' and " + 
                            " ag not in ( " +
                            " select ag1" +
                            " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1 inner join ag1.roles as role1 " +
                            " where role1.name = 'COMPANY'" +
                            ")" +
                            ")");
        }

        if (permission != null) {
            final String permissionRolesQuery =
                    "select distinct ag" +
                    " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag" +
                    " left join ag.roles as role" +
                    " left join role.permissions as perm" +
                    " where perm.name = :permission";

            // Groups whose roles carry the named permission are added beside the given role.
            permissionRoles.addAll(getCurrentSession().createQuery(permissionRolesQuery).setParameter("permission", permission).list());
        }

        // This id string is added to the excluded ids whether or not the caller passed any.
        String dataSyncUserId = String.valueOf(18);

        if (excludedDeviceIds != null && !excludedDeviceIds.isEmpty()) {
            // The caller's own collection gets the id here and loses it again near the end, so it
            // is changed for the duration of the call; the ids reach the session filter as longs
            // through getLongIds.
            excludedDeviceIds.add(dataSyncUserId);
            getSession().enableFilter("ExcludeRecipientsByIdFilter")
                    .setParameterList("excludedIds", getLongIds(excludedDeviceIds));
        } else{
            Collection<String> systemExcludes = new ArrayList<String>();
            systemExcludes.add(dataSyncUserId);
            getSession().enableFilter("ExcludeRecipientsByIdFilter").setParameterList("excludedIds", getLongIds(systemExcludes));
        }

        // When permissionRoles is non-empty, owners must belong to at least one of those groups.
        if (!permissionRoles.isEmpty()) {
            telviRoQueryUtil.and(
                " exists (" +
                "  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " + 
                " where ag = any elements(person.administrativeGroups)" +
                " and ag in (:permissionRoles)" +
                ")");
        }
        
        if (activeOnly) {
            // The string form of Status.ACTIVE is written straight into the clause.
            telviRoQueryUtil.and("person.status ='" + Status.ACTIVE + "'");
        }

        if (customFieldCriteria != null) {
            String clause = getCustomFieldCriteriaClause(customFieldCriteria);

            if (!StringUtility.isEmptyString(clause)) {
                // When the main criteria exist and are not combined with ALL logic, the
                // custom-field clause is ORed in as one more alternative; otherwise it is ANDed.
                if (criteria.hasCriterion() && (!criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))) {
                    telviRoQueryUtil.or(clause);
                } else {
                    telviRoQueryUtil.and(clause);
                }
            }
        }

        // A non-admin whose groups grant no person permissions gets no query at all; the page
        // stays empty, with total, page count and next page number all 0.
        if (targetUser.isCompanyAdmin() || !targetAdminRoles.isEmpty() || targetUser.isSuperAdmin()) {

            Query countQuery = telviRoQueryUtil.getCountQuery();

            // Bindings mirror the clauses added above: targetRoles for any non-admin, targetUser
            // only when the supervised clause was used, and permissionRoles only when that clause
            // was added. The page query below repeats them exactly.
            if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin()) {
                if (!targetUser.getPersonsSupervised().isEmpty()) {
                	countQuery.setParameter("targetUser", targetUser);
                }

            	countQuery.setParameterList("targetRoles", targetAdminRoles);
            }

            if (!permissionRoles.isEmpty()) {
                countQuery.setParameterList("permissionRoles", permissionRoles);
            }

            Integer size = ((Long) countQuery.uniqueResult()).intValue();

            // For example, a size of 35 and a firstRecord of 40 clamp the offset to 35, so the
            // page comes back empty.
            if (firstRecord > size) {
                // past the number of devices
                firstRecord = size;
            }

            List<String> columnsToOrder = new ArrayList<String>();
            // The sort column is picked by comparator class: the class of DeviceImpl's device-name
            // comparator sorts by deviceName, any other by targetName. Comparator and
            // sortDirectionLabel must be non-null; "REVERSE" sorts descending, and case is
            // ignored.
            if (comparator.getClass().equals(DeviceImpl.getDeviceNameComparator().getClass())) {
                columnsToOrder.add("deviceName");
            } else {
                columnsToOrder.add("targetName");
            }
            boolean order = true;
            boolean ignoreCase = true;
            if (sortDirectionLabel.equals("REVERSE")) {
                order = false;
            }
            telviRoQueryUtil.orderBy(columnsToOrder, order, ignoreCase);

            Query query = telviRoQueryUtil.getQuery();

            if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin()) {
                if (!targetUser.getPersonsSupervised().isEmpty()) {
                	query.setParameter("targetUser", targetUser);
                }

                query.setParameterList("targetRoles", targetAdminRoles);
            }
            
            if (!permissionRoles.isEmpty()) {
                query.setParameterList("permissionRoles", permissionRoles);
            }

            // A pageSize of 0 or less leaves the row count unlimited.
            if (pageSize > 0) {
                query.setMaxResults(pageSize);
            }

            // Offset 0 needs no setting, so the first page runs without setFirstResult.
            if (firstRecord > 0) {
                query.setFirstResult(firstRecord);
            }

            // Each row comes back as an object array whose first element is the device; only that
            // element is kept, in query order.
            final List<Object[]> objects = (List<Object[]>) query.list();
            List<Device> devices = new ArrayList<Device>(objects.size());

            for (final Object[] objArray : objects) {
                devices.add((Device) objArray[0]);
            }

            page.setDevices(devices);

            // For example, 45 devices with pageSize 20 give 45 / 20 = 2, and the remainder 5 adds
            // a page, so 3; with pageSize 0, any results count as one page and none as zero.
            int numberOfPages = pageSize > 0 ? size.intValue() / pageSize : (size.intValue() > 0 ? 1 : 0);

            if (pageSize > 0 && (size.intValue() % pageSize) > 0) {
                numberOfPages++;
            }

            page.setNumberOfPages(numberOfPages);
            page.setTotal(size);
            // Set to pageNumber + 1 even when this is the last page.
            page.setNextPageNumber(pageNumber + 1);
        }

        // The filter is switched off so later queries in the same session are not narrowed by
        // these ids.
        getSession().disableFilter("ExcludeRecipientsByIdFilter");

        if (excludedDeviceIds != null) {
            excludedDeviceIds.remove(dataSyncUserId);
        }

        return page;
    }


    /**
     * Result holder for one page: the devices, the total matching count, the page count and the
     * next page number.
     */
    public class DevicesPageImpl implements DevicesPage {

        private List<Device> devices;

        private int numberOfPages;

        private int total;
        
        /**
         * Holds the next page number, not a record offset; negative values are stored and reported
         * as 0.
         */
        private int nextRecordNumber;

        /**
         * get devices.
         */
        public List<Device> getDevices() {
            // The list is created on first access so that getDevices and addDevices never work on
            // null.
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

        /**
         * Appends to the existing list, or to a new one when none was set.
         */
        public void addDevices(Collection<Device> devices) {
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
    
    /**
     * {@inheritDoc}  
     */
    public boolean checkIfDeviceNameIsTaken(final String deviceName,
                                            final String ownerExternalKey,
                                            final String ownerTargetname,
                                            final long currentDeviceId,
                                            final long orgId) {
    	// The key-based count runs first and, only when it is zero, the target-name count replaces
    	// it. Example: key count 0 and target count 1 give true; key count 2 returns true without
    	// the second query.
    	Query q = getSession().createQuery(CHECK_DN_IDENT_OWNER_BY_KEY);
    	q.setParameter("deviceName", deviceName);
    	q.setParameter("ownerExternalKey", ownerExternalKey);
    	q.setParameter("deviceId", currentDeviceId);
    	q.setParameter("orgId", orgId);

    	Long result = (Long)q.uniqueResult();

    	if(result == 0) {
        	q = getSession().createQuery(CHECK_DN_IDENT_OWNER_BY_TARGET);
        	q.setParameter("deviceName", deviceName);
        	q.setParameter("ownerTargetname", ownerTargetname);
        	q.setParameter("deviceId", currentDeviceId);
        	q.setParameter("orgId", orgId);

        	result = (Long) q.uniqueResult();
    	}

      if(result > 0) {
    		return true;
    	}    	
    	
    	return false;
    }
    
    /**
     * @return the logProxy
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * {@inheritDoc}
     */
    public TextPagerDevice castToTextPagerDevice(Device device) {
        // A Hibernate proxy cannot be cast to the subclass, so the real TextPagerDevice is loaded
        // by id; a non-proxy is cast directly and throws ClassCastException if it is another type.
        if (device instanceof HibernateProxy)
            device = (Device) getHibernateTemplate().get(TextPagerDevice.class, device.getId());
        return (TextPagerDevice) device;
    }
    
    /**
     * {@inheritDoc}
     */
    public VirtualDevice castToVirtualDevice(Device device) {
        // Same approach as castToTextPagerDevice, loading the VirtualDevice by id when a proxy is
        // given.
        if (device instanceof HibernateProxy) {
            device = (Device) getHibernateTemplate().get(VirtualDevice.class, device.getId());
        }
        return (VirtualDevice) device;
    }
    
    /**
     * {@inheritDoc}
     */
    public Device getDeviceFromDeviceTimeframeRule(Long dateRuleId)
    {
        // Native SQL that goes from the date rule through drs_includes and drss to the device
        // timeframe and then to the device.
        String dvcTypeQueryString = "select dvc.dvc_id, dvc.dvc_type from dvc, dvc_tf, drss, drs_includes where " +
        		                    "  drs_includes.date_rule_id = :dateRuleId and " +
        		                    "  drss.drs_id = dvc_tf.drs_id and " +
        		                    "  drs_includes.drs_id=drss.drs_id and " +
        		                    "  dvc.dvc_id = dvc_tf.dvc_id";

        SQLQuery dvcTypeQuery = getCurrentSession().createSQLQuery(dvcTypeQueryString);
        dvcTypeQuery.setParameter("dateRuleId", dateRuleId);

        List deviceTypes = dvcTypeQuery.list();
        // No matching device yields null; when several rows match, only the first is used.
        if (deviceTypes == null || deviceTypes.size() < 1) {
            return null;
        }
        else {
            // Only the first match is used
            Object[] values = (Object[]) deviceTypes.get(0);
            
            // The id is read through its string form so it parses whatever numeric type the driver
            // returns.
            long deviceId = Long.parseLong(values[0].toString());
            
            // Reloaded through getDevice so the caller gets a mapped Device, or null if that
            // lookup finds nothing.
            return getDevice(deviceId);
        }
    }
    
	public boolean checkIfDeviceTypeInUse(DeviceType deviceType, Long companyId) {
		// Positional parameters: the company's organization id first, then the device type entity;
		// any count above zero means the type is in use.
		Query q = getSession().createQuery(CHECK_DEVICE_TYPE_IN_USE);
		q.setParameter(0, companyId);
		q.setParameter(1, deviceType);
		
		Long result = (Long) q.uniqueResult();

		if (result > 0) {
			return true;
		}
		
		return false;
	}
	
}
