/*
 * Count 1, item 0 and enumerator -4 dispatch IDs for a phrase property collection; 0 and -4 are
 * COM's default-member and new-enumerator IDs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseProperties {
	int DISPID_SPPsCount = 1;
	int DISPID_SPPsItem = 0;
	int DISPID_SPPs_NewEnum = -4;
}
