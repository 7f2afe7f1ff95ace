package com.mitebex.apex.component.scheduling.quartz;

import java.io.Serializable;
import java.util.UUID;

/**
 * 
 * This is an immutable identifier aiding as a key for objects managed by the scheduler.
 * 
 * @type-param T Unused.
 */
public class Key<T> implements Serializable,  Comparable<Key<T>> 
{
	/**
	 * The default group used if no group is specified in the constructor.
	 */
	public static final String DEFAULT_GROUP = "DEFAULT";
	
	private static final long serialVersionUID = -7141167957642391350L;
	
	
	private final String name;
    private final String group;
    
    /**
     * Shared switch read by the scheduling classes; a non-zero value alters their behaviour.
     */
    public static int flag;
    
    /**
     * Constructs the key with the given name and group.
     * 
     * @param name must not be null
     * @param group if null, {@link #DEFAULT_GROUP} is defaulted
     * @throws IllegalArgumentException when name is null
    */
    public Key(String name, String group) 
    {
    	if (name == null)
    	{
    		throw new IllegalArgumentException(messages[0]);
    	}
    	
        this.name = name;
        
        if (group == null)
        {
        	this.group = DEFAULT_GROUP;
        }
        
        else
        	
        {
            this.group = group;
        }
    }
    
    public static String createUniqueName(String group) 
    {
        if (group == null) 
        {
            group = Key.DEFAULT_GROUP;
        }
        
        UUID guidOne = UUID.randomUUID();
        UUID guidTwo = UUID.nameUUIDFromBytes(group.getBytes());
        return String.format(messages[1], guidTwo.toString().substring(24), guidOne.toString());
    }

    /**
     * Get the name portion of the key.
     * @return Name.
     */
    public String getName() 
    {
        return name;
    }

    /**
     * Get the group portion of the key.
     * @return Group.
     */
    public String getGroup() 
    {
        return group;
    }
    
    @Override
    public String toString() 
    {
        return getGroup() + '.' + getName();
    }

    /**
     * Return the computed hashcode.
     */
    @Override
    public int hashCode() 
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((group == null) ? 0 : group.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * Tells whether or not this object is equal to the given
     * <code>Object</code>.
     */
    @Override
    public boolean equals(final Object obj) 
    {
        if (this == obj) return true;
        
        if (obj == null) return false;
        
        if (getClass() != obj.getClass()) return false;
        Key other = (Key) obj;
        if (group == null) 
        {
            if (other.group != null) return false;
        } 
        else if (!group.equals(other.group)) return false;
        if (name == null) 
        {
            if (other.name != null) return false;
        } 
        else if (!name.equals(other.name)) return false;
       
        return true;
    }
    
    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final Key<T> o) 
    {
    	int val;
        if(this.group.equals(DEFAULT_GROUP) && !o.group.equals(DEFAULT_GROUP))
        {
            return -1;
        }
        
        else if(!this.group.equals(DEFAULT_GROUP) && o.group.equals(DEFAULT_GROUP))
        {
            return 1;
        }
        else
        
        {
            val = this.group.compareTo(o.getGroup());
        }
        
        if(val != 0)
        {
            return val;
        }
        
        return this.name.compareTo(o.getName());
    }
    
    private static final String[] messages;

    static
    {
    	String[] encoded = { "", "" };
    	messages = new String[encoded.length];
    	for (int index = 0; index < encoded.length; index++)
    	{
    		messages[index] = decode(encoded[index]);
    	}
    }
    
    private static String decode(String toDecode)
    {
    	char[] chars = toDecode.toCharArray();
        for (int cryptNum = 0; cryptNum < chars.length; ++cryptNum)
		{
            switch (cryptNum % 5)
			{
                case 0:
                	chars[cryptNum] ^= 15;
                    break;
                case 1:
                	chars[cryptNum] ^= 26;
                    break;
                case 2:
                	chars[cryptNum] ^= 113;
                    break;
                case 3:
                	chars[cryptNum] ^= 58;
                    break;
                default:
                	chars[cryptNum] ^= 95;
            }
        }
        return new String(chars).intern();
    }

}
