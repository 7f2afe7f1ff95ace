/*
 * Names the fields a device search can filter on and maps each to a device property path. The path
 * is reached lazily through getAccessorName, or in reverse through the DISPLAYABLE_FIELDS map,
 * which is keyed by path. enumOf resolves a request field by trying the path first and the
 * constant name second, so both targetName and NAME yield NAME. The path is cached in each
 * constant's accessorName after the first read.
 */
package com.mitebex.apex.model.search;

import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.HashMap;

public enum DeviceSearchFieldName implements SearchFieldName
{
    //Enums
    NAME,
    DESCRIPTION,
    DEVICE_TYPE,
    DEVICE_NAME;

    //Mapping names
    private static final String DEVICE_NAME_ACCESSOR = "targetName";
    private static final String DEVICE_DESCRIPTION_ACCESSOR = "description";
    private static final String DEVICE_DEVICE_TYPE_ACCESSOR = "type";
	private static final String DEVICE_DEVICE_NAME_ACCESSOR = "deviceName";

    private String accessorName;


    public String getName()
    {
        return name();
    }

    public void setName(String name)
    {
    }

    /**
     * Returns the raw constant name, so string joins and logs show DEVICE_TYPE rather than a
     * formatted label.
     */
    public String toString()
    {
        return getName();
    }

    /**
     * Keyed by property path; the static block below fills it once the constants exist, with one
     * entry per constant.
     */
    public static HashMap<String, DeviceSearchFieldName> DISPLAYABLE_FIELDS = new HashMap<String, DeviceSearchFieldName>();

    static
    {
        DISPLAYABLE_FIELDS.put(DEVICE_NAME_ACCESSOR, NAME);
        DISPLAYABLE_FIELDS.put(DEVICE_DESCRIPTION_ACCESSOR, DESCRIPTION);
        DISPLAYABLE_FIELDS.put(DEVICE_DEVICE_TYPE_ACCESSOR, DEVICE_TYPE);
	    DISPLAYABLE_FIELDS.put(DEVICE_DEVICE_NAME_ACCESSOR, DEVICE_NAME);
    }

    public static Collection<DeviceSearchFieldName> getDisplayable()
    {
        return DISPLAYABLE_FIELDS.values();
    }

    /**
     * Scans the map's values; with the entries the static block adds, this holds for each of the
     * four constants.
     */
    public boolean isDisplayable()
    {
        return DeviceSearchFieldName.getDisplayable().contains(this);
    }


    public String getFormattedName()
    {
        StringBuffer buffer = new StringBuffer(getName());
        boolean capitalizeNext = false;
        // Same scheme as in the other field enums: the first letter is kept, underscores become
        // spaces, so DEVICE_TYPE becomes Device Type.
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


    private void initAccessorName()
    {
        switch (this)
        {
            case NAME:
                setAccessorName(DEVICE_NAME_ACCESSOR);
                break;
            case DESCRIPTION:
                setAccessorName(DEVICE_DESCRIPTION_ACCESSOR);
                break;
            case DEVICE_TYPE:
                setAccessorName(DEVICE_DEVICE_TYPE_ACCESSOR);
                break;
	        case DEVICE_NAME:
		        setAccessorName(DEVICE_DEVICE_NAME_ACCESSOR);
		        break;
            default:
                setAccessorName(null);
        }
    }


    public String getAccessorName()
    {
        if(StringUtility.isEmptyString(accessorName))
        {
            initAccessorName();
        }
        return this.accessorName;
    }


    public void setAccessorName(String accessorName)
    {
        this.accessorName = accessorName;
    }


    public SearchFieldName enumOf(String name)
    {
        // Path keys win over constant names, so description returns DESCRIPTION. A string that is
        // neither falls to valueOf, which throws IllegalArgumentException.
        if (DISPLAYABLE_FIELDS.containsKey(name))
        {
            return DISPLAYABLE_FIELDS.get(name);
        }
        return DeviceSearchFieldName.valueOf(name);
    }
}
