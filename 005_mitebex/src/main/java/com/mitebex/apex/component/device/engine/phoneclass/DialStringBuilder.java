/*
 * Expands a dialing pattern into a dial string by reading the pattern one character at a time and
 * appending either that character or a piece taken from the configured phone number or country.
 * Both the phone number and the country must be set through their setters before perform is
 * called, and perform checks them before reading any characters. Each character is matched by at
 * most one branch, because every branch sets both flags and later branches test them. The builder
 * keeps no result between calls, so one instance can expand several patterns for the same number.
 */
package com.mitebex.apex.component.device.engine.phoneclass;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Builds a dial string for a phone number from a phone class dialing pattern.
 */
public class DialStringBuilder extends TelviRoObject
{
	private PhoneNumber phoneNumber;
	private Country country;
	
	public DialStringBuilder()
	{
		phoneNumber = null;
		country = null;
	}
	
	/**
	 * Throws instead of returning null, so a token that needs the number cannot quietly append
	 * "null".
	 */
	private PhoneNumber getPhoneNumber()
	{
		if (phoneNumber == null)
		{
			throw new TelviRoUninitializedException();
		}
		return phoneNumber;
	}
	
	public void setPhoneNumber(final PhoneNumber phoneNumber)
	{
		ensureValidParameter(phoneNumber);
		this.phoneNumber = phoneNumber;
	}

	private Country getCountry()
	{
		if (country == null)
		{
			throw new TelviRoUninitializedException();
		}
		return country;
	}
	
	public void setCountry(final Country country)
	{
		ensureValidParameter(country);
		this.country = country;
	}
	
	// Build the dialing string according to the phone class dialing pattern
	public String perform(final String phoneClassDialPattern)
	{
		String ret = "";
		StringBuffer dialStringBuffer = new StringBuffer();
		// Persists across characters: it is set only by the country dial code token, so the area
		// code is shortened only when that token comes earlier in the pattern.
		boolean useLocalNumber = false;
		boolean matchFound = false;
		boolean anyMatch = false;
		String characterMatch = "";
		if (StringUtility.isEmptyString(phoneClassDialPattern))
		{
			throw new TelviRoInvalidArgumentException("");
		}
		validate();
		int i = 0;
		
		while (i < phoneClassDialPattern.length())
		{
			characterMatch = phoneClassDialPattern.substring(i, i + 1);
			// Reset for every character so that each character gets its own single match.
			matchFound = false;
			anyMatch = false;
			
			if (("".contains(characterMatch)) && (!matchFound || !anyMatch))
			{
				dialStringBuffer.append(characterMatch);
				anyMatch = true;
				matchFound = true;
			}
			if (("".equalsIgnoreCase(characterMatch)) && (!matchFound || !anyMatch))
			{
				dialStringBuffer.append(characterMatch);
				anyMatch = true;
				matchFound = true;
			}
			if (("".equalsIgnoreCase(characterMatch)) && (!matchFound || !anyMatch))
			{
				dialStringBuffer.append(characterMatch);
				anyMatch = true;
				matchFound = true;
			}
			
			// add the country dial code
			if (("".equalsIgnoreCase(characterMatch)) && (!matchFound || !anyMatch))
			{
				useLocalNumber = true;
				// A country without a dial code still yields output; a fixed string is appended in
				// its place.
				if (getCountry().getDialCode() == null)
				{
					dialStringBuffer.append("");
				}
				else
				{
					dialStringBuffer.append(getCountry().getDialCode());
				}
				anyMatch = true;
				matchFound = true;
			}
			// add the area code
			if (("".equalsIgnoreCase(characterMatch)) && (!matchFound || !anyMatch))
			{
				String areaPrefix = getPhoneNumber().getAreaCode();
				// After the country code has been emitted, an area code that starts with the
				// configured prefix loses its first character.
				if (useLocalNumber && areaPrefix.startsWith(""))
				{
					areaPrefix = areaPrefix.substring(1);
				}
				dialStringBuffer.append(areaPrefix);
				anyMatch = true;
				matchFound = true;
			}
			// add the base phone number
			if (("".equalsIgnoreCase(characterMatch)) && (!matchFound || !anyMatch))
			{
				dialStringBuffer.append(StringUtility.stripPhoneNumber(getPhoneNumber().getNumber()));
				anyMatch = true;
				matchFound = true;
			}
			// add the extension
			if (("".equalsIgnoreCase(characterMatch)) && (!matchFound || !anyMatch))
			{
				dialStringBuffer.append(getPhoneNumber().getExtension());
				anyMatch = true;
				matchFound = true;
			}
			// add a portion of the base phone number (the digit right after this determines how many digits to use)
			if (("".equalsIgnoreCase(characterMatch)) && (!matchFound || !anyMatch))
			{
				try
				{
					// The digit after this token gives how many trailing digits to take; for
					// example, a count of 4 with stripped number 5551234 appends 1234, and a count
					// of 0 appends nothing. A missing or non-digit count, or a count longer than
					// the number, raises an exception that is rethrown as an invalid argument.
					int numberOfPhoneDigitsToUse = (new Integer(phoneClassDialPattern.substring(i + 1, i + 2)));
					String strippedPhoneNumber = StringUtility.stripPhoneNumber(getPhoneNumber().getNumber());
					dialStringBuffer.append(strippedPhoneNumber.substring(strippedPhoneNumber.length() - numberOfPhoneDigitsToUse));
					anyMatch = true;
					matchFound = true;
					i++; // skip the digit count
				}
				catch (Exception e)
				{
					throw new TelviRoInvalidArgumentException("" + e.toString());
				}
			}
			// Moves past the current character, or past the digit count when the branch above
			// already advanced once.
			i++;
		}
		ret = dialStringBuffer.toString();
		return ret;
	}
	
	/**
	 * Runs before the loop, so a missing number or country is reported as an invalid argument, not
	 * left to the getters.
	 */
	private void validate()
	{
		if (phoneNumber == null)
		{
			throw new TelviRoInvalidArgumentException("");
		}
		if (country == null)
		{
			throw new TelviRoInvalidArgumentException("");
		}
	}
	
}
