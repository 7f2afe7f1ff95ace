/*
 * Holds a name and a value, both set at construction and with no setters.
 */
package com.mitebex.foundation.type;

/**
 * A name and the value it has, e.g. one property of an indexed document (its fields are named
 * name and value).
 */
public class NameValuePair {

    private String name;

    private String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Example: name a and value 1 print as a=1; a null part prints as null.
        return name + "=" + value;
    }
}
