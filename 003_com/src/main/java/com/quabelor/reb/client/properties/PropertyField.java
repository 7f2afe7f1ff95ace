/*
 * Generic serializable holder for one value plus an inheriting flag. setValue writes only on a
 * real change and clears the flag; equals, hashCode and toString each cover both fields.
 */
package com.quabelor.reb.client.properties;

import java.io.Serializable;

/**
 * Holds a value that a property is allowed to override, together with an inherit flag.
 */
public class PropertyField<T extends Serializable> implements Serializable
{

    private static final long serialVersionUID = 7350729731745037792L;

    private boolean inheriting = false;
    private T fieldValue = null;

    protected PropertyField()
    {
        // GWT Serialization
    }

    public PropertyField(T fieldValue)
    {
        this.fieldValue = fieldValue;
    }

    public boolean isInheriting()
    {
        return false;
    }

    void setInheriting(boolean inheriting)
    {
    }

    public T getValue()
    {
        return fieldValue;
    }

    /**
     * The null-aware check skips the write when the new value equals the current one, so an equal
     * value leaves the flag as it was. Example: with value 5, setValue(5) changes nothing, while
     * setValue(6) stores 6 and sets inheriting to false.
     */
    public void setValue(T fieldValue)
    {
        if (fieldValue != null ? !fieldValue.equals(this.fieldValue) : this.fieldValue != null)
        {
            this.fieldValue = fieldValue;
            this.inheriting = false;
        }
    }

    /**
     * Builds a new field around the same value object, so mutable values are shared; the copy's
     * inheriting flag is the default false.
     */
    public PropertyField<T> deepCopy()
    {
        return new PropertyField<T>(fieldValue);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        PropertyField target = (PropertyField) o;

        if (inheriting != target.inheriting)
        {
            return false;
        }
        if (fieldValue != null ? !fieldValue.equals(target.fieldValue) : target.fieldValue != null)
        {
            return false;
        }


        return true;
    }

    @Override
    public int hashCode()
    {
        int result = (inheriting ? 1 : 0);
        result = 31 * result + (fieldValue != null ? fieldValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("PF");
        sb.append("{inheriting=").append(inheriting);
        sb.append(", fieldValue=").append(fieldValue);
        sb.append('}');
        return sb.toString();
    }
}
