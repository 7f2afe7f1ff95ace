/*
 * Bookmark options as ints, 0 for none and 1 for pause.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechBookmarkOptions {
	public static final int SBONone                                   = 0x00000000;
	public static final int SBOPause                                  = 0x00000001;
}
