/*
 * Five int constants, 1 to 5, named as dispatch IDs for a phrase alternate's recognition result,
 * start element, element count, phrase info and commit.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseAlternate {
	int DISPID_SPARecoResult = 1;
	int DISPID_SPAStartElementInResult = 2;
	int DISPID_SPANumberOfElementsInResult = 3;
	int DISPID_SPAPhraseInfo = 4;
	int DISPID_SPACommit = 5;
}
