/*
 * Seek origins 0 to 2: from the start, from the current position, and from the end.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechStreamSeekPositionType {
	public static final int SSSPTRelativeToStart                   = 0;
	public static final int SSSPTRelativeToCurrentPosition             = 1;
	public static final int SSSPTRelativeToEnd                     = 2;
}
