/*
 * Load options as ints: 0 for static and 1 for dynamic.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechLoadOption {
	public static final int SLOStatic                         = 0;
	public static final int SLODynamic                        = 1;
}
