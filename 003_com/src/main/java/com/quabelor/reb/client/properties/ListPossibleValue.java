/*
 * Holds one value that a list property offers, with flags for being preselected and being shown;
 * toString returns the bare value, so the object displays as its text.
 */
package com.quabelor.reb.client.properties;

import java.io.Serializable;

/**
 * One value a list property offers, whether it is selected by default and whether it is shown.
 */
public class ListPossibleValue implements Serializable
{
    private static final long serialVersionUID = 6131187349829125467L;

    private String value;
    private boolean defaultValue;
    private boolean visible = true;

    protected ListPossibleValue()
    {
        // GWT Serialization
    }

    /**
     * Leaves visible at its default of true; use the three-argument constructor to build a hidden
     * value.
     */
    public ListPossibleValue(String value, boolean defaultValue)
    {
        this.value = value;
        this.defaultValue = defaultValue;
    }

    public ListPossibleValue(String value, boolean defaultValue, boolean visible)
    {
        // Delegates first so that value and default are set in one place, then overrides visible.
        this(value, defaultValue);
        this.visible = visible;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public boolean isDefault()
    {
        return defaultValue;
    }

    public void setDefault(boolean defaultValue)
    {
        this.defaultValue = defaultValue;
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
    public String toString()
    {
        return value;
    }
}
