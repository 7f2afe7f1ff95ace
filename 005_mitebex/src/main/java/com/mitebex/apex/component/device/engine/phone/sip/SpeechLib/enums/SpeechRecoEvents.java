/*
 * Event flags for recognition contexts, one bit per event from 0x1 up to 0x40000, meant to be
 * combined with | into an interest mask; no constant here uses bit 0x20000.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechRecoEvents {
	public static final int SREStreamEnd                      = 0x00000001;
	public static final int SRESoundStart                     = 0x00000002;
	public static final int SRESoundEnd                       = 0x00000004;
	public static final int SREPhraseStart                    = 0x00000008;
	public static final int SRERecognition                    = 0x00000010;
	public static final int SREHypothesis                     = 0x00000020;
	public static final int SREBookmark                       = 0x00000040;
	public static final int SREPropertyNumChange              = 0x00000080;
	public static final int SREPropertyStringChange           = 0x00000100;
	public static final int SREFalseRecognition               = 0x00000200;
	public static final int SREInterference                   = 0x00000400;
	public static final int SRERequestUI                      = 0x00000800;
	public static final int SREStateChange                    = 0x00001000;
	public static final int SREAdaptation                     = 0x00002000;
	public static final int SREStreamStart                    = 0x00004000;
	public static final int SRERecoOtherContext               = 0x00008000;
	public static final int SREAudioLevel                     = 0x00010000;
	public static final int SREPrivate                        = 0x00040000;
	/**
	 * Sum of every flag above: 0x1 through 0x10000 make 0x1FFFF, and adding 0x40000 gives 0x5FFFF,
	 * so the unused 0x20000 bit stays clear.
	 */
	public static final int SREAllEvents                      = 0x0005FFFF;
}
