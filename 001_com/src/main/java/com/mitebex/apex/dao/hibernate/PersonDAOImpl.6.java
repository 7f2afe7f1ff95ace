/*
 * Reads and counts Person records through the Hibernate session: lookups by target name or web
 * login, a name-uniqueness check, LIKE-based searches on standard and custom fields, role-based
 * admin counts, and native SQL counts of persons who hold neither the SUPER nor the COMPANY
 * function. Lookups wrap execution in the ExcludeDeletedRecipients session filter, enabling it
 * before the query runs and disabling it in a finally block. Permission scoping is a two-step
 * protocol on a HibernateQueryUtil query: applyTargetUserPermissions adds clauses and fills the
 * caller's role collections, then applyTargetUserPermissionsToQuery binds the matching named
 * parameters from those same collections. A static per-tenant cache holds the super admin count
 * once it is computed.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonFieldType;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.hibernate.HibernateException;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO
{
    /**
     * Per-instance logger; in this code it formats the invalid target name message thrown by
     * checkIfTargetNameExistsForOrg.
     */
    private final LogProxy logProxy = new LogProxy(getClass());

    /**
     * Static, so it is shared by every instance and keyed by tenant identifier. In this class it
     * is only filled through computeIfAbsent, so a tenant's count is computed once and then
     * reused.
     */
    protected static ConcurrentHashMap<String, Integer> superAdminCount = new ConcurrentHashMap<>();

    /**
     * Collaborators injected through the setters below.
     */
    private SubscriptionDAO subscriptionDAO;
    private ScenarioDAO scenarioDAO;


    /**
     * Returns true if we should execute query per user. False otherwise.
     * If a user doesn't belong to any access roles and has no supervisees, there is
     * nothing more to load for that user and the queries are skipped.
     */
    private boolean shouldExecuteQuery(Person targetUser, boolean loadForProxy,
                                       Collection<AdministrativeGroup> targetAdminRoles,
                                       boolean hasSupervisees)
    {
        // When targetUser is null, the short-circuit below never reads targetAdminRoles, so that
        // collection may be null only in this case.
        boolean targetUserNull = targetUser == null;
        boolean targetUserHasSpecialRole = !targetUserNull && (targetUser.isCompanyAdmin() ||
                                                               targetUser.isSuperAdmin() ||
                                                               targetUser.isSupportUser());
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
        // pageSize only sets the initial capacity. The returned list is a new ArrayList holding
        // the query's results, so its size is whatever the query returned.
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
        // targetAdminRoles and permissionRoles are out-parameters. The caller passes mutable
        // collections, and after this call must pass the same collections to
        // applyTargetUserPermissionsToQuery so that every named parameter added here gets bound.
        if (targetUser != null)
        {
            // Company, super and support admins are not restricted by administrative groups.
            if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() &&
                    !targetUser.isSupportUser() && !loadForProxy)
            {
                // Collects the target groups named by this user's grants of the view, use or edit
                // permission on persons. These groups become the set of persons the user may see.
                String hql = " select distinct pg.targetAdminGroup " +
                        "from com.mitebex.apex.model.Person person " +
                        "    left join person.administrativeGroups ag " +
                        "left join ag.permissionGrants pg " +
                        " where person = :targetUser " +
                        "and pg.permission.name in ( 'View Person'," +
                        "'Use Person'," +
                        "'Edit Person')";


                // This local query only loads groups and is independent of the query being built
                // in hibernateQueryUtil.
                Query query = getSession().createQuery(hql).
                        setParameter("targetUser", targetUser);
                List<AdministrativeGroup> groups = HibernateCastUtil.list(query);

                // Entries already in the caller's collection are kept, so the result is the union
                // of those and the loaded groups.
                targetAdminRoles.addAll(groups);

                // The caller must pass this same supervisee answer to
                // applyTargetUserPermissionsToQuery. The clauses below reference :targetUser only
                // when it is true, and that method binds :targetUser only in that case.
                boolean hasSupervisees = hasSupervisees(targetUser);

                if (!targetAdminRoles.isEmpty())
                {
                    // Get the persons whose admin roles are contained in
                    // this target user's admin roles.
                    if (hasSupervisees)
                    {
                        // The two exists tests are joined by "or", so a person passes when either
                        // a group matches or the person is supervised. The whole string is added
                        // through one and() call.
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
                // Hides persons in a SUPER group unless that group also holds COMPANY. For
                // example, a person whose only group has roles {SUPER} is excluded, while one
                // whose group has {SUPER, COMPANY} stays visible.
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
                // Loads every group in orgId whose roles grant the named permission. The
                // restriction below then keeps only persons who belong to one of those groups.
                String groupByPermQuery = "select distinct ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
                        "left join ag.roles as role left join role.permissions as perm " +
                        "where ag.organization.id =:orgId " +
                        "and perm.name = :permission";

                Query query = getSession().createQuery(groupByPermQuery).
                        setParameter("permission", permission).
                        setParameter("orgId", orgId);

                // This is only filled when targetUser is non-null. The check below still runs with
                // a null targetUser, using whatever the caller already put in permissionRoles.
                permissionRoles.addAll(HibernateCastUtil.list(query));
            }
        }

        if (!permissionRoles.isEmpty())
        {
            // Uses the "permissionRoles" prefix, which applyTargetUserPermissionsToQuery binds
            // when the collection is non-empty.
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
        // This mirrors the guard in applyTargetUserPermissions. Binding a parameter here that the
        // other method did not add, or skipping one it did add, makes query execution fail.
        if (targetUser != null && !targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() &&
                !targetUser.isSupportUser() && !loadForProxy)
        {
            if (hasSupervisees)
            {
                // The clause using :targetUser is added only when supervisees exist, so it must be
                // bound only then.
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
        // Hibernate applies enabled filters when the query executes, so enabling it after
        // createQuery still hides deleted recipients from this lookup.
        getSession().enableFilter("ExcludeDeletedRecipients");
        q.setParameter("lowerTargetName", targetName.toLowerCase());

        if (org != null)
        {
            q.setParameter("organization", org);
        }


        try
        {
            // uniqueResult returns null when nothing matches and throws when more than one row
            // matches.
            return (Person) q.uniqueResult();
        }
        catch (HibernateException ex)
        {
            throw new TelviRoDatabaseException(ex);
        }
        finally
        {
            // Disabling in finally keeps the filter from hiding deleted recipients in later
            // queries on the same session, even when the lookup throws.
            getSession().disableFilter("ExcludeDeletedRecipients");
        }
    }

    /**
     * Looks up a Person by a WebLogin Id within the given organization.
     */
    @Override
    public Person getPersonByWebLoginId(Organization org, String webLogin)
    {
        // The login comparison uses the lowered form on both sides, so it ignores case.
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
            // Returns null when no active login matches. More than one match surfaces as
            // TelviRoDatabaseException.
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
        // Null and empty names are rejected before the session filter is touched, so the filter
        // never stays enabled on this path.
        if (StringUtility.isEmptyString(targetName))
        {
            throw new TelviRoInvalidDataException(
                    getLogProxy().format(LogMessages.INVALID_TARGET_NAME));
        }

        // A filter is enabled here in order to ensure that this query will work whether deleted recipients have been pruned or not
        getSession().enableFilter("ExcludeDeletedRecipients");

        try
        {
            // A match on the caller's own id is excluded, so renaming a person to their current
            // name does not count as a clash. For example, if "JSmith" belongs to recipient 7 and
            // personId is 42, the list is non-empty and the result is true; if only recipient 42
            // holds it, the result is false.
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
        finally
        {
            getSession().disableFilter("ExcludeDeletedRecipients");
        }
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
        // The field name is also compared with like, so % or _ in customFieldName act as
        // wildcards. The value pattern is chosen by operator name; for example, CONTAINS with
        // "abc" builds '%abc%'.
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
        // The operator is passed as its name string, which the query's case compares against the
        // literals above.
        query.setParameter("operator", operator.getName());

        return HibernateCastUtil.list(query);
    }

    @Override
    public Collection<Person> findPersonWithMatchingField(PersonFieldType fieldType, Organization org, String fieldValue, PredicateOperatorType operator)
    {
        String queryString;
        // Each branch builds the same lower-cased LIKE case as the custom field search, differing
        // only in the compared property.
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
            // lowerTargetName is already stored lower case, so only the pattern side is lowered.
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
            // The path navigations in this and the next two branches are implicit inner joins.
            // Persons with no preferred language, current site or preferred timezone therefore
            // never match them.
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
            // Field types without a branch are rejected rather than searched.
            throw new TelviRoInvalidDataException("Invalid Person Field Type:" + fieldType.toString());
        }

        Query query = getSession().createQuery(queryString);

        query.setParameter("org", org);
        // fieldValue is bound unescaped, so any % or _ it contains act as wildcards inside the
        // built pattern.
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
        // Counts one row per person and group pair where the group holds the role, with no
        // organization restriction. A person in two groups that both hold the role adds 2.
        Query query = getSession().createQuery(
                "select count(p) from com.mitebex.apex.model.Person p , " +
                "  com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag" +
                " where ag in elements(p.administrativeGroups) " +
                "  and :role in elements(ag.roles) " +
                "  and p.id != :personId " +
                "  and p.status = :status ");

        query.setParameter("role", orgRole);
        // Excluding personId lets the caller ask whether other active admins remain besides this
        // person.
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
        // The joined group must be roleId, and the subquery keeps a person only when they belong
        // to exactly one group. For example, with roleId 5, a person in {5} is counted, while a
        // person in {5, 8} has a count of 2 and is dropped.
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

        // A null result is treated the same as a zero count.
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
        // The shared search builder applies the criteria and custom field criteria; the two
        // restrictions below narrow it to the target person.
        HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(organization, criteria, null, customFieldCriteria);

        hibernateQueryUtil.setIncludeSelect(true);
        // Using distinct to ensure that one and only one object is retrieved.
        hibernateQueryUtil.setSelectDistinct(true);
        // Status and id are written straight into the HQL as literals rather than bound as
        // parameters.
        hibernateQueryUtil.and("person.status ='" + Status.ACTIVE + "'");
        hibernateQueryUtil.and("person.id = " + targetPerson.getId());

        // With distinct selection and a fixed person id, the count is 0 or 1, so a count of 1
        // means the person matches the search.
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
        // Both subqueries are tested against the same ag, so the group itself must hold SUPER and
        // COMPANY together. Holding them through two different groups does not match. A person in
        // two such groups is counted twice, and there is no organization restriction.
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
        // Native SQL bypasses the session, so pending changes are flushed first to make them
        // visible to the count.
        getSession().flush();
        // deleted_id = -1 selects rows that are not deleted. The not-exists test drops persons
        // whose role, in their own organization, carries the SUPER or COMPANY function.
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
        // Declaring the scalar as LONG makes the cast to Long below independent of the driver's
        // numeric type for count(*).
        query.addScalar("personCount", StandardBasicTypes.LONG);
        int orgCount = ((Long) query.uniqueResult()).intValue();

        return orgCount;
    }

    @Override
    public Map<Long, Long> getActivePersonCounts()
    {
        // Flushes for the same reason as the single-organization count.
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

        // No scalar types are declared here, so each row holds the driver's own types. The
        // BigInteger casts below depend on that.
        List<Object[]> rows = HibernateCastUtil.list(query);
        // Only organizations with at least one matching person get an entry, so an organization
        // with no such persons is absent rather than mapped to 0.
        Map<Long, Long> counts = new HashMap<>();
        for(Object[] row: rows)
        {
            Long orgId = ((BigInteger)row[0]).longValue();
            Long count = ((BigInteger)row[1]).longValue();

            counts.put(orgId, count);
        }

        return counts;
    }
    private int getSuperAdminCount()
    {
        // ConcurrentHashMap rejects null keys, so a session without a tenant is cached under the
        // empty string.
        String tenant = getSession().getTenantIdentifier();
        if(tenant == null) tenant = "";

        // The lambda runs only when the tenant has no entry, and its query uses the current
        // session for that first computation.
        return superAdminCount.computeIfAbsent(tenant, s ->
        {
            // Counts non-deleted persons whose role in organization 1 carries the function bound
            // to :role.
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
            // Declares the count's type so the Long cast below holds.
            query.addScalar("personCount", StandardBasicTypes.LONG);
            int orgCount = ((Long) query.uniqueResult()).intValue();

            return orgCount;
        });
    }

}
