/*
 * Wraps a COM pointer and adds two string conversion calls to the token methods inherited from
 * ISpObjectWithTokenJCW. Both calls pack their two short arrays the same way, invoke vtblCall with
 * ISpPhoneConverter.IID, copy both arrays back and release the Variants. Their offsets, 20 and 24,
 * continue after the parent's 12 and 16.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpPhoneConverter;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class ISpPhoneConverterJCW extends ISpObjectWithTokenJCW implements
		ISpPhoneConverter {



    public static ISpPhoneConverter getISpPhoneConverterFromComPtr(int ptr, boolean addRef) throws ComJniException {
    	return (ptr == 0 ? null : new ISpPhoneConverterJCW(ptr, addRef));
    }
 
    public static ISpPhoneConverter getISpPhoneConverterFromComPtr(int ptr) throws ComJniException {
    	return (ptr == 0 ? null : new ISpPhoneConverterJCW(ptr));
    }
    
    public static ISpPhoneConverter getISpPhoneConverterFromUnknown(IUnknown unk) throws ComJniException {
    	return (unk == null ? null : new ISpPhoneConverterJCW(unk));
    }
    
    public static ISpPhoneConverter convertComPtrToISpPhoneConverter(int ptr, boolean addRef) throws ComJniException {
    	return (ptr == 0 ? null : new ISpPhoneConverterJCW(ptr, true, addRef));
    }

    protected ISpPhoneConverterJCW(int ptr, boolean addRef) throws ComJniException {
        super(ptr, addRef);
    }
    
    protected ISpPhoneConverterJCW(int ptr) throws ComJniException {
        super(ptr, ISpPhoneConverter.IID);
    }

    protected ISpPhoneConverterJCW(int ptr, Guid id) throws ComJniException {
        super(ptr, id);
    }
 
    protected ISpPhoneConverterJCW(IUnknown unk) throws ComJniException {
        super(unk, ISpPhoneConverter.IID);
    }
    
    protected ISpPhoneConverterJCW(IUnknown unk, Guid id) throws ComJniException {
        super(unk, id);
    }
    
    /**
     * Target of convertComPtrToISpPhoneConverter; both the IID and addRef reach the superclass.
     */
    protected ISpPhoneConverterJCW(int ptr, boolean convert, boolean addRef) throws ComJniException {
    	super(ptr, ISpPhoneConverter.IID, addRef);
    }
    
    protected ISpPhoneConverterJCW(int ptr, Guid id, boolean addRef) throws ComJniException {
		super(ptr, id, addRef);
    }


	/**
	 * Both arrays are sent by reference and both are copied back after the call. For example, a
	 * pszId of length 1 gets its single short through params[1].getShort(), while a pszId of
	 * length 10 is filled through getCStyleArrayValues.
	 */
	public void phoneToId(short[] pszPhone, short[] pszId)
			throws ComJniException {
    	Variant[] params = new Variant[]{
    		(pszPhone != null && pszPhone.length == 1 ?  new Variant(pszPhone[0], (short) 18, true) : Variant.wrapCStyleArray(pszPhone, (short) 18) ),
    		(pszId != null && pszId.length == 1 ?  new Variant(pszId[0], (short) 18, true) : Variant.wrapCStyleArray(pszId, (short) 18) )
    	};
    	
        vtblCall(20 /* PhoneToId */, params, ISpPhoneConverter.IID);
       if (pszPhone != null && pszPhone.length == 1) {
    	   pszPhone[0] = params[0].getShort();
       } else {
    	   params[0].getCStyleArrayValues(pszPhone);
       }
       if (pszId != null && pszId.length == 1) {
    	   pszId[0] = params[1].getShort();
       } else {
    	   params[1].getCStyleArrayValues(pszId);
       }	
       
       for(int i = 0; i < params.length; i++) {
   			params[i].release();
   		}
	}

	/**
	 * Same packing and copy-back as phoneToId with the two arrays in the other order: pszId goes
	 * at position 0 and pszPhone at position 1.
	 */
	public void idToPhone(short[] pszId, short[] pszPhone)
			throws ComJniException {
    	Variant[] params = new Variant[]{
    		(pszId != null && pszId.length == 1 ?  new Variant(pszId[0], (short) 18, true) : Variant.wrapCStyleArray(pszId, (short) 18) ),
    		(pszPhone != null && pszPhone.length == 1 ?  new Variant(pszPhone[0], (short) 18, true) : Variant.wrapCStyleArray(pszPhone, (short) 18) )
    	};
       vtblCall(24 /* IdToPhone */, params, ISpPhoneConverter.IID);
       if (pszId != null && pszId.length == 1) {
    	   pszId[0] = params[0].getShort();
       } else {
    	   params[0].getCStyleArrayValues(pszId);
       }
       if (pszPhone != null && pszPhone.length == 1) {
    	   pszPhone[0] = params[1].getShort();
       } else {
    	   params[1].getCStyleArrayValues(pszPhone);
       }	       	
       
       // Release follows both copy-backs so the Variants stay alive while their values are read.
       for(int i = 0; i < params.length; i++) {
   			params[i].release();
   		}	
	}

	
}
