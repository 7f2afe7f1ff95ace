/*
 * Thirteen int constants, 1 to 13, named as dispatch IDs for object token members covering id,
 * data key, category, description, setting the id, attributes, instance creation, removal, storage
 * file names, UI support and display, and attribute matching.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechObjectToken {
	int DISPID_SOTId = 1;
	int DISPID_SOTDataKey = 2;
	int DISPID_SOTCategory = 3;
	int DISPID_SOTGetDescription = 4;
	int DISPID_SOTSetId = 5;
	int DISPID_SOTGetAttribute = 6;
	int DISPID_SOTCreateInstance = 7;
	int DISPID_SOTRemove = 8;
	int DISPID_SOTGetStorageFileName = 9;
	int DISPID_SOTRemoveStorageFileName = 10;
	int DISPID_SOTIsUISupported = 11;
	int DISPID_SOTDisplayUI = 12;
	int DISPID_SOTMatchesAttributes = 13;
}
