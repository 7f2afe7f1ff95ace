/*
 * Holds one nullable string as a text property value. getValue and getSimpleValue return that
 * string as is, while getValueAsString turns null into "". PasswordPropertyValue builds on this
 * class.
 */
package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.TextProperty;
import com.quabelor.reb.helper.NullUtil;

/**
 * A text property value held as one plain string, without translations or recording.
 */
public class SimpleTextPropertyValue extends PropertyValue {
    private static final long serialVersionUID = -7403316412473049185L;

    private String value;

    public SimpleTextPropertyValue() {
        super();
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The text, or "" when none is set.
     */
    @Override
    public String getValueAsString() {
        return NullUtil.nullCleanString(value);
    }

    @Override
    public String getSimpleValue() {
        return value;
    }

    @Override
    public TextProperty getProperty() {
        // Unchecked cast to TextProperty. If the value's property is of another kind, this throws
        // ClassCastException.
        return (TextProperty) super.getProperty();
    }
}
