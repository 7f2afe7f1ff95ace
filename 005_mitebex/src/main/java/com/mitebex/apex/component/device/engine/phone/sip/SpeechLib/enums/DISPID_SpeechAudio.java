/*
 * Seven int constants named as dispatch IDs for audio members, running in hex from 0xC8 to 0xCE
 * (decimal 200 to 206), with each value distinct.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechAudio {
	/**
	 * Fields of a Java interface are implicitly public static final compile-time constants, so
	 * callers inline these values and must be recompiled if one changes.
	 */
	int DISPID_SAStatus = 0xC8;
	int DISPID_SABufferInfo = 0xC9;
	int DISPID_SADefaultFormat = 0xCA;
	int DISPID_SAVolume = 0xCB;
	int DISPID_SABufferNotifySize = 0xCC;
	int DISPID_SAEventHandle = 0xCD;
	int DISPID_SASetState = 0xCE;
}
