/*
 * Holds the dial-up settings of a DTMF pager provider: a phone number, serial-port parameters, two
 * timeouts, an initial string, a country and a maximum PIN length. Serial parameters are validated
 * by a lazily created SerialPortParametersChecker in their setters and again in checkProtocolData
 * after the inherited checks. Phone-number and timeout setters validate with the inherited
 * checkLength, checkRegex and checkRange before storing. The maximum PIN length uses -1 for "not
 * set", shown as null by the web getter and setter pair. getPhoneNumber fills in the country codes
 * from the Country when the number has none.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

public class DtmfServiceProvider extends PagerServiceProvider 
{
	private final int DEFAULT_NEXT_TIMEOUT = 10;
	private final int DEFAULT_WAIT_TIMEOUT = 30;
	/**
	 * Kept non-null: setPhoneNumber substitutes a new PhoneNumber when given null.
	 */
	private PhoneNumber phoneNumber = new PhoneNumber();
	/**
	 * The defaults 2400 baud, 8 data bits, 1 stop bit, parity 0 and flow control 1 each pass the
	 * checker's tests.
	 */
	private int baudrate = 2400;
	private int databits = 8;
	private int stopbits = 1;
	private int parity = 0;
	private int flowControl = 1;
	private int waitTimeout = DEFAULT_WAIT_TIMEOUT;
	private int waitNextTimeout = DEFAULT_NEXT_TIMEOUT;
	/**
	 * Marked transient, so Java serialization skips it; getChecker rebuilds it whenever it is
	 * null.
	 */
	private transient SerialPortParametersChecker checker;
	private String initialString;
	/**
	 * -1 marks "not set"; the default of 11 counts as set.
	 */
	private int maxPINLength = 11;
	private Country country;

	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")
	};

	// reverses the XOR encoding of the string literals
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 66;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 28;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 29;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public DtmfServiceProvider()
	{
		super();
		setProtocolCategory(MessageProtocol.DTMF);
	}


	@Override
	public int getMaxPINLength() 
	{
		return this.maxPINLength;
	}
	
	@Override
	public boolean isMaxPINLengthSet() 
	{
		// The only value treated as unset is -1.
		if ( this.maxPINLength != -1 ) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	@Override
	public void setMaxPINLength(int maxPINLength) 
	{
		// Zero clears the limit by storing -1; every other value, negatives included, is stored
		// without a check.
		if ( maxPINLength == 0 ) 
		{
			this.maxPINLength = -1;
			return;
		}
		this.maxPINLength = maxPINLength;
	}
	
	@Override
	public Integer getWebMaxPINLength() 
	{
		if ( this.maxPINLength == -1 ) 
		{
			return null;
		} 
		return Integer.valueOf( this.maxPINLength );
	}
	
	@Override
	public void setWebMaxPINLength(Integer webMaxPINLength) 
	{
		if ( webMaxPINLength == null ) 
		{
			this.maxPINLength = -1;
			return;
		}
		// -1 is stored without a range check; any other value must pass checkRange with lower
		// bound 1. For example, null and -1 both leave -1, while 6 is checked and then stored.
		if ( webMaxPINLength.intValue() != -1 ) 
			checkRange( STRINGS[4], webMaxPINLength, 1, null );
		this.maxPINLength = webMaxPINLength;
	}
	
	public Country getCountry() 
	{
		return country;
	}


	public void setCountry(Country country) 
	{
		this.country = country;
	}	
	
	public String getCountryCode()
	{
		// Requires setCountry to have been called with a non-null Country first.
		return country.getDialCode();
	}
	
	public String getAreaCode()
	{
		return phoneNumber.getAreaCode();
	}
	
	public void setAreaCode(String areaCode)
	{
		// Length (at most 10) is checked before the pattern from STRINGS[5]; the area code is
		// stored only if both checks return normally.
		checkLength(STRINGS[6], areaCode, null, 10); //Area code check
		checkRegex(STRINGS[6], areaCode, STRINGS[5]);
		phoneNumber.setAreaCode(areaCode);
	}

	public String getSecondNumber()
	{
		return phoneNumber.getExtension();
	}
	
	public void setSecondNumber(String secondNumber)
	{
		// Unlike the area code and number, the extension is stored without any check.
		phoneNumber.setExtension(secondNumber);
	}

	public String getNumber()
	{
		return phoneNumber.getNumber();
	}

	public void setNumber(String number)
	{
		// Up to 30 characters, then the pattern in STRINGS[1]; both use STRINGS[0] as the label.
		checkLength(STRINGS[0], number, null, 30);
		checkRegex(STRINGS[0], number, STRINGS[1]);
		phoneNumber.setNumber(number);
	}


	public PhoneNumber getPhoneNumber()
	{
		// Country data is copied into the stored number only when its country code is empty, so a
		// code set earlier is kept. The change stays on the stored object and is seen by later
		// calls.
		if (getCountry() != null)
		{
			if (phoneNumber != null)
			{
				if (StringUtility.isEmptyString(phoneNumber.getCountryCode()))
				{
					phoneNumber.setCountryCode(getCountry().getCountryCode());
					phoneNumber.setCountryDialCode(getCountry().getDialCode());
				}
			}
		}
		return phoneNumber;
	}

	public void setPhoneNumber(PhoneNumber phoneNumber)
	{
		this.phoneNumber = phoneNumber != null ? phoneNumber : new PhoneNumber();
	}


	public int getBaudrate()
	{
		return baudrate;
	}

	public void setBaudrate(int baudrate)
	{
		// The checker throws before assignment, so a rejected value leaves the previous baud rate
		// in place; the other serial setters follow the same order.
		getChecker().checkBaudrate(baudrate);
		this.baudrate = baudrate;
	}


	public int getParity()
	{
		return parity;
	}

	public void setParity(int parity)
	{
		getChecker().checkParity(parity);
		this.parity = parity;
	}

	public int getFlowControl()
	{
		return flowControl;
	}

	public void setFlowControl(int flowControl)
	{
		getChecker().checkFlowControl(flowControl);
		this.flowControl = flowControl;
	}

	public int getStopbits()
	{
		return stopbits;
	}

	public void setStopbits(int stopbits)
	{
		getChecker().checkStopbits(stopbits);
		this.stopbits = stopbits;
	}

	public int getDatabits()
	{
		return databits;
	}

	public void setDatabits(int databits)
	{
		getChecker().checkDatabits(databits);
		this.databits = databits;
	}


	public int getWaitTimeout()
	{
		return waitTimeout;
	}

	public void setWaitTimeout(int waitTimeout)
	{
		// Lower bound 2 for both timeouts; the defaults 30 and 10 both satisfy it.
		checkRange(STRINGS[3], waitTimeout, 2, null);
		this.waitTimeout = waitTimeout;
	}

	public int getWaitNextTimeout()
	{
		return waitNextTimeout;
	}

	public void setWaitNextTimeout(int waitNextTimeout)
	{
		checkRange(STRINGS[2], waitNextTimeout, 2, null);
		this.waitNextTimeout = waitNextTimeout;
	}


	@Override
	public void checkProtocolData()
	{
		// After the inherited checks, re-validates data bits, stop bits, parity and baud rate in
		// that order; the first failure throws.
		super.checkProtocolData();
		
		getChecker().checkDatabits(getDatabits());
		getChecker().checkStopbits(getStopbits());
		getChecker().checkParity(getParity());
		getChecker().checkBaudrate(getBaudrate());
	}

	private SerialPortParametersChecker getChecker()
	{
		// Created on first use and after deserialization, when the transient field is null again.
		if (checker == null)
		{
			checker = new SerialPortParametersChecker();
		}
		return checker;
	}


	public String getInitialString() 
	{
		return initialString;
	}

	public void setInitialString(String initialString) 
	{
		// Stored as given, with no check.
		this.initialString = initialString;
	}


	
	
}
