/*
 * Voice event flags, one bit per event from 0x2 to 0x200 plus 0x8000, combined with | into an
 * interest mask; bit 0x1 is not used.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechVoiceEvents {
	public static final int SVEStartInputStream               = 0x00000002;
	public static final int SVEEndInputStream                 = 0x00000004;
	public static final int SVEVoiceChange                    = 0x00000008;
	public static final int SVEBookmark                       = 0x00000010;
	public static final int SVEWordBoundary                   = 0x00000020;
	public static final int SVEPhoneme                        = 0x00000040;
	public static final int SVESentenceBoundary               = 0x00000080;
	public static final int SVEViseme                         = 0x00000100;
	public static final int SVEAudioLevel                     = 0x00000200;
	public static final int SVEPrivate                        = 0x00008000;
	/**
	 * 0x2 through 0x200 add up to 0x3FE, and 0x8000 more gives 0x83FE, which covers every flag
	 * above.
	 */
	public static final int SVEAllEvents                      = 0x000083FE;
}
