/*
 * Hibernate data access for organizations and the data hung off them: languages, time zones,
 * holidays, clusters, LDAP links, device names, roles, custom attribute categories, custom fields,
 * quotas and event domains. Queries are kept as HQL constants and run either through Spring's
 * HibernateTemplate or directly on the current Session. Every write that changes one of an
 * organization's mapped collections evicts that collection's second-level cache region for the
 * organization id, so the next read reloads it. A few reads switch on the ExcludeCompanyTemplate
 * session filter only for the length of the query. Custom attribute and field work goes through
 * the organization's own collections and the injected CustomDAO, while event domain removal is
 * handed to the injected SubscriptionDAO.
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

import org.hibernate.Hibernate;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Spring DAO for organizations; the Hibernate session factory comes from HibernateDaoSupport, and
 * customDao and subscriptionDAO must be injected through their setters before the methods that use
 * them are called.
 */
public class OrganizationDAOImpl extends HibernateDaoSupport implements OrganizationDAO {

   /**
    * Created per instance from the runtime class; every exception message below is built through
    * it so the failure is also logged.
    */
   private LogProxy logProxy = new LogProxy(this.getClass());
   /**
    * Primary key of the organization returned by getCompanyTemplate.
    */
   private final static long COMPANY_TEMPLATE_ID = 2L;
   /**
    * Joins an organization to its custom attribute categories with "in elements", so a category
    * with the right external key is only found when it belongs to that organization's collection.
    */
   private final static String QUERY_ORG_ATTRIBUTE_CATEGORY_BY_EXTERNALKEY = 
         " select cat "+
         "from com.mitebex.apex.model.location.Organization org, "+
         "com.mitebex.apex.attributes.CustomAttributeCategoryImpl cat "+
         "where cat in elements(org.customAttributeCategories) "+
         " and cat.externalKey = :externalKey "+
         " and org.id = :orgId";

   /**
    * Matches an attribute whose category is one of the organization's categories, so two
    * organizations may reuse the same attribute external key without clashing.
    */
   private final static String QUERY_ORG_ATTRIBUTE_BY_EXTERNALKEY = 
         " select attr "+
         "from com.mitebex.apex.attributes.AttributeImpl attr, "+
         "      com.mitebex.apex.model.location.Organization org "+
         " where attr.category in elements(org.customAttributeCategories) "+
         " and org.id = :orgId "+
         " and attr.externalKey = :externalKey ";
   
   /**
    * Like the category lookup, restricts custom fields to those in the organization's customFields
    * collection before matching the external key.
    */
   private final static String QUERY_ORG_CUSTOM_FIELD_BY_EXTERNALKEY = 
         " select custom_field "+
         "from com.mitebex.apex.model.location.Organization org, "+
         "com.mitebex.apex.model.CustomFieldImpl custom_field "+
         "where custom_field in elements(org.customFields) "+
         " and custom_field.externalKey = :externalKey "+
         " and org.id = :orgId";
   
   /**
    * Positional parameters: the first is the id to skip, the second the name; lower() on both
    * sides makes "Acme" and "ACME" count as the same name, and skipping the id lets an
    * organization keep its own name on update.
    */
   private final static String QUERY_CHECK_IF_COMPANY_NAME_EXISTS = 
   " select count(org) " +
   " from com.mitebex.apex.model.location.Organization as org " +
   " where org.id != ? "+
   " and lower(org.name) = lower(?) ";
   
   /**
    * Counts other LDAP entries of the same organization with the same name regardless of case; the
    * ldapId exclusion keeps an entry from clashing with itself when it is saved again.
    */
   private final static String QUERY_CHECK_IF_LDAP_NAME_EXISTS = 
      " select count(ldap) " +
      " from com.mitebex.apex.model.location.OrgLDAPImpl as ldap " +
      " where ldap.id != :ldapId and " +
      " lower(ldap.name) = lower(:name) and " +
      " ldap.organization.id = :orgId ";
   
   /**
    * Counts persons whose web credential points at the given LDAP entry within the given
    * organization.
    */
   private final static String QUERY_LDAP_USER_COUNT = 
      " select count(webCred.person) " +
      " from com.mitebex.apex.model.WebCredentialImpl as webCred " +
      " where webCred.orgLDAP.id = :ldapId and " +
      " webCred.organization.id = :orgId ";
   
   /**
    * Counts every organization row; whether the company template is included depends on the
    * ExcludeCompanyTemplate filter being on for the session at run time.
    */
   private final static String QUERY_NUM_COMPANY = 
   " select count(org) " +
   " from com.mitebex.apex.model.location.Organization as org ";
   
   private final static String QUERY_COMPANY_NAMES = 
      " select org.name " +
      " from com.mitebex.apex.model.location.Organization as org ";
   
   /**
    * Case-insensitive match of a device name within one organization, returning a count rather
    * than entities.
    */
   private final static String QUERY_CHECK_IF_ORG_DEVICE_NAME_NAME_EXISTS = 
      " select count(org_name) " +
      " from com.mitebex.apex.model.devices.OrgDeviceName as org_name " +
      " where lower(org_name.name) = lower(:name) " +
      " and org_name.organization.id = :orgId ";
   
   private final static String QUERY_FIND_BY_LANGUAGE =
      "from com.mitebex.apex.model.location.OrgLanguage as org_lang " +
      "where org_lang.language = ? and org_lang.organization = ?";
   
   private final static String QUERY_FIND_BY_TIMEZONE =
      "from com.mitebex.apex.model.location.OrgTimeZone as org_timezone " +
      "where org_timezone.timeZone = ? and org_timezone.organization = ?";
   
   /**
    * UPPER on both sides makes the device name lookup case-insensitive; parameters are bound name
    * first, organization second.
    */
   private final static String QUERY_FIND_BY_DEVICE_NAME =
      "from com.mitebex.apex.model.devices.OrgDeviceName as org_name " +
      "where UPPER(org_name.name) = UPPER(?) and org_name.organization = ?";
   
   private final static String QUERY_FIND_DEVICE_NAME_BY_ID =
      "from com.mitebex.apex.model.devices.OrgDeviceName as org_name " +
      "where org_name.id = ? and org_name.organization = ?";
   
   /**
    * Parameters are bound country first, organization second, matching the order of the
    * placeholders.
    */
   private final static String QUERY_SITES_WITH_COUNTRY =
      "from com.mitebex.apex.model.location.Site as site " +
      "where site.address.country = ? and site.organization = ?";
   
   private final static String QUERY_HOLIDAYS_WITH_COUNTRY =
      "from com.mitebex.apex.model.time.Holiday as holiday " +
      "where holiday.country = ?";
   
   /**
    * The site-by-language, site-by-timezone and site-by-cluster queries all bind the org-level
    * value first and the organization second.
    */
   private final static String QUERY_SITES_WITH_ORG_LANGUAGE =
      "from com.mitebex.apex.model.location.Site as site " +
      "where site.language = ? and site.organization = ?";
   
   private final static String QUERY_SITES_WITH_ORG_TIMEZONE =
      "from com.mitebex.apex.model.location.Site as site " +
      "where site.timezone = ? and site.organization = ?";
   
   private final static String QUERY_SITES_WITH_ORG_CLUSTER =
      "from com.mitebex.apex.model.location.Site as site " +
      "where site.primaryCluster = ? and site.organization = ?";
   
   /**
    * Selects subscriptions whose time frame uses the given org time zone; the organization is not
    * a separate condition here because the time zone value itself is bound.
    */
   private final static String QUERY_SUBSCRIPTIONS_WITH_ORG_TIMEZONE =
      "select sub from com.mitebex.apex.model.SubscriptionImpl as sub " +
      "left join sub.timeFrame as subTimeFrame " +
      "where subTimeFrame.timeZone = ? ";
   
   /**
    * No organization condition: the bound OrgLanguage entity already carries its organization, so
    * persons are matched by that entity.
    */
   private final static String QUERY_PERSONS_WITH_ORG_LANGUAGE =
      "from com.mitebex.apex.model.Person as person " +
      "where person.preferredLanguage = ?";
   
   private final static String QUERY_PERSONS_WITH_ORG_TIMEZONE =
      "from com.mitebex.apex.model.Person as person " +
      "where person.preferredTimezone = ? ";
   
   private final static String QUERY_COVERAGES_WITH_ORG_TIMEZONE =
      "from com.mitebex.apex.model.time.GroupImpl as cov " +
      "where cov.timezone = ? ";
   
   /**
    * The same four "in org" queries for persons, teams, devices and coverages are combined by
    * getAllRecipientsInOrg.
    */
   private final static String QUERY_GROUPS_IN_ORG =
      "from com.mitebex.apex.model.Team as group " +
      "where group.organization = ? ";
   
   private final static String QUERY_DEVICES_IN_ORG =
      "from com.mitebex.apex.model.Device as device " +
      "where device.organization = ? ";
   
   private final static String QUERY_COVERAGES_IN_ORG =
      "from com.mitebex.apex.model.time.Group as coverage " +
      "where coverage.organization = ? ";
   
   private final static String QUERY_PERSONS_IN_ORG =
      "from com.mitebex.apex.model.Person as person " +
      "where person.organization = ? ";
   
   /**
    * Returns only the id column, so callers get Long values without loading Person entities.
    */
   private final static String QUERY_PERSON_IDS_IN_ORG =
      "select id from com.mitebex.apex.model.Person as person " +
      "where person.organization = ? ";
   
   private final static String QUERY_CUSTOM_HOLIDAYS_IN_ORG =
      "from com.mitebex.apex.model.time.CustomHoliday as holiday " +
      "where holiday.organization = ? ";
   
   private final static String QUERY_ORG_HOLIDAYS_IN_ORG =
      "from com.mitebex.apex.model.time.OrgHoliday as holiday " +
      "where holiday.organization = ? ";
   
   private final static String QUERY_ORG_HOLIDAYS_IN_ORG_COUNTRY =
      "from com.mitebex.apex.model.time.OrgHoliday as holiday " +
      "where holiday.organization = ? and holiday.country = ?";
   
   /**
    * Named parameters; "in elements(organization.countries)" limits the match to countries linked
    * to that organization.
    */
   private final static String QUERY_ORG_COUNTRY_IN_ORG_BY_CODE =
      "select country " +
      " from com.mitebex.apex.model.location.Organization organization, " +
      "com.mitebex.apex.model.location.Country country " +
      "where organization = :org and country.countryCode = :countryCode " +
      "and country in elements(organization.countries)";
   
   private final static String QUERY_ORG_DEVICE_NAMES_IN_ORG =
      "from com.mitebex.apex.model.devices.OrgDeviceName as odn " +
      "where odn.organization = ? ";

   private final static String QUERY_ORG_TIME_ZONES_IN_ORG =
      "from com.mitebex.apex.model.location.OrgTimeZone as org_tzone " +
      "where org_tzone.organization = ? ";
   
   private final static String QUERY_ORG_LANGUAGES_IN_ORG =
      "from com.mitebex.apex.model.location.OrgLanguage as org_lang " +
      "where org_lang.organization = ? ";
   
   /**
    * No organization condition, so every OrgLanguage of every organization is returned;
    * getLanguagesInAllOrg reduces it to one per language.
    */
   private final static String QUERY_ORG_LANGUAGES_IN_ALL_ORG =
      "from com.mitebex.apex.model.location.OrgLanguage as org_lang";
   
   private final static String QUERY_SITES_IN_ORG =
      "from com.mitebex.apex.model.location.Site as site " +
      "where site.organization = ? ";
   
   /**
    * The systemRoleNames parameter is bound as a list and expanded into the "not in" clause by
    * setParameterList.
    */
   private final static String QUERY_ORG_ROLES_FILTER_SYSTEM_ROLES =
      "from com.mitebex.apex.access.OrgRole orgRole " +
      "where orgRole.organization = :thisorg and orgRole.name " +
      "not in (:systemRoleNames)";
   
   private final static String QUERY_ORG_ROLES =
      "from com.mitebex.apex.access.OrgRole orgRole " +
      "where orgRole.organization = ? ";
   
   /**
    * distinct removes duplicate groups that the mapping could otherwise return for one
    * organization.
    */
   private final static String QUERY_ADMIN_GROUPS_BY_ORG =
	  "select distinct ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "+
	  "where ag.organization = ?";
   
   private final static String QUERY_COUNT_SYSTEM_ORGS =
         "select count(org) from com.mitebex.apex.model.location.Organization org";
   
   private final static String QUERY_USER_LEVEL_PROVIDERS_BY_ORG =
	   "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider ousp " +
       "where ousp.organization = ? ";

   private final static String QUERY_USER_LEVEL_PROVIDERS_BY_DEVICE_TYPE =
      "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider ousp " +
      "where ousp.organization = ?  and ousp.deviceType = ?";
   
   /**
    * distinct plus uniqueResult in getDefaultOrganization means more than one flagged organization
    * makes that call fail instead of choosing one.
    */
   private final static String QUERY_DEFAULT_ORGANIZATION = 
      "select distinct org " +
      "from com.mitebex.apex.model.location.Organization as org " +
      "where org.defaultCompany = true";
   
   /**
    * Exact name match, shared by getOrganizationByName and getOrgIdByName.
    */
   private final static String QUERY_ORG_ID_BY_NAME = 
      "from com.mitebex.apex.model.location.Organization as org " +
      "where org.name = ?";
   
   private final static String QUERY_LDAP_BY_NAME_IN_ORG =
      "select ldap from  com.mitebex.apex.model.location.OrgLDAPImpl as ldap "+
      " where ldap.organization.id = :orgId and "+
      " ldap.name = :name";
   
   private final static String QUERY_ALL_LDAP_IN_ORG =
      "select ldap from  com.mitebex.apex.model.location.OrgLDAPImpl as ldap "+
      " where ldap.organization.id = :orgId";
   
   private final static String QUERY_GET_PERSONS_USING_ORG_LDAP = 
   " select webCred.person " +
   " from com.mitebex.apex.model.WebCredentialImpl as webCred " +
   " where webCred.orgLDAP.id = :ldapId ";
   
   /**
    * Builds one OrgQuotas per organization through a constructor expression: the organization, a
    * null, then five correlated subqueries that each pick the quotaValue of one quota type for
    * that organization, or null when that organization has no row of that type.
    */
   private final static String QUERY_GET_ORGQUOTA_TOTALS = 
   " select new com.mitebex.apex.model.location.OrgQuotas( " +
   "   org, " + 
   "   null , " +

   "   (select oq1.quotaValue from com.mitebex.apex.model.location.OrgQuota oq1 " +
   "   where oq1.organization = org and oq1.quotaType = 'MAX_USERS'), "+ 
   
   "   (select oq2.quotaValue from com.mitebex.apex.model.location.OrgQuota oq2 " + 
   "   where oq2.organization = org and oq2.quotaType = 'MAX_GROUPS'), "+ 
   
   "   (select oq3.quotaValue from com.mitebex.apex.model.location.OrgQuota oq3 " + 
   "   where oq3.organization = org and oq3.quotaType = 'MIN_VOICE_LINES_INBOUND'), "+ 
   
   "   (select oq4.quotaValue from com.mitebex.apex.model.location.OrgQuota oq4 " + 
   "   where oq4.organization = org and oq4.quotaType = 'MIN_VOICE_LINES_OUTBOUND'), "+ 
   
   "   (select oq5.quotaValue from com.mitebex.apex.model.location.OrgQuota oq5 " + 
   "   where oq5.organization = org and oq5.quotaType = 'MAX_MOBILE_GATEWAY_USERS') " + 
   
   ") " +
   " from com.mitebex.apex.model.location.Organization org ";
   
   /**
    * Same projection as the totals query but limited to organizations whose status equals the
    * bound orgStatus parameter.
    */
   private final static String QUERY_GET_ACTIVE_ORG_QUOTAS = 
   " select new com.mitebex.apex.model.location.OrgQuotas( " +
   "   org, " + 
   "   null , " +

   "   (select oq1.quotaValue from com.mitebex.apex.model.location.OrgQuota oq1 " +
   "   where oq1.organization = org and oq1.quotaType = 'MAX_USERS'), "+ 
   
   "   (select oq2.quotaValue from com.mitebex.apex.model.location.OrgQuota oq2 " + 
   "   where oq2.organization = org and oq2.quotaType = 'MAX_GROUPS'), "+ 
   
   "   (select oq3.quotaValue from com.mitebex.apex.model.location.OrgQuota oq3 " + 
   "   where oq3.organization = org and oq3.quotaType = 'MIN_VOICE_LINES_INBOUND'), "+ 
   
   "   (select oq4.quotaValue from com.mitebex.apex.model.location.OrgQuota oq4 " + 
   "   where oq4.organization = org and oq4.quotaType = 'MIN_VOICE_LINES_OUTBOUND'), "+ 
   
   "   (select oq5.quotaValue from com.mitebex.apex.model.location.OrgQuota oq5 " + 
   "   where oq5.organization = org and oq5.quotaType = 'MAX_MOBILE_GATEWAY_USERS') " + 
   
   ") " +
   " from com.mitebex.apex.model.location.Organization org " +
   " where org.status = :orgStatus";
   
   /**
    * Same projection again, narrowed to a single bound organization so uniqueResult can be used.
    */
   private final static String QUERY_GET_ORGQUOTA_TOTALS_BY_ORG = 
   " select new com.mitebex.apex.model.location.OrgQuotas( " +
   "   org, " + 
   "   null , " +

   "   (select oq1.quotaValue from com.mitebex.apex.model.location.OrgQuota oq1 " +
   "   where oq1.organization = org and oq1.quotaType = 'MAX_USERS'), "+ 
   
   "   (select oq2.quotaValue from com.mitebex.apex.model.location.OrgQuota oq2 " + 
   "   where oq2.organization = org and oq2.quotaType = 'MAX_GROUPS'), "+ 
   
   "   (select oq3.quotaValue from com.mitebex.apex.model.location.OrgQuota oq3 " + 
   "   where oq3.organization = org and oq3.quotaType = 'MIN_VOICE_LINES_INBOUND'), "+ 
   
   "   (select oq4.quotaValue from com.mitebex.apex.model.location.OrgQuota oq4 " + 
   "   where oq4.organization = org and oq4.quotaType = 'MIN_VOICE_LINES_OUTBOUND'), "+ 
   
   "   (select oq5.quotaValue from com.mitebex.apex.model.location.OrgQuota oq5 " + 
   "   where oq5.organization = org and oq5.quotaType = 'MAX_MOBILE_GATEWAY_USERS') " + 
   
   ") " +
   " from com.mitebex.apex.model.location.Organization org " +
   " where org = :org ";
   
   /**
    * Bulk HQL update over every organization row; it runs in the database and does not touch
    * Organization objects already loaded in the session.
    */
   private final static String QUERY_DISABLE_SSO_FOR_ALL_ORGS = "UPDATE com.mitebex.apex.model.location.Organization SET singleSignOnAllowed = false";
   
   private final static String QUERY_GET_ALL_ORGS = "from com.mitebex.apex.model.location.Organization";
                                                        
   /**
    * Injected; used for custom attribute categories, custom fields and custom pages.
    */
   private CustomDAO customDao;

   /**
    * Injected; only removeEventDomains uses it.
    */
   private SubscriptionDAO subscriptionDAO;

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#attachOrganization(Organization)
    */
   public Organization attachOrganization(Organization organization)
   {
      // A null organization is rejected before Hibernate is called.
      if (organization == null)
      {
         throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG_ATT));
      }
      try
      {
         // If saveOrUpdate fails with a DataAccessException or NonUniqueObjectException, typically
         // because another instance with the same id is already in the session, the catch blocks
         // fall back to merge, which returns the session's persistent instance rather than the
         // argument.
         getHibernateTemplate().saveOrUpdate(organization);
         // if successful return the same organization because the id will be the same
         return (Organization)organization;
      }
      catch(DataAccessException ne)
      {
         //return the attached copy
         return (Organization)getHibernateTemplate().merge(organization);
      }
      catch(NonUniqueObjectException ne)
      {
         //return the attached copy
         return (Organization)getHibernateTemplate().merge(organization);
      }
   }
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#persistOrganization(Organization)
    */
   public void persistOrganization(Organization organization) 
   {
      // Rejects null before flushing, since the organization id is needed for the cache evictions
      // below.
      if (organization == null)
      {
         throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG_PERSIST));
      }
      // Flush and clear the session, then evict the cached organization collections so they are reloaded.
      getHibernateTemplate().flush();
      // clear() detaches every entity in the session, not only this organization, so objects the
      // caller still holds become detached after this call.
      getHibernateTemplate().clear();
      // The five evictions are keyed by organization id and drop the cached sites, languages, time
      // zones, countries and event domains so later loads read them from the database.
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.sites", organization.getId());
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.countries", organization.getId());
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.eventDomains", organization.getId());
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrganizationById(long)
    */
   public Organization getOrganizationById(long orgId)
   {
      // Hibernate get returns null when no row has this id.
      return (Organization) getHibernateTemplate().get(Organization.class, orgId);
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrganizationByName(String)
    */
   public Organization getOrganizationByName(String orgName)
   {
      // Uses the raw session so the query can be marked cacheable, which lets repeated lookups of
      // the same name be answered from the query cache.
      Session session = (Session) getSession();
      Query query = session.createQuery(QUERY_ORG_ID_BY_NAME);
      query.setParameter(0, orgName);
      query.setCacheable(true);
      List orgs = query.list();
      
      // When several organizations share the name, the first row returned wins; none at all raises
      // TelviRoNotFoundException with the name in the message.
      if (!orgs.isEmpty())
      {
         return (Organization)orgs.get(0);
      }
      else
      {
         throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG_NOT_FOUND,orgName));
      }
            
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getNumberOfOrganizations()
    */
   public int getNumberOfOrganizations()
   {
      Session session = (Session) getSession();
      // true only when the filter is currently off; this flag decides both whether to enable it
      // here and whether to disable it in finally, so a caller who already had the filter on keeps
      // it on.
      boolean enableFilter = session.getEnabledFilter("ExcludeCompanyTemplate") == null;
      if(enableFilter) session.enableFilter("ExcludeCompanyTemplate");
      try
      {
         Query query = session.createQuery(QUERY_NUM_COMPANY);
         // count() always yields one row, so uniqueResult is not null here.
         Long result = (Long) query.uniqueResult();
         return result.intValue();
      }
      finally
      {
         if(enableFilter) session.disableFilter("ExcludeCompanyTemplate");
      }
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getAllOrganizationNames()
    */
   public List<String> getAllOrganizationNames()
   {
     // The ExcludeCompanyTemplate filter is not enabled in this method, so whether the template's
     // name is included depends on the caller's session state.
     List queryResult = getHibernateTemplate().find(QUERY_COMPANY_NAMES);
     List result = new java.util.ArrayList<String>();
     // Lower-casing every name lets callers compare candidate names without regard to case, e.g.
     // "Acme Corp" is returned as "acme corp".
     for(String qResult:(List<String>)queryResult)
        result.add(qResult.toLowerCase());
     return result;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgIdByName(String)
    */
   public long getOrgIdByName(String organizationName)
   {
      // Same query as getOrganizationByName but through HibernateTemplate without the query cache;
      // the first match's id is returned.
      List orgs = getHibernateTemplate().find(QUERY_ORG_ID_BY_NAME, organizationName);
      
      if (!orgs.isEmpty())
      {
         return ((Organization)orgs.get(0)).getId();
      }
      else
      {
         throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG_NOT_FOUND,organizationName));
      }
            
   }
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getAllOrganizations()
    */
   public List<Organization> getAllOrganizations()
   {
      Session session = (Session) getSession();
      boolean enableFilter = session.getEnabledFilter("ExcludeCompanyTemplate") == null;
      
      // Exclude the company template unless the filter is already enabled
      if (enableFilter)
      {
         session.enableFilter("ExcludeCompanyTemplate");
      }
      
      try
      {
         Query query = session.createQuery(QUERY_GET_ALL_ORGS);    
         // list() runs the query before the finally block runs, so the filter is applied to these
         // results even though it is disabled afterwards.
         List orgs = query.list();
         
         return orgs;
      }
      finally
      {
         // And only disable the filter if it wasn't enabled previously.
         if (enableFilter)
         {
            session.disableFilter("ExcludeCompanyTemplate");
         }
      }
   }
   

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrganization(Organization)
    */
   @SuppressWarnings("unchecked")
   public void deleteOrganization(Organization organization)
   {
      /** delete events and templates */
      if (organization == null)
      {
         // Deletion order matters: bulk HQL deletes do not cascade, so dependent rows are removed
         // first, and rows found through a subquery on persons, teams, groups or sites must go
         // before those parents are deleted.
         throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG_REMOVE));
      }
      // Events are located through the organization's event domains, which still exist at this
      // point.
      getSession().createQuery("delete from com.mitebex.apex.model.event.EventImpl as ev where ev.domain in (from com.mitebex.apex.model.EventDomainImpl as dmn where dmn.organization = :org)")
                  .setParameter("org", organization)
                  .executeUpdate();
      // Event templates and team templates are found through their owning persons, so both must
      // run before the people are deleted further down.
      getSession().createQuery("delete from com.mitebex.apex.model.event.EventTemplateImpl as tmpl where tmpl.owner in (from com.mitebex.apex.model.PersonImpl as person where person.organization = :org)")
                  .setParameter("org", organization)
                  .executeUpdate();
      getSession().createQuery("delete from com.mitebex.apex.model.TeamTemplateImpl as tmpl where tmpl.owner in (from com.mitebex.apex.model.PersonImpl as person where person.organization = :org)")
                  .setParameter("org", organization)
                  .executeUpdate();
      /** clear tables with foreign keys to criteria */
      getSession().createQuery("delete from com.mitebex.apex.model.search.HibernateSearchCriteriaImpl as crta where crta in (select dt.criteria from com.mitebex.apex.model.DynamicTeamImpl as dt where dt.organization = :org)")
                  .setParameter("org", organization)
                  .executeUpdate();
      /** clear tables with foreign keys to dynamic teams */
      getSession().createQuery("delete from com.mitebex.apex.model.messaging.EnhancedMessageImpl as msg where msg.organization = :org")
                  .setParameter("org", organization)
                  .executeUpdate();
      /** clear company constants */
      getSession().createQuery("delete from com.mitebex.apex.model.CompanyConstantImpl as companyconst where companyconst.organization = :org)")
                  .setParameter("org", organization)
                  .executeUpdate();
      /** clear event domain constants */
      getSession().createQuery("delete from com.mitebex.apex.model.EventDomainConstantImpl as eventconst where eventconst.eventDomain in (from com.mitebex.apex.model.EventDomainImpl as dmn where dmn.organization = :org)")
                  .setParameter("org", organization)
                  .executeUpdate();
      /** clear the dynamic teams */
      List dynamicTeams = getHibernateTemplate().find("from com.mitebex.apex.model.DynamicTeamImpl as dt where dt.organization = ?", organization);         
      // deleteAll works on loaded entities, so unlike the bulk deletes it applies the mapping's
      // cascade settings for each dynamic team.
      getHibernateTemplate().deleteAll(dynamicTeams);
      /** clear the coverage timeframes */
      getSession().createQuery("delete from com.mitebex.apex.model.time.CoverageTimeframeImpl as ctf where ctf.owner.id in (select grp.id from com.mitebex.apex.model.time.GroupImpl as grp where grp.organization = :org)")
      .setParameter("org", organization)
      .executeUpdate();
      
      /** clear the holiday containers */
      List holidayContainers = getHibernateTemplate().find("from com.mitebex.apex.model.time.HolidayContainer as hc where hc.site.id in (select site.id from com.mitebex.apex.model.location.Site as site where site.organization = ?)", organization);
      // Holiday containers are found through the organization's sites, which are deleted later
      // from organization.getSites().
      getHibernateTemplate().deleteAll(holidayContainers);      

      /** clear the static teams */
      getSession().createQuery("delete from com.mitebex.apex.model.TeamImpl as team where team.organization = :org")
      .setParameter("org", organization)
      .executeUpdate();
      
      //remove any WebServiceUser entries for this org
      getSession().createQuery("delete from com.mitebex.apex.model.WebServiceUserImpl as wsuser where wsuser.organization = :org")
      .setParameter("org", organization)
      .executeUpdate();
      
      /** clear fast access scenarios */
      getSession().createQuery("delete from com.mitebex.apex.model.messaging.FastAccessScenarioImpl as scenario where scenario.owner in (from com.mitebex.apex.model.PersonImpl as person where person.organization = :org)")
      .setParameter("org", organization)
      .executeUpdate();
      
      /** clear people */
      getSession().createQuery("delete from com.mitebex.apex.model.PersonImpl as person where person.organization = :org")
      .setParameter("org", organization)
      .executeUpdate();
      
      /** clear recipients */
      getSession().createQuery("delete from com.mitebex.apex.model.RecipientImpl as recipient where recipient.organization = :org")
      .setParameter("org", organization)
      .executeUpdate();
      
      //delete organization specific functions
      getHibernateTemplate().deleteAll(organization.getFunctions());
      // Functions, sites and LDAP entries are removed through the organization's loaded
      // collections, so these collections must be loadable here.
      getHibernateTemplate().deleteAll(organization.getSites());
      //remove LDAPs
      getHibernateTemplate().deleteAll(organization.getLdaps());

      // The password policy is deleted before the organization itself, which is removed last once
      // nothing left above refers to it.
      getHibernateTemplate().delete(organization.getPasswordPolicy());
      getHibernateTemplate().delete(organization);
   }
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getDefaultOrganization()
    */
   public Organization getDefaultOrganization()
   {
      Query query = getSession().createQuery(QUERY_DEFAULT_ORGANIZATION);
      // Returns null when no organization is flagged as default, and fails if more than one is.
      return (Organization) query.uniqueResult();
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getSitesInOrg(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<Site> getSitesInOrg(Organization organization)
   {
      List<Site> sites = getHibernateTemplate().find(QUERY_SITES_IN_ORG, organization);
      return sites;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLanguageById(long)
    */
   public OrgLanguage getOrgLanguageById(long orgLangId)
   {
      return (OrgLanguage) getHibernateTemplate().get(OrgLanguage.class, orgLangId);
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getLanguagesInOrg(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<OrgLanguage> getLanguagesInOrg(Organization organization)
   {
      List<OrgLanguage> languages = getHibernateTemplate().find(QUERY_ORG_LANGUAGES_IN_ORG, organization);
      return languages;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getLanguagesInAllOrg()
    */
   @SuppressWarnings("unchecked")
   public Set<OrgLanguage> getLanguagesInAllOrg()
   {
      Set<OrgLanguage> returnSet = new HashSet<OrgLanguage>();
      // Keyed by language id: each later OrgLanguage for the same language replaces the earlier
      // one, so three organizations that all offer one language yield a single entry, the one that
      // came last in query order.
      Map tmp = new HashMap(); //will just overwrite the dupes since we want one per language
      List<OrgLanguage> results = getHibernateTemplate().find(QUERY_ORG_LANGUAGES_IN_ALL_ORG);
      for(OrgLanguage ol:results)
      {
         tmp.put(ol.getLanguage().getId(), ol);
      }
      returnSet.addAll(tmp.values());
      return returnSet;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLanguageByLanguage(Language, Organization)
    */
   @SuppressWarnings("unchecked")
   public OrgLanguage getOrgLanguageByLanguage(Language language, Organization organization)
   {
      // Both arguments are required; null for either raises TelviRoInvalidArgumentException before
      // any query.
      if (language == null)
      {
         throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_LANGUAGE));
      }
      if (organization == null)
      {
         throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
      }
      // Bound language first, organization second; returns the first match or null when the
      // organization does not offer that language.
      List<OrgLanguage> orgLanguages = getHibernateTemplate().find(QUERY_FIND_BY_LANGUAGE, new Object[] {language, organization});
      if (orgLanguages != null && orgLanguages.size() > 0)
      {
         return orgLanguages.get(0);
      }
      return null;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getTimeZonesInOrg(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<OrgTimeZone> getTimeZonesInOrg(Organization organization)
   {
      List<OrgTimeZone> timeZones = getHibernateTemplate().find(QUERY_ORG_TIME_ZONES_IN_ORG, organization);
      return timeZones;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgTimeZoneByTimeZone(TimeZone, Organization)
    */
   @SuppressWarnings("unchecked")
   public OrgTimeZone getOrgTimeZoneByTimeZone(TimeZone timeZone, Organization organization)
   {
      // Same contract as getOrgLanguageByLanguage: both arguments required, null returned when no
      // match.
      if (timeZone == null)
      {
         throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_TIMEZONE));
      }
      if (organization == null)
      {
         throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
      }
      List<OrgTimeZone> orgTimeZones = getHibernateTemplate().find(QUERY_FIND_BY_TIMEZONE, new Object[] {timeZone, organization});
      if (orgTimeZones != null && orgTimeZones.size() > 0)
      {
         return orgTimeZones.get(0);
      }
      return null;
   }

   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsInOrg(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<Person> getPersonsInOrg(Organization organization)
   {
      List personsInOrg = getHibernateTemplate().find(QUERY_PERSONS_IN_ORG, organization);
      return personsInOrg;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getPersonIDsInOrg(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<Long> getPersonIDsInOrg(Organization organization)
   {
      // The list holds Long ids because the query selects only the id column.
      List ids = getHibernateTemplate().find(QUERY_PERSON_IDS_IN_ORG, organization);
      return ids;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsInOrgExcluding(Person, Organization)
    */
   public List<Person> getPersonsInOrgExcluding(Person person, Organization org)
   {
      // Loads every person of the organization and then drops the first element equal to the given
      // person; a person not in the list leaves it unchanged.
      List<Person> all = getPersonsInOrg(org);
      if (all != null && all.size() > 0)
      {
         all.remove(person);
      }
      return all;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getGroupsInOrg(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<Team> getGroupsInOrg(Organization organization)
   {
      List<Team> groupsInOrg = getHibernateTemplate().find(QUERY_GROUPS_IN_ORG, organization);
      return groupsInOrg;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgDeviceNames(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<OrgDeviceName> getOrgDeviceNames(Organization organization)
   {
      List<OrgDeviceName> orgNames = getHibernateTemplate().find(QUERY_ORG_DEVICE_NAMES_IN_ORG, organization);
      return orgNames;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgDeviceNameByName(Organization, String)
    */
   @SuppressWarnings("unchecked")
   public OrgDeviceName getOrgDeviceNameByName(Organization organization, String deviceName)
   {
      // Bound name first and organization second; the first case-insensitive match is returned, or
      // null.
      List<OrgDeviceName> orgNames = getHibernateTemplate().find(QUERY_FIND_BY_DEVICE_NAME, new Object[] {deviceName, organization});
      if (orgNames != null && orgNames.size() > 0)
      {
         return orgNames.get(0);
      }
      return null;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgDeviceName(Organization, Long)
    */
   @SuppressWarnings("unchecked")
   public OrgDeviceName getOrgDeviceName(Organization organization, Long id)
   {
      // Requires both the id and the organization to match, so an id from another organization
      // returns null.
      List<OrgDeviceName> orgNames = getHibernateTemplate().find(QUERY_FIND_DEVICE_NAME_BY_ID, new Object[] {id, organization});
      if (orgNames != null && orgNames.size() > 0)
      {
         return orgNames.get(0);
      }
      return null;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgDeviceNamesForDeviceType(Organization, DeviceType)
    */
   @SuppressWarnings("unchecked")
   public List<OrgDeviceName> getOrgDeviceNamesForDeviceType(Organization organization, DeviceType deviceType)
   {
      // The device type is matched by its name string against odn.type, so a null deviceType fails
      // before the query runs.
      Object[] values = {organization, deviceType.getName()};
      List<OrgDeviceName> deviceNames = getHibernateTemplate().find("from com.mitebex.apex.model.devices.OrgDeviceName as odn where odn.organization = ? and odn.type = ?",values);
      return deviceNames;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person, DeviceType)
    */   
   public Collection<OrgDeviceName> getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person person,DeviceType deviceType)
   {
      // Starts from every device name of the person's organization for this type and removes each
      // one the person owns, using equals; null entries in the owned set are skipped.
      Organization org = person.getOrganization();
      List allOrgDeviceNames = getOrgDeviceNamesForDeviceType(org, deviceType);
      if(person.getOwnedOrgDeviceNames() != null)
      {
         for(OrgDeviceName devName:person.getOwnedOrgDeviceNames())
            if(devName != null)
               allOrgDeviceNames.remove(devName);       
         return allOrgDeviceNames;
      } 
      else
         return allOrgDeviceNames;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getUserLevelProvidersInOrg(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<OrgUserServiceProvider> getUserLevelProvidersInOrg(Organization organization)
   {
      List<OrgUserServiceProvider> orgUserSvcProviderList = getHibernateTemplate().find(QUERY_USER_LEVEL_PROVIDERS_BY_ORG, organization);
      return orgUserSvcProviderList;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getUserLevelProvidersInOrgForDeviceType(com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.devices.DeviceType)
    */
   @SuppressWarnings("unchecked")
   public List<OrgUserServiceProvider> getUserLevelProvidersInOrgForDeviceType(Organization organization,DeviceType devType) 
   {
      // Uses the session directly with positional parameters: organization at 0 and the device
      // type's name at 1.
      List<OrgUserServiceProvider> orgUserSvcProviderList = getSession()
      .createQuery(QUERY_USER_LEVEL_PROVIDERS_BY_DEVICE_TYPE)
      .setParameter(0, organization)
      .setParameter(1, devType.getName())
      .list();
      return orgUserSvcProviderList;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getCoveragesInOrg(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<Group> getCoveragesInOrg(Organization organization)
   {
      List<Group> coveragesInOrg = getHibernateTemplate().find(QUERY_COVERAGES_IN_ORG, organization);
      return coveragesInOrg;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getRolesInOrg(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<OrgRole> getRolesInOrg(Organization organization)
   {
      // Returns the organization's roles except those named COMPANY, SUPER and USER.
      Query query = getSession().createQuery(QUERY_ORG_ROLES_FILTER_SYSTEM_ROLES);
      query.setParameter("thisorg", organization);
      
      //filter out system roles
      //this should not return any System/Default Roles
      String systemRoleNames[] = { "COMPANY", "SUPER", "USER" };
      
      query.setParameterList("systemRoleNames", systemRoleNames);
      
      return query.list();
   }

   /**
    * Retrieves all orgRoles for the passed in organization regardless of 
    * system/default role or not
    */
   public List<OrgRole> getAllRolesInOrg(Organization organization)
   {
      // Query the DB to get the roles for the org
      Query query = getHibernateTemplate().getSessionFactory().getCurrentSession().createQuery(QUERY_ORG_ROLES);
      query.setParameter(0, organization);

      return query.list();
   }  
   
   /**
    * Returns the administrative groups whose organization is the given one; a null organization is
    * rejected with TelviRoInvalidArgumentException instead of running a query that would match
    * nothing.
    */
   @SuppressWarnings("unchecked")
   public Collection<AdministrativeGroup> getAdministrativeGroupsInOrg(Organization organization) {
	   if (organization == null)
	      throw new TelviRoInvalidArgumentException("Cannot query with a NULL Organization.");	   
       return getHibernateTemplate().find(QUERY_ADMIN_GROUPS_BY_ORG, organization);
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getHolidaysInOrg(com.mitebex.apex.model.location.Organization)
    */
   @SuppressWarnings("unchecked")
   public List<Holiday> getHolidaysInOrg(Organization organization) {
       List<Holiday> holidays = getHibernateTemplate().find(QUERY_ORG_HOLIDAYS_IN_ORG, organization);
       return holidays;
    }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getHolidaysInOrgWithCountry(Organization, Country)
    */
   @SuppressWarnings("unchecked")
   public List<Holiday> getHolidaysInOrgWithCountry(Organization organization, Country country)
   {
      // Bound organization first, country second, in line with QUERY_ORG_HOLIDAYS_IN_ORG_COUNTRY.
      List<Holiday> orgHolidays = getHibernateTemplate().find(QUERY_ORG_HOLIDAYS_IN_ORG_COUNTRY, new Object[] {organization, country});
      return orgHolidays;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgHoliday(long)
    */
   public Holiday getOrgHoliday(long orgHolidayId) {
       // Loads by OrgHoliday class, so an id belonging to another holiday subclass is not returned
       // by this method.
       return (Holiday) getHibernateTemplate().get(OrgHoliday.class, orgHolidayId);
    }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getCustomHolidaysInOrg(com.mitebex.apex.model.location.Organization)
    */
   @SuppressWarnings("unchecked")
   public List<Holiday> getCustomHolidaysInOrg(Organization organization) {
       List<Holiday> holidays = getHibernateTemplate().find(QUERY_CUSTOM_HOLIDAYS_IN_ORG, organization);
       return holidays;
    }
   

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getCountriesInOrgByCountryCode(com.mitebex.apex.model.location.Organization, String)
    */   
   public Country getCountriesInOrgByCountryCode(Organization organization, String countryCode){
      // uniqueResult gives null when the organization has no country with that code.
      Query query = getSession().createQuery(QUERY_ORG_COUNTRY_IN_ORG_BY_CODE);
      query.setParameter("org", organization);
      query.setParameter("countryCode", countryCode);
      return (Country)query.uniqueResult();
      
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLDAPByNameInOrg(long, String)
    */
   public OrgLDAP getOrgLDAPByNameInOrg(long orgId, String referenceKey){
      // The name is matched exactly within the organization; null when absent.
      Query query = getSession().createQuery(QUERY_LDAP_BY_NAME_IN_ORG);
      query.setParameter("orgId", orgId);
      query.setParameter("name", referenceKey);
      return (OrgLDAP)query.uniqueResult();   
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLDAPByOrg(long)
    */
   public List<OrgLDAP> getOrgLDAPByOrg(long orgId){
      Query query = getSession().createQuery(QUERY_ALL_LDAP_IN_ORG);
      query.setParameter("orgId", orgId);
      return query.list();   
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(com.mitebex.apex.model.location.Organization)
    */
   public void saveOrUpdate(Organization organization){
      // Rejects null before saving, since the organization id is needed for the cache evictions
      // that follow.
      if (organization == null)
      {
         throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG));
      }
      // Save, then evict the cached organization collections so they are reloaded.
      getHibernateTemplate().saveOrUpdate(organization);
      // Evicts the cached sites, languages, time zones, countries and event domains for this
      // organization id; ldaps and holidays are evicted by their own save and delete methods
      // instead.
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.sites", organization.getId());
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.countries", organization.getId());
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.eventDomains", organization.getId());
      // Flushing at the end pushes the SQL for the save to the database before the method returns.
      getHibernateTemplate().flush();
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(com.mitebex.apex.model.location.OrgLDAP)
    */
   public void saveOrUpdate(OrgLDAP orgLDAP){
      if (orgLDAP == null)
      {
         throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG_LDAP));
      }
      getHibernateTemplate().saveOrUpdate(orgLDAP);
      // Ensure we flush out the collection of Org LDAPs.
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.ldaps", orgLDAP.getOrganization().getId());
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(OrgLanguage)
    */
   public void saveOrUpdate(OrgLanguage orgLanguage)
   {
      getHibernateTemplate().saveOrUpdate(orgLanguage);
      // The organization is read after the save; its id selects the orgLanguages cache entry to
      // drop.
      Organization organization = orgLanguage.getOrganization();
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getSitesWithCountry(Organization, Country)
    */
   @SuppressWarnings("unchecked")
   public List<Site> getSitesWithCountry(Organization organization, Country country)
   {
      // Bound country first, then organization.
      List<Site> sitesWithCountry = getHibernateTemplate().find(QUERY_SITES_WITH_COUNTRY, new Object[] {country, organization});
      return sitesWithCountry;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getSitesWithOrgLanguage(Organization, OrgLanguage)
    */
   @SuppressWarnings("unchecked")
   public List<Site> getSitesWithOrgLanguage(Organization organization, OrgLanguage orgLanguage)
   {
      List<Site> sitesWithOrgLanguage = getHibernateTemplate().find(QUERY_SITES_WITH_ORG_LANGUAGE, new Object[] {orgLanguage, organization});
      return sitesWithOrgLanguage;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getSitesWithOrgTimeZone(Organization, OrgTimeZone)
    */
   @SuppressWarnings("unchecked")
   public List<Site> getSitesWithOrgTimeZone(Organization organization, OrgTimeZone orgTimeZone)
   {
      List<Site> sitesWithOrgTimeZone = getHibernateTemplate().find(QUERY_SITES_WITH_ORG_TIMEZONE, new Object[] {orgTimeZone, organization});
      return sitesWithOrgTimeZone;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getSitesWithOrgCluster(Organization, OrgCluster)
    */
   @SuppressWarnings("unchecked")
   public List<Site> getSitesWithOrgCluster(Organization organization, OrgCluster orgCluster)
   {
      List<Site> sitesWithOrgCluster = getHibernateTemplate().find(QUERY_SITES_WITH_ORG_CLUSTER, new Object[] {orgCluster, organization});
      return sitesWithOrgCluster;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getSubscriptionsWithOrgTimeZone(OrgTimeZone)
    */
   @SuppressWarnings("unchecked")
   public List<Subscription> getSubscriptionsWithOrgTimeZone(OrgTimeZone orgTimeZone)
   {
      // Matches on the time zone of each subscription's time frame, across all organizations.
      List<Subscription> subsWithOrgTimeZone = getHibernateTemplate().find(QUERY_SUBSCRIPTIONS_WITH_ORG_TIMEZONE, orgTimeZone);
      return subsWithOrgTimeZone;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getHolidaysWithCountry(Country)
    */
   @SuppressWarnings("unchecked")   
   public List<Holiday> getHolidaysWithCountry(Country country)
   {
      // Matches holidays of the given country without an organization condition.
      List<Holiday> holidaysWithCountry = getHibernateTemplate().find(QUERY_HOLIDAYS_WITH_COUNTRY, country);
      return holidaysWithCountry;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsWithOrgLanguage(OrgLanguage)
    */
   @SuppressWarnings("unchecked")   
   public List<Person> getPersonsWithOrgLanguage(OrgLanguage orgLanguage)
   {
      List<Person> personsWithOrgLanguage = getHibernateTemplate().find(QUERY_PERSONS_WITH_ORG_LANGUAGE, orgLanguage);
      return personsWithOrgLanguage;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsWithOrgTimeZone(OrgTimeZone)
    */
   @SuppressWarnings("unchecked")   
   public List<Person> getPersonsWithOrgTimeZone(OrgTimeZone orgTimeZone)
   {
      List<Person> personsWithOrgTimeZone = getHibernateTemplate().find(QUERY_PERSONS_WITH_ORG_TIMEZONE, orgTimeZone);
      return personsWithOrgTimeZone;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getCoveragesWithOrgTimeZone(OrgTimeZone)
    */
   @SuppressWarnings("unchecked")   
   public List<Group> getCoveragesWithOrgTimeZone(OrgTimeZone orgTimeZone)
   {
      List<Group> coveragesWithOrgTimeZone = getHibernateTemplate().find(QUERY_COVERAGES_WITH_ORG_TIMEZONE, orgTimeZone);
      return coveragesWithOrgTimeZone;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgLDAP(long)
    */
   public OrgLDAP getOrgLDAP(long orgLDAPId)
   {   
   	// Loads through the OrgLDAPImpl class; null when no row has the id.
   	return (OrgLDAP) getHibernateTemplate().get(OrgLDAPImpl.class, orgLDAPId);
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrgLDAP(OrgLDAP)
    */
   public void deleteOrgLDAP(OrgLDAP orgLDAP)
   {
   	getHibernateTemplate().delete(orgLDAP);
   }  

    /*
     * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(OrgTimeZone)
     */
   public void saveOrUpdate(OrgTimeZone orgTimeZone)
   {
      // After saving, drops the cached orgTimeZones collection of the owning organization.
      getHibernateTemplate().saveOrUpdate(orgTimeZone);
      Organization organization = orgTimeZone.getOrganization();
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
   }

   /*
    * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(OrgHoliday)
    */
  public void saveOrUpdate(OrgHoliday orgHoliday)
   {
      getHibernateTemplate().saveOrUpdate(orgHoliday);
      Organization organization = orgHoliday.getOrganization();
      // Evicts the holidays collection of the owning organization.
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.holidays", organization.getId());
   }
 
  /*
  * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdate(OrgCluster)
  */
 public void saveOrUpdate(OrgCluster orgCluster)
 {
    // No collection eviction follows this save, unlike the language, time zone and holiday
    // variants.
    getHibernateTemplate().saveOrUpdate(orgCluster);
 }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrgLanguage(OrgLanguage)
    */
   public void deleteOrgLanguage(OrgLanguage orgLanguage)
   {
   	getHibernateTemplate().delete(orgLanguage);
      // The organization is read from the deleted object itself to find which cached collection to
      // evict.
      Organization organization = orgLanguage.getOrganization();
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrgTimeZone(OrgTimeZone)
    */
   public void deleteOrgTimeZone(OrgTimeZone orgTimeZone)
   {
   	getHibernateTemplate().delete(orgTimeZone);
      Organization organization = orgTimeZone.getOrganization();
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrgHoliday(OrgHoliday)
    */
   public void deleteOrgHoliday(OrgHoliday orgHoliday)
   {
   	getHibernateTemplate().delete(orgHoliday);
      Organization organization = orgHoliday.getOrganization();
      getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.holidays", organization.getId());
   	
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#deleteOrgCluster(OrgCluster)
    */
   public void deleteOrgCluster(OrgCluster orgCluster)
   {
   	getHibernateTemplate().delete(orgCluster);
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getUserServiceProvider(long)
    */
   public UserServiceProvider getUserServiceProvider(long ulpId)
   {
      return (UserServiceProvider) getHibernateTemplate().get(UserServiceProvider.class, ulpId);
   }  
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgUserServiceProvider(long)
    */
   public OrgUserServiceProvider getOrgUserServiceProvider(long id)
   {
      return (OrgUserServiceProvider) getHibernateTemplate().get(OrgUserServiceProvider.class, id);
   } 

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getAllRecipientsInOrg(Organization)
    */
   @SuppressWarnings("unchecked")
   public List<Recipient> getAllRecipientsInOrg(Organization organization)
   {
      // A null organization is rejected before any of the four queries runs.
      if (organization == null)
      {
         throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG));
      }
      // Concatenates persons, teams, devices and coverages in that order; the list is typed as
      // Recipient, so every entity from these queries is expected to be a Recipient.
      List<Recipient> allRecipients = new ArrayList<Recipient>();
      allRecipients.addAll(getHibernateTemplate().find(
                  QUERY_PERSONS_IN_ORG, organization));
      allRecipients.addAll(getHibernateTemplate().find(
                  QUERY_GROUPS_IN_ORG, organization));
      allRecipients.addAll(getHibernateTemplate().find(
               QUERY_DEVICES_IN_ORG, organization));
      allRecipients.addAll(getHibernateTemplate().find(
                  QUERY_COVERAGES_IN_ORG, organization));

      return allRecipients;
   }

	
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#addCustomAttributeCategory(String, String)
    */
	public void addCustomAttributeCategory(String orgId, String category)
	{
		// The orgId string is parsed with Long.parseLong, so a non-numeric value throws
		// NumberFormatException, and it must name an existing organization.
		Organization org = getOrganizationById(Long.parseLong(orgId));
		// The organization adds the category by name; saveOrUpdate(Organization) then saves it and
		// evicts the cached collections.
		org.addCustomAttributeCategory(category);
		saveOrUpdate(org);
	}
	
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#removeCustomAttributeCategory(String, String)
    */
	public void removeCustomAttributeCategory(String orgId, String categoryId)
	{
		Organization org = getOrganizationById(Long.parseLong(orgId));
		// The category is looked up by id through customDao.
		CustomAttributeCategory category = getCustomDao().getCustomAttributeCategory(categoryId);
		// The organization is saved even when it or the category was not found. With an unknown
		// orgId, saveOrUpdate then throws TelviRoCouldNotSaveOrUpdateException.
		if(org!=null  && category != null)
		{
		   org.getCustomAttributeCategories().remove(category);
		}
		saveOrUpdate(org);
	}

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#addCustomAttributeCategory(String, CustomAttributeCategory)
    */
	public void addCustomAttributeCategory(String orgId, CustomAttributeCategory category)
	{
		// Nothing happens when either argument is null; the organization is saved only when the
		// category is not already in its collection, so adding the same category twice saves once.
		if(orgId!= null && category!= null)
		{
			Organization org = getOrganizationById(Long.parseLong(orgId));
			if(!org.getCustomAttributeCategories().contains(category))
			{
				org.getCustomAttributeCategories().add(category);
				saveOrUpdate(org);
			}
		}
	}
	/**
    * @see com.mitebex.apex.dao.OrganizationDAO#getCustomAttributeCategoryByExternalKey(long, String)
    */
	public CustomAttributeCategory getCustomAttributeCategoryByExternalKey(long orgId, String externalKey)
	{
	   // Returns the first category of this organization with the external key, or null.
	   Query query = getSession().createQuery(QUERY_ORG_ATTRIBUTE_CATEGORY_BY_EXTERNALKEY);
	   query.setParameter("orgId", orgId);
	   query.setParameter("externalKey", externalKey);
	   List result =query.list();
	   if(result != null && result.size() > 0)
	   {
	      return (CustomAttributeCategory) result.get(0);
	   }
	   return null;
	}
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getCustomAttributeByExternalKey(long, String)
    */
	public Attribute getCustomAttributeByExternalKey(long orgId, String externalKey)
	{
      // Returns the first attribute under any of the organization's categories with this external
      // key, or null.
      Query query = getSession().createQuery(QUERY_ORG_ATTRIBUTE_BY_EXTERNALKEY);
      query.setParameter("orgId", orgId);
      query.setParameter("externalKey", externalKey);
      List result =query.list();
      if(result != null && result.size() > 0)
      {
         return (Attribute) result.get(0);
      }
      return null;
	}

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getCustomFieldByExternalKey(long, String)
    */   
   public CustomField getCustomFieldByExternalKey(long orgId, String externalKey)
   {
      // Returns the first custom field of the organization with this external key, or null.
      Query query = getSession().createQuery(QUERY_ORG_CUSTOM_FIELD_BY_EXTERNALKEY);
      query.setParameter("orgId", orgId);
      query.setParameter("externalKey", externalKey);
      List result =query.list();
      if(result != null && result.size() > 0)
      {
         return (CustomField) result.get(0);
      }
      return null;
   }

   public List<CustomPage> getCustomPagesInOrg(Organization org)
   {
      // Delegates entirely to customDao.
      return getCustomDao().getCustomPagesInOrg(org);
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#removeCustomField(String, String)
    */
	public void removeCustomField(String orgId, String customFieldId)
	{
		// Both ids are required; the field is loaded through customDao and removed from the
		// organization before saving.
		if (orgId != null && customFieldId != null)
		{
	      Organization org = getOrganizationById(Long.parseLong(orgId));
	      CustomField cField = customDao.getCustomField(customFieldId);
	      org.removeCustomField(cField);
	      saveOrUpdate(org);
		}
	}
	
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#removeCustomFields(String, Collection<String>)
    */
	public Map<String, String> removeCustomFields(String orgId, Collection<String> customFieldIds)
	{
	   // Maps the name of each field that could not be removed to the reason; an empty map means
	   // every requested field was removed.
	   Map<String, String> result = new HashMap<String, String>();
      if (orgId != null && customFieldIds != null && !customFieldIds.isEmpty())
      {
         Organization org = getOrganizationById(Long.parseLong(orgId));
         // A TreeSet without a comparator orders its elements by their natural order, so
         // CustomField values must be Comparable; it also keeps one entry per equal field if an id
         // is listed twice.
         Collection<CustomField> toBeRemoved = new TreeSet<CustomField>();
         for (String fieldId : customFieldIds)
         {
            // Looks the field up among the organization's own fields, so an id from another
            // organization yields null here.
            CustomField cf = getCustomField(orgId,fieldId);

            // Dynamic-team use is checked first, so a field used both by a dynamic team and by
            // users is reported as "DYNAMIC_TEAM"; two blocked fields with the same name share one
            // map key.
            if (dynamicTeamWithCustomFieldIdExists(cf))
            {
               result.put(cf.getName(), "DYNAMIC_TEAM");
            }

            else if (UserWithCustomFieldIdInUse(cf))
            {
               result.put(cf.getName(), "USER");
            }
            else
            {
               toBeRemoved.add(cf);
            }
            
         }
         // Only fields that passed both checks are removed, and the organization is saved once for
         // the whole batch.
         org.removeCustomFields(toBeRemoved);
         saveOrUpdate(org);
      }
      return result;
	}
	
	/**
	 * Counts CustomValueImpl rows that reference the field through the query builder; any count
	 * above zero means the field is in use, e.g. a count of 3 returns true.
	 */
	private boolean UserWithCustomFieldIdInUse(CustomField field)
	{
        Session currentSession = getHibernateTemplate().getSessionFactory()
              .getCurrentSession();

        TelviRoQueryBuilder telviRoQueryUtil = new TelviRoQueryBuilder();

        // The builder is configured with an entity name, no alias, a select clause, the entity
        // class and the current session before the condition is added with and().
        telviRoQueryUtil.setEntityName("customFldCriterion");
        telviRoQueryUtil.setUseAlias(false);
        telviRoQueryUtil.setIncludeSelect(true);
        telviRoQueryUtil.setEntityClass(CustomValueImpl.class);
        telviRoQueryUtil.setHibernateSession(currentSession);

        StringBuilder criterianSql = new StringBuilder();
        criterianSql.append("customFldCriterion.customField = :field");
        
        telviRoQueryUtil.and(criterianSql.toString());
        // getCountQuery gives a query whose single result is a Long count, which uniqueResult
        // returns below.
        Query query = telviRoQueryUtil.getCountQuery();
    
        query.setParameter("field", field);
        
        Integer result = ((Long) query.uniqueResult()).intValue();
        
        if (result == null || result == 0)
        {
           return false;
        }
        else
        {
           return true;
        }
	}
	
	/**
	 * Same count pattern as UserWithCustomFieldIdInUse, but over CustomFieldSearchCriterionImpl,
	 * so it reports whether any search criterion refers to the field.
	 */
	public boolean dynamicTeamWithCustomFieldIdExists(CustomField field)
	{
        Session currentSession = getHibernateTemplate().getSessionFactory()
              .getCurrentSession();

        TelviRoQueryBuilder telviRoQueryUtil = new TelviRoQueryBuilder();

        telviRoQueryUtil.setEntityName("customFldCriterion");
        telviRoQueryUtil.setUseAlias(false);
        telviRoQueryUtil.setIncludeSelect(true);
        telviRoQueryUtil.setEntityClass(CustomFieldSearchCriterionImpl.class);
        telviRoQueryUtil.setHibernateSession(currentSession);

        StringBuilder criterianSql = new StringBuilder();
        criterianSql.append("customFldCriterion.customField = :field");
        
        telviRoQueryUtil.and(criterianSql.toString());
        Query query = telviRoQueryUtil.getCountQuery();
    
        query.setParameter("field", field);
        
        Integer result = ((Long) query.uniqueResult()).intValue();
        
        if (result == null || result == 0)
        {
           return false;
        }
        else
        {
           return true;
        }
	}
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#addCustomField(String, CustomField)
    */
	public void addCustomField(String orgId, CustomField customField)
	{
		// Nothing happens when an argument is null or the organization id is unknown; a field
		// already in the organization's collection is not added again.
		if (orgId != null && customField != null)
		{
	      Organization org = getOrganizationById(Long.parseLong(orgId));
	      if(org!=null && !org.getCustomFields().contains(customField))
	      {
	         org.getCustomFields().add(customField);
	         saveOrUpdate(org);
	      }
		}
	}
	

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#addCustomField(String, CustomField, Collection)
    */
   public void addCustomField(String orgId, CustomField customField, Collection<String> predefined_values)
   {
      if (orgId != null && customField != null)
      {
         Organization org = getOrganizationById(Long.parseLong(orgId));
         if(org!=null && !org.getCustomFields().contains(customField))
         {
            // The predefined values are attached to the field before it joins the organization, so
            // saving the organization stores them together.
            customField.addValues(predefined_values);
            org.getCustomFields().add(customField);
            saveOrUpdate(org);
         }
      }
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getCustomField(String, String)
    */
    public CustomField getCustomField(String orgId, String customFieldId)
    {
       CustomField result = null;
       // Returns null when either id is null, the organization does not exist or none of its
       // fields has the id.
       if (orgId != null && customFieldId != null)
       {
          Organization org = getOrganizationById(Long.parseLong(orgId));
          if (org != null)
          {
             Collection<CustomField> fields = org.getCustomFields();
             for (CustomField field : fields)
             {
                // customFieldId is parsed on each pass through the loop; a non-numeric id throws
                // NumberFormatException once the organization has at least one field.
                if (field.getId() == Long.parseLong(customFieldId))
                {
                   result = field;
                   break;
                }
             }
          }
       }
       return result;
    }
    
    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#removeEventDomains(String, Collection<String>)
     */
    public void removeEventDomains(String orgId, Collection<String> eventDomainIds)
    {
       // A null or empty id collection makes this a no-op; otherwise subscriptionDAO does the
       // removal.
       if (orgId != null && eventDomainIds != null && !eventDomainIds.isEmpty())
       {
          subscriptionDAO.removeEventDomains(orgId, eventDomainIds);
       }
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#mergeOrganization(Organization)
     */
    public Organization mergeOrganization(Organization unmergedOrganization)
    {    
       if (unmergedOrganization == null)
       {
          throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG_MERGE));         
       }

       // merge copies the state onto the session's persistent instance and returns that instance;
       // the argument itself stays detached.
       return (Organization)getHibernateTemplate().merge(unmergedOrganization);         
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#mergeOrgHoliday(OrgHoliday)
     */
    public OrgHoliday mergeOrgHoliday(OrgHoliday unmergedOrgHoliday)
    {
       if (unmergedOrgHoliday == null)
       {
          throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY_MERGE));         
       }

       return (OrgHoliday)getHibernateTemplate().merge(unmergedOrgHoliday);         
    }
    
    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#mergeOrgTimeZone(OrgTimeZone)
     */
    public OrgTimeZone mergeOrgTimeZone(OrgTimeZone unmergedOrgTimeZone)
    {
       if (unmergedOrgTimeZone == null)
       {
          throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_TIMEZONE_MERGE));
       }

       return (OrgTimeZone)getHibernateTemplate().merge(unmergedOrgTimeZone);         
    }

    /**
     * @see com.mitebex.apex.dao.OrganizationDAO#mergeOrgLanguage(OrgLanguage)
     */
    public OrgLanguage mergeOrgLanguage(OrgLanguage unmergedOrgLanguage)
    {    
       if (unmergedOrgLanguage == null)
       {
          throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_LANGU_MERGE));         
       }         

       return (OrgLanguage)getHibernateTemplate().merge(unmergedOrgLanguage);         
    }

      /**
     * @see com.mitebex.apex.dao.OrganizationDAO#getSystemOrganizationCount()
     */
    public int getSystemOrganizationCount()
    {
       // No filter is enabled here, so unlike getNumberOfOrganizations the company template is
       // counted unless the caller's session already has ExcludeCompanyTemplate on; a null count
       // gives 0.
       Query query = getSession().createQuery(QUERY_COUNT_SYSTEM_ORGS);
       Long result = (Long)query.uniqueResult();
       if(result != null)
       {
          return result.intValue();
       }
       return 0;
    }
    
    /**
     * @return SubscriptionDAO
     */
    public SubscriptionDAO getSubscriptionDAO() {
       return subscriptionDAO;
    }

    /**
     * @param subscriptionDAO the subscriptionDAO to set
     */
    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
       this.subscriptionDAO = subscriptionDAO;
    }

    /**
    * @return the customDao
    */
   public CustomDAO getCustomDao()
   {
      return customDao;
   }

   /**
    * @param customDao the customDao to set
    */
   public void setCustomDao(CustomDAO customDao)
   {
      this.customDao = customDao;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#checkIfLDAPNameExists(Long, String, Long)
    */
   public boolean checkIfLDAPNameExists(Long companyId, String name, Long ldapId)
   {
      // All three arguments are required and each null raises TelviRoInvalidDataException.
      if (name == null)
      {
         throw new TelviRoInvalidDataException("Cannot query a NULL ldap name");
      }
      if (ldapId == null)
      {
         throw new TelviRoInvalidDataException("Cannot query a NULL ldapId");
      }
      if (companyId == null)
      {
         throw new TelviRoInvalidDataException("Cannot query a NULL companyId");
      }
      
      Query query = getSession().createQuery(QUERY_CHECK_IF_LDAP_NAME_EXISTS);
      query.setParameter("name", name);
      query.setParameter("orgId", companyId);
      query.setParameter("ldapId", ldapId);
      
      // result is unboxed for the comparison; any match other than the entry with ldapId, e.g. a
      // count of 1, returns true.
      Long result = (Long)query.uniqueResult();
      
      if (result >= 1)
      {
         return true;
      }
      
      return false;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#hasLDAPUsers(Long, Long)
    */
   public boolean hasLDAPUsers(Long companyId, Long ldapId)
   {
      if (ldapId == null)
      {
         throw new TelviRoInvalidDataException("Cannot query a NULL ldapId");
      }
      if (companyId == null)
      {
         throw new TelviRoInvalidDataException("Cannot query a NULL companyId");
      }
      
      // True when at least one web credential in the organization uses the LDAP entry.
      Query query = getSession().createQuery(QUERY_LDAP_USER_COUNT);
      query.setParameter("orgId", companyId);
      query.setParameter("ldapId", ldapId);
      
      Long result = (Long)query.uniqueResult();
      
      if (result >= 1)
      {
         return true;
      }
      
      return false;
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#checkIfCompanyNameExists(String,Long)
    */
   public boolean checkIfCompanyNameExists(String companyName, Long companyId)
   {
      
      // Both the name and the id are required before the query runs.
      if (companyName == null)
      {
         throw new TelviRoInvalidDataException("Cannot query a NULL customHolidayId");
      }
      if (companyId == null)
      {
         throw new TelviRoInvalidDataException("Cannot query a NULL companyId");
      }
      
      // Parameter order follows the query: index 0 is the id to exclude, index 1 the name compared
      // case-insensitively.
      Query query = getSession().createQuery(QUERY_CHECK_IF_COMPANY_NAME_EXISTS);
      query.setParameter(0, companyId);
      query.setParameter(1, companyName);
      
      Long result = (Long)query.uniqueResult();
      
      if (result >= 1)
      {
         return true;
      }
      
      return false;
   }
   

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#checkIfOrgDeviceNameNameExists(String, DeviceType, Long)
    */
   public boolean checkIfOrgDeviceNameNameExists(String name, DeviceType deviceType, Long companyId)
   {
      // The name must pass StringUtility.isEmptyString, and deviceType and companyId must be
      // non-null, before the query runs.
      if (StringUtility.isEmptyString(name))
      {
         throw new TelviRoInvalidDataException("Cannot query a NULL name");
      }
      if (deviceType == null)
      {
         throw new TelviRoInvalidDataException("Cannot query a NULL deviceType");
      }
      if (companyId == null)
      {
         throw new TelviRoInvalidDataException("Cannot query a NULL companyId");
      }
   
      Query query = getSession().createQuery(QUERY_CHECK_IF_ORG_DEVICE_NAME_NAME_EXISTS);
      query.setParameter("name", name);
      query.setParameter("orgId", companyId);
      
      // A null count is treated as "does not exist"; any count of at least 1 returns true.
      Long result = (Long)query.uniqueResult();
      if(result != null)
      {
         if (result >= 1)
         {
            return true;
         }
      }
      
      return false;
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getPersonsByOrgLDAP(com.mitebex.apex.model.location.OrgLDAP)
    */
	public Collection<Person> getPersonsByOrgLDAP(OrgLDAP orgLdap) {
		// Matches persons through their web credential's LDAP id, with no organization condition.
		Query query = getSession().createQuery(QUERY_GET_PERSONS_USING_ORG_LDAP);
		query.setParameter("ldapId", orgLdap.getId());

		Collection result =query.list();
		return result;  
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}
	
	/**
    * @see com.mitebex.apex.dao.OrganizationDAO#getCompanyTemplate()
    */
	public Organization getCompanyTemplate() {
		// Loads the fixed COMPANY_TEMPLATE_ID row; null if that organization does not exist.
		return (Organization) getOrganizationById(COMPANY_TEMPLATE_ID);
	}

	public void disableSSOForAllCompanies() 
	{
		// Sets singleSignOnAllowed to false on every organization in one statement.
		Query query = getSession().createQuery(QUERY_DISABLE_SSO_FOR_ALL_ORGS);
		query.executeUpdate();
	}
	
	/**
    * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdateOrgQuotas(OrgQuota)
    */
	public void saveOrUpdateOrgQuotas(OrgQuota newOrgQuota){
	   // Saves or updates a single quota row; the totals queries read these rows by quota type.
	   getHibernateTemplate().saveOrUpdate(newOrgQuota);
	   
	}

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getOrgQuotaTotals(Organization)
    */   
   public OrgQuotas getOrgQuotaTotals(Organization organization){
      // uniqueResult fits because the query is restricted to one organization and the projection
      // yields one OrgQuotas per organization.
      Query query = getSession().createQuery(QUERY_GET_ORGQUOTA_TOTALS_BY_ORG);
      query.setParameter("org", organization);
      return (OrgQuotas)query.uniqueResult();
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getAllOrgQuotaTotals()
    */      
   public List<OrgQuotas> getAllOrgQuotaTotals(){
      return getSession().createQuery(QUERY_GET_ORGQUOTA_TOTALS).list();
   }
   
   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#getAllActiveOrgQuotas()
    */      
   public List<OrgQuotas> getAllActiveOrgQuotas(){
      Query query = getSession().createQuery(QUERY_GET_ACTIVE_ORG_QUOTAS);
      // The status is bound with the custom OrganizationStatusUserType so the enum value is
      // converted to the column value the same way the entity mapping does.
      query.setParameter("orgStatus", OrganizationStatus.ACTIVE, Hibernate.custom(OrganizationStatusUserType.class));
      return query.list();
   }

   /**
    * @see com.mitebex.apex.dao.OrganizationDAO#saveOrUpdateDomain(EventDomainImpl)
    */
   public void saveOrUpdateDomain(EventDomainImpl eventDomain){
      // first delete all existing response configurations of the domain.
      getSession().createQuery("delete from ResponseConfiguration where domain.id = :domainId").setParameter("domainId", eventDomain.getId()).executeUpdate();
     
      // The flush sends the delete and any pending changes to the database before the
      // configurations are rebuilt.
      getSession().flush();
      
      Set<ResponseConfiguration> newSet = new HashSet<ResponseConfiguration>();
      // Each existing configuration is copied into a new ResponseConfiguration with null as its
      // first argument and eventDomain as owner, keeping full text, short text, digit and
      // contribution; the originals stand for rows the bulk delete already removed.
      for(ResponseConfiguration configuration : eventDomain.getResponseConfigurations()){
         ResponseConfiguration copy = new ResponseConfiguration(null, eventDomain, configuration.getFullText(), configuration.getShortText(), configuration.getDigit(), configuration.getContribution());
         newSet.add(copy);
      }
      
      // Replacing the set and saving the domain persists the copies as the domain's only response
      // configurations.
      eventDomain.setResponseConfigurations(newSet);
      getSession().saveOrUpdate(eventDomain);
   }

}
