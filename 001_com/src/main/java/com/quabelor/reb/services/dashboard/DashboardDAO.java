/*
 * Stores and queries dashboards through the inherited Hibernate session, together with each
 * person's usage row (favorite flag, last access date) and the permissions that share a dashboard
 * with persons or roles. A person may see a dashboard if they own it or if a permission names them
 * or one of their administrative groups. The listing methods build HQL by appending one filter
 * clause per search word and an order-by clause, and bind term0..termN to match. Each listing
 * method counts the matching rows first and returns an empty BufferedResults when the count is
 * zero. Favorite and last-access writes run a bulk update first and insert a new usage row only
 * when no row was changed.
 */
package com.quabelor.reb.services.dashboard;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.foundation.log.FormattedLogging;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.server.dashboard.Dashboard;
import com.quabelor.reb.server.dashboard.DashboardPermission;
import com.quabelor.reb.server.dashboard.DashboardUsage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.Order;
import org.hibernate.Query;

public class DashboardDAO extends GenericDAOImpl {

	/**
	 * Ordered case-insensitively by name; also used with a limit of one to pick an owner's first
	 * dashboard.
	 */
	private static final String GET_DASHBOARDS_BY_OWNER = "from Dashboard dashboard where ownerId = :ownerId order by lower(name) ";
	/**
	 * Must keep the same from/where part as GET_DASHBOARD_BY_SEARCH_TERM_SUBQUERY so that the
	 * count agrees with the listed rows; it ends inside the where clause so term filters can be
	 * appended with "and".
	 */
	private static final String COUNT_DASHBOARD_BY_SEARCH_TERM_SUBQUERY = "SELECT count(usage.uuid) from DashboardUsage usage left outer join usage.dashboard dashboard where usage.personId = :personId and dashboard.ownerId=usage.personId ";
	/**
	 * Both sides are lower-cased, so "Sales" and "sales" count as the same name for one owner.
	 */
	private static final String GET_DASHBOARD_BY_NAME_AND_OWNER = "from Dashboard where lower(name) = lower(:name) and ownerId = :ownerId";
	private static final String GET_FAVORITE_DASHBOARDS_BY_PERSON = "from DashboardUsage d where d.personId = :personId and d.isFavorite = 'Y' order by lower(d.dashboard.name)";
	private static final String GET_PERMISSIONS_BY_DASHBOARD_ID = "from DashboardPermission dp  where dp.dashboardId = :dashboardId";
	private static final String GET_SHARED_DASHBOARDS_FOR_PERSON = "SELECT dashboardId from DashboardPermission where personId = :personId ";
	private static final String GET_SHARED_DASHBOARDS_FOR_ROLES = "SELECT dashboardId from DashboardPermission where roleId in (:roleIds) ";
	/**
	 * Returns a row when the person is named directly or holds any listed role; callers test only
	 * whether a row exists.
	 */
	private static final String GET_SHARED_DASHBOARD_FOR_PERSONS_OR_ROLES = "SELECT 1 from DashboardPermission where dashboardId = :dashboardId and (personId = :personId or roleId in (:roleIds)) ";
	/**
	 * The %s is filled with a comma-separated list of literal numeric ids, for example "from ...
	 * where p.id in (12, 40)".
	 */
	private static final String GET_PERSONS_BY_ID = "from com.mitebex.apex.model.Person p where p.id in (%s)";
	private static final String GET_ROLES_BY_ID = "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl r where r.id in (%s)";
	private static final String UPDATE_LAST_ACCESS_DATE = "UPDATE DashboardUsage set lastAccessDate = :lastAccessDate where dashboard.uuid = :dashboardId and personId = :personId";
	private static final String UPDATE_DASHBOARD_OWNERS = "UPDATE Dashboard SET ownerId = :ownerId, name = :name WHERE uuid = :dashboardId";
	private static final String UPDATE_DASHBOARD_NAME_AND_DESCRIPTION = "UPDATE Dashboard SET name = :name, description = :description WHERE uuid = :dashboardId";
	/**
	 * Lists only usage rows whose dashboard the viewer owns, building each result with name and
	 * description from the joined dashboard; it ends inside the where clause so term filters and
	 * the order-by can be appended.
	 */
	public static final String GET_DASHBOARD_BY_SEARCH_TERM_SUBQUERY = "select new DashboardUsage(dashboard, usage.personId, usage.lastAccessDate, usage.isFavorite, dashboard.name, dashboard.description ) "
			+ " from DashboardUsage usage left outer join usage.dashboard dashboard where usage.personId = :personId and dashboard.ownerId=usage.personId ";
	/**
	 * Joins the owner as the alias person so searches and the "owner" sort can use
	 * person.recordedName, and excludes dashboards the viewer owns even when they are shared with
	 * the viewer.
	 */
	private static final String GET_ALL_NON_OWNED_DASHBOARDS = "select new DashboardUsage(dashboard) from Dashboard dashboard, PersonImpl person where dashboard.uuid in (:dashboardIds) "
			+ "and dashboard.ownerId != :personId "
			+ " and person.id = dashboard.ownerId ";

	/**
	 * Maps a client sort column name to an HQL property path; names not in the map are used
	 * unchanged after validation.
	 */
	private static final Map<String, String> FILTER_QUERY_COLUMN_MAPPING = new HashMap<>();

	// matches the filter fields with the property specified in the entity
	static {
		FILTER_QUERY_COLUMN_MAPPING.put("owner", "person.recordedName");
	}

	private static final FormattedLogging LOGGER = FormattedLogging.getLogger(DashboardDAO.class);

	/**
	 * Bulk HQL update that bypasses the session cache, so a Dashboard already loaded in this
	 * session keeps its old name and description in memory.
	 */
	public void updateDashboardNameAndDescription(String name, String description, GwtFriendlyUuid dashboardId) {
		Query query = this.getSession().createQuery(UPDATE_DASHBOARD_NAME_AND_DESCRIPTION);
		query.setParameter("name", name);
		query.setParameter("description", description);
		query.setParameter("dashboardId", dashboardId);
		query.executeUpdate();
	}

	/**
	 * Deletes the stored permissions missing from the new set, then writes every permission in the
	 * new set; membership is decided by DashboardPermission.equals.
	 */
	public void saveDashboardPermission(GwtFriendlyUuid dashboardId, Set<DashboardPermission> dashboardPermissionSet) {
		// The loaded list excludes permissions whose person or role was not found, so such rows
		// are never deleted here.
		List<DashboardPermission> originalPermissionSet = findPermissionByDashboardId(dashboardId);

		// delete removed permissions
		for (DashboardPermission permission : originalPermissionSet) {
			if (!dashboardPermissionSet.contains(permission)) {
				getSession().delete(permission);
			}
		}

		// update existing permissions and save new ones
		for (DashboardPermission permission : dashboardPermissionSet) {
			if (originalPermissionSet.contains(permission)) {
				// The session already holds the loaded original, so merge copies the incoming
				// state onto it instead of attaching a second object for the same row.
				getSession().merge(permission);
			} else {
				getSession().saveOrUpdate(permission);
			}
		}
	}

	/**
	 * returns a list of permissions of a dashboard
	 * 
	 * @return list of permissions
	 */
	public List<DashboardPermission> findPermissionByDashboardId(GwtFriendlyUuid dashboardId) {
		// Loads the raw permissions, resolves names for person and role entries with one IN query
		// each, drops entries that got no name, and sorts by name.
		Query query = getSession().createQuery(GET_PERMISSIONS_BY_DASHBOARD_ID);
		query.setParameter("dashboardId", dashboardId);

		List<DashboardPermission> permissions = HibernateCastUtil.list(query);

		// populating person permissions
		String personQuery = getPersonQuery(permissions);
		if (personQuery != null) {
			List<Person> persons = HibernateCastUtil.list(getSession(). // NOSONAR
					createQuery(personQuery));

			copyPersonNameAndDescriptions(permissions, persons);
		}

		// populating role permissions
		String roleQuery = getRolesQuery(permissions);
		if (roleQuery != null) {
			List<AdministrativeGroup> roles = HibernateCastUtil.list(getSession(). // NOSONAR
					createQuery(roleQuery));

			copyRoleNamesAndDescriptions(permissions, roles);
		}

		// Must run before the sort, because Comparator.comparing on a null name would throw a
		// NullPointerException.
		removeInvalidPermissions(permissions);

		Collections.sort(permissions, Comparator.comparing(DashboardPermission::getName));

		return permissions;
	}

	/**
	 * Removes through the iterator so the list can be changed while it is walked; a null name
	 * means no matching person or role was found.
	 */
	static void removeInvalidPermissions(List<DashboardPermission> permissions) {
		Iterator<DashboardPermission> permsIterator = permissions.iterator();
		while (permsIterator.hasNext()) {
			DashboardPermission permission = permsIterator.next();
			if (permission.getName() == null) {
				permsIterator.remove();
			}
		}
	}

	/**
	 * A single permission row of any kind counts as shared; the limit of one stops the query after
	 * the first match.
	 */
	public boolean isDashboardShared(GwtFriendlyUuid dashboardId) {
		String sql = "select 1 from DashboardPermission dp where dp.dashboardId = :dashboardId";

		Query query = getSession().createQuery(sql);
		query.setParameter("dashboardId", dashboardId);
		query.setMaxResults(1);

		return query.uniqueResult() != null;
	}

	/**
	 * Upsert of the viewer's usage row: when the update touches no row, a new usage row is saved
	 * with the current time and the favorite flag off.
	 */
	public void updateLastAccessDate(GwtFriendlyUuid dashboardId, long personId) {
		Query q = getSession().createQuery(UPDATE_LAST_ACCESS_DATE);
		q.setParameter("lastAccessDate", new Date(System.currentTimeMillis()));
		q.setParameter("dashboardId", dashboardId);
		q.setParameter("personId", personId);
		if (q.executeUpdate() == 0) {
			DashboardUsage dashboardUsage = new DashboardUsage(getDashboardByUuid(dashboardId), personId, new Date(System.currentTimeMillis()), false);
			getSession().save(dashboardUsage);
		}
	}

	/**
	 * Counts first so an empty search costs one query; bufferSize in the result is the number of
	 * rows actually returned, which can be less than requested at the end of the list.
	 */
	public BufferedResults<DashboardUsage> findDashboards(long personId, String column, String searchTerm, int startIndex, int bufferSize, boolean isAscending) {
		int totalSize = getDashboardCountByPersonId(personId, searchTerm);

		if (totalSize == 0) {
			return new BufferedResults<DashboardUsage>();
		}

		List<DashboardUsage> dashboards = getDashboardUsagesByPersonId(personId, column, searchTerm, startIndex, bufferSize, isAscending);

		BufferedResults<DashboardUsage> bufferedResults = new BufferedResults<>();
		bufferedResults.setStartIndex(startIndex);
		bufferedResults.setBufferSize(dashboards.size());
		bufferedResults.setTotalSize(totalSize);
		bufferedResults.setResults(dashboards);

		return bufferedResults;
	}

	/**
	 * The shared list is fetched whole, without first-result or max-results limits; startIndex is
	 * recorded as given and bufferSize is the size of the list returned.
	 */
	public BufferedResults<DashboardUsage> findSharedDashboards(Person person, String column, String searchTerm, int startIndex, int bufferSize, boolean isAscending) {
		int totalSize = getSharedDashboardCount(person, searchTerm);

		if (totalSize == 0) {
			return new BufferedResults<DashboardUsage>();
		}

		List<DashboardUsage> dashboards = getSharedDashboards(person, column, searchTerm, isAscending);

		BufferedResults<DashboardUsage> bufferedResults = new BufferedResults<>();
		bufferedResults.setStartIndex(startIndex);
		bufferedResults.setBufferSize(dashboards.size());
		bufferedResults.setTotalSize(totalSize);
		bufferedResults.setResults(dashboards);

		return bufferedResults;
	}

	/**
	 * change ownership of dashboards
	 * 
	 * @param dashboards
	 *            to change ownership
	 * @param personId
	 *            to change to
	 * @param previousOwnerName
	 *            the previous owner's name. appended to dashboard name if new
	 *            owner has a dashboard with the same name
	 */
	public void changeOwnerForDashboards(List<Dashboard> dashboards, Long personId, String previousOwnerName) {
		// A null owner id, a null list or an empty list is a no-op.
		if (personId == null || dashboards == null || dashboards.isEmpty()) {
			return;
		}
		for (Dashboard dashboard : dashboards) {
			GwtFriendlyUuid dashboardId = dashboard.getUuid();
			Query query = getSession().createQuery(UPDATE_DASHBOARD_OWNERS);
			query.setParameter("dashboardId", dashboardId);
			query.setParameter("ownerId", personId);
			StringBuilder name = new StringBuilder(dashboard.getName());
			// Checked before the update against the new owner, case-insensitively: "Sales" moved
			// to an owner who already has "sales" becomes "Sales (Previous)" when
			// previousOwnerName is "Previous".
			if (getDashboardByNameAndOwner(dashboard.getName(), personId) != null) {
				name.append(" (").append(previousOwnerName).append(")");
			}
			query.setParameter("name", name.toString());
			query.executeUpdate();
		}

	}

	/**
	 * The same termParts array must drive both the appended clauses and the parameter binding,
	 * since each clause i refers to the parameter term i.
	 */
	private List<DashboardUsage> getDashboardUsagesByPersonId(long personId, String column, String term, int startIndex, int bufferSize, boolean isAscending) {
		StringBuilder dashboardsQuery = new StringBuilder(GET_DASHBOARD_BY_SEARCH_TERM_SUBQUERY);
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(NullUtil.nullCleanString(term));
		String[] termParts = escapedTerm.split(" ");

		buildDashboardByTermsSubquery(dashboardsQuery, termParts, false);
		dashboardsQuery.append(getOrderByClause(column, isAscending));
		Query query = getSession().createQuery(dashboardsQuery.toString());
		query.setParameter("personId", personId);
		for (int i = 0; i < termParts.length; i++) {
			query.setParameter("term" + i, termParts[i]);
		}

		query.setFirstResult(startIndex);
		// A bufferSize of zero or less leaves the result unlimited, so everything from startIndex
		// on is returned.
		if (bufferSize > 0) {
			query.setMaxResults(bufferSize);
		}

		return HibernateCastUtil.list(query);
	}

	/**
	 * Builds DashboardUsage objects from shared dashboards, then copies the viewer's own favorite
	 * flag and last access date from the viewer's usage row when one exists.
	 */
	private List<DashboardUsage> getSharedDashboards(Person person, String column, String term, boolean isAscending) {
		List<GwtFriendlyUuid> dashboardIds = getSharedDashboardIds(person);

		// An empty id list returns early, so the IN (:dashboardIds) list below is never bound
		// empty.
		if (dashboardIds.isEmpty()) {
			return new ArrayList<>();
		}

		StringBuilder sql = new StringBuilder(GET_ALL_NON_OWNED_DASHBOARDS);// NOSONAR // hql string //
		StringBuilder queryString = new StringBuilder(sql);
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(NullUtil.nullCleanString(term));
		String[] termParts = escapedTerm.split(" ");

		buildDashboardByTermsSubquery(queryString, termParts, true);

		queryString.append(getOrderByClause(column, isAscending));

		Query finalQuery = getSession().createQuery(queryString.toString());
		finalQuery.setParameter("personId", person.getId());

		for (int i = 0; i < termParts.length; i++) {
			finalQuery.setParameter("term" + i, termParts[i]);
		}

		// The id list may hold one dashboard twice, once for a person grant and once for a role
		// grant; the IN test matches it only once.
		finalQuery.setParameterList("dashboardIds", dashboardIds);

		List<DashboardUsage> finalResultList = HibernateCastUtil.list(finalQuery); // NOSONAR // hql query //
		// One extra query per row looks up the viewer's usage row; the constructed results carry
		// the viewer's id, not the owner's.
		for (DashboardUsage dashboard : finalResultList) {
			dashboard.setPersonId(person.getId());
			String sql2 = "from DashboardUsage where personId = :personId and dashboard.uuid = :dashboardId"; // NOSONAR // hql query //

			Query query = getSession().createQuery(sql2);
			query.setParameter("personId", person.getId());
			query.setParameter("dashboardId", dashboard.getDashboard().getUuid());
			query.setMaxResults(1);
			DashboardUsage dashboardUsage = (DashboardUsage) query.uniqueResult();

			if (dashboardUsage != null) {
				dashboard.setFavorite(dashboardUsage.isFavorite());
				dashboard.setLastAccessDate(dashboardUsage.getLastAccessDate());
			}
		}

		return finalResultList;
	}

	/**
	 * Runs the same select as getSharedDashboards and counts the rows in memory, so the total
	 * matches the listed rows for the same term.
	 */
	private int getSharedDashboardCount(Person person, String searchTerm) {
		List<GwtFriendlyUuid> dashboardIds = getSharedDashboardIds(person);

		if (dashboardIds.isEmpty()) {
			return 0;
		}

		StringBuilder sql = new StringBuilder(GET_ALL_NON_OWNED_DASHBOARDS);
		StringBuilder queryString = new StringBuilder(sql);
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(NullUtil.nullCleanString(searchTerm));
		String[] termParts = escapedTerm.split(" ");

		buildDashboardByTermsSubquery(queryString, termParts, true);

		Query finalQuery = getSession().createQuery(queryString.toString());
		finalQuery.setParameter("personId", person.getId());

		for (int i = 0; i < termParts.length; i++) {
			finalQuery.setParameter("term" + i, termParts[i]);
		}

		finalQuery.setParameterList("dashboardIds", dashboardIds);

		return finalQuery.list().size();
	}

	/**
	 * List of ids of roles that this person belongs to
	 * 
	 * @param person
	 *            to get the roles of.
	 */
	private List<Long> getRoleIds(Person person) {
		List<Long> roleIds = new ArrayList<>();
		// Collects the ids of every administrative group the person belongs to; an empty list
		// makes callers use their person-only queries.
		for (AdministrativeGroup group : person.getAdministrativeGroups()) {
			roleIds.add(group.getId());
		}
		return roleIds;
	}

	private int getDashboardCountByPersonId(long personId, String searchTerm) {
		StringBuilder queryString = new StringBuilder(COUNT_DASHBOARD_BY_SEARCH_TERM_SUBQUERY);
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(NullUtil.nullCleanString(searchTerm));
		String[] termParts = escapedTerm.split(" ");

		buildDashboardByTermsSubquery(queryString, termParts, false);

		Query query = getSession().createQuery(queryString.toString());
		query.setParameter("personId", personId);

		for (int i = 0; i < termParts.length; i++) {
			query.setParameter("term" + i, termParts[i]);
		}
		// count() comes back as a Long, which is narrowed to int.
		return ((Long) query.uniqueResult()).intValue();
	}

	/**
	 * Favorites are filtered through hasAccess, so a favorite on a dashboard that is no longer
	 * owned by or shared with the person is left out.
	 */
	public List<Dashboard> getFavoriteDashboards(Person person) {
		Query query = getSession().createQuery(GET_FAVORITE_DASHBOARDS_BY_PERSON);
		query.setParameter("personId", person.getId());
		List<DashboardUsage> favorites = HibernateCastUtil.list(query);
		List<Dashboard> favoriteDashboardList = new ArrayList<>();
		for (DashboardUsage favorite : favorites) {
			Dashboard dashboard = favorite.getDashboard();
			if (hasAccess(person, dashboard)) {
				favoriteDashboardList.add(dashboard);
			}
		}
		return favoriteDashboardList;
	}

	/**
	 * A null dashboard is refused first; the owner test runs before the permission query, so
	 * owners cost no extra query.
	 */
	private boolean hasAccess(Person person, Dashboard dashboard) {
		return dashboard != null && (dashboard.getOwnerId() == person.getId() || hasPermission(dashboard, person));
	}

	private boolean hasPermission(Dashboard dashboard, Person person) {
		List<Long> roleIds = getRoleIds(person);
		// With no roles the person-only query is used and roleIds is never bound, so the roles IN
		// list is never empty.
		Query query = getSession().createQuery(roleIds.isEmpty() ? "SELECT 1 from DashboardPermission where dashboardId = :dashboardId and personId = :personId " : GET_SHARED_DASHBOARD_FOR_PERSONS_OR_ROLES);
		query.setParameter("dashboardId", dashboard.getUuid());
		query.setParameter("personId", person.getId());
		if (!roleIds.isEmpty()) {
			query.setParameterList("roleIds", roleIds);
		}
		return query.list().iterator().hasNext();
	}

	/**
	 * Same update-then-insert pattern as updateLastAccessDate; the inserted row carries the
	 * requested flag and the current time.
	 */
	public void setFavorite(GwtFriendlyUuid dashboardId, long personId, boolean isFavorite) {
		Query q = getSession().createQuery("update DashboardUsage set isFavorite = :isFavorite where personId = :personId and dashboard.uuid = :dashboardId");
		q.setParameter("personId", personId);
		q.setParameter("dashboardId", dashboardId);
		q.setParameter("isFavorite", isFavorite);
		if (q.executeUpdate() == 0) {
			DashboardUsage dashboardUsage = new DashboardUsage(getDashboardByUuid(dashboardId), personId, new Date(System.currentTimeMillis()), isFavorite);
			getSession().save(dashboardUsage);
		}
	}

	public List<Dashboard> getAllDashboardsByOwnerId(long ownerId) {
		Query query = getSession().createQuery(GET_DASHBOARDS_BY_OWNER);
		query.setParameter("ownerId", ownerId);

		return HibernateCastUtil.list(query);
	}

	/**
	 * A new dashboard is saved and then marked as its owner's favorite, which inserts the owner's
	 * usage row through setFavorite. An existing one is merged only when personId is its stored
	 * owner, and a save by anyone else is logged and dropped.
	 */
	public void save(Dashboard dashboard, long personId) {
		NullUtil.assertNotNull(dashboard, "dashboard");
		Dashboard existingDashboard = getDashboardByUuid(dashboard.getUuid());
		if (existingDashboard == null) {
			getSession().save(dashboard);
			setFavorite(dashboard.getUuid(), dashboard.getOwnerId(), true);
		} else if (personId == existingDashboard.getOwnerId()) {
			getSession().merge(dashboard);
			updateLastAccessDate(dashboard.getUuid(), dashboard.getOwnerId());
		} else {
			// error: attempt by non owner
			LOGGER.error("Attempt to save dashboard by non owner;" + " DASHBOARD: [{0}];" + " PREVIOUS OWNER: [{1}];" + " NEW OWNER ID: [{2}];", dashboard.getName(),
					existingDashboard != null ? String.valueOf(existingDashboard.getOwnerId()) : null, String.valueOf(dashboard.getOwnerId()));
		}

	}

	/**
	 * An unknown uuid is a no-op.
	 */
	public void delete(GwtFriendlyUuid dashboardUuid) {
		Dashboard loaded = getDashboardByUuid(dashboardUuid);

		if (loaded != null) {
			getSession().delete(loaded);
		}
	}

	public Dashboard getDashboardByUuid(GwtFriendlyUuid dashboardUuid) {
		return (Dashboard) getSession().get(Dashboard.class, dashboardUuid);
	}

	/**
	 * Returns null both for a missing dashboard and for a person without access, so callers cannot
	 * tell the two apart.
	 */
	public Dashboard getDashboardByUuidAndPerson(GwtFriendlyUuid dashboardUuid, Person person) {
		Dashboard dashboard = (Dashboard) getSession().get(Dashboard.class, dashboardUuid);
		if (dashboard != null && (dashboard.getOwnerId() == person.getId() || hasPermission(dashboard, person))) {
			return dashboard;
		} else {
			// no permission to get dashboard or dashboard doesn't exist
			return null;
		}

	}

	/**
	 * A name is unique when no dashboard of the same owner matches it case-insensitively, or the
	 * match equals the dashboard itself, as when a dashboard is saved under its own name.
	 */
	public boolean isDashboardNameUnique(Dashboard dashboard) {
		NullUtil.assertNotNull(dashboard, "dashboard");

		boolean isUnique = true;

		Dashboard loaded = getDashboardByNameAndOwner(dashboard.getName(), dashboard.getOwnerId());

		if (loaded != null && !loaded.equals(dashboard)) {
			isUnique = false;
		}
		return isUnique;
	}

	public Dashboard getDashboardByNameAndOwner(String name, long ownerId) {
		Query query = getSession().createQuery(GET_DASHBOARD_BY_NAME_AND_OWNER);
		query.setParameter("name", name);
		query.setParameter("ownerId", ownerId);
		// uniqueResult fails when more than one row matches, so this relies on each owner having
		// at most one dashboard per lower-cased name; it returns null when none match.
		return (Dashboard) query.uniqueResult();
	}

	/**
	 * Maps the column, checks that the result is a dotted property path, and renders it through
	 * Hibernate's Order, for example "owner" ascending gives " order by person.recordedName asc".
	 */
	private String getOrderByClause(String column, boolean isAscending) {
		String mappedColumn = FILTER_QUERY_COLUMN_MAPPING.get(column);

		if (mappedColumn == null) {
			mappedColumn = column;
		}

		// Only a syntactically valid property path may reach the HQL text, because the column is
		// concatenated into the query rather than bound as a parameter.
		if (mappedColumn != null && !isPropertyPath(mappedColumn)) {
			throw new IllegalArgumentException("Invalid sort column: " + column);
		}

		Order order = isAscending ? Order.asc(mappedColumn) : Order.desc(mappedColumn);

		return " order by " + order;
	}

	/**
	 * Every dot-separated part must be non-empty, must not start with a digit, and may hold only
	 * letters, digits, '_' or '$'; "dashboard.name" passes, while "name desc" and "a..b" fail.
	 */
	private static boolean isPropertyPath(String path) {
		// The limit of -1 keeps trailing empty parts, so "name." is refused.
		for (String part : path.split("\\.", -1)) {
			if (part.isEmpty() || Character.isDigit(part.charAt(0))) {
				return false;
			}
			for (int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Each word adds one "and (...)" group, so every word must match, while within a group the
	 * word may match the name, the description or, for shared queries, the owner's recordedName.
	 * Words ["sales", "q1"] give two groups bound to term0 and term1.
	 */
	private void buildDashboardByTermsSubquery(StringBuilder dashboardQuery, String[] termParts, boolean sharedQuery) {
		for (int i = 0; i < termParts.length; i++) {
			// Each word is wrapped as %word% and compared in lower case; the backslash escape
			// pairs with escapeDBWildcardCharacters applied to the word beforehand.
			dashboardQuery.append("and (lower(name) like lower(concat(concat('%', :term").append(i).append("), '%')) escape '\\' ")
					.append("or lower(description) like lower(concat(concat('%', :term").append(i);
			if (sharedQuery) {
				dashboardQuery.append("), '%')) escape '\\' ").append("or lower(person.recordedName) like lower(concat(concat('%', :term").append(i);
			}
			// Closes whichever like clause was opened last and then the group's parenthesis,
			// whether or not the owner clause was added.
			dashboardQuery.append("), '%')) escape '\\') ");
		}
	}

	/**
	 * Get the HQL query for the person permissions
	 * 
	 * @param permissions
	 *            person permissions
	 * @return query string
	 */
	private String getPersonQuery(List<DashboardPermission> permissions) {
		StringBuilder sb = new StringBuilder();
		boolean hasIds = false;

		for (DashboardPermission p : permissions) {
			if (p.isPerson()) {
				if (hasIds) {
					sb.append(", ");
				}

				sb.append(p.getPersonId());
				hasIds = true;
			}
		}

		return hasIds ? String.format(GET_PERSONS_BY_ID, sb.toString()) : null;
	}

	/**
	 * Get the HQL query for the Roles permissions
	 * 
	 * @param permissions
	 *            role permissions
	 * @return query string
	 */
	private String getRolesQuery(List<DashboardPermission> permissions) {
		StringBuilder sb = new StringBuilder();
		boolean hasIds = false;

		for (DashboardPermission p : permissions) {
			if (p.isRole()) {
				if (hasIds) {
					sb.append(", ");
				}

				sb.append(p.getRoleId());
				hasIds = true;
			}
		}

		return hasIds ? String.format(GET_ROLES_BY_ID, sb.toString()) : null;
	}

	/**
	 * Populates the Permission names and descriptions of roles
	 * 
	 * @param permissions
	 *            list of permissions
	 * @param roles
	 *            list of roles
	 */
	private void copyRoleNamesAndDescriptions(List<DashboardPermission> permissions, List<AdministrativeGroup> roles) {
		// For each role, stops at the first role permission with the same id; the role name serves
		// as both name and description.
		for (AdministrativeGroup role : roles) {
			for (DashboardPermission permission : permissions) {
				if (permission.isRole() && role.getId() == permission.getRoleId().longValue()) {
					permission.setName(role.getName());
					permission.setDescription(role.getName());
					break;
				}
			}
		}
	}

	/**
	 * Populates the Permission names and descriptions of persons
	 * 
	 * @param permissions
	 *            list of permissions
	 * @param persons
	 *            list of persons
	 */
	private void copyPersonNameAndDescriptions(List<DashboardPermission> permissions, List<Person> persons) {
		// For each person, stops at the first person permission with the same id; the description
		// reads "Full Name (target name)", and the person counts as active only when the status
		// equals Status.ACTIVE.
		for (Person person : persons) {
			for (DashboardPermission permission : permissions) {
				if (permission.isPerson() && person.getId() == permission.getPersonId().longValue()) {
					permission.setName(person.getFullName());
					permission.setDescription(String.format("%s (%s)", person.getFullName(), person.getTargetName()));
					permission.setPersonActive(person.getStatus().equals(Status.ACTIVE));
					break;
				}
			}
		}
	}

	/**
	 * Joins direct person grants with grants to any of the person's roles; the role query is
	 * skipped when the person has no roles.
	 */
	private List<GwtFriendlyUuid> getSharedDashboardIds(Person person) {
		List<GwtFriendlyUuid> dashboardIds = new ArrayList<>();
		Query personQuery = getSession().createQuery(GET_SHARED_DASHBOARDS_FOR_PERSON);
		personQuery.setParameter("personId", person.getId());
		dashboardIds.addAll(HibernateCastUtil.list(personQuery));

		List<Long> roleIds = getRoleIds(person);
		if (!roleIds.isEmpty()) {
			Query rolesQuery = getSession().createQuery(GET_SHARED_DASHBOARDS_FOR_ROLES);
			rolesQuery.setParameterList("roleIds", roleIds);
			dashboardIds.addAll(HibernateCastUtil.list(rolesQuery));
		}
		return dashboardIds;
	}

	/**
	 * The limit of one makes uniqueResult return the owner's first dashboard by lower-cased name,
	 * or null when the owner has none.
	 */
	public Dashboard getFirstDashboardByOwnerId(long ownerId) {
		Query query = getSession().createQuery(GET_DASHBOARDS_BY_OWNER);
		query.setParameter("ownerId", ownerId);
		query.setMaxResults(1);
		return (Dashboard) query.uniqueResult();
	}

}
