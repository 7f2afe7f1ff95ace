/*
 * Holds a trimmed string identifier and compares it without regard to case against strings, other
 * IDs or any object's toString. equals(Object) dispatches to equals(ID) or equals(String), and
 * equals(ID) reaches equals(String) through the other ID's toString. The static counter z and
 * FoundationRuntimeException.z are shared state read and incremented across these calls. While z
 * is 0, each equals method returns the case-insensitive result at once and skips the null checks
 * that follow.
 */
package com.mitebex.foundation.type;

import com.mitebex.foundation.attribute.Validatable;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

public class ID implements Validatable
{
    String id = null;

    public ID(String strid)
    {
        // setId trims the input and ignores null, so new ID(null) leaves id null.
        this.setId(strid);
    }

    public boolean equals(String id)
    {
        boolean result = false;
        if (this.getId() != null)
        {
            result = this.getId().equalsIgnoreCase(id);
            if(ID.z == 0) return result;
        }

        // Reached when id is null or z is nonzero; a null argument then yields true.
        if (id == null)
        {
            result = true;
        }

        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object id)
    {
       int aux = ID.z;
       boolean f = false;
       compare:
       {
           if(id != null)
           {
               if (id instanceof ID)
               {
                   f = this.equals((ID) id);
                   if(aux == 0) break compare;
               }
               
               if (id instanceof String)
               {
                   f = this.equals((String) id);
                   if(aux == 0) break compare;
               }
               
               f = this.equals(id.toString());
               if(aux == 0) break compare;
           }

           // Reached with a null argument or a nonzero z; a null id then yields true.
           if (this.getId() == null)
           {
               f = true;
           }
       }

       boolean result = f;
       if(FoundationRuntimeException.z != 0)
       {
           ++aux;
           ID.z = aux;
       }
       return result;
    }

    public boolean equals(ID id)
    {
        int aux = ID.z;
        boolean result = false;
        if (id != null)
        {
            result = this.equals(id.toString());
            if(aux == 0) return result;
            ++FoundationRuntimeException.z;
        }

        if (this.getId() == null)
        {
            result = true;
        }

        return result;
    }

    @Override
    public String toString()
    {
        // Throws NullPointerException when id is null; the other string helpers and hashCode do
        // the same.
        return this.getId().toString();
    }

    public String toLowerCase()
    {
        return this.getId().toLowerCase();
    }

    public String toUpperCase()
    {
        return this.getId().toUpperCase();
    }

    public String trim()
    {
        return this.getId().trim();
    }

    @Override
    public int hashCode()
    {
        // Lowercasing keeps the hash consistent with case-insensitive equality: "AB" and "ab" both
        // hash as "ab".
        return this.getId().toLowerCase().hashCode();
    }

    private void setId(String id)
    {
        if (id != null)
        {
            // Trimming makes " x " and "x" compare equal.
            this.id = id.trim();
        }
    }

    private String getId()
    {
        return this.id;
    }

    /* (non-Javadoc)
     * @see com.mitebex.foundation.attribute.Validatable#isValid()
     */
    @Override
    public boolean isValid()
    {
        boolean result = false;
        // Whitespace-only input was trimmed to empty, so it is invalid here.
        if (this.getId() != null && this.getId().length() > 0)
        {
            result = true;
        }
        return result;
    }

    public static int z = 0;

}
