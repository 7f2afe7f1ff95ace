/*
 * Count 1, item 0 and enumerator -4 dispatch IDs for a phrase element collection; 0 and -4 are
 * COM's default-member and new-enumerator IDs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseElements {
	int DISPID_SPEsCount = 1;
	int DISPID_SPEsItem = 0;
	int DISPID_SPEs_NewEnum = -4;
}
