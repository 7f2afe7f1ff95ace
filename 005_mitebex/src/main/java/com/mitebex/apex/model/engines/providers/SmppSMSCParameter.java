/*
 * Holds one SMSC parameter as a short tag and a string value, with the value length capped at 50
 * by the inherited check.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.model.TelviRoModelObject;

public class SmppSMSCParameter extends TelviRoModelObject
{

	private short tag;

	private String value;
	
	public short getTag()
	{
		return this.tag;
	}
	
	/**
	 * Widens the short with its sign kept, so a tag of -1 comes back as -1 and not 65535.
	 */
	public int getTagAsInteger()
	{
		return Integer.valueOf(this.tag);
	}

	public void setTag(short pTag)
	{
		  checkRange("Tag", new Integer(pTag), Integer.valueOf(Short.MIN_VALUE), Integer.valueOf(Short.MAX_VALUE));
		this.tag = pTag;
	}
	
	public void setTagAsInteger(int pTag)
	{
		  this.tag = (short) pTag;
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String pValue)
	{
		  checkLength("Value", pValue,null, 50);
		this.value = pValue;
	}
}
