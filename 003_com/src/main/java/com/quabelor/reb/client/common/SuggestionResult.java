/*
 * A serializable holder of suggestion items and their count. The count is stored apart from the
 * list: only the list constructor derives it, and the setters change either value alone.
 */
package com.quabelor.reb.client.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The suggestions found for a search text, in the order found, and how many there are.
 */
public class SuggestionResult<T> implements Serializable
{
    private static final long serialVersionUID = -2870458617094745318L;

    /**
     * Starts empty, so a result made with the no-argument constructor has no items and a count of
     * 0.
     */
    private List<T> items = new ArrayList<T>();
    private int suggestionCount;

    public SuggestionResult()
    {
    }

    /**
     * Holds a copy of the items; the count is their number.
     */
    public SuggestionResult(List<T> items)
    {
        // The list is copied, so later changes to the caller's list do not show here; a null list
        // throws NullPointerException.
        this.items = new ArrayList<T>(items);
        this.suggestionCount = items.size();
    }

    public List<T> getItems()
    {
        // Returns the held list itself, so changes made through it change this result but leave
        // the count as it was.
        return items;
    }

    public void setItems(List<T> items)
    {
        // Stores the given list without copying it and leaves the count unchanged.
        this.items = items;
    }

    public int getSuggestionCount()
    {
        return suggestionCount;
    }

    public void setSuggestionCount(int suggestionCount)
    {
        this.suggestionCount = suggestionCount;
    }
}
