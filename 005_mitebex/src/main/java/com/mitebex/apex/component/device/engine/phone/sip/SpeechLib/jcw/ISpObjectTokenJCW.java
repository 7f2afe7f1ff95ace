/*
 * Wraps a native COM object pointer so Java code can call the token methods, and inherits the
 * data-key calls from ISpDataKeyJCW. Each method builds a Variant array in the native argument
 * order and passes it to vtblCall with a fixed vtable offset and ISpObjectToken.IID. It then
 * copies any written-back values into the caller's arrays and releases every Variant last. A
 * one-element array is sent as a single by-reference value, and any other array is wrapped as a
 * C-style array. The static factories turn a zero pointer or a null IUnknown into null instead of
 * a wrapper.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpObjectToken;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpObjectTokenCategory;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib._RemotableHandle;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class ISpObjectTokenJCW extends ISpDataKeyJCW implements ISpObjectToken {

   
 
    /**
     * Returns null for pointer 0. Otherwise it wraps the pointer and forwards addRef unchanged;
     * unlike the one-argument form, no IID is handed to the superclass.
     */
    public static ISpObjectToken getISpObjectTokenFromComPtr(int ptr, boolean addRef) throws ComJniException {
        return (ptr == 0 ? null : new ISpObjectTokenJCW(ptr, addRef));
    }
 
    /**
     * Sends ISpObjectToken.IID to the superclass with the pointer; pointer 0 still yields null.
     */
    public static ISpObjectToken getISpObjectTokenFromComPtr(int ptr) throws ComJniException {
        return (ptr == 0 ? null : new ISpObjectTokenJCW(ptr));
    }
    
    public static ISpObjectToken getISpObjectTokenFromUnknown(IUnknown unk) throws ComJniException {
        return (unk == null ? null : new ISpObjectTokenJCW(unk));
    }
    
    /**
     * Uses the same null rule as the factories above, but goes through the three-argument
     * constructor so both the IID and the addRef flag reach the superclass.
     */
    public static ISpObjectToken convertComPtrToISpObjectToken(int ptr, boolean addRef) throws ComJniException {
    	return (ptr == 0 ? null : new ISpObjectTokenJCW(ptr, true, addRef));
    }

    protected ISpObjectTokenJCW(int ptr, boolean addRef) throws ComJniException {
        super(ptr, addRef);
    }
    
    protected ISpObjectTokenJCW(int ptr) throws ComJniException {
        super(ptr, ISpObjectToken.IID);
    }

    protected ISpObjectTokenJCW(int ptr, Guid id) throws ComJniException {
        super(ptr, id);
    }
 
    protected ISpObjectTokenJCW(IUnknown unk) throws ComJniException {
        super(unk, ISpObjectToken.IID);
    }
    
    protected ISpObjectTokenJCW(IUnknown unk, Guid id) throws ComJniException {
        super(unk, id);
    }
    
    /**
     * Target of convertComPtrToISpObjectToken; it sends ISpObjectToken.IID and addRef to the
     * superclass.
     */
    protected ISpObjectTokenJCW(int ptr, boolean convert, boolean addRef) throws ComJniException {
    	super(ptr, ISpObjectToken.IID, addRef);
    }
    
    protected ISpObjectTokenJCW(int ptr, Guid id, boolean addRef) throws ComJniException {
		super(ptr, id, addRef);
    }

	public void setId(short[] pszCategoryId, short[] pszTokenId,
			int fCreateIfNotExist) throws ComJniException {
		
    	// Both strings travel as type-18 values. A one-element array goes as one by-reference
    	// value, and anything else, null included, goes through wrapCStyleArray. For example, a
    	// token id of length 5 is wrapped and one of length 1 is not. fCreateIfNotExist goes by
    	// value.
    	Variant[] params = new Variant[]{
    		(pszCategoryId != null && pszCategoryId.length == 1 ?  new Variant(pszCategoryId[0], (short) 18, true) : Variant.wrapCStyleArray(pszCategoryId, (short) 18) ),
    		(pszTokenId != null && pszTokenId.length == 1 ?  new Variant(pszTokenId[0], (short) 18, true) : Variant.wrapCStyleArray(pszTokenId, (short) 18) ),
    		new Variant(fCreateIfNotExist, (short) 3, false)
    	};

       // Offset 60 selects the native slot. The offsets in this class rise by 4 in declaration
       // order, up to 96, so each number must match its native slot.
       vtblCall(60 /* SetId */, params, ISpObjectToken.IID);
       // The copy-back repeats the packing test above, so the branch taken here always matches how
       // params[0] was built.
       if (pszCategoryId != null && pszCategoryId.length == 1) {
    	   pszCategoryId[0] = params[0].getShort();
       } else {
    	   params[0].getCStyleArrayValues(pszCategoryId);
       }
       if (pszTokenId != null && pszTokenId.length == 1) {
    	   pszTokenId[0] = params[1].getShort();
       } else {
    	   params[1].getCStyleArrayValues(pszTokenId);
       }	

       // Release comes only after the copy-back, which still reads the Variants; every call in
       // this class ends this way.
       for(int i = 0; i < params.length; i++) {
   			params[i].release();
   		}
	}

	public void getId(NativeMemory ppszCoMemTokenId) throws ComJniException {
		
	   	Variant[] params = new Variant[]{
	   			Variant.createPPVoidWrapper(ppszCoMemTokenId)
	    };

	    vtblCall(64 /* GetId */, params, ISpObjectToken.IID);

	    // Copies the pointer written by the native call into ppszCoMemTokenId before the Variant
	    // is released.
	    params[0].getPPVoidReturnValue(ppszCoMemTokenId);
	
	    for(int i = 0; i < params.length; i++) {
      			params[i].release();
  		}
		
	}

	/**
	 * Out parameter for the category. With one element, params[0] is detached after the call and
	 * wrapped with addRef false, so no extra AddRef is requested for the returned pointer.
	 */
	public void getCategory(ISpObjectTokenCategory[] ppTokenCategory) throws ComJniException {
		
	   	Variant[] params = new Variant[]{
	   			(ppTokenCategory != null && ppTokenCategory.length == 1 ? 
	   				new Variant(ppTokenCategory[0], true)  : 
	   				 Variant.wrapCStyleArray((IUnknown[])ppTokenCategory))
	    };

	    vtblCall(68 /* GetCategory */, params, ISpObjectToken.IID);

	    if (ppTokenCategory != null && ppTokenCategory.length == 1) {
	    	ppTokenCategory[0] = ISpObjectTokenCategoryJCW.getISpObjectTokenCategoryFromComPtr(params[0].detachUnknownPtr(), false);
	    } else if (ppTokenCategory != null && ppTokenCategory.length > 1) {
		    // For longer arrays, one pointer is read per slot and each is wrapped. A null or empty
		    // array takes neither branch and is left unchanged.
		    int[] unks = params[0].getCStyleUnknownArrayValues(ppTokenCategory.length);   	
		    for(int i=0; i<unks.length; i++) {
		    	ppTokenCategory[i] = ISpObjectTokenCategoryJCW.getISpObjectTokenCategoryFromComPtr( unks[i], false);
		    }
	    }
	    
	    for(int i = 0; i < params.length; i++) {
   			params[i].release();
		}
	}

	public void createInstance(IUnknown pUnkOuter, int dwClsContext,
			Guid[] pclsid, NativeMemory ppObject) throws ComJniException {
	    	// pUnkOuter and dwClsContext go by value. Only pclsid[0] is used, and it is sent by
	    	// reference so the call can rewrite it.
	    	Variant[] params = new Variant[]{
		   			new Variant(pUnkOuter, false),
		   			new Variant(dwClsContext, (short) 19, false),
		   			(pclsid == null ? 
		   					new Variant( (NativeMemory)null, (short) 29)  :
		   					new Variant(pclsid[0],  true)),
	    			Variant.createPPVoidWrapper(ppObject)
		    };

		    vtblCall(72 /* CreateInstance */, params, ISpObjectToken.IID);

		    if (pclsid != null) {
		    	pclsid[0] = params[2].getGuid();
		    }
		    
		    // ppObject receives the returned object pointer as raw memory; this method does not
		    // wrap it.
		    params[3].getPPVoidReturnValue(ppObject);
	    	
		    for(int i = 0; i < params.length; i++) {
				params[i].release();
			}
		
	}

	/**
	 * Packs the two strings as setId does and the CLSID as createInstance does. nFolder goes by
	 * value, and ppszFilePath receives the returned path pointer.
	 */
	public void getStorageFileName(Guid[] clsidCaller, short[] pszValueName,
			short[] pszFileNameSpecifier, int nFolder,
			NativeMemory ppszFilePath) throws ComJniException {

	   	Variant[] params = new Variant[]{
   			(clsidCaller == null ? 
   					new Variant( (NativeMemory)null, (short) 29)  :
   					new Variant(clsidCaller[0],  true)),
   			(pszValueName != null && pszValueName.length == 1 ?  
   					new Variant(pszValueName[0], (short) 18, true) : 
  						Variant.wrapCStyleArray(pszValueName, (short) 18) ),
  			(pszFileNameSpecifier != null && pszFileNameSpecifier.length == 1 ? 
  					new Variant(pszFileNameSpecifier[0], (short) 18, true) :
  					  Variant.wrapCStyleArray(pszFileNameSpecifier, (short) 18) ),
  			new Variant(nFolder, (short) 19, false),
			Variant.createPPVoidWrapper(ppszFilePath)
	   	};

	   	vtblCall(76 /* GetStorageFileName */, params, ISpObjectToken.IID);

	   	// Each by-reference argument is copied back from its own position; params[3], which is
	   	// nFolder by value, is skipped.
	   	if (clsidCaller != null) {
	   		clsidCaller[0] = params[0].getGuid();
	   	}
	    if (pszValueName != null && pszValueName.length == 1) {
	    	pszValueName[0] = params[1].getShort();
	    } else {
	    	params[1].getCStyleArrayValues(pszValueName);
	    }
	    if (pszFileNameSpecifier != null && pszFileNameSpecifier.length == 1) {
	    	pszFileNameSpecifier[0] = params[2].getShort();
	    } else {
	    	params[2].getCStyleArrayValues(pszFileNameSpecifier);
	    }	
	   
	    params[4].getPPVoidReturnValue(ppszFilePath);
	   
	    for(int i = 0; i < params.length; i++) {
				params[i].release();
		}


	}

	public void removeStorageFileName(Guid[] clsidCaller, short[] pszKeyName,
			int fDeleteFile) throws ComJniException {
	  	// Uses the same CLSID and string handling as getStorageFileName, without the path output;
	  	// fDeleteFile is passed by value.
	  	Variant[] params = new Variant[]{
	   			(clsidCaller == null ? 
	   					new Variant( (NativeMemory)null, (short) 29)  :
	   					new Variant(clsidCaller[0],  true)),
	   			(pszKeyName != null && pszKeyName.length == 1 ?  
	   					new Variant(pszKeyName[0], (short) 18, true) : 
	  						Variant.wrapCStyleArray(pszKeyName, (short) 18) ),
	  			new Variant(fDeleteFile, (short) 3, false),
		   	};

		   	vtblCall(80 /* RemoveStorageFileName */, params, ISpObjectToken.IID);

		   	if (clsidCaller != null) {
		   		clsidCaller[0] = params[0].getGuid();
		   	}
		    if (pszKeyName != null && pszKeyName.length == 1) {
		    	pszKeyName[0] = params[1].getShort();
		    } else {
		    	params[1].getCStyleArrayValues(pszKeyName);
		    }
		   
		    for(int i = 0; i < params.length; i++) {
					params[i].release();
			}

	}

	/**
	 * Only the CLSID is passed, and when it is given its first element is rewritten from params[0]
	 * after the call.
	 */
	public void remove(Guid[] pclsidCaller) throws ComJniException {
		Variant[] params = new Variant[]{
   			(pclsidCaller == null ? 
   					new Variant( (NativeMemory)null, (short) 29)  :
   					new Variant(pclsidCaller[0],  true)),
	   	};

	   	vtblCall(84 /* Remove */, params, ISpObjectToken.IID);

	   	if (pclsidCaller != null) {
	   		pclsidCaller[0] = params[0].getGuid();
	   	}

	   	for(int i = 0; i < params.length; i++) {
				params[i].release();
		}

	}

	public void isUISupported(short[] pszTypeOfUI, NativeMemory pvExtraData,
			int cbExtraData, IUnknown punkObject, int[] pfSupported)
			throws ComJniException {

		// pvExtraData, cbExtraData and punkObject go by value. pfSupported is sent as a
		// by-reference int so the result can be read back from params[4].
		Variant[] params = new Variant[]{
				(pszTypeOfUI != null && pszTypeOfUI.length == 1 ?  
						new Variant(pszTypeOfUI[0], (short) 18, true) : 
							Variant.wrapCStyleArray(pszTypeOfUI, (short) 18) ),
   				new Variant(pvExtraData),
   				new Variant(cbExtraData, (short) 19, false),
   				new Variant(punkObject, false),
   				(pfSupported != null && pfSupported.length == 1 ? 
   						new Variant(pfSupported[0], (short) 3, true)	:
   							Variant.wrapCStyleArray(pfSupported, (short) 3) )
   		};

	   	vtblCall(88 /* IsUISupported */, params, ISpObjectToken.IID);

	    if (pszTypeOfUI != null && pszTypeOfUI.length == 1) {
	    	pszTypeOfUI[0] = params[0].getShort();
	    } else {
	    	params[0].getCStyleArrayValues(pszTypeOfUI);
	    }
	    if (pfSupported != null && pfSupported.length == 1) {
	    	pfSupported[0] = params[4].getInt();
	    } else {
	    	params[4].getCStyleArrayValues(pfSupported);
	    }	   

		for(int i = 0; i < params.length; i++) {
				params[i].release();
		}

	}

	public void displayUI(_RemotableHandle hwndParent, short[] pszTitle,
			short[] pszTypeOfUI, NativeMemory pvExtraData, int cbExtraData,
			IUnknown punkObject) throws ComJniException {

		// hwndParent is sent as a by-reference wrapper around its buffer, or around 0 when it is
		// null, and is not read back afterwards.
		Variant[] params = new Variant[]{
				Variant.createByRefWrapper( hwndParent == null ? 0 : hwndParent.getBuffer() ),
				(pszTitle != null && pszTitle.length == 1 ?  
						new Variant(pszTitle[0], (short) 18, true) : 
							Variant.wrapCStyleArray(pszTitle, (short) 18) ),
				(pszTypeOfUI != null && pszTypeOfUI.length == 1 ?  
						new Variant(pszTypeOfUI[0], (short) 18, true) : 
							Variant.wrapCStyleArray(pszTypeOfUI, (short) 18) ),
				new Variant(pvExtraData),
				new Variant(cbExtraData, (short) 19, false),
				new Variant(punkObject, false)
   		};

	   	vtblCall(92 /* DisplayUI */, params, ISpObjectToken.IID);

	    // Only the two string arguments are copied back; the extra data, its size and punkObject
	    // are passed in only.
	    if (pszTitle != null && pszTitle.length == 1) {
	    	pszTitle[0] = params[1].getShort();
	    } else {
	    	params[1].getCStyleArrayValues(pszTitle);
	    }
	    if (pszTypeOfUI != null && pszTypeOfUI.length == 1) {
	    	pszTypeOfUI[0] = params[2].getShort();
	    } else {
	    	params[2].getCStyleArrayValues(pszTypeOfUI);
	    }	   

		for(int i = 0; i < params.length; i++) {
				params[i].release();
		}

	}

	/**
	 * Both arguments are sent by reference and both are read back after the call; a one-element
	 * pfMatches gets its value through getInt.
	 */
	public void matchesAttributes(short[] pszAttributes, int[] pfMatches)
			throws ComJniException {
		
		Variant[] params = new Variant[]{
				(pszAttributes != null && pszAttributes.length == 1 ?  
						new Variant(pszAttributes[0], (short) 18, true) : 
							Variant.wrapCStyleArray(pszAttributes, (short) 18) ),
   				(pfMatches != null && pfMatches.length == 1 ? 
   						new Variant(pfMatches[0], (short) 3, true)	:
   							Variant.wrapCStyleArray(pfMatches, (short) 3) )
   		};

	   	vtblCall(96 /* MatchesAttributes */, params, ISpObjectToken.IID);

	    if (pszAttributes != null && pszAttributes.length == 1) {
	    	pszAttributes[0] = params[0].getShort();
	    } else {
	    	params[0].getCStyleArrayValues(pszAttributes);
	    }
	    if (pfMatches != null && pfMatches.length == 1) {
	    	pfMatches[0] = params[1].getInt();
	    } else {
	    	params[1].getCStyleArrayValues(pfMatches);
	    }	   

		for(int i = 0; i < params.length; i++) {
				params[i].release();
		}

	}
    

}
