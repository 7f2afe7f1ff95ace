/*
 * Rule attribute flags, one bit each from 0x1 to 0x20, combined with |; for example, top level
 * plus default to active is 0x1 | 0x2 = 0x3.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechRuleAttributes {
	public static final int SRATopLevel                               = 0x00000001;
	public static final int SRADefaultToActive                        = 0x00000002;
	public static final int SRAExport                                 = 0x00000004;
	public static final int SRAImport                                 = 0x00000008;
	public static final int SRAInterpreter                            = 0x00000010;
	public static final int SRADynamic                                = 0x00000020;
}
