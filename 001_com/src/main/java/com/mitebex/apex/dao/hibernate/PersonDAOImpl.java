/*
 * Holds the query texts the person data access object runs: HQL lookups of persons by target name,
 * credential, role, permission, group, site and custom value, native SQL counts over the
 * recipients and role tables, and native delete statements that purge deleted persons. The queries
 * share a small set of named parameters, mainly :orgId or :org for organization scope, :match for
 * lists and :personId for exclusion. Live rows are marked throughout by a deleted id of -1, and
 * the purge statements treat any other value as deleted. Several queries compare against
 * pre-lowered or upper-cased columns, so the caller must case-fold the bound value the same way.
 */
package com.mitebex.apex.dao.hibernate;
import com.mitebex.apex.dao.PersonDAO;

/**
 * Hibernate implementation of {@link PersonDAO}.
 */
public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO {

    public static final String COL_TEST_STATUS = "Valid";
    public static final String COL_STATUS = "Status";

     /**
      * Holds a fixed limit of 1000 for list sizes; the IN-clause bound below is one less.
      */
     private static final int LIST_LIMIT = 1000;

    /*
     * Upper bound on the number of elements placed in a single IN clause.
     */
     private static final int MAX_IN_CLAUSE_SIZE = 999;

     /**
      * Sets the starting capacity, in characters, for building query text.
      */
     private static final int BUFFER_SIZE  = 128;




	private static final String EXCLUDE_DELETED_RECIPIENTS_FILTER = "ExcludeDeletedRecipients";
	private static final String QUERY_FIND_PERSONS =
			"from com.mitebex.apex.model.Person p ";
	/**
	 * Reaches the role through the person's administrative groups, and distinct keeps one row for
	 * a person who holds the role through several groups.
	 */
	private static final String QUERY_FIND_BY_ROLE =
			"select distinct p " +
			"from com.mitebex.apex.model.Person p , " +
			"com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
			"where ag in elements(p.administrativeGroups) " +
			"and :role in elements(ag.roles) ";
	/**
	 * Counts persons in the organization who belong to group :roleId and to no other group,
	 * because the grouped subquery keeps a person only when their total group count is exactly 1.
	 * For example, a person in groups 5 and 7 gives a count of 2 there, so is skipped even when
	 * :roleId is 5.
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
	 * Both subqueries test the same joined group, so a person counts only through a group that
	 * holds the role named :role1 and also the one named :role2. The count runs over joined rows,
	 * so a person with two such groups adds two.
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

	/**
	 * The stored column is already lower-case and the parameter is not lowered here, so binding
	 * "Alice" finds nothing where "alice" matches.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME =
			"from com.mitebex.apex.model.Person p " +
			"where p.lowerTargetName = :lowerTargetName ";

	/**
	 * Binds the organization as an entity, while the similar query below binds its id.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG =
			"from com.mitebex.apex.model.Person p " +
			"where p.lowerTargetName = :lowerTargetName " +
			"  and p.organization = :organization ";

	/**
	 * Compares the stored target name exactly, so letter case must match, unlike the lower-case
	 * lookups around it.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG_CASE_SENSITIVE =
			"from com.mitebex.apex.model.Person p " +
			"where p.targetName = :name " +
			"  and p.organization.id = :orgId ";

	/**
	 * Same match as the entity-scoped query above, but takes the organization id as :orgId.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME_WITH_ORG =
			"from com.mitebex.apex.model.Person p " +
			"where p.lowerTargetName = :lowerTargetName " +
			"  and p.organization.id = :orgId ";


	/**
	 * Loads persons by a list of ids bound to :match; long lists are subject to the IN-clause
	 * bound above.
	 */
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
	 * Matches the lower-case copy of the web login name, so :name must be lower-cased before
	 * binding.
	 */
	private static final String QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG =
			"from com.mitebex.apex.model.Person p  " +
			"where p.webCredential.nameLower = :name  " +
			"and p.organization.id = :orgId ";

	/**
	 * Loads the person's proxy and mapped user collections in the same query as the target name
	 * match.
	 */
	private static final String QUERY_AUTHENTICATE_TARGET_NAME_WITH_ORG =
			"from com.mitebex.apex.model.Person p  " +
			"left join fetch p.proxyUsers ppu  " +
			"left join fetch p.mappedUsers pmu  " +
			"where p.lowerTargetName = :lowerTargetName  " +
			"and p.organization.id = :orgId";

	/**
	 * Compares the phone login name as stored, so this match is case-sensitive, unlike the web
	 * login query.
	 */
	private static final String QUERY_AUTHENTICATE_PHONE_CREDENTIALS_WITH_ORG =
			"from com.mitebex.apex.model.Person p  " +
			"where p.phoneCredential.name = :user  " +
			"and p.organization.id = :orgId ";

	/**
	 * Has no where clause of its own, so it counts every Person row the session can see.
	 */
	private static final String QUERY_COUNT_ACTIVE_SYSTEM_PERSONS =
			"select count(p) from com.mitebex.apex.model.Person p ";

	/**
	 * Takes group entities in :adminGroups; distinct stops a person in two listed groups from
	 * appearing twice.
	 */
	private static final String QUERY_FIND_BY_ADMIN_GROUPS =
			"select distinct p " +
			"from com.mitebex.apex.model.Person p , " +
			"  com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
			"where ag in elements(p.administrativeGroups) " +
			"  and ag in (:adminGroups) ";

	/**
	 * Same as the query above, but matches the groups by id through :adminGroupIds.
	 */
	private static final String QUERY_FIND_BY_ADMIN_GROUP_IDS =
			"select distinct p " +
			"from com.mitebex.apex.model.Person p , " +
			"  com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
			"where ag in elements(p.administrativeGroups) " +
			"  and ag.id in (:adminGroupIds) ";


	/**
	 * Returns only the teams the person belongs to directly, skipping teams whose deleted id is
	 * not -1.
	 */
	private static final String QUERY_ALL_GROUPS_BY_PERSON =
		"select distinct team " +
		"from com.mitebex.apex.model.PersonImpl person join person.groupMemberships team " +
		"where person.id = :userId and team.deletedId = -1";

	/**
	 * Native SQL that goes one level up: the inner select finds the group ids of live teams the
	 * user belongs to, and the outer select finds the groups of teams that list one of those
	 * groups as a member. For example, if the user is in a team of group G1 and a team of group G2
	 * has G1 as a member, G2 is returned.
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

	/**
	 * Returns the group memberships of every device whose id is in the :ids list.
	 */
	private static final String QUERY_ALL_GROUPS_BY_DEVICE =
			"select device.groupMemberships from com.mitebex.apex.model.Device as device where device.id in (:ids) ";

	/**
	 * Matches on the person's current site, bound as an entity.
	 */
	private static final String QUERY_PERSONS_BY_SITE =
		"from com.mitebex.apex.model.Person p " +
		"where p.currentSite = :site ";

	/**
	 * Walks person to administrative group to role to permission and keeps persons in :org holding
	 * the named permission; distinct removes repeats from several paths to it.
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
	 * Counts other persons in the company with this phone login; excluding :personId lets a person
	 * keep their own login when their record is saved again. The name comparison is
	 * case-sensitive.
	 */
	private static final String QUERY_CHECK_IF_PHONE_LOGIN_EXISTS =
		" select count(p) from com.mitebex.apex.model.Person p " +
		"where p.phoneCredential.name = :phoneLogin " +
		"  and p.organization = :company " +
		" and p.id != :personId ";

	/**
	 * Upper-cases the stored web login name, so :webLogin must be upper-case; "JSmith" has to be
	 * bound as "JSMITH" to find "jsmith".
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

    /**
     * Finds live persons whose custom value map holds the value with the given id.
     */
    private static final String QUERY_PERSON_CUSTOM_VALUE =
			"select p from com.mitebex.apex.model.PersonImpl p " +
			"  join p.customValueMap cv " +
			"where p.deletedId = -1 " +
			"  and cv.id = :customValueId ";

    /**
     * Both the field name and the value use like, so wildcards in :fieldName also match. The
     * operator picks the pattern: CONTAINS with "abc" gives "%abc%", STARTS_WITH gives "abc%". Any
     * other operator makes the case yield null, and like null matches no row.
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

    /**
     * Returns every person of the organization, with no further filter.
     */
    private static final String QUERY_PERSON_BY_ORG =
			"select p from com.mitebex.apex.model.Person p " +
			"where p.organization = :org ";

    /**
     * Gives 0 when no person other than :personId holds the role with the given status. A person
     * who holds the role through two groups is counted twice, as there is no distinct.
     */
    private static final String QUERY_COUNT_ACTIVE_ADMIN =
			"select count(p) from com.mitebex.apex.model.Person p , " +
			"  com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
			"where ag in elements(p.administrativeGroups) " +
			"  and :role in elements(ag.roles) " +
			"  and p.id != :personId " +
			"  and p.status = :status ";

    /**
     * Native count of live PERSON recipients in the organization who hold no SUPER or COMPANY
     * function through a role of their own organization.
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
     * Counts live persons holding the function named :role, but only in the organization whose id
     * is written into the text instead of bound.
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
     * Per-organization form of the count above, returning org_id with its count; an organization
     * with no qualifying persons yields no row at all.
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


	/**
	 * Bulk HQL delete, which runs in the database without updating entities already loaded in the
	 * session.
	 */
	private static final String QUERY_DELETE_PERSON_PLACE_SETTINGS_BY_PERSONID =
		"delete from PersonPlaceSettings pps where pps.personId = :personId";

	private static final String QUERY_PERSON_PlACE_SETTINGS_BY_PERSONID =
		"select pps from com.mitebex.apex.model.PersonPlaceSettings pps where pps.personId = :personId";

	/*
	   Criteria fragments appended to person queries
	*/
	private static final String FIRST_NAME_CRITERIA = " and lower(p.firstName) ";
	/**
	 * Each fragment starts with " and" so it can follow an existing where clause, and each lowers
	 * its column; appending the like fragment below gives, for example, "and lower(p.lastName)
	 * like (case ...)". The user id fragment needs no lower() because lowerTargetName is already
	 * lower-case.
	 */
	private static final String LAST_NAME_CRITERIA = "  and lower(p.lastName) ";
	private static final String USER_ID_CRITERIA = "  and p.lowerTargetName ";
	private static final String SITE_CRITERIA = "  and lower(p.currentSite.name) ";
	private static final String LANGUAGE_CRITERIA = "  and lower(p.preferredLanguage.language.name) ";
	private static final String TIMEZONE_CRITERIA = "  and lower(p.preferredTimezone.timeZone.name) ";
	/**
	 * Builds the like pattern from :operator and :fieldValue in the same way as the custom value
	 * query; an unknown operator yields null and so matches no row.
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
	 * successful login. When the user has no successful login, only :resetTime limits the rows.
	 */
	private static final String PERSON_LOCKOUT_QUERY =
		"select distinct sa " +
		"from com.mitebex.apex.model.SecurityAuditImpl sa " +
		"where sa.auditUsername = :userName " +
		"  and sa.org = :org " +
		"  and (sa.auditResult = 'UNSUCCESSFUL' or sa.auditResult = 'USER_LOCKED_OUT')" +
		"  and sa.auditTime > :resetTime " +
		"  and not exists ( " +
		"    select sa2 " +
		"      from com.mitebex.apex.model.SecurityAuditImpl sa2 " +
		"    where sa2.auditUsername = :userName " +
		"      and sa2.org = :org " +
		"      and sa2.auditResult = 'SUCCESSFUL' " +
		"      and sa2.auditTime >= sa.auditTime) ";



	/**
	 * Returns the stored target names, in their original case, of PERSON recipients whose
	 * lower-case name is in :match, so the list values must be lower-case.
	 */
	private static final String QUERY_PERSON_TARGET_NAME_IN_LIST =
		"select r.targetName from RecipientImpl r where r.category='PERSON' and r.organization = :org and r.lowerTargetName in (:match)";

	/**
	 * Loads whole persons of the organization whose lower-case target name is in :match.
	 */
	private static final String QUERY_PERSON_IN_LIST =
		"from PersonImpl p where p.organization = :org and p.lowerTargetName in (:match)";

	/**
	 * Fetches devices, their timeframes, groups and both credentials in one query; distinct keeps
	 * one person per result even though the collection fetches repeat the root row.
	 */
	private static final String QUERY_PERSON_WITH_ROLES_AND_DEVICES_IN_LIST =
		"select distinct p from PersonImpl p left join fetch p.ownedDevices d left join fetch d.deviceTimeframe " +
		"left join fetch p.administrativeGroups left join fetch p.phoneCredential left join fetch p.webCredential " +
		"where p.organization = :org and p.lowerTargetName in (:match)";

	/**
	 * Removes favorites of persons whose recipient row is deleted, last updated on or before
	 * :date, and has no live PERSONS row.
	 */
	private static final String PURGE_DELETED_PERSONS1 = "DELETE FROM PERSON_FAVORITES WHERE PERSON_ID IN "
			+ "(SELECT R.RECIPIENT_ID FROM RECIPIENTS R"
			+ "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1)"
			+ "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND r.WHEN_UPDATED <= :date )";

	/**
	 * Applies the same deleted-person test as the favorites purge, but to rows where the person is
	 * the SUP_ID.
	 */
	private static final String PURGE_DELETED_PERSONS2 = "DELETE FROM PERSON_SUPS WHERE SUP_ID IN "
			+ "(SELECT R.RECIPIENT_ID FROM RECIPIENTS R"
			+ "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1)"
			+ "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND r.WHEN_UPDATED <= :date )";

	/**
	 * Applies the same deleted-person test to TMP_RPMT rows keyed by TMPER_ID.
	 */
	private static final String PURGE_DELETED_PERSONS3 = "DELETE FROM TMP_RPMT WHERE TMPER_ID IN "
			+ "(SELECT R.RECIPIENT_ID FROM RECIPIENTS R"
			+ "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1)"
			+ "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND r.WHEN_UPDATED <= :date )";

	/**
	 * Deletes the PERSONS row of a deleted PERSON recipient updated on or before :date only when
	 * none of the null-checked tables still has a row pointing at it.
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
	 * Has no date filter and matches only PERSON recipients with no PERSONS row left, so rows
	 * removed by the persons purge become eligible only after that statement runs.
	 */
	private static final String PURGE_ORPHANED_RECIPIENTS = "DELETE FROM RECIPIENTS WHERE recipient_id IN "
			+ "(SELECT R.RECIPIENT_ID FROM RECIPIENTS R"
			+ "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID) WHERE RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL)";

	/**
	 * Returns every person whose organization differs from the bound one.
	 */
	private static final String QUERY_FIND_USERS_NOT_IN_ORG =
			"select p from com.mitebex.apex.model.Person p " +
			" where p.organization != :org ";

	/**
	 * Native count of distinct, non-deleted persons among all members that the database function
	 * retrieve_members returns for :recipientId.
	 */
	private static final String QUERY_NUM_PERSONS = "SELECT  COUNT(DISTINCT recipient_id) as total FROM retrieve_members(:recipientId) WHERE recipient_cat = 'PERSON' AND person_deleted IS NOT TRUE";
    /**
     * Same selection as the count above, but returns the person ids themselves.
     */
    private static final String QUERY_PERSONS_FOR_RECIPIENT = "SELECT  DISTINCT recipient_id FROM retrieve_members(:recipientId) WHERE recipient_cat = 'PERSON' AND person_deleted IS NOT TRUE";
    /**
     * Counts members under :parentRecipientId whose name equals :recipientName; a result above 0
     * means the name occurs among the members.
     */
    private static final String QUERY_NUM_GROUP_TEAM_CONTAIN_RECIPIENT_NAME = "select count(distinct recipient_id) as total FROM retrieve_members(:parentRecipientId) WHERE name = :recipientName AND person_deleted IS NOT TRUE";
    /**
     * Counts members under :parentRecipientIds that have the given recipient id.
     */
    private static final String QUERY_NUM_GROUP_TEAM_CONTAIN_RECIPIENT_ID = "select count(distinct recipient_id) as total FROM retrieve_members(:parentRecipientIds) WHERE recipient_id = :recipientId AND person_deleted IS NOT TRUE";
    /**
     * The casts give the null arguments a type, since an untyped null cannot pick a function
     * signature in the database.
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
	 * The token sits directly after "sb.deleted_id = -1" in the owners query below, so its
	 * replacement must begin with a space and "and", or be empty to list all owners; if left in
	 * place the SQL is invalid.
	 */
	private static final String PLACE_HOLDER_IN_PERSON_IDS = "$PLACE_HOLDER_IN_PERSON_IDS$";

	/**
	 * Lists each owner and then all of the subscriptions which they own.  The $PLACE_HOLDER_IN_PERSON_IDS$
	 * substring is to be replaced with a filter on the owners' person ids.
	 */
    private static final String QUERY_SUBSCRIPTION_NAMES_BY_OWNERS = "select pr.person_id, concat(concat(pr.first_name, ' '), pr.last_name) as person_name, sb.name from subs sb join persons pr on sb.owner_id = pr.person_id " +
    "where sb.deleted_id = -1" + PLACE_HOLDER_IN_PERSON_IDS + " order by lower(pr.first_name), lower(pr.last_name), lower(sb.name)";
}
