/*
 * Shell folder codes 0x1a, 0x1c and 0x23, plus a create flag at 0x8000 that lies above every
 * folder bit, so 0x001a | 0x8000 = 0x801a keeps the folder code intact.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechTokenShellFolder {
	public static final int STSF_AppData                  = 0x001a;
	public static final int STSF_LocalAppData             = 0x001c;
	public static final int STSF_CommonAppData            = 0x0023;
	public static final int STSF_FlagCreate               = 0x8000;
}
