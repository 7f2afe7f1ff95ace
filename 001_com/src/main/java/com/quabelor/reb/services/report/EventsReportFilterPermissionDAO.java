/*
 * Stores and loads the sharing permissions of events report filters, where each permission grants
 * a filter to one person or one administrative role. findPermissionByFilterId loads a filter's
 * permissions and fills in display names and descriptions from the matching Person and role rows.
 * It drops those left without a name and sorts the rest by name. saveFilterPermissions compares
 * that loaded list with the wanted set: entries no longer wanted are deleted, kept ones merged and
 * new ones saved. Each delete or add also rewrites the filter's isPublic flag through a bulk
 * update.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.quabelor.reb.client.reporting.eventsreportfilter.EventsReportFilterPermission;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;

public class EventsReportFilterPermissionDAO extends GenericDAOImpl {

	private static final String FILTER_ID = "filterId";
	private static final String QUERY_BY_FILTER_ID="from EventsReportFilterPermission erp  where erp.filterId = :filterId";
	/**
	 * The %s receives a comma-separated list of numeric ids built by getPersonQuery, and
	 * QUERY_ROLES_BY_ID likewise by getRolesQuery.
	 */
	private static final String QUERY_PERSONS_BY_ID="from com.mitebex.apex.model.Person p where p.id in (%s)";
	private static final String QUERY_ROLES_BY_ID="from com.mitebex.apex.access.DefaultAdministrativeGroupImpl r where r.id in (%s)";
	private static final String QUERY_UPDATE_FILTER_PUBLIC_FLAG = "update EventsReportFilter filter set filter.isPublic = :isPublic where filter.id = :filterId";
	
	public void saveFilterPermissions(GwtFriendlyUuid filterId,
			Set<EventsReportFilterPermission> filterPermissions) {
		
		// The baseline is the cleaned list from findPermissionByFilterId, so a permission dropped
		// there for lacking a name is never deleted by the loop below. Set membership relies on
		// EventsReportFilterPermission.equals.
		List<EventsReportFilterPermission> original = findPermissionByFilterId(filterId);
		
		for ( EventsReportFilterPermission filterPermission : original ) {
			if (!filterPermissions.contains(filterPermission)) {
			    // Removals run before additions, so a call that both drops and adds permissions
			    // for one filter ends with isPublic true.
			    Query hql = getSession().createQuery(QUERY_UPDATE_FILTER_PUBLIC_FLAG);
			    hql.setParameter(FILTER_ID, filterPermission.getFilterId());
			    hql.setParameter("isPublic", false);
			    hql.executeUpdate();
				getSession().delete(filterPermission);
			}
		}
		
		for (EventsReportFilterPermission filterPermission : filterPermissions) {
		    if (original.contains(filterPermission)) {
		        getSession().merge(filterPermission);
		    } else {
		        // Only permissions absent from the stored list reach this branch, and each one
		        // sets the filter's isPublic flag to true.
		        getSession().saveOrUpdate(filterPermission);
		        Query hql = getSession().createQuery(QUERY_UPDATE_FILTER_PUBLIC_FLAG);
                hql.setParameter(FILTER_ID, filterPermission.getFilterId());
                hql.setParameter("isPublic", true);
                hql.executeUpdate();
		    }
			
		}

	}

	// method to re-use for find by filterId or return empty list
	public List<EventsReportFilterPermission> findPermissionByFilterId(GwtFriendlyUuid filterId) {

		Query query = getSession().createQuery(QUERY_BY_FILTER_ID);
		query.setParameter(FILTER_ID, filterId);
		final List<EventsReportFilterPermission> permissions = HibernateCastUtil
				.list(query);

		// This is null when no permission names a person, which skips the lookup; person ids 4 and
		// 9 give "... p.id in (4, 9)".
		final String personQuery = getPersonQuery(permissions);
		if (personQuery != null) {
			List<Person> persons = HibernateCastUtil.list(getSession().createQuery(personQuery));
			copyPersonNameAndDescriptions(permissions, persons);
		}

		final String roleQuery = getRolesQuery(permissions);
		if (roleQuery != null) {
			List<AdministrativeGroup> roles = HibernateCastUtil.list(getSession().createQuery(roleQuery));
			copyRoleNamesAndDescriptions(permissions, roles);
		}

		// Removes each permission whose name is still null after both copy steps.
		removeInvalidPermissions(permissions);
		
		// Comparator.comparing throws on a null key, so the null-name removal above must run
		// first.
		Collections.sort(permissions, Comparator.comparing(EventsReportFilterPermission::getName));
		return permissions;
	}

	static void removeInvalidPermissions(List<EventsReportFilterPermission> permissions) {
		Iterator<EventsReportFilterPermission> permsIterator = permissions.iterator();
		while (permsIterator.hasNext()) {
			EventsReportFilterPermission permission = permsIterator.next();
			if (permission.getName() == null) {
				permsIterator.remove();
			}
		}
	}

	private String getPersonQuery(List<EventsReportFilterPermission> permissions) {
		StringBuilder sb = new StringBuilder();
		boolean hasIds = false;

		for (EventsReportFilterPermission p : permissions) {
			if (p.isPerson()) {
				// The separator goes before every id except the first, so the list has no trailing
				// comma.
				if (hasIds) {
					sb.append(", ");
				}
				sb.append(p.getPersonId());
				hasIds = true;
			}
		}

		return hasIds ? String.format(QUERY_PERSONS_BY_ID, sb.toString())
				: null;
	}

	private String getRolesQuery(List<EventsReportFilterPermission> permissions) {
		StringBuilder sb = new StringBuilder();
		boolean hasIds = false;

		for (EventsReportFilterPermission p : permissions) {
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
	 * Only the first role permission with a matching id is filled for each role, because the inner
	 * loop breaks. The role's name is used as both its name and its description.
	 */
	private void copyRoleNamesAndDescriptions(
			List<EventsReportFilterPermission> permissions,
			List<AdministrativeGroup> roles) {

		for ( AdministrativeGroup role : roles) {

			for (EventsReportFilterPermission permission : permissions) {

				if (permission.isRole()
						&& (role.getId() == permission.getRoleId())) {

					permission.setName(role.getName());
					permission.setDescription(role.getName());
					break;
				}
			}

		}
	}

	private void copyPersonNameAndDescriptions(
			List<EventsReportFilterPermission> permissions,
			List<Person> persons) {

		for ( Person person : persons) {

			for (EventsReportFilterPermission permission : permissions) {

				if (permission.isPerson()
						&& (person.getId() == permission.getPersonId())) {

					permission.setName(person.getFullName());
					// A person's description reads as "full name (target name)".
					permission.setDescription(String.format("%s (%s)",
							person.getFullName(), person.getTargetName()));
					// The permission is flagged active only when the person's status equals
					// Status.ACTIVE.
					permission.setPersonActive(person.getStatus()
							.equals(Status.ACTIVE));
					break;
				}
			}

		}
	}
	
}
