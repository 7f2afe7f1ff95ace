package com.mitebex.foundation.type;

import com.mitebex.foundation.attribute.Validatable;

/**
 * Class for storing an ID.
 */
public class ID implements Validatable
{
    String id = null;

    /**
     * Constructor.
     *
     * @param id The id
     */
    public ID(String id)
    {
        this.setId(id);
    }

    /**
     * Compare with a source id.
     * <p>
     * This comparison method does a case insensitive comparison.
     * </p>
     *
     * @param compareId The id to compare to
     * @return true if the id is the same as the source id
     */
    public boolean equals(String compareId)
    {
        boolean result = false;

        if (this.getId() != null)
        {
            result = this.getId().equalsIgnoreCase(compareId);
        }
        //If the source is NULL, then they would really have to be empty.  Double check.
        else if (compareId == null)
        {
            result = true;
        }

        return result;
    }

    /**
     * Compare with an object which may be a String, ID or any Object.
     *
     * @param compareObj The object to compare to
     * @return true if the object is the same as the source
     */
    @Override
    public boolean equals(Object compareObj)
    {
        boolean result = false;

        //If we have an object
        if (compareObj != null)
        {
            //If it is an ID class use our equals method
            if (compareObj instanceof ID)
            {
                result = this.equals((ID) compareObj);
            }
            //If it is a string use that comparison
            else if (compareObj instanceof String)
            {
                result = this.equals((String) compareObj);
            }
            //If we don't know what it is use toString and do a comparison
            else
            {
                result = this.equals(compareObj.toString());
            }
        }
        //If the source is NULL, then they would really have to be empty.  Double check.
        else if (this.getId() == null)
        {
            result = true;
        }

        return result;
    }

    /**
     * Compare with another object.
     * <p>
     * This comparison method does a case insensitive comparison.
     * </p>
     *
     * @param compareID The id to compare to
     * @return true if the id is the same as the source id
     */
    public boolean equals(ID compareID)
    {
        boolean result = false;

        //If we have an object
        if (compareID != null)
        {
            //Use the String match
            result = this.equals(compareID.toString());
        }
        //If the source is NULL, then they would really have to be empty.  Double check.
        else if (this.getId() == null)
        {
            result = true;
        }

        return result;
    }

    /**
     * Get this ID as a String.
     *
     * @return This ID as a string
     */
    public String toString()
    {
        return this.getId().toString();
    }

    /**
     * Convert the ID to lower case.
     *
     * @return The ID in lower case
     */
    public String toLowerCase()
    {
        return this.getId().toLowerCase();
    }

    /**
     * Convert the ID to upper case.
     *
     * @return The ID in upper case
     */
    public String toUpperCase()
    {
        return this.getId().toUpperCase();
    }

    /**
     * trim.
     *
     * @return The ID trimmed
     */
    public String trim()
    {
        return this.getId().trim();
    }

    /**
     * Hash code for the ID.
     * <p>
     * The ID is stored case sensitive but we make the hash code from a lower case version.
     * </p>
     *
     * @return The hashcode for the ID
     */
    public int hashCode()
    {
        return this.getId().toLowerCase().hashCode();
    }

    /**
     * Set the id.
     *
     * @param id The id to set
     */
    private void setId(String id)
    {
        if (id != null)
        {
            this.id = id.trim();
        }
    }

    /**
     * Get the id.
     *
     * @return The id
     */
    private String getId()
    {
        return this.id;
    }

    /**
     * Check if an ID is valid.
     *
     * @return true if valid
     */
    public boolean isValid()
    {
        boolean result = false;

        if ((this.getId() != null) && (this.getId().length() > 0))
        {
            result = true;
        }

        return result;
    }
}
