/*
 * Reads and writes organization records and the per-organization settings attached to them, such
 * as languages, time zones, holidays, device names, LDAP settings, custom fields and quotas,
 * through Spring's Hibernate support. Lookups run HQL through the HibernateTemplate with
 * positional parameters or through the session with named parameters, and most return the first
 * match or null. Writes that change an organization or one of its child lists evict the matching
 * second-level cache collections by organization id. Query texts, parameter names, cache roles and
 * messages come from static strings built at class load, and customDao and subscriptionDAO must be
 * injected before delegating methods run.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.hibernate.types.OrganizationStatusUserType;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomPage;
import com.mitebex.apex.model.CustomValueImpl;
import com.mitebex.apex.model.EventDomainImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.ResponseConfiguration;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.OrgCluster;
import com.mitebex.apex.model.location.OrgLDAP;
import com.mitebex.apex.model.location.OrgLDAPDomain;
import com.mitebex.apex.model.location.OrgLDAPImpl;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.OrgHoliday;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Filter;
import org.hibernate.Hibernate;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * A class for getting company information from the database.
 * 
 */
public class OrganizationDAOImpl extends HibernateDaoSupport implements OrganizationDAO {

    /**
     * For logging.
     */
    private LogProxy logProxy = new LogProxy(getClass());
    
    /**
     * The ID of the company template.
     */
    private static final long COMPANY_TEMPLATE_ID = 2;
    
    /**
     * Run by getCustomAttributeCategoryByExternalKey with the organization id bound to the
     * parameter named in strings[3] and the key to strings[6]; the two constants below are bound
     * the same way by the attribute and custom field lookups.
     */
    private static final String QUERY_ORG_ATTRIBUTE_CATEGORY_BY_EXTERNALKEY = decode("");
    
    private static final String QUERY_ORG_ATTRIBUTE_BY_EXTERNALKEY = decode("");
    
    private static final String QUERY_ORG_CUSTOM_FIELD_BY_EXTERNALKEY = decode("");

    /**
     * Run by checkIfCompanyNameExists, which binds the company id at position 0 and the name at
     * position 1 and reads back a single count.
     */
    private static final String QUERY_CHECK_IF_COMPANY_NAME_EXISTS = decode("");
    /**
     * Query to find number of company in the database.
     */
    private static final String QUERY_NUM_COMPANY = decode("");

    /**
     * Query to return the name all companies.
     */
    private static final String QUERY_COMPANY_NAMES = decode("");
    
    /**
     * Check if the org send device name is unique
     */
    private static final String QUERY_CHECK_IF_ORG_DEVICE_NAME_NAME_EXISTS = decode("");

    /**
     * Query to find the org languages for this org.
     */
    private static final String QUERY_FIND_BY_LANGUAGE = decode("");

    /**
     * Query to find the org time zones for this org.
     */
    private static final String QUERY_FIND_BY_TIMEZONE = decode("");

    /**
     * Query to find the org device names for this org.
     */
    private static final String QUERY_FIND_BY_DEVICE_NAME = decode("");

    /**
     * Query find the device name of id.
     */
    private static final String QUERY_FIND_DEVICE_NAME_BY_ID = decode("");
    
    /**
     * Query to get all the sites that have the specified country.
     */
    private static final String QUERY_SITES_WITH_COUNTRY = decode("");
    
    /**
     * Query to get all the holidays that have the specified country.
     */
    private static final String QUERY_HOLIDAYS_WITH_COUNTRY = decode("");

    /**
     * Query to get all the sites that have the specified language. 
     */
    private static final String QUERY_SITES_WITH_ORG_LANGUAGE = decode("");

    /**
     * Query to get all the sites that have the specified time zone. 
     */
    private static final String QUERY_SITES_WITH_ORG_TIMEZONE = decode("");
    
    /**
     * Query to get all the subscriptions that have the specified time zone. 
     */
    private static final String QUERY_SUBSCRIPTIONS_WITH_ORG_TIMEZONE = decode("");
    
    /**
     * Query to get all the sites that have the specified cluster.
     */
    private static final String QUERY_SITES_WITH_ORG_CLUSTER = decode("");

    /**
     * Query to get all the users that have the specified language. 
     */
    private static final String QUERY_PERSONS_WITH_ORG_LANGUAGE = decode("");

    /**
     * Query to get all of the users that have the specified time zone.
     */
    private static final String QUERY_PERSONS_WITH_ORG_TIMEZONE = decode("");

    /**
     * Query to get all of the coverages that have the specified time zone.
     */
    private static final String QUERY_COVERAGES_WITH_ORG_TIMEZONE = decode("");

    /**
     * Query all of the groups in this organization.
     */
    private static final String QUERY_GROUPS_IN_ORG = decode("");

    /**
     * Query all of the devices in this organization.
     */
    private static final String QUERY_DEVICES_IN_ORG = decode("");

    /**
     * Query all of the coverages in this organization.
     */
    private static final String QUERY_COVERAGES_IN_ORG = decode("");

    /**
     * Query all of the users in this organization.
     */
    private static final String QUERY_PERSONS_IN_ORG = decode("");

    /**
     * Query all of the ids of the users in this organization.
     */
    private static final String QUERY_PERSON_IDS_IN_ORG = decode("");

    /**
     * Query all of the custom holidays in the organization.
     */
    private static final String QUERY_CUSTOM_HOLIDAYS_IN_ORG = decode("");

    /**
     * Query all of the org. holidays in the organization.
     */
    private static final String QUERY_ORG_HOLIDAYS_IN_ORG = decode("");

    /**
     * Query all of the org. holidays in the organization with the specified country.
     */
    private static final String QUERY_ORG_HOLIDAYS_IN_ORG_COUNTRY = decode("");
    
    /**
    query to get a organization's country with specified country code. 
    */
    private static final String QUERY_ORG_COUNTRY_IN_ORG_BY_CODE = decode("");
    
    /**
     * Query to find all the org device names for any specified organization.
     */
    private static final String QUERY_ORG_DEVICE_NAMES_IN_ORG = decode("");

    /**
     * Query to find all the time zones for any specified organization.
     */
    private static final String QUERY_ORG_TIME_ZONES_IN_ORG = decode("");

    /**
     * Query to find all the languages for any specified organization.
     */
    private static final String QUERY_ORG_LANGUAGES_IN_ORG = decode("");

    /**
     * Query to find all the languages for all organization.
     */
    private static final String QUERY_ORG_LANGUAGES_IN_ALL_ORG = decode("");

    /**
     * Query to get all of the sites that are in the organization.
     */
    private static final String QUERY_SITES_IN_ORG = decode("");

    /**
     * Query the roles for this organization, filtered by a list of role names.
     */
    private static final String QUERY_ORG_ROLES_FILTER_SYSTEM_ROLES = decode("");

    /**
     * Query all of the roles for this organization.
     */
    private static final String QUERY_ORG_ROLES = decode("");

    /**
     * Query all of the administrative groups for a specified organization
     */
    private static final String QUERY_ADMIN_GROUPS_BY_ORG = decode("");

    /**
     * Query to find the number of system organizations
     */
    private static final String QUERY_COUNT_SYSTEM_ORGS = decode("");

    /**
     * Query to find all of the user level provider in an organization
     */
    private static final String QUERY_USER_LEVEL_PROVIDERS_BY_ORG = decode("");

    /**
     * Run by getUserLevelProvidersInOrgForDeviceType through the session, with the organization at
     * position 0 and the device type's name, not the DeviceType object, at position 1.
     */
    private static final String QUERY_USER_LEVEL_PROVIDERS_BY_DEVICE_TYPE = decode("");

    /**
     * Query to find the default organization
     */
    private static final String QUERY_DEFAULT_ORGANIZATION = decode("");

    /**
     * Query to find the organization by name.
     */
    private static final String QUERY_ORG_ID_BY_NAME = decode("");
    
    /**
     * Query the LDAPDomain by name in the specified organization
     */
    private static final String QUERY_LDAP_DOMAIN_BY_NAME_IN_ORG = decode("");
    
    /**
     * Query the persons that use the LDAP domain.
     */
    private static final String QUERY_GET_PERSONS_USING_ORG_LDAP_DOMAIN = decode("");

    /**
     * Gets the total quotas. 
     */
    private static final String QUERY_GET_ORGQUOTA_TOTALS = decode("");
    
    /**
     * Gets the quotas of the organizations with the given status. 
     */
    private static final String QUERY_GET_ACTIVE_ORG_QUOTAS = decode("");

    /**
     * Gets the organization quotas by organization, should only ever have 1. 
     */
    private static final String QUERY_GET_ORGQUOTA_TOTALS_BY_ORG = decode("");

    /**
     * Disables SSO for all orgs.
     */
    private static final String QUERY_DISABLE_SSO_FOR_ALL_ORGS = decode("");

    /**
     * Gets all of the organizations.
     */
    private static final String QUERY_GET_ALL_ORGS = decode("");

    /**
     * The custom dao to get custom attribute categories
     */
    private CustomDAO customDao;

    /**
     * Subscription data access object
     */
    private SubscriptionDAO subscriptionDAO;

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#attachOrganization(com.mitebex.apex.model.location.Organization)
     */
    @Override
    public Organization attachOrganization(Organization org) {
        // A null organization fails fast with TelviRoCouldNotSaveOrUpdateException, so the merge
        // fallback below is never reached with null.
        if (org == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG_ATT));
        }
        // saveOrUpdate reattaches this very instance to the session. If Spring reports a data
        // access failure, or Hibernate finds a different instance with the same id already in the
        // session, merge copies the state onto the managed instance instead and returns that one.
        // Callers must therefore use the returned object: after a merge it is not the argument
        // they passed in.
        try {
            getHibernateTemplate().saveOrUpdate(org);
            return org;
        }
        catch (DataAccessException e) {
            // if reattaching fails, merge instead
            return getHibernateTemplate().merge(org);
        }
        catch (NonUniqueObjectException e) {
            // if reattaching fails, merge instead
            return getHibernateTemplate().merge(org);
        }
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#persistOrganization(com.mitebex.apex.model.location.Organization)
     */
    @Override
    public void persistOrganization(Organization org) {
        // The org argument is used only for its id, and nothing here saves it. The method writes
        // what the session already holds, detaches everything, then drops cached copies of five
        // collection roles for that id so the next read reloads them from the database.
        if (org == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG_PERSIST));
        }
        /*
         * clear any transient state before you start.
         */
        this.getHibernateTemplate().flush();
        // clear comes after flush so pending changes are written before the session forgets them;
        // clearing first would throw away unsaved edits on every object in the session.
        this.getHibernateTemplate().clear();
        /*
         * We need to evict these collections from the second level cache.
         */
        getSessionFactory().evictCollection(strings[7], org.getId());
        // The same five roles, strings[7], [1], [0], [8] and [9], are evicted by
        // saveOrUpdate(Organization); strings[1] and strings[0] are also the roles evicted after
        // org language and org time zone changes respectively.
        getSessionFactory().evictCollection(strings[1], org.getId());
        getSessionFactory().evictCollection(strings[0], org.getId());
        getSessionFactory().evictCollection(strings[8], org.getId());
        getSessionFactory().evictCollection(strings[9], org.getId());
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrganizationById(long)
     */
    @Override
    public Organization getOrganizationById(long id) {
        // HibernateTemplate.get returns null when no row has the id, unlike getOrganizationByName,
        // which throws; the custom field methods below test for that null before using the result.
        return getHibernateTemplate().get(Organization.class, id);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrganizationByName(String)
     */
    @Override
    public Organization getOrganizationByName(String name) {
        // Uses the raw session so the query can be marked cacheable, letting repeated lookups of
        // the same name be served from the query cache. The name is bound at position 0; when
        // several rows match, the first in result order is returned, and an empty result throws
        // TelviRoNotFoundException with the name in the message.
        Session hibernateSession = (Session)getSession();
        Query query = hibernateSession.createQuery(QUERY_ORG_ID_BY_NAME);
        query.setParameter(0, name);
        query.setCacheable(true);
        @SuppressWarnings("unchecked")
        List<Organization> list = query.list();
        if (!list.isEmpty()) {
            return list.get(0);
        }

        throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG_NOT_FOUND, name));
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getNumberOfOrganizations()
     */
    @Override
    public int getNumberOfOrganizations() {
        // Counts under the session filter named by strings[5]. If that filter is already on, it is
        // left alone; otherwise it is switched on just for this count and switched off again in
        // finally, so the session ends with the filter state it started with even when the query
        // throws. disableFilter therefore means this call turned the filter on and owns turning it
        // off.
        Session session = (Session)getSession();

        boolean disableFilter = false;
        
        Filter filter = session.getEnabledFilter(strings[5]);
        if (filter == null) {
            disableFilter = true;
        }
        if (disableFilter) {
            session.enableFilter(strings[5]);
        }
        
        try {
            // The single result is cast to Long and narrowed with intValue, which is exact while
            // the count stays within int range.
            Long count = (Long)session.createQuery(QUERY_NUM_COMPANY).uniqueResult();
            return count.intValue();
        }
        finally {
            if (disableFilter) {
                session.disableFilter(strings[5]);
            }
        }
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getAllOrganizationNames()
     */
    @Override
    public List<String> getAllOrganizationNames() {

        // Builds a new list with one lower-cased name per result row, in result order, so callers
        // can compare names without regard to case; toLowerCase uses the JVM's default locale.
        List<String> names = (List) getHibernateTemplate().find(QUERY_COMPANY_NAMES);
        List<String> lowerCasedNames = new ArrayList<String>();
        for (String name : names) {
            lowerCasedNames.add(name.toLowerCase());
        }
        return lowerCasedNames;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getAllOrganizations()
     */
     @Override
     public List<Organization> getAllOrganizations() {
         // Same filter handling as getNumberOfOrganizations: the filter in strings[5] is on while
         // the query runs and is turned off afterwards only if this call turned it on.
         Session session = (Session)getSession();
         boolean disableFilter = false;
         Filter filter = session.getEnabledFilter(strings[5]);
         
         if (filter == null) {
             disableFilter = true;
         }
         
         if (disableFilter) {
             session.enableFilter(strings[5]);
         }
         
         try {
             // The list is returned from inside try, and finally still restores the filter state
             // before the caller receives it.
             return session.createQuery(QUERY_GET_ALL_ORGS).list();
         }
         finally {
             if (disableFilter) {
                 session.disableFilter(strings[5]);
             }
         }
     }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgIdByName(java.lang.String)
     */
    @Override
    public long getOrgIdByName(String name) {
        // Same query text as getOrganizationByName, but run through HibernateTemplate.find without
        // the query cache; only the id of the first match is returned, and no match throws
        // TelviRoNotFoundException.
        List<?> list = getHibernateTemplate().find(QUERY_ORG_ID_BY_NAME, name);
        if (!list.isEmpty()) {
            return ((Organization)list.get(0)).getId();
        }
        
        throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG_NOT_FOUND, name));
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getDefaultOrganization()
     */
    @Override
    public Organization getDefaultOrganization() {
        // uniqueResult gives null when no organization matches and throws Hibernate's
        // NonUniqueResultException when more than one does.
        Session session = (Session)getSession();
        Query query = session.createQuery(QUERY_DEFAULT_ORGANIZATION);
        return (Organization)query.uniqueResult();
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getSitesInOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Site> getSitesInOrg(Organization org) {
        // The organization entity itself is the single positional parameter; the other list
        // lookups keyed by one organization follow the same pattern.
        return (List) getHibernateTemplate().find(QUERY_SITES_IN_ORG, org);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLanguageById(long)
     */
    @Override
    public OrgLanguage getOrgLanguageById(long id) {
        return getHibernateTemplate().get(OrgLanguage.class, id);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getLanguagesInOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<OrgLanguage> getLanguagesInOrg(Organization org) {
        return (List) getHibernateTemplate().find(QUERY_ORG_LANGUAGES_IN_ORG, org);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getLanguagesInAllOrg()
     */
    @Override
    @SuppressWarnings("unchecked")
    public Set<OrgLanguage> getLanguagesInAllOrg() {
        // Collapses the org languages of every organization to one entry per underlying Language
        // id. The returned set is a HashSet filled from map values, so its iteration order is
        // unspecified.
        Set<OrgLanguage> orgLanguages = new HashSet<OrgLanguage>();
        Map<Long, OrgLanguage> orgLanguagesById = new HashMap<Long, OrgLanguage>();
        List<OrgLanguage> orgLanguagesAllOrg = (List) getHibernateTemplate().find(QUERY_ORG_LANGUAGES_IN_ALL_ORG);
        
        for (OrgLanguage orgLanguageAllOrg : orgLanguagesAllOrg) {
            // put overwrites, so for each language id the last OrgLanguage in query order wins: if
            // two organizations both carry language 5, only the one returned second is kept.
            orgLanguagesById.put(orgLanguageAllOrg.getLanguage().getId(), orgLanguageAllOrg);
        }
        
        orgLanguages.addAll(orgLanguagesById.values());
        
        return orgLanguages;

    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLanguageByLanguage(com.mitebex.apex.model.location.Language,
     * com.mitebex.apex.model.location.Organization)
     */
    @SuppressWarnings("unchecked")
    @Override
    public OrgLanguage getOrgLanguageByLanguage(Language language, Organization organization) {
        // Both arguments are required and each null fails with TelviRoInvalidArgumentException.
        // The query binds the language first and the organization second, and the first matching
        // row is returned, or null when none match.
        if (language == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_LANGUAGE));
        }
        if (organization == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }
        List<OrgLanguage> list = (List) getHibernateTemplate().find(QUERY_FIND_BY_LANGUAGE, new Object[] {language, organization});
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getTimeZonesInOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<OrgTimeZone> getTimeZonesInOrg(Organization org) {
        return (List) getHibernateTemplate().find(QUERY_ORG_TIME_ZONES_IN_ORG, org);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgTimeZoneByTimeZone(com.mitebex.apex.model.location.TimeZone,
     * com.mitebex.apex.model.location.Organization)
     */
    @SuppressWarnings("unchecked")
    @Override
    public OrgTimeZone getOrgTimeZoneByTimeZone(TimeZone timeZone, Organization organization) {
        // Mirrors getOrgLanguageByLanguage: both arguments must be non-null, the time zone is
        // bound before the organization, and a missing match yields null rather than an exception.
        if (timeZone == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_TIMEZONE));
        }
        if (organization == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }
        List<OrgTimeZone> list = (List) getHibernateTemplate().find(QUERY_FIND_BY_TIMEZONE, new Object[] {timeZone, organization});
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsInOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Person> getPersonsInOrg(Organization org) {
        return (List) getHibernateTemplate().find(QUERY_PERSONS_IN_ORG, org);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getPersonIDsInOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getPersonIDsInOrg(Organization org) {
        return (List) getHibernateTemplate().find(QUERY_PERSON_IDS_IN_ORG, org);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsInOrgExcluding(com.mitebex.apex.model.Person, com.mitebex.apex.model.location.Organization)
     */
    @Override
    public List<Person> getPersonsInOrgExcluding(Person ignorePerson, Organization org) {
        // Reuses getPersonsInOrg and removes ignorePerson from that result list. List.remove
        // relies on Person.equals and drops only the first equal element; a person not in the list
        // leaves it unchanged, and an empty list is returned as is.
        List<Person> personsInOrg = getPersonsInOrg(org);
        if (personsInOrg != null && personsInOrg.size() > 0) {
            personsInOrg.remove(ignorePerson);
        }

        return personsInOrg;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getGroupsInOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    public List<Team> getGroupsInOrg(Organization org) {
        return (List) getHibernateTemplate().find(QUERY_GROUPS_IN_ORG, org);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgDeviceNames(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<OrgDeviceName> getOrgDeviceNames(Organization orgToReturn) {
        return (List) getHibernateTemplate().find(QUERY_ORG_DEVICE_NAMES_IN_ORG, orgToReturn);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgDeviceNameByName(com.mitebex.apex.model.location.Organization,
     * java.lang.String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public OrgDeviceName getOrgDeviceNameByName(Organization org, String orgDeviceName) {
        // The device name string is bound before the organization, and the first match or null is
        // returned; getOrgDeviceName below does the same lookup with the numeric id in place of
        // the name.
        List<OrgDeviceName> list = (List) getHibernateTemplate().find(QUERY_FIND_BY_DEVICE_NAME, new Object[] {orgDeviceName, org});
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgDeviceName(com.mitebex.apex.model.location.Organization,
     * java.lang.Long)
     */
    @SuppressWarnings("unchecked")
    @Override
    public OrgDeviceName getOrgDeviceName(Organization org, Long orgDeviceName) {
        List<OrgDeviceName> list = (List) getHibernateTemplate().find(QUERY_FIND_DEVICE_NAME_BY_ID, new Object[] {orgDeviceName, org});
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgDeviceNamesForDeviceType(Organization, DeviceType)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<OrgDeviceName> getOrgDeviceNamesForDeviceType(Organization org, DeviceType deviceType) {
        // deviceType must be non-null because its name is read here and bound, after the
        // organization, to the query text held in strings[43].
        final Object[] parameters = new Object[] {org, deviceType.getName()};
        return (List) getHibernateTemplate().find(strings[43], parameters);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person, DeviceType)
     */
    @Override
    public Collection<OrgDeviceName> getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person person, DeviceType deviceType) {
        // Starts from all device names of the person's organization for this device type and
        // removes the ones the person already owns, using equals. Null entries in the owned
        // collection are skipped, and a null owned collection leaves the full list. Example: org
        // names A, B and C with the person owning B gives A and C.
        final List<OrgDeviceName> orgDeviceNames = getOrgDeviceNamesForDeviceType(person.getOrganization(), deviceType);
        if (person.getOwnedOrgDeviceNames() != null) {
            for (OrgDeviceName candidate : person.getOwnedOrgDeviceNames()) {
                if (candidate != null) {
                    orgDeviceNames.remove(candidate);
                }
            }
        }
        return orgDeviceNames;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getUserLevelProvidersInOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<OrgUserServiceProvider> getUserLevelProvidersInOrg(Organization org) {
        return (List) getHibernateTemplate().find(QUERY_USER_LEVEL_PROVIDERS_BY_ORG, org);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getUserLevelProvidersInOrgForDeviceType(Organization, DeviceType)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<OrgUserServiceProvider> getUserLevelProvidersInOrgForDeviceType(final Organization org, final DeviceType deviceType) {
        // Built and run on the session directly, with the organization at position 0 and the
        // device type's name at position 1; deviceType must be non-null.
        return getSession().createQuery(QUERY_USER_LEVEL_PROVIDERS_BY_DEVICE_TYPE).setParameter(0, org).setParameter(1, deviceType.getName()).list();
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getCoveragesInOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Group> getCoveragesInOrg(Organization org) {
        return (List) getHibernateTemplate().find(QUERY_COVERAGES_IN_ORG, org);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getRolesInOrg(com.mitebex.apex.model.location.Organization)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<OrgRole> getRolesInOrg(Organization org) {
        // Binds the organization to the named parameter in strings[18] and a three-element name
        // list, strings[19], strings[16] and strings[10], to the list parameter in strings[17];
        // getAllRolesInOrg runs the unfiltered role query instead.
        Query query = getSession().createQuery(QUERY_ORG_ROLES_FILTER_SYSTEM_ROLES);
        query.setParameter(strings[18], org);
        query.setParameterList(strings[17], new String[] {strings[19], strings[16], strings[10]});

        return query.list();
    }

    /**
     * Gets all of the roles in the organization.
     */
    public List<OrgRole> getAllRolesInOrg(final Organization org) {
        // Uses the session factory's current session rather than the template's session, so a
        // session must already be bound to the current context, as inside a transaction; the
        // organization is bound at position 0.
        final Query query = getHibernateTemplate().getSessionFactory().getCurrentSession().createQuery(QUERY_ORG_ROLES);
        query.setParameter(0, org);
        return query.list();
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getAdministrativeGroupsInOrg(com.mitebex.apex.model.location.Organization)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<AdministrativeGroup> getAdministrativeGroupsInOrg(Organization org) {
        // A null organization is rejected here with TelviRoInvalidArgumentException, whose message
        // comes from strings[23] rather than from LogMessages.
        if (org == null) {
            throw new TelviRoInvalidArgumentException(strings[23]);
        }

        return (List) getHibernateTemplate().find(QUERY_ADMIN_GROUPS_BY_ORG, org);
    }

    /**
     * Query all the org holidays that make up this organization.
     * 
     * @see com.mitebex.apex.dao.OrganizationDAO#getHolidaysInOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Holiday> getHolidaysInOrg(Organization org) {
        return (List) getHibernateTemplate().find(QUERY_ORG_HOLIDAYS_IN_ORG, org);
    }

    /**
     * Query all the org holidays that make up this organization and are under specified country.
     * 
     * @see com.mitebex.apex.dao.OrganizationDAO#getHolidaysInOrgWithCountry(com.mitebex.apex.model.location.Organization,
     * com.mitebex.apex.model.location.Country)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Holiday> getHolidaysInOrgWithCountry(Organization organization, Country country) {
        return (List) getHibernateTemplate().find(QUERY_ORG_HOLIDAYS_IN_ORG_COUNTRY, new Object[] {organization, country});
    }

    /**
     * Query the org holiday by id.
     * 
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgHoliday(long)
     */
    @Override
    public Holiday getOrgHoliday(long id) {
        // Loads by id as OrgHoliday and hands it back typed as Holiday; the result is null when no
        // row has the id.
        return (Holiday)getHibernateTemplate().get(OrgHoliday.class, id);
    }

    /**
     * Query the custom holidays in this organization.
     * 
     * @see com.mitebex.apex.dao.OrganizationDAO#getCustomHolidaysInOrg(com.mitebex.apex.model.location.Organization)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Holiday> getCustomHolidaysInOrg(Organization org) {
        return (List) getHibernateTemplate().find(QUERY_CUSTOM_HOLIDAYS_IN_ORG, org);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getCountriesInOrgByCountryCode(com.mitebex.apex.model.location.Organization,
     * java.lang.String)
     */
    @Override
    public Country getCountriesInOrgByCountryCode(Organization org, String countryCode) {
        // The organization goes to the parameter named in strings[2], the same name used for the
        // organization in deleteOrganization and getOrgQuotaTotals, and the country code to
        // strings[15]. uniqueResult returns null when nothing matches and throws when several rows
        // do.
        Query query = getSession().createQuery(QUERY_ORG_COUNTRY_IN_ORG_BY_CODE);
        query.setParameter(strings[2], org);
        query.setParameter(strings[15], countryCode);
        Country country = (Country)query.uniqueResult();

        return country;
    }

    /** 
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLDAPDomainByNameInOrg(long, java.lang.String)
     */
    @Override
    public OrgLDAPDomain getOrgLDAPDomainByNameInOrg(long orgId, String domainName) {
        // Binds the organization id, not the entity, to strings[3], the parameter name shared by
        // the id-based lookups, and the domain name to strings[4]; the same null-or-throw rules of
        // uniqueResult apply.
        Query query = getSession().createQuery(QUERY_LDAP_DOMAIN_BY_NAME_IN_ORG);
        query.setParameter(strings[3], orgId);
        query.setParameter(strings[4], domainName);
        OrgLDAPDomain domain = (OrgLDAPDomain)query.uniqueResult();
        
        return domain;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(com.mitebex.apex.model.location.Organization)
     */
    @Override
    public void saveOrUpdate(Organization org) {
        // Rejects null, saves or reattaches the organization, evicts the same five collection
        // roles as persistOrganization so stale cached children are not served, and then flushes.
        // The custom attribute and custom field methods below call this after changing an
        // organization's lists.
        if (org == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }

        getHibernateTemplate().saveOrUpdate(org);

        /*
         * We need to evict these collections from the second level cache.
         */
        getSessionFactory().evictCollection(strings[7], org.getId());
        getSessionFactory().evictCollection(strings[1], org.getId());
        getSessionFactory().evictCollection(strings[0], org.getId());
        getSessionFactory().evictCollection(strings[8], org.getId());
        getSessionFactory().evictCollection(strings[9], org.getId());
        // Flushing after the evictions sends the SQL now rather than at commit, so a later query
        // or bulk statement in the same session sees the change.
        getHibernateTemplate().flush();
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(com.mitebex.apex.model.location.OrgLDAP)
     */
    @Override
    public void saveOrUpdate(OrgLDAP ldap) {
        // Only a null check guards this save; unlike the organization variant, no cache collection
        // is evicted.
        if (ldap == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG_LDAP));
        }

        getHibernateTemplate().saveOrUpdate(ldap);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(com.mitebex.apex.model.location.OrgLanguage)
     */
    @Override
    public void saveOrUpdate(OrgLanguage orgLanguage) {
        // No null check here: orgLanguage and its organization must both be non-null, because the
        // organization's id keys the eviction of the role in strings[1] that follows the save.
        getHibernateTemplate().saveOrUpdate(orgLanguage);

        /*
         * We need to evict this collection from the second level cache.
         */
        Organization org = orgLanguage.getOrganization();
        getSessionFactory().evictCollection(strings[1], org.getId());
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getSitesWithCountry(Organization, Country)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Site> getSitesWithCountry(Organization organization, Country country) {
        // The country is bound first and the organization second, the reverse of the argument
        // order; the site lookups by language, time zone and cluster below bind in the same
        // reversed order.
        return (List) getHibernateTemplate().find(QUERY_SITES_WITH_COUNTRY, new Object[] {country, organization});
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getSitesWithOrgLanguage(com.mitebex.apex.model.location.Organization,
     * com.mitebex.apex.model.location.OrgLanguage)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Site> getSitesWithOrgLanguage(Organization org, OrgLanguage orgLanguage) {
        return (List) getHibernateTemplate().find(QUERY_SITES_WITH_ORG_LANGUAGE, new Object[] {orgLanguage, org});
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getSitesWithOrgTimeZone(com.mitebex.apex.model.location.Organization,
     * com.mitebex.apex.model.location.OrgTimeZone)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Site> getSitesWithOrgTimeZone(Organization org, OrgTimeZone orgTimeZone) {
        return (List) getHibernateTemplate().find(QUERY_SITES_WITH_ORG_TIMEZONE, new Object[] {orgTimeZone, org});
    }
    
    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getSitesWithOrgCluster(com.mitebex.apex.model.location.Organization,
     * com.mitebex.apex.model.location.OrgCluster)
     */
    @Override
    public List<Site> getSitesWithOrgCluster(Organization org, OrgCluster orgCluster) {
        return (List) getHibernateTemplate().find(QUERY_SITES_WITH_ORG_CLUSTER, new Object[] {orgCluster, org});
    }    

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getSubscriptionsWithOrgTimeZone(com.mitebex.apex.model.location.OrgTimeZone)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Subscription> getSubscriptionsWithOrgTimeZone(OrgTimeZone orgTimeZone) {
        // Only the org time zone is bound, with no organization parameter; the person and coverage
        // lookups by org time zone below take the same single argument.
        return (List) getHibernateTemplate().find(QUERY_SUBSCRIPTIONS_WITH_ORG_TIMEZONE, orgTimeZone);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getHolidaysWithCountry(com.mitebex.apex.model.location.Country)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Holiday> getHolidaysWithCountry(Country country) {
        return (List) getHibernateTemplate().find(QUERY_HOLIDAYS_WITH_COUNTRY, country);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsWithOrgLanguage(com.mitebex.apex.model.location.OrgLanguage)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Person> getPersonsWithOrgLanguage(OrgLanguage orgLang) {
        return (List) getHibernateTemplate().find(QUERY_PERSONS_WITH_ORG_LANGUAGE, orgLang);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsWithOrgTimeZone(com.mitebex.apex.model.location.OrgTimeZone)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Person> getPersonsWithOrgTimeZone(OrgTimeZone orgTimeZone) {
        return (List) getHibernateTemplate().find(QUERY_PERSONS_WITH_ORG_TIMEZONE, orgTimeZone);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getCoveragesWithOrgTimeZone(com.mitebex.apex.model.location.OrgTimeZone)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Group> getCoveragesWithOrgTimeZone(OrgTimeZone orgTimeZone) {
        return (List) getHibernateTemplate().find(QUERY_COVERAGES_WITH_ORG_TIMEZONE, orgTimeZone);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLDAPDomain(long)
     */
    @Override
    public OrgLDAPDomain getOrgLDAPDomain(long id) {
        return getHibernateTemplate().get(OrgLDAPDomain.class, id);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(com.mitebex.apex.model.location.OrgTimeZone)
     */
    @Override
    public void saveOrUpdate(OrgTimeZone orgTimeZone) {
        // Save first, then evict the role in strings[0] for the owning organization, the same role
        // deleteOrgTimeZone evicts; orgTimeZone.getOrganization() must be non-null.
        getHibernateTemplate().saveOrUpdate(orgTimeZone);

        /*
         * We need to evict this collection from the second level cache.
         */
        Organization org = orgTimeZone.getOrganization();
        getSessionFactory().evictCollection(strings[0], org.getId());
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(com.mitebex.apex.model.time.OrgHoliday)
     */
    @Override
    public void saveOrUpdate(OrgHoliday orgHoliday) {
        // Holiday changes evict the role in strings[20], which neither saveOrUpdate(Organization)
        // nor persistOrganization evicts, so holiday edits must go through this method or
        // deleteOrgHoliday to refresh that cache.
        getHibernateTemplate().saveOrUpdate(orgHoliday);

        /*
         * We need to evict this collection from the second level cache.
         */
        Organization org = orgHoliday.getOrganization();
        getSessionFactory().evictCollection(strings[20], org.getId());
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(com.mitebex.apex.model.location.OrgCluster)
     */
    @Override
    public void saveOrUpdate(OrgCluster orgCluster) {
        // Clusters are saved without any cache eviction, and deleteOrgCluster likewise evicts
        // nothing.
        getHibernateTemplate().saveOrUpdate(orgCluster);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrgLanguage(com.mitebex.apex.model.location.OrgLanguage)
     */
    @Override
    public void deleteOrgLanguage(OrgLanguage orgLanguage) {
        // The organization is read from the in-memory object after the delete; it still carries
        // the reference, so its id can key the eviction of strings[1].
        getHibernateTemplate().delete(orgLanguage);

        /*
         * We need to evict this collection from the second level cache.
         */
        Organization org = orgLanguage.getOrganization();
        getSessionFactory().evictCollection(strings[1], org.getId());
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrgTimeZone(com.mitebex.apex.model.location.OrgTimeZone)
     */
    @Override
    public void deleteOrgTimeZone(OrgTimeZone orgTimeZone) {
        getHibernateTemplate().delete(orgTimeZone);

        /*
         * We need to evict this collection from the second level cache.
         */
        Organization org = orgTimeZone.getOrganization();
        getSessionFactory().evictCollection(strings[0], org.getId());
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrgHoliday(com.mitebex.apex.model.time.OrgHoliday)
     */
    @Override
    public void deleteOrgHoliday(OrgHoliday orgHoliday) {
        getHibernateTemplate().delete(orgHoliday);

        /*
         * We need to evict this collection from the second level cache.
         */
        Organization org = orgHoliday.getOrganization();
        getSessionFactory().evictCollection(strings[20], org.getId());
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrgCluster(com.mitebex.apex.model.location.OrgCluster)
     */
    @Override
    public void deleteOrgCluster(OrgCluster orgCluster) {
        getHibernateTemplate().delete(orgCluster);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrganization(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void deleteOrganization(Organization organization) {
        // Removes an organization and its dependents in a fixed order, with the organization row
        // deleted last. Most steps are HQL bulk statements from the strings table with the
        // organization bound to strings[2]; such statements run straight against the database,
        // skip cascades and do not update objects already loaded in the session.
        if (organization == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG_REMOVE));
        }

        getSession().createQuery(strings[32]).setParameter(strings[2], organization).executeUpdate();
        getSession().createQuery(strings[28]).setParameter(strings[2], organization).executeUpdate();
        getSession().createQuery(strings[25]).setParameter(strings[2], organization).executeUpdate();
        getSession().createQuery(strings[30]).setParameter(strings[2], organization).executeUpdate();
        getSession().createQuery(strings[26]).setParameter(strings[2], organization).executeUpdate();
        // These two groups are first loaded by a query and then deleted entity by entity through
        // the template, so Hibernate's mapped deletion behaviour runs for each row instead of a
        // single bulk statement.
        List<?> extCats = getHibernateTemplate().find(strings[34],organization);
        getHibernateTemplate().deleteAll(extCats);
        getSession().createQuery(strings[31]).setParameter(strings[2], organization).executeUpdate();
        List<?> extConts = getHibernateTemplate().find(strings[27],organization);
        getHibernateTemplate().deleteAll(extConts);
        getSession().createQuery(strings[24]).setParameter(strings[2], organization).executeUpdate();
        getSession().createQuery(strings[29]).setParameter(strings[2], organization).executeUpdate();
        getSession().createQuery(strings[35]).setParameter(strings[2], organization).executeUpdate();
        getSession().createQuery(strings[33]).setParameter(strings[2], organization).executeUpdate();
        // The final steps read associations held on the organization object, its functions, sites,
        // LDAP and password policy, so it must be an instance whose associations can be loaded;
        // the organization itself is deleted only after all of them.
        getHibernateTemplate().deleteAll(organization.getFunctions());
        getHibernateTemplate().deleteAll(organization.getSites());
        getHibernateTemplate().delete(organization.getLdap());
        getHibernateTemplate().delete(organization.getPasswordPolicy());
        getHibernateTemplate().delete(organization);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getCustomPagesInOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    public List<CustomPage> getCustomPagesInOrg(Organization org) {
        // Delegates to customDao, which must have been injected through setCustomDao first.
        return getCustomDao().getCustomPagesInOrg(org);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getUserServiceProvider(long)
     */
    @Override
    public UserServiceProvider getUserServiceProvider(long id) {
        return getHibernateTemplate().get(UserServiceProvider.class, id);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgUserServiceProvider(long)
     */
    @Override
    public OrgUserServiceProvider getOrgUserServiceProvider(long id) {
        return getHibernateTemplate().get(OrgUserServiceProvider.class, id);
    }

    /**
     * 
     * @see com.mitebex.apex.dao.OrganizationDAO#getAllRecipientsInOrg(com.mitebex.apex.model.location.Organization)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Recipient> getAllRecipientsInOrg(Organization organization) {
        // Null is rejected with TelviRoCouldNotSaveOrUpdateException even though nothing is saved.
        // The list is built by appending, in this order, the organization's persons, groups,
        // devices and coverages, reusing the same queries as the single-type lookups; nothing is
        // de-duplicated across the four results.
        if (organization == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }

        List<Recipient> recipients = new ArrayList<Recipient>();

        /*
         * We need to add the persons, groups, devices and coverages to the recipients.
         */
        recipients.addAll((List) getHibernateTemplate().find(QUERY_PERSONS_IN_ORG, organization));
        recipients.addAll((List) getHibernateTemplate().find(QUERY_GROUPS_IN_ORG, organization));
        recipients.addAll((List) getHibernateTemplate().find(QUERY_DEVICES_IN_ORG, organization));
        recipients.addAll((List) getHibernateTemplate().find(QUERY_COVERAGES_IN_ORG, organization));
        return recipients;
    }

    /**
     * 
     * @see com.mitebex.apex.dao.OrganizationDAO#addCustomAttributeCategory(java.lang.String, java.lang.String)
     */
    @Override
    public void addCustomAttributeCategory(String org, String name) {
        // org is the organization id as a decimal string, and Long.parseLong throws
        // NumberFormatException for anything else. The category is added through the
        // organization's own method and then saved with saveOrUpdate, which also evicts cached
        // collections and flushes.
        Organization o = getOrganizationById(Long.parseLong(org));
        o.addCustomAttributeCategory(name);
        saveOrUpdate(o);
    }

    /**
     * 
     * @see com.mitebex.apex.dao.OrganizationDAO#removeCustomAttributeCategory(java.lang.String, java.lang.String)
     */
    @Override
    public void removeCustomAttributeCategory(String org, String categoryID) {
        // When either the organization or the category is not found, nothing is removed but
        // saveOrUpdate still runs; with a null organization that call throws
        // TelviRoCouldNotSaveOrUpdateException.
        Organization o = getOrganizationById(Long.parseLong(org));

        /*
         * Look up the custom attribute category with the specified ID.
         */
        CustomAttributeCategory cac = getCustomDao().getCustomAttributeCategory(categoryID);

        /*
         * If we found an attribute category, then we remove its reference from the organization.
         */
        if (o != null && cac != null) {
            o.getCustomAttributeCategories().remove(cac);
        }
        saveOrUpdate(o);
    }

    /**
     * 
     * @see com.mitebex.apex.dao.OrganizationDAO#addCustomAttributeCategory(java.lang.String,
     * com.mitebex.apex.attributes.CustomAttributeCategory)
     */
    @Override
    public void addCustomAttributeCategory(String org, CustomAttributeCategory cac) {
        // Nothing happens for a null id or category. contains, which uses the category's equals,
        // keeps the list free of duplicates, and the save only runs when the list actually
        // changed.
        if (org != null && cac != null) {
            Organization o = getOrganizationById(Long.parseLong(org));
            if (!o.getCustomAttributeCategories().contains(cac)) {
                o.getCustomAttributeCategories().add(cac);
                saveOrUpdate(o);
            }
        }
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getCustomAttributeCategoryByExternalKey(long, java.lang.String)
     */
    @Override
    public CustomAttributeCategory getCustomAttributeCategoryByExternalKey(long orgID, String extKey){
        // Binds the organization id to strings[3] and the external key to strings[6], then returns
        // the first row or null. The attribute and custom field lookups below use the same two
        // parameter names and the same first-or-null rule.
        Query query = getSession().createQuery(QUERY_ORG_ATTRIBUTE_CATEGORY_BY_EXTERNALKEY);
        query.setParameter(strings[3], orgID);
        query.setParameter(strings[6], extKey);
        List<?> list = query.list();
        if(list != null && list.size() > 0){
            return (CustomAttributeCategory)list.get(0);
        }
        return null;
    }
    
    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getCustomAttributeByExternalKey(long, java.lang.String)
     */
    @Override
    public Attribute getCustomAttributeByExternalKey(long orgID, String extKey){
        Query query = getSession().createQuery(QUERY_ORG_ATTRIBUTE_BY_EXTERNALKEY);
        query.setParameter(strings[3], orgID);
        query.setParameter(strings[6], extKey);
        List<?> list = query.list();
        if(list != null && list.size() > 0){
            return (Attribute)list.get(0);
        }
        return null;
    }
    
    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getCustomFieldByExternalKey(long, java.lang.String)
     */
    @Override
    public CustomField getCustomFieldByExternalKey(long orgID, String extKey){
        Query query = getSession().createQuery(QUERY_ORG_CUSTOM_FIELD_BY_EXTERNALKEY);
        query.setParameter(strings[3], orgID);
        query.setParameter(strings[6], extKey);
        List<?> list = query.list();
        if(list != null && list.size() > 0){
            return (CustomField)list.get(0);
        }
        return null;
    }
    
    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#removeCustomField(java.lang.String, java.lang.String)
     */
    @Override
    public void removeCustomField(String org, String fieldID) {
        // The field is loaded by id through customDao and handed to the organization to remove,
        // then the organization is saved; unlike removeCustomFields, no in-use checks are made.
        if (org != null && fieldID != null) {
            Organization o = getOrganizationById(Long.parseLong(org));
            o.removeCustomField(customDao.getCustomField(fieldID));
            saveOrUpdate(o);
        }
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#removeCustomFields(java.lang.String, java.util.Collection)
     */
    @Override
    public Map<String, String> removeCustomFields(String org, Collection<String> fieldIDs) {
        // Returns a map from field name to the reason string of each field that was kept back; it
        // is empty when the arguments are null or empty or when every field could be removed. Each
        // id is resolved against this organization's own fields and checked for dynamic team use
        // before user value use, so a field used both ways is reported with the first reason only.
        Map<String, String> fieldsNotDeleted = new HashMap<String, String>();
        if (org != null && fieldIDs != null && !fieldIDs.isEmpty()) {
            Organization o = getOrganizationById(Long.parseLong(org));
            // A TreeSet orders fields by CustomField's natural ordering and drops any that compare
            // equal, so two ids that resolve to the same field remove it once.
            Collection<CustomField> fields = new TreeSet<CustomField>();
            for (String fieldID : fieldIDs) {
                CustomField field = getCustomField(org, fieldID);
                boolean skipDelete = false;
                // Example: for ids 10, 11 and 12, where 10 appears in a dynamic team search
                // criterion and 11 in a stored user value, the map gets field 10's name with
                // strings[11] and field 11's name with strings[10], and only field 12 is removed.
                if (dynamicTeamWithCustomFieldIdExists(field)) {
                    skipDelete = true;
                    fieldsNotDeleted.put(field.getName(), strings[11]);
                }
                else if (UserWithCustomFieldIdInUse(field)) {
                    skipDelete = true;
                    fieldsNotDeleted.put(field.getName(), strings[10]);
                }

                if (!skipDelete) {
                    fields.add(field);
                }
            }
            // All accepted fields are removed in one call and the organization is saved once, so
            // it is flushed a single time however many ids were given.
            o.removeCustomFields(fields); 
            saveOrUpdate(o);
        }
        return fieldsNotDeleted;
    }

    /**
     * Builds a count query with TelviRoQueryBuilder over CustomValueImpl, using the entity name in
     * strings[38], no alias, an explicit select and the condition in strings[39], then binds the
     * field to strings[37]. A count above zero means at least one stored custom value refers to
     * the field. It uses getCurrentSession, so a session must be bound to the current context.
     */
    private boolean UserWithCustomFieldIdInUse(CustomField field){
        Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
        TelviRoQueryBuilder builder = new TelviRoQueryBuilder();
        builder.setEntityName(strings[38]);
        builder.setUseAlias(false);
        builder.setIncludeSelect(true);
        builder.setEntityClass(CustomValueImpl.class);
        builder.setHibernateSession(session);
        builder.and(strings[39]);

        Query query = builder.getCountQuery();
        query.setParameter(strings[37], field);

        Long count = (Long)query.uniqueResult();
        Integer total = count.intValue();

        if (total != null && total != 0) {
            return true;
        }
        return false;

    }

    /**
     * Same count query as UserWithCustomFieldIdInUse, differing only in the entity class,
     * CustomFieldSearchCriterionImpl, so it reports whether any search criterion refers to the
     * field; removeCustomFields runs this check before the user value check.
     */
    public boolean dynamicTeamWithCustomFieldIdExists(CustomField field) {
        Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
        TelviRoQueryBuilder builder = new TelviRoQueryBuilder();
        builder.setEntityName(strings[38]);
        builder.setUseAlias(false);
        builder.setIncludeSelect(true);
        builder.setEntityClass(CustomFieldSearchCriterionImpl.class);
        builder.setHibernateSession(session);
        builder.and(strings[39]);

        Query query = builder.getCountQuery();
        query.setParameter(strings[37], field);

        Long count = (Long)query.uniqueResult();
        Integer total = count.intValue();

        if (total != null && total != 0) {
            return true;
        }
        return false;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#addCustomField(java.lang.String, com.mitebex.apex.model.CustomField)
     */
    @Override
    public void addCustomField(String organization, CustomField field) {
        // Adds the field only when the id names an existing organization and the field is not
        // already in its list, then saves; a duplicate field or unknown organization changes
        // nothing.
        if (organization != null && field != null) {
            Organization org = getOrganizationById(Long.parseLong(organization));
            if (org != null && !org.getCustomFields().contains(field)) {
                org.getCustomFields().add(field);
                saveOrUpdate(org);
            }
        }
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#addCustomField(java.lang.String, com.mitebex.apex.model.CustomField,
     * java.util.Collection)
     */
    @Override
    public void addCustomField(String organization, CustomField field, Collection<String> values) {
        // Values are attached to the field only when it is about to be added, so a field the
        // organization already has keeps both its list position and its values untouched.
        if (organization != null && field != null) {
            Organization org = getOrganizationById(Long.parseLong(organization));
            if (org != null && !org.getCustomFields().contains(field)) {
                field.addValues(values);
                org.getCustomFields().add(field);
                saveOrUpdate(org);
            }
        }

    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getCustomField(java.lang.String, java.lang.String)
     */
    @Override
    public CustomField getCustomField(String organization, String customFieldID) {
        // Linear scan of the organization's custom fields comparing ids; customFieldID is parsed
        // on every comparison and must be a decimal number. Null arguments, an unknown
        // organization or an id not among that organization's fields all give null, so the result
        // is limited to fields this organization holds.
        CustomField result = null;
        if (organization != null && customFieldID != null) {
            Organization org = getOrganizationById(Long.parseLong(organization));
            if (org != null) {
                for (CustomField candidate : org.getCustomFields()) {
                    if (candidate.getId() == Long.parseLong(customFieldID)) {
                        result = candidate;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#removeEventDomains(java.lang.String, java.util.Collection)
     */
    @Override
    public void removeEventDomains(String org, Collection<String> eventDomainIDs) {
        // Passes through to subscriptionDAO only for a non-null id and a non-empty id collection;
        // otherwise it does nothing.
        if (org != null && eventDomainIDs != null && !eventDomainIDs.isEmpty()) {
            subscriptionDAO.removeEventDomains(org, eventDomainIDs);
        }
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#mergeOrganization(com.mitebex.apex.model.location.Organization)
     */
    @Override
    public Organization mergeOrganization(Organization organization) {
        // merge copies the detached state onto the session's managed instance and returns that
        // instance while the argument stays detached, so callers should continue with the result;
        // the three merge methods below follow the same rule.
        if (organization == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG_MERGE));
        }
        return getHibernateTemplate().merge(organization);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#mergeOrgHoliday(com.mitebex.apex.model.time.OrgHoliday)
     */
    @Override
    public OrgHoliday mergeOrgHoliday(OrgHoliday orgHoliday) {
        if (orgHoliday == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY_MERGE));
        }
        return getHibernateTemplate().merge(orgHoliday);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#mergeOrgTimeZone(com.mitebex.apex.model.location.OrgTimeZone)
     */
    @Override
    public OrgTimeZone mergeOrgTimeZone(OrgTimeZone orgTimeZone) {
        if (orgTimeZone == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_TIMEZONE_MERGE));
        }
        return getHibernateTemplate().merge(orgTimeZone);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#mergeOrgLanguage(com.mitebex.apex.model.location.OrgLanguage)
     */
    @Override
    public OrgLanguage mergeOrgLanguage(OrgLanguage orgLanguage) {
        if (orgLanguage == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_LANGU_MERGE));
        }
        return getHibernateTemplate().merge(orgLanguage);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getSystemOrganizationCount()
     */
    @Override
    public int getSystemOrganizationCount() {
        // A null count is reported as 0.
        Session session = (Session)getSession();
        Query query = session.createQuery(QUERY_COUNT_SYSTEM_ORGS);
        Long count = (Long)query.uniqueResult();
        return (count != null) ? count.intValue() : 0;
    }

    /**
     * @return the subscriptionDAO
     */
    public SubscriptionDAO getSubscriptionDAO() {
        return subscriptionDAO;
    }

    /**
     * @param subscriptionDAO
     *            the subscriptionDAO to set
     */
    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
        this.subscriptionDAO = subscriptionDAO;
    }

    /**
     * @return the customDao
     */
    public CustomDAO getCustomDao() {
        return customDao;
    }

    /**
     * @param customDao
     *            the customDao to set
     */
    public void setCustomDao(CustomDAO customDao) {
        this.customDao = customDao;
    }

    /**
     * Both arguments are required and a null fails with TelviRoInvalidDataException using a
     * message from the strings table. The company id is bound at position 0 and the name at
     * position 1, and a count of one or more means a match.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean checkIfCompanyNameExists(String companyName, Long companyId) {

        if (companyName == null) {
            throw new TelviRoInvalidDataException(strings[13]);
        }

        if (companyId == null) {
            throw new TelviRoInvalidDataException(strings[12]);
        }

        Session session = (Session)getSession();
        Query companyNameExistsQuery = session.createQuery(QUERY_CHECK_IF_COMPANY_NAME_EXISTS);

        companyNameExistsQuery.setParameter(0, companyId);
        companyNameExistsQuery.setParameter(1, companyName);

        Long count = (Long)companyNameExistsQuery.uniqueResult();

        return (count >= 1);
    }

    /**
     * The name must pass StringUtility.isEmptyString, and deviceType and companyId must be
     * non-null, each failing with TelviRoInvalidDataException. deviceType is only checked here:
     * the query binds just the name to strings[42] and the company id to strings[3]. A null count
     * is treated as no match.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean checkIfOrgDeviceNameNameExists(String orgDeviceName, DeviceType deviceType, Long companyId) {

        if (StringUtility.isEmptyString(orgDeviceName)) {
            throw new TelviRoInvalidDataException(strings[40]);
        }

        if (deviceType == null) {
            throw new TelviRoInvalidDataException(strings[41]);
        }

        if (companyId == null) {
            throw new TelviRoInvalidDataException(strings[12]);
        }

        Session session = (Session)getSession();
        Query orgDeviceNameAlreadyExistsQuery = session.createQuery(QUERY_CHECK_IF_ORG_DEVICE_NAME_NAME_EXISTS);

        orgDeviceNameAlreadyExistsQuery.setParameter(strings[42], orgDeviceName);
        orgDeviceNameAlreadyExistsQuery.setParameter(strings[3], companyId);

        Long count = (Long)orgDeviceNameAlreadyExistsQuery.uniqueResult();

        if (count != null && count >= 1) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsUsingOrgLDAPDomain(com.mitebex.apex.model.location.OrgLDAPDomain)
     */
    @Override
    public Collection<Person> getPersonsUsingOrgLDAPDomain(OrgLDAPDomain domain) {
        // Binds the domain entity to the parameter named in strings[14] and returns every matching
        // person.
        Query query = getSession().createQuery(QUERY_GET_PERSONS_USING_ORG_LDAP_DOMAIN);
        query.setParameter(strings[14], domain);
        
        return (Collection<Person>)query.list();
    }

    /**
     * @return the logProxy
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * The template organization is the row stored under COMPANY_TEMPLATE_ID; the result is null
     * when no row has that id.
     */
    @Override
    public Organization getCompanyTemplate() {
        return getOrganizationById(COMPANY_TEMPLATE_ID);
    }
    
    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#disableSSOForAllCompanies()
     */
    @Override
    public void disableSSOForAllCompanies(){
        // A single bulk update across all organizations; it goes straight to the database, so
        // Organization objects already loaded in this session keep their old values until they are
        // reloaded.
        getSession().createQuery(QUERY_DISABLE_SSO_FOR_ALL_ORGS).executeUpdate(); 
    }
    
    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdateOrgQuotas(com.mitebex.apex.model.location.OrgQuota)
     */
    @Override
    public void saveOrUpdateOrgQuotas(OrgQuota orgQuota) {
        getHibernateTemplate().saveOrUpdate(orgQuota);
    }
    
    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgQuotaTotals(com.mitebex.apex.model.location.Organization)
     */
    @Override
    public OrgQuotas getOrgQuotaTotals(Organization org) {
        // The query is expected to yield at most one quota row per organization; uniqueResult
        // returns null when none comes back and throws when several do.
        Query query = getSession().createQuery(QUERY_GET_ORGQUOTA_TOTALS_BY_ORG);
        query.setParameter(strings[2], org);
        return (OrgQuotas)query.uniqueResult();        
    }
    
    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getAllOrgQuotaTotals()
     */
    @Override
    public List<OrgQuotas> getAllOrgQuotaTotals() {
        return getSession().createQuery(QUERY_GET_ORGQUOTA_TOTALS).list();
    }
    
    /**
     * Plain HQL with a named list parameter; it selects only ids, not whole organizations.
     */
    private static final String QUERY_GET_ALL_ORG_IDS_WITH_STATUS = "select org.id from com.mitebex.apex.model.location.Organization as org where org.status in (:status)";

    @Override
    public List<Long> getAllOrganizationIdsWithStatus(List<OrganizationStatus> status) {
        // The status list is bound with OrganizationStatusUserType so each enum value is converted
        // to its stored form the same way the mapping does.
        Query query = getSession().createQuery(QUERY_GET_ALL_ORG_IDS_WITH_STATUS);
        query.setParameterList("status", status, Hibernate.custom(OrganizationStatusUserType.class));
        return query.list();
    }

    @Override
    public List<OrgQuotas> getAllActiveOrgQuotas() {
        Query query = getSession().createQuery(QUERY_GET_ACTIVE_ORG_QUOTAS);
        // Binds the single ACTIVE status, through the same user type, to the parameter named in
        // strings[36].
        query.setParameter(strings[36], OrganizationStatus.ACTIVE, Hibernate.custom(OrganizationStatusUserType.class));
        
        return query.list();
    }
    

    /** 
     * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdateDomain(com.mitebex.apex.model.EventDomainImpl)
     */
    @Override
    public void saveOrUpdateDomain(final EventDomainImpl domain) {
        // First runs the bulk statement in strings[22] with the domain id bound to strings[21].
        // Bulk statements bypass the session, and the flush that follows writes the session's
        // pending changes before the response configurations are rebuilt and the domain saved.
        getSession().createQuery(strings[22]).setParameter(strings[21], domain.getId()).executeUpdate();
        
        /*
         * DO NOT REMOVE THE FLUSH COMMAND
         */ 
        getSession().flush();

        /*
         * Replace the response configurations with new copies bound to this domain.
         */
        Set<ResponseConfiguration> resps = new HashSet<ResponseConfiguration>();
        // Each existing configuration is copied into a new ResponseConfiguration with null as the
        // first constructor argument and this domain as owner, keeping full text, short text,
        // digit and contribution. The new set replaces the old one, so the domain is saved with
        // the copies rather than the instances it arrived with.
        for (ResponseConfiguration resp : domain.getResponseConfigurations()) {
            resps.add(new ResponseConfiguration(null, domain, resp.getFullText(), resp.getShortText(), resp.getDigit(), resp.getContribution()));
        }
            
        domain.setResponseConfigurations(resps);
            
        
        // Saved through the session directly, not through the template, in the same session the
        // bulk statement and flush used.
        getSession().saveOrUpdate(domain);
    }

    /**
     * Encoded literals, decoded when the class is loaded.
     */
    private static final String[] strings;

    static {
        // Built in a static block that runs after all static field initializers above it, which
        // Java runs in textual order, so none of those earlier constants read this array. Entries
        // are addressed by fixed index, so inserting or reordering one shifts the meaning of every
        // strings[n] reference in the methods above.
        strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    /**
     * Applies the single-character step of toXorChars and then the position-keyed pass of
     * fromXorChars to the input's characters.
     */
    private static String decode(String p_encodedStr) {
        return fromXorChars(toXorChars(p_encodedStr));
    }

    /**
     * Copies the input into a new char array; for arrays shorter than two, the first character is
     * XORed with 113 before the main pass, so a one-character input is masked twice.
     */
    private static char[] toXorChars(String p_encodedStr) {
        char[] out = p_encodedStr.toCharArray();
        // only single-character strings carry the extra mask
        if (out.length < 2) {
            out[0] = (char)(out[0] ^ 113);
        }
        return out;
    }
    /**
     * Works in place on the array it is given. Each character is XORed with a key chosen by its
     * position modulo 5, in the repeating order 67, 49, 91, 97, 113; for example index 7 gives 7
     * mod 5 = 2 and uses 91. XOR with a fixed key undoes itself, so running this pass twice
     * restores the input. The result is interned, so equal strings share one instance.
     */
    private static String fromXorChars(char[] p_charArray) {
        char[] out = p_charArray;
        for (int i = 0; i < out.length; i++) {
            switch (i % 5) {
                case 0: {
                    out[i] = (char)(out[i] ^ 67);
                    break;
                }
                case 1: {
                    out[i] = (char)(out[i] ^ 49);
                    break;
                }
                case 2: {
                    out[i] = (char)(out[i] ^ 91);
                    break;
                }
                case 3: {
                    out[i] = (char)(out[i] ^ 97);
                    break;
                }
                default: {
                    out[i] = (char)(out[i] ^ 113);
                    break;
                }
            }
        }
        return new String(out).intern();
    }

    /**
     * Finds one LDAP setting by organization id and name; the name match is exact, unlike the
     * case-insensitive comparison in QUERY_CHECK_IF_LDAP_NAME_EXISTS.
     */
    private final static String QUERY_LDAP_BY_NAME_IN_ORG =
        "select ldap from  com.mitebex.apex.model.location.OrgLDAPImpl as ldap "+
        " where ldap.organization.id = :orgId and "+
        " ldap.name = :name";

    private final static String QUERY_ALL_LDAP_IN_ORG =
        "select ldap from  com.mitebex.apex.model.location.OrgLDAPImpl as ldap "+
        " where ldap.organization.id = :orgId";

    /**
     * Reaches persons through their web credentials, so only persons with a credential pointing at
     * the LDAP are returned.
     */
    private final static String QUERY_GET_PERSONS_USING_ORG_LDAP =
        " select webCred.person " +
        " from com.mitebex.apex.model.WebCredentialImpl as webCred " +
        " where webCred.orgLDAP.id = :ldapId ";

    /**
     * Counts other LDAP entries in the same organization whose name matches ignoring case; the
     * entry's own id is excluded, so saving an LDAP under its current name is not counted as a
     * clash.
     */
    private final static String QUERY_CHECK_IF_LDAP_NAME_EXISTS =
        " select count(ldap) " +
        " from com.mitebex.apex.model.location.OrgLDAPImpl as ldap " +
        " where ldap.id != :ldapId and " +
        " lower(ldap.name) = lower(:name) and " +
        " ldap.organization.id = :orgId ";

    /**
     * Counts persons whose web credential points at the given LDAP and belongs to the given
     * organization.
     */
    private final static String QUERY_LDAP_USER_COUNT =
        " select count(webCred.person) " +
        " from com.mitebex.apex.model.WebCredentialImpl as webCred " +
        " where webCred.orgLDAP.id = :ldapId and " +
        " webCred.organization.id = :orgId ";

    /**
     * Native SQL naming a table and column directly rather than mapped entities, which is why
     * getCompanyIdByConferenceId runs it with createSQLQuery.
     */
    private static final String QUERY_GET_COMPANY_ID_BY_CONFERENCE = "SELECT e.COMPANY_ID FROM EVS e WHERE e.CONFERENCE_ID = :conferenceId";

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLDAPByNameInOrg(long, String)
     */
    public OrgLDAP getOrgLDAPByNameInOrg(long orgId, String referenceKey) {
        // uniqueResult returns null when no LDAP with that exact name exists in the organization
        // and throws when more than one does.
        Query query = getSession().createQuery(QUERY_LDAP_BY_NAME_IN_ORG);
        query.setParameter("orgId", orgId);
        query.setParameter("name", referenceKey);
        return (OrgLDAP) query.uniqueResult();
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLDAPByOrg(long)
     */
    public List<OrgLDAP> getOrgLDAPByOrg(long orgId) {
        Query query = getSession().createQuery(QUERY_ALL_LDAP_IN_ORG);
        query.setParameter("orgId", orgId);
        return query.list();
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLDAP(long)
     */
    public OrgLDAP getOrgLDAP(long orgLDAPId) {
        return (OrgLDAP) getHibernateTemplate().get(OrgLDAPImpl.class, orgLDAPId);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrgLDAP(OrgLDAP)
     */
    public void deleteOrgLDAP(OrgLDAP orgLDAP) {
        getHibernateTemplate().delete(orgLDAP);
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#checkIfLDAPNameExists(Long, String, Long)
     */
    public boolean checkIfLDAPNameExists(Long companyId, String name, Long ldapId) {
        // The name and both ids are required. Example: saving LDAP 7 as "Corp" while LDAP 9 in the
        // same company is named "corp" gives a count of 1 and returns true; if only LDAP 7 has
        // that name, its own row is excluded, the count is 0 and the result is false.
        if (name == null) {
            throw new TelviRoInvalidDataException("Cannot query a NULL ldap name");
        }
        if (ldapId == null) {
            throw new TelviRoInvalidDataException("Cannot query a NULL ldapId");
        }
        if (companyId == null) {
            throw new TelviRoInvalidDataException("Cannot query a NULL companyId");
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_LDAP_NAME_EXISTS);
        query.setParameter("name", name);
        query.setParameter("orgId", companyId);
        query.setParameter("ldapId", ldapId);

        Long result = (Long) query.uniqueResult();

        return result >= 1;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#hasLDAPUsers(Long, Long)
     */
    public boolean hasLDAPUsers(Long companyId, Long ldapId) {
        // True when at least one person of the company has a web credential on this LDAP; both ids
        // are required and a null fails with TelviRoInvalidDataException.
        if (ldapId == null) {
            throw new TelviRoInvalidDataException("Cannot query a NULL ldapId");
        }
        if (companyId == null) {
            throw new TelviRoInvalidDataException("Cannot query a NULL companyId");
        }

        Query query = getSession().createQuery(QUERY_LDAP_USER_COUNT);
        query.setParameter("orgId", companyId);
        query.setParameter("ldapId", ldapId);

        Long result = (Long) query.uniqueResult();
        return result >= 1;
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsByOrgLDAP(com.mitebex.apex.model.location.OrgLDAP)
     */
    public Collection<Person> getPersonsByOrgLDAP(OrgLDAP orgLdap) {
        // orgLdap must be non-null, since its id is read and bound as the only parameter.
        Query query = getSession().createQuery(QUERY_GET_PERSONS_USING_ORG_LDAP);
        query.setParameter("ldapId", orgLdap.getId());
        return query.list();
    }

    public Long getCompanyIdByConferenceId(long conferenceId) {
        Long companyId = null;
        // A native scalar query yields whatever numeric type the JDBC driver maps the column to,
        // so each row is read as Number and converted with longValue. The first row wins, and null
        // is returned when no row has the conference id.
        Query query = this.getSession().createSQLQuery(QUERY_GET_COMPANY_ID_BY_CONFERENCE);
        query.setParameter("conferenceId", conferenceId);
        List<Number> list = query.list();
        if (list != null && !list.isEmpty()) {
            companyId = list.get(0).longValue();
        }
        return companyId;
    }
}
