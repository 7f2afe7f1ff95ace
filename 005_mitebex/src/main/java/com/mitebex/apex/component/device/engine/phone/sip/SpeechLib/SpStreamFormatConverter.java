/*
 * Wraps a COM object so the program can call it through the ISpStreamFormatConverter interface,
 * with the interface calls inherited from ISpStreamFormatConverterJCW. The public constructors
 * create a new object through ComLib.coCreateInstance using ClassID and the interface IID. The
 * static factories wrap a pointer or IUnknown obtained elsewhere and return null for a zero
 * pointer or a null IUnknown.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpStreamFormatConverterJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpStreamFormatConverter extends ISpStreamFormatConverterJCW implements ISpStreamFormatConverter
{
	// ClassID of SpStreamFormatConverter ----------------
	public static Guid ClassID = new Guid(1880331322, (short)-7444, (short)4562, new char[] {});

	// Get wrapper from com pointer ----------------
	public static SpStreamFormatConverter getSpStreamFormatConverterFromComPtr(int comPtr, boolean addReference) throws ComJniException
	{
		return comPtr == 0 ? null : new SpStreamFormatConverter(comPtr, addReference);
	}

	// Get wrapper from com pointer ----------------
	public static SpStreamFormatConverter getSpStreamFormatConverterFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr == 0 ? null : new SpStreamFormatConverter(comPtr);
	}

	// Get wrapper from IUnknown ----------------
	public static SpStreamFormatConverter getSpStreamFormatConverterFromUnknown(IUnknown iUnknown) throws ComJniException
	{
		return iUnknown == null ? null : new SpStreamFormatConverter(iUnknown);
	}

	// Convert the given COM pointer to a SpStreamFormatConverter ----------------
	public static SpStreamFormatConverter convertComPtrToSpStreamFormatConverter(int comPtr, boolean addReference) throws ComJniException
	{
		// Unlike the two factories above, this one goes through the three-argument constructor,
		// giving true as the first flag and the caller's addReference as the second.
		return comPtr == 0 ? null : new SpStreamFormatConverter(comPtr, true, addReference);
	}

	protected SpStreamFormatConverter(int comPtr, boolean addReference) throws ComJniException
	{
		super(comPtr, addReference);
	}

	protected SpStreamFormatConverter(int comPtr) throws ComJniException
	{
		super(comPtr);
	}

	protected SpStreamFormatConverter(IUnknown iUnknown) throws ComJniException
	{
		super(iUnknown);
	}

	protected SpStreamFormatConverter(int comPtr, boolean dummy1, boolean dummy2) throws ComJniException
	{
		super(comPtr, dummy1, dummy2);
	}

	public SpStreamFormatConverter(short inprocServer) throws ComJniException
	{
		// A pointer returned by COM creation already holds one reference, so it is handed on with
		// addReference false; inprocServer goes unchanged to the creation call.
		super(ComLib.coCreateInstance(ClassID, ISpStreamFormatConverter.IID, inprocServer), false);
	}

	public SpStreamFormatConverter() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID, ISpStreamFormatConverter.IID), false);
	}

}
