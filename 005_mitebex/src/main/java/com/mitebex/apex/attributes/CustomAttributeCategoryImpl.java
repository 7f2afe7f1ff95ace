package com.mitebex.apex.attributes;

import java.sql.Timestamp;

/**
 * This defines a new attribute category type of Custom. Custom Attribute Category holds the synchronization information in addition to the base attribute category
 * information.
 */
public class CustomAttributeCategoryImpl extends AttributeCategoryImpl implements CustomAttributeCategory {

    /**
     * These synchronization fields exist only on custom categories. The base category class
     * carries none of them.
     */
    private String externalKey;
    private boolean externallyOwned;
    private Timestamp lastSyncDate;

    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    public boolean isExternallyOwned() {
        return externallyOwned;
    }

    public void setExternallyOwned(boolean externallyOwned) {
        this.externallyOwned = externallyOwned;
    }

    public Timestamp getLastSyncDate() {
        return this.lastSyncDate;
    }

    public void setLastSyncDate(Timestamp timestamp) {
        this.lastSyncDate = timestamp;
    }

    /**
     * An id of 0 marks a category with no assigned id, the same rule AttributeImpl.isNew uses.
     */
    public boolean isNew() {
        if( getId() == 0 ) {
            return true;
        }
        return false;
    }

}
