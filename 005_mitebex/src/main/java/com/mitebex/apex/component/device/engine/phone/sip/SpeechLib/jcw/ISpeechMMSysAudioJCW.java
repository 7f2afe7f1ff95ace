/*
 * Extends the speech audio wrapper with the extra properties of a multimedia-system audio object:
 * a device id, a line id and a handle, each held as a Java int. The factory methods return null
 * for a zero pointer or a null IUnknown. Otherwise the constructors pass the pointer, the
 * interface id and the addRef choice up to ISpeechAudioJCW. Each getter puts one result Variant,
 * flagged true, into vtblCall and reads an int from it. Each setter passes its value as a single
 * Variant flagged false. In both cases the Variants are released after the call.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechMMSysAudio;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/*
 * Java COM JNI Wrapper classes.
 */
public class ISpeechMMSysAudioJCW extends ISpeechAudioJCW implements ISpeechMMSysAudio {
    static public ISpeechMMSysAudio getISpeechMMSysAudioFromComPtr(int comPtr, boolean addRef) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechMMSysAudioJCW(comPtr, addRef);
    }
    static public ISpeechMMSysAudio getISpeechMMSysAudioFromComPtr(int comPtr) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechMMSysAudioJCW(comPtr);
    }
    static public ISpeechMMSysAudio getISpeechMMSysAudioFromUnknown(IUnknown unk) throws ComJniException {
    	if (unk == null) return null;
        return (ISpeechMMSysAudio) new ISpeechMMSysAudioJCW(unk);
    }
    static public ISpeechMMSysAudio convertComPtrToISpeechMMSysAudio(int comPtr, boolean retain) throws ComJniException {
    	if (comPtr == 0) return null;
        // The retain argument is handed to the base class as its addRef flag.
        return new ISpeechMMSysAudioJCW(comPtr, true, retain);
    }
    protected ISpeechMMSysAudioJCW(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }
    protected ISpeechMMSysAudioJCW(int comPtr) throws ComJniException {
        super(comPtr, ISpeechMMSysAudio.IID);    
    }
    protected ISpeechMMSysAudioJCW(int comPtr, Guid guid) throws ComJniException {
        super(comPtr, guid);
    }
    protected ISpeechMMSysAudioJCW(IUnknown iUnknown) throws ComJniException {
        super(iUnknown, ISpeechMMSysAudio.IID);
    }
    protected ISpeechMMSysAudioJCW(IUnknown iUnknown, Guid guid) throws ComJniException {
        super(iUnknown, guid);
    }
    protected ISpeechMMSysAudioJCW(int comPtr, boolean retain, boolean addRef) throws ComJniException {
        super(comPtr, ISpeechMMSysAudio.IID, addRef);
    }
    protected ISpeechMMSysAudioJCW(int comPtr, Guid guid, boolean addRef) throws ComJniException {
        super(comPtr, guid, addRef);
    }
	public int getDeviceId() throws ComJniException {
        Variant[] variants = new Variant[] {new Variant(0, (short) 3, true)};
		// The offsets in this wrapper start at 84 and rise by 4: 84 and 88 for getting and setting
		// the device id, 92 and 96 for the line id, and 100 for the handle.
		int vtblOffset = 84;
		vtblCall(vtblOffset, variants, ISpeechMMSysAudio.IID);
		// The id is read out before the loop below releases the slot that holds it.
		int ret = variants[0].getInt();
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return ret;
	}
	public void setDeviceId(int deviceId) throws ComJniException {
        // The new device id is sent as an input Variant flagged false; nothing is read back, so
        // the method ends once the call and the release are done.
        Variant[] variants = new Variant[] {new Variant(deviceId, (short) 3, false)};
		int vtblOffset = 88;
		vtblCall(vtblOffset, variants, ISpeechMMSysAudio.IID);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
	}
	public int getLineId() throws ComJniException {
        Variant[] variants = new Variant[] {new Variant(0, (short) 3, true)};
		int vtblOffset = 92;
		vtblCall(vtblOffset, variants, ISpeechMMSysAudio.IID);
		int ret = variants[0].getInt();
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return ret;
	}
	public void setLineId(int lineId) throws ComJniException {
        // This follows the same pattern as setDeviceId, at offset 96 for the line id.
        Variant[] variants = new Variant[] {new Variant(lineId, (short) 3, false)};
		int vtblOffset = 96;
		vtblCall(vtblOffset, variants, ISpeechMMSysAudio.IID);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
	}

	public int getMMHandle() throws ComJniException {
        Variant[] variants = new Variant[] {new Variant(0, (short) 3, true)};
		// At offset 100 the handle has a getter only; this wrapper has no matching setter.
		int vtblOffset = 100;
		vtblCall(vtblOffset, variants, ISpeechMMSysAudio.IID);
		int ret = variants[0].getInt();
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return ret;
	}

}
