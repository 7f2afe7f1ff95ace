package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.IEnumSpObjectTokens;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpObjectToken;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

/**
 * Java wrapper for the COM interface IEnumSpObjectTokens.
 */
public class IEnumSpObjectTokensJCW
    extends IUnknownJCW
    implements IEnumSpObjectTokens, IUnknown
{
    /**
     * Wraps a raw interface pointer. A zero pointer gives null, not a wrapper. add_ref goes to the
     * base wrapper unchanged, so the caller decides whether a new reference is taken.
     */
    public static IEnumSpObjectTokens getIEnumSpObjectTokensFromComPtr(int COM_ptr, boolean add_ref) throws ComJniException
    {
        return COM_ptr == 0 ? null : new IEnumSpObjectTokensJCW(COM_ptr, add_ref);
    }

    public static IEnumSpObjectTokens getIEnumSpObjectTokensFromComPtr(int COM_ptr) throws ComJniException
    {
        return COM_ptr == 0 ? null : new IEnumSpObjectTokensJCW(COM_ptr);
    }

    /**
     * A null source gives null. Otherwise the wrapper is bound to IEnumSpObjectTokens.IID.
     */
    public static IEnumSpObjectTokens getIEnumSpObjectTokensFromUnknown(IUnknown iunknown) throws ComJniException
    {
        return iunknown == null ? null : new IEnumSpObjectTokensJCW(iunknown);
    }

    /**
     * Goes through the three-argument constructor. That constructor always binds to
     * IEnumSpObjectTokens.IID and passes only add_ref on, so the literal true here has no effect.
     */
    public static IEnumSpObjectTokens convertComPtrToIEnumSpObjectTokens(int COM_ptr, boolean add_ref) throws ComJniException
    {
        return COM_ptr == 0 ? null : new IEnumSpObjectTokensJCW(COM_ptr, true, add_ref);
    }

    // Constructors

    protected IEnumSpObjectTokensJCW(int i, boolean b)  throws ComJniException
    {
        super(i, b);
    }

    protected IEnumSpObjectTokensJCW(int i)  throws ComJniException
    {
        super(i, IEnumSpObjectTokens.IID);
    }

    protected IEnumSpObjectTokensJCW(int i, Guid riid)  throws ComJniException
    {
        super(i, riid);
    }

    protected IEnumSpObjectTokensJCW(IUnknown iun)  throws ComJniException
    {
        super(iun, IEnumSpObjectTokens.IID);
    }

    protected IEnumSpObjectTokensJCW(IUnknown iun, Guid riid)  throws ComJniException
    {
        super(iun, riid);
    }

    protected IEnumSpObjectTokensJCW(int i, boolean b, boolean a)  throws ComJniException
    {
        super(i, IEnumSpObjectTokens.IID, a);
    }

    protected IEnumSpObjectTokensJCW(int i, Guid riid, boolean  a )  throws ComJniException
    {
        super(i, riid, a);
    }

    /**
    * Next()
    *
    * VTable offset:12
    *
    * @throws ComJniException if a COM exception is thrown by the native code
    */
    public void next(int celt, ISpObjectToken[] pelt, int[] pceltFetched)  throws ComJniException
    {
    // Offset 12 is the fourth slot (3 x 4 bytes), right after the three IUnknown methods. Each
    // later method in this class sits 4 bytes further on.
    int vtbl_offset = 12;

        Variant[] vargs = new Variant[3];

        // Marshal arguments
        vargs[0] = new Variant(celt , (short) 19, false);
        // A one-element array is sent as a single by-reference value. Any other length, including
        // null or empty, goes through the C-style array path.
        vargs[1] = pelt != null && pelt.length == 1 
            ? new Variant(pelt[0], true)
            : Variant.wrapCStyleArray ((IUnknown[]) pelt);
        vargs[2] = pceltFetched != null && pceltFetched.length == 1 
            ? new Variant(pceltFetched[0], (short) 19, true)
            : Variant.wrapCStyleArray (pceltFetched, (short) 19);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, IEnumSpObjectTokens.IID);

        // Unmarshal arguments
        if (pelt != null && pelt.length == 1) {
            // The pointer is detached from the Variant and wrapped with add_ref false. The wrapper
            // keeps the reference the call produced instead of taking another.
            pelt[0] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr (vargs[1].detachUnknownPtr(), false);
        } else if (pelt != null && pelt.length > 1) {
            // For arrays longer than one, every slot is overwritten. A zero pointer becomes null
            // because the factory maps 0 to null.
            int[] unknown_ptrs = vargs[1].getCStyleUnknownArrayValues (pelt.length);
            for (int i=0; i<unknown_ptrs.length; i++) {
                pelt[i] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr (unknown_ptrs[i], false);
            }
        }
        // A one-element pceltFetched gets the fetched count in slot 0. Other lengths are copied
        // back element by element.
        if (pceltFetched != null && pceltFetched.length == 1) {
            pceltFetched[0] = vargs[2].getInt();
        } else {
            vargs[2].getCStyleArrayValues (pceltFetched);
        } 

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            // Runs only after unmarshalling, because the results above are read out of these
            // Variants.
            vargs[i].release();
        }
    }

    /**
    * Skip()
    *
    * VTable offset:16
    *
    * @throws ComJniException if a COM exception is thrown by the native code
    */
    public void skip(int celt)  throws ComJniException
    {
    int vtbl_offset = 16;

        Variant[] vargs = new Variant[1];

        // Marshal arguments
        vargs[0] = new Variant(celt, (short) 19, false);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, IEnumSpObjectTokens.IID);

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
    * Reset()
    *
    * VTable offset:20
    *
    * @throws ComJniException if a COM exception is thrown by the native code
    */
    public void reset()  throws ComJniException
    {
    int vtbl_offset = 20;

        // Reset takes no arguments, so this array is empty and the release loop does nothing.
        Variant[] vargs = new Variant[0];

        // Make native COM call
        vtblCall(vtbl_offset, vargs, IEnumSpObjectTokens.IID);

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
    * Clone()
    *
    * VTable offset:24
    *
    * @throws ComJniException if a COM exception is thrown by the native code
    */
    public void clone_ (IEnumSpObjectTokens[] ppEnum)  throws ComJniException
    {
    int vtbl_offset = 24;

        Variant[] vargs = new Variant[1];

        // Marshal arguments
        vargs[0] = ppEnum != null && ppEnum.length == 1 
            ? new Variant(ppEnum[0], true)
            : Variant.wrapCStyleArray ((IUnknown[]) ppEnum);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, IEnumSpObjectTokens.IID);

        // Unmarshal arguments
        if (ppEnum != null && ppEnum.length == 1) {
            // Clones are wrapped by this class's own factory. Each slot ends up as an
            // IEnumSpObjectTokensJCW, or null for a zero pointer.
            ppEnum[0] = getIEnumSpObjectTokensFromComPtr (vargs[0].detachUnknownPtr(), false);
        } else if (ppEnum != null && ppEnum.length > 1) {
            int[] unknown_ptrs = vargs[0].getCStyleUnknownArrayValues (ppEnum.length);
            for (int i=0; i<unknown_ptrs.length; i++) {
                ppEnum[i] = getIEnumSpObjectTokensFromComPtr (unknown_ptrs[i], false);
            }
        }

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
    * Item()
    *
    * VTable offset:28
    *
    * @throws ComJniException if a COM exception is thrown by the native code
    */
    public void item (int Index, ISpObjectToken[] Unknown)  throws ComJniException
    {
    int vtbl_offset = 28;

        Variant[] vargs = new Variant[2];

        // Marshal arguments
        vargs[0] = new Variant(Index , (short) 19, false);
        // Same rule as next(): one element goes by reference, other lengths go as a C-style array.
        vargs[1] = Unknown != null && Unknown.length == 1 
            ? new Variant(Unknown[0], true)
            : Variant.wrapCStyleArray ((IUnknown[]) Unknown);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, IEnumSpObjectTokens.IID);

        // Unmarshal arguments
        if (Unknown != null && Unknown.length == 1) {
            Unknown[0] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr (vargs[1].detachUnknownPtr(), false);
        } else if (Unknown != null && Unknown.length > 1) {
            int[] unknown_ptrs = vargs[1].getCStyleUnknownArrayValues (Unknown.length);
            for (int i=0; i<unknown_ptrs.length; i++) {
                Unknown[i] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr (unknown_ptrs[i], false);
            }
        }

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
    * GetCount()
    *
    * VTable offset:32
    *
    * @throws ComJniException if a COM exception is thrown by the native code
    */
    public void getCount (int[] pCount)  throws ComJniException
    {
    int vtbl_offset = 32;

        Variant[] vargs = new Variant[1];

        // Marshal arguments
        vargs[0] = pCount != null && pCount.length == 1 
            ? new Variant(pCount[0], (short) 19, true)
            : Variant.wrapCStyleArray (pCount, (short) 19);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, IEnumSpObjectTokens.IID);

        // Unmarshal arguments
        if (pCount != null && pCount.length == 1) {
            // With a one-element pCount, the count is written to pCount[0].
            pCount[0] = vargs[0].getInt();
        } else {
            vargs[0].getCStyleArrayValues (pCount);
        } 

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

};
