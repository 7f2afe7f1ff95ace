/*
 * Holds one exception rule attached to a phone class: a description, the owning phone class name,
 * a number definition, a match expression and a dialing method, all stored as plain strings
 * without checks.
 */
package com.mitebex.apex.model.config;

import java.io.Serializable;
import java.util.List;

public class PhoneClassException
   extends XStreamable
   implements Serializable
{
	private static final long serialVersionUID = -4864488491729264077L;
	private String description;
	private String phoneClassName;
	private String numberDefinition;
	private String matchExpression;
	private String dialingMethod;

	public PhoneClassException() {}

	/**
	 * This body sets no fields; only the superclass constructor acts on the string.
	 */
	public PhoneClassException(String xstreamDATA)
	{
		super(xstreamDATA);
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDialingMethod()
	{
		return this.dialingMethod;
	}

	public void setDialingMethod(String dialingMethod)
	{
		this.dialingMethod = dialingMethod;
	}

	public String getMatchExpression()
	{
		return this.matchExpression;
	}

	public void setMatchExpression(String matchExpression)
	{
		this.matchExpression = matchExpression;
	}

	public String getNumberDefinition()
	{
		return this.numberDefinition;
	}

	public void setNumberDefinition(String numberDefinition)
	{
		this.numberDefinition = numberDefinition;
	}

	public String getPhoneClassName()
	{
		return this.phoneClassName;
	}

	public void setPhoneClassName(String phoneClassName)
	{
		this.phoneClassName = phoneClassName;
	}

	public List<Object> registerMyEquates()
	{
		// Passes all five fields to the inherited createEquatesList, in getter-name order.
		return createEquatesList(
				getDescription(),
				getDialingMethod(),
				getMatchExpression(),
				getNumberDefinition(),
				getPhoneClassName());
	}
}
