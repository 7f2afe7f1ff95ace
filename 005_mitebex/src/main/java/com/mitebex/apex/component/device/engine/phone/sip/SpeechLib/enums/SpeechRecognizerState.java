/*
 * Recognizer states 0 to 3; 0 and 3 are the inactive states and 1 and 2 the active ones, so a test
 * for either group needs two values.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechRecognizerState {
	public static final int SRSInactive                               = 0;
	public static final int SRSActive                                 = 1;
	public static final int SRSActiveAlways                           = 2;
	public static final int SRSInactiveWithPurge                      = 3;
}
