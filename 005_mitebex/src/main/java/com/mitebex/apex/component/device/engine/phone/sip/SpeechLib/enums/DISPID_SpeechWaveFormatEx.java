/*
 * Numbers the seven fields of an extended wave format as dispatch ids 1 to 7 in one run; each is a
 * compile-time int constant.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechWaveFormatEx {
    public static final int DISPID_SWFEFormatTag                             = 1;
    public static final int DISPID_SWFEChannels                              = 2;
    public static final int DISPID_SWFESamplesPerSec                           = 3;
    public static final int DISPID_SWFEAvgBytesPerSec                         = 4;
    public static final int DISPID_SWFEBlockAlign                            = 5;
    public static final int DISPID_SWFEBitsPerSample                          = 6;
    public static final int DISPID_SWFEExtraData                             = 7;
}
