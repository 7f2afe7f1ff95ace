/*
 * Looks up, searches, counts and pages the people of an organization through the Hibernate session
 * of the recipient search base class, and updates persons and their web credentials. Term searches
 * escape the text, split it on spaces into term0, term1 and so on, and require each part to match
 * a name column. Callers who are neither company nor super admins are limited by role permission
 * grants or by supervision. The user listing runs a count first, returns an empty buffer on zero,
 * then runs a paged select built from the same filter clauses and turns rows into PersonDTOs.
 * Query text and parameter binding are built in separate steps, so every named parameter added to
 * a query needs a matching set call under the same condition.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.OrderByType;
import com.mitebex.apex.dao.PersonDAO;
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

/**
 * Hibernate implementation for PersonDAO.
 *
 */
public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO {

    /**
     * Native SQL returning id, target name and category for the recipient ids bound as the
     * recipientIds list parameter.
     */
    private static final String QUERY_RECIPIENTS_FOR_FILL_COUNT_BY_RECIPIENT_IDS = "select rp.recipient_id as recipientId, rp.target_name as targetName, rp.recipient_cat as recipientCategory from recipients rp where recipient_id in (:recipientIds)";

    private static final String EXPIRED = "Expired";
    private static final String CURRENT = "Current";
    private static final String UNSET = "Unset";

    /**
     * Counts only rows with category PERSON and deleted_id -1, so a count above zero means the id
     * names such a row.
     */
    private static final String QUERY_CHECK_IF_RECIPEINT_IS_PERSON = "SELECT count(*) FROM recipients WHERE recipient_id=:recipientId AND recipient_cat='PERSON' AND deleted_id=-1";
    /**
     * Uses a positional parameter for the person id and removes only the token rows whose client
     * id is the fixed literal.
     */
    private static final String DELETE_REFRESH_TOKEN_BY_PERSON_ID = "DELETE FROM oauth_refresh_tokens WHERE person_id = ? AND client_id = 'mobileapi'";
    /**
     * HQL over PersonImpl; the ids are bound as a collection, and the site name comes through the
     * currentSite association.
     */
    private static final String PERFORMANCE_REPORT_NAMES_QUERY = "SELECT id, firstName, lastName, lowerTargetName, currentSite.name, status from PersonImpl where id in (:ids)";
    /**
     * org_uuid is cast to text so the third column can be read with toString; the column order
     * must match what currentLoggedInUserTransformer expects.
     */
    private static final String SELECT_LOGIN_USER = "SELECT DISTINCT recipient_id AS userId, uuid, cast(org_uuid as text) FROM recipients WHERE recipient_id = :recipient_id AND recipient_cat='PERSON' AND deleted_id=-1";
    /**
     * Selects global vacation replacement entries for a person whose replacement is still null.
     */
    private static final String SELECT_GLOBAL_VACANCY = "from com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl WHERE replacement IS NULL AND vacationer.id = :personId";
    /**
     * Same as the global query, but narrowed to one coverage group through the groupId parameter.
     */
    private static final String SELECT_GROUP_COVERAGE_VACANCY = "from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl WHERE replacement IS NULL AND vacationer.id = :personId AND coverage.id = :groupId";

    /**
     * Static, so one map is shared by every instance of this DAO and its subclasses; the
     * concurrent map allows access from several threads at once.
     */
    protected static ConcurrentHashMap<String, Integer> superAdminCount = new ConcurrentHashMap<>();

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final LogProxy logProxy = new LogProxy(this.getClass());
    /**
     * Collaborators kept as fields; of these, only propertyDAO has a getter and setter in this
     * class.
     */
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
        // Needed because ResultTransformer is serializable.
        private static final long serialVersionUID = 1395345128126456034L;

        // Expects columns in the order id, uuid, org uuid. The id is parsed from its string form,
        // so any numeric column type works. The uuid must be present and well formed, while a null
        // org uuid is carried through as null.
        public Object transformTuple(Object[] tuple, String[] aliases) {
            UUID orgUuid = null;
            if (tuple[2] != null) {
                orgUuid = UUID.fromString(tuple[2].toString());
            }
            return new CurrentLoggedInUser(Long.valueOf(tuple[0].toString()), UUID.fromString(tuple[1].toString()),
                    orgUuid);
        }

        // Each element was already converted by transformTuple, so the list is passed on
        // unchanged.
        public List<CurrentLoggedInUser> transformList(List collection) {
            return collection;
        }
    };

    // Groups key/value rows by the pivot column; each suffix column is added as "<key> <suffix>"
    private static Map<String, Map<String, String>> pivotEavRows(List<Map<Object, String>> rows, String pivotColumn,
            String keyColumn, String valueColumn, List<String> suffixes) {
        // For example, with pivot id, key name, value val and suffix last_update, the row {id 7,
        // name Shift, val A, last_update x} yields {"7": {"Shift": "A", "Shift last update":
        // "x"}}. Rows with an empty pivot or key are skipped, and a repeated key for the same id
        // overwrites the earlier value.
        Map<String, Map<String, String>> result = new HashMap<>();
        for (Map<Object, String> row : rows) {
            Object object = row.get(pivotColumn);
            if (object != null && !object.toString().isEmpty()) {
                String id = object.toString();
                String k = row.get(keyColumn);
                if (k != null && !k.isEmpty()) {
                    String v = row.get(valueColumn);
                    // An existing map is reused, so all rows that share a pivot value merge into
                    // one entity.
                    Map<String, String> entity = result.get(id);
                    if (entity == null) {
                        entity = new HashMap<>();
                    }
                    entity.put(k, v);
                    for (String col : suffixes) {
                        // Only the map key has underscores replaced with spaces; the row is still
                        // read with the original column name.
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
        // get yields null when no row exists; that case is turned into an exception, so callers
        // never receive a null person.
        Person person = get(PersonImpl.class, personId);
        if (person == null) {
            throw new TelviRoUserDoesNotExistException(this.getLogProxy().format(LogMessages.INVALID_PERS));
        }
        return person;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Person getPersonByExternalKey(long orgId, String externalKey) {
        // The fetch joins load both credentials in the same query, and distinct collapses the
        // duplicate roots the joins can produce. The external key is matched only within the given
        // organization.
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
        // Same lookup as by external key, but matched on the uuid inside the organization.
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
        // As with Hibernate merge, the returned managed instance is the one to keep using, not the
        // argument.
        return merge(unmergedPerson);
    }

    @Override
    public WebCredential mergeWebCredential(WebCredential cred) {
        return merge(cred);
    }

    @Override
    public void deleteWebCredentialFromPerson(Person person) {
        // Reloads by id, so a missing person throws before anything changes.
        Person oldUser = getPerson(person.getId());
        WebCredential oldCredential = oldUser.getWebCredential();
        // The reference is cleared and saved before the credential is deleted, so the person row
        // no longer points at it when the delete runs. flush then sends both statements at once.
        oldUser.setWebCredential(null);
        saveOrUpdate(oldUser);
        if (oldCredential != null) {
            delete(oldCredential);
        }
        flush();
    }

    @Override
    public int countWithMatchingTerm(Person person, String term) {
        // Wildcard characters in user input are escaped so they match literally. The split is on
        // single spaces, so "ann lee" becomes term0 ann and term1 lee, and both must match.
        final String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
        String[] termParts = escapedTerm.split(" ");
        String hql = "select count(*) " + buildFindWithMatchingTermHqlQuery(termParts, person);

        Query q = getSession().createQuery(hql);
        q.setParameter("org", person.getOrganization());
        // This condition must mirror the one in buildFindWithMatchingTermHqlQuery, because the two
        // parameters exist in the HQL only in that branch.
        if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
            q.setParameter("loggedInUserId", person.getId());
            q.setParameter("requiredPermission", "Use Person");
        }
        for (int i = 0; i < termParts.length; i++) {
            q.setParameter("term" + i, termParts[i]);
        }

        int count = 0;
        // The count query normally yields one row; the values are summed so any number of rows
        // still gives a single total.
        for (Iterator<Number> it = HibernateCastUtil.iterate(q); it.hasNext();) {
            count += it.next().intValue();
        }

        return count;
    }

    @Override
    public List<PersonDTO> findWithMatchingTerm(Person person, String term, int limit, OrderByType orderByType) {
        // Both shorter overloads default the inter-role permission to "Use Person"; this one keeps
        // the caller's ordering.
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
        // A blank permission leaves the list null, which adds no permission filter at all.
        ArrayList<String> permissions = null;

        if (StringUtils.isNotBlank(permission)) {
            permissions = new ArrayList<>(Collections.singletonList(permission));
        }

        // Passes null inter-role permissions because self-and-supervisee mode never binds them.
        return findWithMatchingTermAndPermissions(person, term, null, limit, permissions, orderByType, true);
    }

    @Override
    public List<PersonDTO> findWithMatchingTermAndPermissions(Person person, String term, List<String> requiredInterRolePerms, int limit,
            List<String> permissions, OrderByType orderByType) {
        return findWithMatchingTermAndPermissions(person, term, requiredInterRolePerms, limit, permissions, orderByType, false);
    }

    private List<PersonDTO> findWithMatchingTermAndPermissions(Person person, String term, List<String> requiredInterRolePerms, int limit,
            List<String> permissions, OrderByType orderByType, boolean onlySelfAndSupervisees) {
        // A null or empty list falls back to "Use Person", so the IN clause is never empty.
        if (requiredInterRolePerms == null || requiredInterRolePerms.isEmpty()) {
            requiredInterRolePerms = Collections.singletonList("Use Person");
        }

        final String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
        String[] termParts = escapedTerm.split(" ");
        // The mapped named query provides the base native SQL. Every clause appended below starts
        // with AND and uses the aliases p and r, so that base must already have a WHERE clause and
        // those aliases.
        String hql = getSession().getNamedQuery("QUERY_TYPEAHEAD_USER").getQueryString();

        // A non-admin sees a listed person only when a role of theirs has one of the required
        // inter-role permissions over one of that person's roles, or when they supervise that
        // person.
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

            // In self-and-supervisee mode the role permission clause is dropped, which is why
            // requiredInterRolePerms is not bound below.
            if (onlySelfAndSupervisees) {
                hql += " AND (" + isMyself + " OR " + isUserISupervise + ") ";
            } else {
                hql += " AND (" + hasRequiredRolePermission + " OR " + isUserISupervise + ") ";
            }
        }

        // Unlike the visibility clause, this filter also applies to admins, and it keeps only
        // people whose roles grant one of the named permissions.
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
        // Each CASE starts with FALSE so every term can add its own OR. For the term lee, a person
        // with last name Lee scores 1 on exact match and sorts ahead of one named Leeds, who
        // scores only on prefix; ties fall back to person_name.
        String exactMatchTerms = "CASE WHEN (FALSE ";
        String leftPrefixTerms = "CASE WHEN (FALSE ";
        for (int i = 0; i < termParts.length; i++) {
            // The per-term groups are joined with AND, so every term must appear somewhere in the
            // target name, first name or last name.
            hql += "             and (r.target_name_lower like lower((('%' ||:term" + i
                    + ")||'%')) "
                    + "          or upper(p.first_name) like upper((('%'||:term"
                    + i
                    + ")||'%')) "
                    + "          or upper(p.last_name) like upper((('%' ||:term"
                    + i + ")||'%')))";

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

        // The query is native SQL even though the variable holding it is named hql.
        NativeQuery q = getSession().createNativeQuery(hql + orderBy);

        // A limit of zero or less returns all matching rows.
        if (limit > 0) {
            q.setMaxResults(limit);
        }
        q.setParameter("orgId", person.getOrgId());
        // Mirrors the admin bypass above, because the non-admin parameters appear only in that
        // branch of the SQL.
        if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
            q.setParameter("loggedInUserId", person.getId());
            if (!onlySelfAndSupervisees) {
                q.setParameterList("requiredInterRolePerms", requiredInterRolePerms);
            }
        }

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
            // The id arrives as BigDecimal or BigInteger depending on how the database reports the
            // numeric column; any other type fails with a cast error.
            if (result[0] instanceof BigDecimal) {
                id = ((BigDecimal) result[0]).longValue();
            } else {
                id = ((BigInteger) result[0]).longValue();
            }
            // Column 1 is skipped. These positions depend on the select list of the named query,
            // and status in column 5 must be non-null because it is read with toString.
            String userId = (String) result[2];
            String firstName = (String) result[3];
            String lastName = (String) result[4];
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
        // The left joins keep people who have no site, time zone or language. Results are
        // restricted to the organization bound as org.
        String hql = "from com.mitebex.apex.model.Person as p left join p.currentSite as site left join p.preferredTimezone as zone left join zone.timeZone as tz left join p.preferredLanguage as plang left join plang.language as lang where p.organization = :org ";

        // A non-admin matches when one of their administrative groups holds a grant of the
        // required permission that targets one of the person's groups, or when they are among the
        // person's supervisors.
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
            // Every term adds its own AND group. The backslash escape lets the escaped wildcard
            // characters in a term match literally.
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
        // buildFindUsersHqlQuery fills this map while it writes the clauses, so every named
        // parameter in the text gets its value.
        Map<String, Object> queryParameterMap = new HashMap<>();
        // With a supervisor filter, visibility is computed as that supervisor, not as the caller;
        // an unknown supervisor id throws.
        if (filter.getSupervisorId() != null) {
            person = getPerson(filter.getSupervisorId());
        }
        // count distinct is used because the joins in the built clauses can repeat a person.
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
            // Dates are bound through TimestampUTCUserType.INSTANCE; every other value uses
            // Hibernate's default type for that value.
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
        // The same substitution happens again inside countUsers; it leads to the same supervisor,
        // so count and page agree.
        if (filter.getSupervisorId() != null) {
            person = getPerson(filter.getSupervisorId());
        }

        // The total is taken before paging so the buffer can report the full size. A zero total
        // returns an empty buffer without running the select.
        final int totalSize = countUsers(person, filter, populateLang);
        if (totalSize == 0) {
            return new BufferedResults<PersonDTO>();
        }
        Map<String, Object> queryParameterMap = new HashMap<>();
        // The result indexes read below depend on this column order; col_0_0_ at index 2 is
        // selected but not read. The language column is added as index 13 only when populateLang
        // is set, and the same flag goes to the clause builder that supplies the lang alias.
        StringBuilder hql = new StringBuilder(
                "select pn.uuid, pn.id,  concat(concat(pn.firstName, ' '), pn.lastName) as col_0_0_,  pn.targetName as TARGET_NAME, "
                        + " pn.firstName as FIRST_NAME, pn.lastName as LAST_NAME, "
                        + " st.name as SITE_NAME, pn.lastLogin as LAST_LOGIN, tz.name as TIME_ZONE_NAME,"
                        + " tz.ID as PERSON_TZ, sttz.ID as SITE_TZ, pn.externallyOwned, pn.status ");
        if (populateLang) {
            hql.append(", lang.name AS LANG_NAME ");
        }
        hql.append(buildFindUsersHqlQuery(person, filter, queryParameterMap, populateLang));

        // Without a sorting field, no ORDER BY is added and row order is left to the database.
        if (sortingField != null) {
            hql.append(UserSortingUtil.buildOrderByClause(sortingField, sortAscending));
        }

        Query q = getSession().createQuery(hql.toString());

        // Start 0 or size 0 skips that bound. For example, start 40 with size 20 returns the 41st
        // to 60th matches.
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
            // externallyOwned is unboxed, so it must be non-null.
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
                // A new formatter is built for each row because SimpleDateFormat is not
                // thread-safe.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

                // the person's own time zone wins over the site's
                TimeZone timezone;
                // The person's zone wins over the site's. An ID that Java does not recognize gives
                // GMT, as TimeZone.getTimeZone does.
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

        // The start and size are echoed from the request, while the total comes from the count
        // query, not from this page.
        BufferedResults<PersonDTO> bufferedResults = new BufferedResults<>();
        bufferedResults.setStartIndex(startIndex);
        bufferedResults.setBufferSize(bufferSize);
        bufferedResults.setTotalSize(totalSize);
        bufferedResults.setResults(personDTOs);
        return bufferedResults;
    }

}
