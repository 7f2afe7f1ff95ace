/*
 * Models a named attribute that may belong to a category and also carries synchronization fields:
 * an external key, an externally-owned flag and a last sync timestamp. getCanonicalName joins the
 * category name and the attribute name. compareTo orders attributes by category first and then by
 * name. isNew treats an inherited id of 0 as new. All other members are plain accessors with no
 * checks.
 */
package com.mitebex.apex.attributes;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.SynchronizableModelObject;

import java.sql.Timestamp;
import java.util.List;

public class AttributeImpl extends TelviRoAuditableModelObject implements Attribute, SynchronizableModelObject {
    private static final long serialVersionUID = 4400226944742512027L;
    private String name;
    private AttributeCategory category;
    private String externalKey;
    private boolean externallyOwned;
    private Timestamp lastSyncDate;

    public AttributeImpl() {
        super();
    }

    public void setCategory(AttributeCategory category) {
        this.category = category;
    }

    public AttributeCategory getCategory() {
        return category;
    }

    /**
     * With category "Size" and name "Large" this builds "Size-Large". With no category it returns
     * just "Large".
     */
    public String getCanonicalName() {
        StringBuilder buf = new StringBuilder(32);
        AttributeCategory category = getCategory();
        if (category != null) {
            buf.append(getCategory().getName());
            buf.append("-");
        }
        buf.append(getName());
        return buf.toString();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isNew() {
        // True exactly when the inherited getId returns 0.
        return getId() == 0;
    }

    public List<Object> registerMyEquates() {
        // Passes both the name and the category, so two attributes with equal names in different
        // categories give different lists.
        return createEquatesList(getName(), getCategory());
    }

    public int compareTo(Attribute o) {
        // Delegates to the category's compareTo, which for AttributeCategoryImpl is
        // case-insensitive by name. Attribute names, also compared ignoring case, only break ties,
        // so "Size-large" sorts before "Size-Medium".
        int categoryCompare = getCategory().compareTo(o.getCategory());
        if (categoryCompare == 0) {
            return getName().compareToIgnoreCase(o.getName());
        }
        return categoryCompare;
    }

    public String getExternalKey() {
        return this.externalKey;
    }

    public void setExternalKey(String key) {
        this.externalKey = key;
    }

    public boolean isExternallyOwned() {
        return this.externallyOwned;
    }

    public void setExternallyOwned(boolean owned) {
        this.externallyOwned = owned;
    }

    public Timestamp getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Timestamp lastSyncDate){
        this.lastSyncDate = lastSyncDate;
    }
}
