/*
 * Maps each routing property to an ordered list of string values, so a property can hold one value
 * (put) or several (add). get returns the first value, which is how the message and descriptor
 * code read single-valued properties such as the bus URL. update overlays another criteria
 * property by property, and equality compares the whole map, including value order.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection of properties used in evaluating a message routing decision.
 */
public class RoutingCriteria extends FoundationObject {

    private Map<RoutingProperty, List<String>> criteria = new HashMap<RoutingProperty, List<String>>();

    /**
     * Replaces any existing values with a one-element list; put(p, null) stores a list holding
     * null, which get then returns as null.
     */
    public void put(RoutingProperty property, String value) {
        List<String> propertyValues = new ArrayList<String>();
        propertyValues.add(value);
        getCriteria().put(property, propertyValues);
    }

    /**
     * Appends, creating the list first; duplicates are kept, so adding the same value twice stores
     * it twice.
     */
    public void add(RoutingProperty property, String value) {
        List<String> propertyValues = getCriteria().get(property);
        if (propertyValues == null) {
            propertyValues = new ArrayList<String>();
            getCriteria().put(property, propertyValues);
        }

        propertyValues.add(value);
    }

    public boolean contains(RoutingProperty property, String value) {
        List<String> propertyValues = getCriteria().get(property);
        if (propertyValues == null) {
            return false;
        }
        else {
            return propertyValues.contains(value);
        }
    }

    /**
     * Removes one occurrence; a list left empty stays in the map, so get returns null but equals
     * still differs from criteria without the property.
     */
    public void remove(RoutingProperty property, String value) {
        List<String> propertyValues = getCriteria().get(property);
        if (propertyValues == null) {
            return;
        }
        else {
            propertyValues.remove(value);
        }
    }

    public String get(RoutingProperty property) {
        List<String> propertyValues = getCriteria().get(property);
        // If there are multiple values, returns the first.
        if ( propertyValues != null && !propertyValues.isEmpty() ){
            return propertyValues.get(0);
        }

        return null;
    }

    /**
     * Whole lists are replaced per property, not merged: with URL [a, b] here and URL [c] in the
     * update, the result is [c]. The list objects are then shared with newCriteria, so a later add
     * on either changes both.
     */
    public void update(RoutingCriteria newCriteria) {
        if (newCriteria == null) {
            return;
        }
        getCriteria().putAll(newCriteria.getCriteria());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoutingCriteria)) return false;

        RoutingCriteria that = (RoutingCriteria) o;

        if (criteria != null ? !criteria.equals(that.criteria) : that.criteria != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return criteria != null ? criteria.hashCode() : 0;
    }

    private Map<RoutingProperty, List<String>> getCriteria() {
        return criteria;
    }

    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("Routing Criteria: ");
        buf.append(getCriteria());
        return buf.toString();
    }

    /**
     * Live view of the map; changes made through it alter this criteria.
     */
    public Set<Map.Entry<RoutingProperty, List<String>>> entrySet() {
        return getCriteria().entrySet();
    }
}
