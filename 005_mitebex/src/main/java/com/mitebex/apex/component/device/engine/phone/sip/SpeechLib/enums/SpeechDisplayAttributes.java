/*
 * Display attribute flags at 0x2, 0x4 and 0x8, with no trailing space as 0. Because that one is 0,
 * a mask test with & can never detect it, so compare the space bits for equality instead.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechDisplayAttributes {
	public static final int SDA_No_Trailing_Space                     = 0x00000000;
	public static final int SDA_One_Trailing_Space                    = 0x00000002;
	public static final int SDA_Two_Trailing_Spaces                   = 0x00000004;
	public static final int SDA_Consume_Leading_Spaces                = 0x00000008;
}
