/*
 * Gives Java code an ISpeechTextSelectionInformation view of a COM object, either by creating the
 * object afresh or by wrapping an existing pointer or IUnknown. All calls on the interface come
 * from ISpeechTextSelectionInformationJCW; this class only decides how the pointer reaches that
 * base and with which reference flags.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechTextSelectionInformationJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpTextSelectionInformation extends ISpeechTextSelectionInformationJCW implements ISpeechTextSelectionInformation
{
	// ClassID of SpTextSelectionInformation ----------------
	public static Guid ClassID = new Guid(261227274, (short)-13315, (short)19128, new char[] {});

	// Get wrapper from com pointer ----------------
	public static SpTextSelectionInformation getSpTextSelectionInformationFromComPtr(int comPtr, boolean addReference) throws ComJniException
	{
		// A zero pointer gives null rather than a wrapper, so callers must check the result;
		// otherwise addReference reaches the base constructor as given.
		return comPtr == 0 ? null : new SpTextSelectionInformation(comPtr, addReference);
	}

	// Get wrapper from com pointer ----------------
	public static SpTextSelectionInformation getSpTextSelectionInformationFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr == 0 ? null : new SpTextSelectionInformation(comPtr);
	}

	// Get wrapper from IUnknown ----------------
	public static SpTextSelectionInformation getSpTextSelectionInformationFromUnknown(IUnknown iUnknown) throws ComJniException
	{
		// A null IUnknown likewise yields null instead of a wrapper.
		return iUnknown == null ? null : new SpTextSelectionInformation(iUnknown);
	}

	// Convert the given COM pointer to a SpTextSelectionInformation ----------------
	public static SpTextSelectionInformation convertComPtrToSpTextSelectionInformation(int comPtr, boolean addReference) throws ComJniException
	{
		return comPtr == 0 ? null : new SpTextSelectionInformation(comPtr, true, addReference);
	}

	protected SpTextSelectionInformation(int comPtr, boolean addReference) throws ComJniException
	{
		super(comPtr, addReference);
	}

	protected SpTextSelectionInformation(int comPtr) throws ComJniException
	{
		super(comPtr);
	}

	protected SpTextSelectionInformation(IUnknown iUnknown) throws ComJniException
	{
		super(iUnknown);
	}

	protected SpTextSelectionInformation(int comPtr, boolean dummy1, boolean dummy2) throws ComJniException
	{
		super(comPtr, dummy1, dummy2);
	}

	public SpTextSelectionInformation(short inprocServer) throws ComJniException
	{
		// Creates a fresh object of ClassID, asking for ISpeechTextSelectionInformation, and
		// forwards inprocServer to the creation call. It passes false for addReference because
		// under COM rules the pointer from the creation call already owns its reference.
		super(ComLib.coCreateInstance(ClassID, ISpeechTextSelectionInformation.IID, inprocServer), false);
	}

	public SpTextSelectionInformation() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID, ISpeechTextSelectionInformation.IID), false);
	}

}
