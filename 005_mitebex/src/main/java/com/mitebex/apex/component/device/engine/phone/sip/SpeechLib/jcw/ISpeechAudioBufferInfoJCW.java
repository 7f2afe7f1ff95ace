package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioBufferInfo;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * Wraps an ISpeechAudioBufferInfo COM object. Each accessor makes one vtblCall against
 * ISpeechAudioBufferInfo.IID with a single Variant slot, and releases that slot before it returns.
 */
public class ISpeechAudioBufferInfoJCW
		extends IDispatchJCW
		implements ISpeechAudioBufferInfo, IDispatch
{
	/**
	 * Returns an ISpeechAudioBufferInfo object for the input IDispatch pointer.
	 * @param pDispPtr the IDispatch address
	 * @param incrementReferenceCount if true will add a reference to the COM object
	 * @return ISpeechAudioBufferInfo object or null if the pointer is 0
	 */
	public static ISpeechAudioBufferInfo getISpeechAudioBufferInfoFromComPtr(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioBufferInfoJCW(pDispPtr, incrementReferenceCount); }

	/** Returns an ISpeechAudioBufferInfo object for the input IDispatch pointer.
	 * @param pDispPtr the IDispatch pointer
	 * @return ISpeechAudioBufferInfo object or null if the pointer is 0
	 */
	public static ISpeechAudioBufferInfo getISpeechAudioBufferInfoFromComPtr(int pDispPtr) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioBufferInfoJCW(pDispPtr); }

	/**
	 * Returns an ISpeechAudioBufferInfo object wrapping the provided IUnknown object, or null if it is null.
	 */
	public static ISpeechAudioBufferInfo getISpeechAudioBufferInfoFromUnknown(IUnknown dispObj)
			throws ComJniException
	{ return (dispObj == null) ? null : new ISpeechAudioBufferInfoJCW(dispObj); }

	/**
	 * Returns an ISpeechAudioBufferInfo object for the input IDispatch pointer;
	 * the flag is handed to the wrapper as its release flag.
	 * @param pDispPtr the IDispatch address
	 * @return ISpeechAudioBufferInfo object or null if the pointer is 0
	 */
	public static ISpeechAudioBufferInfo convertComPtrToISpeechAudioBufferInfo(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioBufferInfoJCW(pDispPtr, true, incrementReferenceCount); }

	/**
	 * Constructs an ISpeechAudioBufferInfoJCW from the IDispatch pointer.
	 * @param pDispPtr a COM object IDispatch pointer
	 */
	protected ISpeechAudioBufferInfoJCW(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ super(pDispPtr, incrementReferenceCount); }
	/**
	 * The constructor above passes no interface id to the superclass. This one and the ones below
	 * pass ISpeechAudioBufferInfo.IID or the supplied Guid.
	 */
	protected ISpeechAudioBufferInfoJCW(int pDispPtr) throws ComJniException
	{ super(pDispPtr, ISpeechAudioBufferInfo.IID); }

	protected ISpeechAudioBufferInfoJCW(int pInterface, Guid guid) throws ComJniException
	{ super(pInterface, guid); }

	protected ISpeechAudioBufferInfoJCW(IUnknown pInterface) throws ComJniException
	{ super(pInterface, ISpeechAudioBufferInfo.IID); }

	protected ISpeechAudioBufferInfoJCW(IUnknown pInterface, Guid guid) throws ComJniException
	{ super(pInterface, guid); }

	/**
	 * Constructs an ISpeechAudioBufferInfoJCW from the IDispatch pointer.
	 * @param pDispPtr a COM object IDispatch pointer
	 * @param addRef not used
	 * @param doRelease release flag passed to the wrapper
	 */
	protected ISpeechAudioBufferInfoJCW(int pDispPtr, boolean addRef, boolean doRelease) throws ComJniException
	{ super(pDispPtr, ISpeechAudioBufferInfo.IID, doRelease); }

	protected ISpeechAudioBufferInfoJCW(int pInterface, Guid guid, boolean doRelease) throws ComJniException
	{ super(pInterface, guid, doRelease); }

	/**
	 * Getters build an int slot with true and read it back after the call. Setters build it with
	 * false and read nothing. Every int property in this class uses type code 3.
	 */
	public int getMinNotification() throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(0, (short) 3, true);
		// The offset must match the slot order of the interface named by the IID. Here the offsets
		// rise by 4 per accessor, from 28 to 48, with each get/set pair next to each other.
		// Inserting or reordering an accessor shifts every offset after it.
		vtblCall(28,	aInOut, ISpeechAudioBufferInfo.IID);
		// Read the value before the loop below releases the slot.
		int intVal = aInOut[0].getInt();
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
		return intVal;
	}

	/**
	 * The value goes straight to the COM object with no range check. Any int, including zero or a
	 * negative value, is passed through.
	 */
	public void setMinNotification(int min) throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(min, (short) 3, false);
		vtblCall(32,	aInOut, ISpeechAudioBufferInfo.IID);
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
	}

	public int getBufferSize() throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(0, (short) 3, true);
		vtblCall(36,	aInOut, ISpeechAudioBufferInfo.IID);
		int intVal = aInOut[0].getInt();
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
		return intVal;
	}

	public void setBufferSize(int newSize) throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(newSize, (short) 3, false);
		vtblCall(40,	aInOut, ISpeechAudioBufferInfo.IID);
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
	}

	public int getEventBias() throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(0, (short) 3, true);
		vtblCall(44,	aInOut, ISpeechAudioBufferInfo.IID);
		int intVal = aInOut[0].getInt();
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
		return intVal;
	}

	public void setEventBias(int newBias) throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(newBias, (short) 3, false);
		vtblCall(48,	aInOut, ISpeechAudioBufferInfo.IID);
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
	}
}
