package com.quabelor.reb.client.reporting.eventsreportfilter;

import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.GwtFriendlyUuid;

/**
 * A permission on an events report filter to a role or a person. One of the ids is set and the others
 * are null; name and description are filled from the role or person when the permissions are
 * loaded.
 */
public class EventsReportFilterPermission extends AbstractModelWithUuid
{
    private static final long serialVersionUID = 6674082313906318830L;

    private GwtFriendlyUuid filterId;
    private Long roleId;
    private Long personId;
    private String name;
    private String description;
    private boolean personActive = true;

    public EventsReportFilterPermission()
    {
        // GWT Serialization
    }

    public EventsReportFilterPermission(GwtFriendlyUuid filterId, String name, String description)
    {
        this.filterId = filterId;
        this.name = name;
        this.description = description;
    }

    public GwtFriendlyUuid getFilterId()
    {
        return filterId;
    }

    public void setFilterId(GwtFriendlyUuid filterId)
    {
        this.filterId = filterId;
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
        return "EventsReportFilterPermission{filterId=" + filterId + ", roleId=" + roleId + ", personId=" + personId
            + ", name=" + name + "}";
    }
}
