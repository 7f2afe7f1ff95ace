/*
 * Adds the application it applies to, and an optional group, to the role and person ids inherited
 * from AbstractRoleOrPersonPermission.
 */
package com.quabelor.reb.client.application;

import com.quabelor.reb.client.common.AbstractRoleOrPersonPermission;

/**
 * A permission on an application to a role or a person or a group (then the group id is set).
 */
public class ApplicationPermission extends AbstractRoleOrPersonPermission
{
    private static final long serialVersionUID = -5893364013125683226L;

    private long applicationId;
    /**
     * Boxed so that null can mean no group; isGroup relies on this.
     */
    private Long groupId;

    public ApplicationPermission()
    {
        // GWT Serialization
    }

    /**
     * A primitive, so it reads 0 until it is set.
     */
    public long getApplicationId()
    {
        return applicationId;
    }

    public void setApplicationId(long applicationId)
    {
        this.applicationId = applicationId;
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
}
