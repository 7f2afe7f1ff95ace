/*
 * Count 1, item 0 and enumerator -4 dispatch IDs for a pronunciation collection; 0 and -4 are
 * COM's default-member and new-enumerator IDs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechLexiconProns {
	int DISPID_SLPsCount = 1;
	int DISPID_SLPsItem = 0;
	int DISPID_SLPs_NewEnum = -4;
}
