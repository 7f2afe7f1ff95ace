/*
 * Eighteen int constants, 1 to 18, named as dispatch IDs for recognition context events: stream
 * start and end, bookmark, sound start and end, phrase start, recognition, hypothesis, number and
 * string property changes, false recognition, interference, UI request, recognizer state change,
 * adaptation, recognition for another context, audio level and engine-private events.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechRecoContextEvents {
	int DISPID_SRCEStartStream = 1;
	int DISPID_SRCEEndStream = 2;
	int DISPID_SRCEBookmark = 3;
	int DISPID_SRCESoundStart = 4;
	int DISPID_SRCESoundEnd = 5;
	int DISPID_SRCEPhraseStart = 6;
	int DISPID_SRCERecognition = 7;
	int DISPID_SRCEHypothesis = 8;
	int DISPID_SRCEPropertyNumberChange = 9;
	int DISPID_SRCEPropertyStringChange = 10;
	int DISPID_SRCEFalseRecognition = 11;
	int DISPID_SRCEInterference = 12;
	int DISPID_SRCERequestUI = 13;
	int DISPID_SRCERecognizerStateChange = 14;
	int DISPID_SRCEAdaptation = 15;
	int DISPID_SRCERecognitionForOtherContext = 16;
	int DISPID_SRCEAudioLevel = 17;
	int DISPID_SRCEEnginePrivate = 18;
}
