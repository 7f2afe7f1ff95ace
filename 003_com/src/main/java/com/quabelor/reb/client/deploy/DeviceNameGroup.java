/*
 * Holds a device filter group whose identity is its name alone. equals and hashCode use only the
 * name, so the selected and visible flags can change without moving the group inside a HashSet or
 * HashMap.
 */
package com.quabelor.reb.client.deploy;

import java.io.Serializable;

/**
 * A group of device names in a device filter (its name is a DeviceGroupType name), and whether
 * the group is selected and shown. Groups with the same name are equal.
 */
public class DeviceNameGroup implements Serializable
{
    private static final long serialVersionUID = 1617190616733458331L;

    private String name;
    private boolean selected;
    private boolean visible = true;

    public DeviceNameGroup()
    {
        // GWT Serialization
    }

    public String getName()
    {
        return name;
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

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        DeviceNameGroup other = (DeviceNameGroup) obj;
        // Two groups with null names are equal, and a null name never equals a non-null one; the
        // class has no setter for name, so a group built by the no-argument constructor has a null
        // name.
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode()
    {
        // A null name hashes to 0, which keeps hashCode consistent with equals treating all
        // null-named groups as equal.
        return name == null ? 0 : name.hashCode();
    }
}
