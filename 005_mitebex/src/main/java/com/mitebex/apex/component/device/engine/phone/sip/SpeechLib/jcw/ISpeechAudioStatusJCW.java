package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioStatus;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * Wraps an ISpeechAudioStatus COM object. All accessors here are getters. Int values use a
 * type-code-3 slot, positions use a Variant slot, and every slot is released after the value is
 * taken.
 */
public class ISpeechAudioStatusJCW
		extends IDispatchJCW
		implements ISpeechAudioStatus, IDispatch
{
	/**
	 * Returns an ISpeechAudioStatus object for the input IDispatch pointer.
	 * @param pDispPtr the IDispatch address
	 * @param incrementReferenceCount if true will add a reference to the COM object
	 * @return ISpeechAudioStatus object or null if the pointer is 0
	 */
	public static ISpeechAudioStatus getISpeechAudioStatusFromComPtr(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioStatusJCW(pDispPtr, incrementReferenceCount); }

	/** Returns an ISpeechAudioStatus object for the input IDispatch pointer.
	 * @param pDispPtr the IDispatch pointer
	 * @return ISpeechAudioStatus object or null if the pointer is 0
	 */
	public static ISpeechAudioStatus getISpeechAudioStatusFromComPtr(int pDispPtr) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioStatusJCW(pDispPtr); }

	/**
	 * Returns an ISpeechAudioStatus object wrapping the provided IUnknown object, or null if it is null.
	 */
	public static ISpeechAudioStatus getISpeechAudioStatusFromUnknown(IUnknown dispObj)
			throws ComJniException
	{ return (dispObj == null) ? null : new ISpeechAudioStatusJCW(dispObj); }

	/**
	 * Returns an ISpeechAudioStatus object for the input IDispatch pointer;
	 * the flag is handed to the wrapper as its release flag.
	 * @param pDispPtr the IDispatch address
	 * @return ISpeechAudioStatus object or null if the pointer is 0
	 */
	public static ISpeechAudioStatus convertComPtrToISpeechAudioStatus(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioStatusJCW(pDispPtr, true, incrementReferenceCount); }

	/**
	 * Constructs an ISpeechAudioStatusJCW from the IDispatch pointer.
	 * @param pDispPtr a COM object IDispatch pointer
	 */
	protected ISpeechAudioStatusJCW(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ super(pDispPtr, incrementReferenceCount); }
	/**
	 * The (int, boolean) constructor above gives the superclass no interface id. This one and the
	 * others pass ISpeechAudioStatus.IID or the supplied Guid.
	 */
	protected ISpeechAudioStatusJCW(int pDispPtr) throws ComJniException
	{ super(pDispPtr, ISpeechAudioStatus.IID); }

	protected ISpeechAudioStatusJCW(int pInterface, Guid guid) throws ComJniException
	{ super(pInterface, guid); }

	protected ISpeechAudioStatusJCW(IUnknown pInterface) throws ComJniException
	{ super(pInterface, ISpeechAudioStatus.IID); }

	protected ISpeechAudioStatusJCW(IUnknown pInterface, Guid guid) throws ComJniException
	{ super(pInterface, guid); }

	/**
	 * Constructs an ISpeechAudioStatusJCW from the IDispatch pointer.
	 * @param pDispPtr a COM object IDispatch pointer
	 * @param addRef not used
	 * @param doRelease release flag passed to the wrapper
	 */
	protected ISpeechAudioStatusJCW(int pDispPtr, boolean addRef, boolean doRelease) throws ComJniException
	{ super(pDispPtr, ISpeechAudioStatus.IID, doRelease); }

	protected ISpeechAudioStatusJCW(int pInterface, Guid guid, boolean doRelease) throws ComJniException
	{ super(pInterface, guid, doRelease); }

	public int getFreeBufferSpace() throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(0, (short) 3, true);
		// The offsets follow the interface's slot order: 28, 32 and 36 for the int getters, then
		// 40 and 44 for the two positions.
		vtblCall(28,	aInOut, ISpeechAudioStatus.IID);
		int intVal = aInOut[0].getInt();
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
		return intVal;
	}

	public int getNonBlockingIO() throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(0, (short) 3, true);
		vtblCall(32, aInOut, ISpeechAudioStatus.IID);
		int intVal = aInOut[0].getInt();
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
		return intVal;
	}

	public int getState() throws ComJniException {
		Variant stateVar = new Variant(0, (short) 3, true);
		Variant aInOut[] = new Variant[1]; aInOut[0] = stateVar;
		vtblCall(36,	aInOut, ISpeechAudioStatus.IID);
		// This getter reads the slot with toInt, while the other int getters use getInt.
		int state = aInOut[0].toInt();
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
		return state;
	}

	/**
	 * The position comes back as a Variant, not an int. The empty Variant only serves as the out
	 * slot.
	 */
	public Variant getCurrentSeekPosition() throws ComJniException {
		Variant position = new Variant();
		Variant [] aInOut = {
				new Variant(position, true)
		}; vtblCall(40, aInOut, ISpeechAudioStatus.IID);
		// Take the inner Variant before the loop below releases the outer slot.
		Variant var = aInOut[0].getVariant();
		for(int i = 0; i < aInOut.length; i++) aInOut[i].release();
		return var;
	}

	public Variant getCurrentDevicePosition() throws ComJniException {
		Variant position = new Variant();
		Variant [] aInOut = {
				new Variant(position, true)
		}; vtblCall(44, aInOut, ISpeechAudioStatus.IID);
		Variant var = aInOut[0].getVariant();
		for(int i = 0; i < aInOut.length; i++) aInOut[i].release();
		return var;
	}
}
