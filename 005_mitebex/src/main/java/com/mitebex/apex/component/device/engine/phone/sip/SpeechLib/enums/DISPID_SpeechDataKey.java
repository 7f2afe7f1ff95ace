/*
 * Twelve int constants, 1 to 12, named as dispatch IDs for data key members that set and get
 * binary, string and long values, open, create and delete keys, delete values, and enumerate keys
 * and values.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechDataKey {
	int DISPID_SDKSetBinaryValue = 1;
	int DISPID_SDKGetBinaryValue = 2;
	int DISPID_SDKSetStringValue = 3;
	int DISPID_SDKGetStringValue = 4;
	int DISPID_SDKSetLongValue = 5;
	int DISPID_SDKGetlongValue = 6;
	int DISPID_SDKOpenKey = 7;
	int DISPID_SDKCreateKey = 8;
	int DISPID_SDKDeleteKey = 9;
	int DISPID_SDKDeleteValue = 10;
	int DISPID_SDKEnumKeys = 11;
	int DISPID_SDKEnumValues = 12;
}
