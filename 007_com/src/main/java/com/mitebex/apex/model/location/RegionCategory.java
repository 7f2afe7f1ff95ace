/*
 * Holds the name of a kind of region, with a database id. The equates are the name alone. Sorting
 * compares names ignoring case, with a null name read as empty, and a null argument to compareTo
 * throws at other.getName().
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

/**
 * The kind of the regions of a country, e.g. "State" or "Province".
 */
public class RegionCategory extends TelviRoObject implements Comparable<RegionCategory> {

    private long id;
    private String name;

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

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{getName()});
    }

    @Override
    public int compareTo(RegionCategory other) {
        String n1 = getName() == null ? "" : getName();
        String n2 = other.getName() == null ? "" : other.getName();
        return n1.compareToIgnoreCase(n2);
    }
}
