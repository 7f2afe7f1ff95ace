/*
 * Lists dispatch ids for the voice object's properties and methods as int constants numbered 1 to
 * 22 in one unbroken run. Nothing here checks a value, so this interface does not catch an id
 * outside that run.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechVoice {
    public static final int DISPID_SVStatus                                = 1;
    public static final int DISPID_SVVoice                                 = 2;
    public static final int DISPID_SVAudioOutput                            = 3;
    public static final int DISPID_SVAudioOutputStream                       = 4;
    public static final int DISPID_SVRate                                  = 5;
	public static final int DISPID_SVVolume                                 = 6;
    public static final int DISPID_SVAllowAudioOuputFormatChangesOnNextSet = 7;
    public static final int DISPID_SVEventInterests                        = 8;
    public static final int DISPID_SVPriority                              = 9;
    public static final int DISPID_SVAlertBoundary                          = 10;
    public static final int DISPID_SVSyncronousSpeakTimeout                   = 11;
    /**
     * Ids 12 to 16 cover the speak, stream speak, pause, resume and skip entries, and sit between
     * ids 1 to 11 above and ids 17 to 22 below.
     */
    public static final int DISPID_SVSpeak                                 = 12;
    public static final int DISPID_SVSpeakStream                            = 13;
    public static final int DISPID_SVPause                                 = 14;
    public static final int DISPID_SVResume                                = 15;
    public static final int DISPID_SVSkip                                  = 16;
	public static final int DISPID_SVGetVoices                              = 17;
	public static final int DISPID_SVGetAudioOutputs                         = 18;
	public static final int DISPID_SVWaitUntilDone                            = 19;
	public static final int DISPID_SVSpeakCompleteEvent                      = 20;
	public static final int DISPID_SVIsUISupported                            = 21;
	public static final int DISPID_SVDisplayUI                                = 22;
}
