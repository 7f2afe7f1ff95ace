/*
 * Carries one of each kind of company custom field definition in a single request object, with six
 * slots filled by the full constructor or by the setters. The text and integer slots share the
 * type whose validate requires integer min and max strings. The decimal slot uses float bounds and
 * the list slot holds a value list. The checkbox and password slots use the base field type, which
 * has no bounds. Nothing here checks how many slots are set, and any of them may stay null.
 */
package com.mitebex.apex.web.soap;

public class SoapCompanyCustomFieldParameter
{
	SoapCompanyCustomFieldText customFieldText; 
	/**
	 * Typed as the text field class, so integer bounds go through the same integer parsing in its
	 * validate.
	 */
	SoapCompanyCustomFieldText customFieldInteger; 
	SoapCompanyCustomFieldDecimal customFieldDecimal; 
	SoapCompanyCustomFieldList customFieldList; 
	/**
	 * Checkbox and password carry no extra data, so they use the base class directly.
	 */
	SoapCompanyCustomField customFieldCheckbox;
	SoapCompanyCustomField customFieldPassword;
	
	public SoapCompanyCustomFieldParameter (SoapCompanyCustomFieldText customFieldText, SoapCompanyCustomFieldText customFieldInteger,
			SoapCompanyCustomFieldDecimal customFieldDecimal, SoapCompanyCustomFieldList customFieldList, SoapCompanyCustomField customFieldCheckbox,
			SoapCompanyCustomField customFieldPassword)
	{
			this.customFieldText = customFieldText;
			this.customFieldInteger = customFieldInteger;
			this.customFieldDecimal = customFieldDecimal; 
			this.customFieldList = customFieldList;
			this.customFieldCheckbox = customFieldCheckbox;
			this.customFieldPassword = customFieldPassword;	
	}
	
	public SoapCompanyCustomFieldParameter ()
	{
	}

	public SoapCompanyCustomField getCustomFieldCheckbox ()
	{
		return customFieldCheckbox;
	}
	public void setCustomFieldCheckbox (SoapCompanyCustomField customFieldCheckbox)
	{
		this.customFieldCheckbox = customFieldCheckbox;
	}

	public SoapCompanyCustomFieldDecimal getCustomFieldDecimal ()
	{
		return customFieldDecimal;
	}
	public void setCustomFieldDecimal (SoapCompanyCustomFieldDecimal customFieldDecimal)
	{
		this.customFieldDecimal = customFieldDecimal;
	}

	public SoapCompanyCustomFieldText getCustomFieldInteger ()
	{
		return customFieldInteger;
	}
	public void setCustomFieldInteger (SoapCompanyCustomFieldText customFieldInteger)
	{
		this.customFieldInteger = customFieldInteger;
	}

	public SoapCompanyCustomFieldList getCustomFieldList ()
	{
		return customFieldList;
	}
	public void setCustomFieldList (SoapCompanyCustomFieldList customFieldList)
	{
		this.customFieldList = customFieldList;
	}

	public SoapCompanyCustomField getCustomFieldPassword ()
	{
		return customFieldPassword;
	}
	public void setCustomFieldPassword (SoapCompanyCustomField customFieldPassword)
	{
		this.customFieldPassword = customFieldPassword;
	}

	public SoapCompanyCustomFieldText getCustomFieldText ()
	{
		return customFieldText;
	}
	public void setCustomFieldText (SoapCompanyCustomFieldText customFieldText)
	{
		this.customFieldText = customFieldText;
	}
	
}
