/*
 * Gives subclasses uuid-based identity like AbstractModelWithRealUUID, but uses the
 * GwtFriendlyUuid type and makes the value lazily. getId and setId are aliases for getUuid and
 * setUuid over the same field.
 */
package com.quabelor.reb.helper;

import java.io.Serializable;

/**
 * Base of the model objects identified by a GwtFriendlyUuid. The uuid is made on first use for a
 * new object and set from the stored value for a loaded one.
 */
public abstract class AbstractModelWithUuid implements Serializable {

    private static final long serialVersionUID = 4270571735093441187L;

    private GwtFriendlyUuid uuid;

    protected AbstractModelWithUuid() {
        super();
    }

    public GwtFriendlyUuid getUuid() {
        // Because the uuid is made on first read, equals, hashCode and toString all fix one for a
        // new object. Setting a stored uuid afterwards changes the hash code, so set it before the
        // object goes into a hash set or map.
        if (uuid == null) {
            uuid = new GwtFriendlyUuid();
        }
        return uuid;
    }

    public void setUuid(GwtFriendlyUuid uuid) {
        this.uuid = uuid;
    }

    public GwtFriendlyUuid getId() {
        return getUuid();
    }

    public void setId(GwtFriendlyUuid id) {
        setUuid(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Both sides go through getUuid, so neither uuid is null here; the result rests on
        // GwtFriendlyUuid.equals.
        return getUuid().equals(((AbstractModelWithUuid) obj).getUuid());
    }

    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " " + getUuid();
    }
}
