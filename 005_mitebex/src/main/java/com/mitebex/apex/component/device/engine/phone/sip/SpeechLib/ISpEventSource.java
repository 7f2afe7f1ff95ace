/*
 * Adds event retrieval to ISpNotifySource. setInterest takes two 64-bit masks, getEvents fills the
 * SPEVENT object and writes the fetched count into pulFetched, and getInfo fills an
 * SPEVENTSOURCEINFO.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.util.Guid;

public interface ISpEventSource extends ISpNotifySource {

	public static final Guid IID = new Guid(0xbe7a9cce, (short) 0x5f9e,
			(short) 0x11d2, new char[] {});

	public void setInterest(long ullEventInterest, long ullQueuedInterest)
			throws ComJniException;

	public void getEvents(int ulCount, SPEVENT pEventArray, int[] pulFetched)
			throws ComJniException;

	public void getInfo(SPEVENTSOURCEINFO pInfo) throws ComJniException;

}
