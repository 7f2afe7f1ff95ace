/*
 * Voice priorities: 0 normal, 1 alert, 2 over.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechVoicePriority {
	public static final int SVPNormal                         = 0;
	public static final int SVPAlert                          = 1;
	public static final int SVPOver                           = 2;
}
