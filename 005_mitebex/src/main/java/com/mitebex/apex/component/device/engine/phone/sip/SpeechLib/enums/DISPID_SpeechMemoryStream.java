/*
 * Two int constants, 100 and 101, named as dispatch IDs for setting and getting a memory stream's
 * data.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechMemoryStream {
	int DISPID_SMSSetData = 100;
	int DISPID_SMSGetData = 101;
}
