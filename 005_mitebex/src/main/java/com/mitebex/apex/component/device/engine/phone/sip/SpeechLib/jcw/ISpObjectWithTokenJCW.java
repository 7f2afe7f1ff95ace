/*
 * Wraps a COM pointer and exposes two token calls, getObjectToken and setObjectToken, on top of
 * IUnknownJCW. Each call builds its Variant arguments, invokes vtblCall at a fixed offset with
 * ISpObjectWithToken.IID, reads back any output and then releases the Variants. The factories
 * return null for a zero pointer or a null IUnknown.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpObjectToken;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpObjectWithToken;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpObjectWithTokenJCW extends IUnknownJCW implements
		ISpObjectWithToken, IUnknown {



    public static ISpObjectWithToken getISpObjectWithTokenFromComPtr(int ptr, boolean addRef) throws ComJniException {
    	return (ptr == 0 ? null : new ISpObjectWithTokenJCW(ptr, addRef));
    }
 
    public static ISpObjectWithToken getISpObjectWithTokenFromComPtr(int ptr) throws ComJniException {
    	return (ptr == 0 ? null : new ISpObjectWithTokenJCW(ptr));
    }
    
    public static ISpObjectWithToken getISpObjectWithTokenFromUnknown(IUnknown unk) throws ComJniException {
    	return (unk == null ? null : new ISpObjectWithTokenJCW(unk));
    }
    
    public static ISpObjectWithToken convertComPtrToISpObjectWithToken(int ptr, boolean addRef) throws ComJniException {
    	return (ptr == 0 ? null : new ISpObjectWithTokenJCW(ptr, true, addRef));
    }

    /**
     * Unlike the one-argument constructor, no IID is given to the superclass here; addRef is
     * forwarded as is.
     */
    protected ISpObjectWithTokenJCW(int ptr, boolean addRef) throws ComJniException {
        super(ptr, addRef);
    }
    
    protected ISpObjectWithTokenJCW(int ptr) throws ComJniException {
        super(ptr, ISpObjectWithToken.IID);
    }

    protected ISpObjectWithTokenJCW(int ptr, Guid id) throws ComJniException {
        super(ptr, id);
    }
 
    protected ISpObjectWithTokenJCW(IUnknown unk) throws ComJniException {
        super(unk, ISpObjectWithToken.IID);
    }
    
    protected ISpObjectWithTokenJCW(IUnknown unk, Guid id) throws ComJniException {
        super(unk, id);
    }
    
    protected ISpObjectWithTokenJCW(int ptr, boolean convert, boolean addRef) throws ComJniException {
    	super(ptr, ISpObjectWithToken.IID, addRef);
    }
    
    protected ISpObjectWithTokenJCW(int ptr, Guid id, boolean addRef) throws ComJniException {
		super(ptr, id, addRef);
    }


	/**
	 * With a one-element array, the returned token is detached from params[0] and wrapped through
	 * getISpObjectTokenFromComPtr with addRef false, so a zero pointer yields null. Longer arrays
	 * get one wrapper per returned pointer. Null or empty arrays are left untouched.
	 */
	public void getObjectToken(ISpObjectToken[] ppToken) throws ComJniException {
   	Variant[] params = new Variant[]{
   			(ppToken != null && ppToken.length == 1 ? 
   				new Variant(ppToken[0], true)  : 
   				 Variant.wrapCStyleArray((IUnknown[])ppToken))
    };

    // Offset 16 follows setObjectToken's 12, so the offsets track the native slot order rather
    // than the order of the Java methods.
    vtblCall(16 /* GetObjectToken */, params, ISpObjectWithToken.IID);

    if (ppToken != null && ppToken.length == 1) {
    	ppToken[0] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr(params[0].detachUnknownPtr(), false);
    } else if (ppToken != null && ppToken.length > 1) {
	    int[] unks = params[0].getCStyleUnknownArrayValues(ppToken.length);   	
	    for(int i=0; i<unks.length; i++) {
	    	ppToken[i] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr( unks[i], false);
	    }
    }
    
    for(int i = 0; i < params.length; i++) {
			params[i].release();
	}
		
	}

	public void setObjectToken(ISpObjectToken pToken) throws ComJniException {		
	   	// The token is passed by value, so nothing is read back and only the release loop follows
	   	// the call.
	   	Variant[] params = new Variant[]{
	   		
	   			new Variant(pToken, false)
	   	};

	   	vtblCall(12 /* SetObjectToken */, params, ISpObjectWithToken.IID);

	   	
	   	for(int i = 0; i < params.length; i++) {
				params[i].release();
		}		
	}


}
