/*
 * A serializable holder for a recording name and a set of language strings, with plain getters and
 * setters that check nothing.
 */
package com.quabelor.reb.client.properties;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A voice recording of a text property: the recording (resource) name and the languages it has
 * been recorded in.
 */
public class RecordingDTO implements Serializable
{
    private static final long serialVersionUID = 3309458306377532290L;

    private String name;
    /**
     * Starts empty, so getTranslations returns null only after setTranslations(null). Being a set,
     * it keeps each language once.
     */
    private Set<String> translations = new HashSet<String>();

    /**
     * Leaves the name null until setName is called.
     */
    protected RecordingDTO()
    {
        // GWT Serialization
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The languages recorded.
     */
    public Set<String> getTranslations()
    {
        return translations;
    }

    /**
     * Stores the caller's set itself rather than a copy, so later changes by the caller show up
     * here.
     */
    public void setTranslations(Set<String> translations)
    {
        this.translations = translations;
    }
}
