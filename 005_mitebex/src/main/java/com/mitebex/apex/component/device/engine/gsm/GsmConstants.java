/*
 * Shared GSM engine constants: message modes, SMS length limits per encoding, a split marker and a
 * part count.
 */
package com.mitebex.apex.component.device.engine.gsm;

public class GsmConstants {
	public static final int MODE_ASCII = 1;
	public static final int MODE_PDU = 2;
	/**
	 * 160 7-bit characters, 140 8-bit bytes and 70 UCS-2 characters each fill the same 140-octet
	 * SMS payload.
	 */
	public static final int MAX_SMS_LEN_7BIT = 160;
	public static final int MAX_SMS_LEN_8BIT = 140;
	public static final int MAX_SMS_LEN_UNICODE = 70;
	public static final String SMS_SPLIT_SIGNATURE = "?$;";
	public static final int SMS_PARTS = 8;
}
