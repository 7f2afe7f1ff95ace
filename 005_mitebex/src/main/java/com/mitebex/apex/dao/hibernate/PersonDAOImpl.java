/*
 * Stores, looks up, authenticates and pages Person records through Hibernate, using the
 * HibernateTemplate and sessions supplied by RecipientSearchDAOImpl. Most lookups run fixed HQL
 * strings held in the constants below, bound by position or by name, while the paged search builds
 * its where clause with a HibernateQueryUtil and must bind the same named parameters to both its
 * count query and its page query. Web login joins lookup, salted password comparison and the
 * failed-login counter: resetUserLockOut runs before the password check and updateUserLockOut
 * after it, and both read the organization's password policy. Removal, favourites and custom
 * attributes go through collaborators injected by the setters: the group, team, custom,
 * subscription, team template and scenario DAOs and the scheduled messaging service.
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
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoBadCredentialsException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNetworkException;
import com.mitebex.apex.exceptions.TelviRoUserDoesNotExistException;
import com.mitebex.apex.model.Authentication;
import com.mitebex.apex.model.AuthenticationImpl;
import com.mitebex.apex.model.AuthenticationResultType;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomValue;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonFieldType;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.PhoneCredential;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.location.OrgPasswordPolicy;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;

/**
 * Implementation of the person DAO.
 */
public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO
{

    /**
     * Turns LogMessages keys into the messages of the exceptions thrown here through
     * getLogProxy().logString; it is built from the runtime class, so a subclass gets its own
     * proxy.
     */
    private LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * Defines the buffer size to use in the StringBuffer objects.
     */
    private static final int BUFFER_SIZE = 128;

    /**
     * One positional parameter, the OrgRole; distinct keeps a person once even when several of
     * their admin groups hold the role.
     */
    private static final String QUERY_FIND_BY_ROLE = "select distinct p from com.mitebex.apex.model.Person p, com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ag in elements(p.administrativeGroups) and ? in elements(ag.roles)";
    /**
     * Counts persons in the admin group with the given id who belong to exactly one admin group
     * overall: a person only in group 5 counts for id 5, while a person in groups 5 and 7 does
     * not, because the subquery keeps only persons whose group count is 1.
     */
    private static final String QUERY_COUNT_SINGLE_ROLE_PERSON_BY_ROLE = "select count(p) from com.mitebex.apex.model.Person p, com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ag in elements(p.administrativeGroups) and ag.id = ? and p in (select p1 from com.mitebex.apex.model.Person p1, com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1 where ag1 in elements(p1.administrativeGroups) group by p1 having count(p1) = 1)";
    /**
     * Takes two role names; a joined row counts only when the same admin group of the person is
     * among the groups holding the first role and also among those holding the second.
     */
    private static final String QUERY_COUNT_MERGED_ACCOUNT_PERSON = "select count(person) from com.mitebex.apex.model.Person person inner join person.administrativeGroups as ag where ag in ( select ag1 from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1 inner join ag1.roles as role1 where role1.name = ?) and ag in ( select ag1 from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1 inner join ag1.roles as role1 where role1.name = ?)";
    /**
     * Compares against the stored lowercase target name in every organization, so the caller must
     * lowercase the value before binding it.
     */
    private static final String QUERY_FIND_BY_TARGET_NAME = "from com.mitebex.apex.model.Person p where p.lowerTargetName = ?";
    /**
     * Named-parameter form scoped by the Organization entity; the caller lowercases the target
     * name.
     */
    private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG = "from com.mitebex.apex.model.Person p where p.lowerTargetName = :targetName  and p.organization = :organization ";
    /**
     * Compares targetName exactly, so "Ann" and "ann" do not match each other; the organization is
     * matched by id.
     */
    private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG_CASE_SENSITIVE = "from com.mitebex.apex.model.Person p where p.targetName = ?  and p.organization.id = ? ";
    /**
     * Positional form of the case-insensitive lookup: lowercase target name first, organization id
     * second.
     */
    private static final String QUERY_FIND_BY_TARGET_NAME_WITH_ORG = "from com.mitebex.apex.model.Person p where p.lowerTargetName = ? and p.organization.id = ?";
    /**
     * Web logins match the lowercase credential name, while the phone query on the next line
     * matches the name exactly as stored.
     */
    private static final String QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG = "from com.mitebex.apex.model.Person p where p.webCredential.nameLower = ?  and p.organization.id = ? ";
    private static final String QUERY_AUTHENTICATE_PHONE_CREDENTIALS_WITH_ORG = "from com.mitebex.apex.model.Person p where p.phoneCredential.name = ?  and p.organization.id = ? ";
    /**
     * Counts every Person row; the query has no status or organization condition.
     */
    private static final String QUERY_COUNT_ACTIVE_SYSTEM_PERSONS = "select count(p) from com.mitebex.apex.model.Person p";
    /**
     * :adminGroups is bound with setParameterList, which is why findPersonsInAdminGroups returns
     * early for an empty collection.
     */
    private static final String QUERY_FIND_BY_ADMIN_GROUPS = "select distinct p from com.mitebex.apex.model.Person p, com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ag in elements(p.administrativeGroups) and ag in (:adminGroups)";
    private static final String QUERY_ALL_GROUPS_BY_PERSON = "from com.mitebex.apex.model.Team as grp  where ? in elements(grp.members) ";
    /**
     * Selects the groupMemberships collection of every device whose id is in the bound list.
     */
    private static final String QUERY_ALL_GROUPS_BY_DEVICE = "select device.groupMemberships from com.mitebex.apex.model.Device as device where device.id in (:ids) ";
    private static final String QUERY_PERSONS_BY_SITE = "from com.mitebex.apex.model.Person p where p.currentSite = ?";
    /**
     * Walks person, admin group, role and permission in one join; distinct returns a person once
     * even when several of their groups grant the permission.
     */
    private static final String QUERY_PERSONS_BY_PERMISSION = "select distinct person from com.mitebex.apex.model.PersonImpl as person,      com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag,      com.mitebex.apex.access.OrgRoleImpl as role,      com.mitebex.apex.access.PermissionImpl as perm where  person.organization = :org and  ag in elements(person.administrativeGroups) and  role in elements(ag.roles) and  perm in elements(role.permissions) and  perm.name = :permission ";
    /**
     * Finds the person by exact targetName with no organization condition and selects only admin
     * group ids, since personHasPermission needs only to know whether any row exists.
     */
    private static final String QUERY_PERSON_HAS_PERMISSION = "select ag.id from com.mitebex.apex.model.PersonImpl as person,      com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag,      com.mitebex.apex.access.OrgRoleImpl as role,      com.mitebex.apex.access.PermissionImpl as perm where  person.targetName = :targetName and  ag in elements(person.administrativeGroups) and  role in elements(ag.roles) and  perm in elements(role.permissions) and  perm.name = :permission ";
    /**
     * The third parameter leaves out the person being edited, so their own current login never
     * counts as a clash.
     */
    private static final String QUERY_CHECK_IF_PHONE_LOGIN_EXISTS = " select count(p) from com.mitebex.apex.model.Person p where p.phoneCredential.name = ?  and p.organization = ? and p.id != ?";
    private static final String QUERY_CHECK_IF_WEB_LOGIN_EXISTS = " select count(p) from com.mitebex.apex.model.Person p where p.webCredential.name = ?  and p.organization.id = ? and p.id != ?";
    /**
     * Selects any Recipient, not only persons, so a group that already uses the target name is
     * found as well.
     */
    private static final String QUERY_CHECK_IF_TARGET_NAME_EXISTS = " select r  from com.mitebex.apex.model.Recipient r where r.targetName = :targetName  and r.organization.id = :orgId ";
    /**
     * The custom value id is matched against the values in each person's customValueMap.
     */
    private static final String QUERY_PERSON_CUSTOM_VALUE = "select p from com.mitebex.apex.model.Person p where :customValueId in elements(p.customValueMap)";
    /**
     * The field name is compared with like, so it may carry % wildcards; the case expression turns
     * the operator name into a lowercase pattern, e.g. STARTS_WITH with "ab" gives "ab%". Any
     * other operator name leaves the case without a value, and like against a null pattern matches
     * no row.
     */
    private static final String QUERY_PERSON_BY_CUSTOM_VALUE = "select p from com.mitebex.apex.model.Person p where p.organization = :org   and (EXISTS (select cv.id from com.mitebex.apex.model.CustomValueImpl cv                    where cv in elements(p.customValueMap)                      and lower(cv.customField.name) like lower(:fieldName)                      and lower(cv.value) like                          (case when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%'))                                when :operator = 'MATCHES' then lower(:fieldValue )                                when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue))                                when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%'))                          end)))";
    private static final String QUERY_PERSON_BY_ORG = "select p from com.mitebex.apex.model.Person p where p.organization = :org ";
    /**
     * Parameters in order: the role, a person id to leave out, and the status value the persons
     * must have.
     */
    private static final String QUERY_COUNT_ACTIVE_ADMIN = "select count(p) from com.mitebex.apex.model.Person p, com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ag in elements(p.administrativeGroups) and ? in elements(ag.roles) and p.id != ? and p.status = ?";
    /**
     * The boolean parameter is bound to true by every method that runs these four mobile-access
     * counts.
     */
    private static final String QUERY_COUNT_MOBILE_GATEWAY_USER = "select count(p) from com.mitebex.apex.model.Person p where p.hasMobileAccess = ?";
    private static final String QUERY_COUNT_MOBILE_GATEWAY_USER_BY_ORG = "select count(p) from com.mitebex.apex.model.Person p where p.hasMobileAccess = ? and p.organization = ?";
    private static final String QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER = "select count(p) from com.mitebex.apex.model.Person p where p.hasMobileAccess = ? and p.id != ?";
    private static final String QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER_BY_ORG = "select count(p) from com.mitebex.apex.model.Person p where p.hasMobileAccess = ? and p.id != ? and p.organization = ?";
    /**
     * Counts every person of the organization; there is no status condition in this query.
     */
    private static final String QUERY_COUNT_ACTIVE_PERSON_BY_ORG = "select count(p) from com.mitebex.apex.model.Person p where p.organization = ? ";
    /**
     * Each field fragment from here on starts with " and ", so it can be appended straight after
     * QUERY_PERSON_BY_ORG and followed by LIKE_OPERATOR_CRITERIA to make one query.
     */
    private static final String FIRST_NAME_CRITERIA = " and lower(p.firstName) ";
    private static final String LAST_NAME_CRITERIA = "  and lower(p.lastName) ";
    private static final String USER_ID_CRITERIA = "  and p.lowerTargetName ";
    private static final String SITE_CRITERIA = "  and lower(p.currentSite.name) ";
    private static final String LANGUAGE_CRITERIA = "  and lower(p.preferredLanguage.language.name) ";
    private static final String TIMEZONE_CRITERIA = "  and lower(p.preferredTimezone.timeZone.name) ";
    /**
     * Builds the like pattern from :operator and :fieldValue, both lowercased. MATCHES uses the
     * value itself as the pattern, so a % or _ inside the value still acts as a wildcard; an
     * unknown operator name leaves no pattern and no matches.
     */
    private static final String LIKE_OPERATOR_CRITERIA = " like (case when :operator = 'CONTAINS' then lower(concat(concat('%',:fieldValue),'%'))                                when :operator = 'MATCHES' then lower(:fieldValue)                                when :operator = 'ENDS_WITH' then lower(concat('%',:fieldValue))                                when :operator = 'STARTS_WITH' then lower(concat(:fieldValue,'%'))                          end)";

    /**
     * Finds the failed logins of a user since the lockout reset time and since the last successful login.
     */
    private final String PERSON_LOCKOUT_QUERY = "select distinct sa   from com.mitebex.apex.model.SecurityAuditImpl sa where sa.auditUsername = :userName   and sa.org = :org   and (sa.auditResult = 'UNSUCCESSFUL' or sa.auditResult = 'USER_LOCKED_OUT')  and sa.auditTime > :resetTime   and not exists (     select sa2       from com.mitebex.apex.model.SecurityAuditImpl sa2     where sa2.auditUsername = :userName       and sa2.org = :org       and sa2.auditResult = 'SUCCESSFUL'       and sa2.auditTime >= sa.auditTime) ";

    /**
     * Gets a person by a specific id
     *
     * @param personId a defined id for a person.
     * @return The person with the specified id.
     * @throws TelviRoUserDoesNotExistException if there is no such person.
     */
    public Person getPerson(long personId)
    {
        // HibernateTemplate.get returns null for an unknown id, which the check below turns into
        // an exception; callers therefore never receive null from this method.
        Person person = (Person) getHibernateTemplate().get(
                PersonImpl.class, personId);

        // Did we actually find a person?
        if (person == null)
        {
            throw new TelviRoUserDoesNotExistException(getLogProxy().logString(LogMessages.INVALID_PERS));
        }
        return person;
    }

    /**
     * Provides the query to get a person by a specific external key
     */
    private static final String QUERY_FIND_BY_EXTERNAL_KEY =
            "select distinct p from com.mitebex.apex.model.Person p, com.mitebex.apex.model.location.Organization org "
                    + "where p.organization = org and p.externalKey = ? and org.id = ?";

    /**
     * Gets a person by a specific external key.  This method should only be used when we know the organization
     * we are working with.  If we are also doing a case insensitive lookup with the targetName then instead
     * Use {@see #getPersonByTargetNameInOrg}
     *
     * @return The person with the specified external key, null if no such person.
     */
    public Person getPersonByExternalKey(long orgId, String externalKey)
    {
        // Parameters are positional, external key first and organization id second; when several
        // persons in the organization share a key, only the first row returned is used.
        List l = getHibernateTemplate().find(QUERY_FIND_BY_EXTERNAL_KEY, new Object[]
                {externalKey, orgId});

        // Did we actually find a person?
        if (l.isEmpty())
        {
            return null;
        }
        return (Person) l.get(0);
    }

    /**
     * Merges a person into the database.
     *
     * @param unmergedPerson The person to merge into the database.
     * @return The merged person.
     */
    public Person mergePerson(Person unmergedPerson)
    {
        // Merge copies the given state onto the instance held by the session; the returned Person,
        // not the argument, is the attached one, so callers must continue with the return value.
        return (Person) getHibernateTemplate().merge(unmergedPerson);
    }

    /**
     * Merges a web credential into the database.
     *
     * @param cred The credential to merge into the database.
     * @return The newly merged credential.
     */
    public WebCredential mergeWebCredential(WebCredential cred)
    {
        // As with persons, the credential returned is the session-bound instance, not the
        // argument.
        return (WebCredential) getHibernateTemplate().merge(cred);
    }

    /**
     * Deletes the web credential associated with a person from the database.
     *
     * @param person The person whose web credential is to be deleted.
     */
    public void deleteWebCredentialFromPerson(Person person)
    {
        // Reloads the person by id so the credential removed is the one stored in the database
        // rather than whatever the passed object holds; an unknown id throws before anything is
        // changed.
        Person oldUser = getPerson(person.getId());
        WebCredential oldCredential = oldUser.getWebCredential();

        // The link is cleared and the person saved before the credential is deleted, so the person
        // never refers to a removed row when the session writes; the flush that follows sends both
        // changes at once.
        oldUser.setWebCredential(null);
        getHibernateTemplate().save(oldUser);
        getHibernateTemplate().delete(oldCredential);
        // Write the changes to the database right away.
        getHibernateTemplate().flush();
    }

    /**
     * Searches the database for all people who have an instance of
     * a given {@link com.mitebex.apex.attributes.Attribute} in
     * their associated set of custom {@link com.mitebex.apex.attributes.Attribute}s.
     *
     * @param customAttribute the search criterion.
     * @return A Collection of all people who have the specified
     * {@link com.mitebex.apex.attributes.Attribute}.
     * An empty collection if no people were found.
     */
    @SuppressWarnings("unchecked")
    public Collection<Person> findPersonWithCustomAttribute(Attribute customAttribute)
    {
        // A TreeSet, so Person's natural ordering decides both the order of the result and which
        // persons count as duplicates; a null attribute returns it empty without a query.
        Collection<Person> result = new TreeSet<Person>();

        if (customAttribute != null)
        {
            StringBuffer hql = new StringBuffer(BUFFER_SIZE);
            hql.append("from com.mitebex.apex.model.PersonImpl as p ");
            hql.append("where ? in elements(p.customAttributes)");
            // The attribute is bound to the single ? and matched against each person's
            // customAttributes collection.
            Collection<Person> persons = getHibernateTemplate().find(hql.toString(), customAttribute);
            if (persons != null)
            {
                result.addAll(persons);
            }
        }
        return result;
    }

    /**
     * Searches the database for a person that has an instance of a custom value id.
     *
     * @param customValueId The id to search for
     * @return A {@link com.mitebex.apex.model.Person} object of the person that has the custom value, null if
     * there is no person that can be found
     */
    public Person findPersonWithCustomValueId(long customValueId)
    {
        // uniqueResult gives null when no person holds the value and throws when more than one
        // person does.
        Query query = getSession().createQuery(QUERY_PERSON_CUSTOM_VALUE);
        query.setParameter("customValueId", customValueId);
        return (Person) query.uniqueResult();
    }


    /**
     * Searches the database for all people who have an instance of
     * a given {@link com.mitebex.apex.model.CustomField} in
     * their associated set of custom {@link com.mitebex.apex.model.CustomValue}s.
     *
     * @param customField the search criterion.
     * @return A Collection of all people who have the specified
     * {@link com.mitebex.apex.model.CustomField}.
     * An empty collection if no people were found.
     */
    @SuppressWarnings("unchecked")
    public Collection<Person> findPersonWithCustomField(CustomField customField)
    {
        // A null field returns this empty set without touching the database.
        Collection<Person> result = new TreeSet<Person>();
        if (customField != null)
        {

            StringBuffer hql = new StringBuffer();
            hql.append("from com.mitebex.apex.model.PersonImpl");

            // Loads every PersonImpl with no organization condition and filters them in memory
            // with containsCustomFieldValue on the field id.
            Collection<Person> people = getHibernateTemplate().find(hql.toString());


            for (Person person : people)
            {
                if (person.containsCustomFieldValue(customField.getId()))
                {
                    result.add(person);
                }
            }

            return result;
        }
        return result;
    }

    /**
     * Searches the database for a list of people in the organization who have a particular custom field.
     *
     * @param customField the custom field to look for
     * @param org the organization of the persons
     * @return the persons who have a value for the custom field
     */
    public Collection<Person> findPersonWithCustomField(CustomField customField, Organization org)
    {

        // Get a set of all persons in the organization.
        Collection<Person> persons = findPersonsInOrg(org);

        // Remove all persons who do not have this custom field.
        for (Iterator iter = persons.iterator(); iter.hasNext(); )
        {
            Person person = (Person) iter.next();
            // A null custom value means the person has no value for the field; such persons are
            // removed through the iterator, so the list from findPersonsInOrg is filtered in
            // place.
            CustomValue customValue = person.getCustomValueObjectForFieldId(customField.getId());

            if (customValue == null)
            {
                iter.remove();
            }
        }

        // Copies the remaining persons into a TreeSet ordered by Person's natural ordering.
        return new TreeSet<Person>(persons);
    }


    /**
     * Searches the database for all people who are associated with a
     * given {@link com.mitebex.apex.model.location.Organization}.
     *
     * @param org the search criterion.
     * @return A Collection of all people who are associated with the specified
     * {@link com.mitebex.apex.model.location.Organization}.
     * An empty collection if no people were found.
     */
    @SuppressWarnings("unchecked")
    public Collection<Person> findPersonsInOrg(Organization org)
    {
        // A null organization is rejected with an invalid-argument exception before any query is
        // built; findPersonWithCustomField with an organization relies on this check.
        if (org == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }

        StringBuilder stringBuilder = new StringBuilder(BUFFER_SIZE);
        stringBuilder.append("from com.mitebex.apex.model.PersonImpl as person ");
        stringBuilder.append("where person.organization = ?");

        // The Organization entity is bound to the single ? parameter.
        return getHibernateTemplate().find(stringBuilder.toString(), org);
    }

    /**
     * Searches the database for all people who have an instance of
     * a given {@link com.mitebex.apex.attributes.Attribute} in
     * their associated set of custom {@link com.mitebex.apex.attributes.Attribute}s.
     *
     * @param customAttributeId the id of the search criterion.
     * @return A Collection of all people who have the specified
     * {@link com.mitebex.apex.attributes.Attribute}.
     * An empty collection if no people were found.
     */
    public Collection<Person> findPersonWithCustomAttributeId(String customAttributeId)
    {
        Collection<Person> result = new TreeSet<Person>();

        if (customAttributeId != null)
        {
            // If getCustomAttribute returns null, findPersonWithCustomAttribute receives null and
            // returns an empty set.
            Attribute attr = getCustomDao().getCustomAttribute(customAttributeId);
            result = findPersonWithCustomAttribute(attr);
        }
        return result;
    }

    /**
     * Searches the database for all people who have an instance of
     * a given {@link com.mitebex.apex.model.CustomField} in
     * their associated set of custom {@link com.mitebex.apex.model.CustomValue}s.
     *
     * @param customFieldId the id of the search criterion.
     * @return A Collection of all people who have the specified custom
     * {@link com.mitebex.apex.model.CustomField}.
     * An empty collection if no people were found.
     */
    public Collection<Person> findPersonWithCustomFieldId(String customFieldId)
    {
        Collection<Person> result = new TreeSet<Person>();

        if (customFieldId != null)
        {
            // If getCustomField returns null, findPersonWithCustomField receives null and returns
            // an empty set; a found field triggers the in-memory scan of all persons.
            CustomField field = getCustomDao().getCustomField(customFieldId);

            result = findPersonWithCustomField(field);
        }

        return result;

    }

    /**
     * Saves a given person to the database.
     *
     * @param p the person to be saved to the db.
     */
    @SuppressWarnings("unchecked")
    public void saveOrUpdatePerson(Person p)
    {
        if (p == null)
        {
            // A null person is refused with a could-not-save exception instead of reaching
            // Hibernate.
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_PERS_PERSIST));
        }

        // saveOrUpdate inserts a transient person or reattaches a detached one; nothing is flushed
        // here, so the write happens when the session next flushes.
        getHibernateTemplate().saveOrUpdate(p);
    }

    /**
     * Saves or updates the person object to re-attach it to the current
     * hibernate session.  If that fails, the person is merged into the
     * session instead.
     *
     * @param p The person to reattach
     * @returns The attached person object
     */
    public Person attachPerson(Person p)
    {
        if (p == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_PERS_PERSIST));
        }

        // Reattaching is tried first; when saveOrUpdate throws a DataAccessException the catch
        // swallows it and the merge below runs instead, returning a different, session-bound
        // instance, so callers must use the return value rather than p.
        try
        {
            getHibernateTemplate().saveOrUpdate(p);
            return p;
        }
        catch (DataAccessException e)
        {
            // Logged by the exception logging aspect; fall back to a merge below.
        }

        // Reached only after saveOrUpdate failed; the merged copy is returned while p stays
        // detached.
        return (Person) getHibernateTemplate().merge(p);
    }

    /**
     * Persist changes to a given person to the database. And make sure datachanges are reflected in
     * subsequent edits. It flushes the session to ensure data base integrity is maintained.
     *
     * @param p the person to be saved to the db.
     */
    public void persistPerson(Person p)
    {
        // flush the session to ensure data base integrity is maintained.
        getHibernateTemplate().flush();
        // Flushing comes first because clearing first would drop the pending changes; after the
        // clear every entity loaded earlier in the session is detached, so later edits read fresh
        // state from the database.
        getHibernateTemplate().clear(); // clear the session cache to ensure recent changes are reflected in subsequent edits
    }

    /**
     * Saves a global vacation replacement to the database.
     *
     * @param globalVacation the globalVacation to be saved to the db.
     */
    @SuppressWarnings("unchecked")
    public void saveOrUpdateGlobalVacationReplacement(GlobalVacationReplacement globalVacation)
    {
        if (globalVacation == null)
        {
            // A null replacement is refused with its own could-not-save message before reaching
            // Hibernate.
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_VOCA_PERSIST));
        }
        getHibernateTemplate().saveOrUpdate(globalVacation);
    }

    /**
     * Authenticates a phone dial in user in the default organization.
     *
     * @param user     The username to authenticate.
     * @param password The password to authenticate.
     * @returns a {@link com.mitebex.apex.model.Person} object of the user that was authenticated. Null if
     * no user was found or the password does not match.
     * @throws TelviRoBadCredentialsException if the login or password
     *                                           has invalid data - generally indicates
     *                                           the app server is under attack or there
     *                                           is a bug in the login process.
     */
    public Person authenticatePhoneUser(String user, String password)
    {
        // Delegates with organization id 1.
        return authenticatePhoneUser(user, password, 1);
    }

    /**
     * Authenticates a phone dial in user in the specified organization.
     *
     * @param user     The username to authenticate.
     * @param password The password to authenticate.
     * @param orgId    The organization ID in which to authenticate the user.
     * @returns a {@link com.mitebex.apex.model.Person} object of the user that was authenticated. Null if
     * no user was found or the password does not match.
     * @throws TelviRoBadCredentialsException if the login or password
     *                                           has invalid data - generally indicates
     *                                           the app server is under attack or there
     *                                           is a bug in the login process.
     */
    public Person authenticatePhoneUser(String user, String password, long orgId)
    {

        // Rejects a null or empty user or password with a bad-credentials exception before any
        // query runs.
        preFilterLogin(user, password);

        // The phone login name is matched exactly, without lowercasing, unlike the web path;
        // uniqueResult throws if two persons in the organization share the name.
        Query query = getSession().createQuery(QUERY_AUTHENTICATE_PHONE_CREDENTIALS_WITH_ORG);
        query.setString(0, user);
        query.setLong(1, orgId);

        Person p = (Person) query.uniqueResult();

        if (p == null)
        {
            return null;
        }

        PhoneCredential credential = p.getPhoneCredential();
        // The supplied password is encrypted with the salt stored on the credential and compared
        // with the stored value; a mismatch returns null just like an unknown user, and this path
        // neither reads nor changes the lockout counter.
        String encryptedPassword = StringUtility.encrypt(password, credential.getSaltBytes());
        if (!credential.getCredential().equals(encryptedPassword))
        {
            return null;
        }

        return p;
    }

    /**
     * Authenticates a user in the default organization.
     *
     * @param user                 The username to authenticate.
     * @param passwordUnencrypted The password to authenticate.
     * @returns {@link com.mitebex.apex.model.Authentication} object of the user that was authenticated.
     * @throws TelviRoBadCredentialsException if the login or password
     *                                           has invalid data - generally indicates
     *                                           the app server is under attack or there
     *                                           is a bug in the login process.
     */
    public Authentication authenticateWebUser(String user, String passwordUnencrypted)
    {
        // Delegates with organization id 1, which in turn delegates with timeout -1.
        return authenticateWebUser(user, passwordUnencrypted, 1);
    }

    /**
     * Authenticates a user in the specified organization.
     *
     * @param user                 The username to authenticate.
     * @param passwordUnencrypted  The password to authenticate.
     * @param orgId                The organization ID in which to authenticate the user.
     * @returns {@link com.mitebex.apex.model.Authentication} object of the user that was authenticated.
     * @throws TelviRoBadCredentialsException if the login or password
     *                                           has invalid data - generally indicates
     *                                           the app server is under attack or there
     *                                           is a bug in the login process.
     */
    public Authentication authenticateWebUser(String user,
                                              String passwordUnencrypted, long orgId)
    {
        // A timeout of -1 is never positive, so the query below runs without a timeout of its own.
        return authenticateWebUser(user, passwordUnencrypted, orgId, -1);
    }

    /**
     * Authenticates a user in the specified organization. Supports a timeout for the underlying DB access
     * if a positive timeout is given.
     *
     * @param user                 The username to authenticate.
     * @param passwordUnencrypted  The password to authenticate.
     * @param orgId                The organization ID in which to authenticate the user.
     * @param timeout              maximum number of seconds that the user should wait for each server side operation to proceed.
     * @returns {@link com.mitebex.apex.model.Authentication} object of the user that was authenticated.
     * @throws TelviRoBadCredentialsException if the login or password
     *                                           has invalid data - generally indicates
     *                                           the app server is under attack or there
     *                                           is a bug in the login process.
     */
    public Authentication authenticateWebUser(String user,
                                              String passwordUnencrypted, long orgId, int timeout)
    {
        // The attempted username is recorded before anything else because resetUserLockOut later
        // finds audit rows by it, using the name as typed rather than lowercased.
        Authentication auth = new AuthenticationImpl();
        auth.setAttemptedUsername(user);

        // Null or empty input throws here, so callers see an exception rather than an
        // Authentication result in that case.
        preFilterLogin(user, passwordUnencrypted);

        Person p = null;

        try
        {

            Query query = getSession().createQuery(QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG);
            // Lowercased to match the nameLower column the query compares against.
            query.setString(0, user.toLowerCase());
            query.setLong(1, orgId);
            if (timeout > 0)
            {
                // Only a positive timeout is applied; 0 or a negative value keeps the session's
                // default behaviour.
                query.setTimeout(timeout);
            }

            p = (Person) query.uniqueResult();

        }
        catch (HibernateException e)
        {
            // A Hibernate failure is wrapped in the database exception, so a lookup error is never
            // reported as UNKNOW_USER.
            HibernateException he = e;
            throw new TelviRoDatabaseException(he);
        }

        // Default is success.
        //
        auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
        // The result has just been set to SUCCESSFUL; each branch below can only downgrade it, and
        // the check after the branches relies on that default.
        WebCredential webCredential = null;

        if (p != null)
        {
            webCredential = p.getWebCredential();
        }

        if (p == null)
        {
            // No person with that web login in the organization; the auth object is returned
            // without a person and no counters change.
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
        }
        else if (webCredential.isLDAP())
        {
            try
            {
                // LDAP credentials are checked by the person's validateLDAP; a failed LDAP check
                // does not raise the failed-login counter, although a success still clears the
                // lockout state further down.
                if (!p.validateLDAP(user, passwordUnencrypted))
                {
                    auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
                }
            }
            catch (TelviRoNetworkException e)
            {
                // A network failure while reaching LDAP gets its own result,
                // LDAP_CONNECTION_ERROR, rather than UNSUCCESSFUL.
                auth.setAuthenticationResult(AuthenticationResultType.LDAP_CONNECTION_ERROR);
            }
        }
        else if (webCredential.isSSO())
        {
            // SSO users cannot log in with a password.
            throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.INVALID_SSO));
        }
        else
        {
            // Remembered so a reset performed by resetUserLockOut can be reported: a counter of 2
            // that drops to 0 sets lockOutReset on the auth object.
            int prevCount = p.getLockOutCounter();

            //Reset first to ensure that counters are cleared with the reset timer is over
            resetUserLockOut(auth, p);
            if (p.getLockOutCounter() == 0 && prevCount > 0)
            {
                auth.setLockOutReset(true);
            }

            //Encrypt the given password with the stored salt and compare it with the stored credential.
            String encryptedPassword = StringUtility.encrypt(passwordUnencrypted,
                    webCredential.getSaltBytes());

            // Wrong password: the counter is raised by updateUserLockOut and the lockout check may
            // then upgrade the result. With a threshold of 3 and a counter of 2 the counter
            // becomes 3, the lockout time is stamped, and if the person then reports being locked
            // out the result is USER_LOCKED_OUT.
            if (!webCredential.getCredential().equals(encryptedPassword))
            {
                auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
                updateUserLockOut(auth, p);
                if (isUserLockedOut(p))
                {
                    auth.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
                }
            }
            else
            {
                // A correct password while still locked out yields USER_LOCKED_OUT, so the success
                // block below does not run and the counter is not cleared.
                if (isUserLockedOut(p))
                {
                    auth.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
                }
            }
        }

        // Only a successful result clears the lockout state through updateUserLockOut and attaches
        // the person to the auth object; every failure path returns it without a person.
        if (auth.getAuthenticationResult().isSuccessful())
        {
            updateUserLockOut(auth, p);
            p.setAuthenticated(true);
            auth.setAuthenticatedPerson(p);
            auth.setAuthenticatedPersonId(p.getId());
        }

        return auth;
    }

    /**
     * Super admins, a null person, and persons in organizations whose lockout threshold is 0 are
     * never reported as locked out; otherwise the person's own isLockedOut decides.
     */
    public boolean isUserLockedOut(Person person)
    {
        if (person == null || person.isSuperAdmin())
        {
            return false;
        }

        //Get the organization and password policy
        Organization org = person.getOrganization();
        OrgPasswordPolicy policy = org.getPasswordPolicy();
        if (policy.getLockoutThreshold() == 0)
        {
            //Lockout policy turned OFF
            return false;
        }

        return person.isLockedOut();
    }

    /**
     * Clears the failed-login counter once the reset window has passed with no new failures. A
     * null person, a counter of 0 or below, or a lockout reset of 0 minutes in the policy leaves
     * everything unchanged.
     */
    public void resetUserLockOut(Authentication auth, Person person)
    {
        if (person == null || person.getLockOutCounter() <= 0)
        {
            return;
        }

        //Get the organization and password policy
        Organization org = person.getOrganization();
        OrgPasswordPolicy policy = org.getPasswordPolicy();
        if (policy.getLockoutReset() == 0)
        {
            //Lockout policy turned OFF
            return;
        }

        // The window start is taken in UTC, the policy's lockout reset in minutes before now: with
        // a reset of 30 minutes at 12:00 UTC the query looks at audits after 11:30.
        Calendar lockoutReset = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        //Policy is in minutes; go back that many minutes
        lockoutReset.add(Calendar.MINUTE, policy.getLockoutReset() * -1);

        // PERSON_LOCKOUT_QUERY keeps only failures with no successful login at or after them:
        // failures at 11:40 and 11:50 with a success at 11:45 leave only the 11:50 failure, which
        // is enough to keep the counter.
        Query query = getSession().createQuery(PERSON_LOCKOUT_QUERY);
        query.setParameter("userName", auth.getAttemptedUsername());
        query.setParameter("org", org);
        query.setCalendar("resetTime", lockoutReset);

        List failedLogins = query.list();
        if (failedLogins.size() == 0)
        {
            // No failure remains in the window, so the counter is zeroed and saved at once;
            // authenticateWebUser then sees the drop and flags the reset.
            person.setLockOutCounter(0);
            saveOrUpdatePerson(person);
        }
    }

    /**
     * Records the outcome of one login attempt on the person. A null person, a super admin, or an
     * organization with a lockout threshold of 0 leaves the person untouched.
     */
    public void updateUserLockOut(Authentication auth, Person person)
    {
        if (person == null || person.isSuperAdmin())
        {
            return;
        }

        //Get the organization and password policy
        Organization org = person.getOrganization();
        OrgPasswordPolicy policy = org.getPasswordPolicy();
        if (policy.getLockoutThreshold() == 0)
        {
            //Lockout policy turned OFF
            return;
        }

        //Update the person with the failed login
        if (!auth.getAuthenticationResult().isSuccessful())
        {
            // Pre-increment: with a threshold of 3 the third consecutive failure takes the counter
            // from 2 to 3, which meets the threshold and stamps the lockout time; each further
            // failure stamps it again.
            int lockoutCount = person.getLockOutCounter();
            person.setLockOutCounter(++lockoutCount);
            if (lockoutCount >= policy.getLockoutThreshold())
            {
                person.updateLockOutTime();
            }
            saveOrUpdatePerson(person);
        }
        else
        {
            // Any successful result clears the lockout through the person's resetLockedOut and
            // saves immediately.
            person.resetLockedOut();
            saveOrUpdatePerson(person);
        }
    }

    /**
     * Authenticate a user via SSO. The caller has already authenticated the user;
     * this method generates an auth object from the given authentication and
     * authorization results if the user can be found in the organization.
     *
     * @param user          The username to authenticate.
     * @param authenticated authentication result
     * @param authorized    authorization result
     * @returns {@link com.mitebex.apex.model.Authentication} object of the user that was authenticated.
     */
    public Authentication authenticateSSOWebUser(String user,
                                                 String authenticated, String authorized, long orgId)
    {
        // The username and both flags must be non-empty or an exception is thrown; this path never
        // reads or changes the lockout counter.
        Authentication auth = new AuthenticationImpl();
        auth.setAttemptedUsername(user);

        if (StringUtility.isEmptyString(user) ||
                StringUtility.isEmptyString(authenticated) ||
                StringUtility.isEmptyString(authorized))
        {

            //This doesn't seem like a great return type, the rest of the error conditions return status is the auth object,
            //but we don't have any visibility on this step since SSO does most of the work and we are just handling its results
            //so all we can do is throw an exception.
            throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.INVALID_SSO_EMPTY));
        }

        Query query = getSession().createQuery(QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG);
        query.setString(0, user.toLowerCase());
        query.setLong(1, orgId);

        // Same lowercase web-credential lookup as the password login; the credential type is not
        // checked, and an unknown user is returned as UNKNOW_USER.
        Person p = (Person) query.uniqueResult();

        // No such user in the system. We are not creating users on the fly
        if (p == null)
        {
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            return auth;
        }

        // Now execute SSO rule
        if ("YES".equalsIgnoreCase(authenticated) && "YES".equalsIgnoreCase(authorized))
        {
            // Both flags must equal YES, ignoring case; any other pair, such as "yes" and "NO",
            // falls through to UNSUCCESSFUL.
            p.setAuthenticated(true);
            auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
            auth.setAuthenticatedPerson(p);
            auth.setAuthenticatedPersonId(p.getId());
            return auth;

        }

        auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
        return auth;
    }

    /**
     * Executes input filtering on login name and password to ensure nulls or zero
     * length strings get bounced before being passed along to Hibernate.
     *
     * @param user     The username to authenticate.
     * @param password The password to authenticate.
     * @throws TelviRoBadCredentialsException if the login/password is null or empty.
     */
    private void preFilterLogin(String user, String password)
    {

        // This should NEVER be hit - if it is, the login page
        // and it's managed bean should be tested for vulnerabilities
        if ((user == null) || (password == null))
        {
            // Null and empty input produce different log messages; a whitespace-only value passes
            // because only the length is checked.
            throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.NULL_CRED));
        }
        else if ((user.length() < 1) || (password.length() < 1))
        {
            throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.EMPTY_CRED));
        }
    }

    /**
     * Gets all the groups a person belongs to.
     *
     * @param p a Person to get groups for.
     */
    @SuppressWarnings("unchecked")
    public List<Team> getMemberGroups(Person p)
    {
        // The person is bound to the ? and matched against each team's members collection.
        return getHibernateTemplate().find(QUERY_ALL_GROUPS_BY_PERSON, p);
    }

    /**
     * Gets all the groups a person belongs to via their device
     *
     * @param p a Person to get groups for.
     */
    public List<Team> getMemberGroupsByDevice(Person p)
    {
        // An empty list of owned device ids skips the query, so setParameterList never receives an
        // empty list and an empty list is returned.
        List deviceIds = p.getOwnedDeviceIds();
        List groups = new ArrayList<Team>();

        if (!deviceIds.isEmpty())
        {
            List queryResult =
                    getCurrentSession().createQuery(QUERY_ALL_GROUPS_BY_DEVICE).setParameterList("ids", deviceIds).list();

            if (queryResult != null)
            {
                // Rows are added to a raw list declared as List of Team, with no element check.
                groups.addAll(queryResult);
            }
        }

        return groups;
    }

    /**
     * Gets all the Coverages a person supervises
     *
     * @param p a Person to get Coverages for.
     */
    @SuppressWarnings("unchecked")
    public List<Group> getSupervisedCoverages(Person p)
    {
        StringBuffer HQLBuffer = new StringBuffer();
        HQLBuffer.append("from com.mitebex.apex.model.time.Group as cov ");
        HQLBuffer.append("where ? in elements(cov.supervisors)");

        // Returns every coverage whose supervisors collection contains the person.
        return getHibernateTemplate().find(HQLBuffer.toString(), p);
    }

    /**
     * Gets all the dynamic teams a person supervises
     *
     * @param p a Person to get dynamic teams for.
     */
    @SuppressWarnings("unchecked")
    public List<DynamicTeam> getSupervisedDynamicTeams(Person p)
    {
        StringBuffer HQLBuffer = new StringBuffer();
        HQLBuffer.append("from com.mitebex.apex.model.DynamicTeam as team ");
        HQLBuffer.append("where ? in elements(team.supervisors)");

        // Same shape for dynamic teams, matched on their supervisors collection.
        return getHibernateTemplate().find(HQLBuffer.toString(), p);
    }

    /**
     * Gets all the Persons a person supervises
     *
     * @param p a Person to get supervised persons for.
     */
    @SuppressWarnings("unchecked")
    public List<Person> getSupervisedPersons(Person p)
    {
        StringBuffer HQLBuffer = new StringBuffer();
        HQLBuffer.append("from com.mitebex.apex.model.Person as person ");
        HQLBuffer.append("where ? in elements(person.supervisors)");

        // Returns the persons whose supervisors collection contains p.
        return getHibernateTemplate().find(HQLBuffer.toString(), p);
    }


    /**
     * Gets all the Devices a person owns
     *
     * @param p a Person to get Devices for.
     */
    @SuppressWarnings("unchecked")
    public List<Device> getOwnedDevices(Person p)
    {
        StringBuffer HQLBuffer = new StringBuffer();
        HQLBuffer.append("from com.mitebex.apex.model.Device ");
        HQLBuffer.append("where person_id = ?");

        // Matches devices by comparing person_id with the person's id rather than with the entity.
        return getHibernateTemplate().find(HQLBuffer.toString(), p.getId());
    }

    /**
     * Removes a person from the system.
     * This removes the person from subscriptions, team templates,
     * scenarios and scheduled messages and deletes the person's
     * credentials. The person itself is only marked as deleted.
     *
     * @param person the person to be removed.
     */

    public void deletePerson(Person person)
    {
        if (person == null)
        {
            // A null person is refused before any related data is touched.
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_PERS_REMOVE));
        }
        //Should we flush all the caches before doing this??
        getHibernateTemplate().saveOrUpdate(person);
        // Order matters: the person is first attached with saveOrUpdate, then removed as
        // recipient, as subscription member and as manager, then from team templates, scenarios
        // and scheduled messages, before the credentials are deleted.
        getSubscriptionDAO().removeSubscriptionsForRecipient(person);
        getSubscriptionDAO().removeRecipientFromSubscriptions(person);
        getSubscriptionDAO().removeManagerFromSubscriptions(person);
        getTeamTemplateDAO().removeRecipientFromTeamTemplates(person);
        getScenarioDAO().removeRecipientFromScenario(person);
        getScheduledMessagingService().deleteScheduledMessage(person);
        // The credentials are deleted outright while the person row stays; the last step only sets
        // isDeleted, which reaches the database through the session the person was attached to at
        // the start.
        if (person.getWebCredential() != null)
        {
          getHibernateTemplate().delete(person.getWebCredential());
        }
        if (person.getPhoneCredential() != null)
        {
          getHibernateTemplate().delete(person.getPhoneCredential());
        }
        //The person is not actually deleted here, only marked for deletion.
        person.setIsDeleted(true);
    }

    /**
     * Filter a collection of persons in the given organization with the provided search criteria.
     *
     * @param org                  controlling organization, cannot be null
     * @param criteria             predefined search criteria
     * @param customFieldValues    criteria for Custom Fields
     * @return filter collection of persons
     */
    @SuppressWarnings("unchecked")
    public List<Person> filterPersonsInOrg(Organization org, SearchCriteria criteria,  Collection<SearchCriterion> customFieldValues)
    {
        // Builds the base search from criteria without group-membership criteria; the HashSet
        // removes duplicate rows and drops the query order.
        HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(org, criteria, null);

        Set<Person> results = new HashSet<Person>(hibernateQueryUtil.list());
        // Custom-field criteria then widen or narrow the set in place, and the returned list has
        // no defined order.
        applyCustomFieldCriteria(results, org, criteria, customFieldValues);

        return new ArrayList<Person>(results);
    }

    /**
     * Applies the custom field criteria to the given results.
     * @param results the results to filter
     * @param org the organization of the persons
     * @param criteria the search criteria
     * @param customFieldValues the custom field criteria
     */
    private void applyCustomFieldCriteria(Set<Person> results, Organization org, SearchCriteria criteria, Collection<SearchCriterion> customFieldValues)
    {
        // Null or empty custom-field criteria leave the base results as they are.
        if (customFieldValues == null ||
            customFieldValues.isEmpty())
        {
            return;
        }

        Collection<Person> toBeAdded = new HashSet<Person>();

        // Get all persons in the organization.
        Collection<Person> workingSet;
        // With ANY logic every person of the organization is a candidate, because a custom-field
        // match alone may qualify someone the base query did not return; otherwise only the base
        // results are examined.
        if (criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ANY))
        {
            workingSet = findPersonsInOrg(org);
        }
        else
        {
            workingSet = new HashSet<Person> (results);
        }

        Iterator<Person> iter = workingSet.iterator();
        while (iter.hasNext())
        {
            Person person = iter.next();
            // Counts from 1 so it equals customFieldValues.size() exactly on the last criterion.
            int counter = 1;
            for (SearchCriterion  criterion : customFieldValues)
            {
                // Every criterion must be a CustomFieldSearchCriterionImpl, otherwise this cast
                // throws ClassCastException.
                CustomFieldSearchCriterionImpl customFieldCriterion = (CustomFieldSearchCriterionImpl) criterion;
                CustomValue customValue = person.getCustomValueObjectForFieldId(customFieldCriterion.getCustomFieldId());

                // A match records the person in toBeAdded and the loop goes on to the next
                // criterion.
                if (customFieldCriterion.matchesValue(customValue))
                {
                    toBeAdded.add(person);
                }
                else
                {
                    if (criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
                    {
                        // With ALL logic a single miss removes the person from both sets even
                        // after earlier matches: matching criterion 1 and missing criterion 2
                        // drops them for good.
                        toBeAdded.remove(person);
                        iter.remove();
                        break;
                    }

                    // Under any other logic a person leaves the working set only when the last
                    // criterion misses; earlier matches kept in toBeAdded bring them back below.
                    // With two criteria, matching the first and missing the second removes then
                    // re-adds them, while missing both removes them.
                    if (counter == customFieldValues.size())
                    {
                        iter.remove();
                        break;
                    }
                }

                counter++;
            }
        }

        // Re-adds persons who matched at least one criterion before a later miss removed them.
        workingSet.addAll(toBeAdded);

        if (criteria.hasCriterion())
        {
            // With base criteria and ANY logic the custom-field matches are added to results; with
            // ALL they must pass both. Without base criteria only persons passing the custom-field
            // filter remain.
            if (criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ANY))
            {
                // Add everyone we captured from our custom field lookup
                results.addAll(workingSet);
            }
            else
            {
                // only interrested in the results that passed both the criteria
                results.retainAll(workingSet);
            }
        }
        else
        {
            // all the results that matched any of the customFieldCriteria
            results.retainAll(workingSet);
        }
    }



    /**
     * Gets all persons with the specified role in the internal and external
     * admin groups.
     *
     * @param orgRole an OrgRole to search for.
     * @throws TelviRoInvalidArgumentException if the OrgRole is null.
     */
    @SuppressWarnings("unchecked")
    public List<Person> findPersonsByRole(OrgRole orgRole)
    {
        if (orgRole == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ROLE));
        }

        // The role is bound to the single positional parameter of QUERY_FIND_BY_ROLE.
        return getHibernateTemplate().find(QUERY_FIND_BY_ROLE, orgRole);
    }

    /**
     * Get an array of person with the specified personIds.
     *
     * @param personIds the persons to get.
     * @return the array of persons.
     */
    public Collection<Person> getPersons(Collection<String> personIds)
    {
        // Each id is parsed with Long.parseLong, so a non-numeric entry throws
        // NumberFormatException before any query; the TreeSet of ids drops repeats.
        Collection<Person> result = new TreeSet<Person>();
        Collection ids = new TreeSet();

        for (String idStr : personIds)
        {
            long id = Long.parseLong(idStr);
            ids.add(id);
        }

        // An empty id set skips the query and returns an empty set; ids with no matching person
        // simply have no entry in the result.
        if (ids.size() > 0)
        {
            Criteria crit = (this.getCurrentSession()).createCriteria(PersonImpl.class);
            crit.add(Restrictions.in("id", ids));
            List list = crit.list();
            result.addAll(list);
        }

        return result;

    }

    /**
     * Gets all persons on the given site.
     *
     * @param site to use for lookup.
     * @return the collection of persons.
     * @throws TelviRoInvalidDataException if the site is null.
     */
    @SuppressWarnings("unchecked")
    public Collection<Person> getPersonsInSite(Site site)
    {
        if (site == null)
        {
            // A null site is rejected as invalid data rather than as an invalid argument.
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SITE));
        }

        return getHibernateTemplate().find(QUERY_PERSONS_BY_SITE, site);
    }

    /**
     * Gets a coverage by a specific id
     *
     * @param coverageId a defined id for a coverage.
     */
    public Group getCoverage(long coverageId)
    {
        // Delegates to the injected groupDao, which must be set before this is called.
        return getGroupDao().getCoverage(coverageId);
    }

    /**
     * Gets a group by a specific id
     *
     * @param groupId a defined id for a group.
     */
    public Team getGroup(long groupId)
    {
        return getTeamDao().getTeam(groupId);
    }

    /**
     * Injected by setGroupDao and used by getCoverage and addFavouriteCoverages.
     */
    private GroupDAO groupDao;

    public GroupDAO getGroupDao()
    {
        return groupDao;
    }

    public void setGroupDao(GroupDAO groupDao)
    {
        this.groupDao = groupDao;
    }

    /**
     * Injected by setTeamDao and used by getGroup.
     */
    private TeamDAO teamDao;

    public TeamDAO getTeamDao()
    {
        return teamDao;
    }

    public void setTeamDao(TeamDAO newTeamDao)
    {
        teamDao = newTeamDao;
    }

    /**
     * Injected by setScheduledMessagingService; deletePerson uses it to delete the person's
     * scheduled messages.
     */
    private ScheduledMessagingService scheduledMessagingService;

    public void setScheduledMessagingService(ScheduledMessagingService sms)
    {
        this.scheduledMessagingService = sms;
    }

    public ScheduledMessagingService getScheduledMessagingService()
    {
        return this.scheduledMessagingService;
    }

    /**
     * Add a list of favorite users to a person
     *
     * @param personId the PANS candidate's id
     * @param favoritePersonIds the ids of the persons that are in favorites
     */
    public void addFavouritePersons(String personId, Collection<String> favoritePersonIds)
    {
        // getPerson throws for an unknown id, so nothing is loaded or saved then; the favourites
        // are resolved in one query by getPersons and added before a single save.
        Person person = getPerson(Long.parseLong(personId));
        if (person != null)
        {
            Collection favs = getPersons(favoritePersonIds);
            person.addFavouritePersons(favs);
            saveOrUpdatePerson(person);
        }
    }

    /**
     * Adds favourite person to PANS result list.
     *
     * @param personId the PANS candidate's id
     * @param favoritePersonId the id of the person that is in favorites
     */
    public void addFavouritePerson(String personId, String favoritePersonId)
    {
        Person person = getPerson(Long.parseLong(personId));
        if (person != null)
        {
            // The favourite is resolved with getPerson, so an unknown favourite id throws before
            // the person is saved.
            Person fav = getPerson(Long.parseLong(favoritePersonId));
            person.addFavouritePerson(fav);
            saveOrUpdatePerson(person);
        }
    }

    /**
     * Add a list of favorite coverages to a person
     *
     * @param personId the PANS candidate's id
     * @param coverageIds the ids of the coverages that are in favorites
     */
    public void addFavouriteCoverages(String personId, Collection<String> coverageIds)
    {
        // The coverages are loaded before the person, so a bad coverage id fails before the person
        // lookup runs.
        Collection favs = getGroupDao().getCoverages(coverageIds);
        Person person = getPerson(Long.parseLong(personId));
        if (person != null)
        {
            person.addFavouriteCoverages(favs);
            saveOrUpdatePerson(person);
        }
    }

    /**
     * Adds favourite coverage to PANS result list.
     *
     * @param personId the PANS candidate's id
     * @param favoriteCoverageId the id of the coverage that is in favorites
     */
    public void addFavouriteCoverage(String personId, String favoriteCoverageId)
    {
        Person person = getPerson(Long.parseLong(personId));
        if (person != null)
        {
            Group fav = getCoverage(Long.parseLong(favoriteCoverageId));
            person.addFavouriteCoverage(fav);
            saveOrUpdatePerson(person);
        }
    }

    /**
     * Gets a list of favorite coverages by a person
     *
     * @param personId the PANS candidate's id
     */
    public Collection<Group> getFavouriteCoverages(String personId)
    {
        Collection result = null;
        Person person = getPerson(Long.parseLong(personId));
        if (person != null)
        {
            result = person.getFavouriteCoverages();
        }
        // A null collection from the person becomes a new empty ArrayList, so callers never
        // receive null.
        if (result == null)
        {
            result = new ArrayList();
        }
        return result;
    }

    /**
     * Gets a list of favorite persons by a person
     *
     * @param personId the PANS candidate's id
     */
    public Collection<Person> getFavouritePersons(String personId)
    {
        Collection result = null;
        Person person = getPerson(Long.parseLong(personId));
        if (person != null)
        {
            result = person.getFavouritePersons();
        }
        // Same fallback as for coverages: callers get an empty list rather than null.
        if (result == null)
        {
            result = new ArrayList();
        }
        return result;
    }

    /**
     * Uses a person id and adds a custom {@link com.mitebex.apex.attributes.Attribute} to the
     * person
     *
     * @param personId  The person ID to add the custom
     * {@link com.mitebex.apex.attributes.Attribute} to
     * @param attribute the name of the attribute
     */
    public void addCustomAttribute(String personId, String attribute)
    {
        // A null personId or attribute name does nothing; otherwise a new AttributeImpl carrying
        // only the name is added and the person is saved.
        if (personId != null)
        {
            Person person = getPerson(Long.parseLong(personId));

            if (attribute != null)
            {
                Attribute attr = new AttributeImpl();
                attr.setName(attribute);

                person.addCustomAttribute(attr);
                saveOrUpdatePerson(person);
            }
        }
    }

    public void addCustomAttributes(String personId, Collection<String> attributes)
    {
        if (personId != null)
        {
            Person person = getPerson(Long.parseLong(personId));
            // A TreeSet, so the new attributes are deduplicated by Attribute's natural ordering
            // before being added to the person's own collection.
            Collection<Attribute> attrs = new TreeSet<Attribute>();

            for (String name : attributes)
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
     * @param personId the id of the person
     * @param attributeId the id of the attribute to remove
     */
    public void removeCustomAttribute(String personId, String attributeId)
    {
        if (personId != null)
        {
            Person person = getPerson(Long.parseLong(personId));
            if (attributeId != null)
            {
                // The attribute is resolved by id so the instance removed is the stored one; if
                // the lookup returns null the person is neither changed nor saved.
                Attribute attr = getCustomDao().getCustomAttribute(attributeId);
                if (attr != null)
                {
                    person.getCustomAttributes().remove(attr);
                    saveOrUpdatePerson(person);
                }
            }
        }
    }


    /**
     * @param personId the id of the person
     * @param attributeIds the ids of the attributes to remove
     */
    public void removeCustomAttributes(String personId, Collection<String> attributeIds)
    {
        if (personId != null)
        {
            Person person = getPerson(Long.parseLong(personId));

            // All ids are resolved in one call; removeAll then drops every matching attribute
            // before a single save.
            Collection<Attribute> attrs = getCustomDao().getCustomAttributes(attributeIds);

            person.getCustomAttributes().removeAll(attrs);

            saveOrUpdatePerson(person);

        }
    }

    /**
     * Stores a reference to the custom value DAO.
     */
    private CustomDAO customDao;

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
     * Counts persons of the organization, other than personId, whose phone login equals phoneLogin
     * exactly; all three arguments are required and a missing one throws invalid data.
     */
    public boolean checkIfPhoneLoginExistsForOrg(String phoneLogin, Organization company, Long personId)
    {
        if (StringUtility.isEmptyString(phoneLogin))
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_PHONE_LOGIN));
        }

        if (company == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
        }

        if (personId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_PERS_ID));
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_PHONE_LOGIN_EXISTS);
        query.setParameter(0, phoneLogin);
        query.setParameter(1, company);
        query.setParameter(2, personId);

        Long result = (Long) query.uniqueResult();

        // True only when the count is exactly 1; a null count or any other number returns false.
        if (result != null && result.longValue() == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The web variant compares the credential name as given, without lowercasing, and matches the
     * organization by id.
     */
    public boolean checkIfWebLoginExistsForOrg(String webLogin, Long companyId, Long personId)
    {
        if (StringUtility.isEmptyString(webLogin))
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_WEB_LOGIN));
        }

        if (companyId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
        }

        if (personId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_PERS_ID));
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_WEB_LOGIN_EXISTS);
        query.setParameter(0, webLogin);
        query.setParameter(1, companyId);
        query.setParameter(2, personId);

        Long result = (Long) query.uniqueResult();

        if (result != null && result.longValue() == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    public int getSystemActivePersonCount()
    {
        Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_PERSONS);
        // The Long count is narrowed to int.
        return ((Long) query.uniqueResult()).intValue();
    }

    /**
     * Gets the person Id by a target name.
     *
     * @param targetName
     * @return The person id of the person you want.
     */
    public String getPersonIdByTargetName(Organization org, String targetName)
    {

        // Case-insensitive lookup within the organization; the id comes back as a decimal string,
        // or null when no person matches.
        Person p = getPersonByTargetName(org, targetName);
        if (p != null)
        {
            return Long.toString(p.getId());
        }

        return null;
    }

    /**
     * Gets all persons within the administrative roles provided.
     *
     * @return the persons
     */
    @SuppressWarnings("unchecked")
    public Collection<Person> findPersonsInAdminGroups(Collection<AdministrativeGroup> adminGroups)
    {
        Collection<Person> result = new TreeSet<Person>();
        // Null or empty input returns an empty set without a query, so setParameterList never
        // receives an empty list.
        if (adminGroups == null || adminGroups.isEmpty())
        {
            return result;
        }

        Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
        Collection<Person> persons =
                currentSession.createQuery(QUERY_FIND_BY_ADMIN_GROUPS)
                        .setParameterList("adminGroups", adminGroups)
                        .list();

        if (persons != null)
        {
            result.addAll(persons);
        }

        return result;
    }

    /**
     * Gets all persons with the specified permission within the given organization.
     *
     * @return the persons
     */
    @SuppressWarnings("unchecked")
    public Collection<Person> findPersonsByPermission(Organization org, String permission)
    {
        Collection<Person> result = new TreeSet<Person>();
        // An empty or null permission name returns an empty set without a query.
        if (StringUtility.isEmptyString(permission))
        {
            return result;
        }

        // Runs on the session factory's current session; results are collected into a TreeSet
        // ordered by Person's natural ordering.
        Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
        Collection<Person> persons =
                currentSession.createQuery(QUERY_PERSONS_BY_PERMISSION)
                        .setParameter("org", org)
                        .setString("permission", permission)
                        .list();

        if (persons != null)
        {
            result.addAll(persons);
        }

        return result;
    }

    /**
     * Check if the given person has the specified permission.
     *
     * @param targetName    person candidate
     * @param permissionName
     * @return true if the person has the permission, otherwise false.
     */
    @SuppressWarnings("unchecked")
    public boolean personHasPermission(String targetName, String permissionName)
    {
        Query q =
            getSession().createQuery(QUERY_PERSON_HAS_PERMISSION);
        q.setParameter("targetName", targetName);
        q.setParameter("permission", permissionName);
        // Only existence matters, so at most one row is fetched.
        q.setMaxResults(1);

        if (q.list().size() > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Retrieves a page of persons
     */
    public PersonsPage getPageOfPersons(Person targetUser, Organization org,SearchCriteria criteria, SearchCriteria customFieldCriteria, PaginationSettings paginationSettings)
    {
         // Short form: no group-membership criteria, no excluded ids, permission or role, and
         // active persons only.
         return getPageOfPersons(targetUser, org, criteria, customFieldCriteria, null, null, null, true, null, paginationSettings);
    }

    /**
     * Retrieves a page of persons given the user context and the search criteria.
     * the must have a super, company administration role to get all users back.
     *
     * @param targetUser user executing the search
     * @param org organization that is controllling this search
     * @param criteria search criteria.
     * @param activeOnly defaults to active only persons.
     * @return PersonsPage of a collection of persons
     */
    @SuppressWarnings("unchecked")
    public PersonsPage getPageOfPersons(Person targetUser, Organization org, SearchCriteria criteria, SearchCriteria customFieldCriteria, SearchCriteria memberOfGroupCriteria, Collection<String> excludedPersonIds, String permission, boolean activeOnly, DefaultAdministrativeGroupImpl role, PaginationSettings paginationSettings)
    {
        int pageNumber = paginationSettings.getCurrentPageNumber();
        int pageSize = paginationSettings.getDisplayListSize();
        Comparator comparator = paginationSettings.getComparator();
        String sortDirectionLabel = paginationSettings.getSortDirectionLabel();

        // Prepare the collection that the page will contain
        PersonsPageImpl page = new PersonsPageImpl();
        // Zero-based offset from the one-based page number: page 3 with 20 per page starts at
        // record 40.
        int firstRecord = (pageNumber -1)*pageSize;

        // Now prepare the query.
        HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(org, criteria, memberOfGroupCriteria);
        // The page query selects distinct persons, so a person reached through several joined rows
        // appears once.
        hibernateQueryUtil.setIncludeSelect(true);
        hibernateQueryUtil.setSelectDistinct(true);

        // targetAdminRoles and permissionRoles are filled by applyTargetUserPermissions and later
        // bound by applyTargetUserPermissionsToQuery; both steps must see the same contents or a
        // named parameter is left unbound. BUFFER_SIZE only sets the initial capacity.
        Collection<AdministrativeGroup> targetAdminRoles = new HashSet<AdministrativeGroup>(BUFFER_SIZE);
        Collection<AdministrativeGroup> permissionRoles = new HashSet<AdministrativeGroup>(BUFFER_SIZE);
        if (role != null)
        {
            // An explicit role limits the results to persons in that admin group through the
            // permission-roles clause.
            permissionRoles.add(role);
        }

        if (targetUser != null)
        {
            // Must run before the count and page queries are built, because it adds where clauses
            // that name :targetRoles, :targetUser and :permissionRoles.
            applyTargetUserPermissions(targetUser, targetAdminRoles, permissionRoles, hibernateQueryUtil, role, permission);
        }

        if (activeOnly)
        {
            StringBuilder where = new StringBuilder();
            where.append("person.status");
            where.append (" ='");
            where.append ( Status.ACTIVE);
            where.append ("'");
            // Status.ACTIVE is written into the HQL as a quoted literal rather than bound as a
            // parameter.
            hibernateQueryUtil.and(where.toString());
        }

        // Now apply the additional custom field criteria
        if (customFieldCriteria != null)
        {
            String clause = getCustomFieldCriteriaClause(customFieldCriteria);
            if (!StringUtility.isEmptyString(clause))
            {
                // With base criteria and logic other than ALL the custom-field clause is added
                // with or; otherwise with and.
                if (criteria.hasCriterion() &&
                    !criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
                {
                    hibernateQueryUtil.or(clause);
                }
                else
                {
                    hibernateQueryUtil.and(clause);
                }
            }
        }

        // A user who is not a company, super or support admin, may view no admin group and
        // supervises nobody gets an empty page without any count query; its total, page count and
        // next page number stay 0.
        if (targetUser != null &&
            !targetUser.isCompanyAdmin() &&
            !targetUser.isSuperAdmin() &&
            !targetUser.isSupportUser() &&
            targetAdminRoles.isEmpty() &&
            targetUser.getPersonsSupervised().isEmpty())
        {
            // The user is no administrator, may not view any admin group and supervises no one,
            // so the page stays empty.
            return page;
        }

        // First get the total number of elements to we have to deal with
        Query countQuery = hibernateQueryUtil.getCountQuery();
        if (targetUser != null)
        {
            // The permission parameters are bound on the count query as well as on the page query
            // further down.
            applyTargetUserPermissionsToQuery(countQuery, targetUser, targetAdminRoles, permissionRoles);
        }
        if (excludedPersonIds != null && excludedPersonIds.size() >  0)
        {
            // The exclusion filter is a session-wide setting, so it is enabled just before the
            // count and disabled just after, and the same is done around the page query; other
            // queries on the session are not filtered.
            getSession().enableFilter("ExcludeRecipientsByIdFilter").setParameterList("excludedIds", getLongIds(excludedPersonIds));
        }
        Integer size = ((Long)countQuery.uniqueResult()).intValue();
        if (excludedPersonIds != null && excludedPersonIds.size() >  0)
        {
            getSession().disableFilter("ExcludeRecipientsByIdFilter");
        }

        // Check to see if the current record is out of bounds (user delete some records)
        if (firstRecord > size.intValue())
        {
            // If records were deleted and the page starts past the end, the offset is clamped to
            // the count: offset 40 with 35 matches becomes 35, which yields an empty page rather
            // than an error.
            firstRecord = size.intValue();
        }
        List<String> columnsToOrder = new ArrayList<String>();
        if (comparator != null)
        {
           // The comparator is recognised by its class, compared with the classes of PersonImpl's
           // comparators; any other comparator sorts by last name then first name, and no
           // comparator adds no ordering.
           if (comparator.getClass().equals(PersonImpl.getPersonTargetNameComparator().getClass()))
           {
               columnsToOrder.add("targetName");
           }
           else if (comparator.getClass().equals(PersonImpl.getPersonSiteComparator().getClass()))
           {
               columnsToOrder.add("currentSite");
           }
           else if (comparator.getClass().equals(PersonImpl.getPersonPreferredTimezoneComparator().getClass()))
           {
               columnsToOrder.add("preferredTimezone");
           }
           else
           {
               columnsToOrder.add("lastName");
               columnsToOrder.add("firstName");
           }

           // Ascending unless the label is exactly REVERSE.
           boolean order = !("REVERSE".equals(sortDirectionLabel));
           hibernateQueryUtil.orderBy(columnsToOrder, order, true);
        }

        Query query = hibernateQueryUtil.getQuery();
        if (targetUser != null)
        {
            applyTargetUserPermissionsToQuery(query, targetUser, targetAdminRoles, permissionRoles);
        }
        // A page size of 0 or less returns every match, and an offset of 0 is simply not set.
        if (pageSize > 0)
        {
            query.setMaxResults(pageSize);
        }
        if (firstRecord > 0)
        {
            query.setFirstResult(firstRecord);
        }
        if (excludedPersonIds != null && excludedPersonIds.size() >  0)
        {
            getSession().enableFilter("ExcludeRecipientsByIdFilter").setParameterList("excludedIds", getLongIds(excludedPersonIds));
        }
        // getPersons unwraps whichever row shape the query returns.
        List<Person> persons = getPersons(query, pageSize);
        if (excludedPersonIds != null && excludedPersonIds.size() >  0)
        {
            getSession().disableFilter("ExcludeRecipientsByIdFilter");
        }
        page.setPersons(persons);

        if (pageSize > 0)
        {
            // Pages round up: 35 matches at 20 per page give 35 / 20 = 1 plus one for the
            // remainder of 15, so 2 pages; without a page size everything counts as one page.
            int numberOfPages = size.intValue()/pageSize;
            if (size.intValue()%pageSize > 0)
            {
                numberOfPages++;
            }
            page.setNumberOfPages(numberOfPages);
        }
        else
        {
            page.setNumberOfPages(1);
        }
        page.setTotal(size);
        // The next page is the current page plus one, with no check against numberOfPages; the
        // setter turns a negative value into 0.
        page.setNextPageNumber((pageNumber+1));

        return page;
    }

    /**
     * Runs the query and collects the persons it returns.
     *
     * @param query the query to run
     * @param pageSize the expected number of persons
     * @return the persons
     */
    private List<Person> getPersons(Query query, int pageSize)
    {
        // pageSize is only the initial capacity; the list grows to however many rows the query
        // returns.
        List<Person> persons = new ArrayList<Person>(pageSize);

        // With more than one return type each row is an Object[] whose first element is the
        // person, so only that element is kept.
        if (query.getReturnTypes().length != 1) // Case where the group are fetched
        {
            List<Object[]> results = query.list();
            for (Object[] objArray: results)
            {
                persons.add((Person)objArray[0]);
            }

            return persons;
        }
        else // Case where the group is not fetched
        {
            List<Person> results = query.list();
            persons.addAll(results);

            return persons;
        }
    }

    /**
     * Restricts the search to the persons the target user may see and to the
     * persons in the given role or with the given permission.
     */
    @SuppressWarnings("unchecked")
    private void applyTargetUserPermissions(Person targetUser, Collection<AdministrativeGroup> targetAdminRoles,
                                            Collection<AdministrativeGroup> permissionRoles,
                                            HibernateQueryUtil hibernateQueryUtil,
                                            DefaultAdministrativeGroupImpl role, String permission)
    {
        // Visibility limits apply only to users who are not company, super or support admins;
        // their visible groups are the targets of View, Use or Edit Person grants held by their
        // own admin groups.
        if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() && !targetUser.isSupportUser())
        {
            // Admin groups the target user may view, use or edit
            targetAdminRoles.addAll(getCurrentSession()
                    .createQuery(" select distinct pg.targetAdminGroup from com.mitebex.apex.model.Person person     left join person.administrativeGroups ag left join ag.permissionGrants pg  where person = :targetUser and pg.permission.name in ( 'View Person','Use Person','Edit Person')")
                    .setParameter("targetUser", targetUser).list());

            if (!targetAdminRoles.isEmpty())
            {
                // A user with both visible groups and supervised persons sees persons in those
                // groups or persons they supervise; with only one of the two, only that clause is
                // added; with neither, nothing is added and getPageOfPersons returns an empty
                // page.
                if (!targetUser.getPersonsSupervised().isEmpty())
                {
                    hibernateQueryUtil.and(" exists (  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag  where ag = any elements(person.administrativeGroups) and ag in (:targetRoles)) or  exists ( from com.mitebex.apex.model.Person as p1  where p1 = :targetUser and person in elements(p1.personsSupervised) )");
                }
                else
                {
                    hibernateQueryUtil.and(" exists (  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag  where ag = any elements(person.administrativeGroups) and ag in (:targetRoles))");
                }
            }
            else if (!targetUser.getPersonsSupervised().isEmpty())
            {
                hibernateQueryUtil.and(" exists ( from com.mitebex.apex.model.Person as p1  where p1 = :targetUser and person in elements(p1.personsSupervised) )");
            }
        }

        // Hide super admins that are not also company admins
        if (role == null
                || (!targetUser.isSuperAdmin() && "Super Admin".equals(role.getName()) && !targetUser.isSupportUser()))
        {
            // Added whenever no role is given, or when the Super Admin role is requested by a user
            // who is neither super admin nor support user; it hides persons having an admin group
            // that holds SUPER unless that same group also holds COMPANY.
            hibernateQueryUtil.and(" not exists (  select ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag inner join ag.roles as role  where ag in elements(person.administrativeGroups) and role.name = 'SUPER' and  ag not in (  select ag1 from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag1 inner join ag1.roles as role1  where role1.name = 'COMPANY'))");
        }

        if (permission != null)
        {
            // Every admin group whose roles carry the named permission joins permissionRoles, on
            // top of any explicit role.
            permissionRoles.addAll(getCurrentSession()
                    .createQuery("select distinct ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag left join ag.roles as role left join role.permissions as perm where perm.name = :permission")
                    .setParameter("permission", permission).list());
        }

        if (!permissionRoles.isEmpty())
        {
            // Persons must belong to at least one of the collected permission roles.
            hibernateQueryUtil.and(" exists (  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag  where ag = any elements(person.administrativeGroups) and ag in (:permissionRoles))");
        }
    }

    /**
     * Sets the parameters used by the clauses added in applyTargetUserPermissions.
     */
    private void applyTargetUserPermissionsToQuery(Query query, Person targetUser,
                                                   Collection<AdministrativeGroup> targetAdminRoles,
                                                   Collection<AdministrativeGroup> permissionRoles)
    {
        // Mirrors the conditions of applyTargetUserPermissions so each named parameter is bound
        // exactly when a clause uses it; changing one method without the other leaves a parameter
        // unbound or binds one the query does not contain.
        if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() && !targetUser.isSupportUser())
        {
            // :targetUser appears only in the supervision clauses, which are added only when the
            // user supervises someone.
            if (!targetUser.getPersonsSupervised().isEmpty())
            {
                query.setParameter("targetUser", targetUser);
            }
            if (!targetAdminRoles.isEmpty())
            {
                query.setParameterList("targetRoles", targetAdminRoles);
            }
        }

        if (!permissionRoles.isEmpty())
        {
            query.setParameterList("permissionRoles", permissionRoles);
        }
    }

    /**
     * This class implements the custom spring page concept for users
     */
    public class PersonsPageImpl implements PersonsPage
    {
        /**
         * Non-static inner class, so each page keeps a reference to the DAO that created it.
         */
        private List<Person> persons;
        private int numberOfPages;
        private int total;
        private int nextRecordNumber;

        public List<Person> getPersons()
        {
            // Creates an empty list on first access, so a page returned early still gives callers
            // a list.
            if (persons == null)
            {
                persons = new ArrayList();
            }
            return persons;
        }

        public void setPersons(List<Person> persons)
        {
            this.persons = persons;
        }

        public void addPersons(Collection<Person> persons)
        {
            getPersons().addAll(persons);
        }

        public int getNumberOfPages()
        {
            return numberOfPages;
        }

        public void setNumberOfPages(int numberOfPages)
        {
            this.numberOfPages = numberOfPages;
        }

        public int getTotal()
        {
            return total;
        }

        public void setTotal(int total)
        {
            this.total = total;
        }

        public int getNextPageNumber()
        {
            // A stored negative value reads as 0, matching the clamp applied by the setter.
            if (nextRecordNumber < 0)
            {
                return 0;
            }
            else
            {
                return nextRecordNumber;
            }
        }

        public void setNextPageNumber(int nextRecordNumber)
        {
           // Negative input is stored as 0.
           if (nextRecordNumber > -1)
           {
               this.nextRecordNumber = nextRecordNumber;
           }
           else
           {
               this.nextRecordNumber = 0;
           }
        }
    }

    /**
     * Check if the role is used by a single role user
     * @param id the id of the admin group to check
     * @return boolean true if used or false otherwise
     */
    public boolean usedBySingleRoleUser(long id)
    {
        // The bound id is the admin group id; the method returns true when at least one person
        // counted by the query exists.
        Query query = getSession().createQuery(QUERY_COUNT_SINGLE_ROLE_PERSON_BY_ROLE);
        query.setParameter(0, id);

        Long result = (Long) query.uniqueResult();

        if (result != null && result >= 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int getNumberOfMergedAccountUsers()
    {
        Query query = getSession().createQuery(QUERY_COUNT_MERGED_ACCOUNT_PERSON);
        // SUPER and COMPANY fill the two role parameters, so the same admin group must carry both
        // roles for a row to count.
        query.setParameter(0, "SUPER");
        query.setParameter(1, "COMPANY");

        return ((Long) query.uniqueResult()).intValue();
    }

    public int getNumberOfMobileGatewayUsers()
    {
        Query query = getSession().createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER);
        // Counts persons with mobile access in every organization; the variants below leave out
        // one person id, restrict to one organization, or both.
        query.setParameter(0, true);

        return ((Long) query.uniqueResult()).intValue();
    }

    public int getNumberOfMobileGatewayUsersExcludeUser(Long personId)
    {
        Query query = getSession().createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER);
        query.setParameter(0, true);
        query.setParameter(1, personId);

        return ((Long) query.uniqueResult()).intValue();
    }

    public int getNumberOfMobileGatewayUsersByOrg(Organization org)
    {
        Query query = getSession().createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER_BY_ORG);
        query.setParameter(0, true);
        query.setParameter(1, org);

        return ((Long) query.uniqueResult()).intValue();
    }

    public int getNumberOfMobileGatewayUsersExcludeUserByOrg(long personId, Organization org)
    {
        Query query = getSession().createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER_BY_ORG);
        query.setParameter(0, true);
        query.setParameter(1, personId);
        query.setParameter(2, org);

        return ((Long) query.uniqueResult()).intValue();
    }

    public int getActivePersonCountByOrg(Organization org)
    {
        Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_PERSON_BY_ORG);
        // Counts every person of the organization, with no status condition in the query.
        query.setParameter(0, org);

        return ((Long) query.uniqueResult()).intValue();
    }

    /**
     * Check if the person is among the active persons matching the search criteria
     * @param targetUser the person to check
     * @param organization the organization that the user is checking against
     * @param criteria the search criteria
     * @param customFieldCriteria the custom field search criteria
     * @return boolean true if the person is in the search results or false otherwise
     */
    public boolean containsUserInSearch(Person targetUser, Organization organization, SearchCriteria criteria, SearchCriteria customFieldCriteria)
    {
        // Builds the base search for the organization, then narrows it to active persons carrying
        // exactly the target user's targetName.
        HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(organization, criteria, null);
        hibernateQueryUtil.setIncludeSelect(true);
        hibernateQueryUtil.setSelectDistinct(true);

        // we will be returning active persons and the selected target user
        StringBuilder where = new StringBuilder();
        where.append("person.status");
        where.append(" ='");
        where.append(Status.ACTIVE);
        where.append("'");
        hibernateQueryUtil.and(where.toString());

        StringBuilder targetNameWhere = new StringBuilder();
        targetNameWhere.append("person.targetName");
        targetNameWhere.append(" = :containsTargetName");
        // The named parameter is bound on the count query, the only query this method runs.
        hibernateQueryUtil.and(targetNameWhere.toString());

        // Now apply the additional custom field criteria
        if (customFieldCriteria != null)
        {
            String clause = getCustomFieldCriteriaClause(customFieldCriteria);
            if (!StringUtility.isEmptyString(clause))
            {
                // Custom-field clause combined with or or and by the same rule as in
                // getPageOfPersons.
                if (criteria.hasCriterion() &&
                        !criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
                {
                    hibernateQueryUtil.or(clause);
                }
                else
                {
                    hibernateQueryUtil.and(clause);
                }
            }
        }

        Query countQuery = hibernateQueryUtil.getCountQuery();
        countQuery.setParameter("containsTargetName", targetUser.getTargetName());
        Integer size = ((Long)countQuery.uniqueResult()).intValue();

        // the user was found in the results
        if (size == 1)
        {
            // True only for a count of exactly 1; a count of 0 or of more than 1 returns false.
            return true;
        }
        // the user is not in the results
        return false;
    }

    public Person getPersonByTargetName(String targetName)
    {
        // targetName must be non-null because it is lowercased; the lookup spans every
        // organization and returns the first match.
        String lowerTargetName = targetName.toLowerCase();
        List l = getHibernateTemplate().find(QUERY_FIND_BY_TARGET_NAME, lowerTargetName);

        // return the first person
        if (!l.isEmpty())
        {
            return (Person) l.get(0);
        }

        return null;
    }

    public Person getPersonByTargetName(Organization org, String targetName)
    {
        // Same lowercase comparison, scoped by the Organization entity; an empty or null list
        // gives null.
        String lowerTargetName = targetName.toLowerCase();
        Query q = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_IN_ORG);
        q.setParameter("targetName", lowerTargetName);
        q.setParameter("organization", org);

        List l = q.list();

        // return the first person
        if (l != null && !l.isEmpty())
        {
            return (Person) l.get(0);
        }
        return null;
    }

    public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long personId)
    {
        if (StringUtility.isEmptyString(targetName))
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_TARGET_NAME));
        }

        Query q = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_EXISTS);
        q.setParameter("targetName", targetName);
        q.setParameter("orgId", orgId);

        // Any Group with the name is a clash; a Person with the name clashes unless it is the
        // person being edited, so when the only match is person 42 and personId is 42 the result
        // is false. Other recipient types are ignored.
        for (Object obj : q.list())
        {
            if (obj instanceof Group)
            {
                return true;
            }

            if (obj instanceof Person)
            {
                Person p = (Person)obj;
                if (p.getId() != personId)
                {
                    return true;
                }
            }
        }

        return false;
    }

    public Person getPersonByTargetNameInOrgCS(String targetName, long orgId)
    {
        Object[] parms = new Object[2];
        parms[0] = targetName;
        parms[1] = orgId;
        // Exact, case-sensitive targetName in the organization; the first match is returned, or
        // null.
        List l = getHibernateTemplate().find(QUERY_FIND_BY_TARGET_NAME_IN_ORG_CASE_SENSITIVE, parms);

        // return the first person
        if (!l.isEmpty())
        {
            return (Person) l.get(0);
        }

        return null;
    }

    public Person getPersonByTargetNameInOrg(String targetName, long orgId)
    {
        // Lowercased so it matches lowerTargetName; the first match in the organization is
        // returned, or null.
        String lowerTargetName = targetName.toLowerCase();
        Object[] parms = new Object[2];
        parms[0] = lowerTargetName;
        parms[1] = orgId;
        List l = getHibernateTemplate().find(QUERY_FIND_BY_TARGET_NAME_WITH_ORG, parms);

        // return the first person
        if (!l.isEmpty())
        {
            return (Person) l.get(0);
        }

        return null;
    }

    /**
     * Injected by setSubscriptionDAO; deletePerson uses it for three separate removal steps.
     */
    private SubscriptionDAO subscriptionDAO;


    public SubscriptionDAO getSubscriptionDAO()
    {
        return subscriptionDAO;
    }

    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO)
    {
        this.subscriptionDAO = subscriptionDAO;
    }

    /**
     * Injected by setTeamTemplateDAO and used by deletePerson.
     */
    private TeamTemplateDAO teamTemplateDAO;

    public TeamTemplateDAO getTeamTemplateDAO()
    {
        return teamTemplateDAO;
    }

    public void setTeamTemplateDAO(TeamTemplateDAO teamTemplateDAO)
    {
        this.teamTemplateDAO = teamTemplateDAO;
    }

    public ScenarioDAO getScenarioDAO()
    {
        return scenarioDAO;
    }

    public void setScenarioDAO(ScenarioDAO scenarioDAO)
    {
        this.scenarioDAO = scenarioDAO;
    }

    /**
     * Injected by setScenarioDAO and used by deletePerson.
     */
    private ScenarioDAO scenarioDAO;


    /**
     * Searches the database for all people who have an instance of
     * a given {@link com.mitebex.apex.model.CustomField} in
     * their associated set of custom {@link com.mitebex.apex.model.CustomValue}s.
     *
     * @param customFieldName the name of the search criterion.
     * @param org The organisation that owns the persons that we are looking for
     * @param fieldValue The value of the custom field
     * @param operator the predicate operator type for the query
     * @return A Collection of all people who have the specified
     * {@link com.mitebex.apex.model.CustomField}.
     * An empty collection if no people were found.
     */
    public Collection<Person> findPersonWithMatchingCustomField(String customFieldName, Organization org, String fieldValue, PredicateOperatorType operator)
    {
        // All parameters are named; operator.getName() must be one of the four names handled by
        // the case expression or the query matches nobody.
        Query query = getSession().createQuery(QUERY_PERSON_BY_CUSTOM_VALUE);
        query.setParameter("org", org);
        query.setParameter("fieldName", customFieldName);
        query.setParameter("fieldValue", fieldValue);
        query.setParameter("operator", operator.getName());
        return query.list();
    }

    /**
     * The purpose of this method is to return all the people with a matching field value given the search operator
     * @param fieldType the type of field that we are searching for [ie: FIRSTNAME, LASTNAME, USERID, LANGUAGE, SITE, TIMEZONE]
     * @param org the organisation that is making the queries
     * @param fieldValue the value that we are searching for
     * @param operator the predicate operator type for the query
     * @return the people who match the search criteria
     */
    public Collection<Person> findPersonWithMatchingField(PersonFieldType fieldType, Organization org, String fieldValue, PredicateOperatorType operator)
    {
        String queryString;

        // Picks the column fragment for the field type and joins it with QUERY_PERSON_BY_ORG and
        // LIKE_OPERATOR_CRITERIA; LASTNAME with STARTS_WITH and "sm" finds persons of the
        // organization whose lowercased last name starts with "sm".
        if (fieldType == PersonFieldType.FIRSTNAME)
        {
            queryString = QUERY_PERSON_BY_ORG + FIRST_NAME_CRITERIA + LIKE_OPERATOR_CRITERIA;
        }
        else if (fieldType == PersonFieldType.LASTNAME)
        {
            queryString = QUERY_PERSON_BY_ORG + LAST_NAME_CRITERIA + LIKE_OPERATOR_CRITERIA;
        }
        else if (fieldType == PersonFieldType.USERID)
        {
            queryString = QUERY_PERSON_BY_ORG + USER_ID_CRITERIA + LIKE_OPERATOR_CRITERIA;
        }
        else if (fieldType == PersonFieldType.LANGUAGE)
        {
            queryString = QUERY_PERSON_BY_ORG + LANGUAGE_CRITERIA + LIKE_OPERATOR_CRITERIA;
        }
        else if (fieldType == PersonFieldType.SITE)
        {
            queryString = QUERY_PERSON_BY_ORG + SITE_CRITERIA + LIKE_OPERATOR_CRITERIA;
        }
        else if (fieldType == PersonFieldType.TIMEZONE)
        {
            queryString = QUERY_PERSON_BY_ORG + TIMEZONE_CRITERIA + LIKE_OPERATOR_CRITERIA;
        }
        else    // Invalid person field type
        {
            // Any other field type is rejected before a query is built.
            throw new TelviRoInvalidDataException("Invalid Person Field Type:" + fieldType.toString());
        }

        // now let's finish up by doing the query with the parameters

        Query query = getSession().createQuery(queryString);
        // The same three named parameters are bound whatever the field type, since every fragment
        // shares the like clause.
        query.setParameter("org", org);
        query.setParameter("fieldValue", fieldValue);
        query.setParameter("operator", operator.getName());

        return query.list();
    }

    private LogProxy getLogProxy()
    {
        return this.logProxy;
    }


    /**
     * Both users are looked up case-insensitively in the organization; an unknown name on either
     * side returns UNKNOW_USER with the same retry message.
     */
    public Authentication authenticateSudoLogin(String sudoUsername, String targetUsername, long orgId)
    {
        Authentication auth = new AuthenticationImpl();

        // add the target username for the normal authentication process to work correctly
        auth.setAttemptedUsername(targetUsername);
        // The sudo name is recorded next to the attempted target name, so the auth object carries
        // both.
        auth.setSudoUsername(sudoUsername);

        // make sure that the sudo user exists in the company
        Person sudoUser = getPersonByTargetNameInOrg(sudoUsername, orgId);
        if (sudoUser == null)
        {
            auth.setAuthenticationMessage(new StringBuilder("Username is not in the system. Please try again.").toString());
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            return auth;
        }

        Person targetUser = getPersonByTargetNameInOrg(targetUsername, orgId);
        if (targetUser == null)
        {
            auth.setAuthenticationMessage(new StringBuilder("Username is not in the system. Please try again.").toString());
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            return auth;
        }

        // Default is success. Finish up the auth object with the target user
        auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
        // The target user, not the sudo user, becomes the authenticated person.
        auth.setAuthenticatedPersonId(targetUser.getId());
        auth.setAuthenticatedPerson(targetUser);

        return auth;
    }

    public int getActiveAdminCount(OrgRole orgRole, long personId)
    {
        // Counts active persons other than personId who belong to an admin group holding the given
        // role.
        Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_ADMIN);
        query.setParameter(0, orgRole);
        query.setParameter(1, personId);
        query.setParameter(2, Status.ACTIVE);
        return ((Long) query.uniqueResult()).intValue();
    }
}
