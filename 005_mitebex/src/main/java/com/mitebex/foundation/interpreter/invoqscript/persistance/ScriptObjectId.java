/*
 * Identifies a script object by a name and an object key, with value equality that ignores case in
 * the name but not in the key. The hash code lowercases the name to match that rule, so two equal
 * ids also hash alike. A small XOR routine turns stored character sequences into the constant
 * pieces that toString places around the two fields. makeCopy gives a separate id holding the same
 * two values.
 */
package com.mitebex.foundation.interpreter.invoqscript.persistance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScriptObjectId implements Serializable
{
    private static final long serialVersionUID = 1963406589186929542L;

    private String objectKey;
    
    private String name;

    // Encoded text pieces used by toString()
    private static final String[] TEXT = { decode(""), decode(""), decode("") };

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the objectKey
     */
    public String getObjectKey()
    {
        return objectKey;
    }

    /**
     * @param objectKey the objectKey to set
     */
    public void setObjectKey(String objectKey)
    {
        this.objectKey = objectKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        boolean equal = false;
        
        if (this == o)
        {
        	equal = true;
        }
        else if (o instanceof ScriptObjectId)
        {
            ScriptObjectId other = (ScriptObjectId) o;
     
            // The name match ignores case while the key must match exactly; for example, names
            // "Order" and "ORDER" with key "k1" count as equal.
            equal = other.name.equalsIgnoreCase(this.name) && other.objectKey.equals(this.objectKey);
        }
        
        return equal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        List<String> hashList = new ArrayList<String>();
        // Lowercasing here mirrors equalsIgnoreCase in equals, so "Order" and "ORDER" give the
        // same hash; a null name adds a null element, which the list hashes as zero.
        hashList.add(name == null ? null : name.toLowerCase());
        hashList.add(objectKey);
        
        return hashList.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // The output order is the third piece, the key, the first and second pieces, then the
        // name; a null field is appended as "null".
        buffer.append(TEXT[2]);
        buffer.append(objectKey);
        buffer.append(TEXT[0]);
        buffer.append(TEXT[1]);
        buffer.append(name);
        buffer.append("");
        
        return buffer.toString();
    }

    /**
     * Make a copy of the script object id.
     * 
     * @return the copy of this script object id.
     */
    public ScriptObjectId makeCopy()
    {
        ScriptObjectId copy = new ScriptObjectId();
        copy.setName(this.getName());
        copy.setObjectKey(this.getObjectKey());
        
        return copy;
    }

    /**
     * XORs every character with a repeating five-value pattern.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // XOR with the same key value is its own inverse, so running decode on its own output
            // gives back the input.
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        // Interning returns the pooled instance of the text, so equal decoded pieces share one
        // String object.
        return new String(chars).intern();
    }

    private static int keyAt(int index)
    {
        // The key cycles with period five: index 7 gives 7 % 5 = 2 and so the XOR value 23.
        switch (index % 5)
        {
            case 0:
                return 43;
            case 1:
                return 35;
            case 2:
                return 23;
            case 3:
                return 51;
            default:
                return 95;
        }
    }
}
