/*
 * Two int constants, 100 and 101, named as dispatch IDs for opening and closing a file stream.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechFileStream {
	int DISPID_SFSOpen = 100;
	int DISPID_SFSClose = 101;
}
