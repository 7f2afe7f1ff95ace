/*
 * Sixteen int constants, 1 to 16, named as dispatch IDs for phrase info: language, grammar and
 * engine ids, start time, audio stream position and sizes, rule, properties, elements,
 * replacements, engine private data, saving to memory, and getting text or display attributes.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseInfo {
	int DISPID_SPILanguageId = 1;
	int DISPID_SPIGrammarId = 2;
	int DISPID_SPIStartTime = 3;
	int DISPID_SPIAudioStreamPosition = 4;
	int DISPID_SPIAudioSizeBytes = 5;
	int DISPID_SPIRetainedSizeBytes = 6;
	int DISPID_SPIAudioSizeTime = 7;
	int DISPID_SPIRule = 8;
	int DISPID_SPIProperties = 9;
	int DISPID_SPIElements = 10;
	int DISPID_SPIReplacements = 11;
	int DISPID_SPIEngineId = 12;
	int DISPID_SPIEnginePrivateData = 13;
	int DISPID_SPISaveToMemory = 14;
	int DISPID_SPIGetText = 15;
	int DISPID_SPIGetDisplayAttributes = 16;
}
