/*
 * Retained audio option, 0 for none and 1 to retain.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechRetainedAudioOptions {
	public static final int SRAONone                                  = 0;
	public static final int SRAORetainAudio                           = 1;
}
