/*
 * Wraps a COM object exposed through the ISpeechLexicon interface, whose calls are inherited from
 * ISpeechLexiconJCW. Instances come either from the two public constructors, which create the
 * object with ClassID, or from the four static helpers. Those helpers wrap a pointer or IUnknown
 * the caller already has and return null when given zero or null.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechLexiconJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpUnCompressedLexicon extends ISpeechLexiconJCW implements ISpeechLexicon
{
	// ClassID of SpUnCompressedLexicon ----------------
	public static Guid ClassID = new Guid(-907838443, (short)-8302, (short)18215, new char[] {});

	// Get wrapper from com pointer ----------------
	public static SpUnCompressedLexicon getSpUnCompressedLexiconFromComPtr(int comPtr, boolean addReference) throws ComJniException
	{
		return comPtr == 0 ? null : new SpUnCompressedLexicon(comPtr, addReference);
	}

	// Get wrapper from com pointer ----------------
	public static SpUnCompressedLexicon getSpUnCompressedLexiconFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr == 0 ? null : new SpUnCompressedLexicon(comPtr);
	}

	// Get wrapper from IUnknown ----------------
	public static SpUnCompressedLexicon getSpUnCompressedLexiconFromUnknown(IUnknown iUnknown) throws ComJniException
	{
		return iUnknown == null ? null : new SpUnCompressedLexicon(iUnknown);
	}

	// Convert the given COM pointer to a SpUnCompressedLexicon ----------------
	public static SpUnCompressedLexicon convertComPtrToSpUnCompressedLexicon(int comPtr, boolean addReference) throws ComJniException
	{
		// Passes true plus the caller's addReference to the three-argument base constructor; it is
		// the only helper here that uses that form.
		return comPtr == 0 ? null : new SpUnCompressedLexicon(comPtr, true, addReference);
	}

	protected SpUnCompressedLexicon(int comPtr, boolean addReference) throws ComJniException
	{
		super(comPtr, addReference);
	}

	protected SpUnCompressedLexicon(int comPtr) throws ComJniException
	{
		super(comPtr);
	}

	protected SpUnCompressedLexicon(IUnknown iUnknown) throws ComJniException
	{
		super(iUnknown);
	}

	protected SpUnCompressedLexicon(int comPtr, boolean dummy1, boolean dummy2) throws ComJniException
	{
		super(comPtr, dummy1, dummy2);
	}

	public SpUnCompressedLexicon(short inprocServer) throws ComJniException
	{
		// ClassID and the ISpeechLexicon IID select what is created. The fresh pointer goes to the
		// base with addReference false, and the inprocServer value is passed straight through.
		super(ComLib.coCreateInstance(ClassID, ISpeechLexicon.IID, inprocServer), false);
	}

	public SpUnCompressedLexicon() throws ComJniException
	{
		// Same creation without the server argument.
		super(ComLib.coCreateInstance(ClassID, ISpeechLexicon.IID), false);
	}

}
