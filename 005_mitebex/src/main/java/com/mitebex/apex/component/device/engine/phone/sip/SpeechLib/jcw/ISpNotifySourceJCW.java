/*
 * Wraps a native COM interface pointer so Java code can call its methods. Static factories turn a
 * raw pointer or an IUnknown into a wrapper, or into null when there is nothing to wrap. Each
 * instance method follows the same sequence: pack the arguments into a Variant array, call
 * vtblCall with a fixed vtable value (12 to 36, in steps of 4) and this interface's IID, copy any
 * pointer-to-pointer result back into the caller's NativeMemory, and then release every Variant.
 * The base wrapper holds the pointer, so every method depends on it.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpNotifySink;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpNotifySource;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib._RemotableHandle;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpNotifySourceJCW extends IUnknownJCW implements ISpNotifySource, IUnknown {

    /**
     * A zero pointer gives null rather than a wrapper, so callers must null-check. The outputParam
     * flag is passed through to the base constructor unchanged.
     */
    public static ISpNotifySource getISpNotifySourceFromComPtr(int cPtr, boolean outputParam) throws ComJniException {
        return cPtr == 0 ? null : new ISpNotifySourceJCW(cPtr, outputParam);
    }

    public static ISpNotifySource getISpNotifySourceFromComPtr(int cPtr) throws ComJniException {
        return cPtr == 0 ? null : new ISpNotifySourceJCW(cPtr);
    }

    /**
     * A null IUnknown gives null. Otherwise the base class is asked to obtain this interface's IID
     * from the given object.
     */
    public static ISpNotifySource getISpNotifySourceFromUnknown(IUnknown iUnknown) throws ComJniException {
        return iUnknown == null ? null : new ISpNotifySourceJCW(iUnknown);
    }

    /**
     * A zero pointer gives null. Otherwise adopt is passed to the base constructor together with
     * this interface's IID.
     */
    public static ISpNotifySource convertComPtrToISpNotifySource(int cPtr, boolean adopt) throws ComJniException {
        return cPtr == 0 ? null : new ISpNotifySourceJCW(cPtr, true, adopt);
    }

    protected ISpNotifySourceJCW(int cPtr, boolean idRefCounts) throws ComJniException {
        super(cPtr, idRefCounts);
    }

    protected ISpNotifySourceJCW(int cPtr) throws ComJniException {
        super(cPtr, ISpNotifySource.IID);
    }

    protected ISpNotifySourceJCW(int cPtr, Guid iid) throws ComJniException {
        super(cPtr, iid);
    }

    protected ISpNotifySourceJCW(IUnknown iUnknown) throws ComJniException {
        super(iUnknown, ISpNotifySource.IID);
    }

    protected ISpNotifySourceJCW(IUnknown iUnknown, Guid toIID) throws ComJniException {
        super(iUnknown, toIID);
    }

    protected ISpNotifySourceJCW(int cPtr, boolean idRefCounts, boolean adopt) throws ComJniException {
        super(cPtr, ISpNotifySource.IID, adopt);
    }

    protected ISpNotifySourceJCW(int cPtr, Guid iid, boolean adopt) throws ComJniException {
        super(cPtr, iid, adopt);
    }

    
    /**
     * The sink is wrapped as a single Variant and sent to vtable entry 12. Nothing is read back
     * after the call.
     */
    public void setNotifySink(ISpNotifySink pNotifySink) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {new Variant(pNotifySink, false),};
        vtblCall(12, ___comjniVars, ISpNotifySource.IID);
                {
int i=0;
// Each Variant built for the call is released in array order once vtblCall returns, and only then.
// The same cleanup block closes every method below.
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    /**
     * A null hWnd is sent as 0. Otherwise the handle's buffer is passed by reference. The three
     * integers follow in parameter order, each with its own type code.
     */
    public void setNotifyWindowMessage(_RemotableHandle hWnd, int Msg, int wParam, int lParam) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {Variant.createByRefWrapper((hWnd == null ? 0 : hWnd.getBuffer())),new Variant(Msg, (short) 23, false),new Variant(wParam, (short) 19, false),new Variant(lParam, (short) 3, false),};
        vtblCall(16, ___comjniVars, ISpNotifySource.IID);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    public void setNotifyCallbackFunction(NativeMemory pfnCallback, int wParam, int lParam) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {Variant.createPPVoidWrapper(pfnCallback),new Variant(wParam, (short) 19, false),new Variant(lParam, (short) 3, false),};
        vtblCall(20, ___comjniVars, ISpNotifySource.IID);
        // getPPVoidReturnValue copies the pointer written by the native call back into
        // pfnCallback, so the caller reads the result from the same NativeMemory. It has to run
        // before the Variants are released.
        ___comjniVars[0].getPPVoidReturnValue(pfnCallback);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    /**
     * Same pattern as setNotifyCallbackFunction, but using vtable entry 24: wrap as
     * pointer-to-pointer, call, then copy the value back into pSpCallback.
     */
    public void setNotifyCallbackInterface(NativeMemory pSpCallback, int wParam, int lParam) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {Variant.createPPVoidWrapper(pSpCallback),new Variant(wParam, (short) 19, false),new Variant(lParam, (short) 3, false),};
        vtblCall(24, ___comjniVars, ISpNotifySource.IID);
        ___comjniVars[0].getPPVoidReturnValue(pSpCallback);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    /**
     * The argument array is empty, so the release loop below runs zero times.
     */
    public void setNotifyWin32Event() throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {};
        vtblCall(28, ___comjniVars, ISpNotifySource.IID);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    /**
     * The timeout is passed as the only argument. The method is void, so the Java caller gets no
     * status or result from the wait.
     */
    public void waitForNotifyEvent(int dwMilliseconds) throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {new Variant(dwMilliseconds, (short) 19, false),};
        vtblCall(32, ___comjniVars, ISpNotifySource.IID);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

    
    /**
     * No arguments are sent and nothing is read back, so the caller cannot obtain the handle
     * through this method.
     */
    public void getNotifyEventHandle() throws ComJniException {
        Variant[] ___comjniVars = new Variant[] {};
        vtblCall(36, ___comjniVars, ISpNotifySource.IID);
                {
int i=0;
it:
while (i<___comjniVars.length) {___comjniVars[i++].release();}
}
    }

}
