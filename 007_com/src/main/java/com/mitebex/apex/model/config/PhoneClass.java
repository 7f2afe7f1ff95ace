/*
 * Describes a named phone class: its country and area codes, a description, the dialing methods
 * for local, long-distance and international calls, and a list of PhoneClassException entries. It
 * is either built empty and filled through setters, or built from a string passed to the
 * XStreamable superclass constructor. None of the setters check their input.
 */
package com.mitebex.apex.model.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhoneClass
   extends XStreamable
   implements Serializable
{
	private static final long serialVersionUID = -8687977570421095574L;
	private String name;
	private String description;
	private String countryCode;
	private String areaCode;
	private String localDialingMethod;
	private String longDistanceDialingMethod;
	private String internationalDialingMethod;
	/**
	 * May be null until it is first read, because getPhoneClassExceptions replaces null with an
	 * empty list; setPhoneClassExceptions can put null back.
	 */
	private List<PhoneClassException> phoneClassExceptions;

	public PhoneClass() {}

	public PhoneClass(String xstreamDATA)
	{
		super(xstreamDATA);
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAreaCode()
	{
		return this.areaCode;
	}

	public void setAreaCode(String areaCode)
	{
		this.areaCode = areaCode;
	}

	public String getCountryCode()
	{
		return this.countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getInternationalDialingMethod()
	{
		return this.internationalDialingMethod;
	}

	public void setInternationalDialingMethod(String internationalDialingMethod)
	{
		this.internationalDialingMethod = internationalDialingMethod;
	}

	public String getLocalDialingMethod()
	{
		return this.localDialingMethod;
	}

	public void setLocalDialingMethod(String localDialingMethod)
	{
		this.localDialingMethod = localDialingMethod;
	}

	public String getLongDistanceDialingMethod()
	{
		return this.longDistanceDialingMethod;
	}

	public void setLongDistanceDialingMethod(String longDistanceDialingMethod)
	{
		this.longDistanceDialingMethod = longDistanceDialingMethod;
	}

	public List<PhoneClassException> getPhoneClassExceptions()
	{
		// Because the same list object is stored and returned, callers can add to the returned
		// list directly, and those changes show up in this object.
		if (this.phoneClassExceptions == null)
		{
			this.phoneClassExceptions = new ArrayList<PhoneClassException>();
		}
		return this.phoneClassExceptions;
	}

	public void setPhoneClassExceptions(List<PhoneClassException> phoneClassExceptions)
	{
		this.phoneClassExceptions = phoneClassExceptions;
	}

	public List<Object> registerMyEquates()
	{
		// Because this calls getPhoneClassExceptions rather than reading the field, building the
		// list also creates the empty exception list when none exists, so this entry is never
		// null.
		return createEquatesList(
				getName(),
				getAreaCode(),
				getCountryCode(),
				getDescription(),
				getInternationalDialingMethod(),
				getLocalDialingMethod(),
				getLongDistanceDialingMethod(),
				getPhoneClassExceptions());
	}
}
