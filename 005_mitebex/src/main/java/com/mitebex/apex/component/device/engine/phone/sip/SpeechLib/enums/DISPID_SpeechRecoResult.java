/*
 * Nine int constants, 1 to 9, named as dispatch IDs for a recognition result's context, times,
 * audio format, phrase info, alternates, audio, speaking the audio, saving to memory and
 * discarding result info.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechRecoResult {
	int DISPID_SRRRecoContext = 1;
	int DISPID_SRRTimes = 2;
	int DISPID_SRRAudioFormat = 3;
	int DISPID_SRRPhraseInfo = 4;
	int DISPID_SRRAlternates = 5;
	int DISPID_SRRAudio = 6;
	int DISPID_SRRSpeakAudio = 7;
	int DISPID_SRRSaveToMemory = 8;
	int DISPID_SRRDiscardResultInfo = 9;
}
