package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioFormat;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechWaveFormatEx;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * Wraps an ISpeechAudioFormat COM object. Int, string and interface properties each use a
 * different slot type, but all slots are released after the call.
 */
public class ISpeechAudioFormatJCW
		extends IDispatchJCW
		implements ISpeechAudioFormat, IDispatch
{
	/**
	 * Returns an ISpeechAudioFormat object for the input IDispatch pointer.
	 * @param pDispPtr the IDispatch address
	 * @param incrementReferenceCount if true will add a reference to the COM object
	 * @return ISpeechAudioFormat object or null if the pointer is 0
	 */
	public static ISpeechAudioFormat getISpeechAudioFormatFromComPtr(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioFormatJCW(pDispPtr, incrementReferenceCount); }

	/** Returns an ISpeechAudioFormat object for the input IDispatch pointer.
	 * @param pDispPtr the IDispatch pointer
	 * @return ISpeechAudioFormat object or null if the pointer is 0
	 */
	public static ISpeechAudioFormat getISpeechAudioFormatFromComPtr(int pDispPtr) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioFormatJCW(pDispPtr); }

	/**
	 * Returns an ISpeechAudioFormat object wrapping the provided IUnknown object, or null if it is null.
	 */
	public static ISpeechAudioFormat getISpeechAudioFormatFromUnknown(IUnknown dispObj)
			throws ComJniException
	{ return (dispObj == null) ? null : new ISpeechAudioFormatJCW(dispObj); }

	/**
	 * Returns an ISpeechAudioFormat object for the input IDispatch pointer;
	 * the flag is handed to the wrapper as its release flag.
	 * @param pDispPtr the IDispatch address
	 * @return ISpeechAudioFormat object or null if the pointer is 0
	 */
	public static ISpeechAudioFormat convertComPtrToISpeechAudioFormat(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioFormatJCW(pDispPtr, true, incrementReferenceCount); }

	/**
	 * Constructs an ISpeechAudioFormatJCW from the IDispatch pointer.
	 * @param pDispPtr a COM object IDispatch pointer
	 */
	protected ISpeechAudioFormatJCW(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ super(pDispPtr, incrementReferenceCount); }
	protected ISpeechAudioFormatJCW(int pDispPtr) throws ComJniException
	{ super(pDispPtr, ISpeechAudioFormat.IID); }

	protected ISpeechAudioFormatJCW(int pInterface, Guid guid) throws ComJniException
	{ super(pInterface, guid); }

	protected ISpeechAudioFormatJCW(IUnknown pInterface) throws ComJniException
	{ super(pInterface, ISpeechAudioFormat.IID); }

	protected ISpeechAudioFormatJCW(IUnknown pInterface, Guid guid) throws ComJniException
	{ super(pInterface, guid); }

	/**
	 * Constructs an ISpeechAudioFormatJCW from the IDispatch pointer.
	 * @param pDispPtr a COM object IDispatch pointer
	 * @param addRef not used
	 * @param doRelease release flag passed to the wrapper
	 */
	protected ISpeechAudioFormatJCW(int pDispPtr, boolean addRef, boolean doRelease) throws ComJniException
	{ super(pDispPtr, ISpeechAudioFormat.IID, doRelease); }

	protected ISpeechAudioFormatJCW(int pInterface, Guid guid, boolean doRelease) throws ComJniException
	{ super(pInterface, guid, doRelease); }

	public int getType() throws ComJniException{
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(0, (short) 3, true);
		// The offsets follow the interface's slot order and rise by 4 per accessor, from 28 to 48.
		// getType and setType take the first pair.
		vtblCall(28, aInOut, ISpeechAudioFormat.IID);
		int intVal = aInOut[0].toInt();
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
		return intVal;
	}

	public void setType(int typeSpecifier) throws ComJniException {
		Variant riid_var = new Variant(typeSpecifier, (short) 3, false);
		Variant aInOut[] = new Variant[1];
		aInOut[0] = riid_var;
		vtblCall(32, aInOut, ISpeechAudioFormat.IID);
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
	}

	/**
	 * A slot with type code 8 and a null string serves as the out slot for the string result. The
	 * string is read before the slot is released.
	 */
	public String getGuid() throws ComJniException {
		String str = null;
		Variant[] aInOut = {
				new Variant(str, (short) 8, true)
		}; vtblCall(36, aInOut, ISpeechAudioFormat.IID);
		str = aInOut[0].getString();
		for(int i = 0; i < aInOut.length; i++) aInOut[i].release();
		return str;
	}

	public void setGuid(String newGuid) throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(newGuid, (short) 8, false);
		vtblCall(40,	aInOut, ISpeechAudioFormat.IID);
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
	}

	/**
	 * The typed null only picks the interface-pointer form of the Variant constructor. Passing
	 * true makes it a slot that the call fills.
	 */
	public ISpeechWaveFormatEx getWaveFormatEx() throws ComJniException {
		final ISpeechWaveFormatEx pSpeechWaveFormatEx=(ISpeechWaveFormatEx)null;
		Variant[] aInOut = {
				new Variant(pSpeechWaveFormatEx, true)
		}; vtblCall(44, aInOut, ISpeechAudioFormat.IID);
		// The pointer is taken out of the slot before the release loop and wrapped with false, so
		// no extra reference is added. A returned 0 gives null.
		ISpeechWaveFormatEx intf = ISpeechWaveFormatExJCW.getISpeechWaveFormatExFromComPtr(aInOut[0].detachUnknownPtr(), false);
		for(int i=0; i<aInOut.length; i++) aInOut[i].release();
		return intf;
	}

	public void setWaveFormatEx(ISpeechWaveFormatEx spWaveFormatEx) throws ComJniException {
		Variant aInOut[] = new Variant[1];
		// The wrapper is passed with false, as an input only. Nothing is read back from the slot.
		aInOut[0] = new Variant(spWaveFormatEx, false);
		vtblCall(48,	aInOut, ISpeechAudioFormat.IID);
		for ( int i = 0; i < aInOut.length; i++ )
			aInOut[i].release();
	}
}
