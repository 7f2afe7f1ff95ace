/*
 * Numbers the voice event kinds 1 to 10 as dispatch ids. These are sequential ids, unlike the bit
 * flags with similar names in SpeechVoiceEvents: for example DISPID_SVEWord is 5 while
 * SVEWordBoundary is 0x20, so the two sets must not be swapped.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechVoiceEvent {
    public static final int DISPID_SVEStreamStart                            = 1;
    public static final int DISPID_SVEStreamEnd                              = 2;
    public static final int DISPID_SVEVoiceChange                            = 3;
    public static final int DISPID_SVEBookmark                               = 4;
    public static final int DISPID_SVEWord                                   = 5;
	public static final int DISPID_SVEPhoneme                                 = 6;
    public static final int DISPID_SVESentenceBoundary                        = 7;
    public static final int DISPID_SVEViseme                                 = 8;
    public static final int DISPID_SVEAudioLevel                              = 9;
    public static final int DISPID_SVEEnginePrivate                           = 10;
}
