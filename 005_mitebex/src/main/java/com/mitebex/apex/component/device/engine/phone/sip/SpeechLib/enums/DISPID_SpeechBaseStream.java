/*
 * Four int constants, 1 to 4, named as dispatch IDs for base stream format, read, write and seek.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechBaseStream {
	int DISPID_SBSFormat = 1;
	int DISPID_SBSRead = 2;
	int DISPID_SBSWrite = 3;
	int DISPID_SBSSeek = 4;
}
