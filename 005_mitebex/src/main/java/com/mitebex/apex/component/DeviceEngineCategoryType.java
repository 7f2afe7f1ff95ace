/*
 * Lists the four categories a device engine can belong to.
 */
package com.mitebex.apex.component;

public enum DeviceEngineCategoryType {
	TEXT, 
	VOICE, 
	SIP,
	BES
}
