/*
 * Groups six dispatch ids, 1 through 6, for the members of the recognizer status object; they are
 * plain int constants with no behaviour, so callers compare them by value.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechRecognizerStatus {
    public static final int DISPID_SRSAudioStatus                     = 1;
	public static final int DISPID_SRSCurrentStreamPosition              = 2;
    public static final int DISPID_SRSCurrentStreamNumber                = 3;
    public static final int DISPID_SRSNumberOfActiveRules               = 4;
    public static final int DISPID_SRSClsidEngine                         = 5;
    public static final int DISPID_SRSSupportedLanguages                = 6;
}
