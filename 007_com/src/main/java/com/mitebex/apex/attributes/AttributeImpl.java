/*
 * Holds an attribute with an optional category and the fields used to sync it with an outside
 * source: an external key, an ownership flag and the last sync time. The canonical name joins the
 * category name and the attribute name. Attributes sort by category first and then by name
 * ignoring case. Equality inputs are the attribute's name and category.
 */
package com.mitebex.apex.attributes;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.SynchronizableModelObject;

import java.sql.Timestamp;
import java.util.List;

/**
 * Contains the implementation details of an Attribute.  
 */
public class AttributeImpl extends TelviRoAuditableModelObject implements Attribute, SynchronizableModelObject {
  private long id;

  private String name;
  private AttributeCategory category;
  
  private String externalKey;
  private boolean externallyOwned;

  private Timestamp lastSyncDate;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setCategory(AttributeCategory value) {
    this.category = value;
  }

  public AttributeCategory getCategory() {
    return this.category;
  }

  /**
   * With category "Color" and name "Red" this gives "Color-Red". With no category it gives just
   * "Red", and a null name is appended as "null".
   */
  public String getCanonicalName() {
    StringBuilder sb = new StringBuilder(32);
    if (getCategory() != null) {
      sb.append(getCategory().getName()).append("-");
    }
    sb.append(getName());
    return sb.toString();
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Returns true only while the id still has its default value of 0, meaning no id has been set.
   */
  public boolean isNew() {
    if (getId() == 0) {
      return true;
    }
    return false;
  }

  public List<Object> registerMyEquates() {
    return createEquatesList(getName(), getCategory());
  }

  /**
   * <p>Compare this attribute to the one passed in.</p>
   *
   * @param other The attribute to compare this attribute to.
   * @return Standard Comparable return.
   */
  public int compareTo(Attribute other) {
    // Both categories must be non-null. A nonzero category result wins outright, and only equal
    // categories fall back to the case-insensitive name order. For example, two attributes in the
    // same category named "b" and "A" give a positive result.
    int categoryDiff = getCategory().compareTo(other.getCategory());
    if (categoryDiff == 0) {
      return getName().compareToIgnoreCase(other.getName());
    }
    return categoryDiff;
  }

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
    return lastSyncDate;
  }

  public void setLastSyncDate(Timestamp lastSyncDate) {
    this.lastSyncDate = lastSyncDate;
  }
}
