package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

/**
 * Viseme feature flags: 0 for none, bit 1 for stressed and bit 2 for emphasis, so both together
 * are 3.
 */
public interface SpeechVisemeFeature {
	public static final int SVF_None                                  = 0;
	public static final int SVF_Stressed                              = 0x00000001;
	public static final int SVF_Emphasis                              = 0x00000002;
}
