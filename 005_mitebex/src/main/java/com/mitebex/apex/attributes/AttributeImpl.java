/*
 * Models an attribute with an id, a name, an optional category, and sync data: an external key, an
 * externally-owned flag and a last sync time. The canonical name puts the category name in front
 * of the attribute name. Equality uses the name and the category, so equal names in different
 * categories differ. Ordering compares categories first, then names, ignoring case.
 */
package com.mitebex.apex.attributes;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.SynchronizableModelObject;

import java.sql.Timestamp;
import java.util.List;

/**
 * This is an implementation of an Attribute.
 */

public class AttributeImpl extends TelviRoAuditableModelObject implements Attribute, SynchronizableModelObject {

  private long id;
  private String name;
  private AttributeCategory category;
  private String externalKey;
  private boolean externallyOwned;
  /**
   * This stays null until a sync sets it.
   */
  private Timestamp lastSyncDate;

  @Override
  public long getId() {
    return id;
  }

  @Override
  public void setId(long id) {
    this.id = id;
  }

  /**
   * {@inheritDoc}
   */
  public void setCategory(AttributeCategory category) {
    this.category = category;
  }

  /**
   * {@inheritDoc}
   */
  public AttributeCategory getCategory() {
    return category;
  }

  /**
   * {@inheritDoc}
   */
  public String getCanonicalName() {
    // With category "Color" and name "Red" this gives "Color-Red"; with no category it gives just
    // "Red". A null name is appended as "null".
    StringBuilder buf = new StringBuilder(32);
    AttributeCategory category = getCategory();
    if (category != null){
      buf.append(getCategory().getName());
      buf.append("-");
    }
    buf.append(getName());
    return buf.toString();
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isNew() {
    // An id of 0 is read as not yet assigned, so the attribute counts as unsaved.
    if (getId() == 0) {
      return true;
    }
    return false;
  }

  @Override
  public List<Object> registerMyEquates() {
    return createEquatesList(new Object[]{getName(), getCategory()});
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(Attribute o) {
    // Both categories must be non-null. The category comparison orders by name ignoring case, so
    // ("size","Big") sorts after ("Color","red") before the attribute names are looked at.
    int categoryCompare = this.getCategory().compareTo(o.getCategory());
    if (categoryCompare == 0){
      return this.getName().compareToIgnoreCase(o.getName());  
    } else {
      return categoryCompare;
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getExternalKey() {
    return externalKey;
  }

  /**
   * {@inheritDoc}
   */
  public void setExternalKey(String externalKey) {
    this.externalKey = externalKey;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isExternallyOwned() {
    return externallyOwned;
  }

  /**
   * {@inheritDoc}
   */
  public void setExternallyOwned(boolean externallyOwned) {
    this.externallyOwned = externallyOwned;
  }

  /**
   * {@inheritDoc}
   */
  public Timestamp getLastSyncDate() {
    return lastSyncDate;
  }

  /**
   * {@inheritDoc}
   */
  public void setLastSyncDate(Timestamp lastSyncDate) {
    this.lastSyncDate = lastSyncDate;
  }
}
