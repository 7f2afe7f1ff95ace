/*
 * Five int constants, 1 to 5, named as dispatch IDs for a lexicon pronunciation's type, language,
 * part of speech, phone ids and symbolic form.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechLexiconPronunciation {
	int DISPID_SLPType = 1;
	int DISPID_SLPLangId = 2;
	int DISPID_SLPPartOfSpeech = 3;
	int DISPID_SLPPhoneIds = 4;
	int DISPID_SLPSymbolic = 5;
}
