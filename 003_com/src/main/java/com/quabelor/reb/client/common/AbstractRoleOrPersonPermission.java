/*
 * A base class for permissions that name a role or a person by nullable ids. Subclasses add what
 * the permission applies to. The isRole and isPerson checks look only at whether each id is null;
 * they do not compare the two.
 */
package com.quabelor.reb.client.common;

import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * A permission on something to a role or a person. One of the two ids is set and the other is
 * null; name and description are filled from the role or person when the permissions are loaded,
 * and for a person whether the person is active.
 */
public abstract class AbstractRoleOrPersonPermission extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -7004591128457436905L;

    private Long roleId;
    private Long personId;
    private String name;
    private String description;
    /**
     * Defaults to true, so a role permission, or one not yet filled in, reads as active.
     */
    private boolean personActive = true;

    protected AbstractRoleOrPersonPermission()
    {
        // GWT Serialization
    }

    /**
     * Sets only the display fields; both ids stay null until set.
     */
    protected AbstractRoleOrPersonPermission(String name, String description)
    {
        this.name = name;
        this.description = description;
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
        // getSimpleName gives the subclass name; for example, a role permission prints
        // ApplicationPermission{roleId=3, personId=null, name=Admins}.
        return getClass().getSimpleName() + "{roleId=" + roleId + ", personId=" + personId + ", name=" + name + "}";
    }
}
