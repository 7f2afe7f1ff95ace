package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.Property;

/**
 * A plain text value that is a password: the person property DAO stores it encrypted and hands it
 * out decrypted.
 */
public class PasswordPropertyValue extends SimpleTextPropertyValue {
    private static final long serialVersionUID = 1935630924183547419L;

    public PasswordPropertyValue() {
        super();
    }

    public PasswordPropertyValue(Property property) {
        super(property);
    }

    public PasswordPropertyValue(Property property, String value) {
        super(property, value);
    }
}
