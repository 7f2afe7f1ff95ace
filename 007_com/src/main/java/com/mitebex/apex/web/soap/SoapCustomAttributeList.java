/*
 * Wraps an array of custom attributes as one SOAP value. The array is stored and returned as
 * given.
 */
package com.mitebex.apex.web.soap;

public class SoapCustomAttributeList
{
	SoapCustomAttribute[] customAttribute;

	public SoapCustomAttribute[] getCustomAttribute ()
	{
		return customAttribute;
	}
	public void setCustomAttribute (SoapCustomAttribute[] customAttribute)
	{
		this.customAttribute = customAttribute;
	}
}
