/*
 * Nine int constants, 1 to 9, named as dispatch IDs for a phrase property's name, id, value, first
 * element, element count, engine and plain confidence, parent and children.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseProperty {
	int DISPID_SPPName = 1;
	int DISPID_SPPId = 2;
	int DISPID_SPPValue = 3;
	int DISPID_SPPFirstElement = 4;
	int DISPID_SPPNumberOfElements = 5;
	int DISPID_SPPEngineConfidence = 6;
	int DISPID_SPPConfidence = 7;
	int DISPID_SPPParent = 8;
	int DISPID_SPPChildren = 9;
}
