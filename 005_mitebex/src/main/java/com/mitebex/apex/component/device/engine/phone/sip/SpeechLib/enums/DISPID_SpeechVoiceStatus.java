/*
 * Assigns dispatch ids 1 to 12, with no gaps, to the members of the voice status object, one int
 * constant each. The input word and sentence entries come in position and length pairs: 5 and 6
 * for the word, 7 and 8 for the sentence.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechVoiceStatus {
    public static final int DISPID_SVSCurrentStreamNumber                  = 1;
    public static final int DISPID_SVSLastStreamNumberQueued               = 2;
    public static final int DISPID_SVSLastResult                         = 3;
    public static final int DISPID_SVSRunningState                        = 4;
    public static final int DISPID_SVSInputWordPosition                     = 5;
    public static final int DISPID_SVSInputWordLength                      = 6;
    public static final int DISPID_SVSInputSentencePosition                 = 7;
    public static final int DISPID_SVSInputSentenceLength                   = 8;
    public static final int DISPID_SVSLastBookmark                         = 9;
    public static final int DISPID_SVSLastBookmarkId                         = 10;
    public static final int DISPID_SVSPhonemeId                            = 11;
    public static final int DISPID_SVSVisemeId                             = 12;
}
