/*
 * Four int constants, 1 to 4, named as dispatch IDs for audio format members, including getting
 * and setting the wave format.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechAudioFormat {
	int DISPID_SAFType = 1;
	int DISPID_SAFGuid = 2;
	int DISPID_SAFGetWaveFormatEx = 3;
	int DISPID_SAFSetWaveFormatEx = 4;
}
