/*
 * Holds a key with a lazily created list of string values, and orders bags by key, ignoring case.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EventDataBag {
    private String key;
    private List<String> values;

    public static class DefaultEventDataBagComparator implements Comparator<EventDataBag> {
        public int compare(EventDataBag bag1, EventDataBag bag2) {
            if (bag1 == null || bag2 == null) {
                // Null bags are rejected with a ClassCastException carrying a logged message
                // instead of being ordered.
                throw new ClassCastException(new LogProxy(PersonImpl.PersonTargetNameComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
            }

            return bag1.getKey().compareToIgnoreCase(bag2.getKey());
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<String> getValues() {
        if (values == null) {
            values = new ArrayList<String>();
        }
        return values;
    }

    public void setValues(List<String> values) {
        // The current list is cleared before copying, so passing the list returned by getValues
        // leaves the bag empty; null entries are stored as empty strings.
        getValues().clear();
        for (String value : values) {
            if (value == null) {
                getValues().add("");
            } else {
                getValues().add(value);
            }
        }
    }

    public void setValue(String value) {
        getValues().clear();
        // Replaces all values with this one; unlike setValues, a null is kept as null.
        getValues().add(value);
    }

    public static Comparator<EventDataBag> getDefaultComparator() {
        return new DefaultEventDataBagComparator();
    }

}
