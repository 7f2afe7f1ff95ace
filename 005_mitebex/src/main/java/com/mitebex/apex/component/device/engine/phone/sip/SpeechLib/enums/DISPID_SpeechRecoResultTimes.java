/*
 * Four int constants, 1 to 4, named as dispatch IDs for recognition result times: stream time,
 * length, tick count and offset from start.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechRecoResultTimes {
	int DISPID_SRRTStreamTime = 1;
	int DISPID_SRRTLength = 2;
	int DISPID_SRRTTickCount = 3;
	int DISPID_SRRTOffsetFromStart = 4;
}
