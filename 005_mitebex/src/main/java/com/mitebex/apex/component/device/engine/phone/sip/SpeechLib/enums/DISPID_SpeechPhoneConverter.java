/*
 * Three int constants, 1 to 3, named as dispatch IDs for a phone converter's language and for
 * converting phones to ids and back.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhoneConverter {
	int DISPID_SPCLangId = 1;
	int DISPID_SPCPhoneToId = 2;
	int DISPID_SPCIdToPhone = 3;
}
