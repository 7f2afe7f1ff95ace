/*
 * A bean for one application. Its id comes from AbstractModelWithId, and the organization, name,
 * description, order and active flag come from its own fields. Fields are changed only through the
 * setters, and no values are checked.
 */
package com.quabelor.reb.client.application;

import com.quabelor.reb.helper.AbstractModelWithId;

/**
 * An application of an organization: a named, ordered group of message panels that can be
 * switched on and off.
 */
public class Application extends AbstractModelWithId
{
    private static final long serialVersionUID = -4669716738281212567L;

    private long orgId;
    private String name;
    private String description;
    private short order;
    /**
     * Defaults to true, so a newly made application is active until setActive(false) is called.
     */
    private boolean isActive = true;

    public Application()
    {
        // GWT Serialization
    }

    public long getOrgId()
    {
        return orgId;
    }

    public void setOrgId(long orgId)
    {
        this.orgId = orgId;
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

    public short getOrder()
    {
        return order;
    }

    public void setOrder(short order)
    {
        this.order = order;
    }

    /**
     * The getter and setter are named isActive and setActive, so the bean property is called
     * "active" even though the field is isActive.
     */
    public boolean isActive()
    {
        return isActive;
    }

    public void setActive(boolean isActive)
    {
        this.isActive = isActive;
    }
}
