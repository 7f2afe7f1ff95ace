/*
 * Identifies a script object by a name and an object key, and is serializable. Equality compares
 * the name without regard to case and the key exactly, and hashCode lowercases the name so that
 * equal ids hash alike. toString joins decoded labels with both fields, and makeCopy builds a new
 * instance holding the same field values.
 */
package com.mitebex.foundation.interpreter.invoqscript.persistance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScriptObjectId 
	implements Serializable 
{
	/**
	 * Labels used by toString, decoded once at class load.
	 */
	private final static String strings[] = { decode(""), decode(""), decode("") };

	private static final long serialVersionUID = 1963406589186929542L;
	
	private String name 			= null;
	private String objectKey 		= null;
	
	// Strings are stored XOR-encoded with a repeating five-value key
	private static String decode (String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			// The position modulo five selects the key, and the XOR is reversible by running it
			// again.
			int key;
			switch (index % 5)
			{
				case 0:
					key = 6;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 50;
					break;
				default:
					key = 90;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public boolean equals(Object o) {
		boolean flag = false;
		if(this == o) {
			flag = true;
			return flag;
		}
		
		if(o instanceof ScriptObjectId)
		{
			ScriptObjectId objId = (ScriptObjectId) o;
			// Ids named "Abc" and "abc" with the same key are equal.
			flag = ((objId.name.equalsIgnoreCase(this.name)) && (objId.objectKey.equals(this.objectKey)));
		}
		return flag;
	}

	public int hashCode() {
		List buffer = new ArrayList();
		
		// Lowercasing mirrors equalsIgnoreCase. List.hashCode combines elements in order and
		// accepts a null element.
		buffer.add (this.name == null ? null : this.name.toLowerCase());
		buffer.add (this.objectKey);
		
		return buffer.hashCode();
	}

	public String toString ()
	{
		StringBuffer buffer = new StringBuffer ();
		
		// The output order is strings[2], the key, strings[1], strings[0], then the name.
		buffer.append (strings[2]);
		buffer.append (objectKey);
		buffer.append (strings[1]);
		buffer.append (strings[0]);
		buffer.append (name);
		buffer.append ("");
		
		
		return buffer.toString ();
	}
	
	/**
	 * Copies the private memebers of this instance 
	 * and returns a new copy  
	 */	
	public ScriptObjectId makeCopy ()
	{
		// The copy gets its own fields, so calling setters on it leaves this instance unchanged.
		ScriptObjectId clone = new ScriptObjectId ();
		
		clone.setName(this.getName());
		clone.setObjectKey(this.getObjectKey());
		
		return clone;
	}
}
