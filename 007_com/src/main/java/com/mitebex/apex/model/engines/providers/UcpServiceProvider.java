/*
 * Holds settings shared by UCP providers on top of PagerServiceProvider: maximum message length,
 * originator, user name, password, encoding and command level. Setters validate length or range
 * through inherited checks before assigning. Maximum message length uses -1 for "undefined":
 * setMaxMessageLength maps 0 to it, setWebMaxMessageLength maps null to it, and
 * getWebMaxMessageLength maps it back to null, so an empty web field round-trips.
 */
package com.mitebex.apex.model.engines.providers;

import java.util.ArrayList;

public class UcpServiceProvider extends PagerServiceProvider 
{
	
	//encodings
	/**
	 * GSM default alphabet encoding.
	 */
	public static final int ENCODE_GSM = 1;
	/**
	 * ASCII text encoded in HEX format.
	 */
	public static final int ENCODE_HEX = 0;
		
	// command levels
	public static final String LEVEL_1 = "";
	public static final String LEVEL_30 = "";
	public static final String LEVEL_50 = "";
	public static final String LEVEL_1S = "";
	
	

	/**
	 * Defaults to 160, and -1 means undefined. Values set through the setters are range-checked
	 * with a minimum of 10.
	 */
	private int maxMessageLength = 160;
	private String originator;
	private String userName;
	private String password;
	private int encoded;
  
	private String commandLevel;
	
	// strings are stored XOR-encoded and decoded once on class load
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode("")
	};
	
	/**
	 * Uses the same per-position XOR as the other providers, with keys 109, 86, 28, 71 and 47. For
	 * example, index 3 uses key 71.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 109;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 28;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 47;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	
	
	public int getMaxMessageLength() {
		return maxMessageLength;
	}
	
	public void setMaxMessageLength(int value) 
	{
		// zero is stored as undefined (-1)
		if(value == 0)
		{
			maxMessageLength = -1;
			return;
		}
		// Skips the range check for -1. For example, 0 stores -1, -1 stores -1 unchecked, and 200
		// is checked against the minimum of 10 with no upper bound, then stored.
		if(value != -1)
		{
			checkRange(STRINGS[1], value, 10, null);                      
		}
		maxMessageLength = value;
	}
	
	// null is stored as undefined (-1)
	public void setWebMaxMessageLength(Integer value) 
	{
		if(value == null)
		{
			maxMessageLength = -1;
			return;
		}
		// The Integer is passed to checkRange as is, and only its int value is stored.
		if(value.intValue() != -1)
		{
			checkRange(STRINGS[1], value, 10, null);                      
		}
		maxMessageLength = value.intValue();
	}
	
	public Integer getWebMaxMessageLength()
	{
		// the undefined value is returned as null
		if(maxMessageLength == -1)
		{
			return null;
		}
		return Integer.valueOf(maxMessageLength);
	}
	
	
	/**
	 * @return  String 
	 */
	public String getPassword() 
	{
		return password;
	}
	
	public void setPassword(String password) 
	{
		// Allows at most 100 characters; setUserName uses the same limit and setOriginator allows
		// 1000.
		checkLength(STRINGS[3], password, null, 100);	
		this.password = password;
	}
	
	public String getUserName() 
	{
		return userName;
	}
	
	public void setUserName(String userName) 
	{
		checkLength(STRINGS[2], userName, null, 100);
		this.userName = userName;
	}
	
	public String getOriginator()
	{
		return originator;
	}
	public void setOriginator(String originator) 
	{
		checkLength(STRINGS[0], originator, null, 1000);	
		this.originator = originator;
	}
	
	public String getCommandLevel()
	{
		return commandLevel;
	}
	/**
	 * This method sets the commandLevel object.
	 */
	public void setCommandLevel(String value)
	{
		// Not validated against getCommandLevelList, so any string, including null, is accepted.
		commandLevel = value;
	}
	
	public ArrayList<String> getCommandLevelList()
	{
		// Builds a new list on each call with LEVEL_1, LEVEL_30 and LEVEL_50 in that order;
		// LEVEL_1S is not part of it.
		ArrayList<String> list = new ArrayList<String>();
		list.add(LEVEL_1);
		list.add(LEVEL_30);
		list.add(LEVEL_50);
		return list;
	}
	
	public int getEncoded()
	{
		return encoded;
	}
	
	public void setEncoded(int encoding)
	{
		// Stores any int without checking it against ENCODE_GSM or ENCODE_HEX.
		encoded = encoding;
	}
	
}
