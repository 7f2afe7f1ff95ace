/*
 * Wraps a second native COM interface, building on the sink wrapper it extends. Its factories
 * return null for a zero pointer or a null IUnknown and otherwise construct a wrapper bound to
 * this interface's IID. Each init, wait and handle method packs its arguments into Variants, calls
 * vtblCall with a fixed vtable value (16 to 36) and this IID, copies pointer-to-pointer results
 * back where there are any, and releases the Variants.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpNotifyTranslator;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib._RemotableHandle;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Methods inherited from the sink wrapper stay callable. The methods declared here always pass the
 * translator IID to vtblCall.
 */
public class ISpNotifyTranslatorJCW extends ISpNotifySinkJCW implements ISpNotifyTranslator {

    /**
     * Returns null for a zero pointer. outputParam reaches the base constructor unchanged.
     */
    public static ISpNotifyTranslator getISpNotifyTranslatorFromComPtr(int cPtr, boolean outputParam) throws ComJniException {
        return cPtr == 0 ? null : new ISpNotifyTranslatorJCW(cPtr, outputParam);
    }

    public static ISpNotifyTranslator getISpNotifyTranslatorFromComPtr(int cPtr) throws ComJniException {
        return cPtr == 0 ? null : new ISpNotifyTranslatorJCW(cPtr);
    }

    public static ISpNotifyTranslator getISpNotifyTranslatorFromUnknown(IUnknown iUnknown) throws ComJniException {
        return iUnknown == null ? null : new ISpNotifyTranslatorJCW(iUnknown);
    }

    /**
     * Returns null for a zero pointer. Otherwise adopt is forwarded to the base together with the
     * translator IID.
     */
    public static ISpNotifyTranslator convertComPtrToISpNotifyTranslator(int cPtr, boolean adopt) throws ComJniException {
        return cPtr == 0 ? null : new ISpNotifyTranslatorJCW(cPtr, true, adopt);
    }

    protected ISpNotifyTranslatorJCW(int cPtr, boolean idRefCounts) throws ComJniException {
        super(cPtr, idRefCounts);
    }

    protected ISpNotifyTranslatorJCW(int cPtr) throws ComJniException {
        super(cPtr, ISpNotifyTranslator.IID);
    }

    protected ISpNotifyTranslatorJCW(int cPtr, Guid iid) throws ComJniException {
        super(cPtr, iid);
    }

    protected ISpNotifyTranslatorJCW(IUnknown iUnknown) throws ComJniException {
        super(iUnknown, ISpNotifyTranslator.IID);
    }

    protected ISpNotifyTranslatorJCW(IUnknown iUnknown, Guid toIID) throws ComJniException {
        super(iUnknown, toIID);
    }

    protected ISpNotifyTranslatorJCW(int cPtr, boolean idRefCounts, boolean adopt) throws ComJniException {
        super(cPtr, ISpNotifyTranslator.IID, adopt);
    }

    protected ISpNotifyTranslatorJCW(int cPtr, Guid iid, boolean adopt) throws ComJniException {
        super(cPtr, iid, adopt);
    }

    
    /**
     * Builds the same arguments as the notify source's window-message setter: a null hWnd becomes
     * 0, followed by three integers, sent to vtable entry 16.
     */
    public void initWindowMessage(_RemotableHandle hWnd, int Msg, int wParam, int lParam) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {Variant.createByRefWrapper((hWnd == null ? 0 : hWnd.getBuffer())),new Variant(Msg, (short) 23, false),new Variant(wParam, (short) 19, false),new Variant(lParam, (short) 3, false),};
        vtblCall(16, ___comjniVars, ISpNotifyTranslator.IID);
                {
// This loop runs only after vtblCall returns and releases each Variant in turn. Every method in
// this class ends with it.
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    public void initCallback(NativeMemory pfnCallback, int wParam, int lParam) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {Variant.createPPVoidWrapper(pfnCallback),new Variant(wParam, (short) 19, false),new Variant(lParam, (short) 3, false),};
        vtblCall(20, ___comjniVars, ISpNotifyTranslator.IID);
        // After the call, the pointer value is copied back into pfnCallback. The caller must keep
        // that NativeMemory alive until this line has run.
        ___comjniVars[0].getPPVoidReturnValue(pfnCallback);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    public void initSpNotifyCallback(NativeMemory pSpCallback, int wParam, int lParam) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {Variant.createPPVoidWrapper(pSpCallback),new Variant(wParam, (short) 19, false),new Variant(lParam, (short) 3, false),};
        vtblCall(24, ___comjniVars, ISpNotifyTranslator.IID);
        // The same write-back as in initCallback, so pSpCallback holds the value left by the
        // native call.
        ___comjniVars[0].getPPVoidReturnValue(pSpCallback);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    public void initWin32Event(NativeMemory hEvent, int fCloseHandleOnRelease) throws ComJniException {
        // hEvent is wrapped with the plain Variant constructor, not a pointer-to-pointer wrapper,
        // so unlike the callback methods nothing is copied back into it after the call.
        Variant[] ___comjniVars = new Variant[] {new Variant(hEvent),new Variant(fCloseHandleOnRelease, (short) 3, false),};
        vtblCall(28, ___comjniVars, ISpNotifyTranslator.IID);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    /**
     * The timeout is the only argument. Since the method is void, no wait outcome reaches the
     * caller.
     */
    public void wait_(int dwMilliseconds) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {new Variant(dwMilliseconds, (short) 19, false),};
        vtblCall(32, ___comjniVars, ISpNotifyTranslator.IID);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    /**
     * No arguments are sent and no value is read back.
     */
    public void getEventHandle() throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {};
        vtblCall(36, ___comjniVars, ISpNotifyTranslator.IID);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

}
