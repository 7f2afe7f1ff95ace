/*
 * Five int constants, 1 to 5, named as dispatch IDs for a token category's id, default, setting
 * the id, data key and token enumeration.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechObjectTokenCategory {
	int DISPID_SOTCId = 1;
	int DISPID_SOTCDefault = 2;
	int DISPID_SOTCSetId = 3;
	int DISPID_SOTCGetDataKey = 4;
	int DISPID_SOTCEnumerateTokens = 5;
}
