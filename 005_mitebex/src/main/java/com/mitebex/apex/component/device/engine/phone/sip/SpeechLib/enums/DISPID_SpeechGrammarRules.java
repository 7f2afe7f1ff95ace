/*
 * Eight int constants named as dispatch IDs for a grammar rules collection, with count, dynamic,
 * add, commit, commit-and-save and find rule taking 1 to 6.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechGrammarRules {
	int DISPID_SGRsCount = 1;
	int DISPID_SGRsDynamic = 2;
	int DISPID_SGRsAdd = 3;
	int DISPID_SGRsCommit = 4;
	int DISPID_SGRsCommitAndSave = 5;
	int DISPID_SGRsFindRule = 6;
	/**
	 * Item takes 0 and the enumerator -4, the standard COM default-member and new-enumerator IDs.
	 */
	int DISPID_SGRsItem = 0;
	int DISPID_SGRs_NewEnum = -4;
}
