/*
 * Groups constants named after modem commands and modem replies in a package-private interface. As
 * interface fields they are implicitly public, static and final, so any implementing class can use
 * them unqualified. GsmATAsciiReader and GsmATAsciiWritter take their command text from their own
 * string tables instead of these constants.
 */
package com.mitebex.apex.component.device.engine.gsm.atcommand;

interface GsmATCommands {

	String DEFAULT_VALUE_NOT_REPORTED = "";
	String FIRST_ELEMENT = "";
	String AT_OK = "";
	String AT_ERROR = "";
	String AT_REP = "";
	String AT_AT = "";
	String AT_DISABLE_INDICATIONS = "";
	String AT_SIEMENS_SMS_STORAGE = "";
	String AT_ERICSSON_SMS_STORAGE = "";
	String AT_ERICSSON_T630_DISABLE_INDICATIONS = "";
	String AT_ERICSSON_DISABLE_INDICATIONS = "";
	String AT_MANUFACTURER = "";
	String AT_MODEL = "";
	String AT_SERIALNO = "";
	String AT_IMSI = "";
	String AT_BATTERY = "";
	String AT_SIGNAL = "";
	String AT_SOFTWARE = "";
	String AT_LIST = "";
	String AT_DELETE_MESSAGE = "";
	String AT_SEND_MESSAGE = "";
	String AT_KEEP_LINK_OPEN = "";
	String AT_ASCII_MODE = "";
	String AT_PDU_MODE = "";
	String AT_CHARSET_HEX = "";
	String AT_CHECK_LOGIN = "";
	String AT_LOGIN = "";
	String AT_READY = "";
}
