package com.mitebex.apex.component.device.engine.phoneclass;

import com.mitebex.apex.TelviRoObject;

/**
 * Phone Class Dialing code definitions.
 */
public class DialingCode
	extends TelviRoObject 
{
	/**
	 * DIALING_CODE_DIGITS - Digits and keypad symbols that are dialed as they are.
	 */	
	public static final String DIALING_CODE_DIGITS = "0123456789*#";
	
	/**
	 * DIALING_CODE_PAUSE ( , ) - Pause in the dial string.
	 */	
	public static final String DIALING_CODE_PAUSE = ",";
	
	/**
	 * DIALING_CODE_FLASH ( & ) - Flash hook.
	 */	
	public static final String DIALING_CODE_FLASH = "&";
	
	/**
	 * DIALING_CODE_PHONE_NUMBER - Adds the phone number that's stored for the phone number specified.
	 */	
	public static final String DIALING_CODE_PHONE_NUMBER = "";
	
	/**
	 * DIALING_CODE_AREA_STD_CODE - Adds the area or standard code that's associated with
	 * the phone number specified.
	 */	
	public static final String DIALING_CODE_AREA_STD_CODE = "";
	
	/**
	 * DIALING_CODE_COUNTRY - Adds the country code associated with the country specified.
	 */	
	public static final String DIALING_CODE_COUNTRY = "";
	
	/**
	 * DIALING_CODE_EXTENSION - Adds the extension number that's stored for the specified phone number.
	 */	
	public static final String DIALING_CODE_EXTENSION = "";
	
	/**
	 * DIALING_CODE_ENDING - Grabs the last 'x' number of digits for the specified phone number.
	 */	
	public static final String DIALING_CODE_ENDING = "";
}
