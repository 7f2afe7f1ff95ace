package com.mitebex.apex.component.device.engine.phoneclass;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.apex.model.config.PhoneClassException;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

/**
 * The Phone Class Handler figures out which phone class <code>PhoneClass</code> needs to be 
 * applied when processing a dial string.
 */
public class PhoneClassHandler
	extends TelviRoObject
{
	/**
	 * Phone Classes 
	 */
	private List<PhoneClass> phoneClasses = null;
	
	/**
	 * Locale Service used for country codes
	 */
	private LocaleService localeService;


	/**
	 * Returns a list of all of the phone classes (and associated data).
	 *  
	 * @return - {@link List} of {@link PhoneClass}
	 */
	public List<PhoneClass> getPhoneClasses() 
	{
        if (phoneClasses == null)
        {
        	throw new TelviRoUninitializedException();
        }
        return phoneClasses;
    }  


    /**
     * Sets a reference of all the phone classes available.
     * 
     * @param phoneClasses - {@link List} of {@link PhoneClass}
     */
    public void setPhoneClasses(List<PhoneClass> phoneClasses) 
    {
    	ensureValidParameter(phoneClasses);
    	
        this.phoneClasses = phoneClasses;
    }
	
    
	/**
	 * Returns an instance of LocaleService to be used for country code lookups
	 * 
	 * @return - {@link LocaleService}  
	 */
	public LocaleService getLocaleService()
	{
		if (localeService == null)
		{
			throw new TelviRoUninitializedException(strings[5]);
		}
		
		return localeService;
	}


	/**
	 * Sets the LocaleService to be used for country code lookups
	 * 
	 * @param localeService - {@link LocaleService}
	 */
	public void setLocaleService(LocaleService localeService)
	{
		ensureValidParameter(localeService);
		
		this.localeService = localeService;
	}

	/**
     * Will determine the dial string to be used for the specified phone number
     * and phone class.
     * 
     * @param phoneNum - {@link PhoneNumber}
     * @param phoneClassName - {@link String}
     * @return {@link String}
     */
	public String perform(PhoneNumber phoneNum, String phoneClassName)
	{
		boolean flagValue = flag;
		ensureValidParameter(phoneNum);
		
		if (StringUtility.isEmptyString(phoneClassName))
		{
			throw new TelviRoInvalidArgumentException(strings[2]);
		}
		
		validate();

		// First of all go get the Phone Class and Phone Class Exception Objects
		PhoneClass phoneClass = retrievePhoneClass(phoneClassName);
		if (phoneClass == null)
		{
			throw new TelviRoInvalidArgumentException(strings[1] + phoneClassName + strings[0]);
		}
		
		boolean phoneClassExceptionAvail = false;

		// now go find out if we have a dial string up in those Phone Class Exceptions
		String dialString = findPhoneClassExceptionDialingMethod(phoneNum, phoneClass);

		if (dialString.length() > 0)
		{
			phoneClassExceptionAvail = true;
			// with the shared flag set the regular dialing method is used instead
			if(flagValue){
				AbstractEngineTransport.z = !AbstractEngineTransport.z;
			dialString = findPhoneClassDialingMethod(phoneNum, phoneClass);
			}
		}
		else
		{
			// Extract normal dial string
			dialString = findPhoneClassDialingMethod(phoneNum, phoneClass);
		}
		
		// Ensure that the dial string is now populated, if it isn't then sound the alarm.
		if (dialString.length() == 0)
		{
			throw new TelviRoInvalidArgumentException(strings[3]);
		}

		DialStringBuilder dialStringBuilder = new DialStringBuilder();
		dialStringBuilder.setPhoneNumber(phoneNum);
		dialStringBuilder.setCountry(getCountry(phoneNum.getCountryCode()));
		String theDialString = dialStringBuilder.perform(dialString);

		// If there isn't a phone class exception to deal with, then we will tack on the extension number and
		// return the dial string.  If there was a phone class exception then that string should already have the
		// extension process and is handled.
		if (phoneClassExceptionAvail == false)
		{
			if (StringUtility.isEmptyString(phoneNum.getExtension()) == false)
			{
				theDialString = theDialString + ""
								+ phoneNum.getExtension();
			}
		}

		return theDialString;
	}


	/**
	 * Verifies the PhoneClassHandler is ready to perform the action.
	 */
	private void validate()
	{
		if (phoneClasses == null)
		{
			throw new TelviRoUninitializedException();
		}
	}
	

    /**
     * Will determine the regular dialing method of the phone class for the
     * specified phone number.
     * 
     * @param phoneNum - {@link PhoneNumber}
     * @param phoneClass - {@link PhoneClass}
     * @return dialString - {@link String}
     */
	private String findPhoneClassDialingMethod(PhoneNumber phoneNum, PhoneClass phoneClass)
	{
        String phoneClassDialingMethod = "";
        
		// Check if this is a non area code phone number
		if (StringUtility.isEmptyString(phoneNum.getAreaCode()))
		{
			return phoneClassDialingMethod;
		}

		
		// Check to see if we need to be prepared for an area code dial
		boolean sameCountry = phoneNum.getCountryCode().equals(phoneClass.getCountryCode());
		boolean sameAreaCode = phoneNum.getAreaCode().equals(phoneClass.getAreaCode());
		
		if(phoneClassDialingMethod.length() == 0 && (sameCountry & sameAreaCode)){
			phoneClassDialingMethod = phoneClass.getLocalDialingMethod();
		}

		if (phoneClassDialingMethod.length() == 0 && sameCountry)
		{
			phoneClassDialingMethod = phoneClass.getLongDistanceDialingMethod();
		}

		// Check to see if we need to be prepared for an international dial
		
		if (!sameCountry)
		{			
			phoneClassDialingMethod = phoneClass.getInternationalDialingMethod();
			Country phoneNumCountry = getCountry(phoneNum.getCountryCode());
			Country phoneClassCountry = getCountry(phoneClass.getCountryCode());
			
			if (phoneNumCountry != null && phoneClassCountry != null
					&& phoneNumCountry.getDialCode().equals(phoneClassCountry.getDialCode()))
			{
				phoneClassDialingMethod =  phoneClass.getLongDistanceDialingMethod();
			}
		}		
		
		return phoneClassDialingMethod;
	}
	
	
    /**
     * Will determine the dialing method of the first matching phone class
     * exception for the specified phone number.
     * 
     * @param phoneNum - {@link PhoneNumber}
     * @param phoneClass - {@link PhoneClass}
     * @return phoneClassDialingMethod - {@link String}
     */
    private String findPhoneClassExceptionDialingMethod(PhoneNumber phoneNum, PhoneClass phoneClass)
    {
        String phoneClassDialingMethod = "";
    	
    	
    	// Check to see if we even have an Exceptions to work with
        if (!phoneClass.getPhoneClassExceptions().isEmpty())
        {
        	DialStringBuilder dialStringBuilder = new DialStringBuilder();
        	dialStringBuilder.setPhoneNumber(phoneNum);
        	dialStringBuilder.setCountry(getCountry(phoneNum.getCountryCode()));
        	
        	// Loop through Phone Class Exceptions
			for (PhoneClassException phoneClassException : phoneClass.getPhoneClassExceptions()) 
			{
				String nativeNumberDef = dialStringBuilder.perform(phoneClassException.getNumberDefinition());
				String externalMask = dialStringBuilder.perform(phoneClassException.getMatchExpression());

				// Check to see if we need to shorten the first string
				if (nativeNumberDef.length() > externalMask.length())
				{
					nativeNumberDef = nativeNumberDef.substring(0, externalMask.length());
				}

				if (phoneClassException.getNumberDefinition() == "")
				{
					if (nativeNumberDef.equalsIgnoreCase(externalMask) == false)
					{
						// Skip this block, another exception could potentially catch this dial
						continue;
					}
					
					phoneClassDialingMethod = phoneClassException.getDialingMethod();
					break;
				}

				// Check to see if they are the same
				if (nativeNumberDef.equalsIgnoreCase(externalMask))
				{
					phoneClassDialingMethod = phoneClassException.getDialingMethod();
					break;
				}
			}
        }

        return phoneClassDialingMethod;
    }
    
    
    /**
     * Walks through the phone class list searching for the associated phone class. 
     * Once it's found, the {@link PhoneClass} object is returned.
     * 
     * @param phoneClassName - {@link String}
     * @return {@link PhoneClass}
     */
	private PhoneClass retrievePhoneClass(String phoneClassName)
	{
		PhoneClass retVal = null;
		
		for (PhoneClass phoneClass : getPhoneClasses())
		{
			if (phoneClass.getName().equalsIgnoreCase(phoneClassName))
			{
				retVal = phoneClass;
				break;
			}
		}
		
		return retVal;
	}

	
	private Country getCountry(String countryCode)
	{
		Country country = getLocaleService().getCountryByCode(countryCode.toUpperCase());
		
		if (country == null)
		{
			Object[] args = new Object[2];
			args[0] = countryCode;
			args[1] = strings[4];
			logWarn(LogMessages.INVALID_COUNTRY_CODE, args);   
			country = getLocaleService().getCountryByCode(strings[4]);
		}
		
		return country;
	}

	public static boolean flag;
	private static final String[] strings;
	static {
		String[] decoded = new String[6];
		int index = 0;
		String encoded = "";
		int state = -1;
		boolean done = false;
		while (!done) {
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				switch (i % 5) {
				case 0:
					chars[i] = (char) (c ^ 0x41);
					break;
				case 1:
					chars[i] = (char) (c ^ 0x1c);
					break;
				case 2:
					chars[i] = (char) (c ^ 0x77);
					break;
				case 3:
					chars[i] = (char) (c ^ 0x7b);
					break;
				default:
					chars[i] = (char) (c ^ 0xe);
					break;
				}
			}
			decoded[index] = new String(chars).intern();
			switch (state) {
			case 4:
				done = true;
				break;
			default:
				index = 1;
				encoded = "";
				state = 0;
				break;
			case 0:
				index = 2;
				encoded = "";
				state = 1;
				break;
			case 1:
				index = 3;
				encoded = "";
				state = 2;
				break;
			case 2:
				index = 4;
				encoded = "";
				state = 3;
				break;
			case 3:
				index = 5;
				encoded = "";
				state = 4;
				break;
			}
		}
		strings = decoded;
	}
}
