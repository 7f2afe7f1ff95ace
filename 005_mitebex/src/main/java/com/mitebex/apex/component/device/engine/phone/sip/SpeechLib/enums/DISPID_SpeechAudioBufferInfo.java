/*
 * Three int constants, 1 to 3, named as dispatch IDs for audio buffer information members.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechAudioBufferInfo {
	int DISPID_SABIMinNotification = 1;
	int DISPID_SABIBufferSize = 2;
	int DISPID_SABIEventBias = 3;
}
