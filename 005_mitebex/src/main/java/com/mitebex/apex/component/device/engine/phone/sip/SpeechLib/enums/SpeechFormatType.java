/*
 * Selects which format is meant using two int codes, 0 and 1.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechFormatType {
	public static final int SFTInput                           = 0;
	public static final int SFTSREngine                        = 1;
}
