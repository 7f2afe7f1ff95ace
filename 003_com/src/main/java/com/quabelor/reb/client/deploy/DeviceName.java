/*
 * Holds one device name offered in a device filter. The constructor fixes its id, name and type,
 * and only the selected and visible flags can change afterwards, since the other fields have no
 * setters.
 */
package com.quabelor.reb.client.deploy;

import com.mitebex.apex.model.devices.DeviceType;

import java.io.Serializable;

/**
 * A device name of the organization offered in a device filter, with its type and whether it is
 * selected and shown.
 */
public class DeviceName implements Serializable
{
    private static final long serialVersionUID = -7759196946001717946L;

    private long id;
    private String name;
    private DeviceType type;
    private boolean selected;
    /**
     * Starts true, so a device name is shown until setVisible(false) is called; selected starts
     * false.
     */
    private boolean visible = true;

    public DeviceName()
    {
        // GWT Serialization
    }

    public DeviceName(long id, String name, DeviceType type)
    {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public DeviceType getType()
    {
        return type;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
