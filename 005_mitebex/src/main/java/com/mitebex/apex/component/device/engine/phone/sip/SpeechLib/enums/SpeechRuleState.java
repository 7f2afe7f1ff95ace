/*
 * Rule states 0, 1 and 3; 3 adds bit 0x2 to the active bit, so SGDSActiveWithAutoPause &
 * SGDSActive is non-zero.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechRuleState {
	public static final int SGDSInactive                      = 0;
	public static final int SGDSActive                        = 1;
	public static final int SGDSActiveWithAutoPause           = 3;
}
