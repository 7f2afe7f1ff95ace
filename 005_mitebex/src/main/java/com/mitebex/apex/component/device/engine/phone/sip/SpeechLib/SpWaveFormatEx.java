/*
 * Wraps a COM object behind the ISpeechWaveFormatEx interface, with the interface calls inherited
 * from ISpeechWaveFormatExJCW. Two public constructors create the object from ClassID, and four
 * static helpers wrap a pointer or IUnknown the caller already holds.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechWaveFormatExJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpWaveFormatEx extends ISpeechWaveFormatExJCW implements ISpeechWaveFormatEx
{
	// ClassID of SpWaveFormatEx ----------------
	public static Guid ClassID = new Guid(-946186420, (short)25534, (short)17593, new char[] {});

	// Get wrapper from com pointer ----------------
	public static SpWaveFormatEx getSpWaveFormatExFromComPtr(int comPtr, boolean addReference) throws ComJniException
	{
		// Zero maps to null, so a caller must null-check before use; any other pointer is wrapped
		// with the given addReference.
		return comPtr == 0 ? null : new SpWaveFormatEx(comPtr, addReference);
	}

	// Get wrapper from com pointer ----------------
	public static SpWaveFormatEx getSpWaveFormatExFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr == 0 ? null : new SpWaveFormatEx(comPtr);
	}

	// Get wrapper from IUnknown ----------------
	public static SpWaveFormatEx getSpWaveFormatExFromUnknown(IUnknown iUnknown) throws ComJniException
	{
		return iUnknown == null ? null : new SpWaveFormatEx(iUnknown);
	}

	// Convert the given COM pointer to a SpWaveFormatEx ----------------
	public static SpWaveFormatEx convertComPtrToSpWaveFormatEx(int comPtr, boolean addReference) throws ComJniException
	{
		// Takes the three-argument route to the base, with true first and addReference second.
		return comPtr == 0 ? null : new SpWaveFormatEx(comPtr, true, addReference);
	}

	protected SpWaveFormatEx(int comPtr, boolean addReference) throws ComJniException
	{
		super(comPtr, addReference);
	}

	protected SpWaveFormatEx(int comPtr) throws ComJniException
	{
		super(comPtr);
	}

	protected SpWaveFormatEx(IUnknown iUnknown) throws ComJniException
	{
		super(iUnknown);
	}

	protected SpWaveFormatEx(int comPtr, boolean dummy1, boolean dummy2) throws ComJniException
	{
		super(comPtr, dummy1, dummy2);
	}

	public SpWaveFormatEx(short inprocServer) throws ComJniException
	{
		// Creation returns a pointer that already counts one reference, which is why false goes in
		// as addReference; passing inprocServer selects the creation overload that takes it.
		super(ComLib.coCreateInstance(ClassID, ISpeechWaveFormatEx.IID, inprocServer), false);
	}

	public SpWaveFormatEx() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID, ISpeechWaveFormatEx.IID), false);
	}

}
