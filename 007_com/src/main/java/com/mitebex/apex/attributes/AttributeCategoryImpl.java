/*
 * Keeps a named attribute category together with its attribute collection. Every query and change
 * goes through getAttributes, which makes an empty HashSet the first time it is called when none
 * is set, so callers never see a null collection. Names longer than 100 characters are rejected.
 * Categories sort by name ignoring case, and the category's name is the value passed to the
 * inherited equates list.
 */
package com.mitebex.apex.attributes;

import com.mitebex.apex.ModelLogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Implementation of AttributeCategory.  Contains all class-specific functionality
 * for an TelviRo attribute category.</p>
 */
public abstract class AttributeCategoryImpl extends TelviRoAuditableModelObject implements AttributeCategory{
  private long id;
  private String name;
  private Collection<Attribute> attributes;

  public long getId() {
    return this.id;
  }

  public void setId(long value) {
    this.id = value;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    // A null name is accepted. A name of 101 or more characters throws before the field is
    // assigned, so the old name is kept.
    if (name != null && name.length()>100) {
      throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.NAME_TOO_LONG));
    }
    this.name = name;
  }

  public Collection<Attribute> getAttributes() {
    if (this.attributes == null) {
      // Lazily create the collection when none is set.
      setAttributes(new HashSet<Attribute>());
    }
    return this.attributes;
  }

  public Iterator<Attribute> getAttributeIterator() {
    return getAttributes().iterator();
  }

  /**
   * The reference is stored as given, so later changes to the caller's collection show up here. A
   * null argument is replaced by a new empty HashSet on the next getAttributes call.
   */
  public void setAttributes(Collection<Attribute> attributes) {
    this.attributes = attributes;
  }

  public boolean hasAttributes() {
    return !getAttributes().isEmpty();
  }

  public void removeAttribute(Attribute attribute) {
    getAttributes().remove(attribute);
  }

  public void addAttribute(Attribute attribute) {
    // With the default HashSet, an attribute that is equal to one already held is stored only
    // once.
    getAttributes().add(attribute);
  }

  public void addAttributes(Collection<Attribute> newAttributes) {
    getAttributes().addAll(newAttributes);
  }

  /**
   * Scans the attributes in order and returns true at the first name that matches exactly, with
   * case counted. An empty collection gives false. Unlike compareTo, "Red" does not match "red".
   * Each attribute's name must be non-null.
   */
  public boolean hasAttribute(String attributeName) {
    for (Iterator iter = getAttributeIterator(); iter.hasNext();) {
      Attribute attr = (Attribute) iter.next();
      if (attr.getName().equals(attributeName)) {
        return true;
      }
    }
    return false;
  }

  public List<Object> registerMyEquates() {
    return createEquatesList(getName());
  }

  /**
   * <p>Compare this category to the one passed in.</p>
   *
   * @param other The category to compare this category to.
   * @return Standard Comparable return.
   */
  public int compareTo(AttributeCategory other) {
    // Both names must be non-null. For example, "Alpha" against "alpha" gives 0.
    return getName().compareToIgnoreCase(other.getName());
  }
}
