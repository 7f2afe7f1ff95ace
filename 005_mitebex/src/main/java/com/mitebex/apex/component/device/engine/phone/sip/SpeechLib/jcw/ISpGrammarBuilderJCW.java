/*
 * Lets Java code drive a native COM grammar-builder object through the ISpGrammarBuilder
 * interface. Each method packs its arguments into Variant objects and calls vtblCall with a fixed
 * slot number and ISpGrammarBuilder.IID. It then copies any out-values back into the caller's
 * arrays or NativeMemory and releases the Variants. The static factories turn a raw integer
 * pointer or an IUnknown into a wrapper, and return null for a zero pointer or a null IUnknown.
 * getRule and createNewState fill NativeMemory handles of the same type that clearRule,
 * addWordTransition, addRuleTransition and addResource take as inputs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpGrammarBuilder;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.tagSPPROPERTYINFO;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpGrammarBuilderJCW extends IUnknownJCW implements ISpGrammarBuilder, IUnknown {
    /**
     * The addRef flag goes straight to the base constructor without an interface ID; a zero
     * pointer yields null instead of a wrapper.
     */
    public static ISpGrammarBuilder getISpGrammarBuilderFromComPtr(int comPtr, boolean addRef) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpGrammarBuilderJCW(comPtr, addRef);
    }
    
    /**
     * Without a flag, the pointer is bound to ISpGrammarBuilder.IID through the one-argument
     * constructor.
     */
    public static ISpGrammarBuilder getISpGrammarBuilderFromComPtr(int comPtr) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpGrammarBuilderJCW(comPtr);
    }
    
    public static ISpGrammarBuilder getISpGrammarBuilderFromUnknown(IUnknown unk) throws ComJniException {
	if (unk == null) return null;
	return new ISpGrammarBuilderJCW(unk);
    }
    
    /**
     * This passes true as addRef, but the three-argument constructor forwards only the IID and
     * takeOwnership to the base, so addRef does not reach it.
     */
    public static ISpGrammarBuilder convertComPtrToISpGrammarBuilder(int comPtr, boolean takeOwnership) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpGrammarBuilderJCW(comPtr, true, takeOwnership);
    }
    
    /**
     * Of all the constructors, only this one hands the base no interface ID.
     */
    protected ISpGrammarBuilderJCW(int comPtr, boolean addRef) throws ComJniException {
	super(comPtr, addRef);
    }
    
    protected ISpGrammarBuilderJCW(int comPtr) throws ComJniException {
	super(comPtr, ISpGrammarBuilder.IID);
    }
    
    protected ISpGrammarBuilderJCW(int comPtr, Guid interfaceID) throws ComJniException {
	super(comPtr, interfaceID);
    }
    
    protected ISpGrammarBuilderJCW(IUnknown unk) throws ComJniException {
	super(unk, ISpGrammarBuilder.IID);
    }
    
    protected ISpGrammarBuilderJCW(IUnknown unk, Guid interfaceID) throws ComJniException {
	super(unk, interfaceID);
    }
    
    protected ISpGrammarBuilderJCW(int comPtr, boolean addRef, boolean takeOwnership) throws ComJniException {
	super(comPtr, ISpGrammarBuilder.IID, takeOwnership);
    }
    
    protected ISpGrammarBuilderJCW(int comPtr, Guid interfaceID, boolean takeOwnership) throws ComJniException {
	super(comPtr, interfaceID, takeOwnership);
    }
    
    /**
     * newLanguage is sent by value, with type code 18 and the by-reference flag false, so nothing
     * comes back and the release loop is the only cleanup.
     */
    public void resetGrammar(short newLanguage) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(newLanguage, (short) 18, false)
	};
	vtblCall(12, args, ISpGrammarBuilder.IID);
	// The release loop runs only after vtblCall returns, so the native side sees every Variant for
	// the whole call.
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * Each short[] argument is packed according to its length: a one-element array goes as a
     * single by-reference value, and any other array is handed to wrapCStyleArray. For example,
     * new short[]{'A'} becomes new Variant('A', 18, true), and whatever the call leaves there is
     * stored back into ruleName[0]. hInitialState is wrapped as a pointer-to-pointer, so the
     * native method can return a handle through it.
     */
    public void getRule(short[] ruleName, int dwRuleId, int dwAttributes, int fCreateIfNotExist, NativeMemory hInitialState) throws ComJniException {
	Variant[] args = new Variant[] {
	    (ruleName != null && ruleName.length == 1)
	    ?
	    new Variant(ruleName[0], (short) 18, true)
	    :
	    Variant.wrapCStyleArray(ruleName, (short) 18)
	    ,
	    
	    new Variant(dwRuleId, (short) 19, false),
	    new Variant(dwAttributes, (short) 19, false),
	    new Variant(fCreateIfNotExist, (short) 3, false)
	    ,
	    
	    Variant.createPPVoidWrapper(hInitialState)
	};
	vtblCall(16, args, ISpGrammarBuilder.IID);
	// The copy-back repeats the same length test used when packing, so args[0] is read back in the
	// same form it was built.
	if (ruleName != null && ruleName.length == 1) {
	    ruleName[0] = args[0].getShort();
	} else {
	    args[0].getCStyleArrayValues(ruleName);
	}
	// args[4] is the pointer-to-pointer wrapper; this writes the returned handle into the caller's
	// hInitialState.
	args[4].getPPVoidReturnValue(hInitialState);
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * hState is passed by value only; no out-value is read back.
     */
    public void clearRule(NativeMemory hState) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(hState)
	};
	vtblCall(20, args, ISpGrammarBuilder.IID);
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * hState goes in by value, and phState is wrapped as a pointer-to-pointer so the handle
     * returned through slot 24 lands in it.
     */
    public void createNewState(NativeMemory hState, NativeMemory phState) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(hState)
	    ,
	    
	    Variant.createPPVoidWrapper(phState)
	};
	vtblCall(24, args, ISpGrammarBuilder.IID);
	args[1].getPPVoidReturnValue(phState);
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * A null pPropInfo is sent as address 0; otherwise the native call gets a reference to the
     * struct's own buffer, so it works directly on that memory. Weight is sent by value, and
     * eWordType uses type code 3.
     */
    public void addWordTransition(NativeMemory hFromState, NativeMemory hToState, short[] psz, short[] pszSeparators, int eWordType, float Weight, tagSPPROPERTYINFO pPropInfo) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(hFromState)
	    ,
	    
	    new Variant(hToState)
	    ,
	    
	    (psz != null && psz.length == 1)
	    ?
	    new Variant(psz[0], (short) 18, true)
	    :
	    Variant.wrapCStyleArray(psz, (short) 18)
	    ,
	    (pszSeparators != null && pszSeparators.length == 1)
	    ?
	    new Variant(pszSeparators[0], (short) 18, true)
	    :
	    Variant.wrapCStyleArray(pszSeparators, (short) 18)
	    ,
	    
	    new Variant(eWordType, (short) 3, false),
	    new Variant(Weight, false),
	    Variant.createByRefWrapper((pPropInfo == null) ? 0 : pPropInfo.getBuffer())
	};
	vtblCall(28, args, ISpGrammarBuilder.IID);
	// The word and separator strings sit at args[2] and args[3] and are copied back by the same
	// length test used to pack them.
	if (psz != null && psz.length == 1) {
	    psz[0] = args[2].getShort();
	} else {
	    args[2].getCStyleArrayValues(psz);
	}
	if (pszSeparators != null && pszSeparators.length == 1) {
	    pszSeparators[0] = args[3].getShort();
	} else {
	    args[3].getCStyleArrayValues(pszSeparators);
	}
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * All three handles and Weight are passed by value, and pPropInfo follows the same null-to-0
     * rule as addWordTransition; nothing is copied back afterwards.
     */
    public void addRuleTransition(NativeMemory hFromState, NativeMemory hToState, NativeMemory hRule, float Weight, tagSPPROPERTYINFO pPropInfo) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(hFromState)
	    ,
	    
	    new Variant(hToState)
	    ,
	    
	    new Variant(hRule)
	    ,
	    
	    new Variant(Weight, false),
	    Variant.createByRefWrapper((pPropInfo == null) ? 0 : pPropInfo.getBuffer())
	};
	vtblCall(32, args, ISpGrammarBuilder.IID);
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * The name and value arrays are packed at args[1] and args[2] by the length rule and read back
     * from those same indices after the call.
     */
    public void addResource(NativeMemory hRuleState, short[] pszResourceName, short[] pszResourceValue) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(hRuleState)
	    ,
	    
	    (pszResourceName != null && pszResourceName.length == 1)
	    ?
	    new Variant(pszResourceName[0], (short) 18, true)
	    :
	    Variant.wrapCStyleArray(pszResourceName, (short) 18)
	    ,
	    (pszResourceValue != null && pszResourceValue.length == 1)
	    ?
	    new Variant(pszResourceValue[0], (short) 18, true)
	    :
	    Variant.wrapCStyleArray(pszResourceValue, (short) 18)
	};
	vtblCall(36, args, ISpGrammarBuilder.IID);
	if (pszResourceName != null && pszResourceName.length == 1) {
	    pszResourceName[0] = args[1].getShort();
	} else {
	    args[1].getCStyleArrayValues(pszResourceName);
	}
	if (pszResourceValue != null && pszResourceValue.length == 1) {
	    pszResourceValue[0] = args[2].getShort();
	} else {
	    args[2].getCStyleArrayValues(pszResourceValue);
	}
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * dwReserved is passed by value with type code 19.
     */
    public void commit(int dwReserved) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(dwReserved, (short) 19, false)
	};
	vtblCall(40, args, ISpGrammarBuilder.IID);
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
}
