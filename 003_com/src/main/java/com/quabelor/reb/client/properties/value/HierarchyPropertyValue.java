/*
 * Holds a property value made of an ordered list of strings. The constructor and setValue copy the
 * given list, and getValue and getSimpleValue return a read-only view of that copy.
 * getValueAsString joins the items with " -> ". Without a list the field stays null, so setValue
 * must be called before getValue or getValueAsString.
 */
package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.PropertyThinDTO;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HierarchyPropertyValue extends PropertyValue {
    private List<String> value;

    public HierarchyPropertyValue() {
        super();
    }

    public HierarchyPropertyValue(Property property) {
        super(property);
    }

    public HierarchyPropertyValue(Property property, List<String> value) {
        super(property);
        NullUtil.assertNotNull(value, "value");
        this.value = new ArrayList<String>(value);
    }

    @Override
    public List<String> getValue() {
        // The view wraps the list that is current at call time, so a later setValue swaps in a new
        // list and a view obtained earlier keeps showing the old items.
        return Collections.unmodifiableList(value);
    }

    @Override
    public String getValueAsString() {
        return getValueAsString(" -> ");
    }

    @Override
    public List<String> getSimpleValue() {
        return getValue();
    }

    @Override
    public PropertyThinDTO getProperty() {
        // The cast throws ClassCastException if this value was built with a Property that is not a
        // PropertyThinDTO.
        return (PropertyThinDTO)super.getProperty();
    }

    public void setValue(List<String> value) {
        NullUtil.assertNotNull(value, "value");
        this.value = new ArrayList<String>(value);
    }

    private String getValueAsString(String delimiter) {
        StringBuilder strBuffer = new StringBuilder();
        for (String valueItem : this.value) {
            // Only a non-empty buffer gets a delimiter, so ["A","B","C"] gives "A -> B -> C" and
            // an empty list gives "". An empty first item adds nothing, so ["", "B"] gives "B"
            // with no leading arrow.
            if (strBuffer.length() > 0) {
                strBuffer.append(delimiter);
            }
            strBuffer.append(valueItem);
        }
        return strBuffer.toString();
    }
}
