/*
 * A list-text value whose simple form is every selected item's list value, collected into a new
 * List<String> in the set's iteration order.
 */
package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.MultiSelectListTextProperty;
import com.quabelor.reb.client.properties.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MultiSelectListTextPropertyValue extends ListTextPropertyValue {
    private static final long serialVersionUID = 6508002052120592857L;

    public MultiSelectListTextPropertyValue() {
        super();
    }

    public MultiSelectListTextPropertyValue(Property property) {
        super(property);
    }

    @Override
    public List<String> getSimpleValue() {
        List<String> stringValues = new ArrayList<String>();
        // A null set yields an empty list. Unlike getValueAsString, blank list values are kept
        // here.
        if (getValue() != null) {
            for (PropertyValueItem item : getValue()) {
                stringValues.add(item.getListValue());
            }
        }
        return stringValues;
    }

    public MultiSelectListTextPropertyValue(Property property, Set<PropertyValueItem> value) {
        super(property, value);
    }

    @Override
    public MultiSelectListTextProperty getProperty() {
        // The cast throws ClassCastException unless the stored Property is a
        // MultiSelectListTextProperty.
        return (MultiSelectListTextProperty)super.getProperty();
    }
}
