/*
 * Wraps a COM object behind the ISpeechVoice interface and lets Java listeners receive its
 * _ISpeechVoiceEvents notifications. Public constructors create a ClassID object, and static
 * factories wrap an existing pointer or IUnknown, returning null for zero or null. Each added
 * listener gets its own handler, which is advised on this object and kept in eventHandlers until
 * the matching remove call unadvises and drops it.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.impl._ISpeechVoiceEventsHandlerImpl;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechVoiceJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

import java.util.Vector;

public class SpVoice extends ISpeechVoiceJCW implements ISpeechVoice
{
	// ClassID of SpVoice ----------------
	public static Guid ClassID = new Guid(0x96749377, (short)0x3391, (short)0x11d2, new char[] {});

	// Get wrapper from com pointer ----------------
	public static SpVoice getSpVoiceFromComPtr(int comPtr, boolean addReference) throws ComJniException
	{
		return comPtr == 0 ? null : new SpVoice(comPtr, addReference);
	}

	// Get wrapper from com pointer ----------------
	public static SpVoice getSpVoiceFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr == 0 ? null : new SpVoice(comPtr);
	}

	// Get wrapper from IUnknown ----------------
	public static SpVoice getSpVoiceFromUnknown(IUnknown iUnknown) throws ComJniException
	{
		return iUnknown == null ? null : new SpVoice(iUnknown);
	}

	// Convert the given COM pointer to a SpVoice ----------------
	public static SpVoice convertComPtrToSpVoice(int comPtr, boolean addReference) throws ComJniException
	{
		return comPtr == 0 ? null : new SpVoice(comPtr, true, addReference);
	}

	protected SpVoice(int comPtr, boolean addReference) throws ComJniException
	{
		super(comPtr, addReference);
	}

	protected SpVoice(int comPtr) throws ComJniException
	{
		super(comPtr);
	}

	protected SpVoice(IUnknown iUnknown) throws ComJniException
	{
		super(iUnknown);
	}

	protected SpVoice(int comPtr, boolean dummy1, boolean dummy2) throws ComJniException
	{
		super(comPtr, dummy1, dummy2);
	}

	public SpVoice(short inprocServer) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID, ISpeechVoice.IID, inprocServer), false);
	}

	public SpVoice() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID, ISpeechVoice.IID), false);
	}

	/**
	 * Holds one handler per successful add call, in the order added; adding the same listener
	 * twice gives it two entries.
	 */
	Vector eventHandlers = new Vector();

	public void add_ISpeechVoiceEventsListener(_ISpeechVoiceEvents listener) throws ComJniException
	{
		_ISpeechVoiceEventsHandlerImpl handler = new _ISpeechVoiceEventsHandlerImpl(listener);
		// The handler is stored only after advise returns, so a failing advise leaves the list
		// unchanged.
		handler.advise(this, _ISpeechVoiceEvents.DIID);
		eventHandlers.addElement(handler);
	}

	public void remove_ISpeechVoiceEventsListener(_ISpeechVoiceEvents listener) throws ComJniException
	{
		for (int i=0; i<eventHandlers.size(); i++)
		{
			// Matches by reference identity and removes just the first handler for this listener,
			// so a listener added twice needs two remove calls.
			if (((_ISpeechVoiceEventsHandlerImpl)eventHandlers.elementAt(i)).listener == listener)
			{
				((_ISpeechVoiceEventsHandlerImpl)eventHandlers.elementAt(i)).unAdvise(this);
				eventHandlers.removeElementAt(i);
				return;
			}
		}
	
		// Reached only when no handler wraps this listener, as with a listener that was never
		// added or was already removed.
		throw new IllegalArgumentException();
	}
	
}
