/*
 * Wraps a native COM interface that extends the data-key wrapper. Its methods pass identifiers and
 * strings in and get results out through caller-supplied arrays or NativeMemory. Short arrays of
 * length one go across as a single by-reference Variant and any other length as a C-style array;
 * either way the contents are copied back after the call. Interface out-arrays are refilled with
 * new wrappers built from the returned pointers. Every method ends by releasing its Variants.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.IEnumSpObjectTokens;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpDataKey;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpObjectTokenCategory;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * The vtable values used here start at 60. Any lower entries are reached through the inherited
 * data-key methods.
 */
public class ISpObjectTokenCategoryJCW extends ISpDataKeyJCW implements ISpObjectTokenCategory {

    /**
     * Returns null for a zero pointer. Otherwise outputParam is passed through to the base.
     */
    public static ISpObjectTokenCategory getISpObjectTokenCategoryFromComPtr(int cPtr, boolean outputParam) throws ComJniException {
        return cPtr == 0 ? null : new ISpObjectTokenCategoryJCW(cPtr, outputParam);
    }

    public static ISpObjectTokenCategory getISpObjectTokenCategoryFromComPtr(int cPtr) throws ComJniException {
        return cPtr == 0 ? null : new ISpObjectTokenCategoryJCW(cPtr);
    }

    public static ISpObjectTokenCategory getISpObjectTokenCategoryFromUnknown(IUnknown iUnknown) throws ComJniException {
        return iUnknown == null ? null : new ISpObjectTokenCategoryJCW(iUnknown);
    }

    /**
     * Returns null for a zero pointer. Otherwise adopt is forwarded together with this interface's
     * IID.
     */
    public static ISpObjectTokenCategory convertComPtrToISpObjectTokenCategory(int cPtr, boolean adopt) throws ComJniException {
        return cPtr == 0 ? null : new ISpObjectTokenCategoryJCW(cPtr, true, adopt);
    }

    protected ISpObjectTokenCategoryJCW(int cPtr, boolean idRefCounts) throws ComJniException {
        super(cPtr, idRefCounts);
    }

    protected ISpObjectTokenCategoryJCW(int cPtr) throws ComJniException {
        super(cPtr, ISpObjectTokenCategory.IID);
    }

    protected ISpObjectTokenCategoryJCW(int cPtr, Guid iid) throws ComJniException {
        super(cPtr, iid);
    }

    protected ISpObjectTokenCategoryJCW(IUnknown iUnknown) throws ComJniException {
        super(iUnknown, ISpObjectTokenCategory.IID);
    }

    protected ISpObjectTokenCategoryJCW(IUnknown iUnknown, Guid toIID) throws ComJniException {
        super(iUnknown, toIID);
    }

    protected ISpObjectTokenCategoryJCW(int cPtr, boolean idRefCounts, boolean adopt) throws ComJniException {
        super(cPtr, ISpObjectTokenCategory.IID, adopt);
    }

    protected ISpObjectTokenCategoryJCW(int cPtr, Guid iid, boolean adopt) throws ComJniException {
        super(cPtr, iid, adopt);
    }

    
    /**
     * Example: {7} goes across as one by-reference short, and afterwards pszCategoryId[0] holds
     * whatever the native call left there. {7, 8, 9} is wrapped as a C-style array, and all three
     * slots are overwritten from it afterwards.
     */
    public void setId(short[] pszCategoryId, int fCreateIfNotExist) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {(pszCategoryId != null && pszCategoryId.length == 1) ? new Variant(pszCategoryId[0], (short) 18, true) : Variant.wrapCStyleArray(pszCategoryId, (short) 18),new Variant(fCreateIfNotExist, (short) 3, false),};
        vtblCall(60, ___comjniVars, ISpObjectTokenCategory.IID);
                // This test must match the one used when the Variant was built. Otherwise getShort
                // would be read from an array wrapper, or the reverse.
                if (pszCategoryId != null && pszCategoryId.length == 1) {
                        pszCategoryId[0] = ___comjniVars[0].getShort();
                } else {
                ___comjniVars[0].getCStyleArrayValues(pszCategoryId);
            }
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    /**
     * The category id comes back only through ppszCoMemCategoryId, filled in by
     * getPPVoidReturnValue after the call.
     */
    public void getId(NativeMemory ppszCoMemCategoryId) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {Variant.createPPVoidWrapper(ppszCoMemCategoryId),};
        vtblCall(64, ___comjniVars, ISpObjectTokenCategory.IID);
        ___comjniVars[0].getPPVoidReturnValue(ppszCoMemCategoryId);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    /**
     * For a one-element array, the returned pointer is detached and wrapped as a data-key wrapper
     * with outputParam false. For n > 1, n pointers are read and each is wrapped the same way. A
     * null or empty array is left untouched.
     */
    public void getDataKey(int spdkl, ISpDataKey[] ppDataKey) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {new Variant(spdkl, (short) 3, false),(ppDataKey != null && ppDataKey.length == 1) ? new Variant(ppDataKey[0], true) : Variant.wrapCStyleArray((IUnknown[])ppDataKey),};
        vtblCall(68, ___comjniVars, ISpObjectTokenCategory.IID);
                if (ppDataKey != null && ppDataKey.length == 1) {
                        // getISpDataKeyFromComPtr returns null for a zero pointer, so ppDataKey[0]
                        // can become null after the call.
                        ppDataKey[0] = ISpDataKeyJCW.getISpDataKeyFromComPtr(___comjniVars[1].detachUnknownPtr(), false);
                } else if (ppDataKey != null && ppDataKey.length > 1) {
                        // The length passed in decides how many pointers are read back, so the
                        // caller's array size controls the result count.
                        int[] iUnknownPtrs = ___comjniVars[1].getCStyleUnknownArrayValues(ppDataKey.length);
                        for (int i = 0; i < iUnknownPtrs.length; i++) {
                        ppDataKey[i] = ISpDataKeyJCW.getISpDataKeyFromComPtr(iUnknownPtrs[i], false);
                    }
            }
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    public void enumTokens(String pszReqAttribs, String pszOptAttribs, IEnumSpObjectTokens[] ppEnum) throws ComJniException {
        // The two attribute strings go in as positions 0 and 1. The enumerator out-array is at
        // position 2, which is why the code below reads ___comjniVars[2].
        Variant[] ___comjniVars = new Variant[] {new Variant(pszReqAttribs, (short) 31, false),new Variant(pszOptAttribs, (short) 31, false),(ppEnum != null && ppEnum.length == 1) ? new Variant(ppEnum[0], true) : Variant.wrapCStyleArray((IUnknown[])ppEnum),};
        vtblCall(72, ___comjniVars, ISpObjectTokenCategory.IID);
                if (ppEnum != null && ppEnum.length == 1) {
                        // Each returned pointer is wrapped with outputParam false. A zero pointer
                        // yields null in that slot.
                        ppEnum[0] = IEnumSpObjectTokensJCW.getIEnumSpObjectTokensFromComPtr(___comjniVars[2].detachUnknownPtr(), false);
                } else if (ppEnum != null && ppEnum.length > 1) {
                        int[] iUnknownPtrs = ___comjniVars[2].getCStyleUnknownArrayValues(ppEnum.length);
                        for (int i = 0; i < iUnknownPtrs.length; i++) {
                        ppEnum[i] = IEnumSpObjectTokensJCW.getIEnumSpObjectTokensFromComPtr(iUnknownPtrs[i], false);
                    }
            }
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    public void setDefaultTokenId(short[] psz) throws ComJniException {
        // Same length-one rule as setId: a single short goes across by reference and is read back
        // with getShort, while other lengths use the C-style array path.
        Variant[] ___comjniVars = new Variant[] {(psz != null && psz.length == 1) ? new Variant(psz[0], (short) 18, true) : Variant.wrapCStyleArray(psz, (short) 18),};
        vtblCall(76, ___comjniVars, ISpObjectTokenCategory.IID);
                if (psz != null && psz.length == 1) {
                        psz[0] = ___comjniVars[0].getShort();
                } else {
                // Arrays of any length other than one get their contents overwritten from the
                // array the native side returned.
                ___comjniVars[0].getCStyleArrayValues(psz);
            }
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    /**
     * The default token id reaches the caller only through ppszCoMemTokenId, written by
     * getPPVoidReturnValue before the Variants are released.
     */
    public void getDefaultTokenId(NativeMemory ppszCoMemTokenId) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {Variant.createPPVoidWrapper(ppszCoMemTokenId),};
        vtblCall(80, ___comjniVars, ISpObjectTokenCategory.IID);
        ___comjniVars[0].getPPVoidReturnValue(ppszCoMemTokenId);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

}
