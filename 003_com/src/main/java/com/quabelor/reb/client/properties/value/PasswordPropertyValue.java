/*
 * Adds nothing to SimpleTextPropertyValue; only its distinct type marks the text as a password.
 */
package com.quabelor.reb.client.properties.value;

/**
 * A plain text value that is a password: the person property DAO stores it encrypted and hands it
 * out decrypted.
 */
public class PasswordPropertyValue extends SimpleTextPropertyValue {
    private static final long serialVersionUID = 1935630924183547419L;

    public PasswordPropertyValue() {
        super();
    }
}
