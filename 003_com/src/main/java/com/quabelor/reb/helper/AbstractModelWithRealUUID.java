/*
 * Gives subclasses identity-based equality: equals and hashCode use only the uuid and the exact
 * runtime class, so other field values do not matter.
 */
package com.quabelor.reb.helper;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base of the server-side model objects identified by a java.util.UUID, made when the object is
 * created and replaced by the stored value when it is loaded.
 */
public abstract class AbstractModelWithRealUUID implements Serializable {

    private static final long serialVersionUID = -6016447386353165329L;

    /**
     * Generated when the object is constructed, unlike AbstractModelWithUuid's lazily made uuid;
     * setUuid replaces it.
     */
    private UUID uuid = UUID.randomUUID();

    protected AbstractModelWithRealUUID() {
        super();
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares with getClass rather than instanceof, so a subclass instance never equals a
        // parent-class instance that has the same uuid.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AbstractModelWithRealUUID other = (AbstractModelWithRealUUID) obj;
        // A null uuid makes the object equal only to itself, and hashCode returns 0 for it, which
        // stays consistent with equals.
        return uuid != null && uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " " + uuid;
    }
}
