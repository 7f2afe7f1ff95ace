/*
 * Reads and writes a panel's form permissions through a FormPermissionDAO and uses them to decide
 * whether a person may view a message panel or act as its scenario admin. Both checks load the
 * panel's permission list, scan it in order and return true at the first entry that matches the
 * person. A person entry matches by person id, and a role entry matches if any of the person's
 * administrative group ids equals its role id. An empty list yields false.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.hibernate.messaging.FormPermissionDAO;
import com.mitebex.apex.model.Person;
import com.quabelor.reb.client.panel.FormPermission;

import java.util.List;

public class FormPermissionServiceImpl implements FormPermissionService
{
    /**
     * Used directly rather than through a getter, so it must be set before any other method runs.
     */
    private FormPermissionDAO formPermissionDAO;

    public List<FormPermission> findFormPermissionsByPanelId( long panelId )
    {
        return formPermissionDAO.findFormPermissionsByPanelId( panelId );
    }

    public void saveFormPermissions( long panelId, List<FormPermission> formPermissions )
    {
        formPermissionDAO.saveFormPermissions( panelId, formPermissions );
    }

    public void setFormPermissionDAO( FormPermissionDAO formPermissionDAO )
    {
        this.formPermissionDAO = formPermissionDAO;
    }

    /**
     * Does not look at isScenarioAdmin, so an entry that grants scenario admin also grants
     * viewing. Example: for entries [role 5, person 9] and a person in groups 3 and 5, the method
     * returns true at the first entry and never checks the second.
     */
    public boolean hasViewMessagePanelPermissions( Person person, long messagePanelId )
    {
        // check FormPermission to see if we have given permission to view it.
        List<FormPermission> permissions = findFormPermissionsByPanelId( messagePanelId );
        for ( FormPermission permission : permissions )
        {
            if ( permission.isRole() )
            {
                // TODO: this can be optimized
                for( AdministrativeGroup group : person.getAdministrativeGroups() )
                {
                    if ( permission.getRoleId().equals( group.getId() ) )
                        return true;
                }
            }
            else
            {
                if ( permission.getPersonId().equals( person.getId() ) )
                    return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasViewMessagePanelPermissions, but a matching entry counts only if it is also
     * marked scenario admin. A match without that flag lets the scan continue to later groups and
     * entries.
     */
    public boolean hasScenarioAdminPermission( Person person, long messagePanelId )
    {
        // check FormPermission to see if we have given scenario admin permission.
        List<FormPermission> permissions = findFormPermissionsByPanelId( messagePanelId );
        for ( FormPermission permission : permissions )
        {
            if ( permission.isRole() )
            {
                // TODO: this can be optimized
                for( AdministrativeGroup group : person.getAdministrativeGroups() )
                {
                    if ( permission.getRoleId().equals( group.getId() ) && permission.isScenarioAdmin() )
                        return true;
                }
            }
            else
            {
                if ( permission.getPersonId().equals( person.getId() ) && permission.isScenarioAdmin() )
                    return true;
            }
        }
        return false;
    }
}
