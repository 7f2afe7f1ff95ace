package com.mitebex.apex.dao.hibernate;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.OrderByType;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoUserDoesNotExistException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.registry.CurrentLoggedInUser;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;
import com.mitebex.foundation.log.LogProxy;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.client.user.PersonDTO;
import com.quabelor.reb.client.user.UsersFilter;
import com.quabelor.reb.helper.sorting.SortableField;
import com.quabelor.reb.services.panel.MessagePanelRecipientDAO;
import com.quabelor.reb.services.properties.PropertyDAO;
import com.quabelor.reb.services.scenario.RebScenarioDAO;
import com.quabelor.reb.services.user.UserSortingUtil;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang.StringUtils;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.dao.hibernate.util.PropertyValueDAOUtil;
import com.mitebex.apex.model.location.Organization;
import com.quabelor.reb.client.user.UserAttribute;
import com.quabelor.reb.client.user.UsersExportDTO;
import com.quabelor.reb.helper.AggregationUtil;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;
import org.hibernate.transform.Transformers;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.exceptions.TelviRoBadCredentialsException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Authentication;
import com.mitebex.apex.model.AuthenticationImpl;
import com.mitebex.apex.model.AuthenticationResultType;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.PhoneCredential;
import com.mitebex.apex.model.SecurityAudit;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.OrgPasswordPolicy;
import com.mitebex.apex.model.location.SiteStatus;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.view.PersonView;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.foundation.security.PasswordUtil;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.helper.NullUtil;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Collectors;
import org.hibernate.HibernateException;
import org.hibernate.type.StandardBasicTypes;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.attributes.AttributeImpl;
import com.mitebex.apex.dao.PersonsPage;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import java.util.Comparator;
import java.util.HashSet;
import com.mitebex.apex.model.PersonFieldType;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.exceptions.TelviRoUnsupportedDatabaseException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.PersonPlaceSettings;
import com.mitebex.apex.model.PlaceSettingsUtil;
import com.mitebex.apex.model.time.DateUtil;
import com.quabelor.reb.client.validation.ValidationHelper;
import org.hibernate.Session;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.quabelor.reb.client.common.Id;
import com.quabelor.reb.client.group.GroupSummary;
import com.quabelor.reb.client.panel.FillCountRecipient;
import com.quabelor.reb.client.user.PersonPermissionDetailsDTO;
import java.time.Instant;

/**
 * Hibernate implementation of {@link PersonDAO}.
 */
public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO {

    public static final String COL_TEST_STATUS = "Valid";
    public static final String COL_STATUS = "Status";

     private static final int LIST_LIMIT = 1000;

    /*
     * Upper bound on the number of elements placed in a single IN clause.
     */
     private static final int MAX_IN_CLAUSE_SIZE = 999;

     private static final int BUFFER_SIZE  = 128;




	private static final String EXCLUDE_DELETED_RECIPIENTS_FILTER = "ExcludeDeletedRecipients";
	private static final String QUERY_FIND_PERSONS =
			"from com.mitebex.apex.model.Person p ";
	private static final String QUERY_FIND_BY_ROLE =
			"select distinct p " +
			"from com.mitebex.apex.model.Person p , " +
			"com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
			"where ag in elements(p.administrativeGroups) " +
			"and :role in elements(ag.roles) ";
	/**
	 * Counts persons in the organization who belong to the administrative group with id :roleId
	 * and to no other group. The exists subquery groups that same person's memberships and keeps
	 * only a membership count of exactly 1.
	 */
	private static final String QUERY_COUNT_SINGLE_ROLE_PERSON_BY_ROLE =
		"select count(p) " +
		"from PersonImpl p " +
		"  join p.administrativeGroups ag " +
		"where p.organization.id = :orgId " +
		"  and ag.id = :roleId " +
		"  and exists ( " +
		"    select p1 " +
		"    from PersonImpl p1 " +
		"      join p1.administrativeGroups ag1 " +
		"    where p1 = p " +
		"    group by p1 " +
		"    having count(p1) = 1 " +
		" ) ";


	/**
	 * Both subqueries constrain the same joined group ag, so a person is counted only through a
	 * group that holds both role names. Since the count is over join rows, a person with two such
	 * groups is counted twice.
	 */
	private static final String QUERY_COUNT_MERGED_ACCOUNT_PERSON =
		"select count(person) " +
		"from com.mitebex.apex.model.Person person " +
		"  inner join person.administrativeGroups as ag" +
		" " +
		"where ag in (" +
		"    select ag1 " +
		"    from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1 " +
		"      inner join ag1.roles as role1 " +
		"    where role1.name = :role1" +
		")" +
		" " +
		"  and ag in (" +
		"    select ag1 " +
		"    from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1 " +
		"      inner join ag1.roles as role1 " +
		"    where role1.name = :role2" +
		")";

	private static final String QUERY_FIND_BY_TARGET_NAME =
			"from com.mitebex.apex.model.Person p " +
			"where p.lowerTargetName = :lowerTargetName ";

	private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG =
			"from com.mitebex.apex.model.Person p " +
			"where p.lowerTargetName = :lowerTargetName " +
			"  and p.organization = :organization ";

	/**
	 * Unlike the other target-name lookups, this one compares the stored targetName exactly,
	 * including case.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG_CASE_SENSITIVE =
			"from com.mitebex.apex.model.Person p " +
			"where p.targetName = :name " +
			"  and p.organization.id = :orgId ";

	private static final String QUERY_FIND_BY_TARGET_NAME_WITH_ORG =
			"from com.mitebex.apex.model.Person p " +
			"where p.lowerTargetName = :lowerTargetName " +
			"  and p.organization.id = :orgId ";


	private static final String QUERY_FIND_BY_ID =
			"from PersonImpl where id in (:match)";

	/**
	 * Fetches the web and phone credentials.
	 */
	private static final String QUERY_FIND_BY_EXTERNAL_KEY =
			"select distinct p " +
			"from PersonImpl p   left join fetch p.webCredential wc  " +
			"left join fetch p.phoneCredential pc " +
			"where p.externalKey = :externalKey and p.organization.id = :orgId ";

	/**
	 * Fetches the web and phone credentials.
	 */
	private static final String QUERY_FIND_BY_UUID =
			"select distinct p " +
			"from PersonImpl p   left join fetch p.webCredential wc  " +
			"left join fetch p.phoneCredential pc " +
			"where p.uuid = :uuid and p.organization.id = :orgId ";

	/**
	 * Compared against nameLower, so :name must be passed in lower case.
	 */
	private static final String QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG =
			"from com.mitebex.apex.model.Person p  " +
			"where p.webCredential.nameLower = :name  " +
			"and p.organization.id = :orgId ";

	/**
	 * Fetch-joining two collections repeats the person once per proxy and mapped user combination.
	 * Callers may see the same person more than once.
	 */
	private static final String QUERY_AUTHENTICATE_TARGET_NAME_WITH_ORG =
			"from com.mitebex.apex.model.Person p  " +
			"left join fetch p.proxyUsers ppu  " +
			"left join fetch p.mappedUsers pmu  " +
			"where p.lowerTargetName = :lowerTargetName  " +
			"and p.organization.id = :orgId";

	private static final String QUERY_AUTHENTICATE_PHONE_CREDENTIALS_WITH_ORG =
			"from com.mitebex.apex.model.Person p  " +
			"where p.phoneCredential.name = :user  " +
			"and p.organization.id = :orgId ";

	private static final String QUERY_COUNT_ACTIVE_SYSTEM_PERSONS =
			"select count(p) from com.mitebex.apex.model.Person p ";

	private static final String QUERY_FIND_BY_ADMIN_GROUPS =
			"select distinct p " +
			"from com.mitebex.apex.model.Person p , " +
			"  com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
			"where ag in elements(p.administrativeGroups) " +
			"  and ag in (:adminGroups) ";

	private static final String QUERY_FIND_BY_ADMIN_GROUP_IDS =
			"select distinct p " +
			"from com.mitebex.apex.model.Person p , " +
			"  com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
			"where ag in elements(p.administrativeGroups) " +
			"  and ag.id in (:adminGroupIds) ";


	/**
	 * deletedId -1 marks a live row; the purge statements select deleted rows with != -1.
	 */
	private static final String QUERY_ALL_GROUPS_BY_PERSON =
		"select distinct team " +
		"from com.mitebex.apex.model.PersonImpl person join person.groupMemberships team " +
		"where person.id = :userId and team.deletedId = -1";

	/**
	 * Native SQL. The inner select yields the grp_id of live teams the user is a member of. The
	 * outer select returns the groups whose teams contain those ids. The where clause on tm_mem
	 * makes the left join behave as an inner join.
	 */
	private static final String QUERY_NESTED_GROUPS_BY_PERSON =
			"select distinct(tm.grp_id) as group_id from tm left join tm_mbrships tm_mem on tm_mem.tm_id=tm.tm_id " +
			"where tm_mem.recipient_id in (" +
			"    select tm.grp_id" +
			"    from tm" +
			"    inner join recipients r on tm.tm_id=r.recipient_id" +
			"    where r.deleted_id = -1" +
			"    and exists (select 1 from tm_mbrships m where tm.tm_id=m.tm_id and m.recipient_id = :userId)" +
			" )";

	private static final String QUERY_ALL_GROUPS_BY_DEVICE =
			"select device.groupMemberships from com.mitebex.apex.model.Device as device where device.id in (:ids) ";

	private static final String QUERY_PERSONS_BY_SITE =
		"from com.mitebex.apex.model.Person p " +
		"where p.currentSite = :site ";

	/**
	 * distinct keeps a person once even when the permission is reached through several groups or
	 * roles.
	 */
	private static final String QUERY_PERSONS_BY_PERMISSION =
		"select distinct person " +
	  "from com.mitebex.apex.model.PersonImpl as person, " +
	  "     com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag, " +
	  "     com.mitebex.apex.access.OrgRoleImpl as role, " +
	  "     com.mitebex.apex.access.PermissionImpl as perm " +
	  "where " +
	  "  person.organization = :org and " +
	  "  ag in elements(person.administrativeGroups) and " +
	  "  role in elements(ag.roles) and " +
	  "  perm in elements(role.permissions) and " +
	  "  perm.name = :permission ";

	/**
	 * Selects the ids of the administrative groups through which a person,
	 * given by target name and organization, holds the specified permission.
	 */
	private static final String QUERY_PERSON_HAS_PERMISSION =
			"SELECT ag.id FROM PersonImpl p " +
			" JOIN p.administrativeGroups as ag " +
			" JOIN ag.roles as r " +
			" JOIN r.permissions as perm" +
			" WHERE p.targetName = :targetName AND perm.name = :permission AND p.organization.id = :orgId";

	/**
	 * The phone login is compared case-sensitively, and the organization is bound as an entity
	 * rather than an id.
	 */
	private static final String QUERY_CHECK_IF_PHONE_LOGIN_EXISTS =
		" select count(p) from com.mitebex.apex.model.Person p " +
		"where p.phoneCredential.name = :phoneLogin " +
		"  and p.organization = :company " +
		" and p.id != :personId ";

	/**
	 * Matched against upper(name), so :webLogin must already be upper-cased. Excluding :personId
	 * keeps a person's own login from counting as a clash.
	 */
	private static final String QUERY_CHECK_IF_WEB_LOGIN_EXISTS =
		" select count(p) from com.mitebex.apex.model.Person p " +
		"where upper(p.webCredential.name) = :webLogin " +
		"  and p.organization.id = :orgId " +
		" and p.id != :personId ";

	// Finds which of the given web logins already exist in the organization.
	private static final String QUERY_CHECK_IF_WEB_LOGINS_EXIST =
			" select lower(p.webCredential.name) from com.mitebex.apex.model.Person p " +
					" where upper(p.webCredential.name) IN (:match) " +
					" and p.organization.id = :orgId ";

    // Used for checking that a device-based recipient does not match a non-device-based recipient
    private static final String QUERY_CHECK_IF_NON_DEVICE_TARGET_NAME_EXISTS =
            "select 1 from com.mitebex.apex.model.Recipient r " +
            "where r.lowerTargetName = LOWER(:targetName) " +
            "  and r.organization.id = :orgId " +
            "  and r.deviceName is NULL " +
            "  and r.id != :id ";

    private static final String QUERY_PERSON_CUSTOM_VALUE =
			"select p from com.mitebex.apex.model.PersonImpl p " +
			"  join p.customValueMap cv " +
			"where p.deletedId = -1 " +
			"  and cv.id = :customValueId ";

    /**
     * The field name is compared with like, so wildcards in :fieldName can match several custom
     * fields. The value operator works like LIKE_OPERATOR_CRITERIA.
     */
    private static final String QUERY_PERSON_BY_CUSTOM_VALUE =
			"select p from com.mitebex.apex.model.Person p " +
			"where p.organization = :org " +
			"  and exists ( " +
			"   select cv.id " +
			"    from com.mitebex.apex.model.CustomValueImpl cv " +
			"    where cv in elements(p.customValueMap) " +
			"      and lower(cv.customField.name) like lower(:fieldName) " +
			"      and lower(cv.value) like " +
			"        (case when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%')) " +
			"          when :operator = 'MATCHES' then lower(:fieldValue ) " +
			"          when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue)) " +
			"          when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%')) " +
			"        end)" +
			")";

    private static final String QUERY_PERSON_BY_ORG =
			"select p from com.mitebex.apex.model.Person p " +
			"where p.organization = :org ";

    /**
     * :personId is excluded, so the result counts only other persons with the role and status.
     */
    private static final String QUERY_COUNT_ACTIVE_ADMIN =
			"select count(p) from com.mitebex.apex.model.Person p , " +
			"  com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
			"where ag in elements(p.administrativeGroups) " +
			"  and :role in elements(ag.roles) " +
			"  and p.id != :personId " +
			"  and p.status = :status ";

    /**
     * Counts active PERSON recipients of one organization, excluding anyone holding a SUPER or
     * COMPANY function through a role of that same organization.
     */
    private static final String QUERY_COUNT_ACTIVE_PERSON_BY_ORG =
			"SELECT count(*)  as personCount FROM recipients WHERE NOT exists " +
			"   ( " +
			"      SELECT 1 FROM persons_func " +
			"           INNER JOIN role ON persons_func.func_id = role.role_id " +
			"           INNER JOIN role_func ON role.role_id = role_func.role_id " +
			"           INNER JOIN org_func ON (role_func.org_func_id = org_func.org_func_id AND org_func.org_id = role.org_id) " +
			"       WHERE recipients.recipient_id = persons_func.person_id " +
			"       AND recipients.org_id = role.org_id " +
			"       AND (org_func.name = 'SUPER' OR org_func.name = 'COMPANY') " +
			"   ) AND recipients.org_id = :org_id AND recipients.recipient_cat = 'PERSON' AND recipients.deleted_id = -1";

    /**
     * Only recipients with org_id 1 are counted, and no organization parameter is bound. :role is
     * matched against org_func.name.
     */
    private static final String QUERY_COUNT_SUPER_ADMINS =
			"SELECT count(*) as personCount \n" +
			"FROM recipients \n" +
			"WHERE EXISTS(\n" +
			"    SELECT 1 \n" +
			"    FROM persons_func \n" +
			"     INNER JOIN role ON persons_func.func_id = role.role_id \n" +
			"     INNER JOIN role_func ON role.role_id = role_func.role_id \n" +
			"     INNER JOIN org_func ON (role_func.org_func_id = org_func.org_func_id AND org_func.org_id = role.org_id) \n" +
			"     WHERE recipients.recipient_id = persons_func.person_id \n" +
			"         AND recipients.org_id = role.org_id \n" +
			"         AND org_func.name = :role \n" +
			"     ) \n" +
			"     AND recipients.org_id = 1 \n" +
			"     AND recipients.recipient_cat = 'PERSON' \n" +
			"     AND recipients.deleted_id = -1;";

    /**
     * Same exclusion as QUERY_COUNT_ACTIVE_PERSON_BY_ORG, but one row per org_id.
     */
    private static final String QUERY_COUNT_ACTIVE_PERSON =
			"SELECT org_id, count(recipient_id)  as personCount FROM recipients WHERE NOT exists " +
			"   ( " +
			"      SELECT 1 FROM persons_func " +
			"           INNER JOIN role ON persons_func.func_id = role.role_id " +
			"           INNER JOIN role_func ON role.role_id = role_func.role_id " +
			"           INNER JOIN org_func ON (role_func.org_func_id = org_func.org_func_id AND org_func.org_id = role.org_id) " +
			"       WHERE recipients.recipient_id = persons_func.person_id " +
			"       AND recipients.org_id = role.org_id " +
			"       AND (org_func.name = 'SUPER' OR org_func.name = 'COMPANY') " +
			"   ) AND recipients.recipient_cat = 'PERSON' AND recipients.deleted_id = -1 GROUP BY org_id";


	private static final String QUERY_DELETE_PERSON_PLACE_SETTINGS_BY_PERSONID =
		"delete from PersonPlaceSettings pps where pps.personId = :personId";

	private static final String QUERY_PERSON_PlACE_SETTINGS_BY_PERSONID =
		"select pps from com.mitebex.apex.model.PersonPlaceSettings pps where pps.personId = :personId";

	/*
	   Criteria fragments appended to person queries
	*/
	private static final String FIRST_NAME_CRITERIA = " and lower(p.firstName) ";
	/**
	 * Each fragment starts with "and", so the query it is appended to must already have a where
	 * clause.
	 */
	private static final String LAST_NAME_CRITERIA = "  and lower(p.lastName) ";
	/**
	 * No lower() here, because lowerTargetName is already the lower-case column.
	 */
	private static final String USER_ID_CRITERIA = "  and p.lowerTargetName ";
	private static final String SITE_CRITERIA = "  and lower(p.currentSite.name) ";
	private static final String LANGUAGE_CRITERIA = "  and lower(p.preferredLanguage.language.name) ";
	private static final String TIMEZONE_CRITERIA = "  and lower(p.preferredTimezone.timeZone.name) ";
	/**
	 * Appended after one of the criteria fragments, for example " and lower(p.firstName) like
	 * (...)". For CONTAINS and "ann" the pattern is '%ann%'. An operator outside the four listed
	 * makes the case null, so nothing matches. A % or _ inside :fieldValue still acts as a
	 * wildcard.
	 */
	private static final String LIKE_OPERATOR_CRITERIA =
		" like (case " +
		"    when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%')) " +
		"    when :operator = 'MATCHES' then lower(:fieldValue) " +
		"    when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue)) " +
		"    when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%')) " +
		"    end)";

	/**
	 * Returns failed or locked-out audits newer than both :resetTime and the user's latest
	 * successful login. When the user has no successful login, max() yields null, the comparison
	 * is never true, and no rows come back.
	 */
	private static final String PERSON_LOCKOUT_QUERY =
		"select distinct sa " +
		"from com.mitebex.apex.model.SecurityAuditImpl sa " +
		"where sa.auditUsername = :userName " +
		"  and sa.org = :org " +
		"  and (sa.auditResult = 'UNSUCCESSFUL' or sa.auditResult = 'USER_LOCKED_OUT')" +
		"  and sa.auditTime > :resetTime " +
		"  and sa.auditTime > ( " +
		"    select max(sa2.auditTime) " +
		"      from com.mitebex.apex.model.SecurityAuditImpl sa2 " +
		"    where sa2.auditUsername = :userName " +
		"      and sa2.org = :org " +
		"      and sa2.auditResult = 'SUCCESSFUL') ";



	/**
	 * Matching is on lowerTargetName, so :match must hold lower-case names. The result keeps each
	 * name's stored case.
	 */
	private static final String QUERY_PERSON_TARGET_NAME_IN_LIST =
		"select r.targetName from RecipientImpl r where r.category='PERSON' and r.organization = :org and r.lowerTargetName in (:match)";

	private static final String QUERY_PERSON_IN_LIST =
		"from PersonImpl p where p.organization = :org and p.lowerTargetName in (:match)";

	/**
	 * distinct collapses the repeated person rows produced by the collection fetch joins.
	 */
	private static final String QUERY_PERSON_WITH_ROLES_AND_DEVICES_IN_LIST =
		"select distinct p from PersonImpl p left join fetch p.ownedDevices d left join fetch d.deviceTimeframe " +
		"left join fetch p.administrativeGroups left join fetch p.phoneCredential left join fetch p.webCredential " +
		"where p.organization = :org and p.lowerTargetName in (:match)";

	/**
	 * Statements 1 to 3 remove rows that refer to persons whose recipient row is soft-deleted
	 * (DELETED_ID != -1), last updated on or before :date, and with no active PERSONS row.
	 */
	private static final String PURGE_DELETED_PERSONS1 = "DELETE FROM PERSON_FAVORITES WHERE PERSON_ID IN "
			+ "(SELECT R.RECIPIENT_ID FROM RECIPIENTS R"
			+ "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1)"
			+ "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND r.WHEN_UPDATED <= :date )";

	private static final String PURGE_DELETED_PERSONS2 = "DELETE FROM PERSON_SUPS WHERE SUP_ID IN "
			+ "(SELECT R.RECIPIENT_ID FROM RECIPIENTS R"
			+ "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1)"
			+ "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND r.WHEN_UPDATED <= :date )";

	private static final String PURGE_DELETED_PERSONS3 = "DELETE FROM TMP_RPMT WHERE TMPER_ID IN "
			+ "(SELECT R.RECIPIENT_ID FROM RECIPIENTS R"
			+ "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1)"
			+ "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND r.WHEN_UPDATED <= :date )";

	/**
	 * A PERSONS row is deleted only when none of the joined referencing tables tested for IS NULL
	 * still points at the recipient. A person referenced anywhere there is kept and retried on a
	 * later purge.
	 */
	private static final String PURGE_DELETED_PERSONS4 = "DELETE FROM PERSONS WHERE PERSON_ID IN "
			+ "(SELECT r.RECIPIENT_ID FROM RECIPIENTS r "
			+ "    LEFT JOIN CONTACT_SESSIONS ON (r.recipient_id = CONTACT_SESSIONS.PERSON_ID) "
			+ "    LEFT JOIN DVC ON (r.recipient_id = DVC.PERSON_ID) "
			+ "    LEFT JOIN ENH_MSG_MONITORS ON (r.recipient_id = ENH_MSG_MONITORS.PERSON_ID) "
			+ "    LEFT JOIN ENH_MSG_RECIPIENTS ON (r.recipient_id = ENH_MSG_RECIPIENTS.RECIPIENT_ID) "
			+ "    LEFT JOIN ENH_MSGS EM1 ON (r.recipient_id = EM1.HALTER_ID) "
			+ "    LEFT JOIN ENH_MSGS EM2 ON (r.recipient_id = EM2.LAUNCHER_ID) "
			+ "    LEFT JOIN EV_RECIPIENT_SO ON (r.recipient_id = EV_RECIPIENT_SO.RECIPIENT_ID) "
			+ "    LEFT JOIN EVS_TML ON (r.recipient_id = EVS_TML.OWNER) "
			+ "    LEFT JOIN FAST_ACCESS_SCENS ON (r.recipient_id = FAST_ACCESS_SCENS.PERSON_ID) "
			+ "    LEFT JOIN FORM_PERMS ON (r.recipient_id = FORM_PERMS.PERSON_ID) "
			+ "    LEFT JOIN RECIP_RESP_STATS ON (r.recipient_id = RECIP_RESP_STATS.RECIP_ID) "
			+ "    LEFT JOIN RECIPIENT_NTFN ON (r.recipient_id = RECIPIENT_NTFN.RECIPIENT_ID) "
			+ "    LEFT JOIN SNS ON (r.recipient_id = SNS.LAST_UPDATE_RECIPIENT_ID) "
			+ "    LEFT JOIN SNS_RECIPIENTS ON (r.recipient_id = SNS_RECIPIENTS.RECIPIENT_ID) "
			+ "WHERE r.DELETED_ID != -1 AND r.RECIPIENT_CAT = 'PERSON' AND r.WHEN_UPDATED <= :date "
			+ "    AND ENH_MSG_MONITORS.PERSON_ID IS NULL "
			+ "    AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL "
			+ "    AND EM1.HALTER_ID IS NULL AND EM2.LAUNCHER_ID IS NULL "
			+ "    AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL AND EVS_TML.OWNER IS NULL "
			+ "    AND FAST_ACCESS_SCENS.PERSON_ID IS NULL AND FORM_PERMS.PERSON_ID IS NULL "
			+ "    AND RECIP_RESP_STATS.RECIP_ID IS NULL "
			+ "    AND RECIPIENT_NTFN.RECIPIENT_ID is null "
			+ "    AND SNS.LAST_UPDATE_RECIPIENT_ID IS NULL "
			+ "    AND SNS_RECIPIENTS.RECIPIENT_ID IS NULL)";

	/**
	 * This matches PERSON recipients that have no PERSONS row at all, so it must run after
	 * PURGE_DELETED_PERSONS4 to pick up the rows that statement just removed. It has no :date or
	 * deleted_id condition.
	 */
	private static final String PURGE_ORPHANED_RECIPIENTS = "DELETE FROM RECIPIENTS WHERE recipient_id IN "
			+ "(SELECT R.RECIPIENT_ID FROM RECIPIENTS R"
			+ "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID) WHERE RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL)";

	private static final String QUERY_FIND_USERS_NOT_IN_ORG =
			"select p from com.mitebex.apex.model.Person p " +
			" where p.organization != :org ";

	/**
	 * IS NOT TRUE keeps rows where person_deleted is null as well as false.
	 */
	private static final String QUERY_NUM_PERSONS = "SELECT  COUNT(DISTINCT recipient_id) as total FROM retrieve_members(:recipientId) WHERE recipient_cat = 'PERSON' AND person_deleted IS NOT TRUE";
    private static final String QUERY_PERSONS_FOR_RECIPIENT = "SELECT  DISTINCT recipient_id FROM retrieve_members(:recipientId) WHERE recipient_cat = 'PERSON' AND person_deleted IS NOT TRUE";
    private static final String QUERY_NUM_GROUP_TEAM_CONTAIN_RECIPIENT_NAME = "select count(distinct recipient_id) as total FROM retrieve_members(:parentRecipientId) WHERE name = :recipientName AND person_deleted IS NOT TRUE";
    private static final String QUERY_NUM_GROUP_TEAM_CONTAIN_RECIPIENT_ID = "select count(distinct recipient_id) as total FROM retrieve_members(:parentRecipientIds) WHERE recipient_id = :recipientId AND person_deleted IS NOT TRUE";
    /**
     * The casts give the untyped parameter and the null arguments a concrete type, so the database
     * can resolve the function signature.
     */
    private static final String QUERY_PERSONS_IN_DT = "SELECT recipient_id FROM retrieve_dynamic_team(CAST(:id AS BIGINT), CAST(NULL AS BIGINT[]), CAST(NULL AS TEXT))";

	/**
	 * Finds the names of all the subscriptions which this person owns.
	 */
	private static final String QUERY_SUBSCRIPTION_NAMES_BY_OWNER = "select sb.name from subs sb where sb.owner_id = :personId and sb.deleted_id = -1";

	/**
	 * Finds the names of all the subscriptions which this person owns and which have
	 * a subscriber that is someone other than the person and that is also someone other than the device belonging to the person.
	 */
	private static final String QUERY_SUBSCRIPTION_NAMES_WITH_TARGET_OTHER_THAN_OWNER =
	    "select sb.name from subs sb join sub_recipients sr on sr.sub_id = sb.sub_id "
      + "join recipients r on r.recipient_id = sr.recipient_id left outer join dvc d on sr.recipient_id = d.dvc_id "
      + "where sb.owner_id = :personId and r.recipient_id != :personId and (d.person_id is null or d.person_id != :personId) "
      + "and sb.deleted_id = -1 group by sb.name having count(*) >= 1";

	/**
	 * The replacement text is spliced directly after "sb.deleted_id = -1" with no separator. It
	 * must begin with a space and "and", or be empty to include every owner.
	 */
	private static final String PLACE_HOLDER_IN_PERSON_IDS = "$PLACE_HOLDER_IN_PERSON_IDS$";

	/**
	 * Lists each owner and then all of the subscriptions which they own.  The $PLACE_HOLDER_IN_PERSON_IDS$
	 * substring is to be replaced with a filter on the owners' person ids.
	 */
    private static final String QUERY_SUBSCRIPTION_NAMES_BY_OWNERS = "select pr.person_id, concat(concat(pr.first_name, ' '), pr.last_name) as person_name, sb.name from subs sb join persons pr on sb.owner_id = pr.person_id " +
    "where sb.deleted_id = -1" + PLACE_HOLDER_IN_PERSON_IDS + " order by lower(pr.first_name), lower(pr.last_name), lower(sb.name)";

    private static final String QUERY_RECIPIENTS_FOR_FILL_COUNT_BY_RECIPIENT_IDS = "select rp.recipient_id as recipientId, rp.target_name as targetName, rp.recipient_cat as recipientCategory from recipients rp where recipient_id in (:recipientIds)";

    private static final String EXPIRED = "Expired";

    private static final String CURRENT = "Current";

    private static final String UNSET = "Unset";

    private static final String QUERY_CHECK_IF_RECIPEINT_IS_PERSON = "SELECT count(*) FROM recipients WHERE recipient_id=:recipientId AND recipient_cat='PERSON' AND deleted_id=-1";

    private static final String DELETE_REFRESH_TOKEN_BY_PERSON_ID = "DELETE FROM oauth_refresh_tokens WHERE person_id = ? AND client_id = 'mobileapi'";

    private static final String PERFORMANCE_REPORT_NAMES_QUERY = "SELECT id, firstName, lastName, lowerTargetName, currentSite.name, status from PersonImpl where id in (:ids)";

    private static final String SELECT_LOGIN_USER = "SELECT DISTINCT recipient_id AS userId, uuid, cast(org_uuid as text) FROM recipients WHERE recipient_id = :recipient_id AND recipient_cat='PERSON' AND deleted_id=-1";

    private static final String SELECT_GLOBAL_VACANCY = "from com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl WHERE replacement IS NULL AND vacationer.id = :personId";

    private static final String SELECT_GROUP_COVERAGE_VACANCY = "from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl WHERE replacement IS NULL AND vacationer.id = :personId AND coverage.id = :groupId";

    /**
     * Static, so the map is shared by every instance of this DAO.
     */
    protected static ConcurrentHashMap<String, Integer> superAdminCount = new ConcurrentHashMap<>();

    private final LogProxy logProxy = new LogProxy(this.getClass());

    private GroupDAO groupDao;

    private TeamDAO teamDao;

    private CustomDAO customDao;

    private SubscriptionDAO subscriptionDAO;

    private ScenarioDAO scenarioDAO;

    private ScheduledMessagingService scheduledMessagingService;

    private PropertyDAO propertyDAO;

    private MessagePanelRecipientDAO messagePanelRecipientDAO;

    private RebScenarioDAO rebScenarioDAO;

    // Maps (id, uuid, org uuid) rows to CurrentLoggedInUser; the org uuid may be null
    private static final ResultTransformer currentLoggedInUserTransformer = new ResultTransformer() {
        private static final long serialVersionUID = 1395345128126456034L;

        // tuple[0] is the id and tuple[1] the uuid; both must be non-null. tuple[2] is the org
        // uuid cast to text and may be null.
        public Object transformTuple(Object[] tuple, String[] aliases) {
            UUID orgUuid = null;
            if (tuple[2] != null) {
                orgUuid = UUID.fromString(tuple[2].toString());
            }
            return new CurrentLoggedInUser(Long.valueOf(tuple[0].toString()), UUID.fromString(tuple[1].toString()),
                    orgUuid);
        }

        // The list is returned as is; each element was already converted by transformTuple.
        public List<CurrentLoggedInUser> transformList(List collection) {
            return collection;
        }
    };

    // Groups key/value rows by the pivot column; each suffix column is added as "<key> <suffix>"
    private static Map<String, Map<String, String>> pivotEavRows(List<Map<Object, String>> rows, String pivotColumn,
            String keyColumn, String valueColumn, List<String> suffixes) {
        // Rows with a null or empty pivot value or key are skipped, and a later row with the same
        // id and key overwrites the earlier one. Key "Phone" with suffix column "last_update"
        // yields the entry "Phone last update".
        Map<String, Map<String, String>> result = new HashMap<>();
        for (Map<Object, String> row : rows) {
            Object object = row.get(pivotColumn);
            if (object != null && !object.toString().isEmpty()) {
                String id = object.toString();
                String k = row.get(keyColumn);
                if (k != null && !k.isEmpty()) {
                    String v = row.get(valueColumn);
                    Map<String, String> entity = result.get(id);
                    if (entity == null) {
                        entity = new HashMap<>();
                    }
                    entity.put(k, v);
                    for (String col : suffixes) {
                        entity.put(k + " " + col.replace('_', ' '), row.get(col));
                    }
                    result.put(id, entity);
                }
            }
        }
        return result;
    }

    public PropertyDAO getPropertyDAO() {
        return propertyDAO;
    }

    public void setPropertyDAO(PropertyDAO propertyDAO) {
        this.propertyDAO = propertyDAO;
    }

    @Override
    public Person getPerson(long personId) {
        // Throws instead of returning null when no person has this id.
        Person person = get(PersonImpl.class, personId);
        if (person == null) {
            throw new TelviRoUserDoesNotExistException(this.getLogProxy().format(LogMessages.INVALID_PERS));
        }
        return person;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Person getPersonByExternalKey(long orgId, String externalKey) {
        return (Person) findFirstBy(
                "select distinct p from PersonImpl p" +
                        "   left join fetch p.webCredential wc" +
                        "  left join fetch p.phoneCredential pc" +
                        " where p.externalKey = :externalKey" +
                        " and p.organization.id = :orgId ",
                "externalKey",
                externalKey,
                "orgId",
                orgId);
    }

    @Override
    public Person getPersonByUuid(long orgId, String uuid) {
        return (Person) findFirstBy(
                "select distinct p from PersonImpl p" +
                        "   left join fetch p.webCredential wc" +
                        "  left join fetch p.phoneCredential pc" +
                        " where p.uuid = :uuid" +
                        " and p.organization.id = :orgId ",
                "uuid",
                uuid,
                "orgId",
                orgId);
    }

    @Override
    public Person mergePerson(Person unmergedPerson) {
        return merge(unmergedPerson);
    }

    @Override
    public WebCredential mergeWebCredential(WebCredential cred) {
        return merge(cred);
    }

    @Override
    public void deleteWebCredentialFromPerson(Person person) {
        // The person is reloaded by id, so unsaved changes on the passed object are not applied.
        // The link is cleared and saved before the credential is deleted, so the person no longer
        // references it when it is removed. flush() pushes both statements to the database now.
        Person oldUser = getPerson(person.getId());
        WebCredential oldCredential = oldUser.getWebCredential();
        oldUser.setWebCredential(null);
        saveOrUpdate(oldUser);
        if (oldCredential != null) {
            delete(oldCredential);
        }
        flush();
    }

    @Override
    public int countWithMatchingTerm(Person person, String term) {
        final String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
        // The term is split on single spaces, so "ann smith" binds term0="ann" and term1="smith",
        // and both must match. Two spaces in a row give an empty part, which matches every row
        // through '%%'.
        String[] termParts = escapedTerm.split(" ");
        String hql = "select count(*) " + buildFindWithMatchingTermHqlQuery(termParts, person);

        Query q = getSession().createQuery(hql);
        q.setParameter("org", person.getOrganization());
        // These parameters are bound under exactly the condition that adds the restriction clause
        // in buildFindWithMatchingTermHqlQuery. The two checks must stay in step, or the query
        // will have an unbound or unknown parameter.
        if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
            q.setParameter("loggedInUserId", person.getId());
            q.setParameter("requiredPermission", "Use Person");
        }
        for (int i = 0; i < termParts.length; i++) {
            q.setParameter("term" + i, termParts[i]);
        }

        int count = 0;
        // Sums every numeric row the count query returns; with no rows the count stays 0.
        for (Iterator<Number> it = HibernateCastUtil.iterate(q); it.hasNext();) {
            count += it.next().intValue();
        }

        return count;
    }

    @Override
    public List<PersonDTO> findWithMatchingTerm(Person person, String term, int limit, OrderByType orderByType) {
        return findWithMatchingTerm(person, term, Collections.singletonList("Use Person"), limit, orderByType);
    }

    @Override
    public List<PersonDTO> findWithMatchingTerm(Person person, String term, int limit) {
        return findWithMatchingTerm(person, term, Collections.singletonList("Use Person"), limit, OrderByType.NATURAL);
    }

    @Override
    public List<PersonDTO> findWithMatchingTerm(Person person, String term, List<String> requiredInterRolePerms, int limit, OrderByType orderByType) {
        return findWithMatchingTermAndPermissions(person, term, requiredInterRolePerms, limit, null, orderByType);
    }

    @Override
    public List<PersonDTO> findSelfAndSuperviseesWithMatchingTermAndPermission(Person person, String term, int limit, String permission,
            OrderByType orderByType) {
        ArrayList<String> permissions = null;

        if (StringUtils.isNotBlank(permission)) {
            permissions = new ArrayList<>(Collections.singletonList(permission));
        }

        return findWithMatchingTermAndPermissions(person, term, null, limit, permissions, orderByType, true);
    }

    @Override
    public List<PersonDTO> findWithMatchingTermAndPermissions(Person person, String term, List<String> requiredInterRolePerms, int limit,
            List<String> permissions, OrderByType orderByType) {
        return findWithMatchingTermAndPermissions(person, term, requiredInterRolePerms, limit, permissions, orderByType, false);
    }

    private List<PersonDTO> findWithMatchingTermAndPermissions(Person person, String term, List<String> requiredInterRolePerms, int limit,
            List<String> permissions, OrderByType orderByType, boolean onlySelfAndSupervisees) {
        // A null or empty list falls back to "Use Person", so the role check is never built with
        // an empty IN list.
        if (requiredInterRolePerms == null || requiredInterRolePerms.isEmpty()) {
            requiredInterRolePerms = Collections.singletonList("Use Person");
        }

        final String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
        String[] termParts = escapedTerm.split(" ");
        String hql = getSession().getNamedQuery("QUERY_TYPEAHEAD_USER").getQueryString();

        if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
            // bypass if user is a company or super admin

            String hasRequiredRolePermission = " EXISTS "
                    + "  (SELECT 1 "
                    + "  FROM persons_func pf "
                    + "  INNER JOIN role_perm_grants rpg ON rpg.src_role_id=pf.func_id "
                    + "  INNER JOIN role_perms rp ON rpg.role_perm_id = rp.role_perm_id "
                    + "  WHERE  pf.person_id = :loggedInUserId "
                    + "  AND rp.name in (:requiredInterRolePerms) "
                    + "  AND (rpg.target_role_id IN "
                    + "    (SELECT pf1.func_id "
                    + "    FROM persons_func pf1 "
                    + "    WHERE p.person_id=pf1.person_id "
                    + "    )) "
                    + "  ) ";

            // Check whether the listed person is the logged in user or one of their supervisees
            String isMyself = ":loggedInUserId = p.person_id ";
            String isUserISupervise = ":loggedInUserId IN "
                    + "  (SELECT ps.sup_id "
                    + "  FROM person_sups ps "
                    + "  WHERE p.person_id=ps.person_id "
                    + "  )";

            // Self-and-supervisees mode ignores role permissions and lists only the caller and the
            // people the caller supervises. Otherwise a matching inter-role permission or being a
            // supervisor is enough.
            if (onlySelfAndSupervisees) {
                hql += " AND (" + isMyself + " OR " + isUserISupervise + ") ";
            } else {
                hql += " AND (" + hasRequiredRolePermission + " OR " + isUserISupervise + ") ";
            }
        }

        if (permissions != null && !permissions.isEmpty()) {
            // only fetch users that have the permission specified
            hql += " AND (EXISTS "
                    + "  (SELECT 1 "
                    + "  FROM PERSONS_FUNC pf "
                    + "  INNER JOIN ROLE r "
                    + "  ON pf.FUNC_ID=r.ROLE_ID "
                    + "  INNER JOIN ROLE_FUNC rf "
                    + "  ON r.ROLE_ID=rf.ROLE_ID "
                    + "  INNER JOIN ORG_FUNC_PERMS ofp "
                    + "  ON rf.ORG_FUNC_ID=ofp.ORG_FUNC_ID "
                    + "  INNER JOIN PERMS perm "
                    + "  ON ofp.PERM_ID=perm.PERM_ID "
                    + "  WHERE pf.PERSON_ID = p.PERSON_ID AND perm.NAME IN (:permissions) "
                    + "  )) ";
        }

        String orderBy = " ORDER BY ";
        String exactMatchTerms = "CASE WHEN (FALSE ";
        String leftPrefixTerms = "CASE WHEN (FALSE ";
        // Each term part adds its own AND group, so every part must match first name, last name or
        // lower-case target name somewhere. The group is appended to the named query's SQL, so
        // that query has to end inside a WHERE clause it can extend.
        for (int i = 0; i < termParts.length; i++) {
            hql += "             and (r.target_name_lower like lower((('%' ||:term" + i
                    + ")||'%')) "
                    + "          or upper(p.first_name) like upper((('%'||:term"
                    + i
                    + ")||'%')) "
                    + "          or upper(p.last_name) like upper((('%' ||:term"
                    + i + ")||'%')))";

            // Both CASE strings start with "(FALSE " so each term can be appended as "OR ...". A
            // row scores 1 if any term hits. For term "ann", a user named "Ann" sorts before
            // "Annette", which sorts before "Joann".
            exactMatchTerms += "OR r.target_name_lower = lower(:term" + i
                    + ") OR upper(p.first_name) = upper(:term" + i + ") OR upper(p.last_name) = upper(:term" + i + ") ";

            leftPrefixTerms += "OR r.target_name_lower LIKE lower(:term" + i
                    + ") || '%' OR upper(p.first_name) LIKE upper(:term"
                    + i + ") || '%' OR upper(p.last_name) LIKE upper(:term" + i + ") || '%' ";
        }

        exactMatchTerms += ") THEN 1 ELSE 0 END DESC";
        leftPrefixTerms += ") THEN 1 ELSE 0 END DESC";

        if (orderByType == OrderByType.RELEVANCY) {
            orderBy += exactMatchTerms + ", " + leftPrefixTerms + ", person_name ";
        } else {
            orderBy += " person_name ";
        }

        // The assembled string is SQL from the named query plus native fragments, so it runs as a
        // native query and its column positions are read by index below.
        NativeQuery q = getSession().createNativeQuery(hql + orderBy);

        // A limit of zero or less returns all matching rows.
        if (limit > 0) {
            q.setMaxResults(limit);
        }
        q.setParameter("orgId", person.getOrgId());
        // Binding mirrors the clauses added above. In self-and-supervisees mode the
        // role-permission clause is absent, so requiredInterRolePerms must not be bound.
        if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
            q.setParameter("loggedInUserId", person.getId());
            if (!onlySelfAndSupervisees) {
                q.setParameterList("requiredInterRolePerms", requiredInterRolePerms);
            }
        }

        // Bound only when the permission clause was added above; an empty list adds neither the
        // clause nor the binding.
        if (permissions != null && !permissions.isEmpty()) {
            q.setParameterList("permissions", permissions);
        }

        for (int i = 0; i < termParts.length; i++) {
            q.setParameter("term" + i, termParts[i]);
        }

        List<PersonDTO> persons = new ArrayList<>();

        List<Object[]> results = HibernateCastUtil.list(q);
        for (Object[] result : results) {
            Long id;
            // The numeric id column comes back as BigDecimal or BigInteger depending on the
            // database driver. Any other type fails the cast.
            if (result[0] instanceof BigDecimal) {
                id = ((BigDecimal) result[0]).longValue();
            } else {
                id = ((BigInteger) result[0]).longValue();
            }
            String userId = (String) result[2];
            String firstName = (String) result[3];
            String lastName = (String) result[4];
            // Status is read with toString(), so a null status column throws here.
            String status = result[5].toString();
            String site = (String) result[6];
            String timeZoneName = (String) result[7];
            String languageName = (String) result[8];
            persons.add(new PersonDTO.Builder()
                            .withId(id)
                            .withUserId(userId)
                            .withFirstName(firstName)
                            .withLastName(lastName)
                            .withStatus(status)
                            .withSite(site)
                            .withTimeZoneName(timeZoneName)
                            .withLanguageName(languageName)
                            .build()
            );
        }
        return (persons);
    }

    private String buildFindWithMatchingTermHqlQuery(String[] termParts, Person person) {
        String hql = "from com.mitebex.apex.model.Person as p left join p.currentSite as site left join p.preferredTimezone as zone left join zone.timeZone as tz left join p.preferredLanguage as plang left join plang.language as lang where p.organization = :org ";

        // Company and super admins see every person in the organization. Others see only people
        // they hold the required permission over or whom they supervise.
        if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
            // bypass if user is a company or super admin
            hql += "and ( "
                    + "exists ("
                    + "select 1 from com.mitebex.apex.model.Person as loggedInUser "
                    + "inner join loggedInUser.administrativeGroups as groups "
                    + "inner join groups.permissionGrants as grants "
                    + "inner join grants.permission as permission "
                    + "where loggedInUser.id = :loggedInUserId "
                    + "and permission.name = :requiredPermission "
                    + "and grants.targetAdminGroup in elements(p.administrativeGroups)) "
                    + "or "
                    + "(:loggedInUserId in (elements(p.supervisors))) )";
        }

        for (int i = 0; i < termParts.length; i++) {
            // In a Java literal '\\' is a single backslash, which serves as the LIKE escape
            // character in all three comparisons.
            hql += "and (p.lowerTargetName like lower(concat(concat('%', :term"
                    + i
                    + "), '%')) escape '\\' or upper(p.firstName) like upper(concat(concat('%', :term"
                    + i
                    + "), '%')) " +
                    " escape '\\' or upper(p.lastName) like upper(concat(concat('%', :term"
                    + i
                    + "), '%')) " +
                    " escape '\\')  ";
        }
        return hql;
    }

    @Override
    public int countUsers(Person person, UsersFilter filter, boolean populateTzLang) {
        Map<String, Object> queryParameterMap = new HashMap<>();
        // With a supervisor filter, the query is built from the supervisor's view instead of the
        // caller's. getPerson throws if that id does not exist.
        if (filter.getSupervisorId() != null) {
            person = getPerson(filter.getSupervisorId());
        }
        // count(distinct pn.id) keeps joins from counting one person more than once. It uses the
        // same query builder as findUsers, so totals match the pages.
        String hql = "select count(distinct pn.id) " + buildFindUsersHqlQuery(person, filter, queryParameterMap, populateTzLang);
        Query q = getSession().createQuery(hql);
        addQueryParameters(q, queryParameterMap);
        int count = 0;
        for (Iterator<Number> it = HibernateCastUtil.iterate(q); it.hasNext(); ) {
            count += it.next().intValue();
        }
        return count;
    }

    private void addQueryParameters(Query q, Map<String, Object> queryParameterMap) {
        for (Map.Entry<String, Object> e : queryParameterMap.entrySet()) {
            // Date values are bound through TimestampUTCUserType; all other values use Hibernate's
            // default binding.
            if (e.getValue() instanceof Date) {
                q.setParameter(e.getKey(), e.getValue(), TimestampUTCUserType.INSTANCE);
            } else {
                q.setParameter(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public BufferedResults<PersonDTO> findUsers(int startIndex, int bufferSize, SortableField sortingField, boolean sortAscending, Person person,
            UsersFilter filter, boolean populateLang) {
        // Repeats the substitution done in countUsers, so the count and the page are built from
        // the same person and filter.
        if (filter.getSupervisorId() != null) {
            person = getPerson(filter.getSupervisorId());
        }

        // The count is run first. When it is zero, an empty result with default fields is returned
        // and the page query is skipped.
        final int totalSize = countUsers(person, filter, populateLang);
        if (totalSize == 0) {
            return new BufferedResults<PersonDTO>();
        }
        Map<String, Object> queryParameterMap = new HashMap<>();
        // The indices read below depend on this column order. LANG_NAME is added as index 13 only
        // when populateLang is set.
        StringBuilder hql = new StringBuilder(
                "select pn.uuid, pn.id,  concat(concat(pn.firstName, ' '), pn.lastName) as col_0_0_,  pn.targetName as TARGET_NAME, "
                        + " pn.firstName as FIRST_NAME, pn.lastName as LAST_NAME, "
                        + " st.name as SITE_NAME, pn.lastLogin as LAST_LOGIN, tz.name as TIME_ZONE_NAME,"
                        + " tz.ID as PERSON_TZ, sttz.ID as SITE_TZ, pn.externallyOwned, pn.status ");
        if (populateLang) {
            hql.append(", lang.name AS LANG_NAME ");
        }
        hql.append(buildFindUsersHqlQuery(person, filter, queryParameterMap, populateLang));

        // Without a sorting field no ORDER BY is added.
        if (sortingField != null) {
            hql.append(UserSortingUtil.buildOrderByClause(sortingField, sortAscending));
        }

        Query q = getSession().createQuery(hql.toString());

        // A start index of zero or less reads from the first row. A buffer size of zero or less
        // returns every remaining row.
        if (startIndex > 0) q.setFirstResult(startIndex);
        if (bufferSize > 0) q.setMaxResults(bufferSize);
        addQueryParameters(q, queryParameterMap);

        List<PersonDTO> personDTOs = new ArrayList<>();
        List<Object[]> results = HibernateCastUtil.list(q);
        for (Object[] result : results) {
            String uuid = (String) result[0];
            Long id = (Long) result[1];
            String userId = (String) result[3];
            String firstName = (String) result[4];
            String lastName = (String) result[5];
            String site = (String) result[6];
            Date lastLogin = (Date) result[7];
            String timeZoneName = (String) result[8];
            String personTimeZoneID = (String) result[9];
            String siteTimeZoneID = (String) result[10];
            // Unboxing throws if externallyOwned is null.
            boolean externallyOwned = (Boolean) result[11];
            PersonDTO.Builder builder = new PersonDTO.Builder()
                    .withId(id)
                    .withUserId(userId)
                    .withFirstName(firstName)
                    .withLastName(lastName)
                    .withSite(site)
                    .isExternallyOwned(externallyOwned)
                    .withTimeZoneName(timeZoneName)
                    .withUuid(uuid)
                    .withStatus(result[12].toString());

            if (lastLogin != null) {
                // A new formatter is made for each row because SimpleDateFormat keeps mutable
                // state. The pattern's "z" prints the zone name of the chosen time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

                // the person's own time zone wins over the site's
                TimeZone timezone;
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
                if (personTimeZoneID == null) {
                    timezone = TimeZone.getTimeZone(siteTimeZoneID);
                } else {
                    timezone = TimeZone.getTimeZone(personTimeZoneID);
                }

                dateFormat.setTimeZone(timezone);
                builder.withLastLogin(dateFormat.format(lastLogin));
            }
            if (populateLang) {
                String languageName = (String) result[13];
                builder.withLanguageName(languageName);
            }
            PersonDTO personDTO = builder.build();
            personDTOs.add(personDTO);
        }

        BufferedResults<PersonDTO> bufferedResults = new BufferedResults<>();
        // Start index and buffer size are echoed as passed; the total comes from countUsers.
        bufferedResults.setStartIndex(startIndex);
        bufferedResults.setBufferSize(bufferSize);
        bufferedResults.setTotalSize(totalSize);
        bufferedResults.setResults(personDTOs);
        return bufferedResults;
    }

    //language=InjectedHSQL
    private String buildFindUsersHqlQuery(Person person, UsersFilter filter, Map<String, Object> queryParameterMap, boolean populateTzLang) {
        // Builds the query in two buffers that are joined only at the end, so joins and conditions
        // can be appended in any order.
        StringBuilder from = new StringBuilder(300);
        StringBuilder where = new StringBuilder(400);

        where.append("where pn.organization = :org ");

        from.append("from com.mitebex.apex.model.Person as ");
        // In both supervisor branches ps is bound to the requesting person's id, and no
        // view-permission clause is added. Only the last branch limits results by the requester's
        // permissions.
        if (filter.getSupervisorId() != null) {
            from.append("ps inner join ps.personsSupervised as pn ");
            where.append(" and ps.id = :personId ");
            where.append(buildFindUsersSearchHql(filter, queryParameterMap));
        } else if (filter.isUserSupervisors()) {
            from.append("ps inner join ps.supervisors as pn ");
            where.append(" and ps.id = :personId ");
            where.append(buildFindUsersSearchHql(filter, queryParameterMap));
        } else {
            from.append("pn ");
            where.append(buildFindUsersSearchHql(filter, queryParameterMap));
            where.append(buildViewUserPermissionHqlQuery(person, queryParameterMap));
        }

        // Set after the branches because every branch uses :org and :personId.
        // buildViewUserPermissionHqlQuery puts the same values, so the repeat changes nothing.
        queryParameterMap.put("personId", person.getId());
        queryParameterMap.put("org", person.getOrganization());

        // Left joins keep users who have no current site or no preferred timezone. The SITE search
        // term depends on the st alias declared here.
        from.append("left join pn.currentSite as st "
              + "left join st.timezone as stzone left join stzone.timeZone as sttz "
              + "left join pn.preferredTimezone as zone left join zone.timeZone as tz ");

        where.append(buildPersonPropertyValueHql(filter, queryParameterMap));

        if (populateTzLang) {
            from.append("left join pn.preferredLanguage as plang left join plang.language as lang ");
        }

        if (filter.isInactiveUsers()) {
            where.append("and pn.status = 'INACTIVE' ");
        }
        if (filter.isUnsupervisedUsers()) {
            where.append("and pn.supervisors IS EMPTY ");
        }
        if (filter.isUsersWithoutDevices()) {
            where.append("and pn.ownedDevices IS EMPTY ");
        }
        if (filter.isUsersWithUntestedDevices()) {
            where.append("and exists (select 1 from com.mitebex.apex.model.Device as dvc where dvc.owner = pn.id and dvc.testStatus != 'TESTED') ");
        }
        if (filter.isUsersWithUntestedDefaultDevices()) {
            where.append("and exists (select 1 from com.mitebex.apex.model.Device as dvc where dvc.owner = pn.id and dvc.testStatus != 'TESTED' and dvc.emergencyDevice = 'Y') ");
        }
        if (filter.isUsersWithAssignedReplacements()) {
            where.append("and exists (select 1 from com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl as rep where rep.vacationer = pn.id and rep.replacementPeriod.startDate < getutcdate() and rep.replacementPeriod.endDate > getutcdate()) ");
        }
        if (filter.isUsersWithInvalidDevices()) {
            where.append("and exists (select 1 from com.mitebex.apex.model.Device as dvc where dvc.owner = pn.id and dvc.testStatus = 'INVALID') ");
        }

        // Returns only the from and where clauses; the caller supplies the select. Every where
        // fragment starts with "and" because the first condition is fixed at the top.
        return from.append(where).toString();
    }

    private String buildFindUsersSearchHql(UsersFilter filter, Map<String, Object> queryParameterMap) {
        // WHERE CLAUSE BASED ON SEARCH TERMS
        Map<UserAttribute, String> searchTerms = filter.getUserSearchTerms();

        StringBuilder hql = new StringBuilder("");
        // Parameters are named st1, st2, ... in UserAttribute declaration order, and a number is
        // used only when a term is actually added. Searchable attributes without a case below add
        // nothing.
        int termIndex = 1;

        for (UserAttribute suggestion : UserAttribute.values()) {
            if (suggestion.isSearchable() && (searchTerms.get(suggestion) != null) && (!searchTerms.get(suggestion).isEmpty())) {
                switch (suggestion) {
                    case FIRST_NAME:
                        hql.append(" and lower(pn.firstName) LIKE '%' || :st").append(termIndex).append(" || '%' ESCAPE '\\'");
                        queryParameterMap.put("st" + termIndex, escapeLikeExpressionQueryParameter(searchTerms.get(suggestion)));
                        termIndex++;
                        break;
                    case LAST_NAME:
                        hql.append(" and lower(pn.lastName) LIKE '%' || :st").append(termIndex).append(" || '%' ESCAPE '\\'");
                        queryParameterMap.put("st" + termIndex, escapeLikeExpressionQueryParameter(searchTerms.get(suggestion)));
                        termIndex++;
                        break;
                    // Site and username terms are only lowercased, not escaped, so a % or _ in
                    // them matches any characters.
                    case SITE:
                        hql.append(" and lower(st.name) LIKE '%' || :st").append(termIndex).append(" || '%' ");
                        queryParameterMap.put("st" + termIndex, searchTerms.get(suggestion).toLowerCase());
                        termIndex++;
                        break;
                    case USERNAME:
                        hql.append(" and lower(pn.targetName) LIKE '%' || :st").append(termIndex).append(" || '%' ");
                        queryParameterMap.put("st" + termIndex, searchTerms.get(suggestion).toLowerCase());
                        termIndex++;
                        break;
                }
            }
        }

        return hql.toString();
    }

    private String escapeLikeExpressionQueryParameter(String param) {
        if (param == null) {
            return null;
        }

        // Backslashes are doubled before wildcards are escaped, so escape characters added by the
        // next step are not doubled again. This matches the ESCAPE '\' clause on the name terms.
        param = param.toLowerCase().replace("\\", "\\\\");

        return HibernateQueryUtil.escapeDBWildcardCharacters(param);
    }

    private String buildPersonPropertyValueHql(UsersFilter filter, Map<String, Object> queryParameterMap) {
        return PropertyValueDAOUtil.buildPropertyValueSubQueries(propertyDAO, filter.getProperties(), queryParameterMap);
    }

    /**
     * Returns an "and" clause that limits pn to people the given person may view, and puts :org
     * and :personId into the map.
     */
    private String buildViewUserPermissionHqlQuery(Person person, Map<String, Object> queryParameterMap) {
        StringBuilder hql = new StringBuilder("");

        //Requesting user is one of the target's supervisors...
        hql.append(" and ((:personId in elements(pn.supervisors)) ");

        //Or the target is the requesting user himself
        hql.append("      or  (pn.id = :personId) ");

        //Or you're in the person's Organization AND...
        hql.append("      or  (pn.organization = :org  ");
        queryParameterMap.put("org", person.getOrganization());
        queryParameterMap.put("personId", person.getId());

        if (!person.isSuperAdmin()) {
            // Filter Super Admin
            Collection<Long> superAdminIds = findSuperAdminIds(person.getOrganization());
            if (!superAdminIds.isEmpty()) {
                // Ids are written into the query as literals rather than bound parameters. They
                // come from Long values, so only digits and a minus sign can appear.
                hql.append(" and pn.id not in (");

                boolean first = true;
                for (Long id : superAdminIds) {
                    if (!first) {
                        hql.append(",");
                    }
                    hql.append(String.valueOf(id));
                    first = false;
                }

                hql.append(") ");
            }
        }

        // Company admins and super admins skip the group check and see every organization member
        // the clause above allows.
        if (!(person.isCompanyAdmin() || person.isSuperAdmin())) {
            Collection<AdministrativeGroup> targetAdminRoles = new ArrayList<>();

            //Powers coming from Administrative Group
            Query query = getSession().createQuery(
                    " select distinct pg.targetAdminGroup"
                            + " from com.mitebex.apex.model.Person person    "
                            + " left join person.administrativeGroups ag"
                            + " left join ag.permissionGrants pg "
                            + " where person = :targetUser and pg.permission.name in ( 'View Person','Edit Person')"
            ).setParameter("targetUser", person);
            // Only target groups for which the requester holds a View Person or Edit Person grant.
            // The condition on pg makes the left joins act as inner joins.
            targetAdminRoles.addAll(HibernateCastUtil.list(query));

            if (targetAdminRoles.size() > 0) {
                int i = 0;
                hql.append(" and exists (select 1 from pn.administrativeGroups ag where ag.id in (");
                for (AdministrativeGroup group : targetAdminRoles) {
                    if (i > 0) {//Add commas...
                        hql.append(", ");
                    }
                    // Group parameters are named gr0, gr1, ... starting at zero.
                    hql.append(" :gr").append(i).append(" ");
                    queryParameterMap.put("gr" + i, group.getId());
                    i++;
                }
                hql.append(")) ");
            } else {
                // With no permitted groups the organization branch can never be true, which leaves
                // only the supervisor and self branches.
                hql.append(" and 1 = 0 ");//No permitted groups, so no organization member matches
            }
        }

        // Closes both the organization branch and the outer group opened above, so the super-admin
        // exclusion and the group check limit only the organization branch. Supervisors and the
        // user themself still match.
        hql.append(")) ");

        return hql.toString();
    }

    /**
     * Each row is an Object[] of id, firstName, lastName, lowerTargetName, site name and status,
     * in that order. The currentSite.name path is an implicit inner join, so people without a
     * current site are not returned.
     */
    @Override
    public List<Object[]> getPerformanceReportNames(List<Long> personIds) {
        Query q = getSession().createQuery(
                "SELECT id, firstName, lastName, lowerTargetName, currentSite.name, status " +
                        "from PersonImpl where id in (:ids)"
        );
        q.setParameterList("ids", personIds);
        return HibernateCastUtil.list(q);
    }

    @Override
    public CurrentLoggedInUser getPersonLoginData(Long personId) {
        final NativeQuery sqlQuery = getSession().createNativeQuery(
                "SELECT DISTINCT recipient_id AS userId, uuid, cast(org_uuid as text) "
                        + "FROM recipients "
                        + "WHERE recipient_id = :recipient_id AND recipient_cat='PERSON' AND deleted_id=-1");
        sqlQuery.setParameter("recipient_id", personId);
        sqlQuery.setResultTransformer(currentLoggedInUserTransformer);
        List<CurrentLoggedInUser> list = sqlQuery.list();
        // Zero rows and more than one row both fail, with the row count in the message. Because of
        // DISTINCT, extra rows appear only when uuid or org_uuid differ.
        if (list.size() != 1) {
            throw new InvalidParameterException(String.format(
                    "User not found (recipient_id=%s, found_list_size=%s)", personId, list.size()));
        }
        return list.get(0);
    }

    private Collection<Long> findSuperAdminIds(Organization organization) {
        //language=PostgreSQL
        String sql = "SELECT pf.person_id FROM persons_func pf " +
                "INNER JOIN role r on pf.func_id = r.role_id " +
                "INNER JOIN role_func rf ON r.role_id = rf.role_id " +
                "INNER JOIN org_func orgf ON rf.org_func_id = orgf.org_func_id " +
                "WHERE orgf.name = :roleName   AND r.org_id = :orgId ";
        NativeQuery sqlq = getSession().createNativeQuery(sql);
        sqlq.setParameter("roleName", "SUPER");
        sqlq.setParameter("orgId", organization.getId());

        Collection<Long> ids = new ArrayList<>();
        for (Object row : sqlq.list()) {
            // Each row is read through Number, so any integer type the driver returns for
            // person_id converts. If there are no super admins the list is empty.
            ids.add(((Number) row).longValue());
        }
        return ids;
    }

    /**
     * An empty basicUsersData runs no queries and returns dto without adding users.
     */
    @Override
    public UsersExportDTO findUsersForExport(UsersExportDTO dto, List<Map<String, String>> basicUsersData, Person requestingUser, boolean isPhoneExtensionsEnabled) {
        //Build the list of IDs to feed to the processors
        List<Long> userIds = new ArrayList<>();
        for (Map<String, String> m : basicUsersData) {
            // Every entry must carry a numeric personId. A missing or non-numeric value throws
            // NumberFormatException.
            userIds.add(Long.valueOf(m.get("personId")));
        }

        List<Long> idList = new ArrayList<>(999);
        List<Long> usersWithViewDevicePermissions = new ArrayList<>(999);

        //Declare locatable hash maps for the information
        Map<String, String> supervisorData = new HashMap<>();
        Map<String, String> roleData = new HashMap<>();
        Map<String, String> stakeholderData = new HashMap<>();
        Map<String, String> externallyOwnedStatusData = new HashMap<>();
        Map<String, String> passwordStatusData = new HashMap<>();
        Map<String, Map<String, String>> deviceData = new HashMap<>();
        Map<String, Map<String, String>> customFieldData = new HashMap<>();

        //Run the DB queries in batches of 999 users
        int count = 0;
        for (Long userId : userIds) {
            idList.add(userId);

            // Loaded one person at a time, outside the batched queries.
            Person person = getPerson(userId);
            if (requestingUser.isAuthorizedToSeeDeviceDetailsOf(person)) {
                usersWithViewDevicePermissions.add(userId);
            }

            externallyOwnedStatusData.put(String.valueOf(userId), String.valueOf(person.isExternallyOwned()));

            // No credential gives "Unset"; otherwise hasCredentialExpired decides between
            // "Expired" and "Current".
            WebCredential credential = person.getWebCredential();
            String passwordStatus;
            if (credential != null) {
                if (person.hasCredentialExpired()) {
                    passwordStatus = "Expired";
                } else {
                    passwordStatus = "Current";
                }
            } else {
                passwordStatus = "Unset";
            }
            passwordStatusData.put(String.valueOf(userId), passwordStatus);

            count++;
            // Flushes when 999 ids are collected or at the last user, so each IN list holds at
            // most 999 ids. For example, 2500 users give batches of 999, 999 and 502.
            if (idList.size() == 999 || userIds.size() == count) {
                supervisorData.putAll(loadExportUserSupervisorData(idList));
                roleData.putAll(loadExportUserRoleData(idList));
                stakeholderData.putAll(loadExportUserStakeholderData(idList));
                // This list holds only the batch members the requester may see, and it can be
                // empty while idList is not. Users left out get no device map in the DTO.
                if (!usersWithViewDevicePermissions.isEmpty())
                    deviceData.putAll(loadExportUserDeviceData(usersWithViewDevicePermissions));
                customFieldData.putAll(loadExportUserCustomFieldsData(idList));
                idList.clear();
                usersWithViewDevicePermissions.clear();
            }
        }


        //Put all the data in the DTO
        for (Map<String, String> m : basicUsersData){
            // Keys in the per-user maps are String.valueOf of the parsed Long, so this raw value
            // must already be plain decimal. A personId of "007" was stored under "7", and every
            // lookup here would return null.
            String userId = m.get("personId");

            //Append the locatable data
            m.put("User Supervisor", supervisorData.get(userId));
            m.put("Role", roleData.get(userId));
            m.put("Stakeholder", stakeholderData.get(userId));
            m.put("Externally Owned Status", externallyOwnedStatusData.get(userId));
            m.put("Password Status", passwordStatusData.get(userId));

            dto.addUser(m, deviceData.get(userId), customFieldData.get(userId), isPhoneExtensionsEnabled);
        }

        return dto;
    }

    @Override
    public Map<String, Map<String, String>> loadExportUserDeviceData(List<Long> userIds) {
        //language=SQL
        String sql =
                "SELECT " +
                        "    dvc.person_id AS \"person_id\", " +
                        "    odn.name AS \"name\", " +
                        "    initcap(dvc.status) AS \"Status\", " +
                        "    initcap(dvc.test_status) AS \"Valid\", " +
                        "    CASE " +
                        "         WHEN dvc.dvc_type = 'EMAIL' OR dvc.dvc_type = 'TEXT_PAGER' THEN dvc.descrion " +
                        "         WHEN dvc.dvc_type = 'FAX' THEN (CASE WHEN fax_c.dialing_code is null THEN '' else '+' || fax_c.dialing_code || ' ' END) || fax.fax_num " +
                        "        WHEN dvc.dvc_type = 'NUMERIC_PAGER' AND numpage.pin IS NOT NULL THEN 'PIN ' || numpage.pin " +
                        "        WHEN dvc.dvc_type = 'NUMERIC_PAGER' AND numpage.pin IS NULL THEN " +
                        "             (CASE WHEN numpage_c.dialing_code is null THEN '' else '+' || numpage_c.dialing_code || ' ' END) || numpage.area_code || ' ' || numpage.phone_num " +
                        "        WHEN dvc.dvc_type = 'TEXT_PHONE' THEN (CASE WHEN txtph_c.dialing_code is null THEN '' else '+' || txtph_c.dialing_code || ' ' END) || txtph.pin " +
                        "        WHEN dvc.dvc_type = 'VOICE' THEN (CASE WHEN voc_c.dialing_code is null THEN '' else '+' || voc_c.dialing_code || ' ' END) || COALESCE(voc.area_code, '') || ' ' || voc.phone_num || COALESCE(' ext: ' || voc.extension, '') " +
                        "        WHEN dvc.dvc_type = 'VOICE_IVR' THEN (CASE WHEN voc_ivr_c.dialing_code is null THEN '' else '+' || voc_ivr_c.dialing_code || ' ' END) || COALESCE(voc_ivr.area_code, '') || ' ' || voc_ivr.phone_num || COALESCE(' ext: ' || voc_ivr.extension, '') " +
                        "        WHEN dvc.dvc_type = 'APPLE_PUSH' THEN 'Yes' " +
                        "        WHEN dvc.dvc_type = 'ANDROID_PUSH' THEN 'Yes' " +
                        "        WHEN dvc.dvc_type = 'BLACKBERRY_PUSH' THEN 'Yes' " +
                        "        ELSE dvc.descrion " +
                        "    END AS \"address\" " +
                        "FROM dvc " +
                        "INNER JOIN recipients r " +
                        "    ON dvc.dvc_id = r.recipient_id " +
                        "INNER JOIN org_dvc_names odn " +
                        "    ON r.org_dvc_name_id = odn.org_dvc_name_id " +
                        "LEFT OUTER JOIN voc_dvc_dtl voc " +
                        "    ON dvc.dvc_id = voc.dvc_id " +
                        "LEFT OUTER JOIN voice_ivr_dvc_dtl voc_ivr " +
                        "    ON dvc.dvc_id = voc_ivr.dvc_id " +
                        "LEFT OUTER JOIN fax_dvc_dtl fax " +
                        "    ON dvc.dvc_id = fax.dvc_id " +
                        "LEFT OUTER JOIN txt_phone_dvc_dtl txtph " +
                        "    ON dvc.dvc_id = txtph.dvc_id " +
                        "LEFT OUTER JOIN num_page_dvc_dtl numpage " +
                        "    ON dvc.dvc_id = numpage.dvc_id " +
                        "LEFT OUTER JOIN countries fax_c " +
                        "    ON fax.country_code = fax_c.country_code " +
                        "LEFT OUTER JOIN countries voc_c " +
                        "    ON voc.country_code = voc_c.country_code " +
                        "LEFT OUTER JOIN countries voc_ivr_c " +
                        "    ON voc_ivr.country_code = voc_ivr_c.country_code " +
                        "LEFT OUTER JOIN countries txtph_c " +
                        "    ON txtph.country_code = txtph_c.country_code " +
                        "LEFT OUTER JOIN countries numpage_c " +
                        "    ON numpage.country_code = numpage_c.country_code " +
                        "WHERE dvc.person_id IN (:userids) and r.deleted_id = -1 ";

        // A VOICE device with dialing code 1, area code 555, number 1234567 and extension 12 gives
        // "+1 555 1234567 ext: 12". A null extension drops the suffix, and a null dialing code
        // drops the prefix. Push devices show "Yes". Only recipients whose deleted_id is -1 are
        // read.
        NativeQuery q = getSession().createNativeQuery(sql);
        q.setParameterList("userids", userIds);
        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map<Object, String>> results = HibernateCastUtil.list(q);

        // These keys must match the quoted aliases in the query. Quoting keeps "Status" and
        // "Valid" capitalised, because unquoted aliases fold to lower case.
        return pivotEavRows(results, "person_id", "name", "address", Arrays.asList("Status", "Valid"));
    }

    /**
     * Inner joins mean users with no custom values are absent, and the DTO receives null for them.
     */
    @Override
    public Map<String, Map<String, String>> loadExportUserCustomFieldsData(List<Long> userIds) {

        String hql = "select pn.id as person_id,"
                + " cf.name as name,"
                + " cvm.value as value"
                + " from com.mitebex.apex.model.Person as pn inner join pn.customValueMap cvm inner join cvm.customField cf"
                + " where pn.id in ( :userIds ) ";
        Query q = getSession().createQuery(hql);
        q.setParameterList("userIds", userIds);

        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        List<Map<Object, String>> results = HibernateCastUtil.list(q);

        return AggregationUtil.pivotEavRows(results, "person_id", "name", "value");
    }

    /**
     * Supervisor target names are sorted and joined with |. Users with no supervisor are absent,
     * so their export column is null.
     */
    @Override
    public Map<String, String> loadExportUserSupervisorData(List<Long> userIds) {
        String hql = "select pn.id as person_id, ps.id as sup_id, ps.targetName as target_name from com.mitebex.apex.model.Person as ps"
                + " inner join ps.personsSupervised as pn where pn.id in (:userIds) order by ps.targetName ";
        Query q = getSession().createQuery(hql);
        q.setParameterList("userIds", userIds);
        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map<String, Object>> results = HibernateCastUtil.list(q);

        return AggregationUtil.stringAgg(results, "person_id", "target_name", "|");
    }

    /**
     * Leaves out STAKEHOLDER in any letter case, since it is reported separately. Names are sorted
     * and joined with |, for example "Admin|Editor". Users with no other group are absent.
     */
    private Map<String, String> loadExportUserRoleData(List<Long> userIds) {
        String hql = "select pn.id as person_id, ag.name as role_name"
                + " from com.mitebex.apex.model.Person as pn"
                + " inner join pn.administrativeGroups as ag"
                + " where pn.id in (:userIds) and lower(ag.name) != lower('STAKEHOLDER') order by ag.name ";
        Query q = getSession().createQuery(hql);
        q.setParameterList("userIds", userIds);
        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map<String, Object>> results = HibernateCastUtil.list(q);

        return AggregationUtil.stringAgg(results, "person_id", "role_name", "|");
    }

    private Map<String, String> loadExportUserStakeholderData(List<Long> userIds) {
        String hql = "select pn.id as person_id, ag.name as role_name"
                + " from com.mitebex.apex.model.Person as pn"
                + " inner join pn.administrativeGroups as ag"
                + " where pn.id in (:userIds) order by ag.name ";
        Query q = getSession().createQuery(hql);
        q.setParameterList("userIds", userIds);
        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map<String, Object>> results = HibernateCastUtil.list(q);

        // Users with no administrative groups are absent here, so their Stakeholder column is
        // null.
        Map<String, String> stakeholderStatus = new HashMap<>();

        for (Map<String, Object> row : results) {
            Object object = row.get("person_id");
            if (object == null || object.toString().isEmpty()) {
                continue;
            }
            String id = object.toString();
            Object value = row.get("role_name");
            // A STAKEHOLDER row always sets "true", while other rows set "false" only when nothing
            // is stored yet, so the result does not depend on row order.
            if (value != null && !value.toString().isEmpty() && (value.toString().equalsIgnoreCase("STAKEHOLDER"))) {
                stakeholderStatus.put(id, "true");
            } else {
                stakeholderStatus.putIfAbsent(id, "false");
            }
        }

        return stakeholderStatus;
    }

    @Override
    public Collection<Person> findPersonWithCustomAttribute(Attribute customAttribute) {
        // A TreeSet needs Person elements that compare with each other, and people that compare
        // equal collapse to one. A null attribute gives an empty set.
        Collection<Person> result = new TreeSet<>();
        if (customAttribute != null) {
            String hql = "from com.mitebex.apex.model.PersonImpl as p where :attr in elements(p.customAttributes)";
            Collection<Person> persons = findByNamedParam(hql, "attr", customAttribute);
            result.addAll(persons);
        }
        return result;
    }

    /**
     * Returns null when no person with deletedId -1 holds the value. More than one match makes
     * uniqueResult throw.
     */
    @Override
    public Person findPersonWithCustomValueId(long customValueId) {
        return (Person) getSession().createQuery("select p from com.mitebex.apex.model.PersonImpl p  "
                + " join p.customValueMap cv where p.deletedId = -1  "
                + " and cv.id = :customValueId ")
                .setParameter("customValueId", customValueId)
                .uniqueResult();
    }

    /**
     * A null id gives an empty set. An id that resolves to no attribute also gives an empty set
     * through findPersonWithCustomAttribute.
     */
    @Override
    public Collection<Person> findPersonWithCustomAttributeId(String customAttributeId) {
        Collection<Person> result = new TreeSet<>();
        if (customAttributeId != null) {
            Attribute attr = getCustomDao().getCustomAttribute(customAttributeId);
            result = findPersonWithCustomAttribute(attr);
        }
        return result;
    }

	@Override
	public void saveOrUpdatePerson(Person entity) {
		if (entity == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_PERS_PERSIST));
		}

		saveOrUpdate(entity);
	}

	@Override
	public Person attachPerson(Person entity) {
	    if (entity == null) {
	        throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_PERS_PERSIST));
	    }
	    
	    saveOrUpdate(entity);
	    
	    return entity;
	}

	@Override
	public void persistPerson(Person entity) {

		flush();
		clear();
	}

	@Override
	public void saveOrUpdateGlobalVacationReplacement(GlobalVacationReplacement entity) {
		if (entity == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_VOCA_PERSIST));
		}

		saveOrUpdate(entity);
	}

	@Override
	public Person authenticatePhoneUser(String user, String password) {
		return authenticatePhoneUser(user, password, 1);
	}

	@Override
	public Person authenticatePhoneUser(String user, String password, long orgId) {
		preFilterLogin(user, password);

		Query query = getSession().createQuery("from com.mitebex.apex.model.Person p " +
				" where p.phoneCredential.name = :user " + 
				" and p.organization.id = :orgId ");
		query.setParameter("user", user);
		query.setParameter("orgId", orgId);
		
		Person p = (Person) query.uniqueResult();
		
		if (p == null) {
			return null;
		}
		
		// accept either the bcrypt credential or the legacy encrypted one
		PhoneCredential credential = p.getPhoneCredential();
		String oldEncryptedPassword = StringUtility.encrypt(password, credential.getSaltBytes());
		if (PasswordUtil.checkBCryptPassword(password, credential.getBcryptCred()) || StringUtils.equals(oldEncryptedPassword, credential.getCredential())) {
			return p;
		} else {
			return null;
		}
	}

	@Override
	public Authentication authenticateWebUser(String user, String passwordUnencrypted) {
		return authenticateWebUser(user, passwordUnencrypted, 1);
	}

	@Override
	public Authentication authenticatePasswordResetUser(String user, Long orgId) {

        Authentication auth = new AuthenticationImpl();
        auth.setAttemptedUsername(user);

        Person p;
        try {
            //select  based on name & org
            Query query = getSession().createQuery("from com.mitebex.apex.model.Person p " +
                    " where p.webCredential.nameLower = :name " +
                    " and p.organization.id = :orgId ");
            query.setParameter("name", user.toLowerCase());
            query.setParameter("orgId", orgId);

            p = (Person) query.uniqueResult();
        } catch (HibernateException he) {
            throw new TelviRoDatabaseException(he);
        }

        auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);

        updateUserLockOut(auth, p);

        p.setAuthenticated(true);

        auth.setAuthenticatedPerson(p);
        auth.setAuthenticatedPersonId(p.getId());

        return auth;
	}	

	@Override
	public Authentication authenticateWebUser(String user, String passwordUnencrypted, long orgId) {

		return authenticateWebUser(user, passwordUnencrypted, orgId, -1);
	}

	@Override
	public Authentication authenticateWebUser(String user, String passwordUnencrypted, long orgId, int timeout) {
		Authentication auth = new AuthenticationImpl();
		auth.setAttemptedUsername(user);

		preFilterLogin(user, passwordUnencrypted);

		Person p;
		try {
			//select  based on name & org
			Query query = getSession().createQuery("from com.mitebex.apex.model.Person p " +
					" where p.webCredential.nameLower = :name " + 
					" and p.organization.id = :orgId ");
			query.setParameter("name", user.toLowerCase());
			query.setParameter("orgId", orgId);
			if (timeout > 0){
				query.setTimeout(timeout);
			}
			p = (Person) query.uniqueResult();
		} catch (HibernateException he) {
			throw new TelviRoDatabaseException(he);
		}

		auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);

		WebCredential webCredential = null;

		if( p != null ) {
			webCredential = p.getWebCredential();
		}
		
		if (p == null) {
			auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
		} else if (webCredential != null && webCredential.isSSO()) {
			throw new TelviRoBadCredentialsException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_SSO));
		} else {
		    
		    // we know that the user is real at this point, so reset their lockout time
		    // if the user has waited for their reset time to elapse
		    int prevCount = p.getLockOutCounter();
	        resetUserLockOut(auth, p);
	        if (p.getLockOutCounter() == 0 && prevCount > 0) {
	            // a reset did occur
	            auth.setLockOutReset(true);
	        }
			
			String oldEncryptedPassword = StringUtility.encrypt(passwordUnencrypted, webCredential.getSaltBytes());
			if (!PasswordUtil.checkBCryptPassword(passwordUnencrypted, webCredential.getBcryptCred())
					&& !StringUtils .equals(oldEncryptedPassword, webCredential.getCredential())) {
				auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
				updateUserLockOut(auth, p);
				
				if (isUserLockedOut(p)) {
				    auth.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
				}				
			} else {
				// check to see if locked out here because it is a successful login attempt
				if (isUserLockedOut(p)) {
					auth.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
				}
			}
		}

		if (auth.getAuthenticationResult().isSuccessful()) {
			updateUserLockOut(auth, p);
			p.setAuthenticated(true);
			auth.setAuthenticatedPerson(p);
			auth.setAuthenticatedPersonId(p.getId());
		}

		return auth;
	}

	/**
     * Determines if the provided person is locked out.
     * 
     * @param person The user trying to log-in
     * @return true if the user is locked out (i.e. all following login attempts should fail) or false otherwise
     */
	public boolean isUserLockedOut(Person person) {
	    
	    if (person == null || person.isSuperAdmin()) {
	        // super admins can always log in
	        return false;
	    }
	    
	    // a lock-out time of zero marks a legacy lockout
	    if (person.getLockOutTime() != null && person.getLockOutTime().getTime() == 0) {
	        return true;
	    }
	    	    
	    Organization org = person.getOrganization();
	    OrgPasswordPolicy policy = org.getPasswordPolicy();
	    
	    // lockouts only apply when the policy sets a threshold
	    if (policy.getLockoutThreshold() != 0 && person.isLockedOut()) {
	        return true;
	    }
	    
	    return false;
	}

	/**
	 * Resets the lock out counter for the user if the time of the last attempt 
	 * is greater than the reset time.  
	 * 
	 * @param auth The current authentication attempt
	 * @param person The user trying to log-in
	 */
	public void resetUserLockOut(Authentication auth, Person person) {

        if (person == null || person.getLockOutCounter() <= 0) {
            return;
        }

        Organization org = person.getOrganization();
        OrgPasswordPolicy policy = org.getPasswordPolicy();

        if (policy.getLockoutReset() == 0) {
            return;
        }
        
        // find failed logins since the reset time and since the last successful login
        Calendar lockoutReset = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lockoutReset.add(Calendar.MINUTE,(policy.getLockoutReset() * -1));
        
        Query query = getSession().createQuery(
                "select distinct sa from com.mitebex.apex.model.SecurityAuditImpl sa " +
                "where sa.auditUsername = :userName " +
                "  and sa.org = :org " + 
                "  and (sa.auditResult = 'UNSUCCESSFUL' or sa.auditResult = 'USER_LOCKED_OUT')" + 
                "  and sa.auditTime > :resetTime " +
                "  and sa.auditTime > ( " + 
                "    select max(sa2.auditTime) " + 
                "      from com.mitebex.apex.model.SecurityAuditImpl sa2 " +
                "    where sa2.auditUsername = :userName " +
                "      and sa2.org = :org " +
                "      and sa2.auditResult = 'SUCCESSFUL') ");
        query.setParameter("userName", auth.getAttemptedUsername());
        query.setParameter("org", org);
        query.setParameter("resetTime", lockoutReset);

        List<SecurityAudit> failedLogins = HibernateCastUtil.list(query);
        
        //If there are no unsuccessful logins that are less then the reset
        //time then we can just reset the counter 
        if (failedLogins.size() == 0) {
            person.setLockOutCounter(0);
            saveOrUpdatePerson(person);
        }  

	}

	@Override
	public int deleteOauthTokens(long personId) {
        NativeQuery query = getSession().createNativeQuery("DELETE FROM oauth_refresh_tokens WHERE person_id = ? AND client_id = 'mobileapi'");
        query.setParameter(0, personId);
        return query.executeUpdate();
 	}

	/**
	 * Increments the counter for how many unsuccessful 
	 * attempts to logging-in have occurred for the specified user,
	 * or resets the lockout after a successful attempt. 
	 * 
	 * @param auth The current authentication attempt
	 * @param person The user trying to log-in
	 */
	public void updateUserLockOut(Authentication auth, Person person) {
	    
	    if (person == null || person.isSuperAdmin()) {
	        // super admins are never locked out
	        return;
	    }

	    Organization org = person.getOrganization();
	    OrgPasswordPolicy policy = org.getPasswordPolicy();
        
        if (policy.getLockoutThreshold() == 0) {
            return;
        }
	    
	    if (!auth.getAuthenticationResult().isSuccessful()) {
	        int lockoutCount = person.getLockOutCounter();
	        lockoutCount++;
	        person.setLockOutCounter(lockoutCount);
	        
	        if (lockoutCount >= policy.getLockoutThreshold()) {
	            person.updateLockOutTime();
	        }
	        saveOrUpdatePerson(person);
	    } else {
	        person.resetLockedOut();
	        saveOrUpdatePerson(person);
        }
	}

	@Override
	public Authentication authenticateSSOWebUser(String user, String authenticated, String authorized, long orgId) {
		Authentication auth = new AuthenticationImpl();
		auth.setAttemptedUsername(user);

		if (StringUtility.isEmptyString(user) || StringUtility.isEmptyString(authenticated) || StringUtility.isEmptyString(authorized)) {
			throw new TelviRoBadCredentialsException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_SSO_EMPTY));
		}
		else {
			//select  based on name & org
			Query query = getSession().createQuery("from com.mitebex.apex.model.Person p " + " where p.webCredential.nameLower = :name " + " and p.organization.id = :orgId ");
			query.setParameter("name", user.toLowerCase());
			query.setParameter("orgId", orgId);
	
			Person p = (Person) query.uniqueResult();
	
			if (p == null) {
				auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
				return auth;
			} else if ("YES".equalsIgnoreCase(authenticated) && "YES".equalsIgnoreCase(authorized)) {
				p.setAuthenticated(true);
				auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
				auth.setAuthenticatedPerson(p);
				auth.setAuthenticatedPersonId(p.getId());
				return auth;
			}
			auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
			return auth;
		}
	}

	private void preFilterLogin(String user, String password) {
		if (user == null || password == null) {
			throw new TelviRoBadCredentialsException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.NULL_CRED));
		}
		if (user.length() < 1 || password.length() < 1) {
			throw new TelviRoBadCredentialsException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.EMPTY_CRED));
		}
	}

	@Override
	public List<Team> getMemberGroups(Person p) {
		NullUtil.assertNotNull(p, "personToQuery");

		Query query = getSession()
				.createQuery("select distinct team from com.mitebex.apex.model.PersonImpl person join person.groupMemberships team where person.id = :userId and team.deletedId = -1")
				.setParameter("userId", Long.valueOf(p.getId()), StandardBasicTypes.LONG)
				;

		return HibernateCastUtil.list(query);
	}

	@Override
	public List<Long> getNestedMemberGroupIds(final Person p) {
		NullUtil.assertNotNull(p, "personToQuery");

		final Query query = getSession()
				.createNativeQuery("select distinct(tm.grp_id) as group_id from tm "
						+ "left join tm_mbrships tm_mem on tm_mem.tm_id=tm.tm_id "
						+ "where tm_mem.recipient_id in ("
						+ "    select tm.grp_id"
						+ "    from tm"
						+ "    inner join recipients r on tm.tm_id=r.recipient_id"
						+ "    where r.deleted_id = -1"
						+ "    and exists (select 1 from tm_mbrships m where tm.tm_id=m.tm_id and m.recipient_id = :userId) "
						+ ")")
				.addScalar("group_id", StandardBasicTypes.LONG)
				.setParameter("userId", Long.valueOf(p.getId()), StandardBasicTypes.LONG);

		return HibernateCastUtil.list(query);
	}

	@Override
	public List<Long> getDirectAndNestedMemberGroupIds(final Person p) {
		final Set<Long> groupIds = getMemberGroups(p).stream().map(t -> t.getOwner()).map(o -> o.getId()).collect(Collectors.toSet());
		groupIds.addAll(getMemberGroupsByDevice(p).stream().map(t -> t.getOwner()).map(o -> o.getId()).collect(Collectors.toSet()));
		groupIds.addAll(getNestedMemberGroupIds(p));
		return new ArrayList<>(groupIds);
	}

	@Override
	public List<Team> getMemberGroupsByDevice(Person p) {
		final List<Long> deviceIds = p.getOwnedDeviceIds();
		final List<Team> groups = new ArrayList<>();
		if (!deviceIds.isEmpty()) {
			final Query query = getSession()
					.createQuery("select device.groupMemberships from com.mitebex.apex.model.Device as device where device.id in (:ids) ")
					.setParameterList("ids", deviceIds);
			final List<Team> queryResult = HibernateCastUtil.list(query);
			if (queryResult != null) {
				groups.addAll(queryResult);
			}
		}

		return groups;
	}

	@Override
	public List<Group> getSupervisedCoverages(Person p) {

		String hql = "from com.mitebex.apex.model.time.Group as cov where :person in elements(cov.supervisors)";
		return findByNamedParam(hql, "person", p);
	}

    @Override
    public List<DynamicTeam> getSupervisedDynamicTeams(Person p) {

        // support null argument
        if (p == null) {
            return new LinkedList<>();
        }

        String hql = "from com.mitebex.apex.model.DynamicTeam as team where :person in elements(team.supervisors)";
        return findByNamedParam(hql, "person", p);
    }	

	@Override
    public List<PersonView> getSupervisedPersons(Person p) {

        String sql = 
                "select new com.mitebex.apex.model.view.PersonView(" +
                "  p.id, p.targetName, p.firstName, p.lastName, p.currentSite.name, p.preferredTimezone.timeZone" + 
                " ) from com.mitebex.apex.model.PersonImpl as p where :person in elements(p.supervisors)";
        return findByNamedParam(sql, "person", p);
    }

	@Override
	public List<Device> getOwnedDevices(Person p) {
		String hql = "from com.mitebex.apex.model.Device where person_id = :person";  
		return findByNamedParam(hql, "person", p.getId());
	}

	@Override
	public void deletePerson(Person person) {

		if (person == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_PERS_REMOVE));
		}

		saveOrUpdate(person);

		getSubscriptionDAO().removeSubscriptionsForRecipient(person);
		getSubscriptionDAO().removeRecipientFromSubscriptions(person);
		getSubscriptionDAO().removeManagerFromSubscriptions(person);

		getScenarioDAO().removeRecipientFromScenario(person);
		getScenarioDAO().removePermissions(person);
		
		getScheduledMessagingService().deleteScheduledMessage(person);
		getMessagePanelRecipientDAO().deleteMessagePanelRecipient(person.getId());
		
		if (rebScenarioDAO != null) {
			rebScenarioDAO.deleteRecipient(person.getId());
		}
		
		if (person.getWebCredential() != null) {
			delete(person.getWebCredential());
		}

		if (person.getPhoneCredential() != null) {
			delete(person.getPhoneCredential());
		}
		
		person.setIsDeleted(true);
	}

	@Override
	public List<Person> filterPersonsByLastName(Organization org, String lastName) {

		String hql = "from PersonImpl where org = :org and lower(lastName) like :lastName";
		Query query = getSession().createQuery(hql).setParameter("org", org).setParameter("lastName", lastName.toLowerCase() + "%");
		return HibernateCastUtil.list(query);
	}

	@Override
	public List<RecipientDescription> filterPersonsAvailableForMapping(Person person, String term, int limit) {

		String[] termParts = term.split(" ");
		
		StringBuilder queryString = new StringBuilder(512);
		queryString.append("select p from com.mitebex.apex.model.Person p " + " where p.organization != :org ");
		for (int i = 0; i < termParts.length; i++) {
			queryString.append("and (p.lowerTargetName like lower(concat(concat('%', :term").append(i).append("), '%')) ");
			queryString.append("or upper(p.firstName) like upper(concat(concat('%', :term").append(i).append("), '%')) ");
			queryString.append("or upper(p.lastName) like upper(concat(concat('%', :term").append(i).append("), '%'))) ");
		}
		Query query = getSession().createQuery(queryString.toString());
		query.setParameter("org", person.getOrganization());
		if (limit > 0) {
			query.setMaxResults(limit);
		}
		for (int i = 0; i < termParts.length; i++) {
			query.setParameter("term" + i, termParts[i]);
		}
		
		List<RecipientDescription> persons = new ArrayList<>();
		List<Person> results = HibernateCastUtil.list(query);
		for (Person item : results) {
			persons.add(new RecipientDescription(item.getId(), item.getTargetName(), item.getFullName() + " (" + item.getTargetName() + ") - "+ item.getOrganization().getName()));
		}

		return persons;
	}

	@Override
	public List<Person> findPersonsByRole(OrgRole orgRole) {
		if (orgRole == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_ROLE));
		}

		return findByNamedParam("select distinct p from com.mitebex.apex.model.Person p " + ", com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " + "where ag in elements(p.administrativeGroups) and :role in elements(ag.roles) ", "role",
				orgRole);
	}

	@Override
	public Collection<Person> getPersons(final Collection<String> personIds) {
		
		final Collection<Person> result = new TreeSet<>();
		final List<Long> ids = new ArrayList<>();
		
		for (final String idStr : personIds) {
			final long id = Long.parseLong(idStr);
			ids.add(Long.valueOf(id));
		}
		
		if (ids.size() > 0) {
			result.addAll(getPersonsByIds(ids));
		}
		
		return result;
	}

	@Override
	public List<Person> getPersonsByIds(final List<Long> personIds) {
		
		List<Person> persons = new ArrayList<>();
		if (personIds != null && personIds.size() > 0) {
    		final Query q = this.getSession().createQuery("from PersonImpl where id in (:match)"); 
    		q.setParameterList("match", personIds);
    		persons = HibernateCastUtil.list(q);
		}
		return persons;
	}	

	@Override
	public List<Person> getPersonsBySiteIds(final List<Long> siteIds) {

		List<Person> persons = new ArrayList<>();
		if (siteIds != null && !siteIds.isEmpty()) {

			HibernateQueryUtil util = new HibernateQueryUtil();
			util.setHibernateSession(this.getSession());
			
			String queryStr = "select distinct p " +
					"from com.mitebex.apex.model.Person p " +
					" left join fetch p.webCredential " +
					" left join fetch p.phoneCredential " +
					" where p.currentSite.status = :status " +
					" and p.deletedId = -1 " + 
					util.buildInClause("and", "p.currentSite.id", "ids", siteIds);
			
			util.setQueryString(queryStr);
			
			final Query q = util.getQuery();
			q.setParameter("status", SiteStatus.ACTIVE);
			util.setInClauseParameters(q, "ids", siteIds);

			persons = HibernateCastUtil.list(q);
		}
		
		return persons;		
	}

	@Override
	public Set<String> getPersonTargetNamesInList(Organization organization, Set<String> targetNames)
	{
		// The TreeSet sorts the names and merges duplicates across batches.
		Set<String> results = new TreeSet<String>();
		// This matches against lowerTargetName without lowering the input, so the names must
		// already be lower case to match. The names are returned as stored.
		final Query q = getSession().createQuery("select r.targetName from RecipientImpl r where r.category='PERSON' and r.organization = :org and r.lowerTargetName in "
				+ "(:match)");
		q.setParameter("org", organization);
		queryInBatches(q, results, targetNames);

		return results;
	}

	@Override
	public Set<Person> getPersonsInList(Organization organization, Set<String> targetNames)
	{
		// The result is ordered by Person's natural ordering, which also collapses any person
		// returned by more than one batch.
		Set<Person> results = new TreeSet<Person>();
		final Query q = getSession().createQuery("from PersonImpl p where p.organization = :org and p.lowerTargetName " + "in (:match)");
		q.setParameter("org", organization);
		queryInBatches(q, results, targetNames);

		return results;
	}

	@Override
	public Set<Person> getPersonsWithRolesAndDevicesInList(Organization organization, Set<String> targetNames)
	{
		Set<Person> results = new TreeSet<Person>();
		// The fetch joins return one row per joined device or group. distinct, and then the
		// TreeSet, reduce these to one entry per person.
		final Query q = getSession().createQuery(
						"select distinct p from PersonImpl p left join fetch p.ownedDevices d left join fetch d.deviceTimeframe left join fetch p.administrativeGroups left join fetch p.phoneCredential left join fetch p.webCredential where p.organization = "
										+ ":org and p.lowerTargetName in (:match)");
		q.setParameter("org", organization);
		queryInBatches(q, results, targetNames);

		return results;
	}

	/** Runs the query for the target names in batches of 1000, binding each batch to the "match" parameter */
	private <T> void queryInBatches(Query q, Collection<T> results, Set<String> targetNames)
	{
		int sizeOfParameter = targetNames.size();
		// An IN list may hold at most 1000 values
		if (sizeOfParameter <= 1000)
		{
			q.setParameterList("match", targetNames);
			results.addAll(HibernateCastUtil.<T>list(q));
		}
		else
		{
			// subList needs a List, so the set is copied in its iteration order.
			List<String> parameterValues = new ArrayList<String>(targetNames);
			int start = 0;
			int end = 1000;
			while (start < sizeOfParameter)
			{
				// For example, 2500 names are queried as [0,1000), [1000,2000) and [2000,2500).
				// The end index is clamped only after it is advanced, so the last chunk never runs
				// past the size.
				List<String> chunk = parameterValues.subList(start, end);
				// The same query is reused, and each call replaces the previous "match" binding.
				q.setParameterList("match", chunk);
				results.addAll(HibernateCastUtil.<T>list(q));

				start = start + 1000;
				end = end + 1000;
				if (end > sizeOfParameter)
				{
					end = sizeOfParameter;
				}
			}
		}
	}

	@Override
	public Collection<Person> getPersonsInSite(Site site)
	{
		if (site == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_SITE));
		}
		return (findByNamedParam("from com.mitebex.apex.model.Person p where p.currentSite = :site ", "site", site));
	}

	public Group getCoverage(long coverageId)
	{
		return (getGroupDao().getCoverage(coverageId));
	}

	public Team getGroup(long groupId)
	{
		return (getTeamDao().getTeam(groupId));
	}

	public GroupDAO getGroupDao()
	{
		return (groupDao);
	}

	public void setGroupDao(GroupDAO groupDao)
	{
		this.groupDao = groupDao;
	}

	public TeamDAO getTeamDao()
	{
		return teamDao;
	}

	public void setTeamDao(TeamDAO groupDao)
	{
		teamDao = groupDao;
	}

	public ScheduledMessagingService getScheduledMessagingService()
	{
		return scheduledMessagingService;
	}

	public void setScheduledMessagingService(ScheduledMessagingService sms)
	{
		scheduledMessagingService = sms;
	}

	@Override
	public void addFavouritePersons(String personId, Collection<String> favoritePersonIds)
	{
		// Long.parseLong throws NumberFormatException for an id that is null or not numeric. If
		// the person is not found, nothing is changed or saved.
		Person person = this.getPerson(Long.parseLong(personId));
		if (person != null)
		{
			Collection<Person> favs = this.getPersons(favoritePersonIds);
			person.addFavouritePersons(favs);
			this.saveOrUpdatePerson(person);
		}
	}

	@Override
	public void addFavouritePerson(String personId, String favoritePersonId)
	{
		Person person = this.getPerson(Long.parseLong(personId));
		if (person != null)
		{
			Person fav = this.getPerson(Long.parseLong(favoritePersonId));
			person.addFavouritePerson(fav);
			this.saveOrUpdatePerson(person);
		}
	}

	@Override
	public void addFavouriteCoverage(String personId, String favoriteCoverageId)
	{
		Person person = this.getPerson(Long.parseLong(personId));
		if (person != null)
		{
			Group fav = this.getCoverage(Long.parseLong(favoriteCoverageId));
			person.addFavouriteCoverage(fav);
			this.saveOrUpdatePerson(person);
		}
	}

	@Override
	public Collection<Group> getFavouriteCoverages(String personId)
	{
		Collection<Group> result = null;

		Person person = this.getPerson(Long.parseLong(personId));
		if (person != null)
		{
			result = person.getFavouriteCoverages();
		}
		// The result is never null: a missing person or collection gives an empty list.
		if (result == null)
		{
			result = new ArrayList<Group>();
		}

		return (result);
	}

	@Override
	public Collection<com.mitebex.apex.model.Person> getFavouritePersons(String personId)
	{
		Collection<com.mitebex.apex.model.Person> result = null;

		com.mitebex.apex.model.Person person = this.getPerson(Long.parseLong(personId));
		if (person != null)
		{
			result = person.getFavouritePersons();
		}
		// The result is never null: a missing person or collection gives an empty list.
		if (result == null)
		{
			result = new ArrayList<com.mitebex.apex.model.Person>();
		}

		return (result);
	}

	@Override
	public void addCustomAttribute(String personId, String attribute)
	{
		if (personId != null)
		{
			Person person = this.getPerson(Long.parseLong(personId));
			// A null attribute name saves nothing.
			if (attribute != null)
			{
				Attribute attr = new AttributeImpl();
				attr.setName(attribute);
				person.addCustomAttribute(attr);
				this.saveOrUpdatePerson(person);
			}
		}
	}

	@Override
	public void addCustomAttributes(String personId, Collection<String> attributes)
	{
		if (personId != null)
		{
			Person person = this.getPerson(Long.parseLong(personId));
			// The TreeSet merges attributes that its ordering treats as equal before they are
			// added to the person.
			Collection<Attribute> attrs = new TreeSet<Attribute>();
			for (String name : attributes)
			{
				Attribute attr = new AttributeImpl();
				attr.setName(name);
				attrs.add(attr);
			}
			person.getCustomAttributes().addAll(attrs);
			this.saveOrUpdatePerson(person);
		}
	}

	@Override
	public void removeCustomAttribute(String personId, String attributeId)
	{
		if (personId != null)
		{
			Person person = this.getPerson(Long.parseLong(personId));
			if (attributeId != null)
			{
				Attribute attr = getCustomDao().getCustomAttribute(attributeId);
				// An id with no stored attribute leaves the person unsaved.
				if (attr != null)
				{
					person.getCustomAttributes().remove(attr);
					this.saveOrUpdatePerson(person);
				}
			}
		}
	}

	@Override
	public void removeCustomAttributes(String personId, Collection<String> attributeIds)
	{
		if (personId != null)
		{
			Person person = this.getPerson(Long.parseLong(personId));
			Collection<Attribute> attrs = getCustomDao().getCustomAttributes(attributeIds);
			person.getCustomAttributes().removeAll(attrs);
			this.saveOrUpdatePerson(person);
		}
	}

	public CustomDAO getCustomDao()
	{
		return (this.customDao);
	}

	public void setCustomDao(CustomDAO customDao)
	{
		this.customDao = customDao;
	}

	/**
	 * Checks the database to see if any other user in the organization already has the passed in phone login.
	 * The person identified by personId is not considered.
	 * 
	 * @param phoneLogin
	 * @param company
	 * @param personId
	 * @return true if so, false otherwise
	 */
	@Override
	public boolean checkIfPhoneLoginExistsForOrg(String phoneLogin, Organization company, Long personId)
	{
		if (StringUtility.isEmptyString(phoneLogin))
		{
			throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_PHONE_LOGIN));
		}
		if (company == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_COMPANY));
		}
		if (personId == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_PERS_ID));
		}

		Query query = getSession().createQuery(
		                " select count(p) from com.mitebex.apex.model.Person p where p.phoneCredential.name = :phoneLogin   and p.organization = :company  and p.id != "
		                                + ":personId ");
		query.setParameter("phoneLogin", phoneLogin);
		query.setParameter("company", company);
		query.setParameter("personId", personId);

		// Other persons only are counted, so a person being updated does not clash with their own
		// phone login.
		Long result = (Long) query.uniqueResult();

		return (result != null && result >= 1);
	}

	/**
	 * Checks the database to see if any other user in the organization already has the passed in web login,
	 * ignoring case. The person identified by personId is not considered.
	 * Will not consider Persons with profiles marked as deleted in the search - the login can be re-used 
	 * 
	 * @param webLogin
	 * @param companyId
	 * @param personId
	 * @return true if so, false otherwise
	 */
	@Override
	public boolean checkIfWebLoginExistsForOrg(String webLogin, Long companyId, Long personId)
	{
		if (StringUtility.isEmptyString(webLogin))
		{
			throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_WEB_LOGIN));
		}
		if (companyId == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_COMPANY_ID));
		}
		if (personId == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_PERS_ID));
		}
		Query query = getSession().createQuery(
		                " select count(p) from com.mitebex.apex.model.Person p where upper(p.webCredential.name) = :webLogin   and p.organization.id = "
		                                + ":orgId  and p.id != :personId ");

		// The filter is enabled on the session before the query runs and stays enabled on that
		// session afterwards.
		getSession().enableFilter("ExcludeDeletedRecipients");
		// Both sides are upper-cased, so the comparison ignores case.
		query.setParameter("webLogin", webLogin.toUpperCase());
		query.setParameter("orgId", companyId);
		query.setParameter("personId", personId);

		Long result = (Long) query.uniqueResult();

		return (result != null && result >= 1);
	}

	/**
	 * Checks the database to see if any user already has one of the passed in web logins, ignoring case.
	 * Will not consider Persons with profiles marked as deleted in the search - the login can be re-used 
	 * 
	 * @param webLogins
	 * @param companyId
	 * @return set of the matching web logins found in the database, in lower case; empty if none match
	 */
	@Override
	public Set<String> checkIfWebLoginsExistForOrg(Set<String> webLogins, Long companyId)
	{
		// Upper-casing merges logins that differ only by case before they are queried in batches.
		Set<String> upperLogins = new HashSet<String>();
		for (String login : webLogins)
		{
			upperLogins.add(login.toUpperCase());
		}
		Query query = getSession().createQuery(
		                " select lower(p.webCredential.name) from com.mitebex.apex.model.Person p  where upper(p.webCredential.name) IN "
		                                + "(:match)  and p.organization.id = :orgId ");

		query.setParameter("orgId", companyId);
		// The filter must be enabled before the batches run so that every batch excludes deleted
		// recipients.
		getSession().enableFilter("ExcludeDeletedRecipients");
		Set<String> matches = new HashSet<String>();
		queryInBatches(query, matches, upperLogins);
		return matches;
	}

	@Override
	public int getSystemActivePersonCount()
	{
		// This counts Person rows across all organizations, apart from any session filters that
		// are enabled.
		Query query = getSession().createQuery("select count(p) from com.mitebex.apex.model.Person p ");

		return ((Long) query.uniqueResult()).intValue();
	}

	@Override
	public String getPersonIdByTargetName(Organization org, String targetName)
	{
		Person p = getPersonByTargetName(org, targetName);
		if (p != null)
		{
			return (Long.toString(p.getId()));
		}
		else
		{
			return (null);
		}

	}

	@Override
	public Collection<Person> findPersonsInAdminGroups(Collection<AdministrativeGroup> adminGroups)
	{
		Collection<Person> result = new TreeSet<Person>();

		// A null or empty collection returns an empty set without running a query.
		if (adminGroups != null && !adminGroups.isEmpty())
		{
			Query query = getSession().createQuery(
			                "select distinct p from com.mitebex.apex.model.Person p ,   "
			                                + "com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ag in elements(p.administrativeGroups)   and ag "
			                                + "in (:adminGroups) ").setParameterList("adminGroups", adminGroups);

			Collection<Person> persons = HibernateCastUtil.<Person>list(query);
			if (persons != null)
			{
				result.addAll(persons);
			}
		}

		return (result);
	}

	@Override
	public Collection<Person> findPersonsInAdminGroupsByIds(Collection<Long> adminGroupIds)
	{
		Collection<Person> result = new TreeSet<Person>();

		// A null or empty collection returns an empty set without running a query.
		if (adminGroupIds != null && !adminGroupIds.isEmpty())
		{
			Query query = getSession().createQuery(
			                "select distinct p from com.mitebex.apex.model.Person p ,   "
			                                + "com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ag in elements(p.administrativeGroups)   and ag.id "
			                                + "in (:adminGroupIds) ").setParameterList("adminGroupIds", adminGroupIds);

			Collection<Person> persons = HibernateCastUtil.<Person>list(query);
			if (persons != null)
			{
				result.addAll(persons);
			}
		}

		return (result);

	}

	@Override
	public Collection<Person> findPersonsByPermission(Organization org1, String permission)
	{
		Collection<Person> result = new TreeSet<Person>();

		// An empty permission returns an empty set without running a query.
		if (!(StringUtility.isEmptyString(permission)))
		{
			Query query = getSession().createQuery(
			                "select distinct person from com.mitebex.apex.model.PersonImpl as person,      "
			                                + "com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag,      com.mitebex.apex.access.OrgRoleImpl as "
			                                + "role,      com.mitebex.apex.access.PermissionImpl as perm where   person.organization = :org and   ag "
			                                + "in elements(person.administrativeGroups) and   role in elements(ag.roles) and   perm in elements(role.permissions) and  "
			                                + " perm.name = :permission ").setParameter("org", org1).setParameter("permission", permission);
			Collection<Person> persons = HibernateCastUtil.<Person>list(query);
			if (persons != null)
			{
				result.addAll(persons);
			}
		}

		return (result);
	}

	@Override
	public boolean personHasPermission(String targetName, String permission, long orgId)
	{

		Query q = getSession().createQuery(
		                "SELECT ag.id FROM PersonImpl p  JOIN p.administrativeGroups as ag  JOIN ag.roles as r  JOIN r.permissions as perm "
		                                + "WHERE p.targetName = :targetName AND perm.name = :permission AND p.organization.id = :orgId");
		q.setParameter("targetName", targetName);
		q.setParameter("permission", permission);
		q.setParameter("orgId", orgId);
		// Only whether a row exists matters, so at most one row is fetched.
		q.setMaxResults(1);

		return q.list().size() > 0;
	}

	@Override
	public PersonsPage getPageOfPersons(Person targetUser, Organization org, SearchCriteria criteria, SearchCriteria customFieldCriteria,
	                                    PaginationSettings paginationSettings)
	{
		// Defaults: no group-membership criteria, no exclusions, no permission, active persons
		// only, no role and not a proxy user.
		return getPageOfPersons(targetUser, org, criteria, customFieldCriteria, null, null, null, true, null, paginationSettings, false);
	}

	@Override
	public PersonsPage getPageOfPersons(Person targetUser, Organization org1, SearchCriteria criteria, SearchCriteria customFieldCriteria,
	                                    SearchCriteria memberOfGroupCriteria, Collection<String> excludedPersonIds, String permission,
	                                    boolean activeOnly, DefaultAdministrativeGroupImpl role, PaginationSettings paginationSettings,
	                                    boolean isProxyUser)
	{
		// Only load for proxy if there is a target user and either:
		//   1. We're not using the default organization and the user has the proper permission, or
		//   2. The user is a proxy user
		final boolean loadForProxy =
		                targetUser != null
		                                && ((targetUser.hasPermission("ability.act.LoginAsAgent") && !org1.isDefaultCompany()) || isProxyUser);

		// Set up the pagination settings for the query.
		final int pageNumber = paginationSettings.getCurrentPageNumber();
		final int pageSize = paginationSettings.getDisplayListSize();
		final Comparator<Object> comparator = paginationSettings.getComparator();
		final String sortDirectionLabel = paginationSettings.getSortDirectionLabel();

		final PersonsPageImpl page = new PersonsPageImpl();
		// pageNumber counts from 1. For example, page 3 with 25 rows per page starts at record 50.
		int firstRecord = (pageNumber - 1) * pageSize;

		HibernateQueryUtil hibernateQueryUtil = this.getHibernateUtil(org1, criteria, memberOfGroupCriteria, customFieldCriteria);
		hibernateQueryUtil.setIncludeSelect(true);
		hibernateQueryUtil.setSelectDistinct(true);

		// Same query without the permission restrictions, to get the total before permission checks
		HibernateQueryUtil hibernateQueryUtilBypassPermission = this.getHibernateUtil(org1, criteria, memberOfGroupCriteria, customFieldCriteria);

		hibernateQueryUtilBypassPermission.setIncludeSelect(true);
		hibernateQueryUtilBypassPermission.setSelectDistinct(true);

		// Admin groups collected while applying the target user's permissions
		final Collection<AdministrativeGroup> targetAdminRoles = new HashSet<AdministrativeGroup>(128);
		final Collection<AdministrativeGroup> permissionRoles = new HashSet<AdministrativeGroup>(128);
		// A given role is added first, so it is among the roles passed to the permission steps.
		if (role != null)
		{
			permissionRoles.add(role);
		}

		// Add permissions to query
		applyTargetUserPermissions(org1.getId(), targetUser, targetAdminRoles, permissionRoles, hibernateQueryUtil, role, permission, loadForProxy);

		if (activeOnly)
		{
			hibernateQueryUtil.and("person.status ='" + Status.ACTIVE + "'");
			hibernateQueryUtilBypassPermission.and("person.status ='" + Status.ACTIVE + "'");
		}

		final boolean hasSupervisees = hasSupervisees(targetUser);

		Map<String, List<Long>> listMap = new HashMap<String, List<Long>>();

		// Exclude the given people, in lists small enough for an IN clause
		if (excludedPersonIds != null && excludedPersonIds.size() > 0)
		{
			// Exclusions are split into numbered IN lists of at most 1000 ids each. For example,
			// 2300 ids become exc0 (1000), exc1 (1000) and exc2 (300), and each one adds its own
			// "not in" clause to both queries.
			int maxInClauseSize = 1000;
			List<Long> idList = new ArrayList<Long>(maxInClauseSize);

			int count = 0;
			for (String excludedId : excludedPersonIds)
			{
				// Long.valueOf throws NumberFormatException for an id that is not numeric.
				idList.add(Long.valueOf(excludedId));

				if (idList.size() == maxInClauseSize)
				{
					this.addExcludedIdList(hibernateQueryUtil, idList, count, listMap);
					this.addExcludedIdList(hibernateQueryUtilBypassPermission, idList, count, listMap);

					count++;

					// Start a fresh list rather than clearing this one, because the full list is
					// now held in listMap under its parameter name and clearing it would empty
					// that bound parameter too.
					idList = new ArrayList<Long>(maxInClauseSize);
				}
			}

			// This adds the final, partial list. If the ids fill the last list exactly, this list
			// is empty, and addExcludedIdList adds nothing, so no empty IN list is produced.
			this.addExcludedIdList(hibernateQueryUtil, idList, count, listMap);
			this.addExcludedIdList(hibernateQueryUtilBypassPermission, idList, count, listMap);
		}

		// Get a count query based on the Hibernate Query
		final Query countQuery = hibernateQueryUtil.getCountQuery();
		final Query countQueryBypassPermission = hibernateQueryUtilBypassPermission.getCountQuery();
		// Add Parameter lists

		for (Map.Entry<String, List<Long>> entry : listMap.entrySet())
		{
			countQuery.setParameterList(entry.getKey(), entry.getValue().toArray());
			countQueryBypassPermission.setParameterList(entry.getKey(), entry.getValue().toArray());
		}
		// Apply predefined permissions to the count query
		applyTargetUserPermissionsToQuery(countQuery, targetUser, hasSupervisees, targetAdminRoles, permissionRoles, loadForProxy, hibernateQueryUtil);

		// Get the count
		final Long sizeBypassPermission = (Long) countQueryBypassPermission.uniqueResult();
		int size = 0;

		// When this check is false the page keeps a total of 0 and no persons, and its page
		// numbers are left unset.
		if (shouldExecuteQuery(targetUser, loadForProxy, targetAdminRoles, hasSupervisees))
		{
			size = ((Long) countQuery.uniqueResult()).intValue();

			// A page past the end is clamped to the total. For example, with 40 matches, page 3 of
			// size 25 starts at 40 and returns no rows.
			if (firstRecord > size)
			{
				firstRecord = size;
			}

			final List<String> columnsToOrder = new ArrayList<String>();

			if (comparator != null)
			{

				// The comparator is matched by exact class, so any other comparator class falls
				// back to last name then first name.
				if (comparator.getClass().equals(PersonImpl.getPersonTargetNameComparator().getClass()))
				{
					columnsToOrder.add("targetName");
				}
				else if (comparator.getClass().equals(PersonImpl.getPersonSiteComparator().getClass()))
				{
					columnsToOrder.add("currentSite.name");
				}
				else if (comparator.getClass().equals(PersonImpl.getPersonPreferredTimezoneComparator().getClass()))
				{
					columnsToOrder.add("preferredTimezone.timeZone.name");
				}
				else
				{
					// Use last name then first name as default ordering
					columnsToOrder.add("lastName");
					columnsToOrder.add("firstName");
				}

				// Only the label "REVERSE" sorts descending. A null or any other label sorts
				// ascending.
				final boolean order = !("REVERSE".equals(sortDirectionLabel));

				hibernateQueryUtil.orderBy(columnsToOrder, order, true);
			}

			// Get a query from this query util
			final Query query = hibernateQueryUtil.getQuery();


			for (Map.Entry<String, List<Long>> entry : listMap.entrySet())
			{
				query.setParameterList(entry.getKey(), entry.getValue().toArray());
			}
			// Add predefined permission-based restrictions, if any
			applyTargetUserPermissionsToQuery(query, targetUser, hasSupervisees, targetAdminRoles, permissionRoles, loadForProxy, hibernateQueryUtil);

			// A page size of zero or less sets no row limit and reports a single page.
			if (pageSize > 0)
			{
				query.setMaxResults(pageSize);
			}

			if (firstRecord > 0)
			{
				query.setFirstResult(firstRecord);
			}

			List<Person> persons = getPersons(query, pageSize);

			page.setPersons(persons);

			if (pageSize > 0)
			{
				// This rounds up. For example, 51 matches at 25 per page gives 2 full pages plus
				// 1, so 3 pages.
				int numberOfPages = size / pageSize;
				if ((size % pageSize) > 0)
				{
					numberOfPages++;
				}
				page.setNumberOfPages(numberOfPages);
			}
			else
			{
				page.setNumberOfPages(1);
			}
			// The next page number is not capped at the number of pages.
			page.setNextPageNumber(pageNumber + 1);
		}

		page.setTotal(size);
		page.setTotalBypassPermissionCheck(sizeBypassPermission);
		return (page);
	}

	/**
	 * Both query utils get the same parameter name for a given count, so one listMap entry feeds
	 * both queries. An empty list adds neither a clause nor a parameter.
	 */
	private void addExcludedIdList(HibernateQueryUtil hibernateQueryUtil, List<Long> idList, int count, Map<String, List<Long>> listMap)
	{
		if (!idList.isEmpty())
		{
			String paramName = "exc" + count;
			hibernateQueryUtil.addClause(" and id not in (:" + paramName + ") ", false);
			listMap.put(paramName, idList);
		}
	}

    /**
     * Returns true if we should execute query per user. False otherwise.
     * If a user doesn't belong to any access roles and has no supervisees, there is
     * nothing more to load for that user and the queries are skipped.
     */
    private boolean shouldExecuteQuery(Person targetUser, boolean loadForProxy,
                                       Collection<AdministrativeGroup> targetAdminRoles,
                                       boolean hasSupervisees)
    {
        // A null target user means no permission scoping, so the queries must always run.
        boolean targetUserNull = targetUser == null;
        boolean targetUserHasSpecialRole = !targetUserNull && (targetUser.isCompanyAdmin() ||
                                                               targetUser.isSuperAdmin() ||
                                                               targetUser.isSupportUser());
        // targetAdminRoles is only dereferenced for a non-null user, so the caller may pass it for
        // a null user without a null check.
        boolean targetHasAdminRolesOrSupervisedUsers = !targetUserNull && (!targetAdminRoles.isEmpty() || hasSupervisees);

        return targetUserNull ||                       // No target user.
               targetUserHasSpecialRole ||             // If the target user is a super/company/support admin, we need all users.
               targetHasAdminRolesOrSupervisedUsers || // If target user is not super/company/support admin, but has roles or supervisees (users to load), then run.
               loadForProxy;                           // true for proxy get.
    }

    /**
     * Retrieves the list of Person objects that are returned by the search query.
     */
    private List<Person> getPersons(Query query, int pageSize)
    {
        // pageSize only sets the initial capacity. The returned list holds every row the query
        // yields and can be changed by the caller.
        List<Person> persons = new ArrayList<>(pageSize);
        List<Person> results = HibernateCastUtil.list(query);
        persons.addAll(results);
        return persons;
    }

    /**
     * Adds the targetUser permission restrictions to the query being built.
     */
    @SuppressWarnings("unchecked")
    private void applyTargetUserPermissions(long orgId, Person targetUser, Collection<AdministrativeGroup> targetAdminRoles,
                                            Collection<AdministrativeGroup> permissionRoles,
                                            HibernateQueryUtil hibernateQueryUtil,
                                            DefaultAdministrativeGroupImpl role, String permission,
                                            boolean loadForProxy)
    {
        // targetAdminRoles and permissionRoles are filled here as outputs.
        // applyTargetUserPermissionsToQuery must later get the same collections and the same
        // hasSupervisees value. Otherwise the named parameters added here (targetUser,
        // targetRoles, permissionRoles) are not set, or are set but not present in the query.
        if (targetUser != null)
        {
            // Company, super and support admins are not restricted by administrative groups.
            if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() &&
                    !targetUser.isSupportUser() && !loadForProxy)
            {
                // The where clause on pg.permission.name drops rows with no grant, so the left
                // joins act like inner joins here.
                String hql = " select distinct pg.targetAdminGroup " +
                        "from com.mitebex.apex.model.Person person " +
                        "    left join person.administrativeGroups ag " +
                        "left join ag.permissionGrants pg " +
                        " where person = :targetUser " +
                        "and pg.permission.name in ( 'View Person'," +
                        "'Use Person'," +
                        "'Edit Person')";


                Query query = getSession().createQuery(hql).
                        setParameter("targetUser", targetUser);
                List<AdministrativeGroup> groups = HibernateCastUtil.list(query);

                // Collected groups are appended to whatever the caller already put in
                // targetAdminRoles.
                targetAdminRoles.addAll(groups);

                boolean hasSupervisees = hasSupervisees(targetUser);

                // If the user has neither groups nor supervisees, no restriction is added here.
                // shouldExecuteQuery is what skips the search in that case.
                if (!targetAdminRoles.isEmpty())
                {
                    // Get the persons whose admin roles are contained in
                    // this target user's admin roles.
                    if (hasSupervisees)
                    {
                        hibernateQueryUtil.and(" exists ( " +
                                " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
                                " where ag = any elements(person.administrativeGroups)" +
                                hibernateQueryUtil.buildInClause("and", "ag", "targetRoles", targetAdminRoles) +
                                " )" +
                                // Get the persons whom the target user supervises
                                " or " +
                                " exists ( from com.mitebex.apex.model.Person as p1 " +
                                " where p1 = :targetUser " +
                                " and exists (from p1.personsSupervised pn where pn.id = person.id) )");
                    }
                    else
                    {
                        // Get the persons whose admin roles are contained in
                        // this target user's admin roles.
                        hibernateQueryUtil.and(" exists ( " +
                                " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
                                " where ag = any elements(person.administrativeGroups) " +
                                hibernateQueryUtil.buildInClause("and", "ag", "targetRoles", targetAdminRoles) +
                                " )");
                    }

                }
                else if (hasSupervisees)
                {
                    // Get the persons whom the target user supervises
                    hibernateQueryUtil.and(" exists ( " +
                            "from com.mitebex.apex.model.Person as p1 " +
                            " where p1 = :targetUser " +
                            "and person in elements(p1.personsSupervised) )");
                }
            }

            // Without a role, or when the role is Super Admin and the target user is neither super admin
            // nor support user, exclude persons whose roles contain Super.
            if (role == null || (!targetUser.isSuperAdmin() && "Super Admin".equals(role.getName()) &&
                    !targetUser.isSupportUser()))
            {
                // A member of a group holding SUPER is hidden unless that same group also holds
                // COMPANY. Example: a group with roles {SUPER} hides its members, and a group with
                // {SUPER, COMPANY} does not.
                hibernateQueryUtil.and(" not exists ( " +
                        " select ag" +
                        " from DefaultAdministrativeGroupImpl ag" +
                        " inner join ag.roles as role " +
                        " where ag in elements(person.administrativeGroups)" +
                        " and role.name = 'SUPER' and " +
                        " ag not in ( " +
                        " select ag1" +
                        " from DefaultAdministrativeGroupImpl ag1" +
                        " inner join ag1.roles as role1 " +
                        " where role1.name = 'COMPANY'))");
            }

            // Restrict to persons in groups whose roles carry the given permission.
            if (permission != null)
            {
                // Only groups of orgId whose roles carry the permission count, so permission
                // groups from other organizations never widen the result.
                String groupByPermQuery = "select distinct ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
                        "left join ag.roles as role left join role.permissions as perm " +
                        "where ag.organization.id =:orgId " +
                        "and perm.name = :permission";

                Query query = getSession().createQuery(groupByPermQuery).
                        setParameter("permission", permission).
                        setParameter("orgId", orgId);

                permissionRoles.addAll(HibernateCastUtil.list(query));
            }
        }

        // Runs even for a null target user, using whatever the caller placed in permissionRoles.
        if (!permissionRoles.isEmpty())
        {
            hibernateQueryUtil.and(" exists ( " +
                    " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
                    " where ag = any elements(person.administrativeGroups)" +
                    hibernateQueryUtil.buildInClause("and", "ag", "permissionRoles", permissionRoles) +
                    ")");
        }
    }

    /**
     * Sets the query parameters for the restrictions added by applyTargetUserPermissions.
     */
    private void applyTargetUserPermissionsToQuery(Query query, Person targetUser, boolean hasSupervisees,
                                                   Collection<AdministrativeGroup> targetAdminRoles,
                                                   Collection<AdministrativeGroup> permissionRoles,
                                                   boolean loadForProxy, HibernateQueryUtil hibernateQueryUtil)
    {
        // This condition must stay in step with the one guarding the target-user restrictions, or
        // a named parameter will be bound that the query does not contain.
        if (targetUser != null && !targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() &&
                !targetUser.isSupportUser() && !loadForProxy)
        {
            if (hasSupervisees)
            {
                // Only set when hasSupervisees, because :targetUser appears in the HQL only on the
                // supervisee branches.
                query.setParameter("targetUser", targetUser);
            }
            if (!targetAdminRoles.isEmpty())
            {
                hibernateQueryUtil.setInClauseParameters(query, "targetRoles", targetAdminRoles);
            }
        }

        if (!permissionRoles.isEmpty())
        {
            hibernateQueryUtil.setInClauseParameters(query, "permissionRoles", permissionRoles);
        }
    }

    @Override
    public Person getPersonByTargetName(Organization org, String targetName)
    {
        // With a null org the name is matched in every organization. In that case a name shared by
        // two organizations makes uniqueResult throw, and that error comes out as
        // TelviRoDatabaseException.
        String query = org == null ?
                "from com.mitebex.apex.model.Person p where p.lowerTargetName = :lowerTargetName " :
                "from com.mitebex.apex.model.Person p " + "where p.lowerTargetName = :lowerTargetName " +
                        "  and p.organization = :organization ";

        Query q = getSession().createQuery(query);
        // The filter takes effect at execution, so enabling it after createQuery still applies. It
        // is disabled in finally so it does not carry over to later queries on the same session.
        getSession().enableFilter("ExcludeDeletedRecipients");
        // Names are compared in lower case. A null targetName throws NullPointerException here,
        // before the filter is removed.
        q.setParameter("lowerTargetName", targetName.toLowerCase());

        if (org != null)
        {
            q.setParameter("organization", org);
        }


        try
        {
            return (Person) q.uniqueResult();
        }
        catch (HibernateException ex)
        {
            throw new TelviRoDatabaseException(ex);
        }
        finally
        {
            getSession().disableFilter("ExcludeDeletedRecipients");
        }
    }

    /**
     * Looks up a Person by a WebLogin Id within the given organization.
     */
    @Override
    public Person getPersonByWebLoginId(Organization org, String webLogin)
    {
        // Login names are matched case-insensitively through the stored nameLower column.
        Query query = getSession().createQuery(
                "from com.mitebex.apex.model.Person p " +
                        " where p.webCredential.nameLower = :name " +
                        " and p.organization.id = :orgId ");

        getSession().enableFilter("ExcludeDeletedRecipients");

        query.setParameter("name", webLogin.toLowerCase());

        if (org != null)
        {
            query.setParameter("orgId", org.getId());
        }

        try
        {
            return (Person) query.uniqueResult();
        }
        catch (HibernateException ex)
        {
            throw new TelviRoDatabaseException(ex);
        }
        finally
        {
            getSession().disableFilter("ExcludeDeletedRecipients");
        }
    }

    /**
     * Checks if the given <code>targetName</code> exists for a given organization.
     * This check uses the targetName only and cannot be used to validate Devices.
     * <p>
     * Uses a fetch size of 1 to reduce the amount of rows returned.
     *
     * @return <code>true</code> if the targetName is found, <code>false</code> if not found.
     */
    @Override
    public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long personId)
    {
        // Null and empty names are rejected before any query is built.
        if (StringUtility.isEmptyString(targetName))
        {
            throw new TelviRoInvalidDataException(
                    getLogProxy().format(LogMessages.INVALID_TARGET_NAME));
        }

        // A filter is enabled here in order to ensure that this query will work whether deleted recipients have been pruned or not
        getSession().enableFilter("ExcludeDeletedRecipients");

        // The row for personId is excluded, so a person keeping its own name is not reported as a
        // clash. Rows with a deviceName are ignored, which is why devices cannot be checked with
        // this method.
        boolean targetNameExists = !getSession().
                createQuery("select 1 from com.mitebex.apex.model.Recipient r" +
                        " where r.lowerTargetName = LOWER(:targetName) " +
                        "  and r.organization.id = :orgId " +
                        "  and r.deviceName is NULL " +
                        "  and r.id != :id ").setParameter("targetName", targetName.toLowerCase()).
                setParameter("orgId", orgId).
                setParameter("id", personId).
                setFetchSize(1).
                setMaxResults(1).
                list().
                isEmpty();

        return targetNameExists;
    }

    public SubscriptionDAO getSubscriptionDAO()
    {
        return subscriptionDAO;
    }

    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO)
    {
        this.subscriptionDAO = subscriptionDAO;
    }

    public ScenarioDAO getScenarioDAO()
    {
        return scenarioDAO;
    }

    public void setScenarioDAO(ScenarioDAO scenarioDAO)
    {
        this.scenarioDAO = scenarioDAO;
    }

    @Override
    public Collection<Person> findPersonWithMatchingCustomField(String customFieldName, Organization org, String fieldValue, PredicateOperatorType operator)
    {
        // A like pattern is built from the operator name. Any name other than the four listed
        // makes the case return null, and then nothing matches. A % or _ inside fieldValue still
        // acts as a wildcard, even for MATCHES. The field name is also compared with like, without
        // case.
        Query query = getSession().createQuery(
                 "select p from com.mitebex.apex.model.Person p where p.organization = :org " +
                        "  and exists ( " +
                        "   select cv.id " +
                        "    from com.mitebex.apex.model.CustomValueImpl cv " +
                        "    where cv in elements(p.customValueMap) " +
                        "      and lower(cv.customField.name) like lower(:fieldName) " +
                        "      and lower(cv.value) like " +
                        "        (case when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%')) " +
                        "          when :operator = 'MATCHES' then lower(:fieldValue ) " +
                        "          when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue)) " +
                        "          when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%')) " +
                        "        end))");

        query.setParameter("org", org);
        query.setParameter("fieldName", customFieldName);
        query.setParameter("fieldValue", fieldValue);
        // A null operator throws NullPointerException here.
        query.setParameter("operator", operator.getName());

        return HibernateCastUtil.list(query);
    }

    @Override
    public Collection<Person> findPersonWithMatchingField(PersonFieldType fieldType, Organization org, String fieldValue, PredicateOperatorType operator)
    {
        String queryString;
        // Each branch differs only in the compared property. Paths such as p.currentSite.name are
        // implicit inner joins, so persons with no site, language or timezone never match.
        if (fieldType == PersonFieldType.FIRSTNAME) {
            queryString = "select p from com.mitebex.apex.model.Person p where p.organization = :org ";
            queryString += " and lower(p.firstName) ";
            queryString += " like (case    " +
                    " when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%'))    " +
                    " when :operator = 'MATCHES' then lower(:fieldValue)    " +
                    " when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue))    " +
                    " when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%'))    " +
                    " end)";
        }
        else if (fieldType == PersonFieldType.LASTNAME) {
            queryString = "select p from com.mitebex.apex.model.Person p where p.organization = :org ";
            queryString += "  and lower(p.lastName) ";
            queryString += " like (case    " +
                    " when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%'))    " +
                    " when :operator = 'MATCHES' then lower(:fieldValue)    " +
                    " when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue))    " +
                    " when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%'))    " +
                    " end)";
        }
        else if (fieldType == PersonFieldType.USERID) {
            queryString = "select p from com.mitebex.apex.model.Person p where p.organization = :org ";
            queryString += "  and p.lowerTargetName ";
            queryString += " like (case    " +
                    " when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%'))    " +
                    " when :operator = 'MATCHES' then lower(:fieldValue)    " +
                    " when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue))    " +
                    " when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%'))    " +
                    " end)";
        }
        else if (fieldType == PersonFieldType.LANGUAGE) {
            queryString = "select p from com.mitebex.apex.model.Person p where p.organization = :org ";
            queryString += "  and lower(p.preferredLanguage.language.name) ";
            queryString += " like (case    " +
                    " when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%'))    " +
                    " when :operator = 'MATCHES' then lower(:fieldValue)    " +
                    " when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue))    " +
                    " when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%'))    " +
                    " end)";
        }
        else if (fieldType == PersonFieldType.SITE) {
            queryString = "select p from com.mitebex.apex.model.Person p where p.organization = :org ";
            queryString += "  and lower(p.currentSite.name) ";
            queryString += " like (case    " +
                    " when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%'))    " +
                    " when :operator = 'MATCHES' then lower(:fieldValue)    " +
                    " when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue))    " +
                    " when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%'))    " +
                    " end)";
        }
        else if (fieldType == PersonFieldType.TIMEZONE) {
            queryString = "select p from com.mitebex.apex.model.Person p where p.organization = :org ";
            queryString += "  and lower(p.preferredTimezone.timeZone.name) ";
            queryString += " like (case    " +
                    " when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%'))    " +
                    " when :operator = 'MATCHES' then lower(:fieldValue)    " +
                    " when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue))    " +
                    " when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%'))    " +
                    " end)";
        }
        else {
            // Unsupported types end up here. A null fieldType reaches this branch and throws
            // NullPointerException from toString.
            throw new TelviRoInvalidDataException("Invalid Person Field Type:" + fieldType.toString());
        }

        Query query = getSession().createQuery(queryString);

        query.setParameter("org", org);
        query.setParameter("fieldValue", fieldValue);
        query.setParameter("operator", operator.getName());

        return HibernateCastUtil.list(query);
    }

    private LogProxy getLogProxy()
    {
        return this.logProxy;
    }

    @Override
    public int getActiveAdminCount(OrgRole orgRole, long personId)
    {
        // Active persons holding orgRole through any group, other than personId. A person whose
        // two groups both carry the role yields one row per group.
        Query query = getSession().createQuery(
                "select count(p) from com.mitebex.apex.model.Person p , " +
                "  com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag" +
                " where ag in elements(p.administrativeGroups) " +
                "  and :role in elements(ag.roles) " +
                "  and p.id != :personId " +
                "  and p.status = :status ");

        query.setParameter("role", orgRole);
        query.setParameter("personId", personId);
        query.setParameter("status", Status.ACTIVE);

        return ((Long) query.uniqueResult()).intValue();
    }

    /**
     * Returns true if the provided role is assigned to a person who is not a member of any other role.
     *
     * @param roleId ID of role to check for
     * @param orgId  ID of Organization to limit search to
     * @return true if a person exists in the organization who is not a member of any role other than the provided one.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean usedBySingleRoleUser(long roleId, long orgId)
    {
        // The inner having count(p1) = 1 keeps only persons with exactly one group. Example: a
        // person whose groups are {roleId} is counted, and one with {roleId, other} gives 2 and is
        // not.
        Query query = getSession().createQuery(
                "select count(p) from PersonImpl p " +
                "  join p.administrativeGroups ag" +
                " where p.organization.id = :orgId " +
                "  and ag.id = :roleId " +
                "  and exists (" +
                "     select p1" +
                "     from PersonImpl p1" +
                "       join p1.administrativeGroups ag1" +
                "     where p1 = p" +
                "     group by p1" +
                "     having count(p1) = 1 " +
                " ) ");
        query.setParameter("roleId", roleId);
        query.setParameter("orgId", orgId);

        Long result = (Long) query.uniqueResult();

        // count always returns a row, but null is still treated as false.
        return (result != null && result >= 1);
    }

    /**
     * Checks if the given targetPerson exists for the given criteria and custom field criteria.
     * The single object should be equal to the given targetPerson. In this case the object size
     * retrieved in the result set should be exactly 1.
     *
     * @return <code>true</code> if the given targetPerson exists in the result set.
     *         <code>false</code> if the given targetPerson is not found.
     */
    @Override
    public boolean containsUserInSearch(Person targetPerson, Organization organization,
                                         SearchCriteria criteria, SearchCriteria customFieldCriteria)
    {
        HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(organization, criteria, null, customFieldCriteria);

        // Distinct keeps the target person from being counted once per joined row, so a match
        // gives exactly 1.
        hibernateQueryUtil.setIncludeSelect(true);
        // Using distinct to ensure that one and only one object is retrieved.
        hibernateQueryUtil.setSelectDistinct(true);
        // Only an active target person can be found.
        hibernateQueryUtil.and("person.status ='" + Status.ACTIVE + "'");
        hibernateQueryUtil.and("person.id = " + targetPerson.getId());

        Query countQuery = hibernateQueryUtil.getCountQuery();

        Integer size = ((Long) countQuery.uniqueResult()).intValue();

        return size == 1;
    }

    /**
     * Counts the persons in an administrative group that holds both
     * the SUPER and the COMPANY role.
     */
    @Override
    public int getNumberOfMergedAccountUsers()
    {
        // Both in clauses test the same group, so a group must hold SUPER and COMPANY itself. A
        // person in two such groups is counted once per group.
        Query query = getSession().createQuery(
                "select count(person) from com.mitebex.apex.model.Person person " +
                "  inner join person.administrativeGroups as ag " +
                "where ag in (" +
                "    select ag1" +
                "     from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1" +
                "       inner join ag1.roles as role1" +
                "     where role1.name = :role1)" +
                "   and ag in (" +
                "    select ag1" +
                "     from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1" +
                "       inner join ag1.roles as role1" +
                "     where role1.name = :role2)");

        query.setParameter("role1", "SUPER");
        query.setParameter("role2", "COMPANY");

        return ((Long) query.uniqueResult()).intValue();
    }

    @Override
    public int getActivePersonCountByOrg(Organization org)
    {
        // Native SQL bypasses the session, so pending changes are flushed first to be included in
        // the count.
        getSession().flush();
        // Persons who hold SUPER or COMPANY through a role of their own organization are left out
        // of the count.
        NativeQuery query = getSession().createNativeQuery("SELECT count(*)  as personCount " +
                "FROM recipients " +
                "WHERE NOT exists " +
                "   ( " +
                "      SELECT 1 FROM persons_func " +
                "           INNER JOIN role ON persons_func.func_id = role.role_id " +
                "           INNER JOIN role_func ON role.role_id = role_func.role_id " +
                "           INNER JOIN org_func ON (role_func.org_func_id = org_func.org_func_id AND org_func.org_id = role.org_id) " +
                "       WHERE recipients.recipient_id = persons_func.person_id " +
                "       AND recipients.org_id = role.org_id " +
                "       AND (org_func.name = 'SUPER' OR org_func.name = 'COMPANY') " +
                "   ) AND recipients.org_id = :org_id AND recipients.recipient_cat = 'PERSON' AND recipients.deleted_id = -1");

        query.setParameter("org_id", org.getId());
        query.addScalar("personCount", StandardBasicTypes.LONG);
        int orgCount = ((Long) query.uniqueResult()).intValue();

        return orgCount;
    }

    @Override
    public Map<Long, Long> getActivePersonCounts()
    {
        // Flushed so that pending session changes are visible to the native query.
        getSession().flush();
        NativeQuery query = getSession().createNativeQuery("SELECT org_id, count(recipient_id)  as personCount " +
                "FROM recipients " +
                "WHERE NOT exists " +
                "   ( " +
                "      SELECT 1 FROM persons_func " +
                "           INNER JOIN role ON persons_func.func_id = role.role_id " +
                "           INNER JOIN role_func ON role.role_id = role_func.role_id " +
                "           INNER JOIN org_func ON (role_func.org_func_id = org_func.org_func_id AND org_func.org_id = role.org_id) " +
                "       WHERE recipients.recipient_id = persons_func.person_id " +
                "       AND recipients.org_id = role.org_id " +
                "       AND (org_func.name = 'SUPER' OR org_func.name = 'COMPANY') " +
                "   ) AND recipients.recipient_cat = 'PERSON' AND recipients.deleted_id = -1 GROUP BY org_id");

        // A missing organization means it has no qualifying persons, not zero in the map.
        List<Object[]> rows = HibernateCastUtil.list(query);
        Map<Long, Long> counts = new HashMap<>();
        for(Object[] row: rows)
        {
            // The casts assume the driver returns both columns as BigInteger. Any other numeric
            // type throws ClassCastException.
            Long orgId = ((BigInteger)row[0]).longValue();
            Long count = ((BigInteger)row[1]).longValue();

            counts.put(orgId, count);
        }

        return counts;
    }

    private int getSuperAdminCount()
    {
        // ConcurrentHashMap rejects null keys, so a session without a tenant is stored under the
        // empty string.
        String tenant = getSession().getTenantIdentifier();
        if(tenant == null) tenant = "";

        // The first count computed for a tenant is kept and returned on later calls, even if the
        // data changes. The lambda runs its query on the session of the first caller.
        return superAdminCount.computeIfAbsent(tenant, s ->
        {
            NativeQuery query = getSession().createNativeQuery("SELECT count(*) as personCount \n" +
                    "FROM recipients \n" +
                    "WHERE EXISTS(\n" +
                    "    SELECT 1 \n" +
                    "    FROM persons_func \n" +
                    "     INNER JOIN role ON persons_func.func_id = role.role_id \n" +
                    "     INNER JOIN role_func ON role.role_id = role_func.role_id \n" +
                    "     INNER JOIN org_func ON (role_func.org_func_id = org_func.org_func_id AND org_func.org_id = role.org_id) \n" +
                    "     WHERE recipients.recipient_id = persons_func.person_id \n" +
                    "         AND recipients.org_id = role.org_id \n" +
                    "         AND org_func.name = :role \n" +
                    "     ) \n" +
                    "     AND recipients.org_id = 1 \n" +
                    "     AND recipients.recipient_cat = 'PERSON' \n" +
                    "     AND recipients.deleted_id = -1;");

            query.setParameter("role", "SUPER");
            query.addScalar("personCount", StandardBasicTypes.LONG);
            int orgCount = ((Long) query.uniqueResult()).intValue();

            return orgCount;
        });
    }

    @Override
    public Person getPersonByTargetNameInOrg(String targetName, long orgId) {
        Session s = getSession();
        //This is case insensitive search
        Query q = s.createQuery("from com.mitebex.apex.model.Person p "
                                + "where p.lowerTargetName = :lowerTargetName "
                                + "  and p.organization.id = :orgId ");
        // The filter is applied when the query runs, so turning it on after createQuery still
        // hides deleted recipients. The finally block turns it off again so later queries on this
        // session can see deleted rows.
        s.enableFilter("ExcludeDeletedRecipients");
        // A null targetName throws a NullPointerException here.
        q.setParameter("lowerTargetName", targetName.toLowerCase());
        q.setParameter("orgId", orgId);

        try {
            // If more than one person matches, uniqueResult throws a HibernateException, which is
            // rethrown here as TelviRoDatabaseException.
            return (Person)q.uniqueResult();
        } catch (HibernateException ex) {
            throw new TelviRoDatabaseException(ex);
        }
        finally {
            s.disableFilter("ExcludeDeletedRecipients");
        }
	}

    /**
     * Matching is exact on targetName. This method does not turn on ExcludeDeletedRecipients
     * itself.
     */
    @Override
    public Person getPersonByTargetNameInOrgCS(String targetName, long orgId) {
        // case sensitive search
        return (Person) findFirstBy("from com.mitebex.apex.model.Person p where p.targetName = :name "
                + "  and p.organization.id = :orgId ", "name",
                targetName, "orgId", orgId);
    }

	/**
	 * The sudo user is looked up in orgId and the target user in targetOrgId. A missing sudo user
	 * and a missing target user give the same message and result. On success, the target user is
	 * recorded as the authenticated person.
	 */
	@Override
	public Authentication authenticateSudoLogin(String sudoUsername, String targetUsername, long orgId,
            long targetOrgId) {

        Authentication auth = new AuthenticationImpl();
        auth.setAttemptedUsername(targetUsername);
        auth.setSudoUsername(sudoUsername);

        Person sudoUser = getPersonByTargetNameInOrg(sudoUsername, orgId);
        if (sudoUser == null) {
            auth.setAuthenticationMessage("Username not present in the system.");
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            return auth;
        }

        Person targetUser = getPersonByTargetNameInOrg(targetUsername, targetOrgId);
        if (targetUser == null) {
            auth.setAuthenticationMessage("Username not present in the system.");
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            return auth;
        }

        auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
        auth.setAuthenticatedPersonId(targetUser.getId());
        auth.setAuthenticatedPerson(targetUser);
        return auth;
    }

	@Override
	public List<Person> getAllPersons() {
        // ExcludeDeletedRecipients is not turned on here.
        Query query = getSession().createQuery("from com.mitebex.apex.model.Person p ");
        return HibernateCastUtil.list(query);
    }

	@Override
	public long purgeDeletedPersons(long retentionPeriod) {
        // The cutoff is the current GMT time minus retentionPeriod in milliseconds. For example,
        // 86,400,000 puts the cutoff one day back.
        Date date = new Date(DateUtil.getInstance().getGMTDate().getTime() - retentionPeriod);
		
		// The purge runs in a fixed order: rows that point at a person go first, then PERSONS,
		// then RECIPIENTS. Each subquery picks PERSON recipients that are marked deleted
		// (DELETED_ID != -1), were last updated on or before the cutoff, and have no live PERSONS
		// row.
		NativeQuery query = getSession().createNativeQuery("DELETE FROM PERSON_FAVORITES WHERE PERSON_ID IN (" +
		                "SELECT R.RECIPIENT_ID " +
		                "FROM RECIPIENTS R " +
		                "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1) " +
		                "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND " +
		                "r.WHEN_UPDATED <= :date )");
		query.setParameter("date", date);
		query.executeUpdate();
		
		query = getSession().createNativeQuery("DELETE FROM PERSON_SUPS WHERE SUP_ID IN (" +
                "SELECT R.RECIPIENT_ID " +
                "FROM RECIPIENTS R " +
                "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1) " +
                "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND " +
                "r.WHEN_UPDATED <= :date )");
		query.setParameter("date", date);
		query.executeUpdate();
		
		query = getSession().createNativeQuery("DELETE FROM TMP_RPMT WHERE TMPER_ID IN (" +
                "SELECT R.RECIPIENT_ID " +
                "FROM RECIPIENTS R " +
                "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1) " +
                "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND " +
                "r.WHEN_UPDATED <= :date )");
        query.setParameter("date", date);
		
		// A deleted person's PERSONS row goes only if nothing in the joined message, scenario,
		// form, response-stat, notification or SNS tables still refers to it, so a person with any
		// such history is kept.
		query = getSession().createNativeQuery("DELETE FROM PERSONS WHERE PERSON_ID IN (" +
                "SELECT r.RECIPIENT_ID " +
                "FROM RECIPIENTS r " +
                " LEFT JOIN CONTACT_SESSIONS ON (r.recipient_id = CONTACT_SESSIONS.PERSON_ID) " +
                " LEFT JOIN DVC ON (r.recipient_id = DVC.PERSON_ID) " +
                " LEFT JOIN ENH_MSG_MONITORS ON (r.recipient_id = ENH_MSG_MONITORS.PERSON_ID) " +
                " LEFT JOIN ENH_MSG_RECIPIENTS ON (r.recipient_id = ENH_MSG_RECIPIENTS.RECIPIENT_ID) " +
                " LEFT JOIN ENH_MSGS EM1 ON (r.recipient_id = EM1.HALTER_ID) " +
                " LEFT JOIN ENH_MSGS EM2 ON (r.recipient_id = EM2.LAUNCHER_ID) " +
                " LEFT JOIN EV_RECIPIENT_SO ON (r.recipient_id = EV_RECIPIENT_SO.RECIPIENT_ID) " +
                " LEFT JOIN EVS_TML ON (r.recipient_id = EVS_TML.OWNER) " +
                " LEFT JOIN FAST_ACCESS_SCENS ON (r.recipient_id = FAST_ACCESS_SCENS.PERSON_ID) " +
                " LEFT JOIN FORM_PERMS ON (r.recipient_id = FORM_PERMS.PERSON_ID) " +
                " LEFT JOIN RECIP_RESP_STATS ON (r.recipient_id = RECIP_RESP_STATS.RECIP_ID) " +
                " LEFT JOIN RECIPIENT_NTFN ON (r.recipient_id = RECIPIENT_NTFN.RECIPIENT_ID) " +
                " LEFT JOIN SNS ON (r.recipient_id = SNS.LAST_UPDATE_RECIPIENT_ID) " +
                " LEFT JOIN SNS_RECIPIENTS ON (r.recipient_id = SNS_RECIPIENTS.RECIPIENT_ID)" +
                " WHERE r.DELETED_ID != -1 AND r.RECIPIENT_CAT = 'PERSON' AND r.WHEN_UPDATED <= :date " +
                "    AND ENH_MSG_MONITORS.PERSON_ID IS NULL " +
                "    AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL " +
                "    AND EM1.HALTER_ID IS NULL AND EM2.LAUNCHER_ID IS NULL " +
                "    AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL AND EVS_TML.OWNER IS NULL " +
                "    AND FAST_ACCESS_SCENS.PERSON_ID IS NULL AND FORM_PERMS.PERSON_ID IS NULL " +
                "    AND RECIP_RESP_STATS.RECIP_ID IS NULL " +
                "    AND RECIPIENT_NTFN.RECIPIENT_ID is null " +
                "    AND SNS.LAST_UPDATE_RECIPIENT_ID IS NULL " +
                "    AND SNS_RECIPIENTS.RECIPIENT_ID IS NULL)");
        query.setParameter("date", date);
		// Only this count is returned, so favorites, supervisor links and RECIPIENTS rows removed
		// here are not included in the result.
		int updateResult = query.executeUpdate();
		
		// This has no date or deleted-flag condition: every PERSON recipient without a PERSONS row
		// is removed, including those orphaned by the step above.
		query = getSession().createNativeQuery("DELETE FROM RECIPIENTS WHERE recipient_id IN (" +
                "SELECT R.RECIPIENT_ID " +
                "FROM RECIPIENTS R " +
                "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID) " +
                " WHERE RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL)");
		query.executeUpdate();
		
		return updateResult;
    }

	@Override
	public List<String> getPersonTargetNamesBySiteIds(List<Long> siteIds) {
        // Build query to get active person by site id list.
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        queryUtil.setHibernateSession(getSession());
        // Only non-deleted persons at ACTIVE sites are counted, and each name appears once.
        String queryStr = "select distinct p.targetName from com.mitebex.apex.model.Person p " + " where p.currentSite.status = :status and p.deletedId = -1 " +
            queryUtil.buildInClause("and", "p.currentSite.id", "ids", siteIds);
        queryUtil.setQueryString(queryStr);
        Query query = queryUtil.getQuery();
        query.setParameter("status", SiteStatus.ACTIVE);
        queryUtil.setInClauseParameters(query, "ids", siteIds);
        return HibernateCastUtil.list(query);
    }

	@Override
	public Map<Long, Long> getPersonCountBySiteIds(List<Long> siteIds) {
        // Build query to get count of active person by site id list.
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        queryUtil.setHibernateSession(getSession());
        String queryStr = "select p.currentSite.id, count(p) from com.mitebex.apex.model.Person p " +
            " where p.currentSite.status = :status and p.deletedId = -1 " +
            queryUtil.buildInClause("and", "p.currentSite.id", "ids", siteIds) 
            + " group by p.currentSite.id";
        queryUtil.setQueryString(queryStr);
        Query query = queryUtil.getQuery();
        query.setParameter("status", SiteStatus.ACTIVE);
        queryUtil.setInClauseParameters(query, "ids", siteIds);
        List<Object[]> results = HibernateCastUtil.list(query);
        
        // Sites with no matching persons do not appear in the map, so callers get null for them
        // rather than 0.
        Map<Long, Long> siteIdPersonCountMap = new HashMap<Long, Long>();
        if(results != null) {
            for(Object[] siteCountArr : results) {
                // HQL count returns Long, so both casts hold for this select.
                Long siteId = (Long) siteCountArr[0];
                Long personCount = (Long) siteCountArr[1];
                siteIdPersonCountMap.put(siteId, personCount);
            }
        }
        return siteIdPersonCountMap;
    }

    /**
     * @return the messagePanelRecipientDAO
     */
    public MessagePanelRecipientDAO getMessagePanelRecipientDAO() {
        return messagePanelRecipientDAO;
    }

    /**
     * @param messagePanelRecipientDAO the messagePanelRecipientDAO to set
     */
    public void setMessagePanelRecipientDAO(MessagePanelRecipientDAO messagePanelRecipientDAO) {
        this.messagePanelRecipientDAO = messagePanelRecipientDAO;
    }

    /**
     * @return the rebScenarioDAO
     */
    public RebScenarioDAO getRebScenarioDAO() {
        return rebScenarioDAO;
    }

    /**
     * @param rebScenarioDAO the rebScenarioDAO to set
     */
    public void setRebScenarioDAO(RebScenarioDAO rebScenarioDAO) {
        this.rebScenarioDAO = rebScenarioDAO;
    }

	/**
	 * Both collections are fetched in the same query. The deleted-recipient filter is turned off
	 * again in finally, even when the lookup fails.
	 */
	@Override
	public Person getPersonByTargetNameInOrgForWebAuthentication(long orgId, String targetName) {
        Query q = getSession().createQuery("from com.mitebex.apex.model.Person p " +
                                           " left join fetch p.proxyUsers ppu " +
                                           " left join fetch p.mappedUsers pmu " +
                                           " where p.lowerTargetName = :lowerTargetName " +
                                           " and p.organization.id = :orgId");
        q.setParameter("orgId", orgId);
        q.setParameter("lowerTargetName", targetName.toLowerCase());
        getSession().enableFilter("ExcludeDeletedRecipients");
        try {
            return (Person) q.uniqueResult();
        } catch (HibernateException ex) {
            throw new TelviRoDatabaseException(ex);
        } finally {
            getSession().disableFilter("ExcludeDeletedRecipients");
        }
    }

	@Override
	public void savePlaceSetting(long personId, String place, String setting, String value) {
        // Ids that are zero or negative are ignored without any error, and so are place and
        // setting pairs with no known definition.
        if (personId <= 0) {
            return;
        }
        
        if (PlaceSettingsUtil.getPlaceSettingEnumConstant(place, setting) == null) {
            //Return w/o saving the setting because definition to the place and setting doesn't exist
            return;
        }

        // This load can itself rewrite or delete stored rows, so the setting is applied to the
        // sanitized copy.
        Map<String, PersonPlaceSettings> personPlaceSettingMap = getPlaceSettings(personId);

        // Get existing person place setting
        PersonPlaceSettings personPlaceSettings = personPlaceSettingMap.get(place);
        if (personPlaceSettings == null) {
            personPlaceSettings = new PersonPlaceSettings();
            personPlaceSettings.setPersonId(personId);
            personPlaceSettings.setPlace(place);
        }
        // A null or empty value removes the setting instead of storing a blank.
        if (value != null && !value.isEmpty()) {
            personPlaceSettings.addSetting(setting, value);
        } else {
            //Remove place setting
            personPlaceSettings.getSettings().remove(setting);
        }

        getSession().saveOrUpdate(personPlaceSettings);
    }

    @Override
    public void savePlaceSetting(PersonPlaceSettings personPlaceSettings) {
        if (personPlaceSettings == null) {
            return;
        }
        
        // The sanitized result is what gets stored, not the object passed in.
        PersonPlaceSettings sanitizedPersonPlaceSettings = PlaceSettingsUtil.sanitizePersonPlaceSetting(personPlaceSettings);
        getSession().saveOrUpdate(sanitizedPersonPlaceSettings);
    }

    @Override
    public void removePlaceSetting(PersonPlaceSettings personPlaceSettings) {
        getSession().delete(personPlaceSettings);
    }

    @Override
    public void removePlaceSettingByPerson(long personId) {
        Query query = getSession().createQuery("delete from PersonPlaceSettings pps where pps.personId = :personId");
        query.setParameter("personId", personId);
        query.executeUpdate();
    }

	/**
	 * Loading has side effects. A row that loses entries when sanitized is saved back in its
	 * reduced form, and a row that fails sanitizing is deleted and left out of the map. The map is
	 * keyed by place, so if two rows share a place the later one wins.
	 */
	@Override
	public Map<String, PersonPlaceSettings> getPlaceSettings(long personId) {

        Query query = getSession().createQuery("select pps from com.mitebex.apex.model.PersonPlaceSettings pps where pps.personId = :personId");
        query.setParameter("personId", personId);
        List<PersonPlaceSettings> placeSettings;
        try {
            placeSettings = HibernateCastUtil.list(query);
        } catch (HibernateException ex) {
            throw new TelviRoDatabaseException(ex);
        }

        final Map<String, PersonPlaceSettings> personPlaceSettingsMap = new HashMap<String, PersonPlaceSettings>();

        for (PersonPlaceSettings place : placeSettings) {
            PersonPlaceSettings sanitizedPersonPlaceSettings;
            try {
                sanitizedPersonPlaceSettings = PlaceSettingsUtil.sanitizePersonPlaceSetting(place);
                if (place.getSettings().size() != sanitizedPersonPlaceSettings.getSettings().size()) {
                    savePlaceSetting(sanitizedPersonPlaceSettings);
                }
            }
            catch (TelviRoInvalidDataException e) {
                //Remove invalid place setting
                removePlaceSetting(place);
                continue;
            }
            personPlaceSettingsMap.put(place.getPlace(), sanitizedPersonPlaceSettings);
        }

        return personPlaceSettingsMap;
    }

	@Override
	public Integer countNumberOfPersons(long recipientId) {

        // Using recipientId in Array[]. This API can accept a recipientId array as parameter
        // But here we don't want to show a list of members for each team. 
        // We only need to the overall number of members in each list team. 
        NativeQuery query = getSession().createNativeQuery("SELECT  COUNT(DISTINCT recipient_id) as total " + "FROM retrieve_members(:recipientId) " + "WHERE recipient_cat = 'PERSON' AND person_deleted IS NOT TRUE");

        List<Long> ids = new ArrayList<Long>();
        ids.add(recipientId);

        query.setParameter("recipientId", ids);
        // COUNT always returns one row. Reading it through Number works whatever numeric type the
        // driver returns.
        return ((Number)query.uniqueResult()).intValue();
    }

	@Override
	public List<Long> getPersonIdsForRecipient(long recipientId) {

        List<Long> personIdList = new ArrayList<Long>();

        NativeQuery query = getSession().createNativeQuery("SELECT count(*) FROM recipients WHERE recipient_id=:recipientId AND recipient_cat='PERSON' AND deleted_id=-1");
        query.setParameter("recipientId", recipientId);
        int count = ((Number)query.uniqueResult()).intValue();

        // A live PERSON id is returned on its own without expanding it. A deleted person or an
        // unknown id goes on to member expansion instead.
        if (count != 0) { // if it is a person, then just return that one person ID
            personIdList.add(recipientId);
            return personIdList;
        }

        query = getSession().createNativeQuery("SELECT  DISTINCT recipient_id " + "FROM retrieve_members(:recipientId) " + "WHERE recipient_cat = 'PERSON' AND person_deleted IS NOT TRUE");

        List<Long> ids = new ArrayList<Long>();
        ids.add(recipientId);

        query.setParameter("recipientId", ids);

        // read each id through Number, whatever its concrete numeric type
        List<?> result = query.list();
        for (Object obj : result) {
            Number numVal = (Number)obj;
            personIdList.add(numVal.longValue());
        }

        return personIdList;
    }

	@Override
	public boolean containsRecipientName(long parentRecipientId, String recipientName) {

        boolean contain = false;
        // A non-positive id or an empty name returns false without running a query.
        if (parentRecipientId > 0 && !ValidationHelper.isEmpty(recipientName)) {
            NativeQuery query = getSession().createNativeQuery("select count(distinct recipient_id) as total "
                    + "FROM retrieve_members(:parentRecipientId) " + "WHERE name = :recipientName AND person_deleted IS NOT TRUE");

            // retrieve_members takes an array of ids, so the single id is passed as a list
            List<Long> ids = new ArrayList<Long>();
            ids.add(parentRecipientId);

            query.setParameter("parentRecipientId", ids);
            query.setParameter("recipientName", recipientName);

            int result = ((Number)query.uniqueResult()).intValue();
            contain = result > 0? true : false;
        }

        return contain;
    }

	@Override
	public boolean containsRecipientId(List<Long> parentRecipientIds, Long recipientId) {

        boolean contain = false;
        // A null or empty parent list, or a null recipient id, returns false without running a
        // query.
        if (parentRecipientIds != null && !parentRecipientIds.isEmpty() && recipientId != null) {
            NativeQuery query = getSession().createNativeQuery("select count(distinct recipient_id) as total "
                    + "FROM retrieve_members(:parentRecipientIds) " + "WHERE recipient_id = :recipientId AND person_deleted IS NOT TRUE");

            query.setParameter("parentRecipientIds", parentRecipientIds);
            query.setParameter("recipientId", recipientId);

            int result = ((Number)query.uniqueResult()).intValue();
            contain = result > 0? true : false;
        }

        return contain;
    }

	@Override
	public Collection<GroupableRecipient> getActivePersonsInDynamicTeam(long dynamicTeamId)
			throws TelviRoUnsupportedDatabaseException {
		
        // The NULL arguments are cast so the database can pick the function signature. Ids come
        // back as BigInteger.
        NativeQuery query = getSession().createNativeQuery("SELECT recipient_id FROM retrieve_dynamic_team(CAST(:id AS BIGINT), CAST(NULL AS BIGINT[]), CAST(NULL AS TEXT))");
        query.setParameter("id", dynamicTeamId);

        List<BigInteger> ids = HibernateCastUtil.list(query);

        Collection<GroupableRecipient> persons = new java.util.ArrayList<GroupableRecipient>();
        List<String> buffer = new java.util.ArrayList<String>();

        // load the persons in batches of 1000 ids
        for (BigInteger id: ids) {
           buffer.add(Long.toString(id.longValue()));
           // Persons are loaded in calls of at most 1000 ids. For example, 2,500 ids give calls of
           // 1000, 1000 and 500.
           if (buffer.size() >= 1000) {
               persons.addAll(getPersons(buffer));
               buffer = new java.util.ArrayList<String>();
           }
        }
        // This loads the last partial batch. An empty id list makes no getPersons call and returns
        // an empty collection.
        if (buffer.size() > 0) {
            persons.addAll(getPersons(buffer));
        }

        return persons;
    }

	@Override
	public List<String> getSubscriptionNamesByOwnerId(Long personId) {
        // Only subscriptions that are not deleted (deleted_id = -1) are listed.
        Query query = getSession().createNativeQuery("select sb.name from subs sb where sb.owner_id = :personId and sb.deleted_id = -1");
        query.setParameter("personId", personId); 

        return HibernateCastUtil.list(query);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<Long, Map<String, List<String>>> getSubscriptionNamesByOwnerIds(Collection<Long> personIds) {
        Map<Long, Map<String, List<String>>> subscriptionNamesByOwnerIds = new HashMap<>();
        // A null or empty id collection returns an empty map without querying.
        if (personIds != null && !personIds.isEmpty()) {
            HibernateQueryUtil queryUtil = new HibernateQueryUtil();
            // Rows are sorted so each person's subscription list is built in case-insensitive name
            // order. The outer HashMap does not keep person order.
            String queryString = "select pr.person_id, concat(concat(pr.first_name, ' '), pr.last_name) as person_name, sb.name" +
                    " from subs sb" +
                    " join persons pr on sb.owner_id = pr.person_id" +
                    " where sb.deleted_id = -1$PLACE_HOLDER_IN_PERSON_IDS$" +
                    " order by lower(pr.first_name), lower(pr.last_name), lower(sb.name)";
            // The clause built here and the parameters set below must use the same base name,
            // "personIds".
            queryString = queryString.replace("$PLACE_HOLDER_IN_PERSON_IDS$",
                    queryUtil.buildInClause("and", "sb.owner_id", "personIds", personIds));
            NativeQuery query = getSession().createNativeQuery(queryString);
            queryUtil.setInClauseParameters(query, "personIds", personIds);
            List<Object[]> queryResults = HibernateCastUtil.list(query);
            for (Object[] row : queryResults) {
                Long personId = ((Number) row[0]).longValue();
                String personName = (String) row[1];
                String subscriptionName = (String) row[2];

                if (subscriptionNamesByOwnerIds.containsKey(personId)) {
                    Map<String, List<String>> subscriptionOwnerNames = subscriptionNamesByOwnerIds.get(personId);
                    // The name comes from the same persons row as the id, so an existing id entry
                    // always already holds this name key.
                    subscriptionOwnerNames.get(personName).add(subscriptionName);
                } else {
                    List<String> subscriptionNames = new ArrayList<>();
                    Map<String, List<String>> subscriptionOwnerNames = new HashMap<>();
                    subscriptionNames.add(subscriptionName);
                    subscriptionOwnerNames.put(personName, subscriptionNames);
                    subscriptionNamesByOwnerIds.put(personId, subscriptionOwnerNames);
                }
            }
        }
        return subscriptionNamesByOwnerIds;
    }

    @Override
    public boolean isSupervisor(long supervisorId, long personId) {
        // A person is never treated as their own supervisor, and no query is run in that case.
        if(supervisorId == personId) {
            return false;
        }

        String sql = "select count(1) from person_sups where person_id = :personId and sup_id = :supervisorId";

        NativeQuery query = getSession().createNativeQuery(sql);
        query.setParameter("personId", personId);
        query.setParameter("supervisorId", supervisorId);
        // The cast expects the driver to return count(1) as BigInteger.
        BigInteger count = (BigInteger) query.uniqueResult();

        return count.intValue() > 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getUndeletableSubscriptionNamesByOwnerId(Long personId) {
        // Finds subscriptions owned by the person that have a recipient other than the person or
        // one of their devices. Grouping by name returns each such name once.
        Query query = getSession().createNativeQuery(
                "select sb.name from subs sb join sub_recipients sr on sr.sub_id = sb.sub_id " +
                    "join recipients r on r.recipient_id = sr.recipient_id " +
                    "left outer join dvc d on sr.recipient_id = d.dvc_id " +
                    "where sb.owner_id = :personId and r.recipient_id != :personId and " +
                    "(d.person_id is null or d.person_id != :personId) " +
                    "and sb.deleted_id = -1 group by sb.name having count(*) >= 1"
        );

        query.setParameter("personId", personId);
        return HibernateCastUtil.list(query);
    }

    @Override
    public boolean isLastSupervisor(Person person) {
        // Counts non-deleted groups the person supervises where no other non-deleted supervisor
        // exists. Any such group makes the person the last supervisor.
        final String sql = "select count(s.grp_id) as count \n"
                + "from grp_sups s\n"
                + "      inner join recipients g on g.recipient_id = s.grp_id and g.deleted_id = -1 \n"
                + "where s.person_id = :id \n"
                + "  and not exists ( \n"
                + "    select * \n"
                + "    from grp_sups other_sup\n"
                + "      inner join recipients r on r.recipient_id = other_sup.person_id and r.deleted_id = -1 \n"
                + "    where other_sup.grp_id = s.grp_id and other_sup.person_id != s.person_id \n"
                + ")";
        NativeQuery query = getSession().createNativeQuery(sql);
        query.setParameter("id", person.getId());
        // Fixes the result type to Long whatever numeric type the driver returns for count.
        query.addScalar("count", StandardBasicTypes.LONG);
        final Long count = (Long) query.uniqueResult();
        return count > 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getGroupNamesWhereOnlySupervisorIs(Person person) {
        // Keeps group names where the person is a supervisor and the name has exactly one
        // supervisor row.
        String sql = "SELECT gr.target_name\n"
                        + " FROM grp_sups s\n"
                        + " JOIN recipients gr ON s.grp_id = gr.recipient_id\n"
                        + " WHERE EXISTS (SELECT 1 FROM grp_sups igs WHERE s.grp_id = igs.grp_id AND igs.person_id = :id)\n"
                        + " AND gr.deleted_id = -1\n"
                        + " GROUP BY gr.target_name\n"
                        + " HAVING count(s.grp_id) = 1";
        NativeQuery query = getSession().createNativeQuery(sql);
        query.setParameter("id", person.getId());
        return  HibernateCastUtil.list(query);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<FillCountRecipient> getRecipientsForFillCount(List<Long> recipientIds) {
        // Returns before querying, so an empty IN list never reaches the SQL.
        if (recipientIds == null || recipientIds.isEmpty()) {
            return new ArrayList<>();
        }

        NativeQuery query = getSession()
                .createNativeQuery("select rp.recipient_id as recipientId, rp.target_name as targetName, rp.recipient_cat as recipientCategory "
                        + "from recipients rp where recipient_id in (:recipientIds)");
        // Declares the table this native query reads, so Hibernate only auto-flushes pending
        // changes that touch it.
        query.addSynchronizedQuerySpace("RECIPIENTS");
        query.addScalar("recipientId", StandardBasicTypes.LONG);
        query.addScalar("targetName", StandardBasicTypes.STRING);
        // No type is given here, so Hibernate takes it from the JDBC result. The three aliases
        // must match FillCountRecipient property names for aliasToBean to fill them.
        query.addScalar("recipientCategory");

        query.setParameterList("recipientIds", recipientIds);

        query.setResultTransformer(Transformers.aliasToBean(FillCountRecipient.class));
        return HibernateCastUtil.list(query);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<GroupSummary> getGroupMembershipDetails(Person person) {
        // DISTINCT covers the whole selected row, not just recipient_id. target_name_lower is
        // selected because the ORDER BY column has to be in the select list of a DISTINCT query. A
        // group counts once whether the person belongs directly or through one of their
        // non-deleted devices.
        String sql = "SELECT DISTINCT(r.recipient_id), r.target_name, grp.descrion, r.target_name_lower\n"
                +"FROM tm_mbrships mbr LEFT JOIN tm ON (mbr.tm_id = tm.tm_id)\n"
                +"LEFT JOIN grp ON (tm.grp_id = grp.grp_id)\n"
                +"LEFT JOIN recipients r ON (grp.grp_id = r.recipient_id)\n"
                +"LEFT JOIN dvc d ON (d.person_id = r.recipient_id)\n"
                +"WHERE (mbr.recipient_id = :id AND r.deleted_id = -1) OR \n"
                +"mbr.recipient_id IN (SELECT dvc_id FROM dvc d WHERE d.person_id = :id AND d.deleted_id = -1)"
                +"ORDER BY r.target_name_lower ASC";
        NativeQuery query = getSession().createNativeQuery(sql)
                .setParameter("id", person.getId());

        List<?> queryResults = query.list();
        ArrayList<GroupSummary> retval = new ArrayList<GroupSummary>();
        for (Object o : queryResults) {
            Object[] a = (Object[]) o;
            String groupDescription = "";
            if (a[2] != null) {
                groupDescription = a[2].toString();
            }
            retval.add(new GroupSummary(new Id(a[0].toString()), a[1].toString(),
                    groupDescription));
        }
        return retval;
    }

    @Override
    public int getGroupMembershipCount(Person person) {
        // Uses the same joins and filters as getGroupMembershipDetails, so this count matches the
        // length of that list. Keep the two queries in step.
        String sql = "SELECT COUNT(DISTINCT(r.recipient_id))\n"
            +"FROM tm_mbrships mbr LEFT JOIN tm ON (mbr.tm_id = tm.tm_id)\n"
            +"LEFT JOIN grp ON (tm.grp_id = grp.grp_id)\n"
            +"LEFT JOIN recipients r ON (grp.grp_id = r.recipient_id)\n"
            +"LEFT JOIN dvc d ON (d.person_id = r.recipient_id)\n"
            +"WHERE (mbr.recipient_id = :id AND r.deleted_id = -1) OR \n"
            +"mbr.recipient_id IN (SELECT dvc_id FROM dvc d WHERE d.person_id = :id AND d.deleted_id = -1)";
        NativeQuery query = getSession().createNativeQuery(sql)
                .setParameter("id", person.getId());
        return ((Number) query.uniqueResult()).intValue();
    }

    @Override
    public boolean isPersonRegisteredForTrial(Person person) {
        // True when the person has at least one trial registration at the ACCOUNT_CREATED stage.
        String sql = "SELECT count(p) FROM persons p \n"
                + " INNER JOIN registration_trial rt ON p.person_id = rt.person_id \n"
                + " WHERE p.person_id = :personId and rt.stage = 'ACCOUNT_CREATED' \n";
        NativeQuery query = getSession().createNativeQuery(sql)
                .setParameter("personId", person.getId());
        int count = ((Number) query.uniqueResult()).intValue();
        return count >= 1;
    }

    @Override
    public Map<Long, PersonPermissionDetailsDTO> fetchPersonListPermissionDetails(Person person, List<Long> personIds) {
        // 2200 is only the initial capacity. The builder grows as the VALUES list is appended.
        StringBuilder sql = new StringBuilder(2200);
        // Each requested id becomes one row of an inline VALUES table, and each EXISTS yields a
        // boolean for that row. For example, ids [5, 9] produce "(values (:p0),(:p1)) as
        // pids(pid)". personIds is expected to hold at least one id.
        sql.append("select pid, ")
//                view or edit people
                .append(" exists(select 1 from persons_func spf")
                .append("    inner join role_perm_grants spfg on spfg.src_role_id = spf.func_id and spfg.role_perm_id in (2,4)")
                .append("    inner join persons_func pf on spfg.target_role_id = pf.func_id and pf.person_id = pid")
                .append("    where spf.person_id = :personId) as ve_perm, ")
//                delete people
                .append(" exists(select 1 from persons_func spf")
                .append("    inner join role_perm_grants spfg on spfg.src_role_id = spf.func_id and spfg.role_perm_id = 3")
                .append("    inner join persons_func pf on spfg.target_role_id = pf.func_id and pf.person_id = pid")
                .append("    where spf.person_id = :personId) as del_perm, ")
//                has supervision
                .append(" exists(select 1 from person_sups sup where sup.person_id = pid and sup.sup_id = :personId) as sup")
                .append(" from (values ");
        for (int i = 0; i < personIds.size(); i++) {
            sql.append("(:p").append(i).append(")");
            if (i < personIds.size() - 1) {
                sql.append(",");
            }
        }
        sql.append(") as pids(pid)");

        NativeQuery query = getSession().createNativeQuery(sql.toString());
        query.setParameter("personId", person.getId());
        for (int i = 0; i < personIds.size(); i++) {
            query.setParameter("p" + i, personIds.get(i));
        }

        Map<Long, PersonPermissionDetailsDTO> result = new HashMap<>();
        List<Object[]> rows = HibernateCastUtil.list(query);
        for (Object[] row : rows) {
            PersonPermissionDetailsDTO dto = new PersonPermissionDetailsDTO();
            dto.setHasViewOrEditPermission((Boolean) row[1]);
            dto.setHasDeletePermission((Boolean) row[2]);
            dto.setSupervisor((Boolean) row[3]);
            // pid comes back as BigInteger. A repeated id in personIds maps to the same key, so
            // the later row replaces the earlier one.
            result.put(((BigInteger) row[0]).longValue(), dto);
        }

        return result;
    }

    @Override
    public String getPersonPreferrendLanguageName(long personId) {
        String sql = "SELECT l.name " +
                "FROM PERSONS p " +
                "INNER JOIN org_languages ol on p.org_language_id = ol.org_language_id " +
                "INNER JOIN languages l on ol.language_id = l.language_id " +
                "WHERE p.person_id = :personId";

        Query query = getSession().createNativeQuery(sql).setParameter("personId", personId);

        // Returns null when the person has no row or no org language, because both joins are inner
        // joins.
        return (String) query.uniqueResult();
    }

      @Override
    public boolean isPersonAbsent(Long personId, Instant when, Long groupId) {
        // Date.from throws for an Instant outside the range Date can hold.
        Date checkDateTime = Date.from(when);
        final Query query = getSession().createQuery(
                "from com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl "
                    + "WHERE replacement IS NULL AND vacationer.id = :personId")
            .setParameter("personId", personId);
        List<GlobalVacationReplacement> globalVacationReplacements = HibernateCastUtil.list(query);
        for (GlobalVacationReplacement vacation : globalVacationReplacements) {
            if (vacation.isActive(checkDateTime)) {
                return true;
            }
        }
        if (groupId != null) {
            final Query query1 = getSession().createQuery(
                    "from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl "
                        + "WHERE replacement IS NULL AND vacationer.id = :personId AND coverage.id = :groupId")
                .setParameter("personId", personId).setParameter("groupId", groupId);
            List<CoverageVacationReplacement> coverageVacationReplacements = HibernateCastUtil
                .list(query1);
            for (CoverageVacationReplacement vacation : coverageVacationReplacements) {
                if (vacation.isActive(checkDateTime)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Paging result holder. A null person list is replaced by an empty one when it is read.
     */
    private class PersonsPageImpl implements PersonsPage {
        private List<Person> persons;
        private int numberOfPages;
        private int total;
        private int nextRecordNumber;
        private long totalBypassPermissionCheck;

        @Override
        public List<Person> getPersons() {
            // Lazily creates the list so callers never receive null, even after setPersons(null).
            if (persons == null) {
                persons = new ArrayList<>();
            }
            return persons;
        }

        @Override
        public void setPersons(List<Person> persons) {
            this.persons = persons;
        }

        /**
         * Appends to whatever list is currently set, which may be the one passed to setPersons.
         */
        public void addPersons(Collection<Person> persons) {
            getPersons().addAll(persons);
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
            // Also guards the default and any value stored without the setter.
            if (nextRecordNumber < 0) {
                return 0;
            } else {
                return nextRecordNumber;
            }
        }

        /**
         * Negative values are stored as 0. For example, -3 becomes 0 and 4 stays 4.
         */
        public void setNextPageNumber(int nextRecordNumber) {
            if (nextRecordNumber > -1) {
                this.nextRecordNumber = nextRecordNumber;
            } else {
                this.nextRecordNumber = 0;
            }
        }

        @Override
        public long getTotalBypassPermissionCheck() {
            return totalBypassPermissionCheck;
        }

        @Override
        public void setTotalBypassPermissionCheck(long totalBypassPermissionCheck) {
            this.totalBypassPermissionCheck = totalBypassPermissionCheck;
        }
    }
}
