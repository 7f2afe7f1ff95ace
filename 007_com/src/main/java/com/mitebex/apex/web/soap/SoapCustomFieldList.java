/*
 * Wraps an array of custom fields as one SOAP value, stored and returned as given.
 */
package com.mitebex.apex.web.soap;

public class SoapCustomFieldList
{
	private SoapCustomField[] customField;

	public SoapCustomField[] getCustomField ()
	{
		return customField;
	}
	public void setCustomField (SoapCustomField[] customField)
	{
		this.customField = customField;
	}
}
