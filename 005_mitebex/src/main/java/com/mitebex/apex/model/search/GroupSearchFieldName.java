/*
 * Names the two fields a group search can filter on, NAME and DESCRIPTION, and ties each to the
 * group property path it reads from. The path is filled lazily into accessorName on first read.
 * DISPLAYABLE_FIELDS maps each path back to its constant, so enumOf accepts either form.
 */
package com.mitebex.apex.model.search;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public enum GroupSearchFieldName implements SearchFieldName
{
    //Enums
    NAME,
    DESCRIPTION;

    //Mapping names
    private static final String GROUP_NAME_ACCESSOR = "targetName";
    private static final String GROUP_DESCRIPTION_ACCESSOR = "description";

    private String accessorName;


    private void initAccessorName()
    {
        switch (this)
        {
            case NAME:
                this.setAccessorName(GROUP_NAME_ACCESSOR);
                break;
            case DESCRIPTION:
                this.setAccessorName(GROUP_DESCRIPTION_ACCESSOR);
                break;
            default:
                this.setAccessorName(null);
        }
    }


    public String getAccessorName()
    {
        // Only a null value triggers the lookup, so a path set through setAccessorName, even an
        // empty one, is kept as given.
        if (this.accessorName == null)
        {
            this.initAccessorName();
        }
        return this.accessorName;
    }


    public void setAccessorName(String accessorName)
    {
        this.accessorName = accessorName;
    }


    public String getName()
    {
        return this.name();
    }


    public void setName(String name)
    {
    }


    public String toString()
    {
        return this.getName();
    }


    /**
     * The static block fills this with targetName mapped to NAME and description mapped to
     * DESCRIPTION.
     */
    public static Map<String, GroupSearchFieldName> DISPLAYABLE_FIELDS = new HashMap<>();

    static
    {
        DISPLAYABLE_FIELDS.put(GROUP_NAME_ACCESSOR, NAME);
        DISPLAYABLE_FIELDS.put(GROUP_DESCRIPTION_ACCESSOR, DESCRIPTION);
    }


    public static Collection<GroupSearchFieldName> getDisplayable()
    {
        return DISPLAYABLE_FIELDS.values();
    }


    public boolean isDisplayable()
    {
        return getDisplayable().contains(this);
    }


    public String getFormattedName()
    {
        // NAME and DESCRIPTION contain no underscore, so this yields Name and Description.
        StringBuffer buffer = new StringBuffer(getName());
        boolean capitalizeNext = false;
        for (int i = 1; i < buffer.length(); i++)
        {
            char c = buffer.charAt(i);
            if (c == '_')
            {
                buffer.setCharAt(i, ' ');
                capitalizeNext = true;
            } else if (capitalizeNext)
            {
                buffer.setCharAt(i, Character.toUpperCase(c));
                capitalizeNext = false;
            } else
            {
                buffer.setCharAt(i, Character.toLowerCase(c));
            }
        }
        return buffer.toString();
    }


    public SearchFieldName enumOf(String name)
    {
        // Checks path keys before constant names, so targetName and NAME both resolve to NAME;
        // anything else makes valueOf throw IllegalArgumentException.
        if (DISPLAYABLE_FIELDS.containsKey(name))
        {
            return DISPLAYABLE_FIELDS.get(name);
        }
        return valueOf(name);
    }
}
