/*
 * Count 1, item 0 and enumerator -4 dispatch IDs for an object token collection; 0 and -4 are
 * COM's default-member and new-enumerator IDs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechObjectTokens {
	int DISPID_SOTsCount = 1;
	int DISPID_SOTsItem = 0;
	int DISPID_SOTs_NewEnum = -4;
}
