/*
 * Loads and stores the person, role and group grants kept as ApplicationPermission rows for each
 * application, and decides whether a person may use an application. Loading runs in stages: it
 * fetches the permission rows, builds one IN query per kind of grantee from the collected ids, and
 * copies names and descriptions from the matched records onto the permissions. Permissions still
 * without a name are then dropped, and the rest are sorted by name. The access check tries the
 * person's own grant, then the person's administrative groups as roles, then group memberships
 * from personDAO, and stops at the first hit. personDAO must be set before that check reaches the
 * group step.
 */
package com.quabelor.reb.services.application;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.quabelor.reb.client.application.ApplicationPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Query;

/**
 * Used to retrieve users, roles and groups authorized for the application. The
 * ids of the users, roles and groups are stored with the application
 * permissions. The details (names and descriptions) need to be retrieved from
 * other tables.
 */
public class ApplicationPermissionDAO extends GenericDAOImpl {

  private static final String QUERY_APPLICATION_PERMS_BY_APPLICATION_ID =
      "from ApplicationPermission applicationPermission where applicationPermission.applicationId = :applicationId";

  /**
   * The %s is filled with comma-separated ids by the matching get*Query method, so ids are spliced
   * into the text rather than bound as parameters.
   */
  private static final String QUERY_PERSONS_BY_ID = "from com.mitebex.apex.model.Person p where p.id in (%s)";

  private static final String QUERY_ROLES_BY_ID = "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl r where r.id in (%s)";

  private static final String QUERY_GROUPS_BY_ID = "from com.mitebex.apex.model.time.GroupImpl g where g.id in (%s)";

  private static final String DELETE_APPLICATION_PERMS_BY_APPLICATION_ID =
      "delete from ApplicationPermission applicationPermission where applicationPermission.applicationId = :applicationId ";

  private static final String GET_PERMITTED_APPLICATION_IDS_FOR_PERSON =
      "select applicationId from ApplicationPermission where personId = :personId";

  private static final String GET_PERMITTED_APPLICATION_IDS_FOR_ROLES =
      "select applicationId from ApplicationPermission where roleId in (:roles)";

  private static final String GET_PERMITTED_APPLICATION_IDS_FOR_GROUPS =
      "select applicationId from ApplicationPermission where groupId in (:groups)";

  /**
   * Set through setPersonDAO, and used only to resolve group memberships during the access check.
   */
  private PersonDAO personDAO;

  public void setPersonDAO(PersonDAO personDAO) {
    this.personDAO = personDAO;
  }

  public List<ApplicationPermission> findApplicationPermissionsByApplicationId(long applicationId) {
    Query query = getSession().createQuery(QUERY_APPLICATION_PERMS_BY_APPLICATION_ID);
    query.setParameter("applicationId", applicationId);

    List<ApplicationPermission> permissions = HibernateCastUtil.list(query);

    // Retrieve user names
    String personQuery = getPersonQuery(permissions);
    // A null query means no permission of this kind exists, which avoids issuing an IN clause with
    // an empty list.
    if (personQuery != null) {
      List<Person> persons = HibernateCastUtil.list(getSession().createQuery(personQuery));
      copyPersonNameAndDescriptions(permissions, persons);
    }

    // Retrieve roles
    String roleQuery = getRolesQuery(permissions);
    if (roleQuery != null) {
      List<AdministrativeGroup> roles = HibernateCastUtil.list(getSession().createQuery(roleQuery));
      copyRoleNamesAndDescriptions(permissions, roles);
    }

    // Retrieve group names
    String groupQuery = getGroupQuery(permissions);
    if (groupQuery != null) {
      List<Group> groups = HibernateCastUtil.list(getSession().createQuery(groupQuery));
      copyGroupNameAndDescriptions(permissions, groups);
    }

    // Drop permissions whose person, role or group was not found
    removeInvalidPermissions(permissions);

    Collections.sort(permissions, Comparator.comparing(ApplicationPermission::getName));

    return permissions;
  }

  /**
   * A null name means none of the copy methods found a matching person, role or group. Removing
   * through the iterator avoids a ConcurrentModificationException.
   */
  static void removeInvalidPermissions(List<ApplicationPermission> permissions) {
    Iterator<ApplicationPermission> permsIterator = permissions.iterator();
    while (permsIterator.hasNext()) {
      if (permsIterator.next().getName() == null) {
        permsIterator.remove();
      }
    }
  }

  /**
   * For person grants with ids 3 and 8, this builds "... where p.id in (3, 8)". hasIds controls
   * the separator and whether null is returned.
   */
  private String getPersonQuery(List<ApplicationPermission> permissions) {
    StringBuilder sb = new StringBuilder();
    boolean hasIds = false;
    for (ApplicationPermission p : permissions) {
      if (p.isPerson()) {
        if (hasIds)
          sb.append(", ");
        sb.append(p.getPersonId());
        hasIds = true;
      }
    }

    return hasIds ? String.format(QUERY_PERSONS_BY_ID, sb.toString()) : null;
  }

  /**
   * For each loaded person, only the first permission with that person id is filled in because of
   * the break. A second permission with the same id keeps a null name and is removed later.
   */
  private void copyPersonNameAndDescriptions(List<ApplicationPermission> permissions,
      List<Person> persons) {
    for (Person person : persons) {

      for (ApplicationPermission permission : permissions) {
        if (permission.isPerson() && person.getId() == permission.getPersonId()) {
          permission.setName(person.getFullName());
          permission.setDescription(
              String.format("%s (%s)", person.getFullName(), person.getTargetName()));
          // personActive is true only when the person's status equals Status.ACTIVE.
          permission.setPersonActive(person.getStatus().equals(Status.ACTIVE));
          break;
        }
      }
    }
  }

  private String getRolesQuery(List<ApplicationPermission> permissions) {
    StringBuilder sb = new StringBuilder();
    boolean hasIds = false;
    for (ApplicationPermission p : permissions) {
      if (p.isRole()) {
        if (hasIds)
          sb.append(", ");
        sb.append(p.getRoleId());
        hasIds = true;
      }
    }

    return hasIds ? String.format(QUERY_ROLES_BY_ID, sb.toString()) : null;
  }

  private void copyRoleNamesAndDescriptions(List<ApplicationPermission> permissions,
      List<AdministrativeGroup> roles) {
    for (AdministrativeGroup role : roles) {

      for (ApplicationPermission permission : permissions) {
        // The role name is used as both the display name and the description.
        if (permission.isRole() && role.getId() == permission.getRoleId()) {
          permission.setName(role.getName());
          permission.setDescription(role.getName());
          break;
        }
      }
    }
  }

  private String getGroupQuery(List<ApplicationPermission> permissions) {
    StringBuilder sb = new StringBuilder();
    boolean hasIds = false;
    for (ApplicationPermission p : permissions) {
      if (p.isGroup()) {
        if (hasIds)
          sb.append(", ");
        sb.append(p.getGroupId());
        hasIds = true;
      }
    }

    return hasIds ? String.format(QUERY_GROUPS_BY_ID, sb.toString()) : null;
  }

  private void copyGroupNameAndDescriptions(List<ApplicationPermission> permissions,
      List<Group> groups) {
    for (Group group : groups) {

      for (ApplicationPermission permission : permissions) {
        if (permission.isGroup() && group.getId() == permission.getGroupId()) {
          // The group's display name is used as both the name and the description.
          permission.setName(group.getDisplayName());
          permission.setDescription(group.getDisplayName());
          break;
        }
      }
    }
  }

  /**
   * All existing rows are deleted first, so grants missing from the list disappear, and an empty
   * list clears every permission of the application.
   */
  public void saveApplicationPermissions(long applicationId,
      List<ApplicationPermission> applicationPermissions) {
    deleteApplicationPermissions(applicationId);
    for (ApplicationPermission permission : applicationPermissions) {
      getSession().saveOrUpdate(permission);
    }
  }

  public void deleteApplicationPermissions(long applicationId) {
    Query query = getSession().createQuery(DELETE_APPLICATION_PERMS_BY_APPLICATION_ID);
    query.setParameter("applicationId", applicationId);
    query.executeUpdate();
  }

  public boolean isPanelPermittedForPerson(long applicationId, Person person, Organization org) {
    // check for individual permission first
    boolean permitted = !getSession().createQuery(GET_PERMITTED_APPLICATION_IDS_FOR_PERSON + " AND applicationId = :applicationId")
        .setParameter("personId", person.getId())
        .setParameter("applicationId", applicationId)
        .list().isEmpty();

    if (permitted) {
      return true;
    }

    // check if there is role permission
    List<Long> roleIds = getRoleIds(person);
    // The role query is skipped when the person has no administrative groups, so no empty IN list
    // is bound.
    if (CollectionUtils.isNotEmpty(roleIds)) {
      permitted = !getSession().createQuery(GET_PERMITTED_APPLICATION_IDS_FOR_ROLES + " AND applicationId = :applicationId")
          .setParameterList("roles", getRoleIds(person))
          .setParameter("applicationId", applicationId)
          .list().isEmpty();

      if (permitted) {
        return true;
      }
    }

    // next, check if there is group permission
    List<Long> groupIds = personDAO.getDirectAndNestedMemberGroupIds(person);

    // A person with no direct or nested group memberships and no earlier match is denied.
    if (CollectionUtils.isEmpty(groupIds)) {
      return false;
    }

    return !getSession().createQuery(GET_PERMITTED_APPLICATION_IDS_FOR_GROUPS + " AND applicationId = :applicationId")
        .setParameterList("groups", groupIds)
        .setParameter("applicationId", applicationId)
        .list().isEmpty();
  }

  /**
   * The person's administrative groups serve as roles, and only their ids are collected for the
   * role query.
   */
  private List<Long> getRoleIds(Person person) {
    List<Long> roleIds = new ArrayList<>();
    for (AdministrativeGroup group : person.getAdministrativeGroups()) {
      roleIds.add(group.getId());
    }

    return roleIds;
  }
}
