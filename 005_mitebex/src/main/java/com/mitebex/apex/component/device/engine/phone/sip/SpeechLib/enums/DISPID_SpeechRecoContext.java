/*
 * Seventeen int constants, 1 to 17, named as dispatch IDs for recognition context members:
 * recognizer, interference status, requested UI type, voice, voice format matching, voice purge
 * event, event interests, maximum alternates, state, retained audio and its format, pause, resume,
 * grammar creation, result from memory, bookmark and adaptation data.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechRecoContext {
	int DISPID_SRCRecognizer = 1;
	int DISPID_SRCAudioInInterferenceStatus = 2;
	int DISPID_SRCRequestedUIType = 3;
	int DISPID_SRCVoice = 4;
	int DISPID_SRAllowVoiceFormatMatchingOnNextSet = 5;
	int DISPID_SRCVoicePurgeEvent = 6;
	int DISPID_SRCEventInterests = 7;
	int DISPID_SRCCmdMaxAlternates = 8;
	int DISPID_SRCState = 9;
	int DISPID_SRCRetainedAudio = 10;
	int DISPID_SRCRetainedAudioFormat = 11;
	int DISPID_SRCPause = 12;
	int DISPID_SRCResume = 13;
	int DISPID_SRCCreateGrammar = 14;
	int DISPID_SRCCreateResultFromMemory = 15;
	int DISPID_SRCBookmark = 16;
	int DISPID_SRCSetAdaptationData = 17;
}
