/*
 * Reco context state, 0 for disabled and 1 for enabled.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechRecoContextState {
	public static final int SRCS_Disabled                             = 0;
	public static final int SRCS_Enabled                              = 0x00000001;
}
