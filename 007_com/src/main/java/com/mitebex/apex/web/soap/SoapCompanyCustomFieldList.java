/*
 * A custom field whose allowed values come from a CustomFieldValueList. It adds that one list to
 * the base field and does no validation of its own.
 */
package com.mitebex.apex.web.soap;

public class SoapCompanyCustomFieldList extends SoapCompanyCustomField
{
	private CustomFieldValueList lists;

	public CustomFieldValueList getLists ()
	{
		return lists;
	}
	public void setLists (CustomFieldValueList lists)
	{
		this.lists = lists;
	}

	public SoapCompanyCustomFieldList (CustomFieldValueList lists)
	{
		this.lists = lists;
	}
	
	public SoapCompanyCustomFieldList ()
	{
		
	}
}
