/*
 * Hibernate data access for person records: lookups by id, target name, external key, credentials,
 * roles, permissions and custom fields, plus paged user lists, performance reports, export rows,
 * web and phone login with lockout counting, soft deletion, purging of long-deleted rows and
 * per-place user settings. Most lookups run fixed HQL constants with positional or named
 * parameters. The list, search and report methods instead assemble HQL text from filter objects
 * and collect the named values in a map, which addQueryParameters binds afterwards. Paged methods
 * always run a count first and return an empty page without a second query when it is zero.
 * Collaborating DAOs and the scheduled messaging service arrive through setters and are used
 * mostly by deletePerson; sessions, the query builder and the current DBMS come from the inherited
 * base.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.AttributeImpl;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.PersonsPage;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.TeamTemplateDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoBadCredentialsException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNetworkException;
import com.mitebex.apex.exceptions.TelviRoUnsupportedDatabaseException;
import com.mitebex.apex.exceptions.TelviRoUserDoesNotExistException;
import com.mitebex.apex.model.Authentication;
import com.mitebex.apex.model.AuthenticationImpl;
import com.mitebex.apex.model.AuthenticationResultType;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonFieldType;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.PersonPlaceSettings;
import com.mitebex.apex.model.PhoneCredential;
import com.mitebex.apex.model.PlaceSettingsUtil;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.SecurityAudit;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.location.OrgPasswordPolicy;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.SiteStatus;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.view.PersonView;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.client.reporting.PerformanceReportDTO;
import com.quabelor.reb.client.reporting.UserPerformanceReportFilter;
import com.quabelor.reb.client.user.PersonDTO;
import com.quabelor.reb.client.user.UserSearchTerm;
import com.quabelor.reb.client.user.UsersExportDTO;
import com.quabelor.reb.client.user.UsersFilter;
import com.quabelor.reb.helper.AggregationUtil;
import com.quabelor.reb.helper.sorting.SortableField;
import com.quabelor.reb.services.panel.MessagePanelRecipientDAO;
import com.quabelor.reb.services.personprofile.PersonProfileDAO;
import com.quabelor.reb.services.personprofile.PersonPropertyValueDAO;
import com.quabelor.reb.services.report.PerformanceReportSortingUtil;
import com.quabelor.reb.services.scenario.RebScenarioDAO;
import com.quabelor.reb.services.user.UserSortingUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.hibernate.type.CustomType;
import org.springframework.dao.DataAccessException;

/**
 * Calls such as getSession, getCurrentDBMS, getHibernateUtil and hasSupervisees have no body here,
 * so they come from RecipientSearchDAOImpl or its ancestors; getCurrentSession is overridden near
 * the end of the class.
 */
public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO {

	// constants
	private final LogProxy logProxy = new LogProxy(getClass());

	/**
	 * Largest number of person ids placed in one IN list during export; findUsersForExport runs
	 * its four secondary queries once per batch of up to this many ids.
	 */
	private static final int MAX_IN_CLAUSE_SIZE = 999;

	/**
	 * Initial capacity for the HQL buffer in findPersonWithCustomAttribute and for the two
	 * admin-group sets in getPageOfPersons; it only sizes the buffers and does not limit results.
	 */
	private static final int BUFFER_SIZE = 128;
	
	/**
	 * Unfiltered entity query used by getAllPersons; any session filter enabled at the time still
	 * applies.
	 */
	private static final String QUERY_FIND_PERSONS = 
		" from com.mitebex.apex.model.Person p ";
	
	/**
	 * Distinct persons who belong to any administrative group that lists the positional role among
	 * its roles; used by findPersonsByRole.
	 */
	private static final String QUERY_FIND_BY_ROLE = 
		" select distinct p" +
		" from com.mitebex.apex.model.Person p ," +
		" com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag" +
		" where ag in elements(p.administrativeGroups)" +
		" and ? in elements(ag.roles) ";
	
	/**
	 * Counts persons in the admin group with the given id whose membership totals exactly one
	 * group, because the subquery groups persons by membership and keeps only those with a count
	 * of 1; usedBySingleRoleUser turns the count into a boolean.
	 */
	private static final String QUERY_COUNT_SINGLE_ROLE_PERSON_BY_ROLE =
		" select count(p)" +
		" from com.mitebex.apex.model.Person p ," +
		" com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag" +
		" where ag in elements(p.administrativeGroups) " +
		"  and ag.id = ? and p in (select p1" +
		"     from com.mitebex.apex.model.Person p1," +
		"         com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1" +
		"     where ag1 in elements(p1.administrativeGroups) group by p1 having count(p1) = 1) ";
	
	/**
	 * Counts person and group join rows where the group carries both role names bound
	 * positionally; getNumberOfMergedAccountUsers binds SUPER first and COMPANY second.
	 */
	private static final String  QUERY_COUNT_MERGED_ACCOUNT_PERSON =
		" select count(person)" +
		" from com.mitebex.apex.model.Person person " +
		"   inner join person.administrativeGroups as ag" +
		" where ag in (" +
		"    select ag1" +
		"     from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1" +
		"       inner join ag1.roles as role1" +
		"     where role1.name = ?)" +
		"   and ag in (" +
		"    select ag1" +
		"     from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1" +
		"       inner join ag1.roles as role1" +
		"     where role1.name = ?)";

	/**
	 * Matches on the stored lowercase target name, so callers must lowercase the value before
	 * binding it; used when no organization is given.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME = 
		" from com.mitebex.apex.model.Person p " +
		" where p.lowerTargetName = :lowerTargetName ";
	
	/**
	 * Same case-insensitive match limited to one organization entity bound by name.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG =
		" from com.mitebex.apex.model.Person p " +
		" where p.lowerTargetName = :lowerTargetName " +
		"   and p.organization = :organization ";

	/**
	 * Exact, case-sensitive match on the stored target name with the organization id bound second;
	 * used by getPersonByTargetNameInOrgCS.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG_CASE_SENSITIVE =
		" from com.mitebex.apex.model.Person p " +
		" where p.targetName = ? " +
		"   and p.organization.id = ? ";
	
	/**
	 * Case-insensitive match scoped by organization id instead of entity, so callers need only the
	 * numeric id.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME_WITH_ORG =
		" from com.mitebex.apex.model.Person p " +
		" where p.lowerTargetName = :lowerTargetName " +
		"   and p.organization.id = :orgId ";
	
	/**
	 * Distinct persons with the positional external key in the organization whose id is bound
	 * second.
	 */
	private static final String QUERY_FIND_BY_EXTERNAL_KEY = 
		" select distinct p" +
		" from com.mitebex.apex.model.Person p," +
		"   com.mitebex.apex.model.location.Organization org" +
		" where p.organization = org" +
		"   and p.externalKey = ?" +
		"   and org.id = ? ";
	
	/**
	 * Login lookup on the lowercase web credential name; the two left fetch joins load proxy and
	 * mapped users in the same query, so the returned person carries both collections.
	 */
	private static final String QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG =
		" from com.mitebex.apex.model.Person p "+
		" left join fetch p.proxyUsers ppu "+
		" left join fetch p.mappedUsers pmu "+
		" where p.webCredential.nameLower = ? "+
		" and p.organization.id = ? ";
	
	/**
	 * Same fetch joins as the web credential lookup, but matching the lowercase target name and
	 * organization id by named parameters.
	 */
	private static final String QUERY_AUTHENTICATE_TARGET_NAME_WITH_ORG =
		" from com.mitebex.apex.model.Person p "+
		" left join fetch p.proxyUsers ppu "+
		" left join fetch p.mappedUsers pmu "+
		" where p.lowerTargetName = :lowerTargetName "+
		" and p.organization.id = :orgId";
	
	/**
	 * Phone login lookup; the credential name is matched exactly, without any case folding.
	 */
	private static final String QUERY_AUTHENTICATE_PHONE_CREDENTIALS_WITH_ORG =
		" from com.mitebex.apex.model.Person p "+
		" where p.phoneCredential.name = ? "+
		" and p.organization.id = ? ";
	
	/**
	 * Counts every person visible to the session, with no organization or status condition.
	 */
	private static final String QUERY_COUNT_ACTIVE_SYSTEM_PERSONS = 
		" select count(p) " +
		" from com.mitebex.apex.model.Person p ";
	
	/**
	 * Named list parameter of admin group entities; callers skip the query when the list is empty.
	 */
	private static final String QUERY_FIND_BY_ADMIN_GROUPS =
		" select distinct p" +
		" from com.mitebex.apex.model.Person p ," +
		"   com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag" +
		" where ag in elements(p.administrativeGroups)" +
		"   and ag in (:adminGroups) ";
	
	/**
	 * Same as the group query but bound with group ids instead of entities.
	 */
	private static final String QUERY_FIND_BY_ADMIN_GROUP_IDS =
		" select distinct p" +
		" from com.mitebex.apex.model.Person p ," +
		"   com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag" +
		" where ag in elements(p.administrativeGroups)" +
		"   and ag.id in (:adminGroupIds) ";
	
	/**
	 * Teams whose members collection contains the positional person.
	 */
	private static final String QUERY_ALL_GROUPS_BY_PERSON =
	"from com.mitebex.apex.model.Team as grp where ? in elements(grp.members) ";
	
	/**
	 * Returns the team memberships of every device whose id is in the bound list.
	 */
	private static final String QUERY_ALL_GROUPS_BY_DEVICE = 
	"select device.groupMemberships from com.mitebex.apex.model.Device as device where device.id in (:ids) ";
	
	/**
	 * Persons whose current site is the positional site entity.
	 */
	private static final String QUERY_PERSONS_BY_SITE = 
	"from com.mitebex.apex.model.Person p where p.currentSite = ? ";
	
	/**
	 * Persons of one organization reachable through group, role and permission where the
	 * permission name matches; distinct removes duplicates from multiple paths.
	 */
	private static final String  QUERY_PERSONS_BY_PERMISSION =
			"select distinct person from com.mitebex.apex.model.PersonImpl as person," +
			"     com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag," +
			"     com.mitebex.apex.access.OrgRoleImpl as role," +
			"     com.mitebex.apex.access.PermissionImpl as perm where" +
			"   person.organization = :org and" +
			"   ag in elements(person.administrativeGroups) and" +
			"   role in elements(ag.roles) and" +
			"   perm in elements(role.permissions) and" +
			"   perm.name = :permission ";
	
	/**
	 * Returns group ids granting the permission to the named target name; personHasPermission only
	 * tests whether any row exists.
	 */
	private static final String  QUERY_PERSON_HAS_PERMISSION =
			"select ag.id from com.mitebex.apex.model.PersonImpl as person," +
			"     com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag," +
			"     com.mitebex.apex.access.OrgRoleImpl as role," +
			"     com.mitebex.apex.access.PermissionImpl as perm where" +
			"   person.targetName = :targetName and" +
			"   ag in elements(person.administrativeGroups) and" +
			"   role in elements(ag.roles) and" +
			"   perm in elements(role.permissions) and" +
			"   perm.name = :permission ";

	/**
	 * Counts other persons in the organization with the same phone login; the id inequality keeps
	 * the person being edited from matching their own login.
	 */
	private static final String QUERY_CHECK_IF_PHONE_LOGIN_EXISTS = 
		" select count(p) from com.mitebex.apex.model.Person p where p.phoneCredential.name = ? "+
		"   and p.organization = ? "+
		"  and p.id != ? ";

	/**
	 * Compares the lowercased stored web name with a value the caller lowercases, within one
	 * organization id and excluding one person.
	 */
	private static final String QUERY_CHECK_IF_WEB_LOGIN_EXISTS =
		" select count(p) from com.mitebex.apex.model.Person p "+
		" where lower(p.webCredential.name) = ? "+
		" and p.organization.id = ? and p.id != ? ";

	/**
	 * Matches uppercased stored names against an uppercased list and returns the lowercased stored
	 * names; checkIfWebLoginsExistForOrg feeds the list in batches.
	 */
	private static final String QUERY_CHECK_IF_WEB_LOGINS_EXIST =
		" select lower(p.webCredential.name) from com.mitebex.apex.model.Person p "+
		" where upper(p.webCredential.name) IN (:match) "+
		" and p.organization.id = :orgId ";
	
	/**
	 * Returns a constant row for any PERSON recipient in the organization whose lowercase target
	 * name matches, other than the given id; the caller tests only whether the list is non-empty.
	 */
	private static final String QUERY_CHECK_IF_TARGET_NAME_EXISTS =
		"select 1 from com.mitebex.apex.model.Recipient r where lower(r.lowerTargetName) = :targetName "+
		"  and r.category = 'PERSON' " +
		" and r.organization.id = :orgId "+
		"  and r.id != :id ";

	/**
	 * Person whose custom value map holds the bound custom value id; uniqueResult in the caller
	 * expects at most one owner.
	 */
	private static final String QUERY_PERSON_CUSTOM_VALUE =
		"select p from com.mitebex.apex.model.Person p where :customValueId in elements(p.customValueMap) ";

	/**
	 * The pattern for LIKE is chosen by the operator name: with value ann, CONTAINS builds %ann%,
	 * STARTS_WITH ann%, ENDS_WITH %ann and MATCHES ann, all lowercased. The CASE has no ELSE, so
	 * any other operator yields NULL, and LIKE NULL matches no row.
	 */
	private static final String QUERY_PERSON_BY_CUSTOM_VALUE =
		"select p from com.mitebex.apex.model.Person p "+
		"where p.organization = :org "+
		"  and exists ( "+
		"   select cv.id "+
		"    from com.mitebex.apex.model.CustomValueImpl cv "+
		"    where cv in elements(p.customValueMap)"+
		"      and lower(cv.customField.name) like lower(:fieldName)"+
		"      and lower(cv.value) like "+
		"        (case when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%'))"+
		"          when :operator = 'MATCHES' then lower(:fieldValue )"+
		"          when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue))"+
		"          when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%'))"+
		"        end))";

	/**
	 * Base query that findPersonWithMatchingField extends with one column fragment followed by the
	 * operator pattern.
	 */
	private static final String QUERY_PERSON_BY_ORG = 
		"select p from com.mitebex.apex.model.Person p where p.organization = :org ";

	/**
	 * Positional order is role, excluded person id, then status; getActiveAdminCount binds ACTIVE
	 * as the status.
	 */
	private static final String QUERY_COUNT_ACTIVE_ADMIN =
		" select count(p) from com.mitebex.apex.model.Person p ," +
		" com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
		"  where ag in elements(p.administrativeGroups)" +
		"  and ? in elements(ag.roles) " +
		"  and p.id != ? " +
		"  and p.status = ? ";
	
	/**
	 * Counts persons whose mobile access flag equals the positional boolean across all
	 * organizations.
	 */
	private static final String QUERY_COUNT_MOBILE_GATEWAY_USER =
		" select count(p) from com.mitebex.apex.model.Person p "+
		" where p.hasMobileAccess = ? ";
	
	/**
	 * Mobile access count limited to one organization entity bound second.
	 */
	private static final String QUERY_COUNT_MOBILE_GATEWAY_USER_BY_ORG =
		" select count(p) from com.mitebex.apex.model.Person p "+
		" where p.hasMobileAccess = ? "+
		"  and p.organization = ? ";	

	/**
	 * Mobile access count that leaves out one person id bound second.
	 */
	private static final String QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER =
		" select count(p) from com.mitebex.apex.model.Person p "+
		"where p.hasMobileAccess = ? "+
		" and p.id != ? ";
	
	/**
	 * Mobile access count that leaves out one person and is limited to one organization, bound in
	 * that order.
	 */
	private static final String QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER_BY_ORG =
		" select count(p) from com.mitebex.apex.model.Person p "+
		"where p.hasMobileAccess = ? "+
		" and p.id != ? "+
		" and p.organization = ?";
	
	/**
	 * One row per organization id with its count of non-deleted persons that have mobile access;
	 * deletion is tested through the -1 marker directly instead of a session filter.
	 */
	private static final String QUERY_COUNT_MOBILE_GATEWAY_USER_GROUP_BY_ORG = 
		"select p.organization.id, count(p) from com.mitebex.apex.model.Person p " +
		" where p.deletedId = -1 and p.hasMobileAccess = :hasMobileAccess group by p.organization.id";
		
	/**
	 * Treats a person as active when a current site is set; the caller enables the
	 * deleted-recipient filter around it.
	 */
	private static final String QUERY_COUNT_ACTIVE_PERSON_BY_ORG = 
		"select count(p) from com.mitebex.apex.model.Person p where p.organization = ? and p.currentSite is not null ";
	
	/**
	 * Per-organization count of non-deleted persons with a current site, returned as id and count
	 * pairs.
	 */
	private static final String QUERY_COUNT_ACTIVE_PERSON = 
		"select p.organization.id, count(p) from com.mitebex.apex.model.Person p where p.deletedId = -1 and p.currentSite is not null group by p.organization.id";
	
	/**
	 * Bulk HQL delete of all place settings for one person; it runs in the database and does not
	 * touch settings objects already loaded in the session.
	 */
	private static final String QUERY_DELETE_PERSON_PLACE_SETTINGS_BY_PERSONID = 
		"delete from PersonPlaceSettings pps where pps.personId = :personId";
	
	/**
	 * Loads every place settings row of one person; getPlaceSettings keys the result by place.
	 */
	private static final String QUERY_PERSON_PlACE_SETTINGS_BY_PERSONID = 
		"select pps from com.mitebex.apex.model.PersonPlaceSettings pps where pps.personId = :personId";

	
	/**
	 * Column fragments for findPersonWithMatchingField; each one is placed between the
	 * organization query and the LIKE pattern below.
	 */
	private static final String FIRST_NAME_CRITERIA = " and lower(p.firstName) ";
	private static final String LAST_NAME_CRITERIA = "  and lower(p.lastName) ";
	/**
	 * No lower() is needed here because the compared column already holds the lowercase target
	 * name.
	 */
	private static final String USER_ID_CRITERIA = "  and p.lowerTargetName ";
	private static final String SITE_CRITERIA = "  and lower(p.currentSite.name) ";
	private static final String LANGUAGE_CRITERIA = "  and lower(p.preferredLanguage.language.name) ";
	private static final String TIMEZONE_CRITERIA = "  and lower(p.preferredTimezone.timeZone.name) ";

	/**
	 * Shared LIKE pattern selector keyed by the operator name; any other name produces NULL and
	 * matches nothing.
	 */
	private static final String LIKE_OPERATOR_CRITERIA =
		" like (case "+
		"    when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%')) "+
		"    when :operator = 'MATCHES' then lower(:fieldValue) "+
		"    when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue)) "+
		"    when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%')) "+
		"    end)";
	
	/**
	 * Finds unsuccessful or locked-out audit entries for the attempted name and organization that
	 * are newer than the reset time and not followed by a successful login at the same time or
	 * later; resetUserLockOut clears the counter only when this returns no rows.
	 */
	private static final String PERSON_LOCKOUT_QUERY = 
		"select distinct sa "+
		"from com.mitebex.apex.model.SecurityAuditImpl sa "+
		"where sa.auditUsername = :userName "+
		"  and sa.org = :org "+
		"  and (sa.auditResult = 'UNSUCCESSFUL' or sa.auditResult = 'USER_LOCKED_OUT') "+
		" and sa.auditTime > :resetTime "+
		"  and not exists ( "+
		"    select sa2 "+
		"      from com.mitebex.apex.model.SecurityAuditImpl sa2 "+ 
		"    where sa2.auditUsername = :userName "+
		"      and sa2.org = :org "+
		"      and sa2.auditResult = 'SUCCESSFUL' "+
		"      and sa2.auditTime >= sa.auditTime)";
	
	/**
	 * Returns stored target names for persons of the organization whose lowercase name is in the
	 * batch; callers supply lowercase names.
	 */
	private static final String QUERY_PERSON_TARGET_NAME_IN_LIST =
		"select r.targetName from RecipientImpl r where " +
				"r.category='PERSON' and r.organization = :org and r.lowerTargetName in (:match)";
		
	/**
	 * Loads whole persons for a batch of lowercase target names in one organization.
	 */
	private static final String QUERY_PERSON_IN_LIST = 
		"from PersonImpl p where p.organization = :org and p.lowerTargetName in (:match)";
		
	/**
	 * Fetch joins load admin groups and both credentials with the persons, so addDeletePermission
	 * can check permissions without lazy loading; duplicate rows from the group join collapse in
	 * the caller's TreeSet.
	 */
	private static final String QUERY_PERSON_WITH_ROLES_IN_LIST = 
		"from PersonImpl p left join fetch p.administrativeGroups left join fetch p.phoneCredential left join fetch p.webCredential " +
				"where p.organization = :org and p.lowerTargetName in (:match)";
		
	/**
	 * Adds devices and their timeframes to the fetch; distinct collapses the extra rows that the
	 * device and group fetch joins produce per person.
	 */
	private static final String QUERY_PERSON_WITH_ROLES_AND_DEVICES_IN_LIST = 
			"select distinct p from PersonImpl p left join fetch p.ownedDevices d left join fetch d.deviceTimeframe left join fetch p.administrativeGroups " +
					"left join fetch p.phoneCredential left join fetch p.webCredential " +
					"where p.organization = :org and p.lowerTargetName in (:match)";
		

	/**
	 * Native SQL bulk update that sets the flag to N on every non-deleted person with Y; entities
	 * already loaded in the session keep their old value.
	 */
	private static final String UPDATE_PERSON_TO_NONE_MOBILE = 
			"update PERSONS set HAS_MOBILE_ACCESS = 'N' "
			+ "where DELETED_ID = -1 and HAS_MOBILE_ACCESS = 'Y'";
	
	/**
	 * Purge step one: removes favourites owned by PERSON recipients marked deleted, with no live
	 * PERSONS row, and last updated on or before the cutoff. The join condition filters on
	 * deleted_id = -1, so a missing live row is what qualifies a recipient.
	 */
	private static final String PURGE_DELETED_PERSONS1 = 
		"DELETE FROM PERSON_FAVORITES " +
		"WHERE PERSON_ID IN (SELECT R.RECIPIENT_ID FROM RECIPIENTS R " +
		"   LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = ?) " +
		"   WHERE r.DELETED_ID != ? AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND r.WHEN_UPDATED <= ? )";
	
	/**
	 * Purge step two: removes supervisor links whose supervisor is such a purgeable recipient.
	 */
	private static final String PURGE_DELETED_PERSONS2 = 
		"DELETE FROM PERSON_SUPS " +
		"WHERE SUP_ID IN (SELECT R.RECIPIENT_ID FROM RECIPIENTS R " +
		"   LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = ?) " +
		"   WHERE r.DELETED_ID != ? AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND r.WHEN_UPDATED <= ? )";
	
	/**
	 * Purge step three: removes TMP_RPMT rows of purgeable recipients, matched on TMPER_ID.
	 */
	private static final String PURGE_DELETED_PERSONS3 = 
		"DELETE FROM TMP_RPMT " +
		"WHERE TMPER_ID IN (SELECT R.RECIPIENT_ID FROM RECIPIENTS R " +
		"   LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = ?) " +
		"   WHERE r.DELETED_ID != ? AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND r.WHEN_UPDATED <= ? )";	

	/**
	 * Purge step four: deletes PERSONS rows of deleted PERSON recipients past the cutoff only when
	 * no row in the audit, device, message, scenario, form, statistics, notification, subscription
	 * or team template tables tested here still refers to them; each IS NULL after a LEFT JOIN is
	 * a not-referenced test.
	 */
	private static final String PURGE_DELETED_PERSONS4 = 
		"DELETE FROM PERSONS " + 
		"WHERE PERSON_ID IN (SELECT r.RECIPIENT_ID FROM RECIPIENTS r " + 
		"    LEFT JOIN AUDIT_EVS_ALL AEA1 ON (r.recipient_id = AEA1.RECIPIENT_ID) " + 
		"    LEFT JOIN AUDIT_EVS_ALL AEA2 ON (r.recipient_id = AEA2.PERSON_ID) " + 
		"    LEFT JOIN CONTACT_SESSIONS ON (r.recipient_id = CONTACT_SESSIONS.PERSON_ID) " + 
		"    LEFT JOIN DVC ON (r.recipient_id = DVC.PERSON_ID) " + 
		"    LEFT JOIN ENH_MSG_MONITORS ON (r.recipient_id = ENH_MSG_MONITORS.PERSON_ID) " + 
		"    LEFT JOIN ENH_MSG_RECIPIENTS ON (r.recipient_id = ENH_MSG_RECIPIENTS.RECIPIENT_ID) " + 
		"    LEFT JOIN ENH_MSGS EM1 ON (r.recipient_id = EM1.HALTER_ID) " + 
		"    LEFT JOIN ENH_MSGS EM2 ON (r.recipient_id = EM2.LAUNCHER_ID) " + 
		"    LEFT JOIN EV_RECIPIENT_SO ON (r.recipient_id = EV_RECIPIENT_SO.RECIPIENT_ID) " + 
		"    LEFT JOIN EVS_TML ON (r.recipient_id = EVS_TML.OWNER) " + 
		"    LEFT JOIN FAST_ACCESS_SCENS ON (r.recipient_id = FAST_ACCESS_SCENS.PERSON_ID) " + 
		"    LEFT JOIN FORM_PERMS ON (r.recipient_id = FORM_PERMS.PERSON_ID) " + 
		"    LEFT JOIN IMPORTED_RECIPIENT ON (r.recipient_id = IMPORTED_RECIPIENT.RECIPIENT_ID) " + 
		"    LEFT JOIN LOW_USE_USER_DATA ON (r.recipient_id = LOW_USE_USER_DATA.PERSON_ID) " + 
		"    LEFT JOIN RECIP_RESP_STATS ON (r.recipient_id = RECIP_RESP_STATS.RECIP_ID) " + 
		"    LEFT JOIN RECIPIENT_NTFN ON (r.recipient_id = RECIPIENT_NTFN.RECIPIENT_ID) " + 
		"    LEFT JOIN SNS ON (r.recipient_id = SNS.LAST_UPDATE_RECIPIENT_ID) " + 
		"    LEFT JOIN SNS_RECIPIENTS ON (r.recipient_id = SNS_RECIPIENTS.RECIPIENT_ID) " + 
		"    LEFT JOIN TM_TMPL_MBRSHIPS ON (r.recipient_id = TM_TMPL_MBRSHIPS.RECIPIENT_ID) " + 
		"    LEFT JOIN TM_TMPLS ON (r.recipient_id = TM_TMPLS.PERSON_ID) " + 
		"    LEFT JOIN PERSONS ON (r.recipient_id = PERSONS.PERSON_ID AND PERSONS.deleted_id = ?) " +
		"    LEFT JOIN SUB_RECIPIENTS sr ON (r.RECIPIENT_ID = sr.SUBSCRIBER) " +
		"    WHERE r.DELETED_ID != ? AND r.RECIPIENT_CAT = 'PERSON' AND r.WHEN_UPDATED <= ? " + 
		"    AND AEA1.RECIPIENT_ID IS NULL " + 
		"    AND AEA2.PERSON_ID IS NULL AND DVC.PERSON_ID IS NULL " + 
		"    AND ENH_MSG_MONITORS.PERSON_ID IS NULL " + 
		"    AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL " + 
		"    AND EM1.HALTER_ID IS NULL AND EM2.LAUNCHER_ID IS NULL " + 
		"    AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL AND EVS_TML.OWNER IS NULL " + 
		"    AND FAST_ACCESS_SCENS.PERSON_ID IS NULL AND FORM_PERMS.PERSON_ID IS NULL " + 
		"    AND IMPORTED_RECIPIENT.RECIPIENT_ID IS NULL AND LOW_USE_USER_DATA.PERSON_ID IS NULL " + 
		"    AND PERSONS.PERSON_ID IS NULL AND RECIP_RESP_STATS.RECIP_ID IS NULL " + 
		"    AND RECIPIENT_NTFN.RECIPIENT_ID is null " + 
		"    AND SNS.LAST_UPDATE_RECIPIENT_ID IS NULL " + 
		"    AND SNS_RECIPIENTS.RECIPIENT_ID IS NULL " + 
		"    AND TM_TMPL_MBRSHIPS.RECIPIENT_ID IS NULL AND TM_TMPLS.PERSON_ID IS NULL " +
		"    AND sr.SUBSCRIBER IS NULL )";

	/**
	 * Final purge step: removes every PERSON recipient that no longer has a PERSONS row, with no
	 * date condition.
	 */
	private static final String PURGE_ORPHANED_RECIPIENTS =
		"DELETE FROM RECIPIENTS " +
		"WHERE recipient_id IN (SELECT R.RECIPIENT_ID FROM RECIPIENTS R " +
		"   LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID) " +
		"   WHERE RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL)";

	private static final String QUERY_FIND_USERS_NOT_IN_ORG = 
			"select p from com.mitebex.apex.model.Person p " +
			" where p.organization != :org ";

	// Oracle, Sql Server, Postgres and Db2 use slightly different syntax for average and max
	private static final String ORACLE_AVG_MAX_STATS = 
			" , coalesce(avg(cast(rrs.responseReceived as date) - cast(rrs.firstScheduled as date)), sum(0)) * 24.0 * 60.0 as avgTTR " +
			" , coalesce(max(cast(rrs.responseReceived as date) - cast(rrs.firstScheduled as date)), sum(0)) * 24.0 * 60.0 as maxTTR ";
	
	/**
	 * All four variants produce minutes, with coalesce returning 0 when no row has a response: 90
	 * seconds becomes 90 / 60.0 = 1.5 here, and the Oracle variant multiplies a day difference by
	 * 24 * 60 for the same unit.
	 */
	private static final String SQLSERVER_AVG_MAX_STATS = 
			" , coalesce(avg(DATEDIFF(second,rrs.firstScheduled,rrs.responseReceived)/60.0), sum(0)) as avgTTR " +
			" , coalesce(max(DATEDIFF(second,rrs.firstScheduled,rrs.responseReceived)/60.0), sum(0)) as maxTTR ";
	
	/**
	 * Postgres subtracts timestamps into an interval, takes its epoch seconds and divides by 60.0
	 * to get minutes.
	 */
	private static final String POSTGRES_AVG_MAX_STATS = 
			" , coalesce(EXTRACT(EPOCH FROM avg(rrs.responseReceived - rrs.firstScheduled)) / 60.0, sum(0)) as avgTTR " +
			" , coalesce(EXTRACT(EPOCH FROM max(rrs.responseReceived - rrs.firstScheduled)) / 60.0, sum(0)) as maxTTR ";
	
	/**
	 * DB2 computes seconds with secondsdiff, casts to double and divides by 60.0 before
	 * aggregating.
	 */
	private static final String DB2_AVG_MAX_STATS = 
			" , coalesce(avg_num(cast(secondsdiff(rrs.responseReceived, rrs.firstScheduled)  as double) / 60.0), sum(0)) as avgTTR " +
			" , coalesce(max_num(cast(secondsdiff(rrs.responseReceived, rrs.firstScheduled) as double) / 60.0), sum(0)) as maxTTR ";

	// properties
	private GroupDAO groupDao;
	/**
	 * Collaborators set by injection; deletePerson uses the subscription, team template, scenario,
	 * scheduling, message panel and REB scenario collaborators, and every one except the REB
	 * scenario DAO is called without a null check.
	 */
	private TeamDAO teamDao;
	private CustomDAO customDao;
	private SubscriptionDAO subscriptionDAO;
	private TeamTemplateDAO teamTemplateDAO;
	private ScenarioDAO scenarioDAO;
	private ScheduledMessagingService scheduledMessagingService;
	private PersonProfileDAO personProfileDAO;
	private PersonPropertyValueDAO personPropertyValueDAO;
	private MessagePanelRecipientDAO messagePanelRecipientDAO;
	private RebScenarioDAO rebScenarioDAO;
	/**
	 * Batch size for queryInBatches; name sets larger than this are sent as several queries of at
	 * most 1000 values each.
	 */
	private static final int LIST_LIMIT = 1000;


	public PersonProfileDAO getPersonProfileDAO() {
		return personProfileDAO;
	}

	public void setPersonProfileDAO(PersonProfileDAO personProfileDAO) {
		this.personProfileDAO = personProfileDAO;
	}

	public PersonPropertyValueDAO getPersonPropertyValueDAO() {
		return personPropertyValueDAO;
	}

	public void setPersonPropertyValueDAO(
			PersonPropertyValueDAO personPropertyValueDAO) {
		this.personPropertyValueDAO = personPropertyValueDAO;
	}

	/**
	 * Never returns null: a missing id raises the user-does-not-exist exception, so callers
	 * receive either a person or an exception.
	 */
	public Person getPerson(long personId)
	{
		Person person = (Person) getHibernateTemplate().get(PersonImpl.class, Long
				.valueOf(personId));
		if (person == null) throw new TelviRoUserDoesNotExistException(getLogProxy().logString(LogMessages.INVALID_PERS));

		return person;
	}

	/**
	 * Returns the first match or null; positional order is external key first, organization id
	 * second.
	 */
	@SuppressWarnings("unchecked")
	public Person getPersonByExternalKey(long orgId, String externalKey) {
		List<Person> l = getHibernateTemplate().find(QUERY_FIND_BY_EXTERNAL_KEY,
				new Object [] { externalKey, orgId });
		if (l.isEmpty()) return null;
		else return l.get(0);
	}

	/**
	 * Hibernate merge copies the state onto the persistent instance and returns it, so callers
	 * must use the returned person rather than the argument.
	 */
	public Person mergePerson(Person unmergedPerson) {
		return (Person) getHibernateTemplate().merge(unmergedPerson);
	}


	public WebCredential mergeWebCredential(WebCredential cred) {
		return (WebCredential) getHibernateTemplate().merge(cred);
	}

	/**
	 * Reloads the person by id, detaches the credential, saves the person and then deletes the
	 * credential, so the person no longer points at the row being removed; flush forces both
	 * statements to run before the method returns.
	 */
	public void deleteWebCredentialFromPerson(Person person) {

		Person oldUser = getPerson(person.getId());
		WebCredential oldCredential = oldUser.getWebCredential();
		oldUser.setWebCredential(null);

		getHibernateTemplate().save(oldUser);
		getHibernateTemplate().delete(oldCredential);
		getHibernateTemplate().flush();


	}

	/**
	 * Escapes database wildcards, splits on single spaces and counts persons whose target name,
	 * first name or last name contain every part. For ann smith, term0 is ann and term1 is smith,
	 * each must match one of the three columns, and the two conditions are ANDed. Two spaces in a
	 * row produce an empty part, whose pattern %% matches any non-null value.
	 */
	@SuppressWarnings("unchecked")
	public int countWithMatchingTerm(Person person, String term) {
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
		String[] termParts = escapedTerm.split(" ");

		// Build the query string.
		String hql = "select count(*) "+ buildFindWithMatchingTermHqlQuery(termParts, person); // NOSONAR

		// Build the query.
		Query q = getSession().createQuery(hql);

		// Bind the values.
		q.setParameter("org", person.getOrganization());
		// This binding must mirror the condition in buildFindWithMatchingTermHqlQuery, since
		// Hibernate rejects a named parameter missing from the query and also refuses to run with
		// one left unbound.
		if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
			q.setParameter("loggedInUserId", Long.valueOf(person.getId()));
		}
		for (int i = 0; i < termParts.length; i++) {
			q.setParameter("term"+i, termParts[i]);
		}

		// Run the query.
		int count = 0;
		// The count query yields one numeric row; summing through Number works whatever numeric
		// type Hibernate returns.
		Iterator it = q.iterate();
		while (it.hasNext()) {
			count += ((Number) it.next()).intValue();
		}
		return count;
	}

	/**
	 * Same search as countWithMatchingTerm, returning up to limit rows ordered by first and then
	 * last name; each row becomes a PersonDTO from positions 0 and 2 through 7 of the projection.
	 */
	@SuppressWarnings("unchecked")
	public List<PersonDTO> findWithMatchingTerm(Person person, String term, int limit) {
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
		String[] termParts = escapedTerm.split(" ");

		// Build the query string.
		String hql = "select p.id,"
		+ "   concat(concat(p.firstName, ' '), p.lastName) as col_0_0_,"
		+ "   p.targetName as userId,"
		+ "   p.firstName as fN, p.lastName as lN,"
		+ "   site.name as sN, tz.name as tz,"
		+ "   lang.name as langN "
		+ buildFindWithMatchingTermHqlQuery(termParts, person)
		+ " order by p.firstName, p.lastName";

		// Build the query.
		Query q = getSession().createQuery(hql);
		// The limit is applied in the database, so a caller can fetch a short suggestion list
		// cheaply.
		q.setMaxResults(limit);

		// Bind the values.
		q.setParameter("org", person.getOrganization());
		if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
			q.setParameter("loggedInUserId", Long.valueOf(person.getId()));
		}
		for (int i = 0; i < termParts.length; i++) {
			q.setParameter("term"+i, termParts[i]);
		}

		// Run the query.
		List<PersonDTO> persons = new ArrayList<PersonDTO>();
		List<Object[]> results = q.list();
		for (Object[] result : results) {
			Long id = (Long) result[0];
			String userId = (String) result[2];
			String firstName = (String) result[3];
			String lastName = (String) result[4];
			String site = (String) result[5];
			String timeZoneName = (String) result[6];
			String languageName = (String) result[7];
			persons.add(new PersonDTO(id, userId, firstName, lastName, site, timeZoneName, languageName));
		}
		return persons;
	}

	/**
	 * Builds the shared FROM and WHERE text. Site, timezone and language use left joins so persons
	 * without them still appear with null columns.
	 */
	private String buildFindWithMatchingTermHqlQuery(String[] termParts, Person person)
	{
		String hql = "from com.mitebex.apex.model.Person as p left join p.currentSite as site"
		+ " left join p.preferredTimezone as zone"
		+ " left join zone.timeZone as tz"
		+ " left join p.preferredLanguage as plang"
		+ " left join plang.language as lang"
		+ " where p.organization = :org ";

		// Users who are neither company nor super admins only see persons in a group that one of
		// their own permission grants targets, where the grant's permission id equals the fixed
		// value in the string.
		if (!person.isCompanyAdmin() && !person.isSuperAdmin())
		{
			hql += "and exists (select 1 from com.mitebex.apex.model.Person as loggedInUser"
			+ " inner join loggedInUser.administrativeGroups as groups"
			+ " inner join groups.permissionGrants as grants"
			+ " inner join grants.permission as permission where"
			+ " loggedInUser.id = :loggedInUserId and permission.id = '5' and grants.targetAdminGroup"
			+ " in elements(p.administrativeGroups)) ";
		}

		// One clause per term, joined with AND, so adding a word narrows the result; the target
		// name side lowercases the pattern because the column is already lowercase.
		for (int i = 0; i < termParts.length; i++) {
			hql += "and (p.lowerTargetName like lower(concat(concat('%', :term"+i+"), '%')) escape '"+"_"+"' "+
			"or upper(p.firstName) like upper(concat(concat('%', :term"+i+"), '%'))  escape '"+"_"+"' "+
			"or upper(p.lastName) like upper(concat(concat('%', :term"+i+"), '%'))  escape '"+"_"+"')  ";
		}
		return hql;
	}

	/**
	 * When the filter names a supervisor, the count runs from that supervisor's point of view
	 * instead of the caller's; distinct on pn.id keeps join duplicates from inflating the number.
	 */
	public int findUsersCount(Person person, UsersFilter filter)
	{
		Map<String, Object> queryParameterMap = new HashMap<String, Object>();

		if (filter.getSupervisorId() != null)
		{
			person = getPerson(filter.getSupervisorId());
		}

		String hql = "select count(distinct pn.id) "
		+ buildFindUsersHqlQuery(person, filter, queryParameterMap);
		Query q = getSession().createQuery(hql);
		addQueryParameters(q, queryParameterMap);

		// Run the query.
		int count = 0;
		Iterator it = q.iterate();
		while (it.hasNext())
		{
			count += ((Number) it.next()).intValue();
		}

		return count;
	}

	/**
	 * Counts distinct persons, because each person can have many response-statistics rows after
	 * the date filter.
	 */
	public int findUserPerformanceReportCount(Person person, UserPerformanceReportFilter filter)
	{
		Map<String, Object> queryParameterMap = new HashMap<String, Object>();

		if (filter.getSupervisorId() != null)
		{
			person = getPerson(filter.getSupervisorId());
		}

		String hql = "select count(distinct pn.id) "
		+ buildFindUserPerformanceReportHqlQuery(person, filter, queryParameterMap);
		Query q = getSession().createQuery(hql);
		addQueryParameters(q, queryParameterMap);

		// Run the query.
		int count = 0;
		Iterator it = q.iterate();
		while (it.hasNext())
		{
			count += ((Number) it.next()).intValue();
		}

		return count;
	}

	/**
	 * Binds every collected named value; Date values go through the UTC timestamp type so date
	 * bounds compare as UTC, and the rest are bound by their runtime type.
	 */
	private void addQueryParameters(Query q, Map<String, Object> queryParameterMap) {
		Iterator<Entry<String, Object>> itr = queryParameterMap.entrySet().iterator();
		Entry<String, Object> e;
		while(itr.hasNext()){
			e = itr.next();
			if(e.getValue() instanceof Date){
				q.setParameter(e.getKey(), e.getValue(),new CustomType(new TimestampUTCUserType()));
			}else{
				q.setParameter(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Runs the count first, returns an empty result for zero, then fetches one page with the same
	 * filter, applies the optional ORDER BY, converts rows to DTOs and marks which ones the caller
	 * may not delete.
	 */
	@SuppressWarnings("unchecked")
	public BufferedResults<PersonDTO> findUsers(int startIndex, int bufferSize,
			SortableField sortingField, boolean sortAscending, Person person,
			UsersFilter filter)
	{

		// findUsersCount repeats this supervisor lookup with the same id, so the count and the
		// page query use the same person.
		if (filter.getSupervisorId() != null)
		{
			person = getPerson(filter.getSupervisorId());
		}

		int totalSize = findUsersCount(person, filter);

		// The empty result keeps its default start index, size and total rather than the requested
		// values.
		if (totalSize == 0)
		{
			// Return an empty List without hitting the DB.
			return new BufferedResults<PersonDTO>();
		}
		Map<String, Object> queryParameterMap = new HashMap<String, Object>();

		// Build the query.
		StringBuilder hql = new StringBuilder("select pn.id,"
		+ "   concat(concat(pn.firstName, ' '), pn.lastName) as col_0_0_,"
		+ "   pn.targetName as TARGET_NAME,"
		+ "   pn.firstName as FIRST_NAME, pn.lastName as LAST_NAME,"
		+ "   st.name as SITE_NAME, tz.name as TIME_ZONE_NAME,"
		+ "   lang.name AS LANG_NAME "
		+ buildFindUsersHqlQuery(person, filter, queryParameterMap));

		// The ORDER BY clause comes from the sorting helper and is appended after all WHERE
		// conditions.
		if (sortingField != null)
		{
			hql.append(UserSortingUtil.buildOrderByClause(sortingField, sortAscending));
		}

		Query q = getSession().createQuery(hql.toString());

		// An offset of 0 or less and a buffer size of 0 or less leave the corresponding limit
		// unset, so a size of 0 returns all remaining rows.
		if (startIndex > 0)
		{
			q.setFirstResult(startIndex);
		}

		if (bufferSize > 0)
		{
			q.setMaxResults(bufferSize);
		}

		addQueryParameters(q, queryParameterMap);

		// Run the query.
		List<PersonDTO> personDTOs = new ArrayList<PersonDTO>();
		// Keyed by lowercase user id, which is the same key addDeletePermission builds from each
		// loaded person's target name.
		Map<String, PersonDTO> personDTOMap = new HashMap<String, PersonDTO>();
		List<Object[]> results = q.list();
		for (Object[] result : results)
		{
			PersonDTO personDTO = new PersonDTO((Long) result[0], (String) result[2], (String) result[3],
					(String) result[4], (String) result[5], (String) result[6], (String) result[7]);
			personDTOs.add(personDTO);
			personDTOMap.put(personDTO.getUserId().toLowerCase(), personDTO);
		}

		// Runs one extra batched query for the page's user ids, so the cost grows with page size
		// rather than total size.
		addDeletePermission(person, personDTOMap);

		BufferedResults<PersonDTO> bufferedResults = new BufferedResults<PersonDTO>();
		bufferedResults.setStartIndex(startIndex);
		bufferedResults.setBufferSize(bufferSize);
		bufferedResults.setTotalSize(totalSize);
		bufferedResults.setResults(personDTOs);

		return bufferedResults;
	}

    /**
     * The default status for the deletable attribute is true, so we just need to find users for whom the
     * user does NOT have the deleting user administrative group permission and set this attribute to false
     * for them.
     */
    private void addDeletePermission(Person person, Map<String, PersonDTO> personDTOMap) {
        // Reloads the page's persons with their groups and credentials, then clears the deletable
        // flag for anyone the caller lacks delete permission for, for the caller themself and for
        // externally owned persons.
        Set<Person> personSet = getPersonsWithRolesInList(person.getOrganization(), personDTOMap.keySet());
        for(Person p : personSet) {
            if(!person.hasDeleteAdminGroupPermission(p) || person.getId() == p.getId() || p.isExternallyOwned()) {
                PersonDTO personDTO = personDTOMap.get(p.getTargetName().toLowerCase());
                if(personDTO != null) {
                    personDTO.setDeletable(false);
                }
            }
        }
    }

	/**
	 * Both branches name the listed person pn, so the flag conditions appended afterwards work for
	 * either shape. The supervisor branch starts from the supervisor's personsSupervised
	 * collection and adds no view-permission clause; the other branch limits rows through
	 * buildViewUserPermissionHqlQuery.
	 */
	private String buildFindUsersHqlQuery(Person person,
			UsersFilter filter, Map<String, Object> queryParameterMap)
	{
		StringBuilder hql = new StringBuilder("");

		if (filter.getSupervisorId() != null)
		{
			hql.append("from com.mitebex.apex.model.Person as ps ");
			hql.append("inner join ps.personsSupervised as pn ");
			hql.append("left join pn.currentSite as st ");
			hql.append("left join pn.preferredTimezone as zone ");
			hql.append("left join zone.timeZone as tz ");
			hql.append("left join pn.preferredLanguage as plang ");
			hql.append("left join plang.language as lang ");
			hql.append("where ps.organization = :org ");
			hql.append(buildFindUsersSearchHql(filter, queryParameterMap));
			hql.append(" and ps.id = :personId ");
			queryParameterMap.put("org", person.getOrganization());
			queryParameterMap.put("personId", person.getId());
		}
		else
		{
			hql.append("from com.mitebex.apex.model.Person as pn ");
			hql.append("left join pn.currentSite as st ");
			hql.append("left join pn.preferredTimezone as zone ");
			hql.append("left join zone.timeZone as tz ");
			hql.append("left join pn.preferredLanguage as plang ");
			hql.append("left join plang.language as lang ");
			hql.append("where pn.organization = :org ");
			hql.append(buildFindUsersSearchHql(filter, queryParameterMap));
			hql.append(buildViewUserPermissionHqlQuery(person, queryParameterMap));
			queryParameterMap.put("org", person.getOrganization());
		}

		// Each enabled flag adds one more ANDed condition, so combining flags narrows the list;
		// the replacement check keeps persons whose replacement period spans the current UTC time.
		if(filter.isInactiveUsers()) {
			hql.append("and pn.status = 'INACTIVE' ");
		}
		if(filter.isUnsupervisedUsers()) {
			hql.append("and pn.supervisors IS EMPTY ");
		}
		if(filter.isUsersWithoutDevices()) {
			hql.append("and pn.ownedDevices IS EMPTY ");
		}
		if(filter.isUsersWithUntestedDevices()) {
			hql.append("and exists (select 1 from com.mitebex.apex.model.Device as dvc ")
					.append("where dvc.owner = pn.id and dvc.testStatus != 'TESTED') ");
		}
		if(filter.isUsersWithUntestedDefaultDevices()) {
			hql.append("and exists (select 1 from com.mitebex.apex.model.Device as dvc ")
					.append("where dvc.owner = pn.id and dvc.testStatus != 'TESTED' and dvc.emergencyDevice = 'Y') ");
		}
		if(filter.isUsersWithAssignedReplacements()) {
			hql.append("and exists (select 1 from com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl as rep ")
					.append("where rep.vacationer = pn.id and rep.replacementPeriod.startDate < getutcdate() ")
					.append("and rep.replacementPeriod.endDate > getutcdate()) ");
		}

		return hql.toString();
	}


	/**
	 * Starts from response-statistics rows joined to their recipient. The supervisor branch keeps
	 * recipients supervised by the given person, while the other branch applies the
	 * view-permission clause.
	 */
	private String buildFindUserPerformanceReportHqlQuery(Person person,
			UserPerformanceReportFilter filter, Map<String, Object> queryParameterMap)
	{
		StringBuilder hql = new StringBuilder("");

		if (filter.getSupervisorId() != null)
		{
			hql.append("from com.mitebex.apex.model.RecipientResponseStat as rrs ");
			hql.append("inner join rrs.recipient as pn ");
			hql.append("left join pn.currentSite as st ");
			hql.append("where pn.organization = :org ").append(buildFindUsersSearchHql(filter, queryParameterMap));
			hql.append(buildPerformanceReportFilter(filter, queryParameterMap));
			hql.append(" and :personId in (elements(pn.supervisors)) ");
			queryParameterMap.put("org", person.getOrganization());
			queryParameterMap.put("personId", person.getId());
		}
		else
		{
			hql.append("from com.mitebex.apex.model.RecipientResponseStat as rrs ");
			hql.append("inner join rrs.recipient as pn ");
			hql.append("left join pn.currentSite as st ");
			hql.append("where pn.organization = :org ").append(buildFindUsersSearchHql(filter, queryParameterMap));
			hql.append(buildPerformanceReportFilter(filter, queryParameterMap));
			hql.append(buildViewUserPermissionHqlQuery(person, queryParameterMap));
			queryParameterMap.put("org", person.getOrganization());
		}

		return hql.toString();
	}

	/**
	 * Walks the enum in declaration order and numbers the parameters st1, st2 and so on, skipping
	 * empty terms. With username Jo and site North, the text gains two LIKE clauses and the map
	 * gains st1 = jo and st2 = north; other enum values are ignored.
	 */
	private String buildFindUsersSearchHql(UsersFilter filter, Map<String, Object> queryParameterMap)
	{
		Map<UserSearchTerm, String> searchTerms = filter.getUserSearchTerms();
		StringBuilder hql = new StringBuilder("");
		int termIndex = 1;
		for (UserSearchTerm suggestion : UserSearchTerm.values())
		{
			if (searchTerms.get(suggestion) != null && !searchTerms.get(suggestion).isEmpty())
			{
				switch (suggestion) {
				case USERNAME:
					hql.append(" and lower(pn.targetName) LIKE '%' || :st" + termIndex + " || '%' ");
					queryParameterMap.put("st" + termIndex, searchTerms.get(suggestion).toLowerCase());
					termIndex++;
					break;
				case FIRST_NAME:
					hql.append(" and lower(pn.firstName) LIKE '%' || :st" + termIndex + " || '%' ");
					queryParameterMap.put("st" + termIndex, searchTerms.get(suggestion).toLowerCase());
					termIndex++;
					break;
				case LAST_NAME:
					hql.append(" and lower(pn.lastName) LIKE '%' || :st" + termIndex + " || '%' ");
					queryParameterMap.put("st" + termIndex, searchTerms.get(suggestion).toLowerCase());
					termIndex++;
					break;
				case SITE:
					hql.append(" and lower(st.name) LIKE '%' || :st" + termIndex + " || '%' ");
					queryParameterMap.put("st" + termIndex, searchTerms.get(suggestion).toLowerCase());
					termIndex++;
					break;
				default:
					break;
				}
			}
		}

		return hql.toString();
	}

	/**
	 * Both date bounds are inclusive and optional; the recipient type and latest-row conditions
	 * are always added.
	 */
	private String buildPerformanceReportFilter(UserPerformanceReportFilter filter,
			Map<String, Object> queryParameterMap)
	{
		StringBuilder hql = new StringBuilder("");
		if (filter.getReportDateRange() != null)
		{
			if (filter.getReportDateRange().getStartDate() != null)
			{
				hql.append(" and rrs.eventCreated >= :startDate ");
				queryParameterMap.put("startDate", filter.getReportDateRange().getStartDate());
			}
			if (filter.getReportDateRange().getEndDate() != null)
			{
				hql.append(" and rrs.eventCreated <= :endDate ");
				queryParameterMap.put("endDate", filter.getReportDateRange().getEndDate());
			}
		}
		hql.append(" and rrs.recipientType = 'PERSON' ");
		hql.append(" and rrs.latest = true ");
		return hql.toString();
	}

	/**
	 * Builds ( supervised by the caller OR is the caller OR in the organization with extra limits
	 * ), and the final )) closes the organization branch and the outer group. Callers may also put
	 * org and personId into the map; the values are the same, so overwriting is harmless.
	 */
	private String buildViewUserPermissionHqlQuery(Person person, Map<String, Object> queryParameterMap)
	{
		StringBuilder hql = new StringBuilder("");


		hql.append(" and ((:personId in elements(pn.supervisors)) ");
		hql.append("      or  (pn.id = :personId) ");
		hql.append("      or  (pn.organization = :org  ");
		queryParameterMap.put("org", person.getOrganization());
		queryParameterMap.put("personId", person.getId());


		// Everyone except super admins has super admin ids written into the text as numeric
		// literals, hiding them from the organization branch; ids come from findSuperAdminIds and
		// are longs, so no quoting is involved.
		if (!person.isSuperAdmin())
		{
			Collection<Long> superAdminIds = findSuperAdminIds(person.getOrganization());
			if (!superAdminIds.isEmpty())
			{
				hql.append(" and pn.id not in (");
				boolean first = true;
				for (Long id : superAdminIds)
				{
					if (!first)
					{
						hql.append(",");
					}
					hql.append(String.valueOf(id));
					first = false;
				}
				hql.append(") ");
			}
		}

		// Other users see organization members only through groups targeted by their View Person
		// or Edit Person grants; grants on groups 7 and 9 become ag.id in ( :gr0 , :gr1 ).
		if (!person.isCompanyAdmin() && !person.isSuperAdmin())
		{
			Collection<AdministrativeGroup> targetAdminRoles = new ArrayList<AdministrativeGroup>();
			targetAdminRoles.addAll(getCurrentSession().createQuery(
					" select distinct pg.targetAdminGroup from com.mitebex.apex.model.Person person "+
					" left join person.administrativeGroups ag left join ag.permissionGrants pg "+
					" where person = :targetUser and pg.permission.name in ( 'View Person','Edit Person')").
					setParameter("targetUser", person).list());
			if (targetAdminRoles.size() > 0)
			{
				int i = 0;
				hql.append(" and exists (select 1 from pn.administrativeGroups ag where ag.id in (");
				for (AdministrativeGroup group : targetAdminRoles)
				{
					if (i > 0)
					{
						hql.append(", ");
					}
					hql.append(" :gr" + i + " ");
					queryParameterMap.put("gr" + i, group.getId());
					i++;
				}
				hql.append(")) ");
			}
			else
			{
				// With no grants, 1 = 0 disables the organization branch, leaving only the caller
				// and their supervisees.
				hql.append(" and 1 = 0 ");
			}
		}
		hql.append(")) ");

		return hql.toString();
	}

	/**
	 * Counts first, then selects five person columns plus ten aggregates grouped per person.
	 * Result positions map as 0 id, 1 first name, 2 last name, 3 lowercase target name, 4 site, 5
	 * event count, 6 response count, 7 response percentage, 8 to 10 positive, negative and neutral
	 * counts, 11 and 12 average and maximum minutes, 13 and 14 peer and manager escalations.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public BufferedResults<PerformanceReportDTO> generateUserPerformanceReport(
			int startIndex, int bufferSize,
			SortableField sortingField, boolean sortAscending, Person person,
			UserPerformanceReportFilter filter)
	{

		if (filter.getSupervisorId() != null)
		{
			person = getPerson(filter.getSupervisorId());
		}

		int totalSize = findUserPerformanceReportCount(person, filter);

		if (totalSize == 0)
		{
			// Return an empty List without hitting the DB.
			return new BufferedResults<PerformanceReportDTO>();
		}
		Map<String, Object> queryParameterMap = new HashMap<String, Object>();

		// Build the query.
		StringBuilder hql = new StringBuilder("SELECT pn.id ");

		hql.append(" , pn.firstName ");
		hql.append(" , pn.lastName ");
		hql.append(" , pn.lowerTargetName ");
		hql.append(" , st.name ");
		hql.append(buildPerformanceReportHqlQuery());
		hql.append(buildFindUserPerformanceReportHqlQuery(person, filter, queryParameterMap));
		// Every non-aggregated selected column must appear in GROUP BY, so adding a person column
		// means adding it here too.
		hql.append(" GROUP BY pn.id, pn.firstName, pn.lastName, pn.lowerTargetName, st.name ");


		if (sortingField != null)
		{
			hql.append(PerformanceReportSortingUtil.buildOrderByClause(sortingField, sortAscending));
		}


		Query q = getSession().createQuery(hql.toString());

		if (startIndex > 0)
		{
			q.setFirstResult(startIndex);
		}

		if (bufferSize > 0)
		{
			q.setMaxResults(bufferSize);
		}

		addQueryParameters(q, queryParameterMap);

		// Run the query.
		List<PerformanceReportDTO> reportData = new ArrayList<PerformanceReportDTO>();
		List<Object[]> results = q.list();

		for(Object[] result : results) {
			PerformanceReportDTO dto = new PerformanceReportDTO(
					(Long) result[0],
					(String) result[1],
					(String) result[2],
					(String) result[3],
					(String) result[4],
					(Long) result[5],
					(Long) result[6],
					(Double) result[7],
					(Long) result[8],
					(Long) result[9],
					(Long) result[10],
					(Double) result[11],
					(Double) result[12],
					(Long) result[13],
					(Long) result[14]
					);
					reportData.add(dto);
		}


		BufferedResults<PerformanceReportDTO> bufferedResults = new BufferedResults<PerformanceReportDTO>();
		bufferedResults.setStartIndex(startIndex);
		bufferedResults.setBufferSize(bufferSize);
		bufferedResults.setTotalSize(totalSize);
		bufferedResults.setResults(reportData);

		return bufferedResults;
	}


	/**
	 * Percentage is responses times 100 over distinct events, with the divisor forced to 1.0 when
	 * there are no events, so 3 responses over 4 events gives 75.0 and 0 events gives 0.0 rather
	 * than a division error. Neutral counts responses whose contribution is null or neither
	 * POSITIVE nor NEGATIVE.
	 */
	@Override
	public String buildPerformanceReportHqlQuery() {

		StringBuilder hql = new StringBuilder(" , COUNT (DISTINCT rrs.eventId) as eventCount ");

		hql.append(" , SUM ( CASE WHEN rrs.responseReceived IS NOT NULL THEN 1 ELSE 0 END ) AS responseCount ");
		hql.append(" , (SUM (CASE WHEN rrs.responseReceived IS NOT NULL THEN 1.0 ELSE 0.0 END ) * 100.0  / (CASE WHEN COUNT (DISTINCT rrs.eventId) = 0 THEN 1.0 ELSE (COUNT (DISTINCT rrs.eventId) * 1.0)  END ) ) as responsePercentage ");
		hql.append(" , SUM ( CASE WHEN rrs.responseReceived IS NOT NULL AND rrs.contribution = 'POSITIVE' THEN 1 ELSE 0 END ) as positiveCount ");
		hql.append(" , SUM ( CASE WHEN rrs.responseReceived IS NOT NULL AND rrs.contribution = 'NEGATIVE' THEN 1 ELSE 0 END ) as negativeCount ");
		hql.append(" , SUM ( CASE WHEN rrs.responseReceived IS NOT NULL AND ((rrs.contribution != 'POSITIVE' AND rrs.contribution != 'NEGATIVE') OR rrs.contribution IS NULL) THEN 1 ELSE 0 END ) as neutralCount ");

		hql.append(this.getAvgMaxStatsQuery());

		hql.append(" , SUM (CASE WHEN rrs.hasPeerEscalation = true THEN 1 ELSE 0 END) as peerEscCount ");
		hql.append(" , SUM (CASE WHEN rrs.hasManagerEscalation = true THEN 1 ELSE 0 END) as mgrEscCount ");

		return hql.toString();
	}

	/**
	 * Picks the time-to-respond fragment for the current DBMS; any other database throws, so the
	 * performance report runs only on the four listed ones.
	 */
	private String getAvgMaxStatsQuery() {

		// Oracle, Sql Server, Postgres and Db2 use slightly different syntax

		if(getCurrentDBMS().equals(TelviRoSupportedDBMS.SQLSERVER)) {
			return SQLSERVER_AVG_MAX_STATS;
		}

		if(getCurrentDBMS().equals(TelviRoSupportedDBMS.ORACLE)) {
			return ORACLE_AVG_MAX_STATS;
		}

		if(getCurrentDBMS().equals(TelviRoSupportedDBMS.POSTGRES)) {
			return POSTGRES_AVG_MAX_STATS;
		}

		if(getCurrentDBMS().equals(TelviRoSupportedDBMS.DB2)) {
			return DB2_AVG_MAX_STATS;
		}

		throw new TelviRoUnsupportedDatabaseException("Invalid database");
	}

	/**
	 * Native SQL that returns ids of persons holding a role in this organization that is linked to
	 * the function named SUPER; each value is converted through Number because the driver's
	 * numeric type for the column varies.
	 */
	@SuppressWarnings("unchecked")
	private Collection<Long> findSuperAdminIds(Organization organization) {
		String sql =
			"SELECT pf.person_id FROM persons_func pf "+
			"INNER JOIN role r on pf.func_id = r.role_id "+
			"INNER JOIN role_func rf ON r.role_id = rf.role_id "+
			"INNER JOIN org_func orgf ON rf.org_func_id = orgf.org_func_id "+
			"WHERE orgf.name = :roleName "+
			"  AND r.org_id = :orgId ";

		SQLQuery sqlq = getSession().createSQLQuery(sql);
		sqlq.setParameter("roleName", "SUPER");
		sqlq.setParameter("orgId", Long.valueOf(organization.getId()));

		Collection<Long> ids = new ArrayList<Long>();
		List<Object> results = sqlq.list();
		for(Object row : results) {
			ids.add(((Number) row).longValue());
		}

		return ids;
	}
	
	/**
	 * Fetches the base rows through findUsers, then loads supervisors, roles, devices and custom
	 * fields in batches of ids and merges them into each user's row map before adding it to the
	 * DTO.
	 */
	@SuppressWarnings("unchecked")
	public UsersExportDTO findUsersForExport(int startIndex, int bufferSize, SortableField sortingField, 
			boolean sortAscending, Person requestingUser, UsersFilter filter, List<String> deviceNames, List<String> customPropertyNames) {
		// first we create the UserExport DTO and prefill any columns we know ahead of time like the device columns, property fields, etc...
		
		UsersExportDTO dto = new UsersExportDTO(deviceNames, customPropertyNames);
		
		//
		// Now we load up each users base data columns loaded through the standard findUsers(...) Hibernate query.
		// there are several places that we extend the normal lists hibernate query 
		// using additional columns through a second query.
		//
		List<Map<String, String>> userData = loadExportUserBaseData(startIndex, bufferSize, sortingField, 
				sortAscending, requestingUser, filter);
		
		// Load all users personIds into a list so we can reuse parts of this list for the following
		// secondary queries
		List<Long> userIds = new ArrayList<Long>();
		// Ids are parsed from the personId entry of each base map, so that entry must hold a
		// decimal id string.
		for(Map<String, String> m : userData) {
			userIds.add(Long.valueOf(m.get("personId")));
		}

		//
		// Several users columns have a varying quantity of values and cannot be named ahead of 
		// time (devices, supervisors, etc.) so we use maps to load/collate that data.
		//
		List<Long> idList = new ArrayList<Long>(MAX_IN_CLAUSE_SIZE); 
		Map<String, String> supervisorData = new HashMap<String, String>();
		Map<String, String> roleData = new HashMap<String, String>();
		Map<String, Map<String, String>> deviceData = new HashMap<String, Map<String, String>>();
		Map<String, Map<String, String>> customFieldData = new HashMap<String, Map<String, String>>();
		int count = 0; 
		
		// Runs the four secondary queries when the batch is full or the last id has been added.
		// For 2100 ids, they run after 999, after 1998 and after 2100 ids, with batch sizes 999,
		// 999 and 102; no ids means no secondary queries.
		for(Long userId : userIds) {
			idList.add(userId);
			
			// Stop appending users for this query once we reach the maximum number of items 
			// that can be place into the hql in clause.
			count++;
			if(idList.size() != MAX_IN_CLAUSE_SIZE && userIds.size() != count)	{
				continue;
			}
			
			// append the result of the current query to the existing outer maps, now considered
			// our master maps.  and start the idList anew.
			supervisorData.putAll(loadExportUserSupervisorData(idList));
			roleData.putAll(loadExportUserRoleData(idList));
			deviceData.putAll(loadExportUserDeviceData(idList));
			customFieldData.putAll(loadExportUserCustomFieldsData(idList));
			idList.clear();
		}

		// now we iterate through the base data and append any secondary columns.
		for(Map<String, String> m : userData) {
			String userId = m.get("personId");
			String data = null;

			data = supervisorData.get(userId);
			m.put("User Supervisor", data);
			
			data = roleData.get(userId);
			m.put("Role", data);
			
			// Base columns are copied over the device map and that result over the custom field
			// map, so on a name clash base data wins over devices and both win over custom fields;
			// the map added is the last one in that chain.
			Map<String, String> userDeviceData = deviceData.get(userId);
			if(null != userDeviceData) {
				userDeviceData.putAll(m);
			} else {
				userDeviceData = m;
			}
			
			Map<String, String> userPropertyData = customFieldData.get(userId);
			if(null != userPropertyData) {
				userPropertyData.putAll(userDeviceData);
			} else {
				userPropertyData = userDeviceData;
			}
			
			dto.addUser(userPropertyData);
		}

		return dto;
	}
	
	/**
	 * Reuses findUsers so the export honours the same filter, sort order, paging and view
	 * permissions as the on-screen list.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> loadExportUserBaseData(int startIndex, int bufferSize, SortableField sortingField, 
			boolean sortAscending, Person requestingUser, UsersFilter filter) {

		List<Map<String, String>> results = new ArrayList<Map<String,String>>();
		BufferedResults<PersonDTO> people = findUsers(startIndex, bufferSize, sortingField, 
				sortAscending, requestingUser, filter);
		for(PersonDTO person : people.getResults()) {
			Map<String, String> m = UsersExportDTO.pesronDtoToMap(person);
			results.add(m);
		}

		return results;
	}
	
	/**
	 * Native SQL that builds one display address per non-deleted device according to its type:
	 * dialing code 1 or none adds no prefix, any other code adds + code and a space, and push
	 * devices show Yes. Rows are pivoted into person id, then device name, then address.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, String>> loadExportUserDeviceData(List<Long> userIds) {
		String sql =
		"SELECT     dvc.person_id AS \"person_id\",     odn.name AS \"name\",     CASE          " +
				"WHEN dvc.dvc_type = 'EMAIL' OR dvc.dvc_type = 'TEXT_PAGER' THEN dvc.descrion  " +
				"        WHEN dvc.dvc_type = 'FAX' THEN fax.fax_num          " +
				"WHEN dvc.dvc_type = 'NUMERIC_PAGER' AND numpage.pin IS NOT NULL THEN 'PIN ' || numpage.pin          " +
				"WHEN dvc.dvc_type = 'NUMERIC_PAGER' AND numpage.pin IS NULL THEN               (CASE WHEN COALESCE(numpage_c.dialing_code, '1') != '1' THEN '+' || numpage_c.dialing_code || ' ' ELSE '' END) || numpage.area_code || ' ' || numpage.phone_num  " +
				"       WHEN dvc.dvc_type = 'TEXT_PHONE' THEN (CASE WHEN COALESCE(txtph_c.dialing_code, '1') != '1' THEN '+' || txtph_c.dialing_code || ' ' ELSE '' END) || txtph.pin  " +
				"        WHEN dvc.dvc_type = 'VOICE' THEN (CASE WHEN COALESCE(voc_c.dialing_code, '1') != '1' THEN '+' || voc_c.dialing_code || ' ' ELSE '' END) || voc.area_code || ' ' || voc.phone_num || COALESCE(' ext: ' || voc.extension, '')          " +
				"WHEN dvc.dvc_type = 'APPLE_PUSH' THEN 'Yes'          " +
				"ELSE dvc.descrion      " +
				"END AS \"address\" FROM dvc " +
				"INNER JOIN recipients r      " +
				"ON dvc.dvc_id = r.recipient_id " +
				"INNER JOIN org_dvc_names odn      " +
				"ON r.org_dvc_name_id = odn.org_dvc_name_id " +
				"LEFT OUTER JOIN voc_dvc_dtl voc      " +
				"ON dvc.dvc_id = voc.dvc_id " +
				"LEFT OUTER JOIN fax_dvc_dtl fax      " +
				"ON dvc.dvc_id = fax.dvc_id " +
				"LEFT OUTER JOIN txt_phone_dvc_dtl txtph      " +
				"ON dvc.dvc_id = txtph.dvc_id " +
				"LEFT OUTER JOIN num_page_dvc_dtl numpage      " +
				"ON dvc.dvc_id = numpage.dvc_id " +
				"LEFT OUTER JOIN countries fax_c      " +
				"ON fax.country_code = fax_c.country_code " +
				"LEFT OUTER JOIN countries voc_c      " +
				"ON voc.country_code = voc_c.country_code " +
				"LEFT OUTER JOIN countries txtph_c      " +
				"ON txtph.country_code = txtph_c.country_code " +
				"LEFT OUTER JOIN countries numpage_c      " +
				"ON numpage.country_code = numpage_c.country_code " +
				"WHERE dvc.person_id IN (:userids) and r.deleted_id = -1 ";
		
		// SQL Server concatenates with + instead of ||, so every || in the text is rewritten
		// before the query is created.
		boolean isSqlServer = getCurrentDBMS().equals(TelviRoSupportedDBMS.SQLSERVER);

		if(isSqlServer){
			sql = sql.replaceAll("\\|\\|", "+");
		}
		

		SQLQuery q = getSession().createSQLQuery(sql);
		q.setParameterList("userids", userIds);
		q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		
		// used a hibernate utility to transform the results into a hashmap to reduce required code
		List<Map<Object, String>> results = q.list();
		
		// now transfer the pivoted results into a collated map
		Map<String, Map<String, String>> data = AggregationUtil.pivotEavRows(results, "person_id", "name", "address");
		return data;
	}
	
	/**
	 * Pivots the custom field rows into person id, then field name, then value, so each field
	 * becomes its own export column.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, String>> loadExportUserCustomFieldsData(List<Long> userIds) {
		StringBuilder hql = new StringBuilder("select pn.id as person_id, cf.name as name, cvm.value as value ");
		hql.append("from com.mitebex.apex.model.Person as pn ").append("inner join pn.customValueMap cvm ").append(
		"inner join cvm.customField cf ").append("where pn.id in ( :userIds ) ");

		Query q = getSession().createQuery(hql.toString());
		q.setParameterList("userIds", userIds);
		q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

		List<Map<Object, String>> results = q.list();
		Map<String, Map<String, String>> data = AggregationUtil.pivotEavRows(results, "person_id", "name", "value");
		return data;
	}
	
	/**
	 * Joins each person's supervisor target names with a pipe in target name order, for example
	 * adams|baker.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> loadExportUserSupervisorData(List<Long> userIds) {
		StringBuilder hql = new StringBuilder("select pn.id as person_id, ps.id as sup_id, ps.targetName as target_name ");
		hql.append("from com.mitebex.apex.model.Person as ps ").append("inner join ps.personsSupervised as pn ").append(
		"where pn.id in (:userIds) ").append("order by ps.targetName ");
		Query q = getSession().createQuery(hql.toString());
		q.setParameterList("userIds", userIds);
		q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

		List<Map<String, Object>> results = q.list();
		Map<String, String> data = AggregationUtil.stringAgg(results, "person_id", "target_name", "|");
		
		return data;
	}
	
	/**
	 * Joins each person's admin group names with a pipe in group name order.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> loadExportUserRoleData(List<Long> userIds) {
		StringBuilder hql = new StringBuilder("select pn.id as person_id, ag.name as role_name ");
		hql.append("from com.mitebex.apex.model.Person as pn ").append("inner join pn.administrativeGroups as ag ").append(
		"where pn.id in (:userIds) ").append("order by ag.name ");
		Query q = getSession().createQuery(hql.toString());
		q.setParameterList("userIds", userIds);
		q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

		List<Map<String, Object>> results = q.list();
		Map<String, String> data = AggregationUtil.stringAgg(results, "person_id", "role_name", "|");
		
		return data;
	}

	/**
	 * A null attribute gives an empty set without a query; results go into a TreeSet, so they
	 * follow Person's natural ordering and duplicates collapse.
	 */
	@SuppressWarnings("unchecked")
	public Collection<Person> findPersonWithCustomAttribute(
			Attribute customAttribute) {
		Collection<Person> result = new TreeSet<Person>();
		if (customAttribute != null) {
			StringBuffer hql = new StringBuffer(BUFFER_SIZE);
			hql.append("from com.mitebex.apex.model.PersonImpl as p ");
			hql.append("where ? in elements(p.customAttributes)");

			Collection<Person> persons = getHibernateTemplate().find(hql.toString(),
					customAttribute);

			result.addAll(persons);
		}
		return result;
	}

	/**
	 * Returns null when no person owns the value; uniqueResult throws if more than one does.
	 */
	@Override
	public Person findPersonWithCustomValueId(long customValueId) {
		Query query = getSession().createQuery(QUERY_PERSON_CUSTOM_VALUE);
		query.setParameter("customValueId", Long.valueOf(customValueId));
		return (Person) query.uniqueResult();
	}

	/**
	 * A null id gives an empty set; otherwise the attribute is resolved through the custom DAO and
	 * passed to findPersonWithCustomAttribute.
	 */
	@SuppressWarnings("unchecked")
	public Collection<Person> findPersonWithCustomAttributeId(
			String customAttributeId) {
		Collection<Person> result = new TreeSet<Person>();
		if (customAttributeId != null) {
			Attribute attr = getCustomDao().getCustomAttribute(customAttributeId);
			result = findPersonWithCustomAttribute(attr);
		}
		return result;

	}

	public void saveOrUpdatePerson(Person p) {
		if (p == null) throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_PERS_PERSIST));
		getHibernateTemplate().saveOrUpdate(p);
	}

	/**
	 * Tries saveOrUpdate first; if it fails with a Spring data access exception, such as another
	 * instance with the same id already in the session, merge copies the state instead and the
	 * managed copy is returned.
	 */
	public Person attachPerson(Person p) {
		if (p == null) throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_PERS_PERSIST));
		try {
			getHibernateTemplate().saveOrUpdate(p);
			return p;
		} catch (DataAccessException dups) {
			return (Person) getHibernateTemplate().merge(p);

		}

	}

	/**
	 * Flushes pending changes, then clears the session, so every entity loaded earlier in it
	 * becomes detached.
	 */
	public void persistPerson(Person p) {
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	public void saveOrUpdateGlobalVacationReplacement(GlobalVacationReplacement globalVacation) {
		if (globalVacation == null) throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_VOCA_PERSIST));
		getHibernateTemplate().saveOrUpdate(globalVacation);
	}

	/**
	 * Authenticates against organization id 1.
	 */
	public Person authenticatePhoneUser(String user, String password) {
		return authenticatePhoneUser(user, password, 1);
	}

	/**
	 * Returns null for an unknown login or a wrong password. The password is encrypted with the
	 * stored salt and compared with the stored value, and no lockout counting happens on this
	 * path.
	 */
	public Person authenticatePhoneUser(String user, String password, long orgId) {
		preFilterLogin(user, password);

		Query query = getSession().createQuery(QUERY_AUTHENTICATE_PHONE_CREDENTIALS_WITH_ORG);
		query.setString(0, user);
		query.setLong(1, orgId);
		Person p = (Person) query.uniqueResult();
		if (p == null) return null;

		PhoneCredential credential = p.getPhoneCredential();
		String encryptedPassword = StringUtility.encrypt(password,
				credential.getSaltBytes());
		if (!(credential.getCredential().equals(encryptedPassword))) {
			return null;
		} else {
			return p;
		}
	}

	/**
	 * Delegates with organization id 1.
	 */
	public Authentication authenticateWebUser(String user,
			String passwordUnencrypted) {
		return authenticateWebUser(user, passwordUnencrypted, 1);
	}

	/**
	 * A timeout of -1 means none, since only positive timeouts are applied to the query.
	 */
	public Authentication authenticateWebUser(String user,
			String passwordUnencrypted, long orgId) {
		return authenticateWebUser(user, passwordUnencrypted, orgId, -1);
	}

	/**
	 * The result starts as SUCCESSFUL and is downgraded: unknown user, failed LDAP check, LDAP
	 * connection error, wrong password or lockout. LDAP credentials are checked by the person
	 * without lockout counting, SSO credentials throw, and local credentials go through reset,
	 * compare and counting. Only a result that is still successful attaches the person.
	 */
	public Authentication authenticateWebUser(final String user,
			final String passwordUnencrypted, final long orgId, int timeout) {
		WebCredential webCredential = null;
		Authentication auth = new AuthenticationImpl();
		auth.setAttemptedUsername(user);
		preFilterLogin(user, passwordUnencrypted);
		Person p;
		try {
			Query query = getSession().createQuery(QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG);
			query.setString(0, user.toLowerCase());
			query.setLong(1, orgId);
			if (timeout > 0) {
				query.setTimeout(timeout);
			}
			p = (Person) query.uniqueResult();
		} catch (HibernateException he) {
			throw new TelviRoDatabaseException(he);
		}

		auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
		if (p != null) {
			webCredential = p.getWebCredential();
		}
		
		if (p == null) {
			auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
		} else if (webCredential != null
				&& webCredential.isLDAP()) {
			try {
				if (!(p.validateLDAP(user, passwordUnencrypted))) {
					auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
					// The lockout count is not updated for LDAP users
				}
			} catch (TelviRoNetworkException ex) {
				auth.setAuthenticationResult(AuthenticationResultType.LDAP_CONNECTION_ERROR);
			}

		} else {
			if (webCredential != null
					&& webCredential.isSSO()) {
				throw new TelviRoBadCredentialsException(
						getLogProxy().logString(LogMessages.INVALID_SSO));
			} else {

				// The counter is read before resetUserLockOut so that a drop from a positive value
				// to zero can be reported through setLockOutReset.
				int prevCount = p.getLockOutCounter();
				// user is not locked out, but their count is >0 so reset it by determining how long
				// in terms of inactivity we want the lockout counter to be terminated.
				resetUserLockOut(auth,p);
				if ((p.getLockOutCounter() == 0) && (prevCount > 0)) { // driven by resetUserLockOut
					auth.setLockOutReset(true);
				}

				String encryptedPassword = StringUtility.encrypt(
						passwordUnencrypted, webCredential.getSaltBytes());

				// A wrong password raises the counter, and if that reaches the lockout threshold
				// the result becomes USER_LOCKED_OUT; a correct password on a locked account also
				// reports USER_LOCKED_OUT.
				if (!(webCredential.getCredential().equals(encryptedPassword))) {
					auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
					updateUserLockOut(auth, p); // Update the lockout count on the user
					if (isUserLockedOut(p)) {
						auth.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
					}

				} else if (isUserLockedOut (p)) {
					auth.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
				}
			}
		}

		// If we have authenticated the person then attach the person to the result
		if (auth.getAuthenticationResult().isSuccessful()){
			// Called with a successful result, updateUserLockOut resets the lock state, which
			// happens for LDAP logins as well as local ones.
			updateUserLockOut(auth, p); // Reset the lockout count as authentication was successful
			p.setAuthenticated(true);
			auth.setAuthenticatedPerson(p);
			auth.setAuthenticatedPersonId(p.getId());
		}

		return auth;
	}

	/**
	 * Super admins and null persons are never locked. A lock-out time equal to epoch zero counts
	 * as locked whatever the policy says; otherwise a policy threshold of 0 disables locking, and
	 * any other threshold defers to the person's own state.
	 */
	public boolean isUserLockedOut(Person person) {
		if (person == null || person.isSuperAdmin()) {
			return false;
		}  else if (person.getLockOutTime() != null && person.getLockOutTime().getTime() == 0) {
			return true;
		} else {
			Organization org = person.getOrganization();
			OrgPasswordPolicy policy = org.getPasswordPolicy();

			if (policy.getLockoutThreshold() == 0)
				return false;
			else {
				return person.isLockedOut();
			}
		}
	}

	/**
	 * Clears a positive counter once the reset window holds no unexplained failures. With a
	 * 30-minute reset at 10:00 UTC the cutoff is 09:30; any failure after 09:30 that no later
	 * successful login answers keeps the counter. A reset value of 0 leaves the counter alone.
	 */
	public void resetUserLockOut(Authentication auth, Person person) {
		if (person == null || person.getLockOutCounter() <= 0)
			return;
		else {
			Organization org = person.getOrganization();
			OrgPasswordPolicy policy = org.getPasswordPolicy();

			if ( policy.getLockoutReset() == 0) {
				// The 0 value indicates that there is no lockout reset implemented and thus the lockout only expires
				// via a successful login.
				return;
			}

			Calendar lockoutReset = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			lockoutReset.add(Calendar.MINUTE,((policy.getLockoutReset()*-1)));

			Query query = getSession().createQuery(PERSON_LOCKOUT_QUERY);
			// Audit rows are matched on the name exactly as the user typed it, not lowercased.
			query.setParameter("userName", auth.getAttemptedUsername());
			query.setParameter("org", org);
			query.setCalendar("resetTime",lockoutReset);

			@SuppressWarnings("unchecked")
			List<SecurityAudit> failedLogins = query.list();

			if (failedLogins.size() == 0) {
				person.setLockOutCounter(0);
				saveOrUpdatePerson(person);
			}

			return;
		}
	}

	/**
	 * Failed attempts raise the counter and set the lock time once it reaches the threshold: with
	 * a threshold of 3, the third consecutive failure locks the account. A successful attempt
	 * resets the lock state. Super admins and a threshold of 0 skip all counting.
	 */
	public void updateUserLockOut(Authentication auth, Person person) {
		if (person == null || person.isSuperAdmin()) {
			return;
		}  else {
			Organization org = person.getOrganization();
			OrgPasswordPolicy policy = org.getPasswordPolicy();

			if ( policy.getLockoutThreshold() == 0) {
				return;
			} else {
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
			return;
		}
	}


	/**
	 * Trusts the external flags: both authenticated and authorized must equal YES, ignoring case,
	 * and no password or lockout check is made. Any empty argument throws before the lookup.
	 */
	public Authentication authenticateSSOWebUser(String user, String authenticated, String authorized, long orgId) {
		Authentication auth = new AuthenticationImpl();
		auth.setAttemptedUsername(user);
		if (StringUtility.isEmptyString(user) || StringUtility.isEmptyString(authenticated) || StringUtility.isEmptyString(authorized)) {
			throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.INVALID_SSO_EMPTY));
		}
		Query query = getSession().createQuery(QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG);
		query.setString(0, user.toLowerCase());
		query.setLong(1, orgId);
		Person p = (Person) query.uniqueResult();
		if (p == null) {
			auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
			return auth;
		} else {
			if ("YES".equalsIgnoreCase(authenticated) && "YES".equalsIgnoreCase(authorized)) {
				p.setAuthenticated(true);
				auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
				auth.setAuthenticatedPerson(p);
				auth.setAuthenticatedPersonId(p.getId());
				return auth;
			} else {
				auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
				return auth;
			}
		}
	}

	/**
	 * Null values throw the null-credentials exception and zero-length values throw the
	 * empty-credentials exception; strings of spaces pass.
	 */
	private void preFilterLogin(String user, String password) {
		if ((user == null) || (password == null)) {
			throw new TelviRoBadCredentialsException(
					getLogProxy().logString(LogMessages.NULL_CRED));
		}
		if ((user.length() < 1) || (password.length() < 1)) {
			throw new TelviRoBadCredentialsException(
					getLogProxy().logString(LogMessages.EMPTY_CRED));
		}
	}

	@SuppressWarnings("unchecked")
	public List<com.mitebex.apex.model.Team> getMemberGroups(Person p) {
		return getHibernateTemplate().find(QUERY_ALL_GROUPS_BY_PERSON, p);
	}

	/**
	 * An empty device list returns an empty result without a query, since an empty parameter list
	 * would produce an empty IN clause.
	 */
	public List<com.mitebex.apex.model.Team> getMemberGroupsByDevice(Person p) {
		List<Long> deviceIds = p.getOwnedDeviceIds();
		List<com.mitebex.apex.model.Team > groups = new ArrayList<com.mitebex.apex.model.Team >();

		if (!deviceIds.isEmpty())
		{
			List<com.mitebex.apex.model.Team> queryResult = getCurrentSession().
				createQuery(QUERY_ALL_GROUPS_BY_DEVICE).
				setParameterList("ids", deviceIds).list();

			if (queryResult != null)
			{
				groups.addAll(queryResult);
			}
		}
		
		return groups;
	}

	@SuppressWarnings("unchecked")
	public List<Group> getSupervisedCoverages(Person p) {
		StringBuffer HQLBuffer = new StringBuffer();
		HQLBuffer.append("from com.mitebex.apex.model.time.Group as cov ");
		HQLBuffer.append("where ? in elements(cov.supervisors)");

		List<Group> coverages = getHibernateTemplate().find(HQLBuffer.toString(),
				p);
		return coverages;
	}

	/**
	 * A null person gives an empty list instead of running the query.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<DynamicTeam> getSupervisedDynamicTeams (Person p) {
		if (p == null ) {
			return new ArrayList<DynamicTeam>();
		}
		StringBuffer HQLBuffer = new StringBuffer();
		HQLBuffer.append("from com.mitebex.apex.model.DynamicTeam as team ");
		HQLBuffer.append("where ? in elements(team.supervisors)");

		List<DynamicTeam> teams = getHibernateTemplate().find(HQLBuffer.toString(),
				p);
		return teams;
	}

	/**
	 * Builds view objects directly in the query. The dotted paths to site and timezone form
	 * implicit inner joins in HQL, so only supervisees with both set are returned.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<PersonView> getSupervisedPersons(Person p) {
		return getHibernateTemplate().find("select new com.mitebex.apex.model.view.PersonView( " +
				" p.id, p.targetName, p.firstName, p.lastName, p.currentSite.name, p.preferredTimezone.timeZone ) from com.mitebex.apex.model.PersonImpl as p where ? in elements(p.supervisors)",
				p);
	}


	@SuppressWarnings("unchecked")
	public List<Device> getOwnedDevices(Person p) {
		StringBuffer HQLBuffer = new StringBuffer();
		HQLBuffer.append("from com.mitebex.apex.model.Device ");
		HQLBuffer.append("where person_id = ?");

		List<Device> devices = getHibernateTemplate().find(HQLBuffer.toString(),
				Long.valueOf(p.getId()));
		return devices;

	}

	/**
	 * Soft delete: saveOrUpdate first attaches the person to the session, so the later changes are
	 * tracked. Then every reference in subscriptions, team templates, scenarios, scheduled
	 * messages, message panels and REB scenarios is removed, both credentials are deleted and the
	 * person is flagged deleted, which is written when the session flushes.
	 */
	@SuppressWarnings("unchecked")
	public void deletePerson(Person person) {
		if (person == null) throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_PERS_REMOVE));

		// Ensure that the Person has been merged into the session.
		getHibernateTemplate().saveOrUpdate(person);

		// Ensure that the Person no longer exists within Subscriptions
		this.getSubscriptionDAO().removeSubscriptionsForRecipient(person);
		this.getSubscriptionDAO().removeRecipientFromSubscriptions(person);
		this.getSubscriptionDAO().removeManagerFromSubscriptions(person);

		// Ensure that the Person no longer exists within TeamTemplates
		this.getTeamTemplateDAO().removeRecipientFromTeamTemplates(person);

		// Ensure that the Person no longer exists within Scenarios
		this.getScenarioDAO().removeRecipientFromScenario(person);

		this.getScheduledMessagingService().deleteScheduledMessage(person);
		
		this.getMessagePanelRecipientDAO().deleteMessagePanelRecipient(person.getId());

		// Remove recipient from all REB scenarios.
		if (rebScenarioDAO != null)
			rebScenarioDAO.deleteRecipient(person.getId());


		// Remove the WebCredential from the system.
		if (person.getWebCredential() != null) {
			getHibernateTemplate().delete(person.getWebCredential());
		}

		// Remove the PhoneCredential if it exists
		if (person.getPhoneCredential() != null) {
			getHibernateTemplate().delete( person.getPhoneCredential());
		}


		// Place the Person into the deleted state.
		person.setIsDeleted(true);


	}

	@SuppressWarnings("unchecked")
	@Override
	public void disableMobileAccessForAllPersons() {
		// Runs as native SQL across all organizations and returns nothing; persons already in the
		// session keep their old flag until reloaded.
		getSession().createSQLQuery(UPDATE_PERSON_TO_NONE_MOBILE).executeUpdate();
	}
	
	@Override
	public List<Person> filterPersonsByLastName(final Organization org, String lastName){
		// Prefix match ignoring case: Sm matches Smith and smythe within the given organization.
		String query = "from PersonImpl where org = :org and lower(lastName) like :lastName";
		return getSession().createQuery(query)
			.setParameter("org", org)
			.setParameter("lastName", lastName.toLowerCase() + "%")
			.list();
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<RecipientDescription> filterPersonsAvailableForMapping(Person person, String term, int limit) {
		// Searches persons outside the caller's organization. Each space-separated term must match
		// the lowercase target name, first name or last name, and each result is labelled as full
		// name, target name in parentheses, a dash and the organization name.
		String[] termParts = term.split(" ");

		// Build the query string.
		StringBuilder queryString = new StringBuilder(
				"select p" +
				" from com.mitebex.apex.model.Person p " +
				" where p.organization != :org ");
		for (int i = 0; i < termParts.length; i++)
		{
			queryString.append("and (p.lowerTargetName like lower(concat(concat('%', :term").append(i).append("), '%')) ");
			queryString.append("or upper(p.firstName) like upper(concat(concat('%', :term").append(i).append("), '%')) ");
			queryString.append("or upper(p.lastName) like upper(concat(concat('%', :term").append(i).append("), '%'))) ");
		}

		// Build the query.
		Query query = getSession().createQuery(queryString.toString());
		query.setParameter("org", person.getOrganization());

		query.setMaxResults(limit);

		// Bind the values.
		for (int i = 0; i < termParts.length; i++) query.setParameter("term" + i, termParts[i]);

		// Run the query.
		List<RecipientDescription> persons = new ArrayList<RecipientDescription>();
		List<Person> results = (List<Person>) query.list();
		for (Person item : results)
		{
			persons.add(new RecipientDescription(Long.valueOf(item.getId()),item.getTargetName(),item.getFullName() + " (" + item.getTargetName() + ") - " + item.getOrganization().getName()));
		}
		return persons ;
	}

	@SuppressWarnings("unchecked")
	public List<Person> findPersonsByRole(OrgRole orgRole) {
		if (orgRole == null) {
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_ROLE));
		}
		return getHibernateTemplate().find(QUERY_FIND_BY_ROLE, orgRole);
	}

	/**
	 * Parses each string id, so a non-numeric value throws NumberFormatException. Duplicates
	 * collapse in the id set, an empty input returns an empty set without a query, and all ids go
	 * into one IN list.
	 */
	public Collection<Person> getPersons(Collection<String> personIds)
	{
		Collection<Person> result = new TreeSet<Person>();
		Collection<Long> ids = new TreeSet<Long>();
		for(String idStr : personIds)
		{
			long id = Long.parseLong(idStr);
			ids.add(Long.valueOf(id));
		}

		if(ids.size()>0)
		{
			@SuppressWarnings("unchecked")
			List<Person> list = getCurrentSession()
					.createCriteria(PersonImpl.class)
					.add(Restrictions.in("id", ids))
					.list();
			result.addAll(list);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getPersonTargetNamesInList(Organization organization, Set<String> targetNames)
	{
		Set<String> results = new TreeSet<String>();
		Query q = getSession().createQuery(QUERY_PERSON_TARGET_NAME_IN_LIST);
		q.setParameter("org", organization);
		// Target names are sent in batches of at most 1000 and the results are merged into a
		// sorted set.
		queryInBatches(q, results, targetNames);
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<Person> getPersonsInList(Organization organization, Set<String> targetNames)
	{
		Set<Person> results = new TreeSet<Person>();
		Query q = getSession().createQuery(QUERY_PERSON_IN_LIST);
		q.setParameter("org", organization);
		queryInBatches(q, results, targetNames);
		return results;
	}

	@SuppressWarnings("unchecked")
	public Set<Person> getPersonsWithRolesAndDevicesInList(Organization organization, Set<String> targetNames)
	{
		Set<Person> results = new TreeSet<Person>();
		Query q = getSession().createQuery(QUERY_PERSON_WITH_ROLES_AND_DEVICES_IN_LIST);
		q.setParameter("org", organization);
		queryInBatches(q, results, targetNames);
		return results;
	}

	@SuppressWarnings("unchecked")
	private Set<Person> getPersonsWithRolesInList(Organization organization, Set<String> targetNames)
	{
		Set<Person> results = new TreeSet<Person>();
		Query q = getSession().createQuery(QUERY_PERSON_WITH_ROLES_IN_LIST);
		q.setParameter("org", organization);
		queryInBatches(q, results, targetNames);
		return results;
	}

	/**
	 * Each batch rebinds the same query. For 2500 names the chunks are 0 to 1000, 1000 to 2000 and
	 * 2000 to 2500, the last end being clamped to the size; with 1001 names the second chunk holds
	 * one name. Results accumulate in the caller's collection, so a set removes duplicates across
	 * batches.
	 */
	@SuppressWarnings("unchecked")
	private void queryInBatches(Query q, Collection results, Set<String> targetNames) {
		// Large name lists are queried in chunks of LIST_LIMIT entries
		int sizeOfParameter = targetNames.size();
		if(sizeOfParameter <= LIST_LIMIT) {
			q.setParameterList("match", targetNames);
			results.addAll(q.list());
			return;
		}

		List<String> parameterValues = new ArrayList<String>(targetNames);
		int start = 0;
		int end = LIST_LIMIT;
		while(start < sizeOfParameter){
			List<String> chunk = parameterValues.subList(start, end);
			q.setParameterList("match", chunk);
			results.addAll(q.list());
			start += LIST_LIMIT;
			end += LIST_LIMIT;
			if(end > sizeOfParameter) {
				end = sizeOfParameter;
			}
		}
	}

	/**
	 * A null site throws the invalid-data exception instead of querying.
	 */
	public Collection<Person> getPersonsInSite(Site site)
	{
		if (site == null) throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SITE));
		return getHibernateTemplate().find(QUERY_PERSONS_BY_SITE, site);
	}

	public Group getCoverage(long coverageId) {
		return getGroupDao().getCoverage(coverageId);
	}

	public com.mitebex.apex.model.Team getGroup(long groupId) {
		return getTeamDao().getTeam(groupId);

	}

	public GroupDAO getGroupDao() {
		return groupDao;
	}

	public void setGroupDao(GroupDAO groupDao) {
		this.groupDao = groupDao;
	}

	public TeamDAO getTeamDao() {
		return teamDao;
	}

	public void setTeamDao(TeamDAO groupDao) {
		this.teamDao = groupDao;
	}

	public void setScheduledMessagingService(ScheduledMessagingService sms) {
		this.scheduledMessagingService = sms;
	}

	public ScheduledMessagingService getScheduledMessagingService() {
		return this.scheduledMessagingService;
	}

	/**
	 * Loads the person, resolves the favourite ids through getPersons and saves the person; a
	 * missing person id raises the exception from getPerson.
	 */
	public void addFavouritePersons(String personId, Collection<String> favoritePersonIds)
	{
		Person person = this.getPerson(Long.parseLong(personId));
		if(person != null)
		{
			Collection<Person> favs = getPersons(favoritePersonIds);
			person.addFavouritePersons(favs);
			saveOrUpdatePerson(person);
		}
	}

	public void addFavouritePerson(String personId, String favoritePersonId)
	{
		Person person = this.getPerson(Long.parseLong(personId));
		if(person != null)
		{
			Person fav = getPerson(Long.parseLong(favoritePersonId));
			person.addFavouritePerson(fav);
			saveOrUpdatePerson(person);
		}
	}

	/**
	 * The coverages are resolved before the person is loaded, so the coverage lookup runs even
	 * when the person id is unknown.
	 */
	public void addFavouriteCoverages(String personId, Collection<String> coverageIds)
	{
		Collection<Group> favs = getGroupDao().getCoverages(coverageIds);
		Person person = this.getPerson(Long.parseLong(personId));
		if(person != null)
		{
			person.addFavouriteCoverages(favs);
			saveOrUpdatePerson(person);
		}
	}

	public void addFavouriteCoverage(String personId, String favoriteCoverageId)
	{
		Person person = this.getPerson(Long.parseLong(personId));
		if(person != null)
		{
			Group fav = getCoverage(Long.parseLong(favoriteCoverageId));
			person.addFavouriteCoverage(fav);
			saveOrUpdatePerson(person);
		}
	}

	/**
	 * @return an empty collection if the person has no favourite coverages
	 */
	public Collection<Group> getFavouriteCoverages(String personId)
	{
		Collection<Group> result = null;
		Person person = this.getPerson(Long.parseLong(personId));
		if(person != null)
		{
			result = person.getFavouriteCoverages();
		}
		// Turns a null coverage collection into a new empty list, so callers never receive null.
		if(result == null)
		{
			result = new ArrayList<Group>();
		}
		return result;
	}

	/**
	 * @return an empty collection if the person has no favourites
	 */
	public Collection<Person> getFavouritePersons(String personId)
	{
		Collection<Person> result = null;
		Person person = this.getPerson(Long.parseLong(personId));
		if(person != null)
		{
			result = person.getFavouritePersons();
		}
		if(result == null)
		{
			result = new ArrayList<Person>();
		}
		return result;
	}

	/**
	 * Creates a new attribute carrying only the given name and adds it to the person; a null
	 * person id or attribute name changes nothing.
	 */
	public void addCustomAttribute(String personId, String attribute)
	{
		if(personId != null)
		{
			Person person = getPerson(Long.parseLong(personId));
			if(attribute != null)
			{
				Attribute attr = new AttributeImpl();
				attr.setName(attribute);
				person.addCustomAttribute(attr);
				saveOrUpdatePerson(person);
			}
		}
	}

	/**
	 * Names are turned into new attributes and collected in a TreeSet, which removes duplicates by
	 * natural ordering before they are added to the person's collection.
	 */
	public void addCustomAttributes(String personId, Collection<String> attributes)
	{
		if(personId != null)
		{
			Person person = getPerson(Long.parseLong(personId));
			Collection<Attribute> attrs = new TreeSet<Attribute>();
			for(String name: attributes)
			{
				Attribute attr = new AttributeImpl();
				attr.setName(name);
				attrs.add(attr);
			}
			person.getCustomAttributes().addAll(attrs);
			saveOrUpdatePerson(person);
		}
	}

	/**
	 * Removes the attribute only when the custom DAO resolves the id; an unknown id leaves the
	 * person unsaved.
	 */
	public void removeCustomAttribute(String personId, String attributeId)
	{
		if(personId != null)
		{
			Person person = getPerson(Long.parseLong(personId));
			if(attributeId !=null)
			{
				Attribute attr = getCustomDao().getCustomAttribute(attributeId);
				if(attr != null)
				{
					person.getCustomAttributes().remove(attr);
					saveOrUpdatePerson(person);
				}
			}
		}
	}

	public void removeCustomAttributes(String personId, Collection<String> attributeIds)
	{
		if(personId != null)
		{
			Person person = getPerson(Long.parseLong(personId));
			Collection<Attribute> attrs = getCustomDao().getCustomAttributes(attributeIds);
			person.getCustomAttributes().removeAll(attrs);
			saveOrUpdatePerson(person);
		}
	}

	public CustomDAO getCustomDao() {
		return customDao;
	}

	public void setCustomDao(CustomDAO customDao) {
		this.customDao = customDao;
	}

	/**
	 * Returns true when any other person in the organization already uses the phone login. An
	 * empty login, null organization or null person id throws before querying.
	 */
	public boolean checkIfPhoneLoginExistsForOrg(String phoneLogin, Organization company, Long personId)
	{
		if (StringUtility.isEmptyString(phoneLogin)) throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_PHONE_LOGIN));
		if (company == null) throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
		if (personId == null) throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_PERS_ID));

		Query query = getSession().createQuery(QUERY_CHECK_IF_PHONE_LOGIN_EXISTS);
		query.setParameter(0, phoneLogin);
		query.setParameter(1, company);
		query.setParameter(2, personId);

		Long result = (Long)query.uniqueResult();
		if(result != null && result.longValue() >= 1) return true;
		return false;
	}

	/**
	 * Same check for web logins, compared lowercased. The deleted-recipient filter is enabled
	 * before the query runs, which is what matters for Hibernate filters, and nothing here
	 * disables it again.
	 */
	public boolean checkIfWebLoginExistsForOrg(String webLogin, Long companyId, Long personId)
	{
		if (StringUtility.isEmptyString(webLogin)) throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_WEB_LOGIN));
		if (companyId == null) throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
		if (personId == null) throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_PERS_ID));

		Query query = getSession().createQuery(QUERY_CHECK_IF_WEB_LOGIN_EXISTS);
		getSession().enableFilter("ExcludeDeletedRecipients");
		query.setParameter(0, webLogin.toLowerCase());
		query.setParameter(1, companyId);
		query.setParameter(2, personId);

		Long result = (Long)query.uniqueResult();
		if(result != null && result.longValue() >= 1) return true;
		return false;
	}

	/**
	 * For JSmith, the input becomes JSMITH, matches a stored jsmith through upper(), and jsmith is
	 * returned, so callers compare the result in lowercase.
	 */
	@SuppressWarnings("unchecked")
	public Set<String> checkIfWebLoginsExistForOrg(Set<String> webLogins, Long companyId)
	{
		// Normalize the casing of the incoming user names.
		Set<String> upperLogins = new HashSet<String>();
		for(String login: webLogins)
		{
			upperLogins.add(login.toUpperCase());
		}

		Query query = getSession().createQuery(QUERY_CHECK_IF_WEB_LOGINS_EXIST);
		query.setParameter("orgId", companyId);
		// Enable the filter that keeps deleted users out of the results.
		getSession().enableFilter("ExcludeDeletedRecipients");

		Set<String> matches = new HashSet<String>();
		queryInBatches(query, matches, upperLogins);

		return matches;
	}

	/**
	 * Counts all persons the session can see and narrows the count to int.
	 */
	@Override
	public int getSystemActivePersonCount()
	{
		Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_PERSONS);
		return ((Long)query.uniqueResult()).intValue();
	}

	@Override
	public String getPersonIdByTargetName( Organization org, String targetName)
	{
		Person p = getPersonByTargetName(org, targetName);
		if (p != null) return Long.toString(p.getId());
		return null;
	}

	/**
	 * A null or empty group collection returns an empty set without a query, avoiding an empty IN
	 * list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<Person> findPersonsInAdminGroups(
			Collection<AdministrativeGroup> adminGroups) {
		Collection<Person> result = new TreeSet<Person>();
		if(adminGroups != null && !adminGroups.isEmpty()) {
			Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession(); 
			Collection<Person> persons = currentSession.createQuery(
					QUERY_FIND_BY_ADMIN_GROUPS).setParameterList("adminGroups",adminGroups).list();
			if(persons != null) {
				result.addAll(persons);
			}
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<Person> findPersonsInAdminGroupsByIds(
			Collection<Long> adminGroupIds) {
		Collection<Person> result = new TreeSet<Person>();
		if(adminGroupIds != null && !adminGroupIds.isEmpty()) {
			Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession(); 
			Collection<Person> persons = currentSession.createQuery(
					QUERY_FIND_BY_ADMIN_GROUP_IDS).setParameterList("adminGroupIds",adminGroupIds).list();
			if(persons != null) {
				result.addAll(persons);
			}
		}
		
		return result;		
	}

	/**
	 * An empty or null permission name returns an empty set without a query.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<Person> findPersonsByPermission(Organization org,
			String permission) {
		Collection<Person> result = new TreeSet<Person>();
		if(!StringUtility.isEmptyString(permission)) {
			Query query = getCurrentSession().createQuery(QUERY_PERSONS_BY_PERMISSION);
			query.setParameter("org", org);
			query.setString("permission", permission);
			
			Collection<Person> persons = query.list();
			if(persons != null) {
				result.addAll(persons);
			}
		}
		
		return result;
	}
	
	/**
	 * Limits the query to one row because only existence matters.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean personHasPermission(String targetName, String permission)
	{
		Query q = getSession().createQuery(QUERY_PERSON_HAS_PERMISSION);
		q.setParameter("targetName", targetName);
		q.setParameter("permission", permission);
		q.setMaxResults(1);
		
		// if any result, then the user has the permission
		return q.list().size() > 0;
	}
	
	/**
	 * Method for all roles to use
	 */
	@Override
	public PersonsPage getPageOfPersons(Person targetUser, Organization org, SearchCriteria criteria,
								SearchCriteria customFieldCriteria, PaginationSettings paginationSettings) {
		// Uses no group criteria, no exclusions, no permission, active persons only, no role and
		// no proxy mode.
		return getPageOfPersons(targetUser,org,criteria,customFieldCriteria,null,null,null,true,null, paginationSettings, false);
	}

	/**
	 * Method for all roles to use
	 */
	@Override
	public PersonsPage getPageOfPersons(Person targetUser, Organization org, SearchCriteria criteria,
								SearchCriteria customFieldCriteria, SearchCriteria memberOfGroupCriteria,
								Collection<String> excludedPersonIds, String permission,
								boolean activeOnly,DefaultAdministrativeGroupImpl role, PaginationSettings paginationSettings, boolean isProxyUser)
	{
		// Proxy loading applies when the user has the login-as-agent permission in a non-default
		// organization, or when isProxyUser is true; both need a non-null user.
		boolean loadForProxy = (targetUser!=null && (targetUser.hasPermission("ability.act.LoginAsAgent") && !org.isDefaultCompany() || isProxyUser)) ?
				true : false;
		// The offset is (page - 1) * page size, so page 3 of 20 starts at record 40.
		int pageNumber = paginationSettings.getCurrentPageNumber();
		int pageSize =   paginationSettings.getDisplayListSize();
		Comparator<Object> comparator = paginationSettings.getComparator();
		String sortDirectionLabel = paginationSettings.getSortDirectionLabel();

		PersonsPageImpl page = new PersonsPageImpl();

		// Set the index of the first record to be retrieved.
		int firstRecord = (pageNumber - 1) * pageSize;

		// Two builders are made from the same criteria: this one receives the permission
		// restrictions, and the bypass builder receives only the status and exclusion conditions.
		// Its count is reported as the total before permission checks.
		HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(org, criteria, memberOfGroupCriteria, customFieldCriteria);
		hibernateQueryUtil.setIncludeSelect(true);
		hibernateQueryUtil.setSelectDistinct(true);



		// Create unbounded query
		HibernateQueryUtil hibernateQueryUtilBypassPermission=getHibernateUtil(org, criteria, memberOfGroupCriteria, customFieldCriteria);
		hibernateQueryUtilBypassPermission.setIncludeSelect(true);
		hibernateQueryUtilBypassPermission.setSelectDistinct(true);

		Collection<AdministrativeGroup> targetAdminRoles = new HashSet<AdministrativeGroup>(BUFFER_SIZE);
		Collection<AdministrativeGroup> permissionRoles = new HashSet<AdministrativeGroup>(BUFFER_SIZE);

		// An explicit role always restricts the listing to members of that group, for every
		// caller.
		if ( role!=null){
			permissionRoles.add(role);
		}

		//Validate the target user has permission to the list and setup the query accordingly
		applyTargetUserPermissions(org.getId(),targetUser,targetAdminRoles,permissionRoles,hibernateQueryUtil,role,permission,loadForProxy);

		if (activeOnly) {
			hibernateQueryUtil.and("person.status =\'"+Status.ACTIVE+"\'");
			hibernateQueryUtilBypassPermission.and("person.status =\'"+Status.ACTIVE+"\'");
		}

		// Computed once and reused by both permission bindings, so the clause text and the bound
		// parameters agree.
		boolean hasSupervisees = hasSupervisees(targetUser);

		// Exclude a collection of users
		Map<String, List<Long>> listMap=new HashMap<String, List<Long>>();
		// Exclusions are split into lists of at most 1000 ids, each under its own parameter: 2500
		// ids become exc0 and exc1 with 1000 each and exc2 with 500. Both builders share the same
		// names and lists.
		if ((excludedPersonIds != null) && (excludedPersonIds.size() > 0)) {
			int maxInClauseSize=1000;
			List<Long> idList = new ArrayList<Long>(maxInClauseSize);
			int count = 0;

			for(String excludedId : excludedPersonIds) {
				idList.add( Long.valueOf( excludedId));

				if(idList.size() == maxInClauseSize) {
					addExcludedIdList(hibernateQueryUtil, idList, count,listMap);
					addExcludedIdList(hibernateQueryUtilBypassPermission, idList, count,listMap);
					count++;
					idList = new ArrayList<Long>(maxInClauseSize);
				}
			}

			// Add this list (less than max size) now
			addExcludedIdList(hibernateQueryUtil, idList, count,listMap);
			addExcludedIdList(hibernateQueryUtilBypassPermission, idList, count,listMap);
		}

		// Retrieve the size of the result set.
		Query countQuery = hibernateQueryUtil.getCountQuery();
		Query countQueryBypassPermission=hibernateQueryUtilBypassPermission.getCountQuery();

		// Exclusion lists are bound on both count queries, while permission parameters go only on
		// the restricted one.
		for(Entry<String, List<Long>> entry : listMap.entrySet())
		{

			countQuery.setParameterList(entry.getKey(), entry.getValue().toArray());
			countQueryBypassPermission.setParameterList(entry.getKey(), entry.getValue().toArray());
		}

		applyTargetUserPermissionsToQuery(countQuery,targetUser,hasSupervisees, targetAdminRoles,permissionRoles,loadForProxy,hibernateQueryUtil);

		// The bypass count always runs, even when the restricted query is skipped.
		Long sizeBypassPermission=(Long)countQueryBypassPermission.uniqueResult();
		int size=0;
		// When this is false, the page keeps total 0, an empty person list and zero pages, but the
		// bypass total is still set.
		if (shouldExecuteQuery(targetUser,loadForProxy,targetAdminRoles,hasSupervisees)){
			size=((Long)countQuery.uniqueResult()).intValue();

			// Clamps the offset so a page number past the end returns no rows rather than a
			// negative result.
			if (firstRecord > size) {
				firstRecord = size;
			}

			// Apply the Comparator.
			List<String> columnsToOrder = new ArrayList<String>();
			// Comparators are recognised by their class; anything other than target name, site or
			// timezone sorts by last name and then first name. A REVERSE label sorts descending.
			if (comparator != null) {
				if (comparator.getClass().equals(PersonImpl.getPersonTargetNameComparator().getClass())) {
					columnsToOrder.add("targetName");
				} else 	if (comparator.getClass().equals(PersonImpl.getPersonSiteComparator().getClass())) {
					columnsToOrder.add("currentSite.name");
				} else if (comparator.getClass().equals(PersonImpl.getPersonPreferredTimezoneComparator().getClass())) {
					columnsToOrder.add("preferredTimezone.timeZone.name");
				} else {
					columnsToOrder.add("lastName");
					columnsToOrder.add("firstName");
				}
				boolean order = !"REVERSE".equals(sortDirectionLabel) ;
				hibernateQueryUtil.orderBy(columnsToOrder, order, true);
			}

			// Build the query
			Query query = hibernateQueryUtil.getQuery();
			for(Entry<String, List<Long>> entry : listMap.entrySet())
			{
				query.setParameterList(entry.getKey(), entry.getValue().toArray());
			}

			applyTargetUserPermissionsToQuery(query, targetUser,hasSupervisees, targetAdminRoles,permissionRoles,loadForProxy,hibernateQueryUtil);

			// Set the limits of the query.
			if (pageSize > 0) {
				query.setMaxResults(pageSize);
			}
			if (firstRecord > 0) {
				query.setFirstResult(firstRecord);
			}

			// Run the query.
			List<Person> persons = getPersons(query, pageSize);
			page.setPersons(persons);
			// Pages are rounded up: 45 persons with a page size of 20 give 2 full pages plus 1, so
			// 3.
			if (pageSize > 0) {
				int numberOfPages = size/pageSize;
				if (size%pageSize > 0) {
					numberOfPages++;
				}
				page.setNumberOfPages(numberOfPages);
			} else {
				page.setNumberOfPages(1);
			}
			page.setNextPageNumber(pageNumber+1);
		}
		page.setTotal(size);
		page.setTotalBypassPermissionCheck(sizeBypassPermission);
		return page;
	}

	/**
	 * Adds a not-in clause for one batch and records its values under the same parameter name; the
	 * caller binds them later on each query the builder produces.
	 */
	private void addExcludedIdList(HibernateQueryUtil hibernateQueryUtil, List<Long> idList, int count, Map<String, List<Long>> listMap)
	{
		if (!idList.isEmpty()) {
			String paramName = "exc" + count;
			hibernateQueryUtil.addClause(" and id not in (:"+paramName+") ", false);
			listMap.put(paramName, idList);

		}
	}

	/**
	 * A null user means no restriction. Otherwise the listing runs for company admins, super
	 * admins and support users, for users with grant target groups or supervisees, and in proxy
	 * mode.
	 */
	boolean shouldExecuteQuery(Person targetUser, boolean loadForProxy,Collection<AdministrativeGroup> targetAdminRoles, boolean hasSupervisees)
	{
		boolean targetUserNull = targetUser == null;
		boolean targetUserHasSpecialRole = (!targetUserNull) &&(targetUser.isCompanyAdmin() || targetUser.isSuperAdmin() || targetUser.isSupportUser());
		boolean targetHasAdminRolesOrSupervisedUsers = (!targetUserNull) && ((!targetAdminRoles.isEmpty()) || hasSupervisees);

		return targetUserNull || targetUserHasSpecialRole || targetHasAdminRolesOrSupervisedUsers || loadForProxy;
	}

	/**
	 * A query returning one column yields persons directly; otherwise the person is taken from the
	 * first column of each row.
	 */
	@SuppressWarnings("unchecked")
	private List<Person> getPersons(Query query, int pageSize)
	{
		List<Person> persons = new ArrayList<Person>(pageSize);
		if (query.getReturnTypes().length==1)// query is person select statement
		{
			List<Person> results = query.list();
			persons.addAll(results);
		}
		else
		{
			List<Object[]> results = query.list();
			for (Object[] objArray : results) {
				persons.add(( Person ) objArray[0]);
			}
		}
		return persons;
	}

	/*
	 * First applies admin group permission selected to the query (individual permissions expanded to each admin group)
	 *
	 * If the non admin is a supervisor then we are
	 * looking to display all users that are supervised or that are supervised by those with supervisors admin
	 * access in the admin groups of supervised users.
	 *
	 * If the non admin is not supervisor then only display users supervised or whose admin group contains
	 * supervisors with the same admin groups as the target user.
	 *
	 * If the non-admin is an admin and not a supervisor then only non admin's and admin's with the same
	 * admin group as targetUser will be displayed.
	 */
	private void applyTargetUserPermissions(long orgId, Person targetUser,Collection<AdministrativeGroup> targetAdminRoles,
			Collection<AdministrativeGroup> permissionRoles,HibernateQueryUtil hibernateQueryUtil, DefaultAdministrativeGroupImpl role, String permission, boolean loadForProxy)
	{


		// Restricted users get clauses based on the groups targeted by their View, Use or Edit
		// Person grants, widened to their supervisees when they have any; users with neither
		// grants nor supervisees get no clause here, and shouldExecuteQuery then skips the query.
		if (targetUser != null)
		{
			if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() && !targetUser.isSupportUser() && !loadForProxy)
			{
				targetAdminRoles.addAll(getCurrentSession().createQuery(
						" select distinct pg.targetAdminGroup from com.mitebex.apex.model.Person person "+
						" left join person.administrativeGroups ag left join ag.permissionGrants pg "+
						"  where person = :targetUser and pg.permission.name in ( " +
						"'View Person','Use Person','Edit Person')").
						setParameter("targetUser", targetUser).list());


				boolean  hasSupervisees = hasSupervisees(targetUser);

				if (!targetAdminRoles.isEmpty())
				{
					if (hasSupervisees){
						hibernateQueryUtil.and(
								" exists (  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "+
								" where ag = any elements(person.administrativeGroups)"+
								hibernateQueryUtil.buildInClause("and","ag","targetRoles",targetAdminRoles)+" ) or "+
								" exists ( from com.mitebex.apex.model.Person as p1 "+
								" where p1 = :targetUser"+
								" and person in elements(p1.personsSupervised) )");
					} else {
						hibernateQueryUtil.and(
								" exists (  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "+
								" where ag = any elements(person.administrativeGroups) "+
								hibernateQueryUtil.buildInClause("and","ag","targetRoles",targetAdminRoles)+" )");
					}
				}
				else if (hasSupervisees)
				{
					hibernateQueryUtil.and(" exists ( from com.mitebex.apex.model.Person as p1 "+
							" where p1 = :targetUser "+
							" and person in elements(p1.personsSupervised) )");
				}
			}

			// With no role requested, or when a user who is neither super admin nor support user
			// asks for the Super Admin role, persons in a SUPER group that is not also a COMPANY
			// group are hidden.
			if (role==null || (!targetUser.isSuperAdmin()  && "Super Admin".equals(role.getName())   && !targetUser.isSupportUser())) {
				hibernateQueryUtil.and(" not exists "+
						" (  select ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "+
						" inner join ag.roles as role  where ag in elements(person.administrativeGroups) "+
						"and role.name = 'SUPER' and "+
						" ag not in (  select ag1 from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1 "+
						" inner join ag1.roles as role1  where role1.name = 'COMPANY')"+
						")");
			}

			// A permission name expands to every group in the organization whose roles carry it,
			// added to any explicit role.
			if (permission!=null){
				String groupByPermQuery = "select distinct ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
				"left join ag.roles as role left join role.permissions as perm where ag.organization.id =:orgId and perm.name = :permission";

				permissionRoles.addAll(getCurrentSession().createQuery(groupByPermQuery).setParameter(
				"permission", permission).setParameter("orgId", Long.valueOf(orgId)).list())
				;
			}
		}

		// This clause is applied even when the user is null, so a role or permission still narrows
		// an unrestricted listing.
		if (!permissionRoles.isEmpty()){
			hibernateQueryUtil.and(" exists "+
					" (  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "+
					" where ag = any elements(person.administrativeGroups)"+
					hibernateQueryUtil.buildInClause("and", "ag","permissionRoles",permissionRoles)+")");
		}
	}

	/**
	 * Binds exactly the parameters that applyTargetUserPermissions wrote into the text: targetUser
	 * only with supervisees, targetRoles only with grant groups, permissionRoles whenever that set
	 * is non-empty. Changing one method's conditions without the other leaves a parameter missing
	 * or extra.
	 */
	private void applyTargetUserPermissionsToQuery(Query query,
			Person targetUser,boolean hasSupervisees, Collection<AdministrativeGroup> targetAdminRoles,
			Collection<AdministrativeGroup> permissionRoles, boolean loadForProxy,HibernateQueryUtil hibernateQueryUtil) {

			if (targetUser != null && !targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin()
					&& !targetUser.isSupportUser() && !loadForProxy)
		{
				if (hasSupervisees)
				{
					query.setParameter("targetUser", targetUser);
				}

				if (!targetAdminRoles.isEmpty()){
					hibernateQueryUtil.setInClauseParameters(query,"targetRoles",targetAdminRoles);
				}
			}

			if (!permissionRoles.isEmpty()) {
				hibernateQueryUtil.setInClauseParameters(query,"permissionRoles",permissionRoles);

			}
	}
	/**
	 * Checks whether one active person falls inside the search criteria. The person id is written
	 * into the text as a numeric literal, and a count of exactly 1 means the person matches.
	 */
	@Override
	public boolean containsUserInSearch(Person targetPerson, Organization organization, SearchCriteria criteria,
			SearchCriteria customFieldCriteria) {
		HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(organization, criteria, null, customFieldCriteria);
		hibernateQueryUtil.setIncludeSelect(true);
		hibernateQueryUtil.setSelectDistinct(true);

		hibernateQueryUtil.and("person.status ='"+Status.ACTIVE+"'");
		hibernateQueryUtil.and("person.id = "+targetPerson.getId());
		// Retrieve the size of the result set.
		Query countQuery = hibernateQueryUtil.getCountQuery();
		Integer size=((Long)countQuery.uniqueResult()).intValue();
		return size.intValue()==1;
	}

	/**
	 * Inner page holder whose nextRecordNumber field actually holds the next page number; negative
	 * values are stored and returned as 0.
	 */
	public class PersonsPageImpl implements PersonsPage
	{
		private List<Person> persons;
		private int numberOfPages, total, nextRecordNumber;
		private long totalBypassPermissionCheck;

		/**
		 * Creates the list on first access, so a skipped query still yields an empty list rather
		 * than null.
		 */
		public List<Person> getPersons() {
			if (persons == null) persons = new ArrayList<Person>();
			return persons;
		}

		public void setPersons(List<Person> persons) {
			this.persons = persons;
		}

		public void addPersons(Collection<Person> persons) {
			getPersons().addAll(persons);
		}

		public int getNumberOfPages() {
			return numberOfPages;
		}

		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}

		public int getNextPageNumber() {
			if (nextRecordNumber < 0) {
				return 0;
			} else {
				return nextRecordNumber;
			}
		}

		public void setNextPageNumber(int nextRecordNumber) {
			if (nextRecordNumber > -1) {
				this.nextRecordNumber=nextRecordNumber;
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

	public Person getPersonByTargetName(String targetName)
	{
		return getPersonByTargetName(null, targetName);
	}

	/**
	 * A null organization searches every organization; a name that exists in several makes
	 * uniqueResult throw, which surfaces as the database exception. The deleted-recipient filter
	 * hides soft-deleted persons from the match.
	 */
	public Person getPersonByTargetName(Organization org, String targetName)
	{
		String query = (org == null) ? QUERY_FIND_BY_TARGET_NAME : QUERY_FIND_BY_TARGET_NAME_IN_ORG;
		Query q = getSession().createQuery(query);
		getSession().enableFilter("ExcludeDeletedRecipients");
		q.setParameter("lowerTargetName", targetName.toLowerCase());

		if (org != null) {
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
		finally {
			getSession().disableFilter("ExcludeDeleteRecipients");
		}
	}

	/**
	 * Uses the web credential login query, so the match is on the lowercased web login name and
	 * the proxy and mapped users come back fetched.
	 */
	public Person getPersonByWebLoginId(Organization org, String webLogin) {

		String query = QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG;
		Query q = getSession().createQuery(query);
		getSession().enableFilter("ExcludeDeletedRecipients");
		q.setParameter(0, webLogin.toLowerCase());
		if (org != null) q.setParameter(1, Long.valueOf(org.getId()));

		try {
			return (Person) q.uniqueResult();
		}
		catch (HibernateException ex)
		{
			throw new TelviRoDatabaseException(ex);
		}
		finally {
			getSession().disableFilter("ExcludeDeleteRecipients");
		}
	}

	/**
	 * This method checks if the users targetName exists in an organisation
	 *
	 */
	public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long personId)
	 {


		// An empty name throws; otherwise the result is true when another non-deleted PERSON
		// recipient in the organization has the same name, ignoring case.
		if (StringUtility.isEmptyString(targetName)) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_TARGET_NAME));
		}

		Query q = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_EXISTS);
		getSession().enableFilter("ExcludeDeletedRecipients");
		q.setParameter("targetName", targetName.toLowerCase());
		q.setParameter("orgId", Long.valueOf(orgId));
		q.setParameter("id", Long.valueOf(personId));


		return q.list().size() > 0;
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

	@SuppressWarnings("unchecked")
	@Override
	public Collection<Person> findPersonWithMatchingCustomField(String customFieldName,Organization org,String fieldValue,PredicateOperatorType operator)
	{
		// The field name is compared with LIKE after lowercasing, so % or _ in it act as
		// wildcards; the value pattern follows the operator as in the query constant.
		Query query = getSession().createQuery(QUERY_PERSON_BY_CUSTOM_VALUE);
		query.setParameter("org", org);
		query.setParameter("fieldName", customFieldName);
		query.setParameter("fieldValue", fieldValue);
		query.setParameter("operator", operator.getName());
		return query.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<Person> findPersonWithMatchingField(PersonFieldType fieldType,Organization org,String fieldValue,PredicateOperatorType operator)
	{
		// Composes the organization query, one column fragment and the LIKE pattern. LASTNAME with
		// STARTS_WITH and Mc compares lower(p.lastName) with lower('Mc%'); any other field type
		// throws the invalid-data exception.
		String queryString;
		if (fieldType == PersonFieldType.FIRSTNAME) {

			queryString = QUERY_PERSON_BY_ORG;
			queryString+=FIRST_NAME_CRITERIA;
			queryString+=LIKE_OPERATOR_CRITERIA;

		} else if (fieldType == PersonFieldType.LASTNAME) {

			queryString = QUERY_PERSON_BY_ORG;
			queryString+=LAST_NAME_CRITERIA;
			queryString+=LIKE_OPERATOR_CRITERIA;

		} else if (fieldType == PersonFieldType.USERID) {

			queryString = QUERY_PERSON_BY_ORG;
			queryString+=USER_ID_CRITERIA;
			queryString+=LIKE_OPERATOR_CRITERIA;

		} else if (fieldType == PersonFieldType.LANGUAGE) {

			queryString = QUERY_PERSON_BY_ORG;
			queryString+=LANGUAGE_CRITERIA;
			queryString+=LIKE_OPERATOR_CRITERIA;

		} else if (fieldType == PersonFieldType.SITE) {

			queryString = QUERY_PERSON_BY_ORG;
			queryString+=SITE_CRITERIA;
			queryString+=LIKE_OPERATOR_CRITERIA;

		} else if (fieldType == PersonFieldType.TIMEZONE) {

			queryString = QUERY_PERSON_BY_ORG;
			queryString+=TIMEZONE_CRITERIA;
			queryString+=LIKE_OPERATOR_CRITERIA;

		} else {
			throw new TelviRoInvalidDataException("Invalid Person Field Type:" + fieldType.toString());
		}
		Query query = getSession().createQuery(queryString);
		query.setParameter("org", org);
		query.setParameter("fieldValue", fieldValue);
		query.setParameter("operator", operator.getName());

		return query.list();
	}

    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * Return a count of all users with the specified OrgRole who are both
     * active and not deleted and not the logged in user.
     *
     * @param orgRole
     * @param personId the id of the person to exclude. This is the logged in user's person Id.
     * @return count of active users assigned to the specified role
     */
    @Override
    public int getActiveAdminCount(OrgRole orgRole, long personId) {
        Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_ADMIN);
        query.setParameter(0, orgRole);
        query.setParameter(1, personId);
        query.setParameter(2, Status.ACTIVE);

        return ((Long)query.uniqueResult()).intValue();
    }

	@Override
	public boolean usedBySingleRoleUser(long id) {
		   // True when at least one person has the group with this id as their only administrative
		   // group.
		   Query query = getSession().createQuery(QUERY_COUNT_SINGLE_ROLE_PERSON_BY_ROLE);
		   query.setParameter(0, id);
	        Long result = (Long)query.uniqueResult();
	        if(result != null && result.longValue() >= 1) return true;
	        return false;
	}

    /**
     * Return a count of all users with the Mobile Gateway permission in the specified organization
     * @param org
     * @return
     */
    public int getNumberOfMobileGatewayUsersByOrg(Organization org) {
        Query query = getSession().createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER_BY_ORG);
        query.setParameter(0, true);
        query.setParameter(1, org);

        return ((Long)query.uniqueResult()).intValue();
    }

    /**
     * Return a count of all users with the Mobile Gateway permission in the specified organization,
     * excluding the specified user
     * @param personId
     * @param org
     * @return
     */
    public int getNumberOfMobileGatewayUsersExcludeUserByOrg(long personId, Organization org) {
        Query query = getSession().createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER_BY_ORG);
        query.setParameter(0, true);
        query.setParameter(1, personId);
        query.setParameter(2, org);

        return ((Long)query.uniqueResult()).intValue();
    }

	/**
	 * Maps organization id to its count of mobile users; organizations with none are simply absent
	 * from the map.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, Long> getMobileGatewayUsersCounts() {

		Map<Long, Long> counts = new HashMap<Long, Long>();

		Query q = getSession().createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER_GROUP_BY_ORG);
		q.setParameter("hasMobileAccess", Boolean.valueOf(true));

		List<Object[]> list = q.list();

		for(Object[] l : list) {
			counts.put((Long)l[0], (Long)l[1]);
		}

		return counts;
	}

	/**
	 * Return a count of all users that hold both a super admin and a company admin role
	 */
	@Override
	public int getNumberOfMergedAccountUsers() {
		// The two role names are bound in the order the query's subqueries expect, SUPER first and
		// COMPANY second.
		Query query = getSession().createQuery(QUERY_COUNT_MERGED_ACCOUNT_PERSON);
		query.setParameter(0, "SUPER");
		query.setParameter(1, "COMPANY");

		return ((Long)query.uniqueResult()).intValue();
	}
	
	/**
     * Return a count of all users with the Active status which are both
     * active and not deleted in specified organization
     *
     * @param org organization entity to get the active user count
     * @return count of active users in the organization
     */
    public int getActivePersonCountByOrg(Organization org) {
    	
    	// The filter is enabled and then disabled under the same name in finally, so later queries
    	// in the session are unaffected even when this one fails.
    	getSession().enableFilter("ExcludeDeletedRecipients");

    	try {
    		Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_PERSON_BY_ORG);
            query.setParameter(0, org);
            return ((Long)query.uniqueResult()).intValue();
    		
    	} finally {
    		getSession().disableFilter("ExcludeDeletedRecipients");
    	}
    	
    }
    
	/**
	 * Organizations without active persons do not appear in the map; deletion is tested through
	 * the -1 marker rather than the session filter.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, Long> getActivePersonCounts() {

		Map<Long, Long> counts = new HashMap<Long, Long>();

		Query q = getSession().createQuery(QUERY_COUNT_ACTIVE_PERSON);
		
		List<Object[]> list = q.list();

		for(Object[] l : list) {
			counts.put((Long)l[0], (Long)l[1]);
		}

		return counts;
	}

	/**
	 * Case-insensitive lookup by organization id with deleted persons filtered out; more than one
	 * match throws through uniqueResult and is rethrown as the database exception.
	 */
	public Person getPersonByTargetNameInOrg(String targetName, long orgId)
	{
		Session session = getSession();
		Query q = session.createQuery(QUERY_FIND_BY_TARGET_NAME_WITH_ORG);
		session.enableFilter("ExcludeDeletedRecipients");
		q.setParameter("lowerTargetName", targetName.toLowerCase());
		q.setParameter("orgId", Long.valueOf(orgId));
		try
		{
			return (Person) q.uniqueResult();
		}
		catch (HibernateException ex)
		{
			throw new TelviRoDatabaseException(ex);
		}
		finally {
			session.disableFilter("ExcludeDeleteRecipients");
		}
	}

	/**
	 * Looks up a person by the exact (case sensitive) target name within an organization.
	 */
	@SuppressWarnings("unchecked")
	public Person getPersonByTargetNameInOrgCS(String targetName, long orgId)
	{
		Object[] params = new Object[] { targetName, orgId };
		List<Person> l = getHibernateTemplate().find(QUERY_FIND_BY_TARGET_NAME_IN_ORG_CASE_SENSITIVE, params);
		if (!l.isEmpty()) return l.get(0);
		return null;
	}

	/**
	 * Succeeds whenever both names exist in their organizations, without checking any credential
	 * or permission. An unknown name gives UNKNOW_USER together with a message, and on success the
	 * target person is attached.
	 */
	public Authentication authenticateSudoLogin(String sudoUsername, String targetUsername, long orgId,
			long targetOrgId)
	{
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

    /**
     * Return a count of all users with the Mobile Gateway permission, excluding
     * the given user
     *
     * @param personId id of the the user to exclude
     * @return count of users with the Mobile Gateway permission, excluding the given user
     */
    public int getNumberOfMobileGatewayUsersExcludeUser(Long personId) {
        Query query = getSession().createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER);
        query.setParameter(0, true);
        query.setParameter(1, personId);

        return ((Long)query.uniqueResult()).intValue();
    }

    /**
     * Return a count of all users with the Mobile Gateway permission
     *
     *
     * @return count of users
     */
    public int getNumberOfMobileGatewayUsers() {
        Query query = getSession().createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER);
        query.setParameter(0, true);

        return ((Long)query.uniqueResult()).intValue();
    }

    /**
     * Returns a list of all persons in the entire telviro system. This should only be used for
     * administrative operations.
     *
     * @return a List of all <code>Person</code>s in the system.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Person> getAllPersons() {
    	// Loads every person in every organization at once; only the session's enabled filters
    	// limit it.
    	Query query = getSession().createQuery(QUERY_FIND_PERSONS);
        return query.list();
    }

    @Override
    protected Session getCurrentSession()
    {
    	// Takes the session factory's current session directly rather than the template's session.
    	return getHibernateTemplate().getSessionFactory().getCurrentSession();
    }

	@Override
	public long purgeDeletedPersons(long retentionPeriod) {
		// Only persons deleted before the retention cutoff are purged.
		Date date=new Date(DateUtil.getInstance().getGMTDate().getTime()-retentionPeriod);
		// Steps one to three clear favourites, supervisor links and TMP_RPMT rows first; the
		// PERSONS delete then removes only rows no other checked table references, and the orphan
		// cleanup removes the matching recipients. The -1 bound each time is the live deletion
		// marker.
		SQLQuery query1 = getSession().createSQLQuery(PURGE_DELETED_PERSONS1);
		query1.setParameter(0, Long.valueOf(-1));
		query1.setParameter(1, Long.valueOf(-1));
		query1.setParameter(2, date);
		query1.executeUpdate();

		SQLQuery query2= getSession().createSQLQuery(PURGE_DELETED_PERSONS2);
		query2.setParameter(0, Long.valueOf(-1));
		query2.setParameter(1, Long.valueOf(-1));
		query2.setParameter(2, date);
		query2.executeUpdate();

		SQLQuery query3= getSession().createSQLQuery(PURGE_DELETED_PERSONS3);
		query3.setParameter(0, Long.valueOf(-1));
		query3.setParameter(1, Long.valueOf(-1));
		query3.setParameter(2, date);
		query3.executeUpdate();

		SQLQuery query4= getSession().createSQLQuery(PURGE_DELETED_PERSONS4);
		query4.setParameter(0, Long.valueOf(-1));
		query4.setParameter(1, Long.valueOf(-1));
		query4.setParameter(2, date);

		int updateResult = query4.executeUpdate();

		SQLQuery query5= getSession().createSQLQuery(PURGE_ORPHANED_RECIPIENTS);
		query5.executeUpdate();


		// Returns only the number of PERSONS rows deleted; the rows removed by the other
		// statements are not counted.
		return updateResult;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> getPersonTargetNamesBySiteIds(List<Long> siteIds) {
		// The clause text and the parameter binding both use the name ids, so the two helper calls
		// must agree; only persons at active sites who are not deleted are listed, each name once.
		HibernateQueryUtil queryUtil = new HibernateQueryUtil();
		queryUtil.setHibernateSession(getSession());
		String queryStr = "select distinct p.targetName from com.mitebex.apex.model.Person p " +
				" where p.currentSite.status = :status and p.deletedId = -1 " +
				queryUtil.buildInClause("and","p.currentSite.id","ids",siteIds);
		queryUtil.setQueryString(queryStr);
		Query query = queryUtil.getQuery();
		query.setParameter("status", SiteStatus.ACTIVE);
		queryUtil.setInClauseParameters(query, "ids", siteIds);
		List<String> results = query.list();

		return results;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<Long, Long> getPersonCountBySiteIds(List<Long> siteIds) {
		// Counts non-deleted persons per active site; sites with no persons are left out of the
		// map.
		HibernateQueryUtil queryUtil = new HibernateQueryUtil();
		queryUtil.setHibernateSession(getSession());
		String queryStr = "select p.currentSite.id, count(p) from com.mitebex.apex.model.Person p " +
				" where p.currentSite.status = :status and p.deletedId = -1 " +
				queryUtil.buildInClause("and","p.currentSite.id","ids",siteIds) + " group by p.currentSite.id";
		queryUtil.setQueryString(queryStr);
		Query query = queryUtil.getQuery();
		query.setParameter("status", SiteStatus.ACTIVE);
		queryUtil.setInClauseParameters(query, "ids", siteIds);

		List<Object[]> results = query.list();

		Map<Long, Long> siteIdPersonCountMap = new HashMap<Long, Long>();

		if (results != null) {
			for (Object[] siteCountArr : results) {
				Long siteId = (Long) siteCountArr[0];
				Long personCount = (Long) siteCountArr[1];

				siteIdPersonCountMap.put(siteId, personCount);
			}
		}
		return siteIdPersonCountMap;
	}
	
	public MessagePanelRecipientDAO getMessagePanelRecipientDAO() {
		return messagePanelRecipientDAO;
	}

	public void setMessagePanelRecipientDAO(
			MessagePanelRecipientDAO messagePanelRecipientDAO) {
		this.messagePanelRecipientDAO = messagePanelRecipientDAO;
	}

	public RebScenarioDAO getRebScenarioDAO() {
		return rebScenarioDAO;
	}

	public void setRebScenarioDAO(RebScenarioDAO rebScenarioDAO) {
		this.rebScenarioDAO = rebScenarioDAO;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Person getPersonByTargetNameInOrgForWebAuthentication(long orgId,
			String targetName) {
		// Matches the lowercased target name within the organization id and fetches proxy and
		// mapped users; no deleted-recipient filter is enabled here.
		Query q = getSession().createQuery(QUERY_AUTHENTICATE_TARGET_NAME_WITH_ORG);
		q.setParameter("orgId", Long.valueOf(orgId));
		q.setParameter("lowerTargetName", targetName.toLowerCase());

		try {
			return (Person) q.uniqueResult();
		} catch(HibernateException ex){
			throw new TelviRoDatabaseException(ex);
		}
	}

	@Override
	public void savePlaceSetting(long personId, String place, String setting,
			String value) {
		// Ignores non-positive ids and unknown place and setting pairs. A non-empty value creates
		// the place record if needed and stores the setting, while a null or empty value removes
		// the setting and returns early when no record exists. getPlaceSettings may itself save or
		// delete records while loading.
		if(personId <= 0 ) return;
		if(null == PlaceSettingsUtil.getPlaceSettingEnumConstant(place, setting)) return;
		
		Map<String, PersonPlaceSettings> personPlaceSettingMap = getPlaceSettings(personId);
		PersonPlaceSettings personPlaceSettings = null;
		
		personPlaceSettings = personPlaceSettingMap.get(place);
		if(null == personPlaceSettings && null != value && !value.isEmpty()){
			personPlaceSettings = new PersonPlaceSettings();
			personPlaceSettings.setPersonId(personId);
			personPlaceSettings.setPlace(place);
			personPlaceSettings.addSetting(setting.toString(), value);
		} else if(null != value && !value.isEmpty()){
			personPlaceSettings.addSetting(setting.toString(), value);
		}else {
			// Nothing to remove when the place has no stored settings
			if(null == personPlaceSettings) return;
			personPlaceSettings.getSettings().remove(setting);
		}

		getSession().saveOrUpdate(personPlaceSettings);
	}
	
	@Override
	public void savePlaceSetting(PersonPlaceSettings personPlaceSettings){
		if(null == personPlaceSettings) return;
		// The sanitized object is what gets saved, and it may be a different instance from the
		// argument.
		PersonPlaceSettings sanitizedPersonPlaceSettings = PlaceSettingsUtil.sanitizePersonPlaceSetting(personPlaceSettings);
		getSession().saveOrUpdate(sanitizedPersonPlaceSettings);
	}
	
	@Override
	public void removePlaceSetting(PersonPlaceSettings personPlaceSettings){
		getSession().delete(personPlaceSettings);
	}

	@Override
	public void removePlaceSettingByPerson(long personId){
		// Bulk delete that runs in the database directly; settings objects already in the session
		// are not updated.
		Query query = getSession().createQuery(QUERY_DELETE_PERSON_PLACE_SETTINGS_BY_PERSONID);
		query.setParameter("personId", personId);
		query.executeUpdate();
	}
	
	/**
	 * Loads a person's settings keyed by place and repairs them on read: a row that loses entries
	 * in sanitization is saved in its sanitized form, and a row that fails sanitization with the
	 * invalid-data exception is deleted and left out. When two rows share a place, the later one
	 * wins.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, PersonPlaceSettings> getPlaceSettings(long personId) {
		
		Query query = getSession().createQuery(QUERY_PERSON_PlACE_SETTINGS_BY_PERSONID);
		query.setParameter("personId", personId);
		List<PersonPlaceSettings> placeSettings = null;
		try {
			placeSettings = query.list();
		} catch(HibernateException ex){
			throw new TelviRoDatabaseException(ex);
		}
		
		Map<String, PersonPlaceSettings> personPlaceSettingsMap = new HashMap<String, PersonPlaceSettings>();
		
		for(PersonPlaceSettings place : placeSettings){
			PersonPlaceSettings sanitizedPersonPlaceSettings;
			try{
				sanitizedPersonPlaceSettings = PlaceSettingsUtil.sanitizePersonPlaceSetting(place);
				if(place.getSettings().size() != sanitizedPersonPlaceSettings.getSettings().size()){
					savePlaceSetting(sanitizedPersonPlaceSettings);
				}
			} catch(TelviRoInvalidDataException e){
				removePlaceSetting(place);
				continue;
			}
			personPlaceSettingsMap.put(place.getPlace(), sanitizedPersonPlaceSettings);
		}
		return personPlaceSettingsMap;
	}
}
