/*
 * Count 1, item 0 and enumerator -4 dispatch IDs for a lexicon word collection; 0 and -4 are COM's
 * default-member and new-enumerator IDs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechLexiconWords {
	int DISPID_SLWsCount = 1;
	int DISPID_SLWsItem = 0;
	int DISPID_SLWs_NewEnum = -4;
}
