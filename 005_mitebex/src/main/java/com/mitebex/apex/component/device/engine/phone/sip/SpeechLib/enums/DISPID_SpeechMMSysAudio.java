/*
 * Three int constants, 300 to 302, named as dispatch IDs for a multimedia system audio device id,
 * line id and handle.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechMMSysAudio {
	int DISPID_SMSADeviceId = 300;
	int DISPID_SMSALineId = 301;
	int DISPID_SMSAMMHandle = 302;
}
