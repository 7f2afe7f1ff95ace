/*
 * Contract of an object kept in step with an outside source: its key there, whether that source
 * owns it, when it was last synced, and whether it is new.
 */
package com.mitebex.apex.model;

import java.sql.Timestamp;

public interface SynchronizableModelObject {
    String getExternalKey();
    void setExternalKey(String externalKey);
    boolean isExternallyOwned();
    void setExternallyOwned(boolean externallyOwned);
    Timestamp getLastSyncDate();
    void setLastSyncDate(Timestamp lastSyncDate);
    boolean isNew();
}
