/*
 * One int constant, 100, named as the dispatch ID of a custom stream's base stream.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechCustomStream {
	int DISPID_SCSBaseStream = 100;
}
