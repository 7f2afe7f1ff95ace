/*
 * Run state codes, 1 for done and 2 for speaking; 0 is not defined, so a zero-initialized int
 * matches neither.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechRunState {
	public static final int SRSEDone                        = 1;
	public static final int SRSEIsSpeaking                  = 2;
}
