/*
 * Stores named properties as either int numbers or strings. Names are short arrays, number reads
 * fill a caller's int array, and string reads return through NativeMemory.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpProperties extends IUnknown {

	public static final Guid IID = new Guid(0x5b4fb971, (short) 0xb115,
			(short) 0x4de1, new char[] {});

	public void setPropertyNum(short[] pName, int lValue)
			throws ComJniException;

	public void getPropertyNum(short[] pName, int[] plValue)
			throws ComJniException;

	public void setPropertyString(short[] pName, short[] pValue)
			throws ComJniException;

	public void getPropertyString(short[] pName, NativeMemory ppCoMemValue)
			throws ComJniException;

}
