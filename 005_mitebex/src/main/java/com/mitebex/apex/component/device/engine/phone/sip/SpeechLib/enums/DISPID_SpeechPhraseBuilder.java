/*
 * One int constant, 1, named as the dispatch ID for restoring a phrase from memory.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseBuilder {
	int DISPID_SPPBRestorePhraseFromMemory = 1;
}
