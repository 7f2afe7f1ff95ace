/*
 * Thirteen int constants, 1 to 13, named as dispatch IDs for a phrase element's audio time and
 * stream offsets and sizes, retained stream offset and size, display and lexical text,
 * pronunciation, display attributes, and required, actual and engine confidence.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseElement {
	int DISPID_SPEAudioTimeOffset = 1;
	int DISPID_SPEAudioSizeTime = 2;
	int DISPID_SPEAudioStreamOffset = 3;
	int DISPID_SPEAudioSizeBytes = 4;
	int DISPID_SPERetainedStreamOffset = 5;
	int DISPID_SPERetainedSizeBytes = 6;
	int DISPID_SPEDisplayText = 7;
	int DISPID_SPELexicalForm = 8;
	int DISPID_SPEPronunciation = 9;
	int DISPID_SPEDisplayAttributes = 10;
	int DISPID_SPERequiredConfidence = 11;
	int DISPID_SPEActualConfidence = 12;
	int DISPID_SPEEngineConfidence = 13;
}
