/*
 * Holds integer dispatch ids, one per recognizer property or method, numbered 1 through 0x14
 * (decimal 20) with no gaps and no repeats. As interface fields they are implicitly public, static
 * and final, so a class that implements the interface can use them unqualified. Each is a
 * compile-time constant that the compiler copies into the code that reads it, so a changed value
 * only reaches callers once they are recompiled.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechRecognizer
{
    /**
     * Written in decimal while the others are hex; the value is 1 either way, and the run
     * continues at 0x2.
     */
    public static final int DISPID_SRRecognizer                       = 1;
    public static final int DISPID_SRAllowAudioInputFormatChangesOnNextSet = 0x00000002;
    public static final int DISPID_SRAudioInput                       = 0x00000003;
    public static final int DISPID_SRAudioInputStream                 = 0x00000004;
    public static final int DISPID_SRIsShared                          = 0x00000005;
    public static final int DISPID_SRState                            = 0x00000006;
    public static final int DISPID_SRStatus                           = 0x00000007;
    public static final int DISPID_SRProfile                          = 0x00000008;
    public static final int DISPID_SREmulateRecognition                = 0x00000009;
    public static final int DISPID_SRCreateRecoContext                  = 0x0000000a;
    public static final int DISPID_SRGetFormat                        = 0x0000000b;
    public static final int DISPID_SRSetPropertyNumber               = 0x0000000c;
	public static final int DISPID_SRGetPropertyNumber               = 0x0000000d;
    public static final int DISPID_SRSetPropertyString               = 0x0000000e;
    public static final int DISPID_SRGetPropertyString                = 0x0000000f;
    public static final int DISPID_SRIsUISupported                     = 0x00000010;
	public static final int DISPID_SRDisplayUI                        = 0x00000011;
	public static final int DISPID_SRGetRecognizers                   = 0x00000012;
	public static final int DISPID_SVGetAudioInputs                   = 0x00000013;
	public static final int DISPID_SVGetProfiles                      = 0x00000014;
}
