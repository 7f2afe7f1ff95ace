package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * A permission on a message panel (form) to a role or a person. One of the ids is set and the others
 * are null; name and description are filled from the role or person when the permissions are
 * loaded.
 */
public class FormPermission extends AbstractModelWithUuid
{
    private static final long serialVersionUID = 3865124081742958441L;

    private long panelId;
    private Long roleId;
    private Long personId;
    private boolean scenarioAdmin;
    private String name;
    private String description;
    private boolean personActive = true;

    public FormPermission()
    {
        // GWT Serialization
    }

    public FormPermission(long panelId, String name, String description)
    {
        this.panelId = panelId;
        this.name = name;
        this.description = description;
    }

    public long getPanelId()
    {
        return panelId;
    }

    public void setPanelId(long panelId)
    {
        this.panelId = panelId;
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

    /**
     * Whether the role or person may also administer the scenarios of the panel.
     */
    public boolean isScenarioAdmin()
    {
        return scenarioAdmin;
    }

    public void setScenarioAdmin(boolean scenarioAdmin)
    {
        this.scenarioAdmin = scenarioAdmin;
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
        return "FormPermission{panelId=" + panelId + ", roleId=" + roleId + ", personId=" + personId
            + ", name=" + name + "}";
    }
}
