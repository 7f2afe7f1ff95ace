/*
 * Hibernate data access for Person records that extends the recipient search DAO. It covers
 * lookups by target name, site, admin group and permission, edits to favourites and custom
 * attributes, login uniqueness checks and paged searches. The name lookups share queryInBatches,
 * which rebinds the "match" list parameter in slices and merges each slice's rows into a
 * collection the caller supplies. Favourite and attribute edits load the person by a parsed id,
 * change its collections and persist it through saveOrUpdatePerson, with coverage, team and
 * attribute lookups delegated to the injected GroupDAO, TeamDAO and CustomDAO. getPageOfPersons
 * builds two parallel query builders from the same criteria, one with the target user's permission
 * restrictions and one without, so it can report both totals alongside one page of results.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.AttributeImpl;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.PersonsPage;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.hibernate.query.Query;

public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO
{

	// ############################################################### Class Members ########################################################
	private GroupDAO groupDao;

	/**
	 * Used by getGroup to resolve team ids.
	 */
	private TeamDAO teamDao;

	/**
	 * Used to look up existing Attribute entities when custom attributes are removed.
	 */
	private CustomDAO customDao;

	private ScheduledMessagingService scheduledMessagingService;

	@Override
	public Set<String> getPersonTargetNamesInList(Organization organization, Set<String> targetNames)
	{
		// The TreeSet keeps the names sorted and drops a name returned by more than one batch.
		Set<String> results = new TreeSet<String>();
		// The filter is on lowerTargetName but the selected column is targetName, so the returned
		// names keep their stored case.
		final Query q = getSession().createQuery("select r.targetName from RecipientImpl r where r.category='PERSON' and r.organization = :org and r.lowerTargetName in "
				+ "(:match)");
		q.setParameter("org", organization);
		queryInBatches(q, results, targetNames);

		return results;
	}

	@Override
	public Set<Person> getPersonsInList(Organization organization, Set<String> targetNames)
	{
		// Person must be Comparable for this TreeSet, and rows from different batches are merged
		// and deduplicated by that ordering.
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
		// The fetch joins load devices, timeframes, admin groups and credentials in the same
		// query, which repeats each person once per joined row; distinct collapses those repeats
		// back to one root per person.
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
		// The same Query object is reused for every slice and only the "match" binding changes, so
		// any other parameters (such as "org") must already be set by the caller.
		int sizeOfParameter = targetNames.size();
		// An IN list may hold at most 1000 values
		if (sizeOfParameter <= 1000)
		{
			q.setParameterList("match", targetNames);
			results.addAll(HibernateCastUtil.<T>list(q));
		}
		else
		{
			// The set is copied into a list so it can be sliced by index; for 2500 names the
			// slices are [0,1000), [1000,2000) and then [2000,2500) after end is capped.
			List<String> parameterValues = new ArrayList<String>(targetNames);
			int start = 0;
			int end = 1000;
			while (start < sizeOfParameter)
			{
				List<String> chunk = parameterValues.subList(start, end);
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
		// A null site is rejected with an exception before any query is built, rather than
		// returning an empty collection.
		if (site == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_SITE));
		}
		// Matches on the person's current site only.
		return (findByNamedParam("from com.mitebex.apex.model.Person p where p.currentSite = :site ", "site", site));
	}

	public Group getCoverage(long coverageId)
	{
		// Returns whatever GroupDAO returns for the id, including null when nothing matches.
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

	/**
	 * Despite the parameter name, this sets the TeamDAO used by getGroup.
	 */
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
		// A non-numeric id makes Long.parseLong throw NumberFormatException; an id with no
		// matching person makes the method do nothing.
		Person person = this.getPerson(Long.parseLong(personId));
		if (person != null)
		{
			// All favourites are resolved in one lookup and saved with a single saveOrUpdatePerson
			// call.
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
			// The favourite is fetched by id and handed to the person without a null check here,
			// so a missing favourite id is passed through as null.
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
			// The coverage is resolved through GroupDAO, so this call depends on groupDao having
			// been injected.
			Group fav = this.getCoverage(Long.parseLong(favoriteCoverageId));
			person.addFavouriteCoverage(fav);
			this.saveOrUpdatePerson(person);
		}
	}

	@Override
	public Collection<Group> getFavouriteCoverages(String personId)
	{
		// The result is never null: when the person is missing or has no coverage collection, an
		// empty list is returned instead.
		Collection<Group> result = null;

		Person person = this.getPerson(Long.parseLong(personId));
		if (person != null)
		{
			result = person.getFavouriteCoverages();
		}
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
			// This is the person's own collection, not a copy, whenever the person exists and the
			// collection is non-null.
			result = person.getFavouritePersons();
		}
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
			// A null attribute name leaves the person unchanged and skips the save.
			if (attribute != null)
			{
				// A new AttributeImpl is created from the name, not looked up through CustomDAO,
				// so each call adds a fresh attribute entity.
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
			// The TreeSet drops names that compare equal under Attribute's ordering before they
			// are added to the person.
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
				// The attribute is fetched by id so that remove() can find an equal element in the
				// person's collection.
				Attribute attr = getCustomDao().getCustomAttribute(attributeId);
				if (attr != null)
				{
					// The person is saved only when the attribute exists; an unknown id leaves the
					// person unchanged.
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
			// All ids are resolved in one CustomDAO call and removed in a single removeAll
			// followed by one save.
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
		// All three arguments are checked before the query runs, and each failure throws with its
		// own log message.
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

		// Counting rows where p.id differs from personId lets a person keep their own phone login
		// during an update without it being reported as a clash.
		Query query = getSession().createQuery(
		                " select count(p) from com.mitebex.apex.model.Person p where p.phoneCredential.name = :phoneLogin   and p.organization = :company  and p.id != "
		                                + ":personId ");
		query.setParameter("phoneLogin", phoneLogin);
		query.setParameter("company", company);
		query.setParameter("personId", personId);

		// The count is unboxed only after the null check, and any count of 1 or more means another
		// person already holds the login.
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
		// The comparison is case-insensitive because both sides are upper-cased: the column
		// through upper() in HQL, and the argument through toUpperCase() when it is bound.
		Query query = getSession().createQuery(
		                " select count(p) from com.mitebex.apex.model.Person p where upper(p.webCredential.name) = :webLogin   and p.organization.id = "
		                                + ":orgId  and p.id != :personId ");

		// The filter is enabled on the session before uniqueResult executes the query, so deleted
		// recipients are left out of the count.
		getSession().enableFilter("ExcludeDeletedRecipients");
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
		// Upper-casing first also merges logins that differ only by case, so "Ann" and "ANN"
		// become a single parameter value.
		Set<String> upperLogins = new HashSet<String>();
		for (String login : webLogins)
		{
			upperLogins.add(login.toUpperCase());
		}
		Query query = getSession().createQuery(
		                " select lower(p.webCredential.name) from com.mitebex.apex.model.Person p  where upper(p.webCredential.name) IN "
		                                + "(:match)  and p.organization.id = :orgId ");

		// The orgId binding is set once before batching because queryInBatches reuses this query
		// and rebinds only "match".
		query.setParameter("orgId", companyId);
		getSession().enableFilter("ExcludeDeletedRecipients");
		Set<String> matches = new HashSet<String>();
		// The matches come back lower-cased from the select, so callers compare against the
		// lower-case form rather than the case they passed in.
		queryInBatches(query, matches, upperLogins);
		return matches;
	}

	@Override
	public int getSystemActivePersonCount()
	{
		// The HQL has no where clause, so any restriction on this count comes only from session
		// filters that are enabled when it runs.
		Query query = getSession().createQuery("select count(p) from com.mitebex.apex.model.Person p ");

		return ((Long) query.uniqueResult()).intValue();
	}

	@Override
	public String getPersonIdByTargetName(Organization org, String targetName)
	{
		// Returns the id as a decimal string, or null when no person has that target name in the
		// organization.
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

		// A null or empty group collection returns an empty set without querying, which also
		// avoids binding an empty IN list.
		if (adminGroups != null && !adminGroups.isEmpty())
		{
			// The join goes through elements(p.administrativeGroups), so a person matches if any
			// of their groups is in the given collection.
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

		if (adminGroupIds != null && !adminGroupIds.isEmpty())
		{
			// This is the same as findPersonsInAdminGroups except that it matches on ag.id, so
			// callers need only the group ids rather than loaded entities.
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

		// An empty or null permission name returns an empty set without querying.
		if (!(StringUtility.isEmptyString(permission)))
		{
			// The person is joined through admin group, then role, then permission, so a person
			// matches if any group grants any role holding a permission with that name in the
			// given organization.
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

		// This follows the same group, role and permission join as findPersonsByPermission, but
		// matches on the exact targetName and selects only a group id.
		Query q = getSession().createQuery(
		                "SELECT ag.id FROM PersonImpl p  JOIN p.administrativeGroups as ag  JOIN ag.roles as r  JOIN r.permissions as perm "
		                                + "WHERE p.targetName = :targetName AND perm.name = :permission AND p.organization.id = :orgId");
		q.setParameter("targetName", targetName);
		q.setParameter("permission", permission);
		q.setParameter("orgId", orgId);
		// Limiting to one row is enough for an existence check and avoids loading every matching
		// group.
		q.setMaxResults(1);

		return q.list().size() > 0;
	}

	@Override
	public PersonsPage getPageOfPersons(Person targetUser, Organization org, SearchCriteria criteria, SearchCriteria customFieldCriteria,
	                                    PaginationSettings paginationSettings)
	{
		// This convenience form passes no group criteria, no exclusions, no permission and no
		// role, with activeOnly true and isProxyUser false.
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
		// The page size comes from paginationSettings, and a value of 0 or less disables the row
		// limit and yields a single page.
		final int pageSize = paginationSettings.getDisplayListSize();
		final Comparator<Object> comparator = paginationSettings.getComparator();
		final String sortDirectionLabel = paginationSettings.getSortDirectionLabel();

		final PersonsPageImpl page = new PersonsPageImpl();
		// Pages are numbered from 1, so for example page 3 with a page size of 25 starts at record
		// 50.
		int firstRecord = (pageNumber - 1) * pageSize;

		// Both builders are created from the same org and criteria, so they begin identical; only
		// the first later receives the permission restrictions.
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
		// An explicit role is seeded into permissionRoles before the target user's permissions are
		// applied to that collection.
		if (role != null)
		{
			permissionRoles.add(role);
		}

		// Add permissions to query
		applyTargetUserPermissions(org1.getId(), targetUser, targetAdminRoles, permissionRoles, hibernateQueryUtil, role, permission, loadForProxy);

		if (activeOnly)
		{
			// The status is written into the HQL as a quoted literal from Status.ACTIVE and is
			// added to both builders so the two totals filter the same way.
			hibernateQueryUtil.and("person.status ='" + Status.ACTIVE + "'");
			hibernateQueryUtilBypassPermission.and("person.status ='" + Status.ACTIVE + "'");
		}

		// Computed once here and reused for both the count query and the page query, as well as
		// for the shouldExecuteQuery decision.
		final boolean hasSupervisees = hasSupervisees(targetUser);

		Map<String, List<Long>> listMap = new HashMap<String, List<Long>>();

		// Exclude the given people, in lists small enough for an IN clause
		if (excludedPersonIds != null && excludedPersonIds.size() > 0)
		{
			// For example, 2500 excluded ids give the parameters exc0 and exc1 with 1000 ids each,
			// and then exc2 with the last 500.
			int maxInClauseSize = 1000;
			List<Long> idList = new ArrayList<Long>(maxInClauseSize);

			int count = 0;
			for (String excludedId : excludedPersonIds)
			{
				// Each id must parse as a long, or Long.valueOf throws NumberFormatException.
				idList.add(Long.valueOf(excludedId));

				if (idList.size() == maxInClauseSize)
				{
					// Both builders get the same clause and parameter name, so one listMap entry
					// serves the queries from either builder.
					this.addExcludedIdList(hibernateQueryUtil, idList, count, listMap);
					this.addExcludedIdList(hibernateQueryUtilBypassPermission, idList, count, listMap);

					count++;

					idList = new ArrayList<Long>(maxInClauseSize);
				}
			}

			// This flushes the remaining ids; when the count is an exact multiple of 1000 the list
			// is empty and addExcludedIdList skips it.
			this.addExcludedIdList(hibernateQueryUtil, idList, count, listMap);
			this.addExcludedIdList(hibernateQueryUtilBypassPermission, idList, count, listMap);
		}

		// Get a count query based on the Hibernate Query
		final Query countQuery = hibernateQueryUtil.getCountQuery();
		final Query countQueryBypassPermission = hibernateQueryUtilBypassPermission.getCountQuery();
		// Add Parameter lists

		for (Map.Entry<String, List<Long>> entry : listMap.entrySet())
		{
			// The exclusion lists are bound on each Query object separately because the count
			// queries and the page query are distinct instances.
			countQuery.setParameterList(entry.getKey(), entry.getValue().toArray());
			countQueryBypassPermission.setParameterList(entry.getKey(), entry.getValue().toArray());
		}
		// Apply predefined permissions to the count query
		applyTargetUserPermissionsToQuery(countQuery, targetUser, hasSupervisees, targetAdminRoles, permissionRoles, loadForProxy, hibernateQueryUtil);

		// Get the count
		final Long sizeBypassPermission = (Long) countQueryBypassPermission.uniqueResult();
		int size = 0;

		// When this is false, size stays 0 and the page gets no persons, no page count and no
		// next-page number; only the two totals are set.
		if (shouldExecuteQuery(targetUser, loadForProxy, targetAdminRoles, hasSupervisees))
		{
			size = ((Long) countQuery.uniqueResult()).intValue();

			// Requesting a page past the end clamps the offset to the total, which yields an empty
			// page rather than an error.
			if (firstRecord > size)
			{
				firstRecord = size;
			}

			final List<String> columnsToOrder = new ArrayList<String>();

			if (comparator != null)
			{

				// The comparator is identified by comparing its class with the class of each
				// comparator PersonImpl supplies, which picks the matching HQL column to sort on.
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

				// Only the exact label "REVERSE" sorts descending; null or any other label sorts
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

			// A page size of 0 or less leaves the query unlimited, so every matching row is
			// returned on a single page.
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
				// The page count is rounded up, so for example 101 records at 25 per page give 4
				// full pages plus one for the remaining record, 5 in all.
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
			// This is set to pageNumber + 1 even when the current page is the last one.
			page.setNextPageNumber(pageNumber + 1);
		}

		page.setTotal(size);
		page.setTotalBypassPermissionCheck(sizeBypassPermission);
		return (page);
	}

	private void addExcludedIdList(HibernateQueryUtil hibernateQueryUtil, List<Long> idList, int count, Map<String, List<Long>> listMap)
	{
		// An empty list adds no clause and no parameter, so the query never binds an empty IN
		// list.
		if (!idList.isEmpty())
		{
			// The count suffix keeps the parameter names unique across slices, giving exc0, exc1
			// and so on.
			String paramName = "exc" + count;
			hibernateQueryUtil.addClause(" and id not in (:" + paramName + ") ", false);
			listMap.put(paramName, idList);
		}
	}

}
