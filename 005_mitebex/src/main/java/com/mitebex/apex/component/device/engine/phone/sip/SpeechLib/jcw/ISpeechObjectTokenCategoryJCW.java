/*
 * Wraps a native token category, letting Java code read and set its id and default token id, open
 * a data key and list its tokens. The factories return null for a zero pointer or a null IUnknown.
 * Otherwise they build the wrapper through constructors that forward the pointer, the interface id
 * and the addRef choice to IDispatchJCW. Methods that reach native code place their input
 * Variants, flagged false, ahead of any result slot flagged true. They call the method at a fixed
 * byte offset of ISpeechObjectTokenCategory, read or detach the result and release every Variant.
 * Shorter overloads of setId, getDataKey and enumerateTokens fill in the missing arguments and
 * reach the same offsets as their full forms.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechDataKey;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectTokenCategory;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectTokens;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/*
 * Java COM JNI Wrapper classes.
 */
public class ISpeechObjectTokenCategoryJCW extends IDispatchJCW implements ISpeechObjectTokenCategory, IDispatch {
    static public ISpeechObjectTokenCategory getISpeechObjectTokenCategoryFromComPtr(int comPtr, boolean addRef) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechObjectTokenCategoryJCW(comPtr, addRef);
    }
    static public ISpeechObjectTokenCategory getISpeechObjectTokenCategoryFromComPtr(int comPtr) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechObjectTokenCategoryJCW(comPtr);
    }
    static public ISpeechObjectTokenCategory getISpeechObjectTokenCategoryFromUnknown(IUnknown unk) throws ComJniException {
    	if (unk == null) return null;
        return (ISpeechObjectTokenCategory) new ISpeechObjectTokenCategoryJCW(unk);
    }
    static public ISpeechObjectTokenCategory convertComPtrToISpeechObjectTokenCategory(int comPtr, boolean retain) throws ComJniException {
    	if (comPtr == 0) return null;
        // The retain argument becomes the addRef flag that is given to the base class.
        return new ISpeechObjectTokenCategoryJCW(comPtr, true, retain);
    }
    protected ISpeechObjectTokenCategoryJCW(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }
    protected ISpeechObjectTokenCategoryJCW(int comPtr) throws ComJniException {
        super(comPtr, ISpeechObjectTokenCategory.IID);    
    }
    protected ISpeechObjectTokenCategoryJCW(int comPtr, Guid guid) throws ComJniException {
        super(comPtr, guid);
    }
    protected ISpeechObjectTokenCategoryJCW(IUnknown iUnknown) throws ComJniException {
        super(iUnknown, ISpeechObjectTokenCategory.IID);
    }
    protected ISpeechObjectTokenCategoryJCW(IUnknown iUnknown, Guid guid) throws ComJniException {
        super(iUnknown, guid);
    }
    protected ISpeechObjectTokenCategoryJCW(int comPtr, boolean retain, boolean addRef) throws ComJniException {
        super(comPtr, ISpeechObjectTokenCategory.IID, addRef);
    }
    protected ISpeechObjectTokenCategoryJCW(int comPtr, Guid guid, boolean addRef) throws ComJniException {
        super(comPtr, guid, addRef);
    }
	public String getId() throws ComJniException {
        String id = null;
        Variant[] variants = new Variant[] {new Variant(id, (short) 8, true)};
		// The offsets run 28 for reading the id, 32 for setting the default, 36 for reading the
		// default, 40 for setting the id, 44 for the data key and 48 for enumerating tokens.
		int vtblOffset = 28;
		vtblCall(vtblOffset, variants, ISpeechObjectTokenCategory.IID);
		// The id string is copied out before the slot is released.
		String ret = variants[0].getString();
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return ret;
	}
	public void setDefault(String tokenId) throws ComJniException {
        // The token id goes in as an input string Variant flagged false; no result is read back.
        Variant[] variants = new Variant[] {new Variant(tokenId, (short) 8, false)};
		int vtblOffset = 32;
		vtblCall(vtblOffset, variants, ISpeechObjectTokenCategory.IID);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
	}
	public String getDefault() throws ComJniException {
        String defaultTokenId = null;
        Variant[] variants = new Variant[] {new Variant(defaultTokenId, (short) 8, true)};
		int vtblOffset = 36;
		vtblCall(vtblOffset, variants, ISpeechObjectTokenCategory.IID);
		String ret = variants[0].getString();
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return ret;
	}
	public void setId(String id) throws ComJniException {
        // The one-argument form sends false as the second input, so it makes the same call as
        // setId(id, false).
        Variant[] variants = new Variant[] {new Variant(id, (short) 8, false), new Variant(false, false)};
		int vtblOffset = 40;
		vtblCall(vtblOffset, variants, ISpeechObjectTokenCategory.IID);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
	}
	public void setId(String id, boolean createIfNotExist) throws ComJniException {
        // The id must come before the flag, because the call takes its arguments by position.
        Variant[] variants = new Variant[] {new Variant(id, (short) 8, false), new Variant(createIfNotExist, false)};
		int vtblOffset = 40;
		vtblCall(vtblOffset, variants, ISpeechObjectTokenCategory.IID);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
	}

	public ISpeechDataKey getDataKey() throws ComJniException {
	    // This is the same as calling getDataKey(0).
	    return getDataKey(0);
	}
	public ISpeechDataKey getDataKey(int type) throws ComJniException {
        ISpeechDataKey dataKey = null;
        // The type is an input and the data key slot follows it, which is why the key is later
        // taken from index 1.
        Variant[] variants = new Variant[] {new Variant(type, (short) 3, false), new Variant(dataKey, true)};
		int vtblOffset = 44;
		vtblCall(vtblOffset, variants, ISpeechObjectTokenCategory.IID);
		// Detaching keeps the release loop from releasing the key, and addRef false lets the
		// wrapper keep the reference the call returned.
		int unkPtr= variants[1].detachUnknownPtr();
		dataKey = ISpeechDataKeyJCW.getISpeechDataKeyFromComPtr(unkPtr, false);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return dataKey;
	}

	public ISpeechObjectTokens enumerateTokens() throws ComJniException {
	    return enumerateTokens("", "");
	}
	public ISpeechObjectTokens enumerateTokens(String requiredAttributes) throws ComJniException {
	    // The one-argument and no-argument forms fill each omitted attribute string with an empty
	    // string and share the three-slot call below.
	    return enumerateTokens(requiredAttributes, "");
	}
	public ISpeechObjectTokens enumerateTokens(String requiredAttributes, String optionalAttributes) throws ComJniException {
        ISpeechObjectTokens objectTokens = null;
        // The required and optional attribute strings are the two inputs, and the token collection
        // slot comes third, so the result is read from index 2.
        Variant[] variants = new Variant[] {new Variant(requiredAttributes, (short) 8, false)
        								  , new Variant(optionalAttributes, (short) 8, false)
        								  , new Variant(objectTokens, true)};
		int vtblOffset = 48;
		vtblCall(vtblOffset, variants, ISpeechObjectTokenCategory.IID);
		int unkPtr= variants[2].detachUnknownPtr();
		// The collection pointer is wrapped with addRef false after being detached, the same
		// hand-over used for the data key.
		objectTokens = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(unkPtr, false);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return objectTokens;
	}

}
