/*
 * Stream file modes 0 to 3: open for read, open for read-write, create, and create for write.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechStreamFileMode {
	public static final int SSFMOpenForRead                                 = 0;
	public static final int SSFMOpenReadWrite                               = 1;
	public static final int SSFMCreate                                 = 2;
	public static final int SSFMCreateForWrite                         = 3;
}
