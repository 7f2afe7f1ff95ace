/*
 * Four int constants, 1 to 4, named as dispatch IDs for a phrase replacement's display attributes,
 * text, first element and element count.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseReplacement {
	int DISPID_SPRDisplayAttributes = 1;
	int DISPID_SPRText = 2;
	int DISPID_SPRFirstElement = 3;
	int DISPID_SPRNumberOfElements = 4;
}
