/*
 * Provides the organization data access layer on Spring's HibernateDaoSupport: lookups, counts and
 * existence checks for an organization and the entities scoped to it, plus saves, merges and
 * deletes. Most reads run HQL held in static strings, bound by position or by name, with native
 * SQL for a few tables reached by column name. Several writes that change an org's child entities
 * evict the matching second-level collection caches keyed by org id. Deleting an organization
 * walks dependent tables child-first, each stage committed in its own transaction by helpers that
 * clear the session afterwards, the query-queue helper also retrying a batch when the connection
 * is reported closed.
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
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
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
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.helper.NullUtil;

import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class OrganizationDAOImpl extends HibernateDaoSupport implements OrganizationDAO {
    private static final LogProxy LOGGER = new LogProxy(OrganizationDAOImpl.class);

    /**
     * Id of the organization that getCompanyTemplate loads; the quota queries append it so the
     * template never appears in quota results, and QUERY_DEFAULT_ORGANIZATION repeats the same
     * value as the literal 2.
     */
    private static final long COMPANY_TEMPLATE_ID = 2;
    /**
     * Matches a category by external key only among the categories attached to the given org, so
     * two orgs may use the same key without clashing; the caller takes the first row.
     */
    private static final String QUERY_ORG_ATTRIBUTE_CATEGORY_BY_EXTERNALKEY = " select cat " +
            "from com.mitebex.apex.model.location.Organization org, " +
            "com.mitebex.apex.attributes.CustomAttributeCategoryImpl cat " +
            "where cat in elements(org.customAttributeCategories) " +
            " and cat.externalKey = :externalKey " +
            " and org.id = :orgId";

    /**
     * Same idea one level down: an attribute qualifies only when its category belongs to the org,
     * so attributes of categories not attached to the org are not found.
     */
    private static final String QUERY_ORG_ATTRIBUTE_BY_EXTERNALKEY = " select attr " +
            "from com.mitebex.apex.attributes.AttributeImpl attr, " +
            "      com.mitebex.apex.model.location.Organization org " +
            " where attr.category in elements(org.customAttributeCategories) " +
            " and org.id = :orgId " +
            " and attr.externalKey = :externalKey ";

    private static final String QUERY_ORG_CUSTOM_FIELD_BY_EXTERNALKEY = " select custom_field " +
            "from com.mitebex.apex.model.location.Organization org, " +
            "com.mitebex.apex.model.CustomFieldImpl custom_field " +
            "where custom_field in elements(org.customFields) " +
            " and custom_field.externalKey = :externalKey " +
            " and org.id = :orgId";

    /**
     * The current org id is excluded so an org being renamed does not collide with itself; the
     * argument is lowered and trimmed but the stored name is only lowered. Example: org 5 named
     * "Acme" checking " ACME " with id 5 counts 0, while the same check with id 6 counts 1.
     */
    private static final String QUERY_CHECK_IF_COMPANY_NAME_EXISTS = " select count(org) " +
            " from com.mitebex.apex.model.location.Organization as org " +
            " where org.id != ? " +
            " and lower(org.name) = trim(lower(?)) ";

    /**
     * Case-insensitive count of other orgs using the prefix; unlike the name check, neither side
     * is trimmed.
     */
    private static final String QUERY_CHECK_IF_HOSTNAME_PREFIX_IN_USE = " select count(org) " +
            " from com.mitebex.apex.model.location.Organization as org " +
            " where org.id != ? " +
            " and lower(org.hostnamePrefix) = lower(?) ";

    /**
     * Counts same-named LDAP configurations inside one org, ignoring case and excluding the LDAP
     * being edited.
     */
    private static final String QUERY_CHECK_IF_LDAP_NAME_EXISTS = " select count(ldap) " +
															" from com.mitebex.apex.model.location.OrgLDAPImpl as ldap " +
															" where ldap.id != :ldapId and " +
															" lower(ldap.name) = lower(:name) and " +
															" ldap.organization.id = :orgId ";

	/**
	 * Counts web credentials bound to one LDAP configuration within the org; hasLDAPUsers treats
	 * any non-zero count as in use.
	 */
	private static final String QUERY_LDAP_USER_COUNT = " select count(webCred.person) " +
															" from com.mitebex.apex.model.WebCredentialImpl as webCred " +
															" where webCred.orgLDAP.id = :ldapId and " +
															" webCred.organization.id = :orgId ";

    /**
     * Counts every organization row, the company template included.
     */
    private static final String QUERY_NUM_COMPANY = " select count(org) " +
                                                 " from com.mitebex.apex.model.location.Organization as org ";
	/**
	 * Names come back as stored; getAllOrganizationNames lowercases them afterwards.
	 */
	private static final String QUERY_COMPANY_NAMES = " select org.name " +
			" from com.mitebex.apex.model.location.Organization as org ";

    /**
     * Matches device names case-insensitively within one org, with no condition on device type.
     */
    private static final String QUERY_CHECK_IF_ORG_DEVICE_NAME_NAME_EXISTS = " select count(org_name) " +
    																			" from com.mitebex.apex.model.devices.OrgDeviceName as org_name " +
    																			" where lower(org_name.name) = lower(:name) " +
    																			" and org_name.organization.id = :orgId ";

	/**
	 * Joins device names and custom fields of the same org on equal lowercased names and returns
	 * the device-side spelling; a device name clashing with several fields is returned once per
	 * pair.
	 */
	private static final String QUERY_GET_DUPLICATE_DEVICE_CUSTOM_FLD_NAMES = "select orgDeviceName.name from OrgDeviceName as orgDeviceName, CustomFieldImpl as customField "
			+ "where orgDeviceName.organization.id = :orgId and customField.organization.id = orgDeviceName.organization.id and lower(orgDeviceName.name) = lower(customField.name)";

    /**
     * The positional lookups in this group take the matched value first and the organization
     * second; callers build their Object arrays in that order.
     */
    private static final String QUERY_FIND_BY_LANGUAGE = "from com.mitebex.apex.model.location.OrgLanguage as org_lang where org_lang.language = ? and org_lang.organization = ?";
    private static final String QUERY_FIND_BY_TIMEZONE = "from com.mitebex.apex.model.location.OrgTimeZone as org_timezone where org_timezone.timeZone = ? and org_timezone.organization = ?";
    /**
     * UPPER on both sides makes the device name match ignore case.
     */
    private static final String QUERY_FIND_BY_DEVICE_NAME = "from com.mitebex.apex.model.devices.OrgDeviceName as org_name where UPPER(org_name.name) = UPPER(?) and org_name.organization = ?";
    private static final String QUERY_FIND_DEVICE_NAME_BY_ID = "from com.mitebex.apex.model.devices.OrgDeviceName as org_name where org_name.id = ? and org_name.organization = ?";

    /**
     * As with the lookups above, the site queries bind the matched value first and the
     * organization second, which is why callers pass arrays like {country, organization}.
     */
    private static final String QUERY_SITES_WITH_COUNTRY = "from com.mitebex.apex.model.location.Site as site where site.address.country = ? and site.organization = ?";
    /**
     * Not restricted to an organization: every holiday whose country is the argument is returned.
     */
    private static final String QUERY_HOLIDAYS_WITH_COUNTRY = "from com.mitebex.apex.model.time.Holiday as holiday where holiday.country = ?";
    private static final String QUERY_SITES_WITH_ORG_LANGUAGE = "from com.mitebex.apex.model.location.Site as site where site.language = ? and site.organization = ?";
    private static final String QUERY_SITES_WITH_ORG_TIMEZONE = "from com.mitebex.apex.model.location.Site as site where site.timezone = ? and site.organization = ?";
    private static final String QUERY_SITES_WITH_ORG_CLUSTER = "from com.mitebex.apex.model.location.Site as site where site.primaryCluster = ? and site.organization = ?";
    /**
     * The condition on the joined time frame drops subscriptions that have none, so only
     * subscriptions whose time frame uses the given zone are returned.
     */
    private static final String QUERY_SUBSCRIPTIONS_WITH_ORG_TIMEZONE = "select sub from com.mitebex.apex.model.SubscriptionImpl as sub left join sub.timeFrame as subTimeFrame where subTimeFrame.timeZone = ? ";
    /**
     * This and the next two queries filter only by the language or zone value passed in, with no
     * separate organization parameter.
     */
    private static final String QUERY_PERSONS_WITH_ORG_LANGUAGE = "from com.mitebex.apex.model.Person as person where person.preferredLanguage = ?";
    private static final String QUERY_PERSONS_WITH_ORG_TIMEZONE = "from com.mitebex.apex.model.Person as person where person.preferredTimezone = ? ";
    private static final String QUERY_COVERAGES_WITH_ORG_TIMEZONE = "from com.mitebex.apex.model.time.GroupImpl as cov where cov.timezone = ? ";

    /**
     * Team, Device, Group and Person rows for one org; getAllRecipientsInOrg concatenates four of
     * these results.
     */
    private static final String QUERY_GROUPS_IN_ORG = "from com.mitebex.apex.model.Team as group where group.organization = ? ";
    private static final String QUERY_DEVICES_IN_ORG = "from com.mitebex.apex.model.Device as device where device.organization = ? ";
    private static final String QUERY_COVERAGES_IN_ORG = "from com.mitebex.apex.model.time.Group as coverage where coverage.organization = ? ";
    private static final String QUERY_PERSONS_IN_ORG = "from com.mitebex.apex.model.Person as person where person.organization = ? ";
    private static final String QUERY_PERSON_IDS_IN_ORG = "select id from com.mitebex.apex.model.Person as person where person.organization = ? ";
    private static final String QUERY_CUSTOM_HOLIDAYS_IN_ORG = "from com.mitebex.apex.model.time.CustomHoliday as holiday where holiday.organization = ? ";
    private static final String QUERY_ORG_HOLIDAYS_IN_ORG = "from com.mitebex.apex.model.time.OrgHoliday as holiday where holiday.organization = ? ";
    /**
     * Both parameters are positional: organization first, then country, matching
     * getHolidaysInOrgWithCountry.
     */
    private static final String QUERY_ORG_HOLIDAYS_IN_ORG_COUNTRY = "from com.mitebex.apex.model.time.OrgHoliday as holiday where holiday.organization = ? and holiday.country = ?";

    /**
     * Finds a country by code only among the countries attached to the org, so a code the org does
     * not list yields no row.
     */
    private static final String QUERY_ORG_COUNTRY_IN_ORG_BY_CODE = "select country  from com.mitebex.apex.model.location.Organization organization, com.mitebex.apex.model.location.Country country where organization = :org and country.countryCode = :countryCode and country in elements(organization.countries)";

    private static final String QUERY_ORG_DEVICE_NAMES_IN_ORG = "from com.mitebex.apex.model.devices.OrgDeviceName as odn where odn.organization = ? ";
    private static final String QUERY_ORG_TIME_ZONES_IN_ORG = "from com.mitebex.apex.model.location.OrgTimeZone as org_tzone where org_tzone.organization = ? ";
    private static final String QUERY_ORG_LANGUAGES_IN_ORG = "from com.mitebex.apex.model.location.OrgLanguage as org_lang where org_lang.organization = ? ";
    private static final String QUERY_ORG_LANGUAGES_IN_ALL_ORG = "from com.mitebex.apex.model.location.OrgLanguage as org_lang";
    private static final String QUERY_SITES_IN_ORG = "from com.mitebex.apex.model.location.Site as site where site.organization = ? ";
    /**
     * Excludes roles by name through an IN list bound with setParameterList; getRolesInOrg
     * supplies the three names COMPANY, SUPER and USER.
     */
    private static final String QUERY_ORG_ROLES_FILTER_SYSTEM_ROLES = "from com.mitebex.apex.access.OrgRole orgRole where orgRole.organization = :thisorg and orgRole.name not in (:systemRoleNames)";
    private static final String QUERY_ORG_ROLES = "from com.mitebex.apex.access.OrgRole orgRole where orgRole.organization = ? ";
    /**
     * distinct keeps a group from appearing more than once in the result.
     */
    private static final String QUERY_ADMIN_GROUPS_BY_ORG = "select distinct ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ag.organization = ?";
    private static final String QUERY_COUNT_SYSTEM_ORGS = "select count(org) from com.mitebex.apex.model.location.Organization org";

    private static final String QUERY_USER_LEVEL_PROVIDERS_BY_ORG = "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider ousp where ousp.organization = ? ";
    /**
     * Ordered by lowercased provider name so the listing ignores case.
     */
    private static final String QUERY_USER_LEVEL_PROVIDERS_BY_DEVICE_TYPE = "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider ousp where ousp.organization = ? "
            + " and ousp.deviceType = ? order by lower(name) ";

    /**
     * The literal 2 equals COMPANY_TEMPLATE_ID, so the template is never returned even when it is
     * flagged as default.
     */
    private static final String QUERY_DEFAULT_ORGANIZATION = "select distinct org from com.mitebex.apex.model.location.Organization as org where org.defaultCompany = true and org.id != 2 ";

    /**
     * Case-insensitive match by name; only the argument is trimmed.
     */
    private static final String QUERY_ORG_ID_BY_NAME = "from com.mitebex.apex.model.location.Organization as org where lower(org.name) = trim(lower(?))";

    /**
     * Same matching rule as the name lookup, applied to the identity provider entity id.
     */
    private static final String QUERY_ORG_ID_BY_IDP_ENTITY_ID = "from com.mitebex.apex.model.location.Organization as org where lower(org.idPEntityId) = trim(lower(?))";

    /**
     * Exact, case-sensitive name match within an org, unlike QUERY_CHECK_IF_LDAP_NAME_EXISTS which
     * lowers both sides.
     */
    private static final String QUERY_LDAP_BY_NAME_IN_ORG = "select ldap" +
                                                            " from  com.mitebex.apex.model.location.OrgLDAPImpl as ldap " +
                                                            " where ldap.organization.id = :orgId and " +
                                                            " ldap.name = :name";

    private static final String QUERY_ALL_LDAP_IN_ORG = "select ldap" +
																" from  com.mitebex.apex.model.location.OrgLDAPImpl as ldap " +
																" where ldap.organization.id = :orgId";
	/**
	 * Not restricted by organization: every person whose web credential points at the LDAP id is
	 * returned.
	 */
	private static final String QUERY_GET_PERSONS_USING_ORG_LDAP = " select webCred.person " +
																								" from com.mitebex.apex.model.WebCredentialImpl as webCred " +
																								" where webCred.orgLDAP.id = :ldapId ";

    /**
     * Builds one OrgQuotas per organization through a constructor expression: the org, a null
     * second argument, then five correlated subqueries, each yielding that org's quota value for
     * one quota type, or null when the org has no row of that type. The template org is excluded.
     */
    private static final String QUERY_GET_ORGQUOTA_TOTALS =   " select new com.mitebex.apex.model.location.OrgQuotas( " +
            "   org, " +
            "   null , " +
            "   (select oq1.quotaValue from com.mitebex.apex.model.location.OrgQuota oq1 " +
            "   where oq1.organization = org and oq1.quotaType = 'MAX_USERS'), " +
            "   (select oq2.quotaValue from com.mitebex.apex.model.location.OrgQuota oq2 " +
            "   where oq2.organization = org and oq2.quotaType = 'MAX_GROUPS'), " +
            "   (select oq3.quotaValue from com.mitebex.apex.model.location.OrgQuota oq3 " +
            "   where oq3.organization = org and oq3.quotaType = 'MIN_VOICE_LINES_INBOUND'), " +
            "   (select oq4.quotaValue from com.mitebex.apex.model.location.OrgQuota oq4 " +
            "   where oq4.organization = org and oq4.quotaType = 'MIN_VOICE_LINES_OUTBOUND'), " +
            "   (select oq5.quotaValue from com.mitebex.apex.model.location.OrgQuota oq5 " +
            "   where oq5.organization = org and oq5.quotaType = 'MAX_MOBILE_GATEWAY_USERS') " +
            ") " +
            " from com.mitebex.apex.model.location.Organization org " +
            " where org.id != " + COMPANY_TEMPLATE_ID + " ";

    /**
     * Same projection as the totals query, narrowed to orgs whose status equals :orgStatus, which
     * getAllActiveOrgQuotas binds through the custom status user type.
     */
    private static final String QUERY_GET_ACTIVE_ORG_QUOTAS =   " select new com.mitebex.apex.model.location.OrgQuotas( " +
            "   org, " +
            "   null , " +
            "   (select oq1.quotaValue from com.mitebex.apex.model.location.OrgQuota oq1 " +
            "   where oq1.organization = org and oq1.quotaType = 'MAX_USERS'), " +
            "   (select oq2.quotaValue from com.mitebex.apex.model.location.OrgQuota oq2 " +
            "   where oq2.organization = org and oq2.quotaType = 'MAX_GROUPS'), " +
            "   (select oq3.quotaValue from com.mitebex.apex.model.location.OrgQuota oq3 " +
            "   where oq3.organization = org and oq3.quotaType = 'MIN_VOICE_LINES_INBOUND'), " +
            "   (select oq4.quotaValue from com.mitebex.apex.model.location.OrgQuota oq4 " +
            "   where oq4.organization = org and oq4.quotaType = 'MIN_VOICE_LINES_OUTBOUND'), " +
            "   (select oq5.quotaValue from com.mitebex.apex.model.location.OrgQuota oq5 " +
            "   where oq5.organization = org and oq5.quotaType = 'MAX_MOBILE_GATEWAY_USERS') " +
            ") " +
            " from com.mitebex.apex.model.location.Organization org " +
            " where org.id != " + COMPANY_TEMPLATE_ID + " " +
            " and org.status = :orgStatus";

    /**
     * Same projection for a single org; since the template is excluded, asking for the template's
     * totals yields no row.
     */
    private static final String QUERY_GET_ORGQUOTA_TOTALS_BY_ORG =   " select new com.mitebex.apex.model.location.OrgQuotas( " +
            "   org, " +
            "   null , " +
            "   (select oq1.quotaValue from com.mitebex.apex.model.location.OrgQuota oq1 " +
            "   where oq1.organization = org and oq1.quotaType = 'MAX_USERS'), " +
            "   (select oq2.quotaValue from com.mitebex.apex.model.location.OrgQuota oq2 " +
            "   where oq2.organization = org and oq2.quotaType = 'MAX_GROUPS'), " +
            "   (select oq3.quotaValue from com.mitebex.apex.model.location.OrgQuota oq3 " +
            "   where oq3.organization = org and oq3.quotaType = 'MIN_VOICE_LINES_INBOUND'), " +
            "   (select oq4.quotaValue from com.mitebex.apex.model.location.OrgQuota oq4 " +
            "   where oq4.organization = org and oq4.quotaType = 'MIN_VOICE_LINES_OUTBOUND'), " +
            "   (select oq5.quotaValue from com.mitebex.apex.model.location.OrgQuota oq5 " +
            "   where oq5.organization = org and oq5.quotaType = 'MAX_MOBILE_GATEWAY_USERS') " +
            ") " +
            " from com.mitebex.apex.model.location.Organization org " +
            " where org.id != " + COMPANY_TEMPLATE_ID + " " +
            " and org = :org ";

    /**
     * The caller lowercases the company name and the stored name is lowered here, so case is
     * ignored but surrounding spaces are not.
     */
    private static final String QUERY_CALLIN_SCRIPT_NAME = "select org.callInScript from com.mitebex.apex.model.location.Organization as org where lower(org.name) = :companyname";
    private static final String QUERY_COMPANY_NAME_FROM_HOSTNAME = "select org.name from com.mitebex.apex.model.location.Organization as org where lower(org.hostnamePrefix) = :hostnamePrefix";

    /**
     * Bulk HQL update over every organization row; it goes straight to the database and does not
     * change Organization objects already loaded in the session.
     */
    private static final String QUERY_DISABLE_SSO_FOR_ALL_ORGS = "UPDATE com.mitebex.apex.model.location.Organization SET singleSignOnAllowed = false";

    private static final String QUERY_GET_ALL_ORGS = "from com.mitebex.apex.model.location.Organization";

    private static final String QUERY_IS_SAML_USED = "select count(org) from com.mitebex.apex.model.location.Organization as org where org.samlEnabled = true";

    /**
     * Native SQL over the EVS table; it returns column values rather than entities, so
     * getCompanyIdByConferenceId reads them as Number.
     */
    private static final String QUERY_GET_COMPANY_ID_BY_CONFERENCE = "SELECT e.COMPANY_ID FROM EVS e WHERE e.CONFERENCE_ID = :conferenceId";
    /**
     * Built from the entity's class name; the status is bound as the string from
     * OrganizationStatus.getName.
     */
    private static final String QUERY_UPDATE_STATUS_ORGS = "UPDATE " + Organization.class.getName() + " SET status = :status where id = :orgId";

    /**
     * Hibernate filter names that deleteOrganization disables for the whole purge, so its lookups
     * and subselects also reach rows these filters would otherwise hide; they are enabled again in
     * a finally block.
     */
    private static final String[] KNOWN_FILTER_NAMES = {"ExcludeDeletedClusters", "ExcludeDeletedScenarioAttachments",
            "ExcludeDeletedScenarios", "ExcludeDeletedNodes", "ExcludeDeletedCoverageTimeframes",
            "ExcludeDeletedEventDomains", "ExcludeDeletedMessageDomains", "ExcludeDeletedSubscriptionDomains",
            "ExcludeDeletedOrgUserServiceProvider", "ExcludeWebServiceRole", "ExcludeServiceProviderWebServiceRole",
            "ExcludeDeletedJobs", "VisibleFilter", "ExcludeDeletedProtocolServiceProviders", "ExcludeDeletedRecipients",
            "ExcludeDeletedResourceItemDetailsFilter", "ExcludeDeletedResourceItemsFilter",
            "ExcludeDeletedSubscriptions"};

    /**
     * Counts active applications ('Y') of the org that have at least one panel flagged REST ('Y');
     * any non-zero count means forms are deployed as a web service.
     */
    private static final String QUERY_CHECK_IF_FORMS_DEPLOYED_AS_WEBSERVICE = " select count(org) from com.mitebex.apex.model.location.Organization org, com.quabelor.reb.client.application.Application app, com.quabelor.reb.client.panel.MessagePanel panel where app.orgId = org.id and panel.applicationId = app.id and app.isActive ='Y'  and panel.isREST = 'Y'  and org.id = :orgId";
    private static final String QUERY_ORG_HOSTNAME_PREFIX = " select hostnamePrefix from com.mitebex.apex.model.location.Organization org where org.id = :orgId";
    /**
     * Native SQL; a translation row counts only when at least one of text response, voice prompt
     * or description is present. The IN list must not be empty, which
     * isOrgLanguageUsedInRebResponse checks before running it.
     */
    private static final String QUERY_ORG_LANGUAGE_USED_IN_REB_RESPONSE = " SELECT COUNT(ORG_LANGUAGE_ID) FROM RESPONSE_CHOICES_TRANSL WHERE ORG_LANGUAGE_ID IN (:orgLanguageIds) AND (TEXT_RESPONSE IS NOT NULL OR VOICE_PROMPT IS NOT NULL OR DESCRIPTION IS NOT NULL)";
    /**
     * Native SQL counting recipients that use the device name and whose DELETED_ID is -1, the rows
     * the method treats as not deleted.
     */
    private static final String QUERY_CHECK_IF_ORG_DEVICE_IN_USE = "SELECT COUNT(RECIPIENT_ID) FROM RECIPIENTS r WHERE r.ORG_DVC_NAME_ID = :orgDeviceId AND r.DELETED_ID = -1";

    /**
     * Injected through setCustomDao; custom pages, custom attribute categories and custom fields
     * are read through it.
     */
    private CustomDAO customDao;
    /**
     * Injected through setSubscriptionDAO; removeEventDomains delegates to it.
     */
    private SubscriptionDAO subscriptionDAO;
    /**
     * How many closed-connection retries doUnitDeletionAndCleanQueryQueue allows per batch. With
     * 4, a batch runs at most five times: the fifth closed-connection failure makes handledTimes
     * 5, which exceeds 4 and throws.
     */
    private int retryTimes = 4;

    /**
     * @param organization Organization to persist
     * @throws TelviRoCouldNotSaveOrUpdateException if the persisted object were
     *                                        {@code null}
     */
    @Override
    public Organization attachOrganization(final Organization organization) {
        // Null is rejected before the session is touched, with the message produced through the
        // shared log proxy.
        if (organization == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_ORG_ATT));
        }
        // If the session cannot take the organization as it is, merge it instead.
        try {
            // saveOrUpdate reattaches the given instance, so on success the caller's own object is
            // returned and managed.
            getHibernateTemplate().saveOrUpdate(organization);
            return organization;
        } catch (DataAccessException ex) {
            // merge copies the state onto the session's instance and returns that copy; in this
            // branch callers must use the returned object, not their argument.
            return (Organization) getHibernateTemplate().merge(organization);
        } catch (NonUniqueObjectException ex) {
            // NonUniqueObjectException means the session already holds another instance with the
            // same id; merge resolves it by updating that instance.
            return (Organization) getHibernateTemplate().merge(organization);
        }
    }

    @Override
    public void persistOrganization(Organization organization) {
        if (organization == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_ORG_PERSIST));
        }
        else {
            // Flush writes pending changes of everything in the session and clear then detaches
            // all loaded entities, so objects held by callers are no longer managed; the argument
            // itself is not saved here, only its id is used.
            getHibernateTemplate().flush();
            getHibernateTemplate().clear();

            // These five collection caches are evicted by org id so the next access reloads them
            // from the database rather than serving membership cached before the flush.
            getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.sites", organization.getId());
            getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
            getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
            getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.countries", organization.getId());
            getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.eventDomains", organization.getId());
        }
    }

    @Override
    public Organization getOrganizationById(long orgId) {
        // Hibernate get returns null rather than throwing when no row has this id.
        return (Organization) getHibernateTemplate().get(Organization.class,
                orgId);
    }

    /**
     * Matching ignores case, and only the argument is trimmed, not the stored name. Returns the
     * first match and throws TelviRoNotFoundException when there is none. The query result is
     * cacheable.
     */
    @Override
    public Organization getOrganizationByName(String orgName) {
        Session session = (Session) getSession();
        Query query = session.createQuery(QUERY_ORG_ID_BY_NAME);
        query.setParameter(0, orgName);
        query.setCacheable(true);
        List<Organization> orgs = query.list();
        // When several names differ only by case, the first row returned wins.
        if (!orgs.isEmpty()) {
            return orgs.get(0);
        }
        else {
            throw new TelviRoNotFoundException(getLogProxy()
                    .logString(LogMessages.INVALID_ORG_NOT_FOUND, orgName));
        }
    }
    
    @Override
    public Organization getOrganizationByIdPEntityId(String idPEntityId) {
        Session session = (Session) getSession();
        Query query = session.createQuery(QUERY_ORG_ID_BY_IDP_ENTITY_ID);
        query.setParameter(0, idPEntityId);
        query.setCacheable(true);
        // Returns null when no org matches; uniqueResult throws if more than one org matches the
        // entity id under this case-insensitive rule.
        return (Organization) query.uniqueResult();
    }

    @Override
    public int getNumberOfOrganizations() {
        // count comes back as Long and is narrowed to int; the template is counted too.
        Long count = (Long) getSession().createQuery(QUERY_NUM_COMPANY)
                .uniqueResult();
        return count.intValue();
    }
    @Override
    public List<String> getAllOrganizationNames() {
        // Lowercasing lets callers compare case-insensitively, in line with the lower(name) checks
        // used elsewhere; names differing only in case appear twice.
        List<String> queryResult = (List<String>) getHibernateTemplate().find(QUERY_COMPANY_NAMES);
        List<String> result = new ArrayList<String>();
        for(String qResult : queryResult){
        	result.add(qResult.toLowerCase());
        }
        return result;
    }

    /**
     * Throws TelviRoNotFoundException instead of returning a sentinel when the named query
     * finds no id.
     */
    @Override
    public long getOrgIdByName(String organizationName) {
        // The named query is bound by the name orgName; a null result means no org has that name.
        Query q = getSession().getNamedQuery("ORGID_BY_ORG_NAME");
        q.setString("orgName", organizationName);
        Long orgId = (Long) q.uniqueResult();
        if (orgId != null) {

            return orgId.longValue();
        }
        else {
            throw new TelviRoNotFoundException(getLogProxy().logString(
                    LogMessages.INVALID_ORG_NOT_FOUND, organizationName));
        }
    }

    @Override
    public List<Organization> getAllOrganizations() {
        // Includes the company template, unlike the quota queries.
        return (List<Organization>) getSession().createQuery(
                QUERY_GET_ALL_ORGS).list();
    }

    @Override
    public void deleteOrganization(final Organization organization) {
        // Rejected up front, so nothing is purged and no filter is disabled for a null argument.
        if (organization == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_ORG_REMOVE));
        }

        // One session serves the whole purge; the queries built below are bound to it, and each
        // stage helper clears it after committing.
        org.hibernate.Session session = getSession();
        try {
            // Filters are disabled before any stage runs, so the deletes and the holiday container
            // lookup see rows that would otherwise be hidden.
            for (String filterName : KNOWN_FILTER_NAMES) {
                session.disableFilter(filterName);
            }

            getLogProxy().logInfo(LogMessages.CLEAN_MN_TABLES, organization.getName());

            // Native deletes of rows in CUST_MSG_PNL_ROLES, SCEN_SUPS, SCEN_FAVS and PN_ESC_NTNF
            // linked to this org's panels, scenarios and recipient notifications run first, before
            // the rows they link are removed.
            this.doUnitDeletion(new HibernateCallback() {
                @Override
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
                    session.createSQLQuery("delete from CUST_MSG_PNL_ROLES " +
                            "where CUST_MSG_PNL_ID in (select CUST_MSG_PNL_ID from CUST_MSG_PNLS where ORG_ID = ?)").setParameter(0, organization.getId()).executeUpdate();
                    session.createSQLQuery("delete from SCEN_SUPS where SCEN_ID in (select SCEN_ID from SCENS where ORG_ID = ?) ").setParameter(0, organization.getId()).executeUpdate();
                    session.createSQLQuery("delete from SCEN_FAVS where SCEN_ID in (select SCEN_ID from SCENS where ORG_ID = ?) ").setParameter(0, organization.getId()).executeUpdate();


                    // Reaches PN_ESC_NTNF through RECIPIENT_NTFN rows of the org's recipients, so
                    // it must run before those notifications and recipients are deleted later.
                    session.createSQLQuery("delete from PN_ESC_NTNF " +
                    		"where NTFN_ID in " +
                    		"(select rn.NTFN_ID from RECIPIENT_NTFN rn, RECIPIENTS r where r.ORG_ID = :org and rn.RECIPIENT_ID = r.RECIPIENT_ID)").setParameter("org", organization.getId()).executeUpdate();

                    return null;
                }
            });

            getLogProxy().logInfo(LogMessages.CLEAN_ENTITY, organization.getName(), "OrgPasswordPolicyImpl");

            // queries is reused for every stage: each helper call executes what is queued,
            // commits, and empties the list in its finally block, so each add below starts a fresh
            // batch.
            List<Query> queries = new ArrayList<Query>();
            // Deleted by the id read from the argument's password policy, so the argument must
            // still carry its policy.
            Query query = session.createQuery("delete from com.mitebex.apex.model.location.OrgPasswordPolicyImpl as pp where pp.id  = :ppid").setParameter("ppid", organization.getPasswordPolicy().getId());
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);


            getLogProxy().logInfo(LogMessages.CLEAN_ENTITY, organization.getName(), "PredicateValueImpl, SubscriptionImpl, SubscriptionTimeframeImpl, ImportJob");

            // Predicate values go before subscriptions because this delete finds its rows through
            // the subscriptions; removing subscriptions first would leave nothing for the
            // subselect to match.
            query = session.createQuery("delete from com.mitebex.apex.model.PredicateValueImpl as pvalue where pvalue.subscription in (from com.mitebex.apex.model.SubscriptionImpl as sub where sub in (from com.mitebex.apex.model.SubscriptionDomainImpl as subd where subd.organization = :org))").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from com.mitebex.apex.model.SubscriptionImpl as sub where sub.subscriptionDomain in (from com.mitebex.apex.model.SubscriptionDomainImpl as subd where subd.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Time frames are matched through the org's OrgTimeZone rows rather than through
            // subscriptions, so they are still found after the subscriptions above are gone.
            query = session.createQuery("delete from com.mitebex.apex.model.time.SubscriptionTimeframeImpl as sub where sub.timeZone in (from com.mitebex.apex.model.location.OrgTimeZone as tz where tz.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Import jobs are matched through their creator's recipient row, so they must go
            // before recipients are deleted near the end.
            query = session.createQuery("delete from ImportJob as job WHERE job.creator.id IN " +
            		"(from RecipientImpl AS r WHERE r.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            getLogProxy().logInfo(LogMessages.CLEAN_RELATED_ENTITY, organization.getName(), "notification, event");

            // Four deletes share one batch and one transaction: recipient notifications, source
            // notifications, other notifications, then events; notifications go first because they
            // are selected through the events.
            query = session.createQuery("delete from com.mitebex.apex.model.notifications.RecipientNotification as rn where rn.recipientId in (select r.id from com.mitebex.apex.model.RecipientImpl as r where r.organization = :org)").setParameter("org", organization);
            queries.add(query);

            query = session.createQuery("delete from com.mitebex.apex.model.notifications.source.SourceNotificationImpl as n where n.event in (select ev from com.mitebex.apex.model.event.EventImpl as ev left join ev.domain as event_domain where event_domain.organization = :org)").setParameter("org", organization);
            queries.add(query);

            query = session.createQuery("delete from NotificationBase as n where n.event in (select ev from com.mitebex.apex.model.event.EventImpl as ev where ev.domain in (from com.mitebex.apex.model.EventDomainImpl as dmn where dmn.organization = :org))").setParameter("org", organization);
            queries.add(query);

            // Events of the org's event domains; a later stage also deletes events by companyId,
            // catching events reached only through that column.
            query = session.createQuery("delete from com.mitebex.apex.model.event.EventImpl as ev where ev.domain in (from com.mitebex.apex.model.EventDomainImpl as dmn where dmn.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Event templates, team templates and fast-access scenarios are selected through
            // persons of the org, so all these stages precede the person delete.
            query = session.createQuery("delete from com.mitebex.apex.model.event.EventTemplateImpl as tmpl where tmpl.owner in (from com.mitebex.apex.model.PersonImpl as person where person.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);


            getLogProxy().logInfo(LogMessages.CLEAN_RELATED_ENTITY, organization.getName(), "template");
            query = session.createQuery("delete from com.mitebex.apex.model.TeamTemplateImpl as tmpl where tmpl.owner in (from com.mitebex.apex.model.PersonImpl as person where person.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);


            // Criteria are found through dynamic teams, so this runs before the dynamic team
            // delete below.
            query = session.createQuery("delete from com.mitebex.apex.model.search.HibernateSearchCriteriaImpl as crta where crta in (select dt.criteria from com.mitebex.apex.model.DynamicTeamImpl as dt where dt.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);


            query = session.createQuery("delete from com.mitebex.apex.model.messaging.EnhancedMessageImpl as msg where msg.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Matches on the numeric id through companyId rather than on the entity.
            query = session.createQuery("delete from com.mitebex.apex.model.event.EventImpl where companyId = :orgId").setParameter("orgId", organization.getId());
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);


            getLogProxy().logInfo(LogMessages.CLEAN_ENTITY, organization.getName(), "CompanyConstantImpl, EventDomainConstantImpl");

            query = session.createQuery("delete from com.mitebex.apex.model.CompanyConstantImpl as companyconst where companyconst.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Event domain constants are selected through event domains, which are deleted near
            // the end.
            query = session.createQuery("delete from com.mitebex.apex.model.EventDomainConstantImpl as eventconst where eventconst.eventDomain in (from com.mitebex.apex.model.EventDomainImpl as dmn where dmn.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);


            getLogProxy().logInfo(LogMessages.CLEAN_ENTITY, organization.getName(), "DynamicTeamImpl, CoverageTimeframeImpl, HolidayContainer");

            query = session.createQuery("delete from com.mitebex.apex.model.DynamicTeamImpl as dt where dt.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Coverage time frames are selected through group ids of the org, ahead of the team
            // delete.
            query = session.createQuery("delete from com.mitebex.apex.model.time.CoverageTimeframeImpl as ctf where ctf.owner.id in (select grp.id from com.mitebex.apex.model.time.GroupImpl as grp where grp.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Holiday containers are loaded as entities and removed through the session rather
            // than by a bulk delete; they are found through the org's sites, so this precedes the
            // site delete.
            List holidayContainers = getHibernateTemplate().find("from com.mitebex.apex.model.time.HolidayContainer as hc where hc.site.id in (select site.id from com.mitebex.apex.model.location.Site as site where site.organization = ?)", organization);
            this.cleanHolidayContainers(holidayContainers);


            getLogProxy().logInfo(LogMessages.CLEAN_ENTITY, organization.getName(), "TeamImpl, WebServiceUserImpl");

            query = session.createQuery("delete from com.mitebex.apex.model.TeamImpl as team where team.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from com.mitebex.apex.model.WebServiceUserImpl as wsuser where wsuser.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);


            getLogProxy().logInfo(LogMessages.CLEAN_RELATED_ENTITY, organization.getName(), "Scenario");
            query = session.createQuery("delete from com.mitebex.apex.model.messaging.FastAccessScenarioImpl as scenario where scenario.owner in (from com.mitebex.apex.model.PersonImpl as person where person.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Scenario children are removed from the leaves up: recipients, list and text
            // predicate values, predicates, then scenarios, since each inner query selects through
            // the next level.
            query = session.createQuery("delete from com.mitebex.apex.model.messaging.ScenarioRecipientImpl r where r.scenario in (from ScenarioImpl where organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from com.mitebex.apex.model.messaging.ScenarioPredicateListValueImpl v where v.scenarioPredicate in (from ScenarioPredicateImpl p where p.scenario.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from com.mitebex.apex.model.messaging.ScenarioPredicateTextValueImpl p where p.scenarioPredicate in (from ScenarioPredicateImpl p where p.scenario.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from com.mitebex.apex.model.messaging.ScenarioPredicateImpl p where p.scenario in (from ScenarioImpl where organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from com.mitebex.apex.model.messaging.ScenarioImpl where organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Audit events are matched by recipient ids, so they must go before recipients.
            query = session.createQuery("delete from com.mitebex.apex.audit.UserServiceProviderAuditEvent where deviceId in (select rec.id from com.mitebex.apex.model.RecipientImpl rec where rec.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            getLogProxy().logInfo(LogMessages.CLEAN_ENTITY, organization.getName(), "PersonImpl, RecipientImpl");

            // Persons are deleted before the generic recipient rows of the org.
            query = session.createQuery("delete from com.mitebex.apex.model.PersonImpl as person where person.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from com.mitebex.apex.model.RecipientImpl as recipient where recipient.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            getLogProxy().logInfo(LogMessages.CLEAN_ENTITY, organization.getName(), "OrgDeviceName, CustomMessagingPanelImpl, OrgRoleImpl, DefaultAdministrativeGroupImpl");

            query = session.createQuery("delete from com.mitebex.apex.model.devices.OrgDeviceName as dn where dn.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from CustomMessagingPanelImpl where organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from com.mitebex.apex.access.OrgRoleImpl as r where r.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Native delete of CUST_PAGE_ROLES rows of the org's custom pages, run in its own
            // transaction before administrative groups go.
            this.doUnitDeletion(new HibernateCallback() {
                @Override
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
                    session.createSQLQuery("delete from CUST_PAGE_ROLES where CUST_PAGE_ID in (select cp.CUST_PAGE_ID from CUST_PAGES cp where cp.ORG_ID = :org)").setParameter("org", organization.getId()).executeUpdate();
                    return null;
                }
            });

            query = session.createQuery("delete from com.mitebex.apex.access.DefaultAdministrativeGroupImpl as ag where ag.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);


            getLogProxy().logInfo(LogMessages.CLEAN_ENTITY, organization.getName(),
                    "Site, OrgLDAPImpl, MessageDomainPredicateImpl, MessageDomainImpl, EventDomainImpl");

            // Sites go only after the holiday containers that were found through them.
            query = session.createQuery("delete from Site as s where s.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from com.mitebex.apex.model.location.OrgLDAPImpl as l where l.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // SUB_DMN_PRED rows of the org's subscription domains are cleared with native SQL
            // before message domain predicates and domains.
            this.doUnitDeletion(new HibernateCallback() {
                @Override
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
                    session.createSQLQuery("delete from SUB_DMN_PRED where SUB_DMN_ID in (select sd.SUB_DMN_ID from SUB_DMN sd where sd.ORG_ID = :org)").setParameter("org", organization.getId()).executeUpdate();
                    return null;
                }
            });

            query = session.createQuery("delete from com.mitebex.apex.model.messaging.MessageDomainPredicateImpl as m where m.messageDomain.id in (select md.id from com.mitebex.apex.model.messaging.MessageDomainImpl as md where md.organization = :org)").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            query = session.createQuery("delete from com.mitebex.apex.model.messaging.MessageDomainImpl as m where m.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);

            // Event domains are deleted after the many stages above that select through them.
            query = session.createQuery("delete from com.mitebex.apex.model.EventDomainImpl as m where m.organization = :org").setParameter("org", organization);
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);
            // Clearing again before deleting the organization row drops any instance of it still
            // held, so nothing stale is flushed afterwards.
            session.clear();

            getLogProxy().logInfo(LogMessages.CLEAN_ENTITY, organization.getName(), "Organization");
            // Deleted by id with a bulk statement; the argument object stays in memory with no row
            // behind it.
            query = session.createQuery("delete from com.mitebex.apex.model.location.Organization as o where o.id = :id").setParameter("id", organization.getId());
            queries.add(query);

            this.doUnitDeletionAndCleanQueryQueue(queries);
        }
        finally {
            // Re-enabled whatever the outcome; stages that already committed stay deleted even
            // when a later stage failed.
            for (String filterName : KNOWN_FILTER_NAMES) {
                session.enableFilter(filterName);
            }
        }
    }

    @Override
    public Organization getDefaultOrganization() {
        Query q = this.getSession().createQuery(QUERY_DEFAULT_ORGANIZATION);
        // uniqueResult returns null when no organization is flagged default and throws when more
        // than one is.
        return (Organization) q.uniqueResult();
    }

    @Override
    public List<Site> getSitesInOrg(Organization organization) {
        return (List<Site>) getHibernateTemplate().find(QUERY_SITES_IN_ORG,
                organization);
    }

    @Override
    public OrgLanguage getOrgLanguageById(long orgLangId) {
        return (OrgLanguage) getHibernateTemplate().get(OrgLanguage.class,
                orgLangId);
    }

    @Override
    public List<OrgLanguage> getLanguagesInOrg(Organization organization) {
        return (List<OrgLanguage>) getHibernateTemplate().find(
                QUERY_ORG_LANGUAGES_IN_ORG, organization);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<OrgLanguage> getLanguagesInAllOrg() {

        Set<OrgLanguage> returnSet = new HashSet<OrgLanguage>();
        Map<Long, OrgLanguage> tmp = new HashMap<Long, OrgLanguage>();

        List<OrgLanguage> results = (List<OrgLanguage>) getHibernateTemplate().find(QUERY_ORG_LANGUAGES_IN_ALL_ORG);

        for (OrgLanguage ol : results) {
            // Keyed by language id, so one OrgLanguage survives per language and the one found
            // last wins. Example: A-English, B-English, A-French gives two entries, English taken
            // from B.
            tmp.put(ol.getLanguage().getId(), ol);
        }
        returnSet.addAll(tmp.values());
        return returnSet;
    }

    @Override
    public OrgLanguage getOrgLanguageByLanguage(Language language,
                                                Organization organization) {

        // Both arguments are checked before querying; the first match is returned, or null when
        // the org has not added the language.
        if (language == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy()
                    .logString(LogMessages.INVALID_LANGUAGE));
        }
        else if (organization == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy()
                    .logString(LogMessages.INVALID_ORG));
        }
        else {
            List<OrgLanguage> orgLanguages = (List<OrgLanguage>) getHibernateTemplate()
                    .find(QUERY_FIND_BY_LANGUAGE, new Object[] { language,
                            organization });
            if (orgLanguages != null && orgLanguages.size() > 0) {
                return orgLanguages.get(0);
            } else {
                return null;
            }
        }
    }

    @Override
    public List<OrgTimeZone> getTimeZonesInOrg(Organization organization) {
        return (List<OrgTimeZone>) getHibernateTemplate()
                .find(QUERY_ORG_TIME_ZONES_IN_ORG, organization);
    }

    @Override
    public OrgTimeZone getOrgTimeZoneByTimeZone(TimeZone timeZone,
                                                Organization organization) {
        // Null arguments throw instead of being queried; an org without that zone yields null, and
        // if several rows exist only the first is used.
        if (timeZone == null) {

            throw new TelviRoInvalidArgumentException(getLogProxy()
                    .logString(LogMessages.INVALID_TIMEZONE));

        }
        else if (organization == null) {

            throw new TelviRoInvalidArgumentException(getLogProxy()
                    .logString(LogMessages.INVALID_ORG));
        }
        else {

            List<OrgTimeZone> orgTimeZones = (List<OrgTimeZone>) getHibernateTemplate()
                    .find(QUERY_FIND_BY_TIMEZONE,
                            new Object[] { timeZone, organization });
            if (orgTimeZones != null && orgTimeZones.size() > 0) {
                return orgTimeZones.get(0);
            } else {
                return null;
            }

        }
    }

    @Override
    public List<Person> getPersonsInOrg(Organization organization) {
        return (List<Person>) getHibernateTemplate().find(QUERY_PERSONS_IN_ORG,
                organization);
    }

    @Override
    public List<Long> getPersonIDsInOrg(Organization organization) {
        // Projects only ids, so no Person entity is loaded.
        return (List<Long>) getHibernateTemplate().find(QUERY_PERSON_IDS_IN_ORG,
                                                              organization);
    }

    @Override
    public List<Person> getPersonsInOrgExcluding(Person person, Organization org) {
        List<Person> all = getPersonsInOrg(org);
        if (all != null && all.size() > 0) {
            // remove relies on Person.equals and drops only the first equal element; the list
            // returned by the query is changed and returned as is.
            all.remove(person);
        }
        return all;
    }

    @Override
    public List<Team> getGroupsInOrg(Organization organization) {
        return (List<Team>) getHibernateTemplate().find(
                QUERY_GROUPS_IN_ORG, organization);
    }

    @Override
    public List<OrgDeviceName> getOrgDeviceNames(Organization organization) {
        return (List<OrgDeviceName>) getHibernateTemplate().find(
                QUERY_ORG_DEVICE_NAMES_IN_ORG, organization);
    }

    @Override
    public OrgDeviceName getOrgDeviceNameByName(Organization organization,
                                                String deviceName) {
        // Name matching ignores case through UPPER; the first match wins if several names differ
        // only in case.
        List<OrgDeviceName> orgNames = (List<OrgDeviceName>) getHibernateTemplate()
                .find(QUERY_FIND_BY_DEVICE_NAME,
                        new Object[] { deviceName, organization });
        if (orgNames != null && orgNames.size() > 0) {
            return orgNames.get(0);
        } else {
            return null;
        }
    }

    @Override
    public OrgDeviceName getOrgDeviceName(Organization organization, Long id) {
        // Both the id and the org must match, so an id belonging to another org yields null.
        List<OrgDeviceName> orgNames = (List<OrgDeviceName>) getHibernateTemplate()
                .find(QUERY_FIND_DEVICE_NAME_BY_ID,
                        new Object[] { id, organization });
        if (orgNames != null && orgNames.size() > 0) {
            return orgNames.get(0);
        } else {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<OrgDeviceName> getOrgDeviceNamesForDeviceType(Organization organization, DeviceType deviceType) {
        // Device names store the device type by name, so the type's getName is bound rather than
        // the entity.
        Object[] values = new Object[] { organization, deviceType.getName() };

        return (List<OrgDeviceName>) getHibernateTemplate().find("from com.mitebex.apex.model.devices.OrgDeviceName as odn where odn.organization = ? and odn.type = ?", values);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<OrgDeviceName> getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person person, DeviceType deviceType) {
        Organization org = person.getOrganization();
        List<OrgDeviceName> allOrgDeviceNames = this.getOrgDeviceNamesForDeviceType(org, deviceType);
        if (person.getOwnedOrgDeviceNames() != null) {
            // Each non-null device name the person owns is removed from the org list through
            // equals; null entries in the owned collection are skipped.
            for (OrgDeviceName devName : person.getOwnedOrgDeviceNames()) {
                if (devName != null) {
                    allOrgDeviceNames.remove(devName);
                }
            }
        }
        return allOrgDeviceNames;
    }

    @Override
    public List<OrgUserServiceProvider> getUserLevelProvidersInOrg(
            Organization organization) {
        return (List<OrgUserServiceProvider>) getHibernateTemplate().find(QUERY_USER_LEVEL_PROVIDERS_BY_ORG,
                organization);
    }

    @Override
    public List<OrgUserServiceProvider> getUserLevelProvidersInOrgForDeviceType(
            Organization organization, DeviceType devType) {
        // Positional parameters: organization, then the device type's name; results come back
        // ordered by lowercased name.
        return (List<OrgUserServiceProvider>) getSession().createQuery(QUERY_USER_LEVEL_PROVIDERS_BY_DEVICE_TYPE)
                .setParameter(0, organization)
                .setParameter(1, devType.getName())
                .list();
    }

    @Override
    public List<Group> getCoveragesInOrg(Organization organization) {
        return (List<Group>) getHibernateTemplate().find(
                QUERY_COVERAGES_IN_ORG, organization);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<OrgRole> getRolesInOrg(Organization organization) {
        // System role names are bound as a list so one IN clause excludes them all;
        // getAllRolesInOrg below keeps them.
        Query query = this.getSession().createQuery(QUERY_ORG_ROLES_FILTER_SYSTEM_ROLES);
        query.setParameter("thisorg", organization);
        query.setParameterList("systemRoleNames", new String[] { "COMPANY",
        														 "SUPER",
				  												 "USER" });
        return query.list();
    }

    @SuppressWarnings("unchecked")
    public List<OrgRole> getAllRolesInOrg(Organization organization) {
        // Uses the session factory's current session rather than getSession and returns every role
        // of the org, system roles included.
        Query query = this.getHibernateTemplate().getSessionFactory().getCurrentSession().createQuery(QUERY_ORG_ROLES).setParameter(0, organization);
        return query.list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<AdministrativeGroup> getAdministrativeGroupsInOrg(Organization organization) {
        // Null is rejected with an explicit message instead of binding a null org.
        if (organization == null) {
            throw new TelviRoInvalidArgumentException("Cannot query with a NULL Organization.");
        }
        return (Collection<AdministrativeGroup>) getHibernateTemplate().find(QUERY_ADMIN_GROUPS_BY_ORG, organization);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<RecipientDescription> findWithMatchingTerm(Person person, String term, int limit) {
        // Wildcard characters in the term are escaped first, so user input is matched literally
        // inside the contains patterns.
        String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
        String[] termParts = new String[0];
        // A blank term leaves no parts, giving every group of the org up to limit. Otherwise the
        // escaped term is trimmed, runs of spaces collapse to one and it is split: "  ops   team "
        // becomes ["ops", "team"].
        if (!term.trim().isEmpty()) {
            termParts = escapedTerm.trim().replaceAll("( )+", " ").split(" ");
        }

        // Each part becomes its own AND condition, so a group must contain every part; ordering by
        // name makes the limit keep the alphabetically first matches.
        String hql = "select distinct ag.id,  ag.name " + createHqlQuery(termParts) + " order by ag.name ";
        Query q = getSession().createQuery(hql);
        q.setMaxResults(limit);
        q.setParameter("org", person.getOrganization());
        // Binds term0, term1 and so on in the same order createHqlQuery named them.
        for (int i = 0; i < termParts.length; i++) {
            q.setParameter("term" + i, termParts[i]);
        }

        List<RecipientDescription> roles = new ArrayList<RecipientDescription>();
        List<Object[]> results = q.list();
        // Rows are [id, name] pairs from the projection; the name fills both name slots of the
        // description and its searchable name.
        for (Object[] result : results) {
            Long id = (Long) result[0];
            String name = (String) result[1];
            RecipientDescription rc = new RecipientDescription(id, name, name);
            rc.setSearchableName(name);
            roles.add(rc);
        }
        return roles;
    }

    private String createHqlQuery(String[] termParts) {
        // Appends one case-insensitive contains test per non-empty part, naming the parameter term
        // plus its index; the escape clause names the character the LIKE treats as escape.
        String hql = "from DefaultAdministrativeGroupImpl ag where ag.organization = :org ";
        for (int i=0; i < termParts.length; i++) {
            String part = termParts[i];
            if (!part.isEmpty()) {
                hql += "and lower(ag.name) like lower(concat(concat('%', :term" + i + "), '%')) escape '" + "_" + "'";
            }
        }
        return hql;
    }

    @Override
    public List<Holiday> getHolidaysInOrg(Organization organization) {
        return (List<Holiday>) getHibernateTemplate().find(QUERY_ORG_HOLIDAYS_IN_ORG, organization);
    }

    @Override
    public List<Holiday> getHolidaysInOrgWithCountry(Organization organization, Country country) {
        // Positional order is organization then country, the reverse of the site lookups.
        return (List<Holiday>) getHibernateTemplate().find(QUERY_ORG_HOLIDAYS_IN_ORG_COUNTRY, new Object[]{organization, country});
    }

    @Override
    public Holiday getOrgHoliday(long orgHolidayId) {
        // Looked up as OrgHoliday by id; null when absent.
        return (Holiday)getHibernateTemplate().get(OrgHoliday.class, orgHolidayId);
    }

    @Override
    public List<Holiday> getCustomHolidaysInOrg(Organization organization) {
        return (List<Holiday>) getHibernateTemplate().find(
                QUERY_CUSTOM_HOLIDAYS_IN_ORG, organization);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Country getCountriesInOrgByCountryCode(Organization organization,
                                                          String countryCode) {
        // Returns null when the org does not list a country with this code.
        Query q = getSession().createQuery(QUERY_ORG_COUNTRY_IN_ORG_BY_CODE);
        q.setParameter("org", organization);
        q.setParameter("countryCode", countryCode);
        return (Country) q.uniqueResult();
    }

    @Override
    public OrgLDAP getOrgLDAPByNameInOrg(long orgId, String referenceKey) {
        // Exact name match within the org; null when none exists.
        Query q = getSession().createQuery(QUERY_LDAP_BY_NAME_IN_ORG);
        q.setParameter("orgId", orgId);
        q.setParameter("name", referenceKey);
        return (OrgLDAP) q.uniqueResult();
    }

    /**
     * @param orgId
     * @return a list of ldaps in the organization.
     */
    @Override
    public List<OrgLDAP> getOrgLDAPByOrg(long orgId) {
    	Query q = getSession().createQuery(QUERY_ALL_LDAP_IN_ORG);
    	q.setParameter("orgId", orgId);
    	return q.list();
    }

    @Override
    public void saveOrUpdate(Organization organization) {
        if (organization == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_ORG));
        }

        // Saves first, then evicts the five cached collections keyed by this org id so they are
        // reloaded, then flushes so the changes reach the database before returning.
        getHibernateTemplate().saveOrUpdate(organization);

        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.sites", organization.getId());
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.countries", organization.getId());
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.eventDomains", organization.getId());

        getHibernateTemplate().flush();
    }

    @Override
    public void saveOrUpdate(OrgLDAP orgLDAP) {
        if(orgLDAP == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                    LogMessages.INVALID_ORG_LDAP));
        }
        getHibernateTemplate().saveOrUpdate(orgLDAP);
        // Only the ldaps collection of the owning org is evicted, so the LDAP must have its
        // organization set.
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.ldaps", orgLDAP.getOrganization().getId());

    }

    @Override
    public void saveOrUpdate(OrgLanguage orgLanguage) {
        // Saved, then the owning org's orgLanguages collection cache is evicted; the time zone and
        // holiday saves below follow the same pattern for their own collections.
        getHibernateTemplate().saveOrUpdate(orgLanguage);
        Organization organization = orgLanguage.getOrganization();
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
    }

    /**
     * Get all sites that have country as their country.
     *
     * @param country
     * @param organization
     * @return A list of sites that have the same country as the specified
     * country. Possibly empty.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Site> getSitesWithCountry(Organization organization, Country country) {
        // Array order matches the query placeholders: country, then organization.
        return (List<Site>) getHibernateTemplate().find(QUERY_SITES_WITH_COUNTRY, new Object[]{country, organization});
    }

    @Override
    public List<Site> getSitesWithOrgLanguage(Organization organization, OrgLanguage orgLanguage) {
        return (List<Site>) getHibernateTemplate().find(QUERY_SITES_WITH_ORG_LANGUAGE, new Object[]{orgLanguage, organization});
    }

    @Override
    public List<Site> getSitesWithOrgTimeZone(Organization organization, OrgTimeZone orgTimeZone) {
        return (List<Site>) getHibernateTemplate().find(QUERY_SITES_WITH_ORG_TIMEZONE, new Object[]{orgTimeZone, organization});
    }

    @Override
    public List<Site> getSitesWithOrgCluster(Organization organization, OrgCluster orgCluster) {
        return (List<Site>) getHibernateTemplate().find(QUERY_SITES_WITH_ORG_CLUSTER, new Object[]{orgCluster, organization});
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Subscription> getSubscriptionsWithOrgTimeZone(OrgTimeZone orgTimeZone) {
        return (List<Subscription>) getHibernateTemplate().find(QUERY_SUBSCRIPTIONS_WITH_ORG_TIMEZONE, orgTimeZone);
    }

    /**
     * Get all holiday objects that have the same country as
     * the specified country as their country.
     *
     * @param country
     * @return A possibly empty list of objects.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Holiday> getHolidaysWithCountry(Country country) {
        // Holidays of every organization with that country are returned, since the query has no
        // org condition.
        return (List<Holiday>) getHibernateTemplate().find(QUERY_HOLIDAYS_WITH_COUNTRY, country);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Person> getPersonsWithOrgLanguage(OrgLanguage orgLanguage) {
        return (List<Person>) getHibernateTemplate().find(QUERY_PERSONS_WITH_ORG_LANGUAGE, orgLanguage);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Person> getPersonsWithOrgTimeZone(OrgTimeZone orgTimeZone) {
        return (List<Person>) getHibernateTemplate().find(QUERY_PERSONS_WITH_ORG_TIMEZONE, orgTimeZone);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Group> getCoveragesWithOrgTimeZone(OrgTimeZone orgTimeZone) {
        return (List<Group>) getHibernateTemplate().find(QUERY_COVERAGES_WITH_ORG_TIMEZONE, orgTimeZone);
    }


    @Override
    public OrgLDAP getOrgLDAP(long orgLDAPId) {
        return (OrgLDAP) getHibernateTemplate().get(OrgLDAPImpl.class, orgLDAPId);
    }

    @Override
    public void deleteOrgLDAP(OrgLDAP orgLDAP) {
        // Only the row is deleted; no collection cache is evicted here, unlike in
        // saveOrUpdate(OrgLDAP).
        getHibernateTemplate().delete(orgLDAP);
    }

    @Override
    public void saveOrUpdate(OrgTimeZone orgTimeZone) {
        getHibernateTemplate().saveOrUpdate(orgTimeZone);
        Organization organization = orgTimeZone.getOrganization();
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
    }

    @Override
    public void saveOrUpdate(OrgHoliday orgHoliday) {
        getHibernateTemplate().saveOrUpdate(orgHoliday);
        Organization organization = orgHoliday.getOrganization();
        // Evicts the holidays collection, a region that saveOrUpdate(Organization) does not touch.
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.holidays", organization.getId());
    }

    @Override
    public void saveOrUpdate(OrgCluster orgCluster) {
        // No collection cache is evicted for clusters, unlike languages and time zones.
        getHibernateTemplate().saveOrUpdate(orgCluster);
    }

    @Override
    public void deleteOrgLanguage(OrgLanguage orgLanguage) {
        getHibernateTemplate().delete(orgLanguage);
        Organization organization = orgLanguage.getOrganization();
        // The owning org's orgLanguages cache is evicted after the delete so the org no longer
        // lists the removed language.
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
    }

    @Override
    public void deleteOrgTimeZone(OrgTimeZone orgTimeZone) {
        getHibernateTemplate().delete(orgTimeZone);
        Organization organization = orgTimeZone.getOrganization();
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
    }

    @Override
    public void deleteOrgHoliday(OrgHoliday orgHoliday) {
        getHibernateTemplate().delete(orgHoliday);
        Organization organization = orgHoliday.getOrganization();
        getSessionFactory().getCache().evictCollection("com.mitebex.apex.model.location.Organization.holidays", organization.getId());
    }

    @Override
    public void deleteOrgCluster(OrgCluster orgCluster) {
        getHibernateTemplate().delete(orgCluster);
    }

    @Override
    public List<CustomPage> getCustomPagesInOrg(Organization org) {
        // Delegates to the injected CustomDAO, which must be set before use.
        return this.customDao.getCustomPagesInOrg(org);
    }

    @Override
    public UserServiceProvider getUserServiceProvider(long ulpId) {
        return (UserServiceProvider) getHibernateTemplate().get(UserServiceProvider.class, ulpId);
    }

    @Override
    public OrgUserServiceProvider getOrgUserServiceProvider(long id) {
        return (OrgUserServiceProvider) getHibernateTemplate().get(OrgUserServiceProvider.class, id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Recipient> getAllRecipientsInOrg(Organization organization) {
        // Null is rejected; the result concatenates persons, teams, devices and coverage groups in
        // that order with no deduplication.
        if (organization == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_ORG));
        }
        List<Recipient> allRecipients = new ArrayList<Recipient>();
        allRecipients.addAll(this.getHibernateTemplate().find(
        		QUERY_PERSONS_IN_ORG, organization));
        allRecipients.addAll(this.getHibernateTemplate().find(
                QUERY_GROUPS_IN_ORG, organization));
        allRecipients.addAll(this.getHibernateTemplate().find(
        		QUERY_DEVICES_IN_ORG, organization));
        allRecipients.addAll(this.getHibernateTemplate().find(
        		QUERY_COVERAGES_IN_ORG, organization));
        return allRecipients;
    }


    @Override
    public void addCustomAttributeCategory(String orgId, String category) {
        // The id arrives as text and Long.parseLong throws NumberFormatException for non-numeric
        // input. The org builds the category from the string, then the whole org is saved, which
        // also evicts its cached collections.
        Organization org = this.getOrganizationById(Long.parseLong(orgId));
        org.addCustomAttributeCategory(category);
        this.saveOrUpdate(org);
    }

    @Override
    public void removeCustomAttributeCategory(String orgId, String categoryId) {
        // The org is saved even when the category was not found or not attached; remove relies on
        // the category's equals.
        Organization org = this.getOrganizationById(Long.parseLong(orgId));
        CustomAttributeCategory category = this.customDao.getCustomAttributeCategory(categoryId);
        if(org != null && category != null) {
            org.getCustomAttributeCategories().remove(category);
        }
        this.saveOrUpdate(org);
    }

    @Override
    public void addCustomAttributeCategory(String orgId, CustomAttributeCategory category) {
        // Nulls are ignored silently, and the org is saved only when the category was actually
        // added, so repeated calls do not write.
        if(orgId != null && category != null) {
            Organization org = this.getOrganizationById(Long.parseLong(orgId));
            if(!org.getCustomAttributeCategories().contains(category)) {
                org.getCustomAttributeCategories().add(category);
                this.saveOrUpdate(org);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public CustomAttributeCategory getCustomAttributeCategoryByExternalKey(long orgId, String externalKey) {
        // Returns the first matching category among those attached to the org, or null.
        Query query = this.getSession().createQuery(QUERY_ORG_ATTRIBUTE_CATEGORY_BY_EXTERNALKEY);
        query.setParameter("orgId", orgId);
        query.setParameter("externalKey", externalKey);
        List<CustomAttributeCategory> result = query.list();
        if(result != null && result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Attribute getCustomAttributeByExternalKey(long orgId, String externalKey) {
        // First attribute whose category is attached to the org, or null.
        Query query = this.getSession().createQuery(QUERY_ORG_ATTRIBUTE_BY_EXTERNALKEY);
        query.setParameter("orgId", orgId);
        query.setParameter("externalKey", externalKey);
        List<Attribute> result = query.list();
        if(result != null && result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CustomField getCustomFieldByExternalKey(long orgId, String externalKey) {
        // First custom field in the org's collection with this key, or null.
        Query query = this.getSession().createQuery(QUERY_ORG_CUSTOM_FIELD_BY_EXTERNALKEY);
        query.setParameter("orgId", orgId);
        query.setParameter("externalKey", externalKey);
        List<CustomField> result = query.list();
        if(result != null && result.size() > 0) {
            return result.get(0);
        }
        return null;
    }


    @Override
    public void removeCustomField(String orgId, String customFieldId) {
        // Both ids must be non-null; the field is fetched through the CustomDAO, removed from the
        // org, and the org saved.
        if(orgId != null && customFieldId != null) {
            Organization org = this.getOrganizationById(Long.parseLong(orgId));
            CustomField cField = this.customDao.getCustomField(customFieldId);
            org.removeCustomField(cField);
            this.saveOrUpdate(org);
        }
    }

    /**
     * Remove a collection of CustomFields from an organization.
     * Fields still used by a dynamic team or a user are kept.
     *
     * @param orgId - organization id
     * @param customFieldIds - a collection of custom field ids
     * @return the names of the fields that were kept, mapped to what uses them
     */
    @Override
    public Map<String, String> removeCustomFields(String orgId, Collection<String> customFieldIds) {
        Map<String, String> result = new HashMap<String, String>();
        if(orgId != null && customFieldIds != null && !customFieldIds.isEmpty()) {
            Organization org = this.getOrganizationById(Long.parseLong(orgId));
            // TreeSet orders by CustomField's natural ordering and keeps one of any fields that
            // compare equal.
            Collection<CustomField> toBeRemoved = new TreeSet<CustomField>();
            for(String fieldId : customFieldIds) {
                // Each field is looked up inside the org's own collection, so an id from another
                // org resolves to null and is not removed.
                CustomField cf = this.getCustomField(orgId, fieldId);
                // Dynamic team use is checked before user values, so a field used by both is
                // reported as DYNAMIC_TEAM. Example: ids 10 and 11 where field 10, named Region,
                // is used by a team give {Region=DYNAMIC_TEAM} and remove only 11.
                if (this.dynamicTeamWithCustomFieldIdExists(cf)) {
                    result.put(cf.getName(), "DYNAMIC_TEAM");
                    continue;
                }
                if(this.userWithCustomFieldIdInUse(cf)) {
                    result.put(cf.getName(), "USER");
                    continue;
                }
                if(cf != null) {
                    toBeRemoved.add(cf);
                }
            }
            // Kept fields are never passed to the organization, which is saved once for the whole
            // batch.
            org.removeCustomFields(toBeRemoved);
            this.saveOrUpdate(org);
        }
        return result;
    }

    /**
     * Check if any custom value refers to a certain custom field
     * @param field - the custom field
     * @return true or false
     */
    private boolean userWithCustomFieldIdInUse(CustomField field) {
        Session currentSession = (Session) this.getHibernateTemplate().getSessionFactory().getCurrentSession();
        // Builds a count query over CustomValueImpl rows whose customField is the given field; any
        // non-zero count means some user holds a value for it.
        TelviRoQueryBuilder telviRoQueryUtil = new TelviRoQueryBuilder();

        telviRoQueryUtil.setEntityName("customFldCriterion");
        telviRoQueryUtil.setUseAlias(false);
        telviRoQueryUtil.setIncludeSelect(true);
        telviRoQueryUtil.setEntityClass(CustomValueImpl.class);
        telviRoQueryUtil.setHibernateSession(currentSession);
        // The alias in the condition must match the entity name set above.
        telviRoQueryUtil.and("customFldCriterion.customField = :field");

        Query query = telviRoQueryUtil.getCountQuery();
        query.setParameter("field", field);
        // The count arrives as Long and is narrowed to int.
        Integer result = ((Long)query.uniqueResult()).intValue();
        return (result != null && !(result.intValue() == 0));
    }

    /**
     * Check if there is any DynamicTeam referring to a certain customfield id
     * @param field
     * @return True if there is any DynamicTeam referring to this customfield, otherwise False.
     */
    public boolean dynamicTeamWithCustomFieldIdExists(CustomField field) {
        Session currentSession = (Session) this.getHibernateTemplate().getSessionFactory().getCurrentSession();
        TelviRoQueryBuilder telviRoQueryUtil = new TelviRoQueryBuilder();

        telviRoQueryUtil.setEntityName("customFldCriterion");
        telviRoQueryUtil.setUseAlias(false);
        telviRoQueryUtil.setIncludeSelect(true);
        // Same count query as userWithCustomFieldIdInUse, but over CustomFieldSearchCriterionImpl
        // rows.
        telviRoQueryUtil.setEntityClass(CustomFieldSearchCriterionImpl.class);
        telviRoQueryUtil.setHibernateSession(currentSession);
        telviRoQueryUtil.and("customFldCriterion.customField = :field");

        Query query = telviRoQueryUtil.getCountQuery();
        query.setParameter("field", field);
        Integer result = ((Long)query.uniqueResult()).intValue();
        return (result != null && !(result.intValue() == 0));
    }

    @Override
    public void addCustomField(String orgId, CustomField customField) {
        if(orgId != null && customField != null) {
            Organization org = this.getOrganizationById(Long.parseLong(orgId));
            // Unknown org ids are ignored instead of raising.
            if(org != null) {
                org.addCustomField(customField);
                this.saveOrUpdate(org);
            }
        }
    }

    @Override
    public void addCustomField(String orgId, CustomField customField,  Collection<String> predefinedValues) {
        if(orgId != null && customField != null) {
            Organization org = this.getOrganizationById(Long.parseLong(orgId));
            if(org != null) {
                // Predefined values are attached to the field before it joins the org, so one save
                // stores both.
                customField.addValues(predefinedValues);
                org.addCustomField(customField);
                this.saveOrUpdate(org);
            }
        }
    }


    @Override
    public CustomField getCustomField(String orgId, String customFieldId) {
        CustomField result = null;
        if(orgId != null && customFieldId != null) {
            // Scans the org's collection linearly and compares ids numerically; null when the org
            // or field is not found, and non-numeric ids throw NumberFormatException.
            Organization org = this.getOrganizationById(Long.parseLong(orgId));
            if(org != null) {
                Collection<CustomField> fields = org.getCustomFields();
                for(CustomField field : fields) {
                    if(field.getId() == Long.parseLong(customFieldId)) {
                        result = field;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void removeEventDomains(String orgId, Collection<String> eventDomainIds) {
        // Does nothing for null or empty input; otherwise the subscription DAO performs the
        // removal.
        if(orgId != null && eventDomainIds != null && !eventDomainIds.isEmpty()) {
            this.subscriptionDAO.removeEventDomains(orgId, eventDomainIds);
        }
    }

    @Override
    public Organization mergeOrganization(Organization unmergedOrganization) {
        if (unmergedOrganization == null){
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                    LogMessages.INVALID_ORG_MERGE));
        }
        // merge returns the session-managed copy; the argument itself stays detached, and the
        // other merge methods below behave the same way.
        return (Organization)getHibernateTemplate().merge(unmergedOrganization);
    }
    @Override
    public OrgHoliday mergeOrgHoliday(OrgHoliday unmergedOrgHoliday) {
        if (unmergedOrgHoliday == null){
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                    LogMessages.INVALID_HOLIDAY_MERGE));
        }
        return (OrgHoliday)getHibernateTemplate().merge(unmergedOrgHoliday);
    }

    @Override
    public OrgTimeZone mergeOrgTimeZone(OrgTimeZone unmergedOrgTimeZone) {
        if (unmergedOrgTimeZone == null){
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                    LogMessages.INVALID_TIMEZONE_MERGE));
        }
        return (OrgTimeZone)getHibernateTemplate().merge(unmergedOrgTimeZone);
    }

    @Override
    public OrgLanguage mergeOrgLanguage(OrgLanguage unmergedOrgLanguage) {
        if (unmergedOrgLanguage == null){
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                    LogMessages.INVALID_LANGU_MERGE));
        }
        return (OrgLanguage)getHibernateTemplate().merge(unmergedOrgLanguage);
    }

    @Override
    public int getSystemOrganizationCount() {
        // Counts all organizations, template included; a null result becomes 0.
        Query query = this.getSession().createQuery(QUERY_COUNT_SYSTEM_ORGS);
        Long result = (Long)query.uniqueResult();
        if (result != null) {
            return result.intValue();
        }
        return 0;
    }

    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
        this.subscriptionDAO = subscriptionDAO;
    }

    public void setCustomDao(CustomDAO customDao) {
        this.customDao = customDao;
    }

    @Override
    public boolean checkIfLDAPNameExists(
			Long companyId, String name, Long ldapId) {

		// All three arguments are required; excluding ldapId lets an LDAP keep its own name on
		// update. Example: LDAP 3 named Corp in company 9 checking "corp" with id 3 counts 0,
		// false; with id 4 it counts 1, true.
		if(name == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL ldap " +
					"name");
		}

		if (ldapId == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL " +
					"ldapId");
		}

		if (companyId == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL " +
												"companyId");
		}
		Query query = this.getSession().createQuery(QUERY_CHECK_IF_LDAP_NAME_EXISTS);
		query.setParameter("name", name);
		query.setParameter("orgId", companyId);
		query.setParameter("ldapId", ldapId);

		Long result = (Long)query.uniqueResult();
		return (result >= 1);
	}

    @Override
    public boolean hasLDAPUsers(
			Long companyId, Long ldapId) {

		if (ldapId == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL " +
					"ldapId");
		}

		if (companyId == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL " +
												"companyId");
		}
		// True when at least one web credential of the company uses this LDAP.
		Query query = this.getSession().createQuery(QUERY_LDAP_USER_COUNT);
		query.setParameter("orgId", companyId);
		query.setParameter("ldapId", ldapId);

		Long result = (Long)query.uniqueResult();
		return (result >= 1);
	}

	@Override
	public boolean checkIfCompanyNameExists(
			String companyName, Long companyId) {

		if(companyName == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL customHolidayId");
		}

		if (companyId == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL " +
				"companyId");
		}

		// Positional binding: index 0 is the id to exclude, index 1 the candidate name.
		Query query = this.getSession().createQuery(QUERY_CHECK_IF_COMPANY_NAME_EXISTS);
		query.setParameter(0, companyId);
		query.setParameter(1, companyName);

		Long result = (Long)query.uniqueResult();
		return (result >= 1);
	}

    @Override
    public boolean checkIfOrgDeviceNameNameExists(
			String name, DeviceType deviceType, Long companyId) {

		// An empty name is rejected too. deviceType must be present but is not bound, so the count
		// covers same-named entries of every type in the company.
		if(StringUtility.isEmptyString(name)) {
			throw new TelviRoInvalidDataException("Cannot query a NULL name");
		}
		if(deviceType == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL deviceType");
		}
		if (companyId == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL " +
				"companyId");
		}

		Query query = this.getSession().createQuery(QUERY_CHECK_IF_ORG_DEVICE_NAME_NAME_EXISTS);

		query.setParameter("name", name);
		query.setParameter("orgId", companyId);
		Long result = (Long)query.uniqueResult();
		return (result != null && result.longValue() >= 1);
	}

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getDuplicateDeviceCustomFieldNames(Long orgId) {
        Query query = this.getSession().createQuery(QUERY_GET_DUPLICATE_DEVICE_CUSTOM_FLD_NAMES);
        query.setParameter("orgId", orgId);
        return query.list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<Person> getPersonsByOrgLDAP(OrgLDAP orgLdap) {
        Query query = this.getSession().createQuery(QUERY_GET_PERSONS_USING_ORG_LDAP);
        // Bound by the LDAP's id; persons of any org whose credential uses it are returned.
        query.setParameter("ldapId", orgLdap.getId());
        return query.list();
    }

    private LogProxy getLogProxy(){
        return LOGGER;
    }

    @Override
    public Organization getCompanyTemplate() {
        // Loads the fixed template id; null when that row does not exist.
        return getOrganizationById(COMPANY_TEMPLATE_ID);
    }


    @Override
    public void disableSSOForAllCompanies() {
        Query query = getSession().createQuery(QUERY_DISABLE_SSO_FOR_ALL_ORGS);
        // The in-session organizations keep their old flag, since the bulk update does not reach
        // them.
        query.executeUpdate();
    }

    @Override
    public void saveOrUpdateOrgQuotas(OrgQuota newOrgQuota) {
        // No collection cache is evicted for quotas.
        getHibernateTemplate().saveOrUpdate(newOrgQuota);
    }

    @Override
    @SuppressWarnings("unchecked")
    public OrgQuotas getOrgQuotaTotals(Organization organization) {
        Query q = getSession().createQuery(QUERY_GET_ORGQUOTA_TOTALS_BY_ORG);
        q.setParameter("org", organization);
        // uniqueResult gives null for the template org, which the query excludes, and for an org
        // with no row.
        return (OrgQuotas) q.uniqueResult();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<OrgQuotas> getAllOrgQuotaTotals() {
        return getSession().createQuery(QUERY_GET_ORGQUOTA_TOTALS).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<OrgQuotas> getAllActiveOrgQuotas() {
        Query query = getSession().createQuery(QUERY_GET_ACTIVE_ORG_QUOTAS);
        // The ACTIVE status is bound through OrganizationStatusUserType instead of as a plain
        // object.
        query.setParameter("orgStatus", OrganizationStatus.ACTIVE, Hibernate.custom(OrganizationStatusUserType.class));
        return query.list();
    }

    @Override
    public void saveOrUpdateDomain(EventDomainImpl eventDomain) {
        // All response configurations of the domain are deleted with a bulk statement and flushed
        // before the new set is built, so the domain ends with exactly the rebuilt rows.
        getSession().createQuery("delete from ResponseConfiguration where domain.id = :domainId").setParameter("domainId", eventDomain.getId()).executeUpdate();
        getSession().flush();

        Set<ResponseConfiguration> newSet = new HashSet<ResponseConfiguration>();
        for (ResponseConfiguration configuration : eventDomain.getResponseConfigurations()) {
            // Fresh copies are built from each existing configuration, with null as the first
            // constructor argument and the domain as owner, so they are saved as new objects
            // rather than the ones whose rows were just deleted.
            ResponseConfiguration copy = new ResponseConfiguration(null, eventDomain, configuration.getFullText(), configuration.getShortText(), configuration.getDigit(), configuration.getContribution());
            newSet.add(copy);
        }

        eventDomain.setResponseConfigurations(newSet);
        // Saving the domain with the new set stores the copies alongside it.
        this.getSession().saveOrUpdate(eventDomain);
    }

    @Override
    public String getOrgCallInScriptName(String companyName) {
        Query query = this.getSession().createQuery(QUERY_CALLIN_SCRIPT_NAME);
        // The name is lowercased in Java and the stored name in the query, so case is ignored; an
        // unknown company yields null.
        query.setParameter("companyname", companyName.toLowerCase());
        return (String) query.uniqueResult();
    }

    @Override
    public String lookupCompanyName(String hostnamePrefix) {
        // A null prefix is rejected by NullUtil; matching ignores case.
        NullUtil.assertNotNull(hostnamePrefix, "hostnamePrefix");
        Query query = getSession().createQuery(QUERY_COMPANY_NAME_FROM_HOSTNAME);

        query.setParameter("hostnamePrefix", hostnamePrefix.toLowerCase());

        return NullUtil.nullCleanString((String) query.uniqueResult());
    }

    @Override
    public boolean checkIfHostnamePrefixInUse(String hostnamePrefix, Long orgIdUpdatingCompany) {
        NullUtil.assertNotNull(hostnamePrefix, "hostnamePrefix");

        boolean inUse = false;
        // An empty prefix is never in use and skips the query. A null org id becomes -1, which the
        // != test compares against every org id; a given id excludes that org. Example: prefix
        // "Acme" for org 7 counts other orgs whose lowered prefix is "acme".
        if (!hostnamePrefix.isEmpty()) {
            long NOT_SPECIFIED_ORGID = -1;
            long orgIdForQuery = (orgIdUpdatingCompany == null)? NOT_SPECIFIED_ORGID : orgIdUpdatingCompany.longValue();
            Query query = this.getSession().createQuery(QUERY_CHECK_IF_HOSTNAME_PREFIX_IN_USE);
            query.setParameter(0, orgIdForQuery);
            query.setParameter(1, hostnamePrefix);

            Long result = (Long) query.uniqueResult();
            inUse = (result != null && result >= 1);
        }
        return inUse;
    }

    /**
     * Check if there is any project that deployed as webservice belongs to given organization
     * @param orgId
     * @return True or False
     */
    @Override
    public boolean checkIfFormsDeployedAsWebservice(long orgId) {
        Query query = this.getSession().createQuery(QUERY_CHECK_IF_FORMS_DEPLOYED_AS_WEBSERVICE);
        query.setParameter("orgId", orgId);

        Long result = (Long) query.uniqueResult();
        return (result != null && result >= 1);
    }

    @Override
    public String getHostnamePrefix(long orgId) {
        Query query = this.getSession().createQuery(QUERY_ORG_HOSTNAME_PREFIX);
        query.setLong("orgId", orgId);
        return NullUtil.nullCleanString((String) query.uniqueResult());
    }
    
    @Override
    public boolean isOrgLanguageUsedInRebResponse(Set<Long> orgLanguageIds) {
        boolean isUsed = false;
        // Null or empty sets return false without querying, since SQL rejects an empty IN list;
        // otherwise the native count decides.
        if (orgLanguageIds != null && !orgLanguageIds.isEmpty()) {
            SQLQuery query = this.getSession().createSQLQuery(QUERY_ORG_LANGUAGE_USED_IN_REB_RESPONSE);
            query.setParameterList("orgLanguageIds", orgLanguageIds);
            List<Number> list = query.list();
            // Native counts come back as Number whose concrete type depends on the driver, so
            // longValue is used.
            if (list != null && !list.isEmpty() && list.get(0).longValue() != 0) {
                isUsed = true;
            }
        }
        return isUsed;
    }
    
    @Override
    public boolean isSAMLInUse() {
        Query q = this.getSession().createQuery(QUERY_IS_SAML_USED);
        Long result = (Long) q.uniqueResult();
        // True when at least one organization has SAML enabled.
        return (result > 0);
    }
    
    @Override
    public void cascadeRemoveOrgDeviceNames(Collection<String> ids) {
        // Removes references to the given device name ids from both tables that hold them.
        this.cascadeRemoveOrgDeviceNamesFromEntity("enh_msgs_dvc_filters", ids);
        this.cascadeRemoveOrgDeviceNamesFromEntity("sub_dmn_dvc_suprsd", ids);
    }
    
    private void cascadeRemoveOrgDeviceNamesFromEntity(String entity, Collection<String> ids){
        // Empty input returns early, as an empty IN list is not valid SQL.
        if (ids.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder("delete from ");
        // The table name is appended into the SQL text, so only the fixed names passed by the
        // callers here may be used.
        sb.append(entity).append(" where org_dvc_name_id in (:ids)");
        
        List<Long> parsedIds = new ArrayList<Long>(ids.size());
        // Ids that are not numbers are logged through the logger inherited from Spring's
        // DaoSupport and skipped; the rest are deleted.
        for (String id : ids) {
            try {
                parsedIds.add(new Long(id));
            } catch (NumberFormatException e) {
                logger.error("Cannot parse id " + id, e);
            }
        }
        this.getSession().createSQLQuery(sb.toString()).setParameterList("ids", parsedIds).executeUpdate();
    }

    /**
     * Removes the device filter and suppression rows that refer to org device names
     * of the given device types in the given organization.
     */
    @Override
    public void cascadeRemoveDeviceTypes(Long orgId, Collection<String> deviceTypeNames) {
        // Returns before any delete when no type names are given, avoiding an empty IN list.
        if (deviceTypeNames.isEmpty()) {
            return;
        }
        cascadeRemoveOrgDeviceTypesFromEntity("enh_msgs_dvc_filters", orgId, deviceTypeNames);
        cascadeRemoveOrgDeviceTypesFromEntity("sub_dmn_dvc_suprsd", orgId, deviceTypeNames);
    }

    private void cascadeRemoveOrgDeviceTypesFromEntity(String entity, Long orgId, Collection<String> deviceTypeNames){
        // Selects the org's device name ids whose dvc_type is among the names, then deletes the
        // rows referencing them in the given table; the device names themselves stay.
        String sql = new StringBuilder("delete from ").append(entity).append(" where org_dvc_name_id in ")
                .append("(select org_dvc_name_id from org_dvc_names where org_id = :orgid and dvc_type in (:names))").toString();
        this.getSession().createSQLQuery(sql).setParameter("orgid", orgId)
                .setParameterList("names", deviceTypeNames).executeUpdate();
    }
    
    
    @Override
    public Long getCompanyIdByConferenceId(long conferenceId) {
        Long companyId = null;
        Query query = this.getSession().createSQLQuery(QUERY_GET_COMPANY_ID_BY_CONFERENCE);
        query.setParameter("conferenceId", conferenceId);
        // The first column value is read as Number because native SQL returns driver types; null
        // when the conference has no row.
        List<Number> list = query.list();
        if (list != null && !list.isEmpty()) {
            companyId = list.get(0).longValue();
        }
        return companyId;
    }
    /**
     * Return the number of devices using the given orgDeviceName, excluding deleted devices
     * @param orgDeviceNameId
     * @return An integer number, indicates the number of devices using it.
     */
    @Override
    public int countDevicesUsingOrgDeviceName(long orgDeviceNameId) {
        Query query = this.getSession().createSQLQuery(QUERY_CHECK_IF_ORG_DEVICE_IN_USE);
        query.setParameter("orgDeviceId", orgDeviceNameId);
        // The native count may come back in any numeric type, so it is read through Number.
        Number result = (Number)query.uniqueResult();
        return result.intValue();
    }
    
    @Override
    public void setOrganizationStatus(Organization organization, OrganizationStatus status) {
        Query query = this.getSession().createQuery(QUERY_UPDATE_STATUS_ORGS);
        // Bulk update by id; the Organization passed in keeps its old status in memory.
        query.setParameter("status", status.getName());
        query.setParameter("orgId", organization.getId());
        
        query.executeUpdate();        
    }

    private void cleanHolidayContainers(List<?> holidayContainers) {
        // Runs the delete in its own transaction: the batch is flushed, committed and the session
        // cleared; on any failure it rolls back and rethrows wrapped in RuntimeException.
        Transaction transaction = this.getSession().beginTransaction();

        try {
            getHibernateTemplate().deleteAll(holidayContainers);
            getHibernateTemplate().flush();
            getSession().flush();
            transaction.commit();
            getSession().clear();
        } catch (Exception ex) {
            transaction.rollback();
            throw new RuntimeException(ex);
        }
    }

    private void doUnitDeletion(HibernateCallback<?> callback) {
        // Same transaction pattern for callbacks running native SQL; no retry is attempted here,
        // unlike the query queue helper.
        Transaction transaction = this.getSession().beginTransaction();

        try {
            getHibernateTemplate().execute(callback);
            getHibernateTemplate().flush();
            getSession().flush();
            transaction.commit();
            getSession().clear();
        } catch (Exception ex) {
            transaction.rollback();
            throw new RuntimeException(ex);
        }
    }

    private void doUnitDeletionAndCleanQueryQueue(List<Query> queries) {
        // Executes all queued queries in one transaction and commits; a failure rolls back and
        // clears the session, then either retries the same queries when handleCloseConnection
        // recognizes a closed connection or rethrows wrapped.
        boolean success = false;
        int handledTimes = 0;
        try {
            while (!success) {
                Transaction transaction = null;
                try {
                    transaction = this.getSession().beginTransaction();
                    for (Query query : queries) {
                        query.executeUpdate();
                    }
                    getSession().flush();
                    transaction.commit();
                    getSession().clear();
                    success = true;
                } catch (Exception ex) {
                    if (transaction != null) {
                        // A rollback failure is swallowed so the original exception decides
                        // between retry and rethrow.
                        try {
                            transaction.rollback();
                        }
                        catch (Exception e) {
                            // ignore
                        }
                    }
                    // Clearing drops entities left by the failed attempt before the next try.
                    getSession().clear();
                    if (this.handleCloseConnection(ex)) {
                        handledTimes++;
                        if (handledTimes > this.getRetryTimes()) { // give up after the configured number of retries
                            throw new RuntimeException(ex);
                        }
                    } else {
                        throw new RuntimeException(ex);
                    }
                }
            }
        } finally {
            // The queue is emptied whether the batch succeeded or threw, so the caller's next
            // stage starts with an empty list.
            queries.clear();
        }
    }

    private boolean handleCloseConnection(Exception ex) {
        // True means the failure is worth retrying, not that anything committed.
        boolean commitSuccess = false;

        // A closed connection reported while issuing the delete lets the caller retry
        SQLRecoverableException rex = this.findSQLRecoverableException(ex);
        // Looks for the word closed, ignoring case, in the recoverable exception's message.
        if (rex != null && rex.getMessage().toLowerCase().contains("closed")) {
            getLogProxy().logWarn(LogMessages.CONNECTION_CLOSED);
            commitSuccess = true;
        }
        return commitSuccess;
    }

    /**
     * Looks at most five levels down the cause chain for an SQLRecoverableException.
     * @param ex
     * @return the exception found, or null
     */
    private SQLRecoverableException findSQLRecoverableException(Exception ex) {
        int max_exceptions = 5;
        Throwable cause = ex;
        // Checks the exception itself and then up to four causes. Example: a Spring exception
        // wrapping a HibernateException wrapping an SQLRecoverableException is found at i = 2.
        for (int i = 0; i < max_exceptions; i++) {
            if (cause == null) {
                return null;
            }

            if (cause instanceof SQLRecoverableException) {
                return (SQLRecoverableException) cause;
            }

            cause = cause.getCause();
        }
        return null;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    /**
     * Setter for injection; a value of 0 allows a single attempt with no retry, since the first
     * closed-connection failure makes handledTimes 1, which exceeds 0.
     */
    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

}
