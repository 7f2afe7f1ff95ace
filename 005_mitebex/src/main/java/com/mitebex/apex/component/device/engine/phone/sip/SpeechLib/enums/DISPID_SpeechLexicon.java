/*
 * Eight int constants, 1 to 8, named as dispatch IDs for lexicon members that read the generation
 * id and words, add, remove and get pronunciations, and get generation changes.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechLexicon {
	int DISPID_SLGenerationId = 1;
	int DISPID_SLGetWords = 2;
	int DISPID_SLAddPronunciation = 3;
	int DISPID_SLAddPronunciationByPhoneIds = 4;
	int DISPID_SLRemovePronunciation = 5;
	int DISPID_SLRemovePronunciationByPhoneIds = 6;
	int DISPID_SLGetPronunciations = 7;
	int DISPID_SLGetGenerationChange = 8;
}
