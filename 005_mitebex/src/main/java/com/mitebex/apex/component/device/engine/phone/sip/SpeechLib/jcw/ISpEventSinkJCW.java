/*
 * Wraps a native COM event-sink pointer with two calls. One passes events in, and the other reads
 * back a long through a caller array. Each call packs Variants, calls vtblCall with
 * ISpEventSink.IID and releases the Variants afterwards. Static factories return null for a zero
 * pointer or a null IUnknown and otherwise build a wrapper, and the protected constructors forward
 * to IUnknownJCW.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpEventSink;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPEVENT;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpEventSinkJCW extends IUnknownJCW implements ISpEventSink, IUnknown {

    /**
     * doAddRef is forwarded unchanged, while the one-argument form below passes ISpEventSink.IID
     * instead.
     */
    static public ISpEventSink getISpEventSinkFromComPtr(int nVal, boolean doAddRef)
            throws ComJniException {
        return (nVal == 0 ? null : (ISpEventSink) new ISpEventSinkJCW(nVal, doAddRef));
    }

    static public ISpEventSink getISpEventSinkFromComPtr(int nVal) throws ComJniException {
        return (nVal == 0 ? null : (ISpEventSink) new ISpEventSinkJCW(nVal));
    }

    static public ISpEventSink getISpEventSinkFromUnknown(IUnknown in_refIUnknown)
            throws ComJniException {
        return (in_refIUnknown == null ? null : (ISpEventSink) new ISpEventSinkJCW(in_refIUnknown));
    }

    /**
     * Always requests an add-ref and forwards doDetach.
     */
    static public ISpEventSink convertComPtrToISpEventSink(int nVal, boolean doDetach)
            throws ComJniException {
        return (nVal == 0 ? null : (ISpEventSink) new ISpEventSinkJCW(nVal, true, doDetach));
    }

    protected ISpEventSinkJCW(int nVal, boolean doAddRef) throws ComJniException {
        super(nVal, doAddRef);
    }

    protected ISpEventSinkJCW(int nVal) throws ComJniException {
        super(nVal,ISpEventSink.IID);
    }

    protected ISpEventSinkJCW(int nVal, Guid in_refInGuid) throws ComJniException {
        super(nVal, in_refInGuid);
    }

    protected ISpEventSinkJCW(IUnknown in_refIUnknown) throws ComJniException {
        super(in_refIUnknown,ISpEventSink.IID);
    }

    protected ISpEventSinkJCW(IUnknown in_refIUnknown, Guid in_refInGuid) throws ComJniException {
        super(in_refIUnknown, in_refInGuid);
    }


    protected ISpEventSinkJCW(int nVal, boolean doAddRef, boolean doDetach)
            throws ComJniException {
        super(nVal, ISpEventSink.IID, doDetach);
    }

    protected ISpEventSinkJCW(int nVal, Guid in_refInGuid, boolean doDetach)
            throws ComJniException {
        super(nVal, in_refInGuid, doDetach);
    }

    /**
     * The SPEVENT is sent by its buffer, or 0 when it is null, and ulCount goes by value. ulCount
     * is not compared with the buffer here. No copy-back step follows, so any change shows only
     * through the SPEVENT's own buffer.
     */
    public void addEvents(SPEVENT out_refEventArray, int ulCount) throws ComJniException {
        Variant[] paramArray = new Variant[2];
        paramArray[0] = Variant.createByRefWrapper( (out_refEventArray == null) ? 0 : out_refEventArray.getBuffer());
        paramArray[1] = new Variant(ulCount, (short) 19, false);
        vtblCall(12, paramArray, ISpEventSink.IID);

        for (int i = 0; i < paramArray.length; i++) {
            paramArray[i].release();
        } // for
    }

    /**
     * Passing new long[1] returns the value through getLong in element 0, while null or any other
     * length uses the array path.
     */
    public void getEventInterest(long[] in_refpullEventInterest) throws ComJniException {
        Variant[] paramArray = new Variant[1];
        paramArray[0] = (in_refpullEventInterest != null && in_refpullEventInterest.length == 1) ? new Variant(in_refpullEventInterest[0],(short) 21,true) : Variant.wrapCStyleArray(in_refpullEventInterest, (short) 21);
        vtblCall(16, paramArray, ISpEventSink.IID);

        if ((in_refpullEventInterest != null && in_refpullEventInterest.length == 1)) {
            in_refpullEventInterest[0] = paramArray[0].getLong();
        } else {
            paramArray[0].getCStyleArrayValues(in_refpullEventInterest);
        }
        for (int i = 0; i < paramArray.length; i++) {
            paramArray[i].release();
        } // for
    }

}
