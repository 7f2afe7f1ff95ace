package com.quabelor.reb.server.dashboard;

import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.GwtFriendlyUuid;

/**
 * A permission on a dashboard to a role or a person. One of the ids is set and the others
 * are null; name and description are filled from the role or person when the permissions are
 * loaded.
 */
public class DashboardPermission extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -1420688745106357327L;

    private GwtFriendlyUuid dashboardId;
    private Long roleId;
    private Long personId;
    private String name;
    private String description;
    private boolean personActive = true;

    public DashboardPermission()
    {
        // GWT Serialization
    }

    public DashboardPermission(GwtFriendlyUuid dashboardId, String name, String description)
    {
        this.dashboardId = dashboardId;
        this.name = name;
        this.description = description;
    }

    public GwtFriendlyUuid getDashboardId()
    {
        return dashboardId;
    }

    public void setDashboardId(GwtFriendlyUuid dashboardId)
    {
        this.dashboardId = dashboardId;
    }

    public Long getRoleId()
    {
        return roleId;
    }

    public void setRoleId(Long roleId)
    {
        this.roleId = roleId;
    }

    public Long getPersonId()
    {
        return personId;
    }

    public void setPersonId(Long personId)
    {
        this.personId = personId;
    }

    public boolean isRole()
    {
        return roleId != null;
    }

    public boolean isPerson()
    {
        return personId != null;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * For a person permission, whether the person is active.
     */
    public boolean isPersonActive()
    {
        return personActive;
    }

    public void setPersonActive(boolean personActive)
    {
        this.personActive = personActive;
    }

    @Override
    public String toString()
    {
        return "DashboardPermission{dashboardId=" + dashboardId + ", roleId=" + roleId + ", personId=" + personId
            + ", name=" + name + "}";
    }
}
