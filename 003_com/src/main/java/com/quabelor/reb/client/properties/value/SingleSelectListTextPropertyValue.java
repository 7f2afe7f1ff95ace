/*
 * A list-text value whose simple form is the list value of a single item taken from the stored
 * set, or null when the set is empty.
 */
package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.SingleSelectListTextProperty;

import java.util.Set;

public class SingleSelectListTextPropertyValue extends ListTextPropertyValue {
    private static final long serialVersionUID = -4785575086441910274L;

    public SingleSelectListTextPropertyValue() {
        super();
    }

    public SingleSelectListTextPropertyValue(Property property) {
        super(property);
    }

    @Override
    public String getSimpleValue() {
        // Only the first item is returned
        for (PropertyValueItem item : getValue()) {
            // Returns on the first pass, so the result is whichever item the set yields first.
            // With a HashSet and more than one item, which one that is isn't defined. A null set
            // throws NullPointerException in the loop.
            return item.getListValue();
        }
        return null;
    }

    public SingleSelectListTextPropertyValue(Property property, Set<PropertyValueItem> value) {
        super(property, value);
    }

    @Override
    public SingleSelectListTextProperty getProperty() {
        // The cast throws ClassCastException unless the stored Property is a
        // SingleSelectListTextProperty.
        return (SingleSelectListTextProperty)super.getProperty();
    }
}
