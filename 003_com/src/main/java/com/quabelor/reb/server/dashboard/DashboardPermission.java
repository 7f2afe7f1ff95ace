/*
 * Adds only the target dashboard's uuid to the role-or-person permission base. It refers to the
 * dashboard by GwtFriendlyUuid instead of holding the Dashboard object, so the permission carries
 * no dashboard data itself.
 */
package com.quabelor.reb.server.dashboard;

import com.quabelor.reb.client.common.AbstractRoleOrPersonPermission;
import com.quabelor.reb.helper.GwtFriendlyUuid;

/**
 * A permission on a dashboard to a role or a person.
 */
public class DashboardPermission extends AbstractRoleOrPersonPermission
{
    private static final long serialVersionUID = -1420688745106357327L;

    private GwtFriendlyUuid dashboardId;

    public DashboardPermission()
    {
        // GWT Serialization
    }

    public GwtFriendlyUuid getDashboardId()
    {
        return dashboardId;
    }

    public void setDashboardId(GwtFriendlyUuid dashboardId)
    {
        this.dashboardId = dashboardId;
    }
}
