/*
 * Holds the settings of a pager provider whose protocol category the constructor sets to GEN: an
 * executable path, an argument list, a wait time and a split size. The split size uses -1 for "no
 * split", which the web getter and setter show as null; any other stored value has passed
 * checkRange with lower bound 10. checkProtocolData takes the place of the inherited check and
 * requires only a non-empty executable path.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

public class GenericServiceProvider extends PagerServiceProvider 
{
	private String exePath;
	private List<String> arguments;
	/**
	 * -1 means no split and is the default.
	 */
	private int splitSize = -1;


	/**
	 * Defaults to 0 and is stored by setWaitTime without any check.
	 */
	private int waitTime;

	private static final String STRING = decode("");

	// reverses the XOR encoding of the string literal
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 15;
					break;
				case 1:
					key = 99;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 101;
					break;
				default:
					key = 34;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public GenericServiceProvider()
	{
		setProtocolCategory(MessageProtocol.GEN);
	}
	
	@Override
	public int getSplitSize() 
	{
		return this.splitSize;
	}
	
	@Override
	public Integer getWebSplitSize() 
	{
		if ( this.splitSize == -1 ) 
			return null;
		return Integer.valueOf( this.splitSize );
	}
	
	@Override
	public void setWebSplitSize(Integer wbSplitSize) 
	{
		if ( wbSplitSize == null ) 
		{
			this.splitSize = -1;
			return;
		}
		// -1 is stored without a range check; other values must pass checkRange with lower bound
		// 10. For example, 5 goes to checkRange against 10, while 160 passes and is stored.
		if ( wbSplitSize.intValue() != -1 ) 
			checkRange( STRING, wbSplitSize, 10, null );
		this.splitSize = wbSplitSize.intValue();
	}
	
	@Override
	public void setSplitSize(int splitSize) 
	{
		// Both 0 and -1 clear the split size by storing -1; any other value is range-checked
		// against 10 before it is stored.
		if ( splitSize == 0 || splitSize == -1 ) 
		{
			this.splitSize = -1;
			return;
		}
		if ( splitSize != -1 ) 
			checkRange( STRING, splitSize, 10, null );
		this.splitSize = splitSize;
	}

	public String getExePath()
	{
		return exePath;
	}

	public void setExePath(String exePath)
	{
		this.exePath = exePath;
	}
	

	@Override
	public void checkProtocolData()
	{
		// An empty executable path, as judged by StringUtility.isEmptyString, raises
		// TelviRoInvalidDataException with the GEN_EMPTY_EXE_PATH message.
		if (StringUtility.isEmptyString(getExePath())) 
			throw new TelviRoInvalidDataException(logString(LogMessages.GEN_EMPTY_EXE_PATH));
		
	}

	public int getWaitTime()
	{
		return waitTime;
	}

	public void setWaitTime(int waitTime)
	{
		this.waitTime = waitTime;
	}

	public List<String> getArguments()
	{
		return arguments;
	}

	public void setArguments(List<String> arguments)
	{
		// The list reference is stored as given, so later changes by the caller show through
		// getArguments.
		this.arguments = arguments;
	}
	
	
}
