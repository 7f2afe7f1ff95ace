/*
 * Wraps a raw COM IServiceProvider pointer so Java code can call its RemoteQueryService slot. The
 * static factories build a wrapper from an int pointer or an IUnknown, returning null for a zero
 * pointer or null input. The call method packs its arguments into Variants, invokes vtable slot
 * 12, copies results back into the caller's arrays, then releases each Variant.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.IServiceProvider;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

/**
 * Java wrapper for the COM interface IServiceProvider.
 */
public class IServiceProviderJCW
    extends IUnknownJCW
    implements IServiceProvider, IUnknown
{
    public static IServiceProvider getIServiceProviderFromComPtr(int COM_ptr, boolean add_ref) throws ComJniException
    {
        // A zero pointer yields null rather than a wrapper, so callers must null-check the result.
        return COM_ptr == 0 ? null : new IServiceProviderJCW(COM_ptr, add_ref);
    }

    public static IServiceProvider getIServiceProviderFromComPtr(int COM_ptr) throws ComJniException
    {
        return COM_ptr == 0 ? null : new IServiceProviderJCW(COM_ptr);
    }

    public static IServiceProvider getIServiceProviderFromUnknown(IUnknown iunknown) throws ComJniException
    {
        return iunknown == null ? null : new IServiceProviderJCW(iunknown);
    }

    public static IServiceProvider convertComPtrToIServiceProvider(int COM_ptr, boolean add_ref) throws ComJniException
    {
        return COM_ptr == 0 ? null : new IServiceProviderJCW(COM_ptr, true, add_ref);
    }

    // Constructors

    protected IServiceProviderJCW(int i, boolean b)  throws ComJniException
    {
        super(i, b);
    }

    protected IServiceProviderJCW(int i)  throws ComJniException
    {
        super(i, IServiceProvider.IID);
    }

    protected IServiceProviderJCW(int i, Guid riid)  throws ComJniException
    {
        super(i, riid);
    }

    protected IServiceProviderJCW(IUnknown iun)  throws ComJniException
    {
        super(iun, IServiceProvider.IID);
    }

    protected IServiceProviderJCW(IUnknown iun, Guid riid)  throws ComJniException
    {
        super(iun, riid);
    }

    protected IServiceProviderJCW(int i, boolean b, boolean a)  throws ComJniException
    {
        // Fixes the interface id to IServiceProvider.IID and forwards only the last flag to the
        // base class.
        super(i, IServiceProvider.IID, a);
    }

    protected IServiceProviderJCW(int i, Guid riid, boolean  a )  throws ComJniException
    {
        super(i, riid, a);
    }

    /**
    * RemoteQueryService()
    *
    * VTable offset:12
    *
    * @throws ComJniException if a COM exception is thrown by the native code
    */
    public void remoteQueryService(Guid[] rguidService, Guid[] riid, IUnknown[] ppvObject)  throws ComJniException
    {
    // With 4-byte pointers, offset 12 is the fourth slot, just after QueryInterface (0), AddRef
    // (4) and Release (8).
    int vtbl_offset = 12;

        Variant[] vargs = new Variant[3];

        // Marshal arguments
        vargs[0] = rguidService == null ? new Variant((NativeMemory) null, (short) 29) : new Variant(rguidService[0], true);
        // A null array becomes a type-29 Variant over null memory; otherwise only element 0 is
        // sent, by reference, so a non-null array must have at least one element.
        vargs[1] = riid == null ? new Variant((NativeMemory) null, (short) 29) : new Variant(riid[0], true);
        // A one-element array passes a single by-ref interface slot; a null, empty or longer array
        // is wrapped as a C-style array instead.
        vargs[2] = ppvObject != null && ppvObject.length == 1 
            ? new Variant(ppvObject[0], true)
            : Variant.wrapCStyleArray ((IUnknown[]) ppvObject);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, IServiceProvider.IID);

        // Unmarshal arguments
        if (rguidService != null) rguidService[0] = vargs[0].getGuid();
        // The Guids are read back after the call, so any value the native side writes reaches the
        // caller's element 0.
        if (riid != null) riid[0] = vargs[1].getGuid();
        if (ppvObject != null && ppvObject.length == 1) {
            // Wraps the pointer detached from the Variant with add_ref false; a zero pointer
            // leaves null in the slot.
            ppvObject[0] = IUnknownJCW.getIUnknownFromComPtr (vargs[2].detachUnknownPtr(), false);
        } else if (ppvObject != null && ppvObject.length > 1) {
            // Reads ppvObject.length raw pointers and wraps each, so a length of 3 gives three
            // entries, each zero pointer becoming null.
            int[] unknown_ptrs = vargs[2].getCStyleUnknownArrayValues (ppvObject.length);
            for (int i=0; i<unknown_ptrs.length; i++) {
                ppvObject[i] = IUnknownJCW.getIUnknownFromComPtr (unknown_ptrs[i], false);
            }
        }

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            // Release comes after all results are copied out, so the reads above must stay before
            // this loop.
            vargs[i].release();
        }
    }

};
