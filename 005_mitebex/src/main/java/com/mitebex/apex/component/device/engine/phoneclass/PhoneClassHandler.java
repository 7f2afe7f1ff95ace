/*
 * Chooses a dialing pattern for a phone number from a named phone class and expands it with
 * DialStringBuilder. The phone class list and the locale service must be set first; validate
 * checks only the list, so a missing locale service surfaces later, when a country is looked up.
 * perform finds the class by name, ignoring case, and tries its exception rules first. Otherwise
 * it picks the local, long-distance or international method by comparing country and area codes.
 * The chosen pattern is then expanded, and the extension is appended unless an exception rule
 * supplied the pattern.
 */
package com.mitebex.apex.component.device.engine.phoneclass;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.apex.model.config.PhoneClassException;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Iterator;
import java.util.List;

/**
 * Given a list of phone classes, a locale service, and a phone number, build the appropriate dial string.
 */
public class PhoneClassHandler extends TelviRoObject
{
	private List<PhoneClass> phoneClasses;
	private LocaleService localeService;

	public PhoneClassHandler()
	{
		phoneClasses = null;
	}
	
	public List<PhoneClass> getPhoneClasses()
	{
		if (phoneClasses == null)
		{
			throw new TelviRoUninitializedException();
		}
		return phoneClasses;
	}
	
	public void setPhoneClasses(final List<PhoneClass> phoneClasses)
	{
		ensureValidParameter(phoneClasses);
		this.phoneClasses = phoneClasses;
	}
	
	public LocaleService getLocaleService()
	{
		if (localeService == null)
		{
			throw new TelviRoUninitializedException("");
		}
		return localeService;
	}
	
	public void setLocaleService(final LocaleService localeService)
	{
		ensureValidParameter(localeService);
		this.localeService = localeService;
	}
			
	// Find the named phone class and build the dial string for the called number using its dialing method
	public String perform(final PhoneNumber phoneNumber, final String phoneClassObjectName)
	{
		ensureValidParameter(phoneNumber);
		if (StringUtility.isEmptyString(phoneClassObjectName))
		{
			throw new TelviRoInvalidArgumentException("");
		}
		validate();
		
		String ret = "";
		PhoneClass retrievedPhoneClass = retrievePhoneClass(phoneClassObjectName);
		
		if (retrievedPhoneClass == null)
		{
			throw new TelviRoInvalidArgumentException("" + phoneClassObjectName + "");
		}
		
		// When an exception rule supplied the pattern, the extension is not appended afterwards.
		boolean hasExtension = false;
		
		ret = findPhoneClassExceptionDialingMethod(phoneNumber, retrievedPhoneClass);
		if (ret.length() > 0)
		{
			hasExtension = true;
		}
		else
		{
			ret = findPhoneClassDialingMethod(phoneNumber, retrievedPhoneClass);
		}
		
		// Also reached when the number has no area code and no exception rule matched, because the
		// fallback then returns empty.
		if (ret.length() == 0)
		{
			throw new TelviRoInvalidArgumentException("");
		}
		
		final DialStringBuilder dsb = new DialStringBuilder();
		dsb.setPhoneNumber(phoneNumber);
		// getCountry falls back to a default country when the code is unknown, so this setter
		// receives a default in place of a missing country.
		dsb.setCountry(getCountry(phoneNumber.getCountryCode()));
		
		ret = dsb.perform(ret);
		
		if (!hasExtension)
		{
			if (!StringUtility.isEmptyString(phoneNumber.getExtension()))
			{
				ret += "" + phoneNumber.getExtension();
			}
		}
		
		return ret;
	}

	private void validate()
	{
		if (phoneClasses == null)
		{
			throw new TelviRoUninitializedException();
		}
	}

	private String findPhoneClassDialingMethod(final PhoneNumber phoneNumber, final PhoneClass retrievedPhoneClass)
	{
		// A length of zero marks "no method chosen yet", so the first matching rule below wins.
		short strLength = 0;
		
		String ret = "";
		
		if (StringUtility.isEmptyString(phoneNumber.getAreaCode()))
		{
			ret = "";
		}
		else
		{
			boolean countryMatch = phoneNumber.getCountryCode().equals(retrievedPhoneClass.getCountryCode());
			boolean areaCodeMatch = phoneNumber.getAreaCode().equals(retrievedPhoneClass.getAreaCode());
			// Order of choice: both codes match gives local, and country only gives long distance;
			// an empty local method also falls through to long distance.
			if (ret.length() == strLength && (countryMatch & areaCodeMatch))
			{
				ret = retrievedPhoneClass.getLocalDialingMethod();
			}
			if (ret.length() == strLength && (countryMatch))
			{
				ret = retrievedPhoneClass.getLongDistanceDialingMethod();
			}
			
			// A different country code normally gives international, but two countries that share
			// a dial code are dialed as long distance.
			if (!countryMatch)
			{
				ret = retrievedPhoneClass.getInternationalDialingMethod();
				Country calledNumberCountry = getCountry(phoneNumber.getCountryCode());
				Country phoneClassCountry = getCountry(retrievedPhoneClass.getCountryCode());
				if (calledNumberCountry != null && phoneClassCountry != null)
				{
					if (calledNumberCountry.getDialCode().equals(phoneClassCountry.getDialCode()))
					{
						ret = retrievedPhoneClass.getLongDistanceDialingMethod();
					}
				}
			}
			
		}
		
		return ret;
	}

	private String findPhoneClassExceptionDialingMethod(final PhoneNumber phoneNumber,
									final PhoneClass retrievedPhoneClass)
	{
		String ret = "";

		if (!retrievedPhoneClass.getPhoneClassExceptions().isEmpty())
		{
			final DialStringBuilder dsb = new DialStringBuilder();
			dsb.setPhoneNumber(phoneNumber);
			dsb.setCountry(getCountry(phoneNumber.getCountryCode()));
			
			for (final Iterator<PhoneClassException> it = retrievedPhoneClass.getPhoneClassExceptions().iterator(); it.hasNext(); )
			{
				final PhoneClassException pce = it.next();
				// The match expression is expanded with the same builder, so its tokens are filled
				// from the called number too. The expanded number is cut to the pattern's length,
				// which makes this a prefix match: 5551234 against 555 compares 555 with 555 and
				// matches.
				String phoneNumberByDSB = dsb.perform(pce.getNumberDefinition());
				String patternByDSB = dsb.perform(pce.getMatchExpression());
				if (phoneNumberByDSB.length() > patternByDSB.length())
				{
					phoneNumberByDSB = phoneNumberByDSB.substring(0, patternByDSB.length());
				}
				
				if (pce.getNumberDefinition() == "")
				{
					if (phoneNumberByDSB.equalsIgnoreCase(patternByDSB))
					{
						ret = pce.getDialingMethod();
						break;
					}
				}
				
				// Rules are tried in list order, and the first match wins.
				if (phoneNumberByDSB.equalsIgnoreCase(patternByDSB))
				{
					ret = pce.getDialingMethod();
					break;
				}
			}
		}

		return ret;
	}
	
	/**
	 * Returns null when no name matches, and perform turns that into an invalid-argument
	 * exception.
	 */
	private PhoneClass retrievePhoneClass(final String phoneClassObjectName)
	{
		PhoneClass ret = null;
		for (final Iterator<PhoneClass> iterator = getPhoneClasses().iterator(); iterator.hasNext(); )
		{
			final PhoneClass phoneClass = iterator.next();
			if (phoneClass.getName().equalsIgnoreCase(phoneClassObjectName))
			{
				ret = phoneClass;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Codes are upper-cased before lookup. An unknown code logs a warning and is replaced by a
	 * fixed fallback lookup, which can itself return null.
	 */
	private Country getCountry(final String countryCode)
	{
		Country country = getLocaleService().getCountryByCode(countryCode.toUpperCase());
		if (country == null)
		{
			logWarn(LogMessages.INVALID_COUNTRY_CODE, new Object[]{countryCode, ""});
			country = getLocaleService().getCountryByCode("");
		}
		return country;
	}
	
}
