/*
 * Base for list-text values that hold a set of PropertyValueItem. The constructor and setValue
 * copy the given set into a new HashSet, so order is not kept and items that are equal collapse
 * into one. getValue returns the stored set itself, not a copy. getValueAsString builds a
 * comma-separated text, and subclasses define getSimpleValue and narrow getProperty.
 */
package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.ListTextProperty;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.NullUtil;

import java.util.HashSet;
import java.util.Set;

public abstract class ListTextPropertyValue extends PropertyValue {
    private static final long serialVersionUID = 7918526333534276285L;
    private Set<PropertyValueItem> value;

    public ListTextPropertyValue() {
    }

    public ListTextPropertyValue(Property property) {
        super(property);
    }

    public ListTextPropertyValue(Property property, Set<PropertyValueItem> value) {
        super(property);
        NullUtil.assertNotNull(value, "value");
        this.value = new HashSet<PropertyValueItem>(value);
    }

    @Override
    public ListTextProperty getProperty() {
        // The cast throws ClassCastException when the stored Property is not a ListTextProperty.
        return (ListTextProperty)super.getProperty();
    }

    public Set<PropertyValueItem> getValue() {
        // Callers get the live set, so changes they make show up here; it is null when no set was
        // ever supplied.
        return value;
    }

    public void setValue(Set<PropertyValueItem> value) {
        NullUtil.assertNotNull(value, "value");
        this.value = new HashSet<PropertyValueItem>(value);
    }

    public void cleanCollections() {
        // Copies the current items into a fresh HashSet, so a set handed out earlier by getValue
        // is no longer the one stored here; a null set makes the HashSet constructor throw
        // NullPointerException.
        this.value = new HashSet<PropertyValueItem>(this.value);
    }

    @Override
    public String getValueAsString() {
        String returnValue = "";
        // A null set gives the empty string.
        if (this.value != null) {
            boolean firstItem = true;
            StringBuilder stringBuilder = new StringBuilder();
            for (PropertyValueItem item : this.value) {
                // Null items and items whose list value is blank after trimming are skipped, so
                // "Red", "  ", "Blue" gives "Red, Blue" or "Blue, Red", because HashSet iteration
                // order is not defined.
                if (item != null && !item.getListValue().trim().isEmpty()) {
                    if (firstItem) {
                        firstItem = false;
                    } else {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(item.getListValue());
                }
            }
            returnValue = stringBuilder.toString();
        }
        return returnValue;
    }
}
