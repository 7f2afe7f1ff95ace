/*
 * Holds a UCP pager provider's connection settings: user name, password, originator, encoding,
 * command level, message length limit and plus-prefix flag. Most setters validate their value
 * through the inherited checkLength or checkRange calls. Message length uses -1 as its unset
 * value; the int setter maps 0 to -1, the web setter maps null to -1, and the web getter maps -1
 * back to null. Validation labels come from FIELD_NAMES, which is built at class load from
 * FIELD_NAME_KEY, so the key must be declared above it or it would still be null.
 */
package com.mitebex.apex.model.engines.providers;

import java.util.ArrayList;

public class UcpServiceProvider extends PagerServiceProvider
{

	/** Generated Serial Version UID **/
	private static final long serialVersionUID = -5569146918898334476L;

	public static final int ENCODE_HEX = 0;
	public static final int ENCODE_GSM = 1;

	public static final String LEVEL_1 = "";
	public static final String LEVEL_30 = "";
	public static final String LEVEL_50 = "";
	public static final String LEVEL_1S = "";

	// Connection fields
	private String userName;
	private String password;
	private String originator;

	private int encoded;
	private int maxMessageLength = 160;
	private String commandLevel;

	private Boolean destPrependPlus;

	public UcpServiceProvider()
	{
	}

	@Override
	public int getMaxMessageLength()
	{
		return maxMessageLength;
	}

	@Override
	public void setMaxMessageLength(int maxMessageLength)
	{
		// Zero is treated as unset and stored as -1; -1 itself skips checkRange, and any other
		// value is checked with 10 and null as its bounds.
		if(maxMessageLength == 0)
		{
			maxMessageLength = -1;
		}
		else
		{
			if(maxMessageLength != -1)
			{
				checkRange(FIELD_NAMES[2], maxMessageLength, 10, null);
			}
		}

		this.maxMessageLength = maxMessageLength;
	}

	@Override
	public void setWebMaxMessageLength(Integer maxMessageLength)
	{
		// Example: null stores -1, and getWebMaxMessageLength then returns null; 160 is
		// range-checked and stored as 160.
		if(maxMessageLength == null)
		{
			maxMessageLength = -1;
		}
		else
		{
			if(maxMessageLength != -1)
			{
				checkRange(FIELD_NAMES[2], maxMessageLength, 10, null);
			}
		}

		this.maxMessageLength = maxMessageLength;
	}

	@Override
	public Integer getWebMaxMessageLength()
	{
		if(maxMessageLength == -1)
		{
			return null;
		}

		return Integer.valueOf(maxMessageLength);
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		checkLength(FIELD_NAMES[3], password, null, 100);
		this.password = password;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		checkLength(FIELD_NAMES[0], userName, null, 100);
		this.userName = userName;
	}

	public String getOriginator()
	{
		return originator;
	}

	public void setOriginator(String originator)
	{
		checkLength(FIELD_NAMES[1], originator, null, 1000);
		this.originator = originator;
	}

	public String getCommandLevel()
	{
		return commandLevel;
	}

	public void setCommandLevel(String commandLevel)
	{
		this.commandLevel = commandLevel;
	}

	public ArrayList<String> getCommandLevelList()
	{
		// Only three of the four level constants are added, leaving out LEVEL_1S, and a new list
		// is built on every call.
		ArrayList<String> levels = new ArrayList<String>();

		levels.add(LEVEL_1);
		levels.add(LEVEL_30);
		levels.add(LEVEL_50);

		return levels;
	}

	public int getEncoded()
	{
		return encoded;
	}

	public void setEncoded(int encoded)
	{
		this.encoded = encoded;
	}

	@Override
	public boolean getDestPrependPlus()
	{
		// Until the setter runs the flag is null, which reads as false.
		return destPrependPlus != null && destPrependPlus;
	}

	public void setDestPrependPlus(boolean value)
	{
		destPrependPlus = value;
	}

	// Field names used in validation messages, stored XOR-encoded
	private static final int[] FIELD_NAME_KEY = { 35, 25, 101, 108, 85 };

	private static String decodeFieldName(String encodedName)
	{
		char[] chars = encodedName.toCharArray();
		// Character i is XOR-ed with key entry i mod 5, so the sixth character reuses the first
		// key value.
		for(int i = 0; i < chars.length; i++)
		{
			chars[i] = (char) (chars[i] ^ FIELD_NAME_KEY[i % FIELD_NAME_KEY.length]);
		}
		return new String(chars).intern();
	}

	private static final String[] FIELD_NAMES = {
		decodeFieldName(""),
		decodeFieldName(""),
		decodeFieldName(""),
		decodeFieldName("")
	};

}
