/*
 * Base for attribute categories: each holds an id, a name of at most 100 characters, and a
 * collection of attributes that is created lazily. Every attribute operation goes through
 * getAttributes, which puts in an empty HashSet when the field is null, so callers never see a
 * null collection. Equality rests on the name alone, and ordering compares names without regard to
 * case.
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
 * Abstract implementation of Attribute Category. All individual Attribute Category implementations should extend this class.
 * 
 */
public abstract class AttributeCategoryImpl extends TelviRoAuditableModelObject implements AttributeCategory {

  private long id;
  private String name;
  private Collection<Attribute> attributes;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    // A null name is accepted. A 101-character name throws before the assignment, so the old name
    // stays.
    if (name != null && name.length() > 100) {
      throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.NAME_TOO_LONG, new Object[0]));
    }
    this.name = name;
  }

  public Collection<Attribute> getAttributes() {
    if (attributes == null) {
      // This goes through setAttributes so that a subclass overriding it also sees the default
      // set.
      setAttributes(new HashSet<Attribute>());
    }
    return attributes;
  }

  public Iterator<Attribute> getAttributeIterator() {
    return getAttributes().iterator();
  }

  /**
   * The caller's collection is stored as given, so later add and remove calls change that same
   * collection.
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
    getAttributes().add(attribute);
  }

  public void addAttributes(Collection<Attribute> attributes) {
    getAttributes().addAll(attributes);
  }

  public boolean hasAttribute(String attributeName) {
    Iterator<Attribute> iter = getAttributeIterator();
    while (iter.hasNext()) {
      // The match is exact and case-sensitive, and each stored attribute must have a non-null
      // name.
      if (iter.next().getName().equals(attributeName)) {
        return true;
      }
    }
    return false;
  }

  /* Equates */
  /**
   * {@inheritDoc}
   */
  @Override
  public List<Object> registerMyEquates() {
    return createEquatesList(new Object[]{getName()});
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(AttributeCategory o) {
    // Both names must be non-null; "color" and "Color" compare as 0.
    return this.getName().compareToIgnoreCase(o.getName());
  }
}
