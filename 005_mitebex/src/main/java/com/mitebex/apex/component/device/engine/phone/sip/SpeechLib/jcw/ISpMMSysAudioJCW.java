/*
 * Adds device-ID, line-ID and handle calls to the audio wrapper it extends, for the ISpMMSysAudio
 * interface, through vtblCall slots 104 to 120. Getters take an int array: a one-element array is
 * sent as a single by-reference value with type code 23 and read back with getInt, and other
 * lengths go through wrapCStyleArray. Setters send their int by value with the same code and read
 * nothing back. The factories return null for a zero pointer or a null IUnknown.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpMMSysAudio;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class ISpMMSysAudioJCW extends ISpAudioJCW implements ISpMMSysAudio {
    public static ISpMMSysAudio getISpMMSysAudioFromComPtr(int comPtr, boolean addRef) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpMMSysAudioJCW(comPtr, addRef);
    }
    
    public static ISpMMSysAudio getISpMMSysAudioFromComPtr(int comPtr) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpMMSysAudioJCW(comPtr);
    }
    
    public static ISpMMSysAudio getISpMMSysAudioFromUnknown(IUnknown unk) throws ComJniException {
	if (unk == null) return null;
	return new ISpMMSysAudioJCW(unk);
    }
    
    /**
     * The addRef argument of true is not forwarded; only the IID and takeOwnership reach the
     * parent constructor.
     */
    public static ISpMMSysAudio convertComPtrToISpMMSysAudio(int comPtr, boolean takeOwnership) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpMMSysAudioJCW(comPtr, true, takeOwnership);
    }
    
    protected ISpMMSysAudioJCW(int comPtr, boolean addRef) throws ComJniException {
	super(comPtr, addRef);
    }
    
    protected ISpMMSysAudioJCW(int comPtr) throws ComJniException {
	super(comPtr, ISpMMSysAudio.IID);
    }
    
    protected ISpMMSysAudioJCW(int comPtr, Guid interfaceID) throws ComJniException {
	super(comPtr, interfaceID);
    }
    
    protected ISpMMSysAudioJCW(IUnknown unk) throws ComJniException {
	super(unk, ISpMMSysAudio.IID);
    }
    
    protected ISpMMSysAudioJCW(IUnknown unk, Guid interfaceID) throws ComJniException {
	super(unk, interfaceID);
    }
    
    protected ISpMMSysAudioJCW(int comPtr, boolean addRef, boolean takeOwnership) throws ComJniException {
	super(comPtr, ISpMMSysAudio.IID, takeOwnership);
    }
    
    protected ISpMMSysAudioJCW(int comPtr, Guid interfaceID, boolean takeOwnership) throws ComJniException {
	super(comPtr, interfaceID, takeOwnership);
    }
    
    /**
     * The device ID is read back into puDeviceId[0] for a one-element array, or into the whole
     * array through getCStyleArrayValues otherwise.
     */
    public void getDeviceId(int[] puDeviceId) throws ComJniException {
	Variant[] args = new Variant[] {
	    (puDeviceId != null && puDeviceId.length == 1)
	    ?
	    new Variant(puDeviceId[0], (short) 23, true)
	    :
	    Variant.wrapCStyleArray(puDeviceId, (short) 23)
	};
	vtblCall(104, args, ISpMMSysAudio.IID);
	if (puDeviceId != null && puDeviceId.length == 1) {
	    puDeviceId[0] = args[0].getInt();
	} else {
	    args[0].getCStyleArrayValues(puDeviceId);
	}
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * uDeviceId is passed by value with type code 23.
     */
    public void setDeviceId(int uDeviceId) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(uDeviceId, (short) 23, false)
	};
	vtblCall(108, args, ISpMMSysAudio.IID);
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * pHandle is wrapped as a pointer-to-pointer, and after the call getPPVoidReturnValue writes
     * the returned handle into it.
     */
    public void getMMHandle(NativeMemory pHandle) throws ComJniException {
	Variant[] args = new Variant[] {
	    Variant.createPPVoidWrapper(pHandle)
	};
	vtblCall(112, args, ISpMMSysAudio.IID);
	args[0].getPPVoidReturnValue(pHandle);
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * Same in-out pattern as getDeviceId, using slot 116.
     */
    public void getLineId(int[] puLineId) throws ComJniException {
	Variant[] args = new Variant[] {
	    (puLineId != null && puLineId.length == 1)
	    ?
	    new Variant(puLineId[0], (short) 23, true)
	    :
	    Variant.wrapCStyleArray(puLineId, (short) 23)
	};
	vtblCall(116, args, ISpMMSysAudio.IID);
	if (puLineId != null && puLineId.length == 1) {
	    puLineId[0] = args[0].getInt();
	} else {
	    args[0].getCStyleArrayValues(puLineId);
	}
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * uLineId is passed by value with type code 23.
     */
    public void setLineId(int uLineId) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(uLineId, (short) 23, false)
	};
	vtblCall(120, args, ISpMMSysAudio.IID);
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
}
