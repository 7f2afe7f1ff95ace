/*
 * Holds a duration as unparsed text, and nothing here checks its format. getValue and
 * getSimpleValue return the same string, null included.
 */
package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.DurationProperty;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.NullUtil;

/**
 * The value of a duration property, kept as the text entered.
 */
public class DurationPropertyValue extends PropertyValue {
    private static final long serialVersionUID = 5810969457718526062L;

    private String value;

    public DurationPropertyValue() {
        super();
    }

    public DurationPropertyValue(Property property) {
        super(property);
    }

    public DurationPropertyValue(Property property, String value) {
        super(property);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getValueAsString() {
        // Goes through NullUtil.nullCleanString, as SimpleTextPropertyValue does, so an unset
        // duration reads as "" rather than null.
        return NullUtil.nullCleanString(value);
    }

    @Override
    public String getSimpleValue() {
        return value;
    }

    @Override
    public DurationProperty getProperty() {
        // Unchecked cast. A value constructed with a non-duration property throws
        // ClassCastException here.
        return (DurationProperty) super.getProperty();
    }
}
