package com.quabelor.reb.client.application;

import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * A permission on an application to a role or a person or a group. One of the ids is set and the others
 * are null; name and description are filled from the role or person when the permissions are
 * loaded.
 */
public class ApplicationPermission extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -5893364013125683226L;

    private long applicationId;
    private Long roleId;
    private Long personId;
    private Long groupId;
    private String name;
    private String description;
    private boolean personActive = true;

    public ApplicationPermission()
    {
        // GWT Serialization
    }

    public ApplicationPermission(long applicationId, String name, String description)
    {
        this.applicationId = applicationId;
        this.name = name;
        this.description = description;
    }

    public long getApplicationId()
    {
        return applicationId;
    }

    public void setApplicationId(long applicationId)
    {
        this.applicationId = applicationId;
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

    public Long getGroupId()
    {
        return groupId;
    }

    public void setGroupId(Long groupId)
    {
        this.groupId = groupId;
    }

    public boolean isGroup()
    {
        return groupId != null;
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
        return "ApplicationPermission{applicationId=" + applicationId + ", roleId=" + roleId + ", personId=" + personId + ", groupId=" + groupId
            + ", name=" + name + "}";
    }
}
