/*
 * Holds a whole number as a nullable Long. The same object comes back from getValue and
 * getSimpleValue; only getValueAsString maps null to empty text.
 */
package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.NumberProperty;
import com.quabelor.reb.client.properties.Property;

/**
 * The value of a number property; null when no number is entered.
 */
public class NumberPropertyValue extends PropertyValue {
    private static final long serialVersionUID = -1565385402412905626L;

    private Long value;

    public NumberPropertyValue() {
        super();
    }

    public NumberPropertyValue(Property property) {
        super(property);
    }

    public NumberPropertyValue(Property property, Long value) {
        super(property);
        this.value = value;
    }

    @Override
    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    /**
     * The number as text, or "" when no number is entered.
     */
    @Override
    public String getValueAsString() {
        // Long.toString gives plain decimal with no grouping or locale. For example, -42L becomes
        // "-42".
        return value == null ? "" : value.toString();
    }

    @Override
    public Long getSimpleValue() {
        return value;
    }

    @Override
    public NumberProperty getProperty() {
        // Unchecked cast to NumberProperty. A value made with another kind of property throws
        // ClassCastException here.
        return (NumberProperty) super.getProperty();
    }
}
