/*
 * Settings for one phone line: the line number, whether it is a callout line, the ring to answer
 * on, the call-in script package and contact script with its org value, the initial country and
 * language, and a line class. The no-argument constructor fills the string fields from constants
 * produced by decode, and sets calloutLine to true and answerOnRing to 1. The string constructor
 * hands its data to XStreamable and applies none of these defaults. registerMyEquates passes eight
 * of the fields to the inherited createEquatesList, leaving out the call-in contact script org.
 */
package com.mitebex.apex.model.config;

import java.io.Serializable;
import java.util.List;

public class PhoneLine
   extends XStreamable
   implements Serializable
{
	private static final long serialVersionUID = 8636605214973421896L;

	/**
	 * These static constants are decoded once, when the class is initialized, and interning makes
	 * each one the pooled String for its text.
	 */
	private static final String DEFAULT_INITIAL_COUNTRY = decode("");
	private static final String DEFAULT_INITIAL_LANGUAGE = decode("");
	private static final String DEFAULT_CALLIN_SCRIPT = decode("");
	private static final String DEFAULT_PHONE_LINE_CLASS = decode("");

	/**
	 * Unlike the constants above, this is an instance field, so decode runs for every new
	 * PhoneLine. Field initializers run before the constructor body, so the value is ready when
	 * the no-argument constructor reads it.
	 */
	final String DEFAULT_CALLIN_SCRIPT_ORG = decode("");

	private boolean calloutLine;
	private int lineNumber;
	private int answerOnRing;
	private String callinContactScript;
	private String callinContactScriptOrg;
	private String callinScriptPackage;
	private String initialCountry;
	private String initialLanguage;
	private String phoneLineClass;

	public PhoneLine() 
	{
		this.calloutLine = true;
		this.answerOnRing = 1;

		// The package and the contact script both start from the same constant.
		this.callinScriptPackage = DEFAULT_CALLIN_SCRIPT;
		this.callinContactScript = DEFAULT_CALLIN_SCRIPT;
		this.callinContactScriptOrg = DEFAULT_CALLIN_SCRIPT_ORG;
		this.initialCountry = DEFAULT_INITIAL_COUNTRY;
		this.initialLanguage = DEFAULT_INITIAL_LANGUAGE;
		this.phoneLineClass = DEFAULT_PHONE_LINE_CLASS;
	}

	public PhoneLine(String xStreamData)
	{
		super(xStreamData);
	}

	/*
	 * Restores an obfuscated default value by XOR-ing each character
	 * with a rotating five value mask.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// The mask depends only on the position modulo 5, so positions 0 and 5 share mask 76
			// and position 7 uses mask 94. XOR with the same mask undoes itself, so applying
			// decode twice gives back the input.
			switch (i % 5)
			{
				case 0:
					mask = 76;
					break;
				case 1:
					mask = 80;
					break;
				case 2:
					mask = 94;
					break;
				case 3:
					mask = 124;
					break;
				default:
					mask = 64;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public int getAnswerOnRing()
	{
		return this.answerOnRing;
	}

	public void setAnswerOnRing(int answerOnRing)
	{
		this.answerOnRing = answerOnRing;
	}

	public String getCallinContactScript()
	{
		return this.callinContactScript;
	}

	public void setCallinContactScript(String callinContactScript)
	{
		this.callinContactScript = callinContactScript;
	}

	public String getCallinContactScriptOrg()
	{
		return this.callinContactScriptOrg;
	}

	public void setCallinContactScriptOrg(String callinContactScriptOrg)
	{
		this.callinContactScriptOrg = callinContactScriptOrg;
	}

	public String getCallinScriptPackage()
	{
		return this.callinScriptPackage;
	}

	public void setCallinScriptPackage(String callinScriptPackage)
	{
		this.callinScriptPackage = callinScriptPackage;
	}

	public boolean getCalloutLine()
	{
		return this.calloutLine;
	}

	public void setCalloutLine(boolean calloutLine)
	{
		this.calloutLine = calloutLine;
	}

	public String getInitialCountry()
	{
		return this.initialCountry;
	}

	public void setInitialCountry(String initialCountry)
	{
		this.initialCountry = initialCountry;
	}

	public String getInitialLanguage()
	{
		return this.initialLanguage;
	}

	public void setInitialLanguage(String initialLanguage)
	{
		this.initialLanguage = initialLanguage;
	}

	public int getLineNumber()
	{
		return this.lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public String getPhoneLineClass() 
	{
		return phoneLineClass;
	}

	public void setPhoneLineClass(String phoneLineClass)
	{
		this.phoneLineClass = phoneLineClass;
	}

	public List<Object> registerMyEquates()
	{
		return createEquatesList(
				getAnswerOnRing(),
				getCallinScriptPackage(),
				getCallinContactScript(),
				getCalloutLine(),
				getInitialCountry(),
				getInitialLanguage(),
				getLineNumber(),
				getPhoneLineClass());
	}
}
