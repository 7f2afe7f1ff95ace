/*
 * Holds three strings (category, escalation and identifier) in package-private fields with plain
 * accessors, and nothing here checks or converts them.
 */
package com.mitebex.apex.web.soap;

public class SoapFindRecipient
{

	String category;
	String escalation;
	String identifier;

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getEscalation()
	{
		return escalation;
	}

	public void setEscalation(String escalation)
	{
		this.escalation = escalation;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}
}
