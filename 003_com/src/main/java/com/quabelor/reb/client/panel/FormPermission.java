/*
 * Adds to a role or person permission the panel it applies to and a flag for scenario
 * administration; the name and description go to the superclass.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.client.common.AbstractRoleOrPersonPermission;

/**
 * A permission on a message panel (form) to a role or a person.
 */
public class FormPermission extends AbstractRoleOrPersonPermission
{
    private static final long serialVersionUID = 3865124081742958441L;

    private long panelId;
    /**
     * False unless it is set, so a new permission grants no scenario administration.
     */
    private boolean scenarioAdmin;

    public FormPermission()
    {
        // GWT Serialization
    }

    /**
     * Leaves scenarioAdmin false; call setScenarioAdmin(true) to grant it.
     */
    public FormPermission(long panelId, String name, String description)
    {
        super(name, description);
        this.panelId = panelId;
    }

    public long getPanelId()
    {
        return panelId;
    }

    public void setPanelId(long panelId)
    {
        this.panelId = panelId;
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
}
