/*
 * Word change codes, 1 for added and 2 for deleted; there is no 0.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechWordType {
	public static final int SWTAdded                   = 1;
	public static final int SWTDeleted                 = 2;
}
