/*
 * Describes one property of an external property set, with a flag saying whether it is sent as
 * input or filled as output. equals and hashCode rest on id alone, so an item keeps its place in
 * the set's HashSet when its other fields change.
 */
package com.quabelor.reb.client.properties;

import java.io.Serializable;

/**
 * One property of an external property set. It is identified by the id of its property and is
 * either an input (sent to the outside service) or an output (filled from its answer).
 */
public class ExternalPropertyItem implements Serializable
{
    private static final long serialVersionUID = 3014596932307611049L;

    private long id;
    private Property property;
    private ExternalPropertySet externalPropertySet;
    private boolean input;

    public ExternalPropertyItem()
    {
        // GWT Serialization
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public Property getProperty()
    {
        return property;
    }

    public void setProperty(Property property)
    {
        this.property = property;
    }

    public ExternalPropertySet getExternalPropertySet()
    {
        return externalPropertySet;
    }

    public void setExternalPropertySet(ExternalPropertySet externalPropertySet)
    {
        this.externalPropertySet = externalPropertySet;
    }

    public boolean isInput()
    {
        return input;
    }

    public void setInput(boolean input)
    {
        this.input = input;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        // Compares only id, so two items both left at id 0 count as equal and a HashSet holds only
        // one of them.
        return id == ((ExternalPropertyItem) obj).id;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into an int in the same way Long.hashCode does, so id 5 gives 5;
        // changing id while the item is in a HashSet leaves it in the wrong bucket.
        return (int) (id ^ (id >>> 32));
    }
}
