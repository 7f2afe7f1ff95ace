/*
 * Wraps a native COM event-source pointer and adds three calls made with ISpEventSource.IID to the
 * methods it inherits from ISpNotifySourceJCW. These calls set two long values, fetch events into
 * an SPEVENT buffer, and fill an SPEVENTSOURCEINFO. Each call builds a Variant array, invokes
 * vtblCall, copies any by-reference count back and then releases the Variants. Static factories
 * match the other wrappers and return null for a zero pointer or a null IUnknown.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpEventSource;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPEVENT;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPEVENTSOURCEINFO;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Because this class extends ISpNotifySourceJCW, its constructors chain through that class rather
 * than directly to IUnknownJCW.
 */
public class ISpEventSourceJCW extends ISpNotifySourceJCW implements ISpEventSource {

    /**
     * Returns null for zero and otherwise forwards doAddRef, while the one-argument form below
     * uses ISpEventSource.IID.
     */
    static public ISpEventSource getISpEventSourceFromComPtr(int nVal, boolean doAddRef)
            throws ComJniException {
        return (nVal == 0 ? null : (ISpEventSource) new ISpEventSourceJCW(nVal, doAddRef));
    }

    static public ISpEventSource getISpEventSourceFromComPtr(int nVal) throws ComJniException {
        return (nVal == 0 ? null : (ISpEventSource) new ISpEventSourceJCW(nVal));
    }

    static public ISpEventSource getISpEventSourceFromUnknown(IUnknown in_refIUnknown)
            throws ComJniException {
        return (in_refIUnknown == null ? null : (ISpEventSource) new ISpEventSourceJCW(in_refIUnknown));
    }

    /**
     * Always requests an add-ref and forwards doDetach.
     */
    static public ISpEventSource convertComPtrToISpEventSource(int nVal, boolean doDetach)
            throws ComJniException {
        return (nVal == 0 ? null : (ISpEventSource) new ISpEventSourceJCW(nVal, true, doDetach));
    }

    protected ISpEventSourceJCW(int nVal, boolean doAddRef) throws ComJniException {
        super(nVal, doAddRef);
    }

    protected ISpEventSourceJCW(int nVal) throws ComJniException {
        super(nVal,ISpEventSource.IID);
    }

    protected ISpEventSourceJCW(int nVal, Guid in_refInGuid) throws ComJniException {
        super(nVal, in_refInGuid);
    }

    protected ISpEventSourceJCW(IUnknown in_refIUnknown) throws ComJniException {
        super(in_refIUnknown,ISpEventSource.IID);
    }

    protected ISpEventSourceJCW(IUnknown in_refIUnknown, Guid in_refInGuid) throws ComJniException {
        super(in_refIUnknown, in_refInGuid);
    }


    protected ISpEventSourceJCW(int nVal, boolean doAddRef, boolean doDetach)
            throws ComJniException {
        super(nVal, ISpEventSource.IID, doDetach);
    }

    protected ISpEventSourceJCW(int nVal, Guid in_refInGuid, boolean doDetach)
            throws ComJniException {
        super(nVal, in_refInGuid, doDetach);
    }

    /**
     * Both values are packed by value with false and nothing is read back, so the only
     * Java-visible outcome is a ComJniException if the call fails.
     */
    public void setInterest(long ullEventInterest, long ullQueuedinterest) throws ComJniException {
        Variant[] paramArray = new Variant[2];
        paramArray[0] = new Variant(ullEventInterest, (short) 21, false);
        paramArray[1] = new Variant(ullQueuedinterest, (short) 21, false);
        vtblCall(40, paramArray, ISpEventSource.IID);

        for (int i = 0; i < paramArray.length; i++) {
            paramArray[i].release();
        } // for
    }

    /**
     * For example, getEvents(10, buf, new int[1]) sends 10 by value and the event buffer by
     * reference, then copies the returned count into element 0 through getInt. ulCount is not
     * compared with the buffer's size here.
     */
    public void getEvents(int ulCount, SPEVENT out_refEventArray,
                          int[] out_refpulFetched) throws ComJniException {
        Variant[] paramArray = new Variant[3];
        paramArray[0] = new Variant(ulCount, (short) 19, false);
        paramArray[1] = Variant.createByRefWrapper( (out_refEventArray == null) ? 0 : out_refEventArray.getBuffer());
        paramArray[2] = (out_refpulFetched != null && out_refpulFetched.length == 1) ? new Variant(out_refpulFetched[0],(short) 19,true) : Variant.wrapCStyleArray(out_refpulFetched, (short) 19);
        vtblCall(44, paramArray, ISpEventSource.IID);

        if ((out_refpulFetched != null && out_refpulFetched.length == 1)) {
            out_refpulFetched[0] = paramArray[2].getInt();
        } else {
            paramArray[2].getCStyleArrayValues(out_refpulFetched);
        }
        for (int i = 0; i < paramArray.length; i++) {
            paramArray[i].release();
        } // for
    }

    /**
     * Only the buffer, or 0 for null, is passed, and no copy-back follows, so the result is read
     * from out_refInfo's own buffer.
     */
    public void getInfo(SPEVENTSOURCEINFO out_refInfo) throws ComJniException {
        Variant[] paramArray = new Variant[1];
        paramArray[0] = Variant.createByRefWrapper( (out_refInfo == null) ? 0 : out_refInfo.getBuffer());
        vtblCall(48, paramArray, ISpEventSource.IID);

        for (int i = 0; i < paramArray.length; i++) {
            paramArray[i].release();
        } // for
    }

}
