/*
 * Grammar states where disabled is 0, enabled is 1 and exclusive is 3; exclusive keeps the enabled
 * bit set, so a test with & SGSEnabled is true for both.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechGrammarState {
	public static final int SGSEnabled                                = 0x00000001;
	public static final int SGSDisabled                               = 0x00000000;
	public static final int SGSExclusive                              = 0x00000003;
}
