/*
 * Provides the Hibernate data access for organizations. It looks organizations up by id, name,
 * UUID, identity-provider entity id and hostname prefix, and it reads and writes their languages,
 * time zones, holidays, device names, roles, custom attributes, custom fields, quotas and sender
 * overrides. Most queries are HQL or native SQL constants defined here, run through the session
 * and helper methods inherited from GenericDAOImpl. Every save or delete of an organization,
 * language, time zone or holiday evicts the matching Organization collection region from the
 * second-level cache, so later loads of that collection go back to the database.
 * deleteOrganization removes all data of an organization through a fixed sequence of bulk deletes,
 * children before parents, with each step committed in its own transaction.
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
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.CustomField;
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
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.OrgHoliday;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.helper.NullUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.dao.DataAccessException;

/**
 * Relies on GenericDAOImpl for get, find, findBy, findFirstBy, findByNamedParam, saveOrUpdate,
 * merge, delete, flush, clear and getSession. customDao and subscriptionDAO come in through
 * setters. They must be set before removeCustomAttributeCategory, removeCustomField or
 * removeEventDomains are called, because those methods dereference them without a null check.
 */
public class OrganizationDAOImpl extends GenericDAOImpl implements OrganizationDAO {
	/**
	 * Formats the messages of the exceptions thrown here and logs each stage of
	 * deleteOrganization.
	 */
	private static final LogProxy LOG_PROXY = new LogProxy(OrganizationDAOImpl.class);

    /**
     * The window, in milliseconds, for hasValidationCallInProgress: 2 * 60 * 1000 = 120000, so
     * only sender overrides updated in the last two minutes count.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

	/**
	 * SQL query for getting subscription IDs for subscriptions related to an
	 * organization (using either a subscription domain or a timeframe).
	 */
	// @formatter:off
	static final String SUBSCRIPTION_IDS_BY_ORG_ID_SQL =
		"select sub.sub_id "
		+ "from subs sub " +
		"left join sub_dmn sd on sub.sub_dmn_id = sd.sub_dmn_id " +
		"left join sub_tf stf on sub.sub_tf_id = stf.sub_tf_id " +
		"left join org_tz otz on stf.org_tz_id = otz.org_tz_id " +
		"where sd.org_id = :orgId or otz.org_id = :orgId";
	// @formatter:on

	/**
	 * SQL for deleting subscription predicate value values for subscriptions related to a given organization (via
	 * either the subscription domain organization or the timeframe organization).
	 */
	// @formatter:off
	static final String DELETE_SUBSCRIPTION_PREDICATE_VALUE_VALUES_BY_ORG_ID_SQL =
		"delete from sub_pred_values where sub_pred_id in (" +
		"select pvalue.sub_pred_id from sub_preds pvalue where pvalue.sub_id in (" +
		SUBSCRIPTION_IDS_BY_ORG_ID_SQL + "))";
	// @formatter:on

	/**
	 * SQL for deleting subscription predicate values for subscriptions related to a given organization (via either the
	 * subscription domain organization or the timeframe organization).
	 */
	// @formatter:off
	static final String DELETE_SUBSCRIPTION_PREDICATE_VALUES_BY_ORG_ID_SQL =
		"delete from sub_preds where sub_id in (" +
		SUBSCRIPTION_IDS_BY_ORG_ID_SQL + ")";
	// @formatter:on

	// @formatter:off
	static final String DELETE_SUBSCRIPTION_PROPERTY_VALUE_VALUES_BY_ORG_ID_SQL =
		"delete from sub_prop_values where sub_prop_id in (" +
		"select prop.sub_prop_id from sub_props prop where prop.sub_id in (" +
		SUBSCRIPTION_IDS_BY_ORG_ID_SQL + "))";
	// @formatter:on

	/**
	 * SQL for deleting subscription property values for subscriptions related to a given organization (via either the
	 * subscription domain organization or the timeframe organization).
	 */
	// @formatter:off
	static final String DELETE_SUBSCRIPTION_PROPERTY_VALUES_BY_ORG_ID_SQL =
		"delete from sub_props where sub_id in (" +
		SUBSCRIPTION_IDS_BY_ORG_ID_SQL + ")";
	// @formatter:on

	static final String DELETE_SUBSCRIPTION_ORG_DEVICE_TYPES_BY_ORG_ID_SQL =
		"delete from " +
			"subs_org_dvc_types where sub_id in (" + SUBSCRIPTION_IDS_BY_ORG_ID_SQL + ")";

	/**
	 * Like the other subscription delete constants, this one wraps SUBSCRIPTION_IDS_BY_ORG_ID_SQL
	 * as a subquery, so it only finds rows while the matching subs rows still exist.
	 * deleteSubscriptionsByOrgId therefore deletes from subs last.
	 */
	static final String DELETE_SUBSCRIPTION_RECIPIENTS_BY_ORG_ID_SQL =
		"delete from sub_recipients where sub_id in (" + SUBSCRIPTION_IDS_BY_ORG_ID_SQL + ")";

	static final String DELETE_SUBSCRIPTION_MANAGERS_BY_ORG_ID_SQL =
		"delete from sub_managers where sub_id in (" + SUBSCRIPTION_IDS_BY_ORG_ID_SQL + ")";

	/**
	 * SQL for deleting event subscriptions for subscriptions related to a given organization (via either the
	 * subscription domain or the timeframe).
	 */
	static final String DELETE_EVENT_SUBSCRIPTIONS_BY_ORG_ID_SQL =
		"delete from ev_subs where sub_id in (" + SUBSCRIPTION_IDS_BY_ORG_ID_SQL + ")";

	/**
	 * SQL for deleting subscriptions related to the org_id (via either the subscription domain or the timeframe).
	 */
	static final String DELETE_SUBSCRIPTIONS_BY_ORG_ID_SQL =
		"delete from subs where sub_id in (" + SUBSCRIPTION_IDS_BY_ORG_ID_SQL + ")";

	// @formatter:off
	static final String DELETE_HOLIDAY_CONTAINERS_BY_ORG_ID_SQL =
		"with " +
		"holiday_container_ids as (" +
		"select hc.date_holiday_cntner_id from date_holiday_cntner hc " +
		"join sites on sites.site_id = hc.site_id " +
		"where sites.org_id = :orgId), " +
		"deleted_holiday_containers as (" +
		"delete from date_holiday_cntner hc " +
		"using holiday_container_ids ids " +
		"where hc.date_holiday_cntner_id = ids.date_holiday_cntner_id " +
		"returning hc.date_holiday_cntner_id) " +
		"delete from date_rules where date_rule_id in (select date_holiday_cntner_id from deleted_holiday_containers)";
	// @formatter:on

    private static final String EMAIL_NOT_EMPTY = "$EMAIL_NOT_EMPTY$";
    /**
     * EMAIL_NOT_EMPTY, this token and SMS_NOT_EMPTY are placeholders inside
     * QUERY_ORG_LANGUAGE_USED_IN_REB. isOrgLanguageUsedInReb swaps each one for an "<> ''" test
     * before the statement is created. Any placeholder not replaced would stay in the SQL as a
     * literal token.
     */
    private static final String EMAIL_SUBJECT_NOT_EMPTY  = "$EMAIL_SUBJECT_NOT_EMPTY$";
    private static final String SMS_NOT_EMPTY = "$SMS_NOT_EMPTY$";

	/**
	 * Fully qualified entity name, concatenated into HQL such as
	 * QUERY_GET_ALL_ORG_IDS_WITH_STATUS.
	 */
	private static final String ORG_CLASS_NAME = Organization.class.getName();

	/**
	 * Theta join through "in elements": it returns a category only if it sits in the
	 * organization's customAttributeCategories collection and carries the given external key. The
	 * caller caps the result at one row.
	 */
	private static final String QUERY_ORG_ATTRIBUTE_CATEGORY_BY_EXTERNALKEY = " select cat"
			+ " from com.mitebex.apex.model.location.Organization org, " + "com.mitebex.apex.attributes.CustomAttributeCategoryImpl cat"
			+ " where cat in elements(org.customAttributeCategories) " + " and cat.externalKey = :externalKey " + " and org.id = :orgId";

	/**
	 * Matches an attribute whose category is any one of the organization's custom attribute
	 * categories, so an external key is found across all categories of that organization.
	 */
	private static final String QUERY_ORG_ATTRIBUTE_BY_EXTERNALKEY = " select attr"
			+ " from com.mitebex.apex.attributes.AttributeImpl attr, "
			+ "      com.mitebex.apex.model.location.Organization org "
			+ " where attr.category in elements(org.customAttributeCategories) " + " and org.id = :orgId "
			+ " and attr.externalKey = :externalKey ";

	/**
	 * Finds a custom field only if it is a member of the organization's customFields collection.
	 * The same external key in another organization does not match.
	 */
	private static final String QUERY_ORG_CUSTOM_FIELD_BY_EXTERNALKEY = " select custom_field"
			+ " from com.mitebex.apex.model.location.Organization org, " + "com.mitebex.apex.model.CustomFieldImpl custom_field"
			+ " where custom_field in elements(org.customFields) " + " and custom_field.externalKey = :externalKey " + " and org.id = :orgId";

	/**
	 * Counts organizations other than :org whose name or temporary name equals the input. Only the
	 * input is trimmed; both sides are lowercased. Example: a stored name "Blue Lake" matches the
	 * input " blue lake ". Excluding :org lets an organization keep its own name when it is
	 * updated.
	 */
	private static final String QUERY_CHECK_IF_COMPANY_NAME_EXISTS =
		" select count(org) " +
			" from com.mitebex.apex.model.location.Organization as org " +
			" where org.id != :org " +
			" and (lower(org.name) = trim(lower(:name)) or lower(org.temporaryName) = trim(lower(:name))) ";

	/**
	 * The prefix is compared case-insensitively against both the current and the temporary prefix
	 * of every other organization. No trimming happens here; checkIfHostnamePrefixInUse trims
	 * before binding.
	 */
	private static final String QUERY_CHECK_IF_HOSTNAME_PREFIX_IN_USE =
		" select count(org) " +
			" from com.mitebex.apex.model.location.Organization as org " +
			" where org.id != :org " +
		    " and (lower(org.hostnamePrefix) = lower(:prefix) or lower(org.temporaryHostnamePrefix) = lower(:prefix))";

	/**
	 * Counts every organization row, whatever its status.
	 */
	private static final String QUERY_NUM_COMPANY = " select count(org) " + " from com.mitebex.apex.model.location.Organization as org ";
	/**
	 * Returns names of all organizations. getAllOrganizationNames lowercases each one afterwards.
	 */
	private static final String QUERY_COMPANY_NAMES = " select org.name " + " from com.mitebex.apex.model.location.Organization as org ";
	/**
	 * Excludes organization id 2 and any organization in DELETE_SCHEDULED status. The status
	 * literal is concatenated when the class loads. The statement has no ORDER BY clause, so rows
	 * come back in database order.
	 */
	private static final String QUERY_COMPANY_NAMES_WITH_ORDER = " select org.name "
			+ " from com.mitebex.apex.model.location.Organization as org where org.id <> 2 and org.status <> '" + OrganizationStatus.DELETE_SCHEDULED.getName() + "'";

	/**
	 * Matches a device name case-insensitively within one organization. The device type plays no
	 * part in the match.
	 */
	private static final String QUERY_CHECK_IF_ORG_DEVICE_NAME_NAME_EXISTS = " select count(org_name) "
			+ " from com.mitebex.apex.model.devices.OrgDeviceName as org_name " + " where lower(org_name.name) = lower(:name) "
			+ " and org_name.organization.id = :orgId ";

    /**
     * Returns names used both as an org device name and as a custom field name in the same
     * organization, compared case-insensitively. Example: a device name "Pager" and a custom field
     * "pager" produce "Pager". The entity names are unqualified and rely on the Hibernate entity
     * mappings.
     */
    private static final String QUERY_GET_DUPLICATE_DEVICE_CUSTOM_FLD_NAMES = "select orgDeviceName.name"
        + " from OrgDeviceName as orgDeviceName, CustomFieldImpl as customField"
            + " where orgDeviceName.organization.id = :orgId"
            + " and customField.organization.id = orgDeviceName.organization.id"
            + " and lower(orgDeviceName.name) = lower(customField.name)";


	/**
	 * Used by getOrgLanguageByLanguage through findFirstBy, so the first match is taken if there
	 * are several.
	 */
	private static final String QUERY_FIND_BY_LANGUAGE = "from com.mitebex.apex.model.location.OrgLanguage as org_lang"
			+ " where org_lang.language = :lang and org_lang.organization = :org";

	/**
	 * Used by getOrgTimeZoneByTimeZone. The first match is taken.
	 */
	private static final String QUERY_FIND_BY_TIMEZONE = "from com.mitebex.apex.model.location.OrgTimeZone as org_timezone"
			+ " where org_timezone.timeZone = :timez and org_timezone.organization = :org";

	/**
	 * UPPER on both sides makes the device name lookup case-insensitive.
	 */
	private static final String QUERY_FIND_BY_DEVICE_NAME = "from com.mitebex.apex.model.devices.OrgDeviceName as org_name"
			+ " where UPPER(org_name.name) = UPPER(:devName) and org_name.organization = :org";

	/**
	 * The org condition keeps an id from another organization from being returned.
	 */
	private static final String QUERY_FIND_DEVICE_NAME_BY_ID = "from com.mitebex.apex.model.devices.OrgDeviceName as org_name"
			+ " where org_name.id = :nameId and org_name.organization = :org";

	/**
	 * Site address country must match, restricted to one organization.
	 */
	private static final String QUERY_SITES_WITH_COUNTRY = "from com.mitebex.apex.model.location.Site as site"
			+ " where site.address.country = :country and site.organization = :org";
	/**
	 * Not limited to an organization; it returns every holiday of the country.
	 */
	private static final String QUERY_HOLIDAYS_WITH_COUNTRY = "from com.mitebex.apex.model.time.Holiday as holiday"
			+ " where holiday.country = :country";
	/**
	 * Sites whose language is this org language.
	 */
	private static final String QUERY_SITES_WITH_ORG_LANGUAGE = "from com.mitebex.apex.model.location.Site as site"
			+ " where site.language = :lang and site.organization = :org";
	/**
	 * Sites whose time zone is this org time zone.
	 */
	private static final String QUERY_SITES_WITH_ORG_TIMEZONE = "from com.mitebex.apex.model.location.Site as site"
			+ " where site.timezone = :timez and site.organization = :org";
	/**
	 * The WHERE clause on the left-joined timeframe drops subscriptions with no timeframe, so only
	 * time-framed subscriptions come back. No organization filter is needed, because an
	 * OrgTimeZone row already belongs to a single organization.
	 */
	private static final String QUERY_SUBSCRIPTIONS_WITH_ORG_TIMEZONE = "select sub from com.mitebex.apex.model.SubscriptionImpl as sub"
			+ " left join sub.timeFrame as subTimeFrame where subTimeFrame.timeZone = :timez ";
	/**
	 * No organization filter. The OrgLanguage parameter is itself organization-specific.
	 */
	private static final String QUERY_PERSONS_WITH_ORG_LANGUAGE = "from com.mitebex.apex.model.Person as person"
			+ " where person.preferredLanguage = :lang";
	/**
	 * No organization filter. The OrgTimeZone parameter is itself organization-specific.
	 */
	private static final String QUERY_PERSONS_WITH_ORG_TIMEZONE = "from com.mitebex.apex.model.Person as person"
			+ " where person.preferredTimezone = :timez ";
	/**
	 * Coverages whose timezone is the given org time zone.
	 */
	private static final String QUERY_COVERAGES_WITH_ORG_TIMEZONE = "from com.mitebex.apex.model.time.GroupImpl as cov"
			+ " where cov.timezone = :timez ";
	/**
	 * Coverage timeframes whose time zone is the given org time zone.
	 */
	private static final String QUERY_TIMEFRAME_WITH_ORG_TIMEZONE = "from com.mitebex.apex.model.time.CoverageTimeframeImpl as grp_tf"
			+ " where grp_tf.timeZone = :timez ";

	/** Query fragments. */
	private static final String QUERY_GROUPS_IN_ORG = "from com.mitebex.apex.model.Team as group where group.organization = :org ";
	/**
	 * Together with the group, coverage and person fragments, this feeds getAllRecipientsInOrg,
	 * which concatenates the four results.
	 */
	private static final String QUERY_DEVICES_IN_ORG = "from com.mitebex.apex.model.Device as device where device.organization = :org ";
	private static final String QUERY_COVERAGES_IN_ORG = "from com.mitebex.apex.model.time.Group as coverage where coverage.organization = :org ";
	private static final String QUERY_PERSONS_IN_ORG = "from com.mitebex.apex.model.Person as person where person.organization = :org ";
	/**
	 * Returns only person ids, so no entities are loaded.
	 */
	private static final String QUERY_PERSON_IDS_IN_ORG = "select id from com.mitebex.apex.model.Person as person where person.organization = :org ";
	/**
	 * Holidays are split into CustomHoliday and OrgHoliday. This query returns only the custom
	 * ones.
	 */
	private static final String QUERY_CUSTOM_HOLIDAYS_IN_ORG = "from com.mitebex.apex.model.time.CustomHoliday as holiday where holiday.organization = :org ";
	private static final String QUERY_ORG_HOLIDAYS_IN_ORG = "from com.mitebex.apex.model.time.OrgHoliday as holiday where holiday.organization = :org ";
	/**
	 * Org holidays of one organization limited to one country.
	 */
	private static final String QUERY_ORG_HOLIDAYS_IN_ORG_COUNTRY = "from com.mitebex.apex.model.time.OrgHoliday as holiday where holiday.organization = :org and holiday.country = :country";
	/**
	 * Finds the country with the code among the organization's countries collection. A code the
	 * organization has not added returns nothing.
	 */
	private static final String QUERY_ORG_COUNTRY_IN_ORG_BY_CODE = "select country "
			+ " from com.mitebex.apex.model.location.Organization organization, com.mitebex.apex.model.location.Country country"
			+ " where organization = :org" + " and country.countryCode = :countryCode" + " and country in elements(organization.countries)";
	/**
	 * Every device name of the organization.
	 */
	private static final String QUERY_ORG_DEVICE_NAMES_IN_ORG = "from com.mitebex.apex.model.devices.OrgDeviceName as odn where odn.organization = :org ";
	/**
	 * Every time zone of the organization.
	 */
	private static final String QUERY_ORG_TIME_ZONES_IN_ORG = "from com.mitebex.apex.model.location.OrgTimeZone as org_tzone where org_tzone.organization = :org ";
	/**
	 * Every language of the organization.
	 */
	private static final String QUERY_ORG_LANGUAGES_IN_ORG = "from com.mitebex.apex.model.location.OrgLanguage as org_lang where org_lang.organization = :org ";
	/**
	 * No filter at all. getLanguagesInAllOrg then collapses the rows to one per language.
	 */
	private static final String QUERY_ORG_LANGUAGES_IN_ALL_ORG = "from com.mitebex.apex.model.location.OrgLanguage as org_lang";
	/**
	 * Every site of the organization.
	 */
	private static final String QUERY_SITES_IN_ORG = "from com.mitebex.apex.model.location.Site as site where site.organization = :org ";
	/**
	 * :systemRoleNames is bound as a list by getRolesInOrg, so those roles stay hidden from the
	 * result.
	 */
	private static final String QUERY_ORG_ROLES_FILTER_SYSTEM_ROLES = "from com.mitebex.apex.access.OrgRole orgRole where orgRole.organization = :thisorg and orgRole.name not in (:systemRoleNames)";
	/**
	 * Every role of the organization, including the ones getRolesInOrg hides.
	 */
	private static final String QUERY_ORG_ROLES = "from com.mitebex.apex.access.OrgRole orgRole where orgRole.organization = :org ";
	/**
	 * DISTINCT keeps one copy of each group even when the mapping's joins would repeat rows.
	 */
	private static final String QUERY_ADMIN_GROUPS_BY_ORG = "select distinct ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ag.organization = :org";
	/**
	 * Counts every organization row, without any condition.
	 */
	private static final String QUERY_COUNT_SYSTEM_ORGS = "select count(org) from com.mitebex.apex.model.location.Organization org";
	/**
	 * Excludes providers whose forSystemUse flag is 'Y'. The flag is stored as a 'Y'/'N'
	 * character.
	 */
	private static final String QUERY_USER_LEVEL_PROVIDERS_BY_ORG = "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider ousp where ousp.organization = :org AND ousp.forSystemUse = 'N' ";
	/**
	 * The device type is bound by its name string. The result is sorted by name,
	 * case-insensitively.
	 */
	private static final String QUERY_USER_LEVEL_PROVIDERS_BY_DEVICE_TYPE = "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider ousp where ousp.organization = :org AND ousp.forSystemUse = 'N'  and ousp.deviceType = :devType order by lower(name) ";
	/**
	 * Excludes organization ids 2 and 3. getDefaultOrganization uses uniqueResult, so more than
	 * one default organization makes Hibernate throw NonUniqueResultException.
	 */
	private static final String QUERY_DEFAULT_ORGANIZATION = "select distinct org from com.mitebex.apex.model.location.Organization as org where org.defaultCompany = true "
			+ "and org.id not in (2, 3) ";
	/**
	 * Matches either the name or the temporary name. Only the parameter is trimmed.
	 */
	private static final String QUERY_ORG_ID_BY_NAME = "from com.mitebex.apex.model.location.Organization as org where lower(org.name) = trim(lower(:name)) OR lower(org.temporaryName) = trim(lower(:name))";
	/**
	 * ORDER BY id makes the lowest id win if several rows share a customer id. The caller reads
	 * only the first row.
	 */
	private static final String QUERY_ORG_ID_BY_UUID = "from com.mitebex.apex.model.location.Organization as org where org.customerId = :customerId order by org.id";
	/**
	 * Compared case-insensitively. Only the parameter is trimmed.
	 */
	private static final String QUERY_ORG_ID_BY_IDP_ENTITY_ID = "from com.mitebex.apex.model.location.Organization as org where lower(org.idPEntityId) = trim(lower(:entityId))";
	/**
	 * A constructor expression builds an OrgQuotas per organization: the organization, a null,
	 * then five correlated scalar subqueries, each reading the quotaValue of one quota type. A
	 * missing quota row yields null in that slot. Organization ids 2 and 3 are excluded.
	 */
	private static final String QUERY_GET_ORGQUOTA_TOTALS = " select new com.mitebex.apex.model.location.OrgQuotas("
			+ "    org," + "    null ,"
			+ "    (select oq1.quotaValue from com.mitebex.apex.model.location.OrgQuota oq1"
			+ "    where oq1.organization = org and oq1.quotaType = 'MAX_USERS'),"
			+ "    (select oq2.quotaValue from com.mitebex.apex.model.location.OrgQuota oq2"
			+ "    where oq2.organization = org and oq2.quotaType = 'MAX_GROUPS'),"
			+ "    (select oq3.quotaValue from com.mitebex.apex.model.location.OrgQuota oq3"
			+ "    where oq3.organization = org and oq3.quotaType = 'MIN_VOICE_LINES_INBOUND'),"
			+ "    (select oq4.quotaValue from com.mitebex.apex.model.location.OrgQuota oq4"
			+ "    where oq4.organization = org and oq4.quotaType = 'MIN_VOICE_LINES_OUTBOUND'),"
			+ "    (select oq5.quotaValue from com.mitebex.apex.model.location.OrgQuota oq5"
			+ "    where oq5.organization = org and oq5.quotaType = 'MAX_MOBILE_GATEWAY_USERS') )" + "  from com.mitebex.apex.model.location.Organization org "
			+ " where org.id not in (2, 3) ";
	/**
	 * The same projection as QUERY_GET_ORGQUOTA_TOTALS, narrowed by :orgStatus.
	 * getAllActiveOrgQuotas binds it to ACTIVE.
	 */
	private static final String QUERY_GET_ACTIVE_ORG_QUOTAS = " select new com.mitebex.apex.model.location.OrgQuotas(" + "    org," + "    null ,"
			+ "    (select oq1.quotaValue from com.mitebex.apex.model.location.OrgQuota oq1" + "    where oq1.organization = org and oq1.quotaType = 'MAX_USERS'),"
			+ "    (select oq2.quotaValue from com.mitebex.apex.model.location.OrgQuota oq2" + "    where oq2.organization = org and oq2.quotaType = 'MAX_GROUPS'),"
			+ "    (select oq3.quotaValue from com.mitebex.apex.model.location.OrgQuota oq3" + "    where oq3.organization = org and oq3.quotaType = 'MIN_VOICE_LINES_INBOUND'),"
			+ "    (select oq4.quotaValue from com.mitebex.apex.model.location.OrgQuota oq4" + "    where oq4.organization = org and oq4.quotaType = 'MIN_VOICE_LINES_OUTBOUND'),"
			+ "    (select oq5.quotaValue from com.mitebex.apex.model.location.OrgQuota oq5" + "    where oq5.organization = org and oq5.quotaType = 'MAX_MOBILE_GATEWAY_USERS') )"
			+ "  from com.mitebex.apex.model.location.Organization org " + " where org.id not in (2, 3) " + " and org.status = :orgStatus";
	/**
	 * The same projection for a single organization. Because ids 2 and 3 are excluded, asking for
	 * one of those organizations returns no row, and uniqueResult gives null.
	 */
	private static final String QUERY_GET_ORGQUOTA_TOTALS_BY_ORG = " select new com.mitebex.apex.model.location.OrgQuotas(" + "    org,"
			+ "    null ," + "    (select oq1.quotaValue from com.mitebex.apex.model.location.OrgQuota oq1"
			+ "    where oq1.organization = org and oq1.quotaType = 'MAX_USERS')," + "    (select oq2.quotaValue from com.mitebex.apex.model.location.OrgQuota oq2"
			+ "    where oq2.organization = org and oq2.quotaType = 'MAX_GROUPS'),"
                        + "    (select oq3.quotaValue from com.mitebex.apex.model.location.OrgQuota oq3"
			+ "    where oq3.organization = org and oq3.quotaType = 'MIN_VOICE_LINES_INBOUND'),"
                        + "    (select oq4.quotaValue from com.mitebex.apex.model.location.OrgQuota oq4"
			+ "    where oq4.organization = org and oq4.quotaType = 'MIN_VOICE_LINES_OUTBOUND'),"
                        + "    (select oq5.quotaValue from com.mitebex.apex.model.location.OrgQuota oq5"
			+ "    where oq5.organization = org and oq5.quotaType = 'MAX_MOBILE_GATEWAY_USERS') )"
			+ "  from com.mitebex.apex.model.location.Organization org " + " where org.id not in (2, 3) " + " and org = :org ";
	/**
	 * Compares the lowercased stored name with a parameter the caller has already lowercased. No
	 * trimming happens.
	 */
	private static final String QUERY_CALLIN_SCRIPT_NAME = "select org.callInScript from com.mitebex.apex.model.location.Organization as org where lower(org.name) = :companyname";
	/**
	 * Matches either the current or the temporary prefix. The caller lowercases the parameter.
	 */
	private static final String QUERY_COMPANY_NAME_FROM_HOSTNAME = "select org.name from com.mitebex.apex.model.location.Organization as org where lower(org.hostnamePrefix) = :hostnamePrefix OR lower(org.temporaryHostnamePrefix) = :hostnamePrefix";
	/**
	 * A single-column read keyed by organization id. The caller marks the query cacheable.
	 */
	private static final String QUERY_COMPANY_EMAIL_DISPLAY_NAME = "select org.emailSenderDisplayName from com.mitebex.apex.model.location.Organization as org where org.id = :orgId";
	/**
	 * DELETE_SENDER_OVERRIDE_QUERY through UPDATE_QUERY_COMPANY_CUSTOM_CALL_SID are bulk HQL
	 * statements. They change rows directly and do not update sender override objects already
	 * loaded in the session.
	 */
	private static final String DELETE_SENDER_OVERRIDE_QUERY = "delete OrgSenderOverride where id = :id ";
	private static final String DELETE_ALL_SENDER_OVERRIDES_QUERY = "delete OrgSenderOverride where org_id = :org ";
	/**
	 * Marks one override validated with 'Y'. The following statement sets 'N'.
	 */
	private static final String UPDATE_SET_VALIDATE_QUERY_SENDER_OVERRIDE = "update OrgSenderOverride  set validated = 'Y' where id = :id ";
	private static final String UPDATE_SET_INVALIDATE_QUERY_SENDER_OVERRIDE = "update OrgSenderOverride  set validated = 'N' where id = :id ";
	/**
	 * On provisioning, the new caller id and resource sid are stored, provisioned is set to 'Y',
	 * and the pending validation sid and validated flag are cleared. The row then no longer counts
	 * as an in-progress validation.
	 */
	private static final String UPDATE_QUERY_COMPANY_PROVISION_CALL_SID = "update OrgSenderOverride  set callerId = :callerId, validationCallSid = null, provisioned = 'Y', validated = null, resourceSid = :resourceSid where id = :id ";
	/**
	 * Stores the call sid and nulls validated and provisioned. This is the state
	 * GET_IN_PROGRESS_CALLER_ID_VALIDATION looks for, as long as the row stays inside the time
	 * window.
	 */
	private static final String UPDATE_QUERY_COMPANY_CUSTOM_CALL_SID = "update OrgSenderOverride  set callerId = :callerId, validationCallSid = :callSid, validated = null, provisioned = null where id = :id ";
	/**
	 * Native SQL. A row counts as in progress when it was updated at or after the cutoff,
	 * is_validated is still null and a validation call sid is present. hasValidationCallInProgress
	 * binds the cutoff.
	 */
	private static final String GET_IN_PROGRESS_CALLER_ID_VALIDATION = "select 1 from  ORG_SENDER_OVERRIDES where org_id = :orgId and when_updated >= :maxValidationDuration and is_validated is null and validation_call_sid is not null";
	/**
	 * DISTINCT collapses several overrides of the same organization that share a call sid. Several
	 * organizations would make uniqueResult throw.
	 */
	private static final String QUERY_COMPANY_VALIDATION_CALL_SID = "select distinct(s.organization) from com.mitebex.apex.model.messaging.OrgSenderOverride as s where s.validationCallSid = :validationCallSid";
	/**
	 * Bulk update of every organization row. It bypasses any organizations already loaded in the
	 * session.
	 */
	private static final String QUERY_DISABLE_SSO_FOR_ALL_ORGS = "UPDATE com.mitebex.apex.model.location.Organization SET singleSignOnAllowed = false";
	private static final String QUERY_GET_ALL_ORGS = "from com.mitebex.apex.model.location.Organization";
	/**
	 * Both status literals come from the enum names and are concatenated when the class loads.
	 */
	private static final String QUERY_GET_ALL_ACTIVE_AND_TEST_ORGS = "from com.mitebex.apex.model.location.Organization as org where org.status = '" + OrganizationStatus.ACTIVE.getName() + "' or org.status = '" + OrganizationStatus.TEST.getName() + "'";
    /**
     * Native SQL selecting active organizations, excluding ids 2 and 3, that own an application
     * with at least one integration marked deployed. The caller casts each returned id to
     * BigInteger.
     */
    private static final String QUERY_GET_ALL_ORGS_WITH_INTEGRATIONS = "SELECT o.org_id FROM orgs o WHERE o.status = 'ACTIVE' AND (o.org_id <> 2 AND o.org_id <> 3) AND EXISTS (            SELECT 1             FROM integrations i             INNER JOIN application a ON i.application_id = a.application_id             WHERE a.org_id = o.org_id             AND i.is_deployed = 'Y' )";
    /**
     * :status is bound as a list, so several statuses can be matched in one call.
     */
    private static final String QUERY_GET_ALL_ORG_IDS_WITH_STATUS = "select org.id from "+ ORG_CLASS_NAME +" as org where org.status in (:status) ";
    /**
     * Casting the UUID column to text returns plain strings instead of UUID objects.
     */
    private static final String GET_ALL_ACTIVE_ORG_UUIDS = "SELECT CAST(o.customer_id AS TEXT) AS customer_id FROM orgs o WHERE o.status = 'ACTIVE'";
    /**
     * organizationUuidExists binds :customerId with an explicit UUID type, so it compares against
     * the uuid column.
     */
    private static final String ORG_UUID_EXISTS = "SELECT COUNT(1) FROM orgs o WHERE o.customer_id = :customerId";
    /**
     * Counts organizations with SAML enabled. isSAMLInUse tests the count against zero.
     */
    private static final String QUERY_IS_SAML_USED = "select count(org) from com.mitebex.apex.model.location.Organization as org where org.samlEnabled = true";
    /**
     * Native SQL. The caller limits the result to one row and returns null when no event has the
     * conference id.
     */
    private static final String QUERY_GET_COMPANY_ID_BY_CONFERENCE = "SELECT e.COMPANY_ID FROM EVS e WHERE e.CONFERENCE_ID = :conferenceId";
	/**
	 * Bulk HQL update. setOrganizationStatus binds the status as its name string.
	 */
	private static final String QUERY_UPDATE_STATUS_ORGS = "UPDATE " + Organization.class.getName() +	" SET status = :status where id = :orgId ";

    /**
     * Hibernate filter names that deleteOrganization disables before its bulk deletes. Its finally
     * block enables every name in this list, whether or not the filter was enabled before the
     * call. A filter missing from this list stays as it was during deletion.
     */
    private static final String[] KNOWN_FILTER_NAMES = new String[] { "ExcludeDeletedScenarioAttachments",
        "ExcludeDeletedScenarios", "ExcludeDeletedNodes", "ExcludeDeletedCoverageTimeframes", "ExcludeDeletedEventDomains",
        "ExcludeDeletedMessageDomains", "ExcludeDeletedSubscriptionDomains", "ExcludeDeletedOrgUserServiceProvider",
        "ExcludeWebServiceRole", "ExcludeServiceProviderWebServiceRole", "ExcludeDeletedJobs", "VisibleFilter",
        "ExcludeDeletedProtocolServiceProviders", "ExcludeDeletedRecipients", "ExcludeDeletedResourceItemDetailsFilter",
        "ExcludeDeletedResourceItemsFilter", "ExcludeDeletedSubscriptions", "ExcludeRestWebServiceRole" };

	/**
	 * Counts active applications of the organization that have a message panel marked isREST 'Y'.
	 * A count of one or more means forms are deployed as a web service.
	 */
	private static final String QUERY_CHECK_IF_FORMS_DEPLOYED_AS_WEBSERVICE = " select count(org)"
		+ " from com.mitebex.apex.model.location.Organization org,"
		+ " com.quabelor.reb.client.application.Application app, com.quabelor.reb.client.panel.MessagePanel panel"
		+ " where app.orgId = org.id"
		+ " and panel.applicationId = app.id"
		+ " and app.isActive ='Y' "
		+ " and panel.isREST = 'Y' "
		+ " and org.id = :orgId";

	/**
	 * Returns the prefix lowercased. If no row matches, uniqueResult yields null.
	 */
	private static final String QUERY_ORG_HOSTNAME_PREFIX =
			" select lower(hostnamePrefix)"
				+ " from com.mitebex.apex.model.location.Organization org"
				+ " where org.id = :orgId";

	/**
	 * Matches either prefix column with any status.
	 */
	private static final String QUERY_GET_ORG_BY_HOSTNAME_PREFIX =
			" from com.mitebex.apex.model.location.Organization org"
			+ " where (lower(hostnamePrefix) = lower(:hostnamePrefix) or lower(temporaryHostnamePrefix) = lower(:hostnamePrefix))"
			+ " ";

	/**
	 * Like QUERY_GET_ORG_BY_HOSTNAME_PREFIX, but also requires the given status.
	 */
	private static final String QUERY_GET_ORG_BY_HOSTNAME_PREFIX_AND_STATUS =
			" from com.mitebex.apex.model.location.Organization org"
			+ " where (lower(hostnamePrefix) = lower(:hostnamePrefix) or lower(temporaryHostnamePrefix) = lower(:hostnamePrefix))"
			+ " "
			+ " and status = :status";

	/**
	 * Each UNION ALL branch counts uses of the org languages in one table, tagged 'vt', 're', 'et'
	 * or 'st'. Voice step translations must join to a step; response choices need some text; email
	 * templates need a body or subject; SMS templates need text. The MAX(CASE) layer pivots the
	 * four tagged rows into columns, and the outer SUM adds them. Example: counts 2, 0, 1 and 0
	 * give 3.
	 */
	private static final String QUERY_ORG_LANGUAGE_USED_IN_REB =
		"SELECT SUM(vtcount + recount + etcount + stcount) AS totalcount FROM   (SELECT MAX(CASE                      WHEN SOURCE_TABLE = 'vt' THEN TOTAL                      ELSE 0                    END) AS vtcount,                MAX(CASE                      WHEN SOURCE_TABLE = 're' THEN TOTAL                      ELSE 0                    END) AS recount,                MAX(CASE                      WHEN SOURCE_TABLE = 'et' THEN TOTAL                      ELSE 0                    END) AS etcount,                MAX(CASE                      WHEN SOURCE_TABLE = 'st' THEN TOTAL                      ELSE 0                    END) AS stcount         FROM   (SELECT COUNT(vt.ORG_LANGUAGE_ID) AS total,                        'vt'                      AS SOURCE_TABLE                 FROM   VOICE_SCRIPT_STEP_TRANSL vt                        INNER JOIN VOICE_SCRIPT_STEP vs                                ON vt.VOICE_SCRIPT_STEP_TRANSL_ID = vs.VOICE_SCRIPT_STEP_TRANSL_ID                 WHERE  vt.ORG_LANGUAGE_ID IN ( :orgLanguageIds )                 UNION ALL                 SELECT COUNT(ORG_LANGUAGE_ID),                        're'                 FROM   RESPONSE_CHOICES_TRANSL                 WHERE  ORG_LANGUAGE_ID IN ( :orgLanguageIds )                        AND ( TEXT_RESPONSE IS NOT NULL                               OR VOICE_PROMPT IS NOT NULL                               OR DESCRIPTION IS NOT NULL )                 UNION ALL                 SELECT COUNT(ORG_LANGUAGE_ID),                        'et'                 FROM   EMAIL_TEMPLATE                 WHERE  ORG_LANGUAGE_ID IN ( :orgLanguageIds )                        AND ( ( EMAIL IS NOT NULL $EMAIL_NOT_EMPTY$)                               OR ( EMAIL_SUBJECT IS NOT NULL $EMAIL_SUBJECT_NOT_EMPTY$) )                 UNION ALL                 SELECT COUNT(ORG_LANGUAGE_ID),                        'st'                 FROM   SMS_TEMPLATE                 WHERE  ORG_LANGUAGE_ID IN ( :orgLanguageIds )                        AND ( SMS IS NOT NULL $SMS_NOT_EMPTY$ )) x) y ";

	// check if org device is in use by any device
	private static final String QUERY_CHECK_IF_ORG_DEVICE_IN_USE = "SELECT COUNT(RECIPIENT_ID) FROM RECIPIENTS r "
									+ "WHERE r.ORG_DVC_NAME_ID = :orgDeviceId AND r.DELETED_ID = -1";

	/**
	 * Native SQL base query. The term conditions from createSqlTermQuery and ORDER_BY_ROLE_NAME
	 * are appended to it.
	 */
	private static final String QUERY_FIND_ROLES_WITH_MATCHING_TERMS = "select ag.role_id as id, ag.name as name from role ag where ag.org_id = :orgId ";
	/**
	 * Leaves out roles linked through role_func to an org function whose name is in
	 * :adminRoleNames.
	 */
	private static final String QUERY_FIND_NON_ADMIN_ROLES_WITH_MATCHING_TERMS = "select ag.role_id as id, ag.name as name from role ag where ag.org_id = :orgId and ag.role_id not in (select rf.role_id from role_func rf, org_func f where rf.org_func_id = f.org_func_id and f.org_id = :orgId and f.name in (:adminRoleNames)) ";

	/**
	 * Returns target roles of permission grants whose source role belongs to the logged-in person,
	 * but only for the required permissions. DISTINCT removes duplicates produced by several
	 * grants or roles.
	 */
	private static final String FIND_ROLE_MATCH_ROLE_PERMS =
		"SELECT DISTINCT ag.role_id AS id, ag.name FROM role_perm_grants AS rpg "
		+ "INNER JOIN role AS ag ON ag.role_id = rpg.target_role_id "
		+ "INNER JOIN persons_func AS pf ON rpg.src_role_id=pf.func_id "
		+ "INNER JOIN role_perms AS rp ON rp.role_perm_id = rpg.role_perm_id "
		+ "WHERE pf.person_id = :loggedInUserId AND rp.name IN (:requiredRolePermissions)";

    /**
     * The same as FIND_ROLE_MATCH_ROLE_PERMS, plus a NOT EXISTS that drops target roles linked to
     * an admin org function.
     */
    private static final String FIND_NON_ADMIN_ROLE_MATCH_ROLE_PERMS =
        "SELECT DISTINCT ag.role_id AS id, ag.name FROM role_perm_grants AS rpg " +
            "INNER JOIN role AS ag ON ag.role_id = rpg.target_role_id " +
            "INNER JOIN persons_func AS pf ON rpg.src_role_id=pf.func_id " +
            "INNER JOIN role_perms AS rp ON rp.role_perm_id = rpg.role_perm_id " +
            "WHERE pf.person_id = :loggedInUserId AND rp.name IN (:requiredRolePermissions) " +
            "   AND NOT EXISTS " +
            "        (SELECT * FROM role_func rf " +
            "         JOIN org_func of ON rf.org_func_id = of.org_func_id " +
            "         WHERE rf.role_id = ag.role_id " +
            "         AND of.name in (:adminRoleNames))";

	/**
	 * Appended after the term conditions. Those conditions each start with "and", so they extend
	 * the WHERE clause that comes before them.
	 */
	private static final String ORDER_BY_ROLE_NAME = " ORDER BY ag.name";

    /**
     * Uses a positional parameter. deleteOauthTokensByOrgId binds it by index.
     */
    private static final String DELETE_ACCESS_TOKEN_BY_ORG_ID = "DELETE FROM oauth_refresh_tokens WHERE org_id = ?";

    /**
     * Takes the later of two dates: the newest audit event of type NOTIFICATION_RECEIVED_RESPONSE
     * and the newest last_login of non-deleted persons in the organization. The outer MAX is an
     * aggregate, so exactly one row always comes back, and its value is null when neither source
     * has data.
     */
    private static final String IDLE_ORG = "   SELECT MAX(ad.active_date) AS active_date FROM (    SELECT MAX(ae.creation_date) AS active_date       FROM audit_evs_all ae        WHERE ae.org_id = :orgId AND ae.ap_audit_ev_type = 'NOTIFICATION_RECEIVED_RESPONSE'   UNION    SELECT MAX(last_login) AS active_date      FROM persons p JOIN recipients r ON r.recipient_id = p.person_id     WHERE r.org_id = :orgId AND r.deleted_id = -1 ) as ad ";

	private CustomDAO customDao;
	private SubscriptionDAO subscriptionDAO;
	/**
	 * Defaults to 4. This class only exposes it through getRetryTimes and setRetryTimes.
	 */
	private int retryTimes = 4;

	/**
	 * Tries saveOrUpdate first, which also evicts the collection caches and flushes. If the
	 * session already holds another instance with the same id, or Spring reports a data access
	 * failure, it falls back to merge. In that case the returned object is the managed copy, not
	 * the argument, so callers must use the return value.
	 */
	@Override
	public Organization attachOrganization(Organization org) {
		if (org == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(LOG_PROXY.format(LogMessages.INVALID_ORG_ATT));
		}

		try {
			saveOrUpdate(org);
			return org;
		} catch (NonUniqueObjectException | DataAccessException dups) {
			return merge(org);
		}
	}

	/**
	 * Saves nothing explicitly. It flushes pending changes, then clears the session, which
	 * detaches every loaded entity, and finally evicts five Organization collection regions for
	 * this id. The holidays region is not among them.
	 */
	@Override
	public void persistOrganization(Organization organization) {
		if (organization == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(LOG_PROXY.format(LogMessages.INVALID_ORG_PERSIST));
		}

		flush();
		clear();

		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.sites", organization.getId());
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.countries", organization.getId());
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.eventDomains", organization.getId());
	}

	@Override
	public Organization getOrganizationById(long orgId) {
		// Delegates to the inherited get.
		return (Organization) get(Organization.class, orgId);
	}

	@Override
	public Organization getOrganizationByUuid(UUID customerId) {
		// Limited to one row, ordered by id. An unknown UUID makes listFirst fall back to its null
		// default.
		Query query = getSession()
				.createQuery(QUERY_ORG_ID_BY_UUID)
				.setParameter("customerId", customerId)
				.setFetchSize(1)
				.setMaxResults(1);
		return HibernateCastUtil.listFirst(query, null);
	}

	@Override
	public Organization getOrganizationByName(String orgName) {
		// The query is cacheable and limited to one row. An empty result throws
		// TelviRoNotFoundException carrying the requested name, so this method never returns null.
		Query query = getSession()
				.createQuery(QUERY_ORG_ID_BY_NAME)
				.setParameter("name", orgName)
				.setCacheable(true)
				.setFetchSize(1)
				.setMaxResults(1);
		List<Organization> list = HibernateCastUtil.list(query);
		if (list.isEmpty()) {
			throw new TelviRoNotFoundException(LOG_PROXY.format(LogMessages.INVALID_ORG_NOT_FOUND, orgName));
		} else {
			return list.get(0);
		}
	}

	@Override
	public Organization getOrganizationByIdPEntityId(String idPEntityId) {
		// Cacheable. uniqueResult gives null for no match and throws if several organizations
		// share the entity id.
		Query query = getSession().createQuery(QUERY_ORG_ID_BY_IDP_ENTITY_ID);
		query.setParameter("entityId", idPEntityId);
		query.setCacheable(true);
		return (Organization) query.uniqueResult();
	}

	@Override
	public int getNumberOfOrganizations() {
		// A count query always returns a row, so the value is never null here.
		Long count = (Long) getSession().createQuery(QUERY_NUM_COMPANY).uniqueResult();
		return count.intValue();
	}

	@Override
	public List<String> getAllOrganizationNames() {
		// Every name is lowercased before it is returned. Example: "Blue Lake" becomes "blue
		// lake".
		@SuppressWarnings("unchecked")
		List<String> queryResult = find(QUERY_COMPANY_NAMES);
		List<String> result = new ArrayList<>();
		for (String qResult : queryResult) {
			result.add(qResult.toLowerCase());
		}
		return result;
	}

	@Override
	public List<String> getAllOrganizationRawNames() {
		@SuppressWarnings("unchecked")
		List<String> queryResult = find(QUERY_COMPANY_NAMES_WITH_ORDER);
		return queryResult;
	}

	/**
	 * Uses the named query ORGID_BY_ORG_NAME from the mapping. Throws TelviRoNotFoundException,
	 * carrying the requested name, when no id comes back.
	 */
	@Override
	public long getOrgIdByName(String organizationName) {
		Query q = getSession().getNamedQuery("ORGID_BY_ORG_NAME");
		q.setParameter("orgName", organizationName);
		Long orgId = (Long) q.uniqueResult();

		if (orgId != null) {
			return orgId;
		} else {
			throw new TelviRoNotFoundException(LOG_PROXY.format(LogMessages.INVALID_ORG_NOT_FOUND, organizationName));
		}
	}

	@Override
	public List<Organization> getAllOrganizations() {
		Query query = getSession().createQuery(QUERY_GET_ALL_ORGS);
		return HibernateCastUtil.list(query);
	}

    @Override
    public List<Long> getAllOrganizationIdsWithStatus(List<OrganizationStatus> status) {
		Query query = getSession().createQuery(QUERY_GET_ALL_ORG_IDS_WITH_STATUS);
		// The list is bound as a parameter list for the IN clause.
		query.setParameterList("status", status);
		return HibernateCastUtil.list(query);
	}

	@Override
	public List<Long> getAllOrganizationIdsWithActiveIntegrations() {
		NativeQuery q = getSession().createNativeQuery(QUERY_GET_ALL_ORGS_WITH_INTEGRATIONS);
		// The native query returns its ids as BigInteger here. Each one is converted to long.
		return HibernateCastUtil.list(q).stream().map(e -> ((BigInteger)e).longValue()).collect(Collectors.toList());
	}

	@Override
	public List<Organization> getAllActiveAndTestOrganizations() {
		Query q = getSession().createQuery(QUERY_GET_ALL_ACTIVE_AND_TEST_ORGS);
		return HibernateCastUtil.list(q);
	}

	/**
	 * Before the deletes start, the soft-delete filters in KNOWN_FILTER_NAMES are turned off.
	 * deleteByOrgId and deleteByOrgIdSql each commit their own transaction, so if a later step
	 * fails, the earlier deletes stay committed. The order is fixed: link tables, then
	 * subscriptions, runtime data, recipients, configuration, domains, the password policy and
	 * finally the organization row.
	 */
	@Override
	public void deleteOrganization(Organization organization) {	
		if (organization == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(LOG_PROXY.format(LogMessages.INVALID_ORG_REMOVE));
		}
		Session session = getSession();
		try {
			// the soft-delete filters are disabled so the bulk deletes below also reach
			// logically deleted rows; they are enabled again in the finally block
			for (String filterName : KNOWN_FILTER_NAMES) {
				getSession().disableFilter(filterName);
			}

			// Link-table rows go first, because they point at panels, scenarios and recipients
			// that are deleted later.
			deletePartiallyMappedOrgData(organization, session);
			LOG_PROXY.info(LogMessages.CLEAN_ENTITY, organization.getName(),
					"PredicateValueImpl, SubscriptionImpl, SubscriptionTimeframeImpl");
			// SUBSCRIPTION_IDS_BY_ORG_ID_SQL reaches time-framed subscriptions through sub_tf and
			// org_tz. Subscriptions must therefore go before the timeframes deleted on the next
			// line.
			deleteSubscriptionsByOrgId(organization, session);
			deleteByOrgId(organization, session, "delete from SubscriptionTimeframeImpl as sub "
					+ "where sub.timeZone in (from OrgTimeZone as tz where tz.organization.id = :orgId)");

			// Notifications and events go before recipients. The notification deletes find their
			// rows through the events, and those events must still exist.
			deleteOrgRuntimeData(organization, session);

			deleteByOrgId(organization, session, "delete from EnhancedMessageImpl as msg where msg.organization.id = :orgId");

			LOG_PROXY.info(LogMessages.CLEAN_ENTITY, organization.getName(), "EventDomainConstantImpl");
			// Constants are removed here while their event domains still exist. The domains
			// themselves are deleted near the end.
			deleteByOrgId(organization, session, "delete from EventDomainConstantImpl as c "
					+ "where c.eventDomain in (" + "from EventDomainImpl as dmn where dmn.organization.id = :orgId)");

			// This must run before the site delete, because the holiday container statement joins
			// through sites to find the organization's containers.
			deleteOrgRecipientContainers(organization, session);

			deleteByOrgId(organization, session, "delete from WebServiceUserImpl as wsuser where wsuser.organization.id = :orgId");

			// Scenario data goes before recipients. Fast access scenarios are found through the
			// organization's persons.
			deleteOrgScenarioData(organization, session);
			// Audit events that point at the organization's recipients by device id must be
			// removed before those recipient rows.
			deleteByOrgId(organization, session,
					"delete from UserServiceProviderAuditEvent e where exists (" + "   select 1 from RecipientImpl rec "
							+ "where rec.organization.id = :orgId and e.deviceId = rec.id)");

			LOG_PROXY.info(LogMessages.CLEAN_ENTITY, organization.getName(), "PersonImpl, RecipientImpl");
			// Person recipients are removed first, then a second statement removes all remaining
			// recipients of the organization.
			deleteByOrgIdSql(organization, session, "delete from recipients where org_id = :orgId and recipient_cat = 'PERSON'");
			deleteByOrgIdSql(organization, session, "delete from recipients where org_id = :orgId");

			LOG_PROXY.info(LogMessages.CLEAN_ENTITY, organization.getName(),
					"OrgDeviceName, CustomMessagingPanelImpl, OrgRoleImpl, DefaultAdministrativeGroupImpl");
			deleteByOrgId(organization, session, "delete from OrgDeviceName as dn where dn.organization.id = :orgId");
			deleteByOrgId(organization, session, "delete from CustomMessagingPanelImpl where organization.id = :orgId");
			deleteByOrgId(organization, session, "delete from OrgRoleImpl as r where r.organization.id = :orgId");
			deleteByOrgId(organization, session, "delete from DefaultAdministrativeGroupImpl as ag where ag.organization.id = :orgId");

			LOG_PROXY.info(LogMessages.CLEAN_ENTITY, organization.getName(),
					"Site, MessageDomainPredicateImpl, MessageDomainImpl, EventDomainImpl");
			// Sites go before the message domain cleanup. The holiday containers that reference
			// them are already gone.
			deleteByOrgId(organization, session, "delete from Site as s where s.organization.id = :orgId");
			// sub_dmn_pred rows are deleted directly via SQL
			deleteByOrgIdSql(organization, session,
					"delete from sub_dmn_pred where sub_dmn_id in (select sd.sub_dmn_id from sub_dmn sd where sd.org_id = :orgId)");
			// Predicates are found through the organization's message domains, so they must go
			// before the domains deleted on the next lines.
			deleteByOrgId(organization, session, "delete from MessageDomainPredicateImpl as m where m.messageDomain.id in "
					+ "  (select md.id from MessageDomainImpl as md where md.organization.id = :orgId)");

            // Removes external property sets of applications owned by the organization.
            deleteByOrgId(organization, session, "delete ExternalPropertySet e where e.application.id in "
                + "(select a.id from Application a where a.orgId = :orgId)");

            deleteByOrgId(organization, session, "delete from MessageDomainImpl as m where m.organization.id = :orgId");

			deleteByOrgId(organization, session, "delete from EventDomainImpl as m where m.organization.id = :orgId");

			// The password policy is deleted by its own id inside an explicit transaction. The
			// organization must have a password policy, since getPasswordPolicy() is dereferenced.
			Transaction tx = session.beginTransaction();
			LOG_PROXY.info(LogMessages.CLEAN_ENTITY, organization.getName(), "OrgPasswordPolicyImpl");
			session.createQuery("delete from OrgPasswordPolicyImpl as pp where pp.id  = :ppid")
					.setParameter("ppid", organization.getPasswordPolicy().getId()).executeUpdate();

			tx.commit();
			LOG_PROXY.info(LogMessages.CLEAN_ENTITY, organization.getName(), "Organization");
			// The organization row goes last, after everything that references it.
			deleteByOrgId(organization, session, "delete from Organization as o where o.id = :orgId");
		} finally {
			// Runs even when a delete fails, so the session never stays unfiltered.
			for (String filterName : KNOWN_FILTER_NAMES) {
				session.enableFilter(filterName);
			}
		}
	}

	/**
	 * Dynamic team criteria go before their teams, and coverage timeframes owned by the
	 * organization's groups go before the holiday containers and teams.
	 */
	private static void deleteOrgRecipientContainers(Organization org, Session session) {
		LOG_PROXY.info(LogMessages.CLEAN_RELATED_ENTITY, org.getName(), "template");
		deleteByOrgId(org, session,
				"delete from HibernateSearchCriteriaImpl as crta where crta in (select dt.criteria from DynamicTeamImpl as dt "
						+ "where dt.organization.id = :orgId)");
		LOG_PROXY.info(LogMessages.CLEAN_ENTITY, org.getName(), "DynamicTeamImpl, CoverageTimeframeImpl, HolidayContainer");
		deleteByOrgId(org, session, "delete from DynamicTeamImpl as dt where dt.organization.id = :orgId");
		deleteByOrgId(org, session, "delete from CoverageTimeframeImpl as ctf where exists (  "
				+ "select 1 from GroupImpl as grp where grp.organization.id = :orgId and grp.id = ctf.owner.id)");
		deleteHolidayContainersByOrgId(org, session);

		LOG_PROXY.info(LogMessages.CLEAN_ENTITY, org.getName(), "TeamImpl, WebServiceUserImpl");
		deleteByOrgId(org, session, "delete from TeamImpl as team where team.organization.id = :orgId");
	}

	/**
	 * Native SQL for link tables and notification rows. The order matters: escalation rows go
	 * before the recipient_ntfn rows they join through, and both are found through recipients that
	 * must still exist.
	 */
	private static void deletePartiallyMappedOrgData(Organization org, Session session) {
		LOG_PROXY.info(LogMessages.CLEAN_MN_TABLES, org.getName());
		deleteByOrgIdSql(org, session,
				"delete from cust_msg_pnl_roles where cust_msg_pnl_id in (select cust_msg_pnl_id from cust_msg_pnls where org_id = :orgId)");
		deleteByOrgIdSql(org, session,
				"delete from scen_sups where scen_id in (select scen_id from scens where org_id = :orgId)");
		deleteByOrgIdSql(org, session,
				"delete from scen_favs where scen_id in (select scen_id from scens where org_id = :orgId)");
		deleteByOrgIdSql(org, session,
				"delete from pn_esc_ntnf e where exists ("
						+ "  select 1"
						+ "   from recipient_ntfn rn, recipients r"
				    + "   where r.org_id = :orgId and rn.recipient_id = r.recipient_id"
						+ " and e.ntfn_id = rn.ntfn_id)");
		deleteByOrgIdSql(org, session,
				"delete from recipient_ntfn rn where exists ("
						+ "  select 1"
						+ "   from recipients r" 
						+ "   where r.org_id = :orgId and r.recipient_id = rn.recipient_id)");
		deleteByOrgIdSql(org, session,
				"delete from sns_recipients s where exists ("
						+ "  select 1 from recipients r where r.org_id = :orgId and s.recipient_id = r.recipient_id)");
	}

	/**
	 * Children are deleted before parents: fast access scenarios, scenario recipients, list
	 * values, text values, predicates and then scenarios. Each statement finds its rows through
	 * parent rows that are still present.
	 */
	private static void deleteOrgScenarioData(Organization org, Session session) {
		LOG_PROXY.info(LogMessages.CLEAN_RELATED_ENTITY, org.getName(), "Scenario");
		// Delete the fast access scenarios owned by persons of this organization
		deleteByOrgId(org, session,
				"delete from FastAccessScenarioImpl as scenario where scenario.owner in (from PersonImpl as person where person.organization.id = :orgId)");
		deleteByOrgId(org, session,
				"delete from ScenarioRecipientImpl r where r.scenario in (from ScenarioImpl where organization.id = :orgId)");
		deleteByOrgId(org, session,
				"delete from ScenarioPredicateListValueImpl v where v.scenarioPredicate in (  "
						+ "from ScenarioPredicateImpl p where p.scenario.organization.id = :orgId)");
		deleteByOrgId(org, session,
				"delete from ScenarioPredicateTextValueImpl p where p.scenarioPredicate in (  "
						+ "from ScenarioPredicateImpl p where p.scenario.organization.id = :orgId)");
		deleteByOrgId(org, session, "delete from ScenarioPredicateImpl p where p.scenario in (from ScenarioImpl where organization.id = :orgId)");
		deleteByOrgId(org, session, "delete from ScenarioImpl where organization.id = :orgId");
	}

	/**
	 * Delete notifications, events and event templates of the organization.
	 *
	 * @param org
	 *            the organization to delete runtime data for (via companyId)
	 * @param session
	 *            the session to run the deletes in
	 */
	private static void deleteOrgRuntimeData(Organization org, Session session) {
		// Every notification subtype is deleted before NotificationBase and before the events.
		// Each one is found through an event whose companyId is the organization id. Templates are
		// found through their owner persons, which still exist at this point.
		LOG_PROXY.info(LogMessages.CLEAN_RELATED_ENTITY, org.getName(), "notification, event");
		deleteByOrgId(org, session, "delete from LiveNotificationImpl as n where exists (from EventImpl e where n.event = e and e.companyId = :orgId)");
		deleteByOrgId(org, session,
				"delete from DeviceNotificationImpl as n where exists (from EventImpl e where n.event = e and e.companyId = :orgId)");
		deleteByOrgId(org, session,
				"delete from PersonNotificationImpl as n where exists (from EventImpl e where n.event = e and e.companyId = :orgId)");
		deleteByOrgId(org, session, "delete from TeamNotificationImpl as n where exists (from EventImpl e where n.event = e and e.companyId = :orgId)");
		deleteByOrgId(org, session,
				"delete from GroupNotificationImpl as n where exists (from EventImpl e where n.event = e and e.companyId = :orgId)");
		deleteByOrgId(org, session,
				"delete from SourceNotificationImpl as n where exists (from EventImpl e where n.event = e and e.companyId = :orgId)");
		deleteByOrgId(org, session,
				"delete from NotificationBase as n where exists (from EventImpl e where n.event = e and e.companyId = :orgId)");
		deleteByOrgId(org, session, "delete from EventImpl as ev where ev.companyId = :orgId");
		deleteByOrgId(org, session,
				"delete from EventTemplateImpl as tmpl where exists " + "(select 1 from PersonImpl as p where p.organization.id = :orgId and p = tmpl.owner)");
	}

	/**
	 * Runs one HQL bulk statement in its own transaction and commits it at once, binding the
	 * organization id to :orgId. Every statement passed in must use :orgId.
	 */
	private static void deleteByOrgId(Organization organization, Session session, String sql) {
		Transaction tx = session.beginTransaction();
		session.createQuery(sql).setParameter("orgId", organization.getId()).executeUpdate();
		tx.commit();
	}

	/**
	 * Delete the holiday containers of the organization's sites together with their date rules.
	 */
	static void deleteHolidayContainersByOrgId(Organization organization, Session session) {
		// A data-modifying CTE. First it collects the holiday container ids of the organization's
		// sites, then it deletes those containers and returns their ids, and finally it deletes
		// date_rules rows whose ids equal those container ids. The join through sites means this
		// must run while the sites still exist.
		Transaction tx = session.beginTransaction();
		session.createNativeQuery(DELETE_HOLIDAY_CONTAINERS_BY_ORG_ID_SQL).setParameter("orgId", organization.getId()).executeUpdate();
		tx.commit();
	}

	/**
	 * Delete subscription predicate values for subscriptions related to the given organization.
	 */
	static void deleteSubscriptionPredicateValuesByOrgId(Organization org, Session session) {
		// Value rows first, then the predicate rows they belong to. Both are found through the
		// organization's subscription ids.
		deleteByOrgIdSql(org, session, DELETE_SUBSCRIPTION_PREDICATE_VALUE_VALUES_BY_ORG_ID_SQL);
		deleteByOrgIdSql(org, session, DELETE_SUBSCRIPTION_PREDICATE_VALUES_BY_ORG_ID_SQL);
	}

	/**
	 * Delete subscriptions, predicates, properties, device types, recipients, managers and event subscriptions related
	 * to the given organization.
	 */
	static void deleteSubscriptionsByOrgId(Organization org, Session session) {
		// Subscription children are deleted before subs itself. Every statement here recomputes
		// the subscription ids, which are only found while subs rows remain.
		deleteSubscriptionPredicateValuesByOrgId(org, session);
		deleteByOrgIdSql(org, session, DELETE_SUBSCRIPTION_PROPERTY_VALUE_VALUES_BY_ORG_ID_SQL);
		deleteByOrgIdSql(org, session, DELETE_SUBSCRIPTION_PROPERTY_VALUES_BY_ORG_ID_SQL);
		deleteByOrgIdSql(org, session, DELETE_SUBSCRIPTION_ORG_DEVICE_TYPES_BY_ORG_ID_SQL);
		deleteByOrgIdSql(org, session, DELETE_SUBSCRIPTION_RECIPIENTS_BY_ORG_ID_SQL);
		deleteByOrgIdSql(org, session, DELETE_SUBSCRIPTION_MANAGERS_BY_ORG_ID_SQL);
		deleteByOrgIdSql(org, session, DELETE_EVENT_SUBSCRIPTIONS_BY_ORG_ID_SQL);
		deleteByOrgIdSql(org, session, DELETE_SUBSCRIPTIONS_BY_ORG_ID_SQL);
	}

	/**
	 * The native SQL twin of deleteByOrgId, with one transaction per statement and :orgId bound.
	 */
	private static void deleteByOrgIdSql(Organization organization, Session session, String sql) {
		Transaction tx = session.beginTransaction();
		session.createNativeQuery(sql).setParameter("orgId", organization.getId()).executeUpdate();
		tx.commit();
	}

	@Override
	public Organization getDefaultOrganization() {
		Query query = getSession().createQuery(QUERY_DEFAULT_ORGANIZATION);
		// uniqueResult gives null when no default exists and throws when more than one qualifies.
		return (Organization) query.uniqueResult();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Site> getSitesInOrg(Organization org) {
		return findByNamedParam(QUERY_SITES_IN_ORG, "org", org);
	}

	@Override
	public OrgLanguage getOrgLanguageById(long orgLangId) {
		return (OrgLanguage) get(OrgLanguage.class, orgLangId);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<OrgLanguage> getLanguagesInOrg(Organization org) {
		return findByNamedParam(QUERY_ORG_LANGUAGES_IN_ORG, "org", org);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<OrgLanguage> getLanguagesInAllOrg() {
		// Keeps one OrgLanguage per language id across all organizations. A later row overwrites
		// an earlier one, so which organization's entry survives depends on the row order.
		// Example: if two organizations both use language 5, only the one read last is kept.
		Set<OrgLanguage> returnSet = new HashSet<>();
		Map<Long, OrgLanguage> tmp = new HashMap<>();

		List<OrgLanguage> results = find(QUERY_ORG_LANGUAGES_IN_ALL_ORG);
		for (OrgLanguage ol : results) {
			tmp.put(ol.getLanguage().getId(), ol);
		}

		returnSet.addAll(tmp.values());
		return returnSet;
	}

	@Override
	public OrgLanguage getOrgLanguageByLanguage(Language language, Organization org) {
		// Both arguments are required. A null throws TelviRoInvalidArgumentException before any
		// query runs.
		if (language == null) {
			throw new TelviRoInvalidArgumentException(LOG_PROXY.format(LogMessages.INVALID_LANGUAGE));
		}
		if (org == null) {
			throw new TelviRoInvalidArgumentException(LOG_PROXY.format(LogMessages.INVALID_ORG));
		}

		return (OrgLanguage) findFirstBy(QUERY_FIND_BY_LANGUAGE, "lang", language, "org", org);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<OrgTimeZone> getTimeZonesInOrg(Organization org) {
		return findByNamedParam(QUERY_ORG_TIME_ZONES_IN_ORG, "org", org);
	}

	@Override
	public OrgTimeZone getOrgTimeZoneByTimeZone(TimeZone timeZone, Organization org) {
		// Both arguments are required. A null throws TelviRoInvalidArgumentException before any
		// query runs.
		if (timeZone == null) {
			throw new TelviRoInvalidArgumentException(LOG_PROXY.format(LogMessages.INVALID_TIMEZONE));
		}
		if (org == null) {
			throw new TelviRoInvalidArgumentException(LOG_PROXY.format(LogMessages.INVALID_ORG));
		}

		return (OrgTimeZone) findFirstBy(QUERY_FIND_BY_TIMEZONE, "timez", timeZone, "org", org);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Person> getPersonsInOrg(Organization org) {
		return findByNamedParam(QUERY_PERSONS_IN_ORG, "org", org);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Long> getPersonIDsInOrg(Organization org) {
		return findByNamedParam(QUERY_PERSON_IDS_IN_ORG, "org", org);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Person> getPersonsInOrgExcluding(Person person, Organization org) {
		// Removes only the first element equal to the given person, directly from the queried
		// list, and returns that same list.
		List<Person> all = getPersonsInOrg(org);
		if (all != null && !all.isEmpty()) {
			all.remove(person);
		}
		return all;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Team> getGroupsInOrg(Organization org) {
		return findByNamedParam(QUERY_GROUPS_IN_ORG, "org", org);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<OrgDeviceName> getOrgDeviceNames(Organization org) {
		return findByNamedParam(QUERY_ORG_DEVICE_NAMES_IN_ORG, "org", org);
	}

	@Override
	public OrgDeviceName getOrgDeviceNameByName(Organization org, String deviceName) {
		return (OrgDeviceName) findFirstBy(QUERY_FIND_BY_DEVICE_NAME, "devName", deviceName, "org", org);
	}

	@Override
	public OrgDeviceName getOrgDeviceName(Organization org, Long id) {
		return (OrgDeviceName) findFirstBy(QUERY_FIND_DEVICE_NAME_BY_ID, "nameId", id, "org", org);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<OrgDeviceName> getOrgDeviceNamesForDeviceType(Organization org, DeviceType deviceType) {
		// The device type is compared by its name string, so deviceType must be non-null.
		return findBy("from com.mitebex.apex.model.devices.OrgDeviceName as odn where odn.organization = :org and odn.type = :devType", "org", org,
				"devType", deviceType.getName());
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<OrgDeviceName> getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person person, DeviceType deviceType) {
		// Starts from all of the person's organization's device names of this type, then removes
		// each non-null name the person already owns, using equals.
		Organization org = person.getOrganization();
		List<OrgDeviceName> allOrgDeviceNames = getOrgDeviceNamesForDeviceType(org, deviceType);
		if (person.getOwnedOrgDeviceNames() != null) {
			for (OrgDeviceName devName : person.getOwnedOrgDeviceNames()) {
				if (devName != null) {
					allOrgDeviceNames.remove(devName);
				}
			}
		}
		return allOrgDeviceNames;
	}

	@Override
	public List<OrgUserServiceProvider> getUserLevelProvidersInOrg(Organization org) {
		return findByNamedParam(QUERY_USER_LEVEL_PROVIDERS_BY_ORG, "org", org);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<OrgUserServiceProvider> getUserLevelProvidersInOrgForDeviceType(Organization organization, DeviceType devType) {
		Query query = getSession().createQuery(QUERY_USER_LEVEL_PROVIDERS_BY_DEVICE_TYPE).setParameter("org", organization)
				.setParameter("devType", devType.getName());
		return HibernateCastUtil.list(query);

	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Group> getCoveragesInOrg(Organization org) {
		return findByNamedParam(QUERY_COVERAGES_IN_ORG, "org", org);
	}

	@Override
	public List<OrgRole> getRolesInOrg(Organization organization) {
		// COMPANY, SUPER, USER and STAKEHOLDER roles are left out. getAllRolesInOrg returns them
		// as well.
		Query query = getSession().createQuery(QUERY_ORG_ROLES_FILTER_SYSTEM_ROLES).setParameter("thisorg", organization)
				.setParameterList("systemRoleNames", new String[] { "COMPANY", "SUPER", "USER", "STAKEHOLDER" });
		return HibernateCastUtil.list(query);
	}

	/**
	 * Get all organization roles including ones that are hidden.
	 *
	 * @param organization
	 *            The organization to get the roles for.
	 * @return A list of roles.
	 */
	public List<OrgRole> getAllRolesInOrg(Organization organization) {
		Query query = getSession().createQuery(QUERY_ORG_ROLES).setParameter("org", organization);
		return HibernateCastUtil.list(query);
	}

	@Override
	public Collection<AdministrativeGroup> getAdministrativeGroupsInOrg(Organization organization) {
		// A null organization is rejected before the query is built.
		if (organization == null) {
			throw new TelviRoInvalidArgumentException("Cannot query with a NULL Organization.");
		}

		return findByNamedParam(QUERY_ADMIN_GROUPS_BY_ORG, "org", organization);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<RecipientDescription> findRolesWithMatchingTermAndRolePerms(Person person, String terms, Collection<String> requiredRolePerms, int limit, boolean hideAdminRoles) {
		// terms must be non-null. Wildcards are escaped, and the text is split on runs of spaces
		// into parts that must all appear in the role name. Example: "sales  east" becomes term0
		// "sales" and term1 "east", giving two LIKE conditions. A blank string adds no conditions
		// and matches every granted role.
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(terms);

		String[] termParts = new String[0];
		if (!terms.trim().isEmpty()) {
			termParts = escapedTerm.trim().replaceAll("( )+", " ").split(" ");
		}

		String sql = hideAdminRoles	? FIND_NON_ADMIN_ROLE_MATCH_ROLE_PERMS : FIND_ROLE_MATCH_ROLE_PERMS;
		sql += createSqlTermQuery(termParts) + ORDER_BY_ROLE_NAME;
		NativeQuery q = getSession().createNativeQuery(sql);

		// A limit of zero or less means no row cap.
		if (limit > 0) {
			q.setMaxResults(limit);
		}

		// Must be bound only when the non-admin SQL is chosen, since only that statement has
		// :adminRoleNames.
		if (hideAdminRoles) {
			q.setParameterList("adminRoleNames", new String[] { "COMPANY", "SUPER", "STAKEHOLDER" });
		}

		for (int i = 0; i < termParts.length; i++) {
			// Names term0, term1 and so on match the placeholders createSqlTermQuery built for the
			// same indexes.
			q.setParameter("term" + i, termParts[i]);
		}

		q.setParameter("loggedInUserId", person.getId());
		q.setParameterList("requiredRolePermissions", requiredRolePerms);

		List<RecipientDescription> roles = new ArrayList<>();
		List<Object[]> results = HibernateCastUtil.list(q);

		for (Object[] result : results) {
			String name = (String) result[1];

			// Column 0 is the role id, read as Number because its exact numeric type depends on
			// the driver. Column 1 is the name, used as both display and searchable name.
			RecipientDescription rc = new RecipientDescription(((Number) result[0]).longValue(), name, name);
			rc.setSearchableName(name);

			roles.add(rc);
		}

		return roles;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<RecipientDescription> findWithMatchingTerm(Person person, String term, int limit, boolean hideAdminRoles) {
		// Escape any database wildcards so they will not be treated as such.
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);

		String[] termParts = new String[0];
		if (!term.trim().isEmpty()) {
			termParts = escapedTerm.trim().replaceAll("( )+", " ").split(" ");
		}

		String sql = hideAdminRoles ? QUERY_FIND_NON_ADMIN_ROLES_WITH_MATCHING_TERMS : QUERY_FIND_ROLES_WITH_MATCHING_TERMS;
		sql += createSqlTermQuery(termParts) + ORDER_BY_ROLE_NAME;

		NativeQuery q = getSession().createNativeQuery(sql);

		if (limit > 0) {
			q.setMaxResults(limit);
		}

		// Scopes the search to the person's organization. The non-admin variant uses the same
		// :orgId inside its subquery.
		q.setParameter("orgId", person.getOrgId());

		if (hideAdminRoles) {
			q.setParameterList("adminRoleNames", new String[] {"COMPANY", "SUPER", "STAKEHOLDER"});
		}

		for (int i = 0; i < termParts.length; i++) {
			q.setParameter("term" + i, termParts[i]);
		}

		List<RecipientDescription> roles = new ArrayList<>();
		List<Object[]> results = HibernateCastUtil.list(q);

		for (Object[] result : results) {
			String name = (String) result[1];
			RecipientDescription rc = new RecipientDescription(((Number) result[0]).longValue(), name, name);
			rc.setSearchableName(name);
			roles.add(rc);
		}

		return roles;
	}

	/**
	 * Adds one case-insensitive contains condition per non-empty part, with backslash as the LIKE
	 * escape character so escaped wildcards match literally. Example: two parts yield "and
	 * lower(ag.name) like lower(concat(concat('%', :term0), '%')) escape '\'" followed by the same
	 * for :term1.
	 */
	private static String createSqlTermQuery(String[] termParts) {
		StringBuilder query = new StringBuilder();

		for (int i = 0; i < termParts.length; i++) {
			final String part = termParts[i];
			if (!StringUtility.isEmptyString(part)) {
				query.append("and lower(ag.name) like lower(concat(concat('%', :term").append(i).append("), '%')) escape '").append("\\").append("'");
			}
		}

		return query.toString();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Holiday> getHolidaysInOrg(Organization org) {
		return findByNamedParam(QUERY_ORG_HOLIDAYS_IN_ORG, "org", org);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Holiday> getHolidaysInOrgWithCountry(Organization org, Country country) {
		return findBy(QUERY_ORG_HOLIDAYS_IN_ORG_COUNTRY, "org", org, "country", country);
	}

	@Override
	public Holiday getOrgHoliday(long orgHolidayId) {
		return (OrgHoliday) get(OrgHoliday.class, orgHolidayId);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Holiday> getCustomHolidaysInOrg(Organization org) {
		return findByNamedParam(QUERY_CUSTOM_HOLIDAYS_IN_ORG, "org", org);
	}

	@Override
	public Country getCountriesInOrgByCountryCode(Organization organization, String countryCode) {
		Query q = getSession().createQuery(QUERY_ORG_COUNTRY_IN_ORG_BY_CODE);
		q.setParameter("org", organization);
		q.setParameter("countryCode", countryCode);
		// uniqueResult gives null when the organization has no country with that code.
		return (Country) q.uniqueResult();
	}

	/**
	 * The statement uses a positional ? bound at index 1. Returns the number of deleted tokens.
	 */
	@Override
	public int deleteOauthTokensByOrgId(long orgId) {
		NativeQuery query = getSession().createNativeQuery(DELETE_ACCESS_TOKEN_BY_ORG_ID);
		query.setParameter(1, orgId);
		return query.executeUpdate();
	}

	@Override
	public void saveOrUpdate(Organization organization) {
		// Rejects null, saves, evicts five Organization collection regions for this id, then
		// flushes. Pending changes reach the database before the method returns, so a constraint
		// failure surfaces here.
		if (organization == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(LOG_PROXY.format(LogMessages.INVALID_ORG));
		}
		super.saveOrUpdate(organization);
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.sites", organization.getId());
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.countries", organization.getId());
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.eventDomains", organization.getId());
		flush();
	}

	@Override
	public void saveOrUpdate(OrgLanguage orgLanguage) {
		// The save runs first. The organization read from the language then selects which cached
		// orgLanguages collection is evicted.
		super.saveOrUpdate(orgLanguage);
		Organization organization = orgLanguage.getOrganization();
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Site> getSitesWithCountry(Organization org, Country country) {
		return findBy(QUERY_SITES_WITH_COUNTRY, "country", country, "org", org);
	}

	@Override
	public List<Site> getSitesWithOrgLanguage(Organization org, OrgLanguage orgLanguage) {
		return findBy(QUERY_SITES_WITH_ORG_LANGUAGE, "lang", orgLanguage, "org", org);
	}

	@Override
	public List<Site> getSitesWithOrgTimeZone(Organization org, OrgTimeZone orgTimeZone) {
		return findBy(QUERY_SITES_WITH_ORG_TIMEZONE, "timez", orgTimeZone, "org", org);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Subscription> getSubscriptionsWithOrgTimeZone(OrgTimeZone orgTimeZone) {
		return findByNamedParam(QUERY_SUBSCRIPTIONS_WITH_ORG_TIMEZONE, "timez", orgTimeZone);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Holiday> getHolidaysWithCountry(Country country) {
		return findByNamedParam(QUERY_HOLIDAYS_WITH_COUNTRY, "country", country);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Person> getPersonsWithOrgLanguage(OrgLanguage orgLanguage) {
		return findByNamedParam(QUERY_PERSONS_WITH_ORG_LANGUAGE, "lang", orgLanguage);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Person> getPersonsWithOrgTimeZone(OrgTimeZone orgTimeZone) {
		return findByNamedParam(QUERY_PERSONS_WITH_ORG_TIMEZONE, "timez", orgTimeZone);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Group> getCoveragesWithOrgTimeZone(OrgTimeZone orgTimeZone) {
		return findByNamedParam(QUERY_COVERAGES_WITH_ORG_TIMEZONE, "timez", orgTimeZone);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<CoverageTimeframe> getSchedulesWithOrgTimeZone(OrgTimeZone orgTimeZone) {
		return findByNamedParam(QUERY_TIMEFRAME_WITH_ORG_TIMEZONE, "timez", orgTimeZone);
	}

	@Override
	public void saveOrUpdate(OrgTimeZone orgTimeZone) {
		// Evicts the cached orgTimeZones collection of the owning organization after the save.
		super.saveOrUpdate(orgTimeZone);
		Organization organization = orgTimeZone.getOrganization();
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
	}

	@Override
	public void saveOrUpdate(OrgHoliday orgHoliday) {
		// Evicts the holidays collection region of the owning organization.
		super.saveOrUpdate(orgHoliday);
		Organization organization = orgHoliday.getOrganization();
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.holidays", organization.getId());
	}

	@Override
	public void deleteOrgLanguage(OrgLanguage orgLanguage) {
		// The organization is read from the in-memory object after the delete to choose the cache
		// entry to evict.
		delete(orgLanguage);
		Organization organization = orgLanguage.getOrganization();
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.orgLanguages", organization.getId());
	}

	@Override
	public void deleteOrgTimeZone(OrgTimeZone orgTimeZone) {
		// Deletes the time zone, then evicts the owning organization's cached orgTimeZones
		// collection.
		delete(orgTimeZone);
		Organization organization = orgTimeZone.getOrganization();
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.orgTimeZones", organization.getId());
	}

	@Override
	public void deleteOrgHoliday(OrgHoliday orgHoliday) {
		// Deletes the holiday, then evicts the owning organization's cached holidays collection.
		delete(orgHoliday);
		Organization organization = orgHoliday.getOrganization();
		getSession().getSessionFactory().getCache()
				.evictCollectionData("com.mitebex.apex.model.location.Organization.holidays", organization.getId());
	}

	@Override
	public UserServiceProvider getUserServiceProvider(long ulpId) {
		return (UserServiceProvider) this.get(UserServiceProvider.class, ulpId);
	}

	@Override
	public OrgUserServiceProvider getOrgUserServiceProvider(long id) {
		return (OrgUserServiceProvider) this.get(OrgUserServiceProvider.class, id);
	}

	/**
	 * Concatenates groups, coverages, persons and devices, in that order, with no deduplication
	 * across the four queries. A null organization is rejected with
	 * TelviRoCouldNotSaveOrUpdateException.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Recipient> getAllRecipientsInOrg(Organization org) {
		if (org == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(LOG_PROXY.format(LogMessages.INVALID_ORG));
		}
		List<Recipient> allRecipients = new ArrayList<Recipient>();
		allRecipients.addAll(super.findByNamedParam(QUERY_GROUPS_IN_ORG, "org", org));
		allRecipients.addAll(super.findByNamedParam(QUERY_COVERAGES_IN_ORG, "org", org));
		allRecipients.addAll(super.findByNamedParam(QUERY_PERSONS_IN_ORG, "org", org));
		allRecipients.addAll(super.findByNamedParam(QUERY_DEVICES_IN_ORG, "org", org));

		return allRecipients;
	}

	@Override
	public void addCustomAttributeCategory(String orgId, String category) {
		// orgId must be numeric and name an existing organization. Otherwise parsing or the call
		// on the loaded organization throws.
		Organization org = getOrganizationById(Long.parseLong(orgId));
		org.addCustomAttributeCategory(category);
		saveOrUpdate(org);
	}

	@Override
	public void removeCustomAttributeCategory(String orgId, String categoryId) {
		//removal from parent org
		Organization org = getOrganizationById(Long.parseLong(orgId));
		// If the organization or the category is missing, nothing is removed. saveOrUpdate then
		// still runs, and with a null organization it throws TelviRoCouldNotSaveOrUpdateException.
		CustomAttributeCategory category = customDao.getCustomAttributeCategory(categoryId);
		if (org != null && category != null) {
			org.getCustomAttributeCategories().remove(category);
		}
		saveOrUpdate(org);
	}

	@Override
	public void addCustomAttributeCategory(String orgId, CustomAttributeCategory category) {
		if (orgId != null && category != null) {
			Organization org = getOrganizationById(Long.parseLong(orgId));
			// A category already in the collection is skipped, and in that case no save happens.
			if (!org.getCustomAttributeCategories().contains(category)) {
				org.getCustomAttributeCategories().add(category);
				saveOrUpdate(org);
			}
		}
	}

	@Override
	public CustomAttributeCategory getCustomAttributeCategoryByExternalKey(long orgId, String externalKey) {
		Query query = getSession().createQuery(QUERY_ORG_ATTRIBUTE_CATEGORY_BY_EXTERNALKEY)
				.setParameter("orgId", orgId)
				.setParameter("externalKey", externalKey).setFetchSize(1).setMaxResults(1);
		// Limited to one row. No match falls back to listFirst's null default.
		return HibernateCastUtil.listFirst(query, null);
	}

	@Override
	public Attribute getCustomAttributeByExternalKey(long orgId, String externalKey) {
		// Limited to one row, like the category lookup.
		Query query = getSession().createQuery(QUERY_ORG_ATTRIBUTE_BY_EXTERNALKEY).setParameter("orgId", orgId)
				.setParameter("externalKey", externalKey).setFetchSize(1).setMaxResults(1);
		return HibernateCastUtil.listFirst(query, null);
	}

	@Override
	public CustomField getCustomFieldByExternalKey(long orgId, String externalKey) {
		// Limited to one row, like the category lookup.
		Query query = getSession().createQuery(QUERY_ORG_CUSTOM_FIELD_BY_EXTERNALKEY).setParameter("orgId", orgId)
				.setParameter("externalKey", externalKey).setFetchSize(1).setMaxResults(1);
		return HibernateCastUtil.listFirst(query, null);
	}

	@Override
	public void removeCustomField(String orgId, String customFieldId) {
		if (orgId != null && customFieldId != null) {
			Organization org = getOrganizationById(Long.parseLong(orgId));
			// The field is loaded through customDao and removed from the organization's
			// collection. The save then persists that change.
			CustomField cField = customDao.getCustomField(customFieldId);
			org.removeCustomField(cField);
			saveOrUpdate(org);
		}
	}

	@Override
	public Map<String, String> removeCustomFields(String orgId, Collection<String> customFieldIds) {
		// For each id, the field is looked up in the organization's own collection. A field used
		// by a dynamic team's search criteria is kept and reported as name to "DYNAMIC_TEAM". The
		// others go into a TreeSet, which orders them by CustomField's natural ordering. Example:
		// ids "10" and "11", where field 10 is "Region" and used by a team, return
		// {Region=DYNAMIC_TEAM} and remove only field 11.
		Map<String, String> result = new HashMap<String, String>();
		if (orgId != null && customFieldIds != null && !customFieldIds.isEmpty()) {
			Organization org = getOrganizationById(Long.parseLong(orgId));
			Collection<CustomField> toBeRemoved = new TreeSet<CustomField>();
			//Find objects with the same ids list
			for (String fieldId : customFieldIds) {
				CustomField cf = getCustomField(orgId, fieldId);
				if (dynamicTeamWithCustomFieldIdExists(cf)) {
					result.put(cf.getName(), "DYNAMIC_TEAM");
				} else {
					toBeRemoved.add(cf);
				}
			}
			org.removeCustomFields(toBeRemoved);
			saveOrUpdate(org);
		}
		return result;
	}

	/**
	 * This method checks if a DYNAMIC_TEAM type recipient uses given custom field in search criteria. Custom fields
	 * used in a DYNAMIC_TEAM are not removed.
	 */
	private boolean dynamicTeamWithCustomFieldIdExists(CustomField field) {
		// Builds a count query over CustomFieldSearchCriterionImpl with a single condition on the
		// custom field. Any count above zero means some dynamic team's criteria still refer to the
		// field.
		TelviRoQueryBuilder telviRoQueryUtil = new TelviRoQueryBuilder();
		telviRoQueryUtil.setEntityName("customFldCriterion");
		telviRoQueryUtil.setUseAlias(false);
		telviRoQueryUtil.setIncludeSelect(true);
		telviRoQueryUtil.setEntityClass(CustomFieldSearchCriterionImpl.class);
		telviRoQueryUtil.setHibernateSession(getSession());
		telviRoQueryUtil.and("customFldCriterion.customField = :field");
		Query query = telviRoQueryUtil.getCountQuery();
		query.setParameter("field", field);
		int result = ((Long) query.uniqueResult()).intValue();
		return (result == 0) ? false : true;
	}

	@Override
	public void addCustomField(String orgId, CustomField customField) {
		// Nothing happens for a null id, a null field or an unknown organization.
		if (orgId != null && customField != null) {
			Organization org = getOrganizationById(Long.parseLong(orgId));
			if (org != null) {
				org.addCustomField(customField);
				saveOrUpdate(org);
			}
		}
	}

	@Override
	public void addCustomField(String orgId, CustomField customField, Collection<String> predefinedValues) {
		if (orgId != null && customField != null) {
			Organization org = getOrganizationById(Long.parseLong(orgId));
			if (org != null) {
				// The predefined values are added to the field before it is attached to the
				// organization, so the single save persists both.
				customField.addValues(predefinedValues);
				org.addCustomField(customField);
				saveOrUpdate(org);
			}
		}
	}

	@Override
	public CustomField getCustomField(String orgId, String customFieldId) {
		CustomField result = null;
		// Returns null for a null argument or an unknown organization. Otherwise it scans the
		// organization's fields for a matching id and returns null if none matches. Both ids must
		// be numeric strings.
		if (orgId != null && customFieldId != null) {
			Organization org = getOrganizationById(Long.parseLong(orgId));
			if (org == null) {
				return result;
			}
			Collection<CustomField> fields = org.getCustomFields();
			for (CustomField field : fields) {
				if (field.getId() == Long.parseLong(customFieldId)) {
					result = field;
					break;
				}
			}
		}
		return result;
	}
	
    @Override
	public void removeEventDomains(String orgId, Collection<String> eventDomainIds) {
		// An empty or null id collection returns without calling subscriptionDAO.
		if (orgId != null && eventDomainIds != null && !eventDomainIds.isEmpty()) {
			subscriptionDAO.removeEventDomains(orgId, eventDomainIds);
		}
	}

	@Override
	public Organization mergeOrganization(Organization unmergedOrganization) {
		// merge returns the managed instance. Callers must continue with the returned object.
		if (unmergedOrganization == null) {
			throw new TelviRoInvalidArgumentException(LOG_PROXY.format(LogMessages.INVALID_ORG_MERGE));
		}
		return merge(unmergedOrganization);
	}

	@Override
	public OrgHoliday mergeOrgHoliday(OrgHoliday unmergedOrgHoliday) {
		if (unmergedOrgHoliday == null) {
			throw new TelviRoInvalidArgumentException(LOG_PROXY.format(LogMessages.INVALID_HOLIDAY_MERGE));
		}
		return merge(unmergedOrgHoliday);
	}

	@Override
	public OrgTimeZone mergeOrgTimeZone(OrgTimeZone unmergedOrgTimeZone) {
		if (unmergedOrgTimeZone == null) {
			throw new TelviRoInvalidArgumentException(LOG_PROXY.format(LogMessages.INVALID_TIMEZONE_MERGE));
		}
		return merge(unmergedOrgTimeZone);
	}

	@Override
	public OrgLanguage mergeOrgLanguage(OrgLanguage unmergedOrgLanguage) {
		if (unmergedOrgLanguage == null) {
			throw new TelviRoInvalidArgumentException(LOG_PROXY.format(LogMessages.INVALID_LANGU_MERGE));
		}
		return merge(unmergedOrgLanguage);
	}

	@Override
	public int getSystemOrganizationCount() {
		Query query = getSession().createQuery(QUERY_COUNT_SYSTEM_ORGS);
		Long result = (Long) query.uniqueResult();
		if (result != null) {
			return result.intValue();
		} else {
			return 0;
		}
	}

	public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
		this.subscriptionDAO = subscriptionDAO;
	}

	public void setCustomDao(CustomDAO customDao) {
		this.customDao = customDao;
	}

	@Override
	public boolean checkIfCompanyNameExists(String companyName, Long companyId) {
		// Both arguments are required. The result is true when at least one other organization
		// uses the name as its name or temporary name.
		if (companyName == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL customHolidayId");
		}

		if (companyId == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL companyId");
		}

		Query query = getSession().createQuery(QUERY_CHECK_IF_COMPANY_NAME_EXISTS);
		query.setParameter("org", companyId);
		query.setParameter("name", companyName);
		Long result = (Long) query.uniqueResult();
		return (result >= 1) ? true : false;
	}

	@Override
	public boolean checkIfOrgDeviceNameNameExists(String name, DeviceType deviceType, Long companyId) {
		// Rejects an empty name and a null device type or company id. A null count is treated as
		// "does not exist".
		if (StringUtility.isEmptyString(name)) {
			throw new TelviRoInvalidDataException("Cannot query a NULL name");
		}
		if (deviceType == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL deviceType");
		}
		if (companyId == null) {
			throw new TelviRoInvalidDataException("Cannot query a NULL companyId");
		}
		Query query = getSession().createQuery(QUERY_CHECK_IF_ORG_DEVICE_NAME_NAME_EXISTS);
		query.setParameter("name", name);
		query.setParameter("orgId", companyId);
		Long result = (Long) query.uniqueResult();
		return (result == null) ? false : (result >= 1) ? true : false;
	}

    @Override
    public List<String> getDuplicateDeviceCustomFieldNames(Long orgId) {
        // Returns names that clash between the organization's device names and its custom fields.
        Query query = getSession().createQuery(QUERY_GET_DUPLICATE_DEVICE_CUSTOM_FLD_NAMES).setParameter("orgId", orgId);
        return HibernateCastUtil.list(query);
    }

	@Override
	public Organization getCompanyTemplate() {
		// Loads the template organization by its fixed id.
		return getOrganizationById(Organization.TEMPLATE_ORG_ID);
	}

	@Override
	public Organization getCompanyTrialPromotionTemplate() {
		// Loads the trial promotion template organization by its fixed id.
		return getOrganizationById(Organization.TRIAL_PROMOTION_TEMPLATE_ORG_ID);
	}

	@Override
	public void disableSSOForAllCompanies() {
		// Affects every organization at once. Objects already loaded keep their old value until
		// they are refreshed.
		Query query = getSession().createQuery(QUERY_DISABLE_SSO_FOR_ALL_ORGS);
		query.executeUpdate();
	}

	@Override
	public void saveOrUpdateOrgQuotas(OrgQuota newOrgQuota) {
		super.saveOrUpdate(newOrgQuota);
	}

	@Override
	public OrgQuotas getOrgQuotaTotals(Organization organization) {
		// Returns null for an organization with no row, including ids 2 and 3, which the query
		// excludes.
		Query q = getSession().createQuery(QUERY_GET_ORGQUOTA_TOTALS_BY_ORG);
		q.setParameter("org", organization);
		return (OrgQuotas) q.uniqueResult();
	}

	@Override
	public List<OrgQuotas> getAllOrgQuotaTotals() {
		// Returns one OrgQuotas per organization, except ids 2 and 3.
		Query query = getSession().createQuery(QUERY_GET_ORGQUOTA_TOTALS);
		return HibernateCastUtil.list(query);
	}

	@Override
	public List<OrgQuotas> getAllActiveOrgQuotas() {
		// Binds ACTIVE so only active organizations are returned.
		Query query = getSession().createQuery(QUERY_GET_ACTIVE_ORG_QUOTAS);
		query.setParameter("orgStatus", OrganizationStatus.ACTIVE);
		return HibernateCastUtil.list(query);
	}

	@Override
	public void saveOrUpdateDomain(EventDomainImpl eventDomain) {
		// Existing response configurations are deleted with a bulk statement and flushed. Copies
		// with a null id are then built, so the save inserts them as new rows instead of updating
		// the deleted ones. Example: a domain with three configurations ends with three freshly
		// inserted rows.
		getSession().createQuery("delete from ResponseConfiguration where domain.id = :domainId").setParameter("domainId", eventDomain.getId())
				.executeUpdate();
		getSession().flush();
		Set<ResponseConfiguration> newSet = new HashSet<ResponseConfiguration>();
		for (ResponseConfiguration configuration : eventDomain.getResponseConfigurations()) {
			ResponseConfiguration copy = new ResponseConfiguration(null, eventDomain, configuration.getFullText(), configuration.getShortText(),
					configuration.getDigit(), configuration.getContribution());
			newSet.add(copy);
		}
		eventDomain.setResponseConfigurations(newSet);
		getSession().saveOrUpdate(eventDomain);
	}

	@Override
	public String getOrgCallInScriptName(String companyName) {
		// A null name returns null without a query. Otherwise the name is lowercased to match the
		// lowercased stored name.
		if (companyName == null) {
			return null;
		}
		Query query = getSession().createQuery(QUERY_CALLIN_SCRIPT_NAME);
		query.setParameter("companyname", companyName.toLowerCase());
		return (String) query.uniqueResult();
	}

	@Override
	public String lookupCompanyName(String hostnamePrefix) {
		// hostnamePrefix must be non-null. It is lowercased before binding, and the result passes
		// through nullCleanString.
		NullUtil.assertNotNull(hostnamePrefix, "hostnamePrefix");
		Query query = getSession().createQuery(QUERY_COMPANY_NAME_FROM_HOSTNAME);
		query.setParameter("hostnamePrefix", hostnamePrefix.toLowerCase());
		return NullUtil.nullCleanString((String) query.uniqueResult());
	}

	@Override
	public Organization getActiveOrgByHostnamePrefix(String hostnamePrefix) {
		// Only an organization in ACTIVE status is returned. Several matches make uniqueResult
		// throw.
		NullUtil.assertNotNull(hostnamePrefix, "hostnamePrefix");
		Query query = getSession().createQuery(QUERY_GET_ORG_BY_HOSTNAME_PREFIX_AND_STATUS);
		query.setParameter("hostnamePrefix", hostnamePrefix.toLowerCase());
		query.setParameter("status", OrganizationStatus.ACTIVE);

		return (Organization) query.uniqueResult();
	}

	@Override
	public Organization getOrgByHostnamePrefix(String hostnamePrefix) {
		// Matches either prefix column regardless of status.
		NullUtil.assertNotNull(hostnamePrefix, "hostnamePrefix");
		Query query = getSession().createQuery(QUERY_GET_ORG_BY_HOSTNAME_PREFIX);
		query.setParameter("hostnamePrefix", hostnamePrefix.toLowerCase());
		return (Organization) query.uniqueResult();
	}

	@Override
	public boolean checkIfHostnamePrefixInUse(String hostnamePrefix, Long orgIdUpdatingCompany) {
		NullUtil.assertNotNull(hostnamePrefix, "hostnamePrefix");

		boolean inUse = false;

		// An empty prefix returns false without a query. With no updating organization, -1 is
		// bound as the id to exclude. The prefix is trimmed before binding.
		if (!hostnamePrefix.isEmpty()) {
			long notSpecifiedOrgId = -1;
			long orgIdForQuery = (orgIdUpdatingCompany == null) ? notSpecifiedOrgId : orgIdUpdatingCompany.longValue();
			Query query = getSession().createQuery(QUERY_CHECK_IF_HOSTNAME_PREFIX_IN_USE);
			query.setParameter("org", orgIdForQuery);
			query.setParameter("prefix", hostnamePrefix.trim());
			Long result = (Long) query.uniqueResult();
			inUse = (result != null && result >= 1) ? true : false;
		}

		return inUse;
	}

	@Override
	public boolean checkIfFormsDeployedAsWebservice(long orgId) {
		// True when the organization has at least one active application with a REST message
		// panel.
		Query query = getSession().createQuery(QUERY_CHECK_IF_FORMS_DEPLOYED_AS_WEBSERVICE);
		query.setParameter("orgId", orgId);
		Long result = (Long) query.uniqueResult();
		return (result != null && result >= 1) ? true : false;
	}

	@Override
	public String getHostnamePrefix(long orgId) {
		// Returns the organization's hostname prefix lowercased, passed through nullCleanString.
		Query query = getSession().createQuery(QUERY_ORG_HOSTNAME_PREFIX);
		query.setParameter("orgId", orgId);
		return NullUtil.nullCleanString((String) query.uniqueResult());
	}

	@Override
	public boolean isOrgLanguageUsedInReb(Set<Long> orgLanguageIds) {
		// A null or empty id set returns false without a query. Otherwise the three placeholders
		// are replaced, the ids are bound as a list, and any positive sum means the languages are
		// in use.
		boolean isUsed = false;
		if (orgLanguageIds != null && !orgLanguageIds.isEmpty()) {
			String queryStr = QUERY_ORG_LANGUAGE_USED_IN_REB;
			queryStr = queryStr.replace(EMAIL_NOT_EMPTY, " AND EMAIL <> '' ");
			queryStr = queryStr.replace(EMAIL_SUBJECT_NOT_EMPTY, " AND EMAIL_SUBJECT <> '' ");
			queryStr = queryStr.replace(SMS_NOT_EMPTY, " AND SMS <> '' ");
			NativeQuery query = getSession().createNativeQuery(queryStr);
			query.setParameterList("orgLanguageIds", orgLanguageIds);
			Number result = (Number) query.uniqueResult();
			isUsed =  (result.longValue() > 0) ? true : false;
		}
		return isUsed;
	}

	@Override
	public boolean isSAMLInUse() {
		// True when at least one organization has SAML enabled.
		Query q = getSession().createQuery(QUERY_IS_SAML_USED);
		Long result = (Long) q.uniqueResult();
		return result > 0;
	}

	@Override
	public void cascadeRemoveOrgDeviceNames(Collection<String> ids) {
		// Deletes rows that reference the given device name ids from the two tables.
		cascadeRemoveOrgDeviceNamesFromEntity("enh_msgs_dvc_filters", ids);
		cascadeRemoveOrgDeviceNamesFromEntity("sub_dmn_dvc_suprsd", ids);
	}

	private void cascadeRemoveOrgDeviceNamesFromEntity(String entity, Collection<String> ids) {
		// An empty collection returns before building an empty IN list. An id that cannot be
		// parsed is logged and skipped. The table name is concatenated into the SQL, and this
		// class only passes fixed names.
		if (ids.isEmpty()) {
			return;
		}
		List<Long> parsedIds = new ArrayList<Long>(ids.size());
		for (String id : ids) {
			try {
				parsedIds.add(Long.valueOf(id));
			} catch (NumberFormatException e) {
				LOG_PROXY.getLogger().error("Cannot parse id " + id, e);
			}
		}
		getSession().createNativeQuery("delete from " + entity + " where org_dvc_name_id in (:ids)").setParameterList("ids", parsedIds).executeUpdate();
	}

	@Override
	public void cascadeRemoveDeviceTypes(Long orgId, Collection<String> deviceTypeNames) {
		// An empty collection returns before any statement runs.
		if (deviceTypeNames.isEmpty()) {
			return;
		}
		cascadeRemoveOrgDeviceTypesFromEntity("enh_msgs_dvc_filters", orgId, deviceTypeNames);
		cascadeRemoveOrgDeviceTypesFromEntity("sub_dmn_dvc_suprsd", orgId, deviceTypeNames);
	}

	private void cascadeRemoveOrgDeviceTypesFromEntity(String entity, Long orgId, Collection<String> deviceTypeNames) {
		// The subquery picks the organization's device names of the listed types. Rows in the
		// target table that reference them are then deleted.
		final String sql = "delete from " + entity + " where org_dvc_name_id in (select org_dvc_name_id from org_dvc_names where org_id = :orgid and dvc_type in (:names))";
		getSession().createNativeQuery(sql).setParameter("orgid", orgId).setParameterList("names", deviceTypeNames).executeUpdate();
	}

	@Override
	public Long getCompanyIdByConferenceId(long conferenceId) {
		Query query = getSession().createNativeQuery(QUERY_GET_COMPANY_ID_BY_CONFERENCE)
				.setParameter("conferenceId", conferenceId)
				.setFetchSize(1)
				.setMaxResults(1);
		List<Number> list = HibernateCastUtil.list(query);
		// Returns the first company id, or null when no event has the conference id.
		return list != null && !list.isEmpty() ? list.get(0).longValue() : null;
	}

	@Override
	public int countDevicesUsingOrgDeviceName(long orgDeviceNameId) {
		// Counts recipients whose DELETED_ID is -1 and that reference the device name.
		Query query = getSession().createNativeQuery(QUERY_CHECK_IF_ORG_DEVICE_IN_USE);
		query.setParameter("orgDeviceId", orgDeviceNameId);
		Number result = (Number) query.uniqueResult();
		return result.intValue();
	}

	@Override
	public void setOrganizationStatus(Organization organization, OrganizationStatus status) {
		// Binds the status by its name string. As a bulk update, it leaves a loaded Organization
		// object unchanged.
		Query query = getSession().createQuery(QUERY_UPDATE_STATUS_ORGS);
		query.setParameter("status", status.getName());
		query.setParameter("orgId", organization.getId());
		query.executeUpdate();
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

    @Override
    public String getEmailSenderDisplayNameForOrganization(long orgId) {
        // orgId is a primitive that autoboxes to a non-null value. The query is cacheable, and the
        // result passes through nullCleanString.
        NullUtil.assertNotNull(orgId, "orgId");

        Query query = getSession().createQuery(QUERY_COMPANY_EMAIL_DISPLAY_NAME);
        query.setParameter("orgId", orgId);
        query.setCacheable(true);
        return NullUtil.nullCleanString((String) query.uniqueResult());
    }

    @Override
    public Organization getOrganizationByValidationSid(String validationCallSid) {
        // uniqueResult throws if several organizations share the validation sid.
        Query query = getSession().createQuery(QUERY_COMPANY_VALIDATION_CALL_SID);
        query.setParameter("validationCallSid", validationCallSid);
        return (Organization) query.uniqueResult();
    }

    @Override
    public void deleteOrgSenderOverride(long senderOverrideId) {
        // Deletes one sender override by its id.
        Query query = getSession().createQuery(DELETE_SENDER_OVERRIDE_QUERY);
        query.setParameter("id", senderOverrideId);
        query.executeUpdate();
    }

    @Override
    public void deleteAllOrgSenderOverrides(long orgId) {
        // Deletes every sender override of the organization.
        Query query = getSession().createQuery(DELETE_ALL_SENDER_OVERRIDES_QUERY);
        query.setParameter("org", orgId);
        query.executeUpdate();
    }

    @Override
    public void updateProvisionSenderOverride(long id, String callerId, String resourceSid) {
        // Records a successful provisioning for one sender override row.
        Query query = getSession().createQuery(UPDATE_QUERY_COMPANY_PROVISION_CALL_SID);
        query.setParameter("resourceSid", resourceSid);
        query.setParameter("callerId", callerId);
        query.setParameter("id", id);
        query.executeUpdate();
    }

    @Override
    public void updateValidateSenderOverride(long id, boolean validated) {
        // The flag chooses the statement that sets validated to 'Y' or to 'N'.
        String queryStr;
        if (validated) {
            queryStr = UPDATE_SET_VALIDATE_QUERY_SENDER_OVERRIDE;
        } else {
            queryStr = UPDATE_SET_INVALIDATE_QUERY_SENDER_OVERRIDE;
        }
        Query query = getSession().createQuery(queryStr);
        query.setParameter("id", id);
        query.executeUpdate();
    }

    @Override
    public void updateCustomNumberSenderOverride(Long id, String callerId, String callSid) {
        // Starts a validation for a custom number. The row now matches the in-progress query until
        // the two-minute window passes.
        Query query = getSession().createQuery(UPDATE_QUERY_COMPANY_CUSTOM_CALL_SID);
        query.setParameter("callSid", callSid);
        query.setParameter("callerId", callerId);
        query.setParameter("id", id);
        query.executeUpdate();
    }


    @Override
    public boolean hasValidationCallInProgress(Organization company) {
        Query query = getSession().createNativeQuery(GET_IN_PROGRESS_CALLER_ID_VALIDATION);
        // The cutoff is the current time minus 120000 ms. Example: at 10:05:00, a row last updated
        // at 10:04:10 with a sid and no validation result still counts, while one updated at
        // 10:02:59 does not.
        Date twoMinutesAgo = new Date(System.currentTimeMillis() - TWO_MINUTES);
        query.setParameter("maxValidationDuration", twoMinutesAgo);
        query.setParameter("orgId", company.getId());
        query.setMaxResults(1);
        return query.uniqueResult() != null;
    }

    @Override
    public List<String> getAllActiveOrgUuids() {
        Query query = getSession().createNativeQuery(GET_ALL_ACTIVE_ORG_UUIDS);
        // The native query returns the UUIDs as text strings.
        return HibernateCastUtil.list(query);
    }

    @Override
    public boolean organizationUuidExists(UUID customerId) {
		Query query = getSession().createNativeQuery(ORG_UUID_EXISTS);
		// Bound with the UUID type so the comparison runs against the uuid column.
		query.setParameter("customerId", customerId, StandardBasicTypes.UUID);
		long result = ((Number) query.uniqueResult()).longValue();
        return result != 0;
    }

    @Override
    public Date getLastActiveTime(long orgId) {
        // IDLE_ORG always yields one row, so get(0) is safe. Its value is null when the
        // organization has neither a response audit event nor a login.
        List result =  getSession().createNativeQuery(IDLE_ORG)
                .setParameter("orgId", orgId).list();
        return (Date) result.get(0);
    }
}
