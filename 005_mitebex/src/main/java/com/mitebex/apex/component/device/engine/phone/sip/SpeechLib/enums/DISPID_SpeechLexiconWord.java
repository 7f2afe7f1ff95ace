/*
 * Four int constants, 1 to 4, named as dispatch IDs for a lexicon word's language, type, word text
 * and pronunciations.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechLexiconWord {
	int DISPID_SLWLangId = 1;
	int DISPID_SLWType = 2;
	int DISPID_SLWWord = 3;
	int DISPID_SLWPronunciations = 4;
}
