/*
 * Lets a stored zone record with its own id, name and offset text act as a java.util.TimeZone:
 * offset and daylight queries go to a standard zone looked up lazily from the inherited ID and
 * then cached. Equality, hashing and ordering use only that inherited ID, never the id, name or
 * offset fields.
 */
package com.mitebex.apex.model.location;

import java.util.Date;

public class TimeZone 
	extends java.util.TimeZone 
	implements Comparable
{
	private static final long serialVersionUID = -5824612385052815097L;
	
	private Long id;
	private String name;
	private String offset;
	/**
	 * Built once from getID() and then kept, so calling setID afterwards does not change which
	 * zone answers the delegated calls.
	 */
	private java.util.TimeZone internalTimeZone;
	
	public int getOffset (int era, 
						  int year, 
						  int month,
						  int day, 
						  int dayOfWeek, 
						  int milliseconds) 
	{
	    return getInternalTimeZone().getOffset(era, year, month, day, dayOfWeek, milliseconds);
	}
	
	public void setRawOffset (int offsetMillis)
	{
		getInternalTimeZone().setRawOffset(offsetMillis);		
	}
	
	public int getRawOffset ()
	{
		return getInternalTimeZone().getRawOffset();
	}
	
	public boolean useDaylightTime() 
	{
		return getInternalTimeZone().useDaylightTime();
	}

	public boolean inDaylightTime (Date date) 
	{
		return getInternalTimeZone().inDaylightTime(date);
	}

	/**
	 * @return Returns the id.
	 */
	public Long getId() 
	{
		return id;
	}
	
	/**
	 * @param id Sets the id.
	 */
	public void setId (Long id) 
	{
		this.id = id;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() 
	{
		return name;
	}

	/**
	 * @param name Sets the name.
	 */
	public void setName (String name) 
	{
		this.name = name;
	}

	public String getOffset() 
	{
		return offset;
	}
	
	public void setOffset (String offset) 
	{
		this.offset = offset;
	}
	
	private java.util.TimeZone getInternalTimeZone()
	{
		if (internalTimeZone == null)
		{
			// getTimeZone falls back to GMT for an ID it does not recognise, so an unknown ID
			// gives zero offsets instead of an error.
			internalTimeZone = java.util.TimeZone.getTimeZone(getID());	
		}
		return internalTimeZone;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals (Object other) 
	{
		if (other == null)
		{
			return false;
		}
		
		if (other instanceof TimeZone)
		{
			return getID().equals(((TimeZone)other).getID());
		}
		else
		{
			return false;
		}
	}
	
	public int hashCode()
	{
		return getID() == null ? 0 : getID().hashCode();
	}
	
    public int compareTo(Object other) 
	{
		return getID().compareTo(((TimeZone)other).getID());
    }
    
    /**
     * Returns null until some delegating method has built the internal zone; this method does not
     * start the lookup itself.
     */
    public String toString() 
    {
	    return internalTimeZone == null ? null : internalTimeZone.toString();
    }
}
