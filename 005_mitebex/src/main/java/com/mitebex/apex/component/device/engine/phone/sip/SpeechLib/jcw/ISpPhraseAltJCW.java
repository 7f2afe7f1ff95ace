/*
 * Wraps a COM pointer and adds two calls to the phrase methods inherited from ISpPhraseJCW.
 * getAltInfo returns a parent phrase and three counts through caller arrays, and commit takes no
 * arguments. Both use vtblCall with ISpPhraseAlt.IID, at offsets 28 and 32. As in the other
 * wrappers, the factories map a zero pointer or a null IUnknown to null.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpPhrase;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpPhraseAlt;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class ISpPhraseAltJCW extends ISpPhraseJCW implements ISpPhraseAlt {
	
	   
    public static ISpPhraseAlt getISpPhraseAltFromComPtr(int ptr, boolean addRef) throws ComJniException {
    	return (ptr == 0 ? null : new ISpPhraseAltJCW(ptr, addRef));
    }
 
    public static ISpPhraseAlt getISpPhraseAltFromComPtr(int ptr) throws ComJniException {
    	return (ptr == 0 ? null : new ISpPhraseAltJCW(ptr));
    }
    
    public static ISpPhraseAlt getISpPhraseAltFromUnknown(IUnknown unk) throws ComJniException {
    	return (unk == null ? null : new ISpPhraseAltJCW(unk));
    }
    
    public static ISpPhraseAlt convertComPtrToISpPhraseAlt(int ptr, boolean addRef) throws ComJniException {
    	return (ptr == 0 ? null : new ISpPhraseAltJCW(ptr, true, addRef));
    }


    protected ISpPhraseAltJCW(int ptr, boolean addRef) throws ComJniException {
        super(ptr, addRef);
    }
    
    protected ISpPhraseAltJCW(int ptr) throws ComJniException {
        super(ptr, ISpPhraseAlt.IID);
    }

    protected ISpPhraseAltJCW(int ptr, Guid id) throws ComJniException {
        super(ptr, id);
    }
 
    protected ISpPhraseAltJCW(IUnknown unk) throws ComJniException {
        super(unk, ISpPhraseAlt.IID);
    }
    
    protected ISpPhraseAltJCW(IUnknown unk, Guid id) throws ComJniException {
        super(unk, id);
    }
    
    protected ISpPhraseAltJCW(int ptr, boolean convert, boolean addRef) throws ComJniException {
    	super(ptr, ISpPhraseAlt.IID, addRef);
    }
    
    protected ISpPhraseAltJCW(int ptr, Guid id, boolean addRef) throws ComJniException {
		super(ptr, id, addRef);
    }


	/**
	 * Every argument is sent by reference and filled from the call, so the caller reads the
	 * results from its own arrays afterwards.
	 */
	public void getAltInfo(ISpPhrase[] ppParent, int[] pulStartElementInParent,
			int[] pcElementsInParent, int[] pcElementsInAlt)
			throws ComJniException {
		
   	// ppParent is packed as an interface pointer. The three int arrays go as type-19 values, as
   	// one by-reference value when the array has one element and as a C-style array otherwise.
   	Variant[] params = new Variant[]{
   			(ppParent != null && ppParent.length == 1 ? 
   				new Variant(ppParent[0], true)  : 
   				 Variant.wrapCStyleArray( (IUnknown[])ppParent ) ),
   			(pulStartElementInParent != null && pulStartElementInParent.length == 1 ?  
   					new Variant(pulStartElementInParent[0], (short) 19, true) : 
   							Variant.wrapCStyleArray(pulStartElementInParent, (short) 19) ),
   			(pcElementsInParent != null && pcElementsInParent.length == 1 ?  
   					new Variant(pcElementsInParent[0], (short) 19, true) : 
   						Variant.wrapCStyleArray(pcElementsInParent, (short) 19) ),
   			(pcElementsInAlt != null && pcElementsInAlt.length == 1 ?  
   					new Variant(pcElementsInAlt[0], (short) 19, true) : 
   						Variant.wrapCStyleArray(pcElementsInAlt, (short) 19) ),
    };

    vtblCall(28 /* GetAltInfo */, params, ISpPhraseAlt.IID);

    // The parent pointer is detached and passed to getISpPhraseFromComPtr with addRef false, so no
    // extra AddRef is requested. For arrays longer than one, each returned pointer gets its own
    // wrapper.
    if (ppParent != null && ppParent.length == 1) {
    	ppParent[0] = ISpPhraseJCW.getISpPhraseFromComPtr(params[0].detachUnknownPtr(), false);
    } else if (ppParent != null && ppParent.length > 1) {
	    int[] unks = params[0].getCStyleUnknownArrayValues(ppParent.length);   	
	    for(int i=0; i<unks.length; i++) {
	    	ppParent[i] = ISpPhraseJCW.getISpPhraseFromComPtr( unks[i], false);
	    }
    }
		   
    // Each count is copied from the Variant at the same position it was packed in; for example,
    // pcElementsInAlt comes from params[3].
    if (pulStartElementInParent != null && pulStartElementInParent.length == 1) {
    	pulStartElementInParent[0] = params[1].getInt();
    } else {
    	params[1].getCStyleArrayValues(pulStartElementInParent);
    }
    if (pcElementsInParent != null && pcElementsInParent.length == 1) {
    	pcElementsInParent[0] = params[2].getInt();
    } else {
    	params[2].getCStyleArrayValues(pcElementsInParent);
    }
    if (pcElementsInAlt != null && pcElementsInAlt.length == 1) {
    	pcElementsInAlt[0] = params[3].getInt();
    } else {
    	params[3].getCStyleArrayValues(pcElementsInAlt);
    }
    
    for(int i = 0; i < params.length; i++) {
			params[i].release();
	}	
		
	}

	public void commit() throws ComJniException {
   	// The argument array is empty, so the release loop below runs zero times.
   	Variant[] params = new Variant[]{	};
    vtblCall(32 /* Commit */, params, ISpPhraseAlt.IID);
    for(int i = 0; i < params.length; i++) {
			params[i].release();
	}
	}


}
