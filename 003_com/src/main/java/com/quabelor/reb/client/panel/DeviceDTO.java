/*
 * Carries a device's id and name to the panel screens; both are set through setters.
 */
package com.quabelor.reb.client.panel;

import java.io.Serializable;

/**
 * A device of a person as offered in the panel screens (for example to record or preview voice):
 * its id and its name.
 */
public class DeviceDTO implements Serializable
{
    private static final long serialVersionUID = -1092305146395011127L;

    /**
     * A primitive long, so an id that was never set reads as 0 rather than null.
     */
    private long id;
    private String name;

    public DeviceDTO()
    {
        // GWT Serialization
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
