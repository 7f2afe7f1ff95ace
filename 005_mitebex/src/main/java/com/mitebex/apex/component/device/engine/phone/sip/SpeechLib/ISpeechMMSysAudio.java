/*
 * Extends the ISpeechAudio contract with device and line selection by int id, each having a getter
 * and a setter, plus a read-only getMMHandle; every call may throw ComJniException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.util.Guid;

public interface ISpeechMMSysAudio extends ISpeechAudio
{
	public static final Guid IID = new Guid(0x3C76AF6D, (short)0x1FD7, (short)0x4831, new char[] { });

	public int getDeviceId() throws ComJniException;
	public void setDeviceId(int id) throws ComJniException;
	public int getLineId() throws ComJniException;
	public void setLineId(int value) throws ComJniException;
	public int getMMHandle() throws ComJniException;
}
