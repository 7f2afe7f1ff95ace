/*
 * Wraps one string value in a get/set property, null until set.
 */
package com.mitebex.apex.web.soap;

public class EventPredicateItem
{
    String value;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
