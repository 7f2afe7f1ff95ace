/*
 * Wraps a native in-memory speech stream and adds methods, on top of the base stream wrapper, to
 * replace or fetch its whole contents as a Variant. The factories return null for a zero pointer
 * or a null IUnknown. Otherwise they call constructors that forward the pointer, the interface id
 * and the addRef choice to ISpeechBaseStreamJCW. setData passes the caller's Variant in through
 * createVTblVArg. getData passes an empty Variant as the result slot and returns what the call
 * left there. Both methods release the Variants in their array after the call.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechMemoryStream;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/*
 * Java COM JNI Wrapper classes.
 */
public class ISpeechMemoryStreamJCW extends ISpeechBaseStreamJCW implements ISpeechMemoryStream {
    static public ISpeechMemoryStream getISpeechMemoryStreamFromComPtr(int comPtr, boolean addRef) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechMemoryStreamJCW(comPtr, addRef);
    }
    static public ISpeechMemoryStream getISpeechMemoryStreamFromComPtr(int comPtr) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechMemoryStreamJCW(comPtr);
    }
    static public ISpeechMemoryStream getISpeechMemoryStreamFromUnknown(IUnknown unk) throws ComJniException {
    	if (unk == null) return null;
        return (ISpeechMemoryStream) new ISpeechMemoryStreamJCW(unk);
    }
    static public ISpeechMemoryStream convertComPtrToISpeechMemoryStream(int comPtr, boolean retain) throws ComJniException {
    	if (comPtr == 0) return null;
        // The retain value travels to the base class as its addRef flag.
        return new ISpeechMemoryStreamJCW(comPtr, true, retain);
    }
    protected ISpeechMemoryStreamJCW(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }
    protected ISpeechMemoryStreamJCW(int comPtr) throws ComJniException {
        super(comPtr, ISpeechMemoryStream.IID);    
    }
    protected ISpeechMemoryStreamJCW(int comPtr, Guid guid) throws ComJniException {
        super(comPtr, guid);
    }
    protected ISpeechMemoryStreamJCW(IUnknown iUnknown) throws ComJniException {
        super(iUnknown, ISpeechMemoryStream.IID);
    }
    protected ISpeechMemoryStreamJCW(IUnknown iUnknown, Guid guid) throws ComJniException {
        super(iUnknown, guid);
    }
    protected ISpeechMemoryStreamJCW(int comPtr, boolean retain, boolean addRef) throws ComJniException {
        super(comPtr, ISpeechMemoryStream.IID, addRef);
    }
    protected ISpeechMemoryStreamJCW(int comPtr, Guid guid, boolean addRef) throws ComJniException {
        super(comPtr, guid, addRef);
    }
	public void setData(Variant data) throws ComJniException {
        // The argument array holds what the inherited createVTblVArg returns for data, and that is
        // what the loop below releases.
        Variant[] variants = new Variant[] {createVTblVArg(data)};
		// Offset 48 sets the stream data and offset 52 reads it back.
		int vtblOffset = 48;
		vtblCall(vtblOffset, variants, ISpeechMemoryStream.IID);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
	}
	public Variant getData() throws ComJniException {
        Variant data = new Variant();
        // An empty Variant wrapped in a slot flagged true gives the call a place to write the
        // stream contents.
        Variant[] variants = new Variant[] {new Variant(data, true)};
		int vtblOffset = 52;
		vtblCall(vtblOffset, variants, ISpeechMemoryStream.IID);
		// The result is fetched with getVariant before the release loop runs over the slot array.
		Variant ret = variants[0].getVariant();
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return ret;
	}

}
