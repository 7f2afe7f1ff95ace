/*
 * Engine confidence levels -1, 0 and 1, ordered low to high, so the codes can be compared with <
 * and >.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechEngineConfidence {
	public static final int SECLowConfidence                          = (-1);
	public static final int SECNormalConfidence                       = 0;
	public static final int SECHighConfidence                         = 1;
}
