/*
 * Holds the settings for one phone line: its line number, whether it is a callout line, the ring
 * count to answer on, the call-in script and its package, the initial country and language, the
 * line class and a company. Most setters reject bad input at once with
 * TelviRoInvalidArgumentException. checkData later re-checks the whole object and throws
 * TelviRoInvalidDataException at the first field that is unset or out of range. All message texts
 * and the two locale defaults come from a static table that is built once, when the class is
 * initialised and before any instance exists.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;

/**
 * The phone line setting describes the properties of a phone line and how it runs.
 */
public class PhoneLineSetting implements Serializable
{
	private static final long serialVersionUID = 3257567325749065525L;
	
	private int lineNumber;
	private boolean calloutLine;
	private int answerOnRing;
	private String callinContactScript;
	private String callinScriptPackage;
	/**
	 * These defaults are read from the static table when an instance is constructed, which is
	 * after the static initializer has filled it, so slots 14 and 13 are already set.
	 */
	private String initialCountry = messages[14];
	private String initialLanguage = messages[13];
	private String phoneLineClass;
	private String company;
	/**
	 * Filled by the static block in slot order 0 to 14; slots 0 to 12 are error texts, and 13 and
	 * 14 seed the initial language and country.
	 */
	private static final String[] messages;
	
	// Decodes the obfuscated message table with a rotating XOR key.
	static
	{
		// Holds 15 slots, one per string the loop produces; the last string written goes to slot
		// 14.
		String[] decoded = new String[15];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		// Starting at -1 sends the first string through the default case into slot 0; each later
		// state n writes slot n+1, and state 13 writes slot 14.
		int state = -1;
		outer:
		while (true)
		{
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			// Both start phases handle every character; the phase only decides whether the
			// end-of-text check runs before the first character is transformed.
			if (length <= 1)
				phase = 0;
			else
				phase = 1;
			while (true)
			{
				if (phase == 0)
				{
					char[] work = buffer;
					int cursor = position;
					while (true)
					{
						char c = work[cursor];
						int key;
						// The key cycles with the character position, e.g. position 7 gives 7 % 5
						// = 2 and key 103, and position 9 falls to the default, also 103.
						switch (position % 5)
						{
							case 0:
								key = 66;
								break;
							case 1:
								key = 124;
								break;
							case 2:
								key = 103;
								break;
							case 3:
								key = 40;
								break;
							default:
								key = 103;
								break;
						}
						// XOR with the same key is its own inverse, so the character is
						// transformed in place inside the buffer.
						work[cursor] = (char) (c ^ key);
						position++;
						// Any non-empty text leaves after one character, so phase 1 re-checks the
						// end before the next one.
						if (limit != 0)
						{
							break;
						}
						work = buffer;
						cursor = limit;
					}
					phase = 1;
					continue;
				}
				if (limit <= position)
				{
					// Once every character is transformed, the buffer becomes an interned string
					// and is stored under the slot for the state this text began in.
					String value = new String(buffer).intern();
					switch (currentState)
					{
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							state = 1;
							continue outer;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							state = 2;
							continue outer;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							state = 3;
							continue outer;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							state = 4;
							continue outer;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							state = 5;
							continue outer;
						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							state = 6;
							continue outer;
						case 6:
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							state = 7;
							continue outer;
						case 7:
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "";
							state = 8;
							continue outer;
						case 8:
							target[index] = value;
							target = decoded;
							index = 10;
							encoded = "";
							state = 9;
							continue outer;
						case 9:
							target[index] = value;
							target = decoded;
							index = 11;
							encoded = "";
							state = 10;
							continue outer;
						case 10:
							target[index] = value;
							target = decoded;
							index = 12;
							encoded = "";
							state = 11;
							continue outer;
						case 11:
							target[index] = value;
							target = decoded;
							index = 13;
							encoded = "";
							state = 12;
							continue outer;
						case 12:
							target[index] = value;
							target = decoded;
							index = 14;
							encoded = "";
							state = 13;
							continue outer;
						case 13:
							target[index] = value;
							// The table is published only after slot 14 is written, so no partly
							// filled array is ever visible through messages.
							messages = decoded;
							break outer;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							state = 0;
							continue outer;
					}
				}
				phase = 0;
			}
		}
	}

	public void setLineNumber(int lineNumber)
	{
		// Zero and negative numbers are refused, so the default 0 remains only if the setter is
		// never called, and checkData catches that case.
		if(lineNumber<=0)
		{
			throw new TelviRoInvalidArgumentException(messages[9]);
		}
		this.lineNumber = lineNumber;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setCalloutLine(boolean calloutLine)
	{
		this.calloutLine = calloutLine;
	}

	public boolean isCalloutLine()
	{
		return calloutLine;
	}

	/**
	 * Nothing is checked here; checkData is the only place that requires a value above zero.
	 */
	public void setAnswerOnRing(int answerOnRing)
	{
		this.answerOnRing = answerOnRing;
	}

	public int getAnswerOnRing()
	{
		return answerOnRing;
	}

	public void setCallinContactScript(String callinContactScript)
	{
		// Both null and a zero-length string are refused, leaving the previous value in place.
		if(callinContactScript == null || callinContactScript.length() == 0)
		{
			throw new TelviRoInvalidArgumentException(messages[12]);
		}
		this.callinContactScript = callinContactScript;
	}

	public String getCallinContactScript()
	{
		return callinContactScript;
	}

	public void setCallinScriptPackage(String callinScriptPackage)
	{
		if(callinScriptPackage == null || callinScriptPackage.length() == 0)
		{
			throw new TelviRoInvalidArgumentException(messages[0]);
		}
		this.callinScriptPackage = callinScriptPackage;
	}

	public String getCallinScriptPackage()
	{
		return callinScriptPackage;
	}

	public void setInitialCountry(String initialCountry)
	{
		// Only null is refused here; checkData applies StringUtility.isEmptyString as a second
		// test.
		if(initialCountry == null)
		{
			throw new TelviRoInvalidArgumentException(messages[8]);
		}
		this.initialCountry = initialCountry;
	}

	public String getInitialCountry()
	{
		return initialCountry;
	}

	public void setInitialLanguage(String initialLanguage)
	{
		if(initialLanguage == null)
		{
			throw new TelviRoInvalidArgumentException(messages[11]);
		}
		this.initialLanguage = initialLanguage;
	}

	public String getInitialLanguage()
	{
		return initialLanguage;
	}

	public void setPhoneLineClass(String phoneLineClass)
	{
		if(phoneLineClass == null || phoneLineClass.length() == 0)
		{
			throw new TelviRoInvalidArgumentException(messages[10]);
		}
		this.phoneLineClass = phoneLineClass;
	}

	public String getPhoneLineClass()
	{
		return phoneLineClass;
	}
	
	public String getCompany()
	{
		return company;
	}
	
	/**
	 * Stored without checks, and checkData does not look at it.
	 */
	public void setCompany(String company)
	{
		this.company = company;
	}

	/**
	 * The checks run in a fixed order and stop at the first failure, so only the earliest problem
	 * is reported, each with its own message slot.
	 */
	public void checkData() throws TelviRoInvalidDataException
	{
		if(getLineNumber()<=0)
		{
			throw new TelviRoInvalidDataException(messages[4]);
		}
		if(getAnswerOnRing()<=0)
		{
			throw new TelviRoInvalidDataException(messages[6]);
		}
		if(StringUtility.isEmptyString(getCallinScriptPackage()))
		{
			throw new TelviRoInvalidDataException(messages[1]);
		}
		if(StringUtility.isEmptyString(getCallinContactScript()))
		{
			throw new TelviRoInvalidDataException(messages[5]);
		}
		if(StringUtility.isEmptyString(getInitialCountry()))
		{
			throw new TelviRoInvalidDataException(messages[3]);
		}
		if(StringUtility.isEmptyString(getInitialLanguage()))
		{
			throw new TelviRoInvalidDataException(messages[7]);
		}
		if(StringUtility.isEmptyString(getPhoneLineClass()))
		{
			throw new TelviRoInvalidDataException(messages[2]);
		}
	}
}
