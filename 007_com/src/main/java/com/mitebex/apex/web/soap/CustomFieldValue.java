/*
 * Holds one custom field value as a single string that is readable and writable.
 */
package com.mitebex.apex.web.soap;

public class CustomFieldValue {

    String value;
    
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
