/*
 * Holds an array of CustomFieldValue items. The array stays null until setItems is called.
 */
package com.mitebex.apex.web.soap;

public class CustomFieldValueList {
    CustomFieldValue[] items;

    public CustomFieldValue[] getItems() {
        return items;
    }

    public void setItems(CustomFieldValue[] item) {
        this.items = item;
    }
}
