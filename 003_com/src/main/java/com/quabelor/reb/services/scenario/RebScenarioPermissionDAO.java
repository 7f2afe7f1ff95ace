/*
 * Loads and changes scenario permission rows through Hibernate, where each row grants a scenario
 * to either a person or a role (administrative group). Loading a scenario's permissions runs one
 * query for the rows, then up to two more for the persons and groups they reference, copies their
 * names onto the rows and sorts them by name. Saving compares the given set with the loaded rows
 * to decide what to delete, insert or merge. Each access check appends a filter to a base query,
 * using a person-or-role filter when the person belongs to any group, and reports whether any row
 * matched.
 */
package com.quabelor.reb.services.scenario;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.Person;
import com.quabelor.reb.client.scenario.RebScenarioPermission;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class RebScenarioPermissionDAO extends HibernateDaoSupport  {

	private static final String ROLE_ID = "roleId";

	private static final String ROLES = "roles";

	private static final String REB_SCENARIO_ID = "rebScenarioId";
	
	private static final String PERSON_ID = "personId";
	
	private static final String MESSAGE_PANEL_ID = "messagePanelId";

	/**
	 * Base query shared by most methods; every postfix below is appended to it and relies on its
	 * "rsp" alias.
	 */
	private static final String QUERY_BY_REBSCENARIO_ID =
		"from RebScenarioPermission rsp where rsp." + REB_SCENARIO_ID + " = "
				+ ":" + REB_SCENARIO_ID;

	private static final String POST_FIX_REBSCENARIO_PERSON_BY_ID =
		" and rsp." + PERSON_ID + " = "
				+ ":" + PERSON_ID;

	/**
	 * The ":roles" name must match ROLES, since callers bind it with setParameterList; callers
	 * pick this variant only when the role id list is non-empty.
	 */
	private static final String POST_FIX_REBSCENARIO_PERSON_BY_ID_OR_ROLE_ID =
			" and (rsp." + PERSON_ID + " = "
			+ ":" + PERSON_ID + " or rsp." + ROLE_ID + " in (:roles))";

	/**
	 * The %s is filled with a comma-separated id list built by getPersonQuery.
	 */
	private static final String QUERY_PERSONS_BY_ID = "from com.mitebex.apex.model.Person p where p.id in (%s)" ;
	
	private static final String QUERY_ROLES_BY_ID = "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl r where r.id in (%s)" ;
	
	private static final String DELETE_SCEN_PERMS_FOR_SCENARIO_ID =
		"delete from RebScenarioPermission where " + REB_SCENARIO_ID + " = "
				+ ":" + REB_SCENARIO_ID + " ";
	
	private static final String POST_FIX_REBSCENARIO_ROLE_BY_ID =
		" and rsp." + ROLE_ID + " = "
				+ ":" + ROLE_ID;

	/**
	 * Joins the person ids of person rows only, so ids 4 and 9 give "... where p.id in (4, 9)";
	 * returns null when no row is a person row, which tells the caller to skip the query.
	 */
	private String getPersonQuery(List<RebScenarioPermission> permissions) {
		StringBuffer sb = new StringBuffer();
		boolean hasIds = false;
		for (RebScenarioPermission p : permissions) {
			if (p.isPerson()) {
				if (hasIds) {
					sb.append(", ");
				}
				sb.append(p.getPersonId());
				hasIds = true;
			}
		}
		return hasIds ? String.format(QUERY_PERSONS_BY_ID, sb.toString()) : null;
	}
	
	/**
	 * For each loaded person, fills the first matching person row with the full name and a "Full
	 * Name (target)" description; the break means later rows with the same person id keep no name.
	 */
	private void copyPersonNameAndDescriptions(List<RebScenarioPermission> permissions, List<Person> persons) {
		for (Person person : persons) {
			for (RebScenarioPermission permission : permissions) {
				if (permission.isPerson() && person.getId() == permission.getPersonId()) {
					permission.setName(person.getFullName());
					permission.setDescription(String.format("%s (%s)", person.getFullName(), person.getTargetName()));
					break;
				}
			}
		}
	}

	/**
	 * Same as getPersonQuery but for role rows, filling QUERY_ROLES_BY_ID; returns null when no
	 * row is a role row.
	 */
	private String getRolesQuery(List<RebScenarioPermission> permissions) {
		StringBuffer sb = new StringBuffer();
		boolean hasIds = false;
		for (RebScenarioPermission p : permissions) {
			if (p.isRole()) {
				if (hasIds) {
					sb.append(", ");
				}
				sb.append(p.getRoleId());
				hasIds = true;
			}
		}
		return hasIds ? String.format(QUERY_ROLES_BY_ID, sb.toString()) : null;
	}
	
	/**
	 * Uses the group name as both name and description, and like the person version fills only the
	 * first matching row per group.
	 */
	private void copyRoleNamesAndDescriptions(List<RebScenarioPermission> permissions, List<AdministrativeGroup> roles) {
		for (AdministrativeGroup role : roles) {
			for (RebScenarioPermission permission : permissions) {
				if (permission.isRole() && role.getId() == permission.getRoleId()) {
					permission.setName(role.getName());
					permission.setDescription(role.getName());
					break;
				}
			}
		}
	}

	/**
	 * Enrichment needs the loaded rows first, and sorting comes last because it orders by the
	 * names the two copy steps set; rows whose person or group was not found keep a null name.
	 */
	public List<RebScenarioPermission> findPermissionByRebScenarioId(GwtFriendlyUuid rebScenarioId) {
		Query query =
				getSession().createQuery(RebScenarioPermissionDAO.QUERY_BY_REBSCENARIO_ID);
		query.setParameter(
				RebScenarioPermissionDAO.REB_SCENARIO_ID, rebScenarioId);
		List<RebScenarioPermission> permissions = query.list();
		
		String personQuery = getPersonQuery(permissions);
		if (personQuery != null) {
			List<Person> persons = getSession().createQuery(personQuery).list();
			copyPersonNameAndDescriptions(permissions, persons);
		}
		
		String roleQuery = getRolesQuery(permissions);
		if (roleQuery != null) {
			List<AdministrativeGroup> roles = getSession().createQuery(roleQuery).list();
			copyRoleNamesAndDescriptions(permissions, roles);
		}
		
		// Sort the permissions by name
		Collections.sort(permissions, new Comparator<RebScenarioPermission>() {
		    // Null names sort before non-null names and two nulls count as equal; otherwise names
		    // compare by String.compareTo, which is case-sensitive.
		    @Override public int compare(RebScenarioPermission left, RebScenarioPermission right) {
		    	int result;
		    	if (left.getName() == null && right.getName() == null) {
		    		result = 0;
		    	} else if (left.getName() != null && right.getName() == null) {
		    		result = 1;
		    	} else if (left.getName() == null && right.getName() != null) {
		    		result = -1;
		    	} else {
		    		result = left.getName().compareTo(right.getName());
		    	}
		        return result;
		    }
		});		

		return permissions;
	}

	/**
	 * Loading the current rows also runs the name queries; rows only in the stored list are
	 * deleted, new rows are saved and rows in both are merged, with membership decided by the
	 * permission class's equals and hashCode.
	 */
	public void saveScenarioPermissions(
			GwtFriendlyUuid scenarioId,
			Set<RebScenarioPermission> rebScenarioPermissions) {

		List<RebScenarioPermission> original = findPermissionByRebScenarioId(scenarioId);
		for (RebScenarioPermission rebScenarioPermission : original) {
			if (!rebScenarioPermissions.contains(rebScenarioPermission)) {
				getHibernateTemplate().delete(rebScenarioPermission);
			}
		}
		for (RebScenarioPermission rebScenarioPermission : rebScenarioPermissions) {
			if (!original.contains(rebScenarioPermission)) {
				getHibernateTemplate().saveOrUpdate(rebScenarioPermission);
			} else {
				getHibernateTemplate().merge(rebScenarioPermission);
			}
		}
	}

	/**
	 * A bulk HQL delete runs straight against the database and does not touch permission objects
	 * already loaded in the session.
	 */
	public void deleteRebScenarioPermissions(GwtFriendlyUuid scenarioId) {
		Query query =
				getSession().createQuery(
						DELETE_SCEN_PERMS_FOR_SCENARIO_ID);
		query.setParameter(
				REB_SCENARIO_ID, scenarioId);
		query.executeUpdate();
	}

	public void addRebScenarioPermission(RebScenarioPermission permission) {
		getHibernateTemplate().saveOrUpdate(permission);
	}

	/**
	 * uniqueResult returns null when no row matches, in which case nothing is deleted, and throws
	 * if the scenario has more than one row for this person.
	 */
	public void deleteRebScenarioPermissionByIdForPerson(GwtFriendlyUuid rebScenarioId, long personId) {
		Query query = getSession().createQuery(QUERY_BY_REBSCENARIO_ID + POST_FIX_REBSCENARIO_PERSON_BY_ID);
		query.setParameter(REB_SCENARIO_ID, rebScenarioId);
		query.setParameter(PERSON_ID, personId);
		RebScenarioPermission permission = (RebScenarioPermission)query.uniqueResult();
		
		if (permission != null) {
			getHibernateTemplate().delete(permission);
		}
	}

	/**
	 * Mirror of the person variant, filtering on role id instead; the same uniqueResult rules
	 * apply.
	 */
	public void deleteRebScenarioPermissionByIdForRole(GwtFriendlyUuid rebScenarioId, long roleId) {
		Query query = getSession().createQuery(QUERY_BY_REBSCENARIO_ID + POST_FIX_REBSCENARIO_ROLE_BY_ID);
		query.setParameter(REB_SCENARIO_ID, rebScenarioId);
		query.setParameter(ROLE_ID, roleId);
		RebScenarioPermission permission = (RebScenarioPermission)query.uniqueResult();
		
		if (permission != null) {
			getHibernateTemplate().delete(permission);
		}
	}
	
	/**
	 * Collects the ids of every group the person belongs to; an empty list makes callers use the
	 * person-only filter.
	 */
	private List<Long> getRoleIds(Person person) {
		List<Long> roleIds = new ArrayList<Long>();
		for (AdministrativeGroup group : person.getAdministrativeGroups()) {
			roleIds.add(group.getId());
		}
		return roleIds;
	}

	/**
	 * Joins permissions to scenarios and message panels, so a match on any scenario of the panel
	 * counts, whether granted to the person or to one of their groups.
	 */
	public boolean hasScenarioInitiatorPermission(Long messagePanelId, Person person) {
		List<Long> roleIds = getRoleIds(person);
		Query query = getSession().createQuery(
				QUERY_BY_MESSAGE_PANEL_ID + (roleIds.isEmpty()
						? POST_FIX_REBSCENARIO_PERSON_BY_ID : POST_FIX_REBSCENARIO_PERSON_BY_ID_OR_ROLE_ID));
		query.setParameter(MESSAGE_PANEL_ID, messagePanelId);
		query.setParameter(PERSON_ID, person.getId());
		if (!roleIds.isEmpty()) {
			query.setParameterList(ROLES, roleIds);
		}
		List<RebScenarioPermission> permissions = query.list();
		return permissions != null && permissions.size() > 0;
	}

	/**
	 * Same check limited to one scenario; each parameter is bound only if the chosen query text
	 * contains it.
	 */
	public boolean hasScenarioSpecificInitiatorPermission(GwtFriendlyUuid scenarioId, Person person) {
		List<Long> roleIds = getRoleIds(person);
		Query query = getSession().createQuery(QUERY_BY_REBSCENARIO_ID + (roleIds.isEmpty()
				? POST_FIX_REBSCENARIO_PERSON_BY_ID : POST_FIX_REBSCENARIO_PERSON_BY_ID_OR_ROLE_ID));
		query.setParameter(PERSON_ID, person.getId());
		if (!roleIds.isEmpty()) {
			query.setParameterList(ROLES, roleIds);
		}
		query.setParameter(REB_SCENARIO_ID, scenarioId);
		List<RebScenarioPermission> permissions = query.list();
		return permissions != null && permissions.size() > 0;
	}
	
	/**
	 * Adds the super flag filter after the person or role filter, so only rows marked 'Y' count.
	 */
	public boolean hasScenarioSuperPermission(GwtFriendlyUuid scenarioId, Person person) {
		List<Long> roleIds = getRoleIds(person);
		Query query = getSession().createQuery(QUERY_BY_REBSCENARIO_ID + (roleIds.isEmpty()
				? POST_FIX_REBSCENARIO_PERSON_BY_ID : POST_FIX_REBSCENARIO_PERSON_BY_ID_OR_ROLE_ID) + POST_FIX_SCENARIO_SUPER);
		query.setParameter(REB_SCENARIO_ID, scenarioId);
		query.setParameter(PERSON_ID, person.getId());
		if (!roleIds.isEmpty()) {
			query.setParameterList(ROLES, roleIds);
		}
		List<RebScenarioPermission> permissions = query.list();
		return permissions != null && permissions.size() > 0;
	}

	/**
	 * Returns the raw matching rows; unlike findPermissionByRebScenarioId it does not fill names
	 * or sort.
	 */
	public List<RebScenarioPermission> findPermissionForUserAndScenario(
			GwtFriendlyUuid scenarioId, Person person) {
		List<Long> roleIds = getRoleIds(person);
		Query query = getSession().createQuery(QUERY_BY_REBSCENARIO_ID + (roleIds.isEmpty()
				? POST_FIX_REBSCENARIO_PERSON_BY_ID : POST_FIX_REBSCENARIO_PERSON_BY_ID_OR_ROLE_ID));
		query.setParameter(REB_SCENARIO_ID, scenarioId);
		query.setParameter(PERSON_ID, person.getId());
		if (!roleIds.isEmpty()) {
			query.setParameterList(ROLES, roleIds);
		}
		return query.list();
	}

	/**
	 * Builds a person row with no role id, and the same name and description format used by
	 * copyPersonNameAndDescriptions, so it matches what loading would produce.
	 */
	public void addRebScenarioForPerson(GwtFriendlyUuid rebScenarioId, Person person) {
		RebScenarioPermission rebScenarioPermission = 
				new RebScenarioPermission(rebScenarioId, null, person.getId(), person.getFullName(), String.format("%s (%s)", person.getFullName(), person.getTargetName()), true);
		getHibernateTemplate().saveOrUpdate(rebScenarioPermission);
		
	}

	/**
	 * Declared after its first use, which is allowed because it is a static constant; the "rsp"
	 * alias keeps the shared postfixes valid here.
	 */
	private static final String QUERY_BY_MESSAGE_PANEL_ID =
			"from RebScenarioPermission rsp, RebScenario rs, MessagePanel mp where rsp." + REB_SCENARIO_ID + " = rs.id " +
			"AND mp.id = rs.messagePanelId " +
			"AND rs." +
			MESSAGE_PANEL_ID +
			" = :" + MESSAGE_PANEL_ID;
	
	/**
	 * Appended last in hasScenarioSuperPermission, after the person or role filter has closed its
	 * parentheses.
	 */
	private static final String POST_FIX_SCENARIO_SUPER =
			" and rsp.isScenarioSuper = 'Y'";
}
