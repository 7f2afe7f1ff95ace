/*
 * Pairs one chosen list entry with the uuid of the value it belongs to. Identity rests on the
 * entry text alone, so a hash set of items keeps one item per entry whatever its owner uuid is.
 */
package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.io.Serializable;

/**
 * One selected item of a list property value, linked to its value by the value's uuid. Two items
 * with the same list value are equal, so a value holds each list entry at most once.
 */
public class PropertyValueItem implements Serializable {
    private static final long serialVersionUID = -3462317890526430839L;

    /**
     * The public constructor leaves this unset; it is assigned later through setPropertyValueId.
     * equals and hashCode ignore it.
     */
    private GwtFriendlyUuid propertyValueId;
    private String listValue;

    protected PropertyValueItem() {
        // GWT Serialization
    }

    public PropertyValueItem(String listValue) {
        this.listValue = listValue;
    }

    public String getListValue() {
        return listValue;
    }

    /**
     * Changing the text changes the hash code, so do not call this on an item already held in a
     * hash set or as a map key.
     */
    public void setListValue(String listValue) {
        this.listValue = listValue;
    }

    public GwtFriendlyUuid getPropertyValueId() {
        return propertyValueId;
    }

    public void setPropertyValueId(GwtFriendlyUuid propertyValueId) {
        this.propertyValueId = propertyValueId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses an exact class match rather than instanceof, so a subclass instance is never equal
        // to a plain item.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PropertyValueItem other = (PropertyValueItem) obj;
        return listValue == null ? other.listValue == null : listValue.equals(other.listValue);
    }

    @Override
    public int hashCode() {
        // A null entry hashes to 0, matching equals, which treats two null entries as equal.
        return listValue == null ? 0 : listValue.hashCode();
    }

    @Override
    public String toString() {
        // Returns the entry text itself, so the result can be null.
        return listValue;
    }
}
