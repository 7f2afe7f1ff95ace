/*
 * Ties a role-or-person permission to one events report filter through the filter's id. The role
 * or person side comes from the parent class; this class adds only the filter id, which can be set
 * after the no-argument constructor.
 */
package com.quabelor.reb.client.reporting.eventsreportfilter;

import com.quabelor.reb.client.common.AbstractRoleOrPersonPermission;
import com.quabelor.reb.helper.GwtFriendlyUuid;

/**
 * A permission on an events report filter to a role or a person.
 */
public class EventsReportFilterPermission extends AbstractRoleOrPersonPermission
{
    private static final long serialVersionUID = 6674082313906318830L;

    private GwtFriendlyUuid filterId;

    public EventsReportFilterPermission()
    {
        // GWT Serialization
    }

    public GwtFriendlyUuid getFilterId()
    {
        return filterId;
    }

    public void setFilterId(GwtFriendlyUuid filterId)
    {
        this.filterId = filterId;
    }
}
