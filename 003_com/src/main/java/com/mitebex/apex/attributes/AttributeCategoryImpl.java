/*
 * Models a named category that owns a collection of attributes, serving as the abstract base for
 * concrete category types. The collection is created lazily as a HashSet the first time
 * getAttributes runs, and every add, remove, emptiness check, iteration and name lookup goes
 * through that getter. Because of that, no member dereferences the field while it is null. Names
 * are limited to 100 characters, and categories sort by name ignoring case.
 */
package com.mitebex.apex.attributes;

import com.mitebex.apex.ModelLogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class AttributeCategoryImpl extends TelviRoAuditableModelObject implements AttributeCategory {
    private static final long serialVersionUID = 6471236132921309951L;
    private String name;
    private Collection<Attribute> attributes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // A null name is accepted. Only a non-null name longer than 100 characters, such as one of
        // 101, is rejected, and the current name is then left unchanged.
        if (name != null && name.length() > 100) {
            throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.NAME_TOO_LONG));
        }
        this.name = name;
    }

    public Collection<Attribute> getAttributes() {
        // Only a null field is replaced. A collection handed in earlier through setAttributes is
        // kept and used, even when it is empty.
        if (attributes == null) {
            setAttributes(new HashSet<Attribute>());
        }
        return attributes;
    }

    public Iterator<Attribute> getAttributeIterator() {
        return getAttributes().iterator();
    }

    public void setAttributes(Collection<Attribute> attributes) {
        this.attributes = attributes;
    }

    public boolean hasAttributes() {
        return ! getAttributes().isEmpty();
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

    /**
     * Scans every attribute and compares names with case-sensitive equals. An empty category
     * returns false, and "Size" does not match "size" here, although compareTo ignores case.
     */
    public boolean hasAttribute(String attributeName) {
        Iterator<Attribute> iter = getAttributeIterator();
        while (iter.hasNext()) {
            if ((iter.next()).getName().equals(attributeName)) {
                return true;
            }
        }
        return false;
    }

    public List<Object> registerMyEquates() {
        // Only the name is passed to createEquatesList.
        return createEquatesList(getName());
    }

    public int compareTo(AttributeCategory o) {
        // Ignores case, so "Color" and "color" compare as 0.
        return getName().compareToIgnoreCase(o.getName());
    }
}
