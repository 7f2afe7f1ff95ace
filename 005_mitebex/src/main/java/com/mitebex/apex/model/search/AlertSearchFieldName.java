/*
 * Names the fields an alert search can filter on and maps each to the property path used to reach
 * it on an alert. Callers turn a request name into a constant with enumOf, then read
 * getAccessorName for the path. The path is worked out lazily on first read and kept in the
 * constant's accessorName field, which every user of that constant shares. All four date and time
 * constants share the creationDate path.
 */
package com.mitebex.apex.model.search;

import com.mitebex.foundation.utility.StringUtility;

public enum AlertSearchFieldName implements SearchFieldName
{
    //Enums
    START_DATE,
    START_TIME,
    END_DATE,
    END_TIME,
    EVENT_ID,
    PARENT,
    CATEGORY,
    GROUP_NAME_FILTER,
    RECIPIENT,
    PARENT_RECIPIENT,
    STATE;


    //Mapping names
    private static final String DATE_ACCESSOR = "creationDate";
    private static final String EVENT_ID_ACCESSOR = "root.process.event.id";
    private static final String RECIPIENT_ACCESSOR = "recipient";
    private static final String PARENT_ACCESSOR = "parent";
    private static final String PARENT_RECIPIENT_ACCESSOR = "parent.recipient";
    private static final String STATE_ACCESSOR = "active";
    private static final String CATEGORY_ACCESSOR = "category";

    /**
     * Cached path, left unset until getAccessorName fills it; setAccessorName can overwrite it for
     * every user of the constant.
     */
    private String accessorName;

    public String getName()
    {
        return name();
    }

    public void setName(String name)
    {
    }

    public String getFormattedName()
    {
        StringBuffer buffer = new StringBuffer(getName());
        boolean capitalizeNext = false;
        // Starts at index 1 so the first letter keeps its capital. Each underscore becomes a space
        // and capitalizes the next letter, while other letters are lowered, so GROUP_NAME_FILTER
        // reads Group Name Filter.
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
            case START_DATE:
            case START_TIME:
            case END_DATE:
            case END_TIME:
                setAccessorName(DATE_ACCESSOR);
                break;
            case EVENT_ID:
                setAccessorName(EVENT_ID_ACCESSOR);
                break;
            case PARENT:
                setAccessorName(PARENT_ACCESSOR);
                break;
            case RECIPIENT:
                setAccessorName(RECIPIENT_ACCESSOR);
                break;
            case PARENT_RECIPIENT:
                setAccessorName(PARENT_RECIPIENT_ACCESSOR);
                break;
            case STATE:
                setAccessorName(STATE_ACCESSOR);
                break;
            case CATEGORY:
                setAccessorName(CATEGORY_ACCESSOR);
                break;
            // GROUP_NAME_FILTER has no case above and lands here, so its path is null.
            default:
                setAccessorName(null);
        }
    }


    public String getAccessorName()
    {
        if (StringUtility.isEmptyString(accessorName))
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
        // Matches only the exact constant name, such as EVENT_ID; valueOf throws
        // IllegalArgumentException for any other text.
        return AlertSearchFieldName.valueOf(name);
    }

}
