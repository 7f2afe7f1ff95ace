/*
 * Seven int constants, 1 to 7, named as dispatch IDs for grammar rule members: attributes, initial
 * state, name, id, clear, and adding resources or states.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechGrammarRule {
	int DISPID_SGRAttributes = 1;
	int DISPID_SGRInitialState = 2;
	int DISPID_SGRName = 3;
	int DISPID_SGRId = 4;
	int DISPID_SGRClear = 5;
	int DISPID_SGRAddResource = 6;
	int DISPID_SGRAddState = 7;
}
