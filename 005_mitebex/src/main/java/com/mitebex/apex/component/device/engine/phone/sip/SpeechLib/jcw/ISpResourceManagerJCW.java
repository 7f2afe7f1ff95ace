/*
 * Wraps a native resource-manager COM pointer on top of IServiceProviderJCW. Static factories
 * return null for a zero pointer or a null object, and otherwise build a wrapper bound to
 * ISpResourceManager.IID or to a given id. The two calls build Variant arguments and invoke
 * vtblCall against ISpResourceManager.IID. They then copy Guid and pointer results back into the
 * caller's arguments and release every Variant.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpResourceManager;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class ISpResourceManagerJCW extends IServiceProviderJCW implements
        ISpResourceManager {

    /**
     * A zero pointer yields null; otherwise addRef is passed unchanged to the superclass.
     */
    public static ISpResourceManager getISpResourceManagerFromComPtr(
            int rawComPtr, boolean addRef) throws ComJniException {
        if (rawComPtr == 0) {
            return null;
        } else {
            return new ISpResourceManagerJCW(rawComPtr, addRef);
        }
    }

    public static ISpResourceManager getISpResourceManagerFromComPtr(
            int rawComPtr) throws ComJniException {
        if (rawComPtr == 0) {
            return null;
        } else {
            return new ISpResourceManagerJCW(rawComPtr);
        }
    }

    public static ISpResourceManager getISpResourceManagerFromUnknown(
            IUnknown unknown) throws ComJniException {
        if (unknown == null) {
            return null;
        } else {
            return new ISpResourceManagerJCW(unknown);
        }
    }

    /**
     * Uses the three-argument constructor, which forwards freeRef together with
     * ISpResourceManager.IID.
     */
    public static ISpResourceManager convertComPtrToISpResourceManager(
            int rawComPtr, boolean freeRef) throws ComJniException {
        if (rawComPtr == 0) {
            return null;
        } else {
            return new ISpResourceManagerJCW(rawComPtr, true, freeRef);
        }
    }

    protected ISpResourceManagerJCW(int rawComPtr, boolean addRef)
            throws ComJniException {
        super(rawComPtr, addRef);
    }

    protected ISpResourceManagerJCW(int rawComPtr) throws ComJniException {
        super(rawComPtr, ISpResourceManager.IID);
    }

    protected ISpResourceManagerJCW(int rawComPtr, Guid iid)
            throws ComJniException {
        super(rawComPtr, iid);
    }

    protected ISpResourceManagerJCW(IUnknown unknown) throws ComJniException {
        super(unknown, ISpResourceManager.IID);
    }

    protected ISpResourceManagerJCW(IUnknown unknown, Guid iid)
            throws ComJniException {
        super(unknown, iid);
    }

    protected ISpResourceManagerJCW(int rawComPtr, boolean addRef,
            boolean freeRef) throws ComJniException {
        super(rawComPtr, ISpResourceManager.IID, freeRef);
    }

    protected ISpResourceManagerJCW(int rawComPtr, Guid iid, boolean freeRef)
            throws ComJniException {
        super(rawComPtr, iid, freeRef);
    }

    /**
     * Only p0[0] is used: it is sent by reference and replaced by whatever Guid the call leaves
     * there, so callers pass a one-element array. A null p0 sends a null pointer instead and skips
     * the copy-back. p1 is an input object.
     */
    public void setObject(Guid p0[], IUnknown p1) throws ComJniException {
        Variant vtblCallArgs[] = {
                p0 == null ? new Variant((NativeMemory) null, (short) 29)
                        : new Variant(p0[0], true), new Variant(p1, false)};
        vtblCall(16, vtblCallArgs, ISpResourceManager.IID);
        if (p0 != null) {
            p0[0] = vtblCallArgs[0].getGuid();
        }
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * Each of the three Guid arrays is handled like p0 in setObject, using only element 0 and
     * allowing null. p3 is an input int. p4 is wrapped as a pointer-to-pointer, so after the call
     * getPPVoidReturnValue stores the returned pointer into p4.
     */
    public void getObject(Guid p0[], Guid p1[], Guid p2[], int p3,
            NativeMemory p4) throws ComJniException {
        Variant vtblCallArgs[] = {
                p0 == null ? new Variant((NativeMemory) null, (short) 29)
                        : new Variant(p0[0], true),
                p1 == null ? new Variant((NativeMemory) null, (short) 29)
                        : new Variant(p1[0], true),
                p2 == null ? new Variant((NativeMemory) null, (short) 29)
                        : new Variant(p2[0], true), new Variant(p3, (short) 3, false),
                Variant.createPPVoidWrapper(p4)};
        vtblCall(20, vtblCallArgs, ISpResourceManager.IID);
        if (p0 != null) {
            p0[0] = vtblCallArgs[0].getGuid();
        }
        if (p1 != null) {
            p1[0] = vtblCallArgs[1].getGuid();
        }
        if (p2 != null) {
            p2[0] = vtblCallArgs[2].getGuid();
        }
        vtblCallArgs[4].getPPVoidReturnValue(p4);
        // Release comes last because the Guid and pointer results above are read from these
        // Variants.
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

}
