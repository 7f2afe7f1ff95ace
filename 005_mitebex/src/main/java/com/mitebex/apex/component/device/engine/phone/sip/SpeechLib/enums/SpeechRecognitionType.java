/*
 * Recognition types as plain codes: 0 standard, 1 autopause, 2 emulated.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechRecognitionType {
	public static final int SRTStandard        = 0;
	public static final int SRTAutopause       = 1;
	public static final int SRTEmulated        = 2;
}
