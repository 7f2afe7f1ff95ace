/*
 * Answers role and admin-group questions about one organization during user import by delegating
 * to the role, admin group, person and organization lookups. The company admin role name and the
 * sorted set of viewable group names are computed lazily and kept for the life of the instance,
 * and each person's assignable group names are kept per person id. Cached sets are returned as the
 * same objects, so callers share them.
 */
package com.mitebex.apex.services.userimport;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.RoleDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class ImportRoleDAOImpl implements ImportRoleDAO {

    private AdministrativeGroupDAO administrativeGroupDAO;
    private String cachedCompanyAdminRoleName;
    private Organization org;
    private OrganizationService organizationService;
    private PersonDAO personDAO;
    private RoleDAO roleDAO;

    /**
     * Null until the first getAdministrativeGroups call fills it.
     */
    Set<String> existingRoles;
    Map<Long, Set<String>> personsAssignableRoles;

    ImportRoleDAOImpl(Organization org, OrganizationService orgService, RoleDAO roleDAO,
                      AdministrativeGroupDAO administrativeGroupDAO, PersonDAO personDAO) {
        this.administrativeGroupDAO = administrativeGroupDAO;
        this.org = org;
        this.organizationService = orgService;
        this.personDAO = personDAO;
        this.roleDAO = roleDAO;
        this.personsAssignableRoles = new HashMap<Long, Set<String>>();
    }

    @Override
    public int getSuperAdminCount() {
        // The group is looked up by the fixed name "Super Admin" in this org and wrapped in a
        // one-element list for the person query.
        AdministrativeGroup group = this.administrativeGroupDAO.getAdminGroupByNameAndOrg("Super Admin", this.org);
        Collection<Person> persons = this.personDAO.findPersonsInAdminGroups(Arrays.asList(group));
        return persons.size();
    }

    @Override
    public int getCompanyAdminCount() {
        // Counts every person holding the org role named "COMPANY".
        OrgRole companyAdminRole = this.roleDAO.getOrgRoleWithName(this.org, "COMPANY");
        Collection<Person> companyAdmins = this.personDAO.findPersonsByRole(companyAdminRole);
        return companyAdmins.size();
    }

    @Override
    public String getCompanyAdminRoleName() {
        // The cache is set only when a group is found, so with no matching group the lookup
        // repeats on each call and null is returned.
        if (this.cachedCompanyAdminRoleName == null) {
            OrgRole companyAdminRole = this.roleDAO.getOrgRoleWithName(this.org, "COMPANY");
            Collection<AdministrativeGroup> adminGroups = this.administrativeGroupDAO.findAdministrativeGroupByOrgRole(companyAdminRole);
            // Takes whichever group the collection yields first and stops, so the result depends
            // on the collection's order.
            for (AdministrativeGroup group : adminGroups) {
                this.cachedCompanyAdminRoleName =  group.getName();
                break;
            }
        }

        return this.cachedCompanyAdminRoleName;
    }

    @Override
    public Set<String> getAdministrativeGroups() {
        // Built once; groups added to the org later are not seen by this instance.
        if (this.existingRoles == null) {
            this.existingRoles = new TreeSet<String>();

            Collection<AdministrativeGroup> roles = this.organizationService.getViewableAdministrativeGroupsInOrg(this.org);
            for (AdministrativeGroup role : roles) {
                this.existingRoles.add(role.getName());
            }
        }

        return this.existingRoles;
    }

    @Override
    public Set<String> getAdministrativeGroupsUserCanAssign(Person person) {
        // Groups are read from the person returned by attachPerson, while the cache key comes from
        // the argument's id.
        Person p = this.personDAO.attachPerson(person);

        // A null entry means not yet computed, so each id triggers at most one group query.
        if (this.personsAssignableRoles.get(person.getId()) == null) {
            Set<AdministrativeGroup> groupsUserBelongsTo = p.getAdministrativeGroups();
            Collection<AdministrativeGroup> groupsUserCanAssign = this.organizationService
                    .getFilteredAdministrativeGroupsInOrg(groupsUserBelongsTo, "Assign Role", this.org);

            Set<String> assignableRoles = new TreeSet<String>();
            for (AdministrativeGroup role : groupsUserCanAssign) {
                assignableRoles.add(role.getName());
            }
            this.personsAssignableRoles.put(person.getId(), assignableRoles);
        }

        return this.personsAssignableRoles.get(person.getId());
    }

}
