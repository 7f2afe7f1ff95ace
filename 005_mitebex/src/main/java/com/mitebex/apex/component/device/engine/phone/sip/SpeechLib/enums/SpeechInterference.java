/*
 * Interference kinds 0 to 6, where 0 means none; each value is a separate code rather than a flag,
 * so compare with == instead of masking.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechInterference {
	public static final int SINone                             = 0;
	public static final int SINoise                            = 1;
	public static final int SINoSignal                         = 2;
	public static final int SITooLoud                          = 3;
	public static final int SITooQuiet                         = 4;
	public static final int SITooFast                          = 5;
	public static final int SITooSlow                          = 6;
}
