/*
 * Holds a language of the locale data as plain properties. Its equates are the code and the name,
 * and it orders by name ignoring case, with a null name read as the empty string.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

/**
 * A language of the locale data: its name, its ISO code (e.g. "en"), the locale string used for
 * it (e.g. "en_US") and a description.
 */
public class Language extends TelviRoObject implements Comparable<Language> {

    private long id;
    private String name;
    private String code;
    private String locale;
    private String description;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{getCode(), getName()});
    }

    /**
     * Languages sort by name, ignoring case.
     */
    @Override
    public int compareTo(Language other) {
        // Unlike Country, the comparison is written inline rather than through a comparator, and a
        // null other throws NullPointerException at other.getName().
        String n1 = getName() == null ? "" : getName();
        String n2 = other.getName() == null ? "" : other.getName();
        // For example, "english" and "English" compare as 0, so a sorted set keeps only one of
        // them.
        return n1.compareToIgnoreCase(n2);
    }

    @Override
    public String toString() {
        // Null when no name is set.
        return getName();
    }
}
