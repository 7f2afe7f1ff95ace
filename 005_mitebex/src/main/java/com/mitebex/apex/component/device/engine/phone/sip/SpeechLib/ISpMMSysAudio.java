/*
 * Extends ISpAudio with a device id and a line id, each read into a caller's int array and set
 * from a plain int. getMMHandle writes a native handle into NativeMemory.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpMMSysAudio extends ISpAudio {

	public static final Guid IID = new Guid(0x15806f6e, (short) 0x1d70,
			(short) 0x4b48, new char[] {});

	public void getDeviceId(int[] puDeviceId) throws ComJniException;

	public void setDeviceId(int uDeviceId) throws ComJniException;

	public void getMMHandle(NativeMemory pHandle) throws ComJniException;

	public void getLineId(int[] puLineId) throws ComJniException;

	public void setLineId(int uLineId) throws ComJniException;

}
