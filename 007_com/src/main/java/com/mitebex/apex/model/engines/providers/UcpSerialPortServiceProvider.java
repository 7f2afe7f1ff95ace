/*
 * Holds the settings of a UCP provider reached over a serial line: the phone number to dial, an
 * optional country, and the line parameters (baud rate, data bits, stop bits, parity, flow
 * control, handshaking and initial string). Most setters store a value only after inherited
 * length, range or pattern checks and a lazily created SerialPortParametersChecker have returned.
 * checkProtocolData runs the inherited checks, then requires a non-empty phone number and
 * re-checks the stored line parameters. The constructor marks the protocol category as PUCP.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

public class UcpSerialPortServiceProvider extends UcpServiceProvider 

{
	
	
	/**
	 * Starts as an empty PhoneNumber, and setPhoneNumber refuses null, so the getters dereference
	 * it without a null check.
	 */
	private PhoneNumber phoneNumber = new PhoneNumber();
	/**
	 * Together with the next four fields, these are the defaults used until a setter is called;
	 * they never pass through the checker until checkProtocolData runs.
	 */
	private int baudrate = 2400;
	private int databits = 7;
	private int stopbits = 1;
	private int parity = 2;
	private int flowControl = 1;
	private int handshaking;
	private String initialString;
	
	private Country country;
	
	/**
	 * Transient, so it is not serialized; getChecker recreates it on first use after
	 * deserialization.
	 */
	private transient SerialPortParametersChecker checker;
	
	// strings are stored XOR-encoded and decoded once on class load
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	/**
	 * XORs each character with a key chosen by its position modulo 5 (10, 20, 54, 15, 65). For
	 * example, index 7 gives 7 % 5 = 2 and key 54. The result is interned, so equal results share
	 * one instance.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 10;
					break;
				case 1:
					key = 20;
					break;
				case 2:
					key = 54;
					break;
				case 3:
					key = 15;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	
	
	public UcpSerialPortServiceProvider()
	{  
		setProtocolCategory(MessageProtocol.PUCP);
	}
	
	public Country getCountry() 
	{
		return country;
	}
	
	/**
	 * This method sets the country object.
	 */
	public void setCountry(Country country) 
	{
		this.country = country;
	}
	
	/**
	 * Requires a country: when country is null this throws NullPointerException. It returns the
	 * dial code, not the country code.
	 */
	public String getCountryCode()
	{
		return country.getDialCode();
	}
	
	public String getAreaCode()
	{
		return phoneNumber.getAreaCode();
	}
	
	public void setAreaCode(String areaCode)
	{
		// Limits the value to at most 10 characters with no minimum, then checks the pattern, and
		// only then stores it.
		checkLength(STRINGS[0], areaCode, null, 10);
		checkRegex(STRINGS[0], areaCode, STRINGS[1]);
		phoneNumber.setAreaCode(areaCode);
	}
	
	// fills in the country codes from the country when they are missing
	public PhoneNumber getPhoneNumber()
	{
		// Fills the codes only when the number has no country code, so an explicit code is kept.
		// It writes into the held PhoneNumber, so later calls and checkProtocolData see the filled
		// codes.
		if((getCountry() != null) && (phoneNumber != null ))
		{
		
			if(StringUtility.isEmptyString(phoneNumber.getCountryCode()))
			{
				phoneNumber.setCountryCode(getCountry().getCountryCode());
				phoneNumber.setCountryDialCode(getCountry().getDialCode());
			}
		}
		return phoneNumber;
	}
		
	public String getNumber()
	{
		return phoneNumber.getNumber();
	}
	
	/** 
	 * @see com.mitebex.apex.model.devices.PhoneNumber#setNumber(String)
	 */
	public void setNumber(String number)
	{
		// Allows at most 30 characters and must match the pattern held in STRINGS[4].
		checkLength(STRINGS[5], number, null, 30);
		checkRegex(STRINGS[5], number, STRINGS[4]);
		if (number == null)
		{
			throw new NullPointerException();
		}
		phoneNumber.setNumber(number);
	}
	
	
	public void setPhoneNumber(PhoneNumber phoneNumber)
	{
		if (phoneNumber == null)
		{
			throw new NullPointerException();
		}
		this.phoneNumber = phoneNumber;
	}
	
	public  int getBaudrate() 
	{
		return baudrate;
	}	
	
	public  void setBaudrate(int speed) 
	{
		getChecker().checkBaudrate(speed);
		baudrate = speed;
	}
	
	public int getHandshaking() 
	{
		return handshaking;
	}
	
	/**
	 * Stored without any validation.
	 */
	public  void setHandshaking(int handshake) 
	{
		this.handshaking = handshake;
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
		// Both the fixed 1 to 2 range and the checker must accept the value before it is stored.
		checkRange(STRINGS[3], stopbits, 1, 2);
		getChecker().checkStopbits(stopbits);
		this.stopbits = stopbits;
	}
	
	public int getDatabits()
	{
		return databits;
	}
	
	public void setDatabits(int databits) 
	{
		// Bounded to 5 to 8 here, and the checker is consulted as well.
		checkRange(STRINGS[2], databits, 5, 8);
		getChecker().checkDatabits(databits);
		this.databits = databits;
	}
	
	
	public void checkProtocolData() 
	{	
		super.checkProtocolData();
		// Goes through getPhoneNumber rather than the field, so country codes are filled in before
		// the number is tested.
		if (StringUtility.isEmptyString(getPhoneNumber().toString()))
		{
			throw new TelviRoInvalidDataException(logString(LogMessages.UCP_EMPTY_PHONE_NUMBER));
		}
		
		// the serial port specific parameters are checked here as well
		getChecker().checkDatabits(getDatabits());
		// Flow control is not re-checked here; only setFlowControl validates it.
		getChecker().checkStopbits(getStopbits());
		getChecker().checkParity(getParity());
		getChecker().checkBaudrate(getBaudrate());
	}
	
	
	/**
	 * Creates the checker on the first call and reuses it afterwards.
	 */
	private SerialPortParametersChecker getChecker()
	{
		if (checker == null)
		{
			checker = new SerialPortParametersChecker();
		}
		return checker;
	}

	public String getInitialString() {
		return initialString;
	}

	public void setInitialString(String initialString) {
		// Stored without validation.
		this.initialString = initialString;
	}

}
