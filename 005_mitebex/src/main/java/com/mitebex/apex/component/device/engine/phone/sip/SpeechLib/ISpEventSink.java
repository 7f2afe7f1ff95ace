/*
 * Receives events through addEvents, where pEventArray is a single SPEVENT object passed with a
 * count ulCount, and reports its event interest as a 64-bit mask through getEventInterest.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpEventSink extends IUnknown {

	public static final Guid IID = new Guid(0xbe7a9cc9, (short) 0x5f9e,
			(short) 0x11d2, new char[] {});

	public void addEvents(SPEVENT pEventArray, int ulCount)
			throws ComJniException;

	public void getEventInterest(long[] pullEventInterest)
			throws ComJniException;

}
