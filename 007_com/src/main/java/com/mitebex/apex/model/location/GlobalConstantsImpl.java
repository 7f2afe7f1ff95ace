package com.mitebex.apex.model.location;

import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.Comparator;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.model.time.LogMessages;
import com.mitebex.foundation.log.LogProxy;

/**
 * Implementation of a GlobalConstants class.
 */
public class GlobalConstantsImpl
	extends TelviRoAuditableModelObject
	implements GlobalConstants
{

	/**
	 * Field keys passed to the length checks, decoded once at class load.
	 */
	private static final String[] FIELD_KEYS = { decode(""), decode("") };

	/**
	 * @return id
	 * Get the id
	 */
	public long getId() { return id; }
	/**
	 * @param value
	 * Set the id
	 */
	public void setId(long value) { this.id = value; }

	/**
	 * @return String
	 * Get the name
	 */
	public String getName() { return this.name; }
	/**
	 * @param name
	 * Set the name
	 */
	public void setName(String name) 
	{ 
		checkLength(FIELD_KEYS[0], name, null, 100);
		this.name = name.toUpperCase(); 
	}
	
	/**
	 * @return String
	 * Get the value
	 */
	public String getValue() { return value;}
	/**
	 * @param value
	 * Set value
	 */
	public void setValue(String value)
	{
		checkLength(FIELD_KEYS[1], value, null, 1000);
		this.value = value;
	}
	
	/**
	 * @return String
	 * Get the description
	 */
	public String getDescription() { return description; }

	/**
	 * @param description
	 * Set the description
	 */
	public void setDescription(String description)
	{
	    checkLength(FIELD_KEYS[0], description, null, 4000);
		this.description = description;
	}
	
   /**
    * Sorts GlobalConstants by name.
    */
   public static Comparator<GlobalConstants> getDefaultComparator()
   {
	   return new DefaultComparator();
   }
   
   /**
    * Sorts GlobalConstants by value.
    */
   public static Comparator<GlobalConstants> getValueComparator()
   {
	   return new ValueComparator();
   }

	/**
	 * Decodes an encoded field key by XOR-ing each character with a rotating key.
	 */
	private static String decode(String encoded)
	{
		final int[] key = { 30, 72, 96, 5, 26 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}
   
	/**
	 * Global constants name.
	 */
	private String name;
	
	/**
	 * Global constants value
	 */
	private String value;
	
	/**
	 * Global constants description
	 */
	private String description;

	/**
	 * id
	 */
	private long id;


/**
 * Comparator
 */
public static class DefaultComparator
	implements Comparator<GlobalConstants>
{
	public int compare(GlobalConstants o1, GlobalConstants o2)
	{
		if ( null == o1 || null == o2)
		{
			throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
		}

		return o1.getName().compareToIgnoreCase(o2.getName());
	}
	
	static LogProxy proxy = new LogProxy(GroupImpl.DefaultCoverageComparator.class);

}

/**
 * Comparator
 */
public static class ValueComparator implements Comparator<GlobalConstants>
{
	public int compare(GlobalConstants o1, GlobalConstants o2)
	{
		if ( null == o1 || null == o2)
		{
			throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
		}
		
		return o1.getValue().compareToIgnoreCase(o2.getValue());
	}
	
	static LogProxy proxy = new LogProxy(ValueComparator.class);
	
}
}
