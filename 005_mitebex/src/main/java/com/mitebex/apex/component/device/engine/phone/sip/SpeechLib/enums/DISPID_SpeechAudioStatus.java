/*
 * Five int constants, 1 to 5, named as dispatch IDs for audio status members such as free buffer
 * space, blocking mode, state and positions.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechAudioStatus {
	int DISPID_SASFreeBufferSpace = 1;
	int DISPID_SASNonBlockingIO = 2;
	int DISPID_SASState = 3;
	int DISPID_SASCurrentSeekPosition = 4;
	int DISPID_SASCurrentDevicePosition = 5;
}
