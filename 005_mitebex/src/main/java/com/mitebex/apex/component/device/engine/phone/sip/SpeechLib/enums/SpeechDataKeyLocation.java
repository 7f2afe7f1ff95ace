/*
 * Storage locations for speech data keys as int codes; the values 0, 1, 2 and 5 leave 3 and 4
 * unassigned, so the codes do not form a contiguous range.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechDataKeyLocation {
	public static final int SDKLDefaultLocation                       = 0;
	public static final int SDKLCurrentUser                           = 1;
	public static final int SDKLLocalMachine                          = 2;
	public static final int SDKLCurrentConfig                         = 5;
}
