/*
 * Wraps a nullable Boolean as a property value. getValue and getSimpleValue hand back the same
 * object, and getProperty narrows the base property to BooleanProperty.
 */
package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.BooleanProperty;
import com.quabelor.reb.client.properties.Property;

/**
 * The value of a yes/no property; null when nothing is chosen.
 */
public class BooleanPropertyValue extends PropertyValue {
    private static final long serialVersionUID = 2984427470123690155L;

    private Boolean value;

    public BooleanPropertyValue() {
        super();
    }

    public BooleanPropertyValue(Property property) {
        super(property);
    }

    public BooleanPropertyValue(Property property, Boolean value) {
        super(property);
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }

    /**
     * "true", "false", or "" when no value is chosen.
     */
    @Override
    public String getValueAsString() {
        return value == null ? "" : value.toString();
    }

    @Override
    public Boolean getSimpleValue() {
        return value;
    }

    @Override
    public BooleanProperty getProperty() {
        // Unchecked cast. A value built with a property that is not a BooleanProperty throws
        // ClassCastException here, since the constructors accept any Property.
        return (BooleanProperty) super.getProperty();
    }
}
