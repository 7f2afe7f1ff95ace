/*
 * Describes an item of a resource set: its id, detail, version, stored value and last update; it
 * resolves its directories against a datastore root that the caller passes in.
 */
package com.mitebex.apex.model.resource;

import java.io.File;
import java.util.Date;

public interface ResourceItem {
    /** The version a deleted item is marked with; items are never removed from the database. */
    Long VERSION_ITEM_DELETED = -1L;

    Long getResourceItemId();
    void setResourceItemId(Long resourceItemId);
    ResourceSet getResourceSet();
    void setResourceSet(ResourceSet resourceSet);
    ResourceItemDetail getDetail();
    void setDetail(ResourceItemDetail detail);
    Long getVersion();
    void setVersion(Long version);
    File getSourceDatastoreDirectory(File datastoreRoot);
    File getRootDirectory(File datastoreRoot);
    ResourceValue getValue();
    void setValue(ResourceValue value);
    Date getLastUpdated();
}
