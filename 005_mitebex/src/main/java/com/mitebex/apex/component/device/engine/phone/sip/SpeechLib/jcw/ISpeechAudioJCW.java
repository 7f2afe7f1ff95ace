package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudio;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioBufferInfo;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioFormat;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioStatus;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Wraps an ISpeechAudio COM object. This interface extends the base stream, whose methods take the
 * lower vtable slots. That is why the offsets here start at 48 and rise by 4 up to 80.
 */
public class ISpeechAudioJCW
		extends ISpeechBaseStreamJCW
		implements ISpeechAudio
{
	/**
	 * Returns an ISpeechAudio object for the input IDispatch pointer.
	 * @param pDispPtr the IDispatch address
	 * @param incrementReferenceCount if true will add a reference to the COM object
	 * @return ISpeechAudio object or null if the pointer is 0
	 */
	public static ISpeechAudio getISpeechAudioFromComPtr(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioJCW(pDispPtr, incrementReferenceCount); }

	/** Returns an ISpeechAudio object for the input IDispatch pointer.
	 * @param pDispPtr the IDispatch pointer
	 * @return ISpeechAudio object or null if the pointer is 0
	 */
	public static ISpeechAudio getISpeechAudioFromComPtr(int pDispPtr) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioJCW(pDispPtr); }

	/**
	 * Returns an ISpeechAudio object wrapping the provided IUnknown object, or null if it is null.
	 */
	public static ISpeechAudio getISpeechAudioFromUnknown(IUnknown dispObj)
			throws ComJniException
	{ return (dispObj == null) ? null : new ISpeechAudioJCW(dispObj); }

	/**
	 * Returns an ISpeechAudio object for the input IDispatch pointer;
	 * the flag is handed to the wrapper as its release flag.
	 * @param pDispPtr the IDispatch address
	 * @return ISpeechAudio object or null if the pointer is 0
	 */
	public static ISpeechAudio convertComPtrToISpeechAudio(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ return (pDispPtr == 0) ? null : new ISpeechAudioJCW(pDispPtr, true, incrementReferenceCount); }

	/**
	 * Constructs an ISpeechAudioJCW from the IDispatch pointer.
	 * @param pDispPtr a COM object IDispatch pointer
	 */
	protected ISpeechAudioJCW(int pDispPtr, boolean incrementReferenceCount) throws ComJniException
	{ super(pDispPtr, incrementReferenceCount); }
	/**
	 * The (int, boolean) constructor above passes no interface id. This one and the rest give the
	 * superclass ISpeechAudio.IID or the supplied Guid.
	 */
	protected ISpeechAudioJCW(int pDispPtr) throws ComJniException
	{ super(pDispPtr, ISpeechAudio.IID); }

	protected ISpeechAudioJCW(int pInterface, Guid guid) throws ComJniException
	{ super(pInterface, guid); }

	protected ISpeechAudioJCW(IUnknown pInterface) throws ComJniException
	{ super(pInterface, ISpeechAudio.IID); }

	protected ISpeechAudioJCW(IUnknown pInterface, Guid guid) throws ComJniException
	{ super(pInterface, guid); }

	/**
	 * Constructs an ISpeechAudioJCW from the IDispatch pointer.
	 * @param pDispPtr a COM object IDispatch pointer
	 * @param addRef not used
	 * @param doRelease release flag passed to the wrapper
	 */
	protected ISpeechAudioJCW(int pDispPtr, boolean addRef, boolean doRelease) throws ComJniException
	{super(pDispPtr, ISpeechAudio.IID, doRelease);}

	protected ISpeechAudioJCW(int pInterface, Guid guid, boolean doRelease) throws ComJniException
	{ super(pInterface, guid, doRelease); }

	/**
	 * Each object getter passes a typed null with true to get an interface-pointer out slot. The
	 * returned pointer is wrapped in the matching JCW class.
	 */
	public ISpeechAudioStatus getStatus() throws ComJniException {
		final ISpeechAudioStatus pStatus = (ISpeechAudioStatus)null;
		Variant[] aInOut = {
				new Variant(pStatus, true)
		}; vtblCall(48, aInOut, ISpeechAudio.IID);
		// The pointer leaves the slot before the release loop and is wrapped without adding a
		// reference. If the object returns no status, the result is null.
		ISpeechAudioStatus instance = ISpeechAudioStatusJCW.getISpeechAudioStatusFromComPtr(aInOut[0].detachUnknownPtr(), false);
		for(int i = 0; i < aInOut.length; i++) aInOut[i].release();
		return instance;
	}

	public ISpeechAudioBufferInfo getBufferInfo() throws ComJniException {
		final ISpeechAudioBufferInfo pBufferInfo = (ISpeechAudioBufferInfo)null;
		Variant[] aInOut = {
				new Variant(pBufferInfo, true)
		}; vtblCall(52, aInOut, ISpeechAudio.IID);
		ISpeechAudioBufferInfo instance = ISpeechAudioBufferInfoJCW.getISpeechAudioBufferInfoFromComPtr(aInOut[0].detachUnknownPtr(), false);
		for(int i = 0; i < aInOut.length; i++) aInOut[i].release();
		return instance;
	}

	public ISpeechAudioFormat getDefaultFormat() throws ComJniException {
		final ISpeechAudioFormat format = (ISpeechAudioFormat)null;
		Variant[] aInOut = {
				new Variant(format, true)
		}; vtblCall(56, aInOut, ISpeechAudio.IID);
		ISpeechAudioFormat instance = ISpeechAudioFormatJCW.getISpeechAudioFormatFromComPtr(aInOut[0].detachUnknownPtr(), false);
		for(int i = 0; i < aInOut.length; i++) aInOut[i].release();
		return instance;
	}

	public int getVolume() throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(0, (short) 3, true);
		// Keep each offset aligned with the interface order. Moving one accessor changes which COM
		// method every later call reaches.
		vtblCall(60, aInOut, ISpeechAudio.IID);
		int intVal = aInOut[0].getInt();
		for ( int i = 0; i < aInOut.length; i++ ) aInOut[i].release();
		return intVal;
	}

	public void setVolume(int volume) throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(volume, (short) 3, false);
		vtblCall(64, aInOut, ISpeechAudio.IID);
		for ( int i = 0; i < aInOut.length; i++ ) aInOut[i].release();
	}

	public int getBufferNotifySize() throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(0, (short) 3, true);
		vtblCall(68, aInOut, ISpeechAudio.IID);
		int intVal = aInOut[0].getInt();
		for ( int i = 0; i < aInOut.length; i++ ) aInOut[i].release();
		return intVal;
	}

	/**
	 * The size is passed through unchecked.
	 */
	public void setBufferNotifySize(int writeSize) throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(writeSize, (short) 3, false);
		vtblCall(72, aInOut, ISpeechAudio.IID);
		for ( int i = 0; i < aInOut.length; i++ ) aInOut[i].release();
	}

	/**
	 * The handle comes back as a plain int. This interface has no setter for it.
	 */
	public int getEventHandle() throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(0, (short) 3, true);
		vtblCall(76, aInOut, ISpeechAudio.IID);
		int intVal = aInOut[0].getInt();
		for ( int i = 0; i < aInOut.length; i++ ) aInOut[i].release();
		return intVal;
	}

	/**
	 * This is a setter only. The current state is read through ISpeechAudioStatus.getState on the
	 * object returned by getStatus.
	 */
	public void setState(int state) throws ComJniException {
		Variant aInOut[] = new Variant[1];
		aInOut[0] = new Variant(state, (short) 3, false);
		vtblCall(80, aInOut, ISpeechAudio.IID);
		for ( int i = 0; i < aInOut.length; i++ ) aInOut[i].release();
	}
}
