package com.mitebex.apex.component.device.engine.phoneclass;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The Dial String builder takes phone class data in combination with the number
 * to be dialed in order to determine what the actual dial string<br>
 * should look like.<br>
 * <br>
 * Commands that are supported include the international country code, the
 * area code/standard calling code, the phone number, the extension, and a
 * command that grabs the last _n_ number of digits of the phone number.
 */
public class DialStringBuilder
    extends TelviRoObject
{
	/**
	 * The phone number to build the dial string for.
	 */
	private PhoneNumber phoneNumber = null;
	
	/**
	 * The countryCode in reference for the phone class.
	 */
	private Country country = null;
		
	
	/**
	 * Will return the phoneNumber the builder is dealing with.
	 * 
	 * @return - {@link PhoneNumber}
	 */
	private PhoneNumber getPhoneNumber()
	{
    	if (phoneNumber == null)
        {
        	throw new TelviRoUninitializedException();
        }
        return phoneNumber;
	}


	/**
	 * Set the PhoneNumber the builder will be working with.
	 * 
	 * @param phoneNumber - {@link PhoneNumber}
	 */
	public void setPhoneNumber(PhoneNumber phoneNumber)
	{
		ensureValidParameter(phoneNumber);
		
		this.phoneNumber = phoneNumber;
	}


	/**
	 * Returns the {@link Country} the builder is working with.
	 * 
	 * @return {@link Country}
	 */
	private Country getCountry()
	{
    	if (country == null)
        {
        	throw new TelviRoUninitializedException();
        }
        return country;
	}


	/**
	 * Set the {@link Country} the builder will be working with.
	 * 
	 * @param country - {@link Country}
	 */
	public void setCountry(Country country)
    {
		ensureValidParameter(country);
		
    	this.country = country;
    }


	/**
	 * Takes the configured phone class and determines the dialString as
	 * defined by the engine. The dialString argument should be a command
	 * string.
	 * 
	 * @param dialString - {@link String}
	 * @return {@link String}
	 */
	public String perform(String dialString)
	{
		boolean flag = PhoneClassHandler.flag;
		StringBuffer dialNumber = new StringBuffer();

		if (StringUtility.isEmptyString(dialString))
		{
			throw new TelviRoInvalidArgumentException(strings[2]);
		}
				
		validate();
		
		boolean countryCodeTrigger = false;
		
		for (int i = 0; i < dialString.length(); i++)
		{
			String command = dialString.substring(i, (i + 1));
			
			if (strings[1].contains(command))
			{
				// let the command be appended
				dialNumber.append(command);
			}
			else if ("".equalsIgnoreCase(command))
			{
				// pause command is passed through
				dialNumber.append(command);
			}
			else if ("".equalsIgnoreCase(command))
			{
				// flash command is passed through
				dialNumber.append(command);
			}
			else if (DialingCode.DIALING_CODE_COUNTRY.equalsIgnoreCase(command))
			{
				// adds the country code associated with the country specified
				countryCodeTrigger = true;
				
				// determine the country dial code and append it
				if (getCountry().getDialCode() == null)
				{
					dialNumber.append("");
				}
				else
				{
					dialNumber.append(getCountry().getDialCode());
				}
			}
			else if (DialingCode.DIALING_CODE_AREA_STD_CODE.equalsIgnoreCase(command))
			{
				// adds the area or standard code that's associated with the phone number specified
				String areaCode = getPhoneNumber().getAreaCode();
				
				// if a preceding international country code was called then the prefix
				// of the area code is dropped
				if ((countryCodeTrigger == true) && (areaCode.startsWith("")))
				{
					areaCode = areaCode.substring(1);
				}
				
				dialNumber.append(areaCode);
			}
			else if (DialingCode.DIALING_CODE_PHONE_NUMBER.equalsIgnoreCase(command))
			{
				// adds the phone number that's stored for the phone number specified
				dialNumber.append(StringUtility.stripPhoneNumber(getPhoneNumber().getNumber()));
			}
			else if (DialingCode.DIALING_CODE_EXTENSION.equalsIgnoreCase(command))
			{
				// adds the extension number that's stored for the phone number specified
				dialNumber.append(getPhoneNumber().getExtension());				
			}
			else if (DialingCode.DIALING_CODE_ENDING.equalsIgnoreCase(command))
			{
				try
				{
					// grab the last x number of digits for the phone number specified
					int numDigits = new Integer(dialString.substring((i + 1), (i + 2))).intValue();
					
					String tmpPhone = StringUtility.stripPhoneNumber(getPhoneNumber().getNumber());
					dialNumber.append(tmpPhone.substring(tmpPhone.length() - numDigits));
					
					// after the command is processed then increment the loop variable
					i++;
				}
				catch (Exception InvalidNumEx)
				{
					ExceptionLogging.aspectOf()
							.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(InvalidNumEx, ajc$tjp_0);
					throw new TelviRoInvalidArgumentException(strings[0] + InvalidNumEx.toString());					
				}
			}
		}

		// flips the shared handler flag while the transport flag is set
		if (AbstractEngineTransport.z)
		{
			PhoneClassHandler.flag = !flag;
		}

		return dialNumber.toString();
	}
	
	
	private void validate()
	{
		if (phoneNumber == null)
		{
			throw new TelviRoInvalidArgumentException(strings[4]);
		}
		
		if (country == null)
		{
			throw new TelviRoInvalidArgumentException(strings[3]);
		}
	}
	private static final String[] strings;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	static {
		String[] decoded = new String[7];
		int index = 0;
		String encoded = "";
		int state = -1;
		boolean done = false;
		while (!done) {
			decoded[index] = decode(encoded);
			switch (state) {
			case 5:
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
			case 4:
				index = 6;
				encoded = "";
				state = 5;
				break;
			}
		}
		strings = decoded;
		try {
			Factory factory = new Factory(strings[5], Class.forName(strings[6]));
			ajc$tjp_0 = factory.makeESJP(decode(""),
					factory.makeMethodSig("", decode(""), strings[6],
							decode(""), decode(""), "",
							decode("")), 75);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	/**
	 * Restores an obfuscated string literal.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// a single character gets an extra mask before the rolling key is applied
		if (chars.length == 1) {
			chars[0] ^= 0x38;
		}
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			switch (i % 5) {
			case 0:
				chars[i] = (char) (c ^ 0x39);
				break;
			case 1:
				chars[i] = (char) (c ^ 0x1c);
				break;
			case 2:
				chars[i] = (char) (c ^ 0x38);
				break;
			case 3:
				chars[i] = (char) (c ^ 0x1f);
				break;
			default:
				chars[i] = (char) (c ^ 0x38);
				break;
			}
		}
		return new String(chars).intern();
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
}
