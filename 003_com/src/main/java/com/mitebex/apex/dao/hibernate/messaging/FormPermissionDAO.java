package com.mitebex.apex.dao.hibernate.messaging;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.Person;
import com.quabelor.reb.client.panel.FormPermission;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Allows you to access persisted user data based on the given Message Panel ID.
 */
public class FormPermissionDAO extends HibernateDaoSupport {

	/**
	 * The panel id is bound as a named parameter, so only permissions stored for that one Message
	 * Panel are loaded.
	 */
	private static final String QUERY_FORM_PERMS_BY_PANEL_ID = "from FormPermission formPermission where formPermission.panelId = :panelId";
	/**
	 * The %s receives a comma-separated list of Person ids built from the permissions, for example
	 * "4, 9, 12".
	 */
	private static final String QUERY_PERSONS_BY_ID = "from com.mitebex.apex.model.Person p where p.id in (%s)";
	/**
	 * The %s receives a comma-separated list of role ids, in the same form as the person query.
	 */
	private static final String QUERY_ROLES_BY_ID = "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl r where r.id in (%s)";
	private static final String DELETE_FORM_PERMS_FOR_PANEL = "delete from FormPermission formPermission where formPermission.panelId = :panelId ";

	/**
	 * Looks up a list of FormPermission entities by a Message Panel instance ID.
	 *
	 * @param panelId
	 *            The Message Panel ID to query for form permissions.
	 * @return The list of FormPermission objects representing the set of
	 *         Persons and Roles that can perform actions on a specific Message
	 *         Panel instance.
	 */
	public List<FormPermission> findFormPermissionsByPanelId(long panelId) {
		Query query = this.getSession().createQuery(QUERY_FORM_PERMS_BY_PANEL_ID);
		query.setParameter("panelId", Long.valueOf(panelId));
		List<FormPermission> permissions = query.list();

		// query the persons and roles based on the persisted list of
		// FormPermissions.
		// Then copy the name and description attributes of the queried Persons
		// and Roles
		// onto the already persisted list of FormPermissions
		String personQuery = this.getPersonQuery(permissions);
		// The builder returns null when no permission refers to a person, so no query with an
		// empty "in ()" list is issued.
		if (personQuery != null) {
			List<Person> persons = this.getSession().createQuery(personQuery).list();
			this.copyPersonNameAndDescriptions(permissions, persons);
		}

		String roleQuery = this.getRolesQuery(permissions);
		if (roleQuery != null) {
			List<AdministrativeGroup> roles = this.getSession().createQuery(roleQuery).list();
			this.copyRoleNamesAndDescriptions(permissions, roles);
		}

		// Sorting must follow the two copy steps, because the names it compares are only filled in
		// by those lookups.
		Collections.sort(permissions, new Comparator<FormPermission>() {

			@Override
			public int compare(FormPermission left, FormPermission right) {
				int result = 0;
				// Permissions without a name sort before named ones, and two unnamed ones compare
				// equal. For example, null, "Admins", "Bob" stay in that order.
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
	 * Builds the HQL to query Persons whose IDs have been persisted already in
	 * a FormPermission record.
	 *
	 * @param permissions
	 *            Persisted FormPermission objects used to build a
	 *            comma-delimited list of Person IDs.
	 * @return The HQL to fetch Person objects based on their ID.
	 */
	private String getPersonQuery(List<FormPermission> permissions) {
		StringBuffer sb = new StringBuffer();
		boolean hasIds = false;
		for (FormPermission p : permissions) {
			if (p.isPerson()) {
				// The separator goes only before the second and later ids, so the list has no
				// leading comma.
				if (hasIds) {
					sb.append(", ");
				}
				sb.append(p.getPersonId());
				hasIds = true;
			}
		}
		// Null signals that there were no person permissions and the caller should skip the query.
		return hasIds ? String.format(QUERY_PERSONS_BY_ID, sb.toString()) : null;
	}

	/**
	 * Updates already persisted values of a FormPermission based on the Name
	 * and Description of a Person that is related to an underlying
	 * FormPermission.
	 *
	 * @param permissions
	 *            Persisted FormPermission objects that will have updated name
	 *            and description values.
	 * @param persons
	 *            Persons that are used to match against underlying
	 *            FormPermission objects. The Name and Description of a Person
	 *            are assigned to a FormPermission object.
	 */
	private void copyPersonNameAndDescriptions(List<FormPermission> permissions, List<Person> persons) {
		for (Person person : persons) {
			for (FormPermission permission : permissions) {
				// The person permission's Long id is unboxed here, so it must not be null.
				if (permission.isPerson() && person.getId() == permission.getPersonId().longValue()) {
					permission.setName(person.getFullName());
					// The description takes the form "full name (target name)".
					permission.setDescription(String.format("%s (%s)", person.getFullName(), person.getTargetName()));
					// Only the first permission in the list with this person id receives the name.
					// Later duplicates keep whatever they had.
					break;
				}
			}
		}
	}

	/**
	 * Builds the HQL to query Roles whose IDs have been persisted already in a
	 * FormPermission record.
	 *
	 * @param permissions
	 *            Persisted FormPermission objects used to build a
	 *            comma-delimited list of Role IDs.
	 * @return The HQL to fetch Role objects based on their ID.
	 */
	private String getRolesQuery(List<FormPermission> permissions) {
		StringBuffer sb = new StringBuffer();
		boolean hasIds = false;
		for (FormPermission p : permissions) {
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
	 * Updates already persisted values of a FormPermission based on the Role
	 * Name of a Role that is related to an underlying FormPermission.
	 *
	 * @param permissions
	 *            Persisted FormPermission objects that will have updated name
	 *            and description values.
	 * @param roles
	 *            Roles that are used to match against underlying
	 *            FormPermission objects. The Name of a Role is assigned as the
	 *            name and description of a FormPermission object.
	 */
	private void copyRoleNamesAndDescriptions(List<FormPermission> permissions, List<AdministrativeGroup> roles) {
		for (AdministrativeGroup role : roles) {
			for (FormPermission permission : permissions) {
				// The role permission's Long id is unboxed here, so it must not be null.
				if (permission.isRole() && role.getId() == permission.getRoleId().longValue()) {
					permission.setName(role.getName());
					// Roles have no separate description, so the role name is used for both
					// fields.
					permission.setDescription(role.getName());
					break;
				}
			}
		}
	}

	/**
	 * Persist and update the given list of FormPermissions with the newest set
	 * of values and remove any old values.
	 *
	 * @param panelId
	 *            The Message Panel ID associated with the FormPermissions that
	 *            will be persisted.
	 * @param formPermissions
	 *            The new set of FormPermissions to be persisted and used to
	 *            overwrite any old ones.
	 */
	public void saveFormPermissions(long panelId, List<FormPermission> formPermissions) {
		// all old existing FormPermissions will get removed
		// based on the Message Panel ID parameter
		this.deleteFormPermissions(panelId);

		// all of the given new FormPermissions will get persisted
		// even the old ones that already exist
		for (FormPermission permission : formPermissions) {
			// This runs after the bulk delete, so the panel ends up with exactly the given
			// permissions. A permission loaded in this session is evicted first, so saveOrUpdate
			// looks its row up again, finds it deleted and inserts it.
			this.getSession().evict(permission);
			this.getSession().saveOrUpdate(permission);
		}
	}

	/**
	 * Delete the FormPermissions that are associated with this Message Panel.
	 *
	 * @param panelId
	 *            The ID of the Message Panel whose FormPermissions will be
	 *            deleted.
	 */
	public void deleteFormPermissions(long panelId) {
		// This is a bulk HQL delete that goes straight to the database, and the affected row count
		// is ignored.
		Query query = this.getSession().createQuery(DELETE_FORM_PERMS_FOR_PANEL);
		query.setParameter("panelId", Long.valueOf(panelId));
		query.executeUpdate();
	}
}
