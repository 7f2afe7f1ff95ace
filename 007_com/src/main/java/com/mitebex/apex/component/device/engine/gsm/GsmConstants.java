package com.mitebex.apex.component.device.engine.gsm;

/**
 * Constants for the GSM engine.
 */
public class GsmConstants {
    
    public static boolean flag = false;
	/**
	 * Number of parts an SMS may be split into. When the SMS is
	 * limited to x parts, it can carry x single messages of
	 * MAX_SMS_LEN_7BIT, MAX_SMS_LEN_8BIT or MAX_SMS_LEN_UNICODE
	 * characters each.
	 */
	public static final int SMS_PARTS = 8;
	public static final int MAX_SMS_LEN_8BIT = 140;
	public static final int MAX_SMS_LEN_UNICODE = 70;

	public static final int MODE_ASCII = 1;
	public static final int MODE_PDU = 2;
	
	public static final int MAX_SMS_LEN_7BIT = 160;
	/**
	 * Splitting signature.
	 */
	public static final String SMS_SPLIT_SIGNATURE = "?$;";
	
	
}
