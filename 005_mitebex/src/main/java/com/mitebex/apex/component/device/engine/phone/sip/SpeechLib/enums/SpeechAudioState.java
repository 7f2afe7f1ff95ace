/*
 * Four audio states as ints 0 to 3, from closed at 0 to run at 3; they are distinct values, not
 * flags, so compare them with ==.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechAudioState {
	public static final int SASClosed                                 = 0x00000000;
	public static final int SASStop                                   = 0x00000001;
	public static final int SASPause                                  = 0x00000002;
	public static final int SASRun                                    = 0x00000003;
}
