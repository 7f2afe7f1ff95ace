/*
 * Wraps an array of EventPredicateItem values; the array is null until set.
 */
package com.mitebex.apex.web.soap;

public class EventPredicateList
{
    EventPredicateItem item[];

    public EventPredicateItem[] getItem()
    {
        return item;
    }

    public void setItem(EventPredicateItem[] item)
    {
        this.item = item;
    }
}
