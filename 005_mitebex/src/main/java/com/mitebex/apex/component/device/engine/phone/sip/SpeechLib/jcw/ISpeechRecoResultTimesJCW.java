/*
 * Wraps a COM interface pointer for the timing data of a speech recognition result and calls its
 * four property getters through fixed vtable byte offsets. The factories return null for a zero or
 * null pointer, so getTimes on the result wrapper yields null when COM returns no times object.
 * Each getter fills one out Variant, calls vtblCall with this interface's IID, reads the value and
 * then releases the Variant. Stream time, length and offset come back as Variant, and the tick
 * count comes back as an int.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoResultTimes;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechRecoResultTimesJCW extends IDispatchJCW implements ISpeechRecoResultTimes, IDispatch
{
    //*******************************************************************************************
    // Constructors
    //*******************************************************************************************

    protected ISpeechRecoResultTimesJCW(int comPtr) throws ComJniException
    {
        // Overloads without a Guid default to ISpeechRecoResultTimes.IID, while those with one use
        // the caller's interface id.
        super(comPtr,ISpeechRecoResultTimes.IID);
    }

    protected ISpeechRecoResultTimesJCW(int comPtr,Guid iid) throws ComJniException
    {
        super(comPtr,iid);
    }

    protected ISpeechRecoResultTimesJCW(IUnknown comPtr) throws ComJniException
    {
        super(comPtr,ISpeechRecoResultTimes.IID);
    }

    protected ISpeechRecoResultTimesJCW(IUnknown comPtr,Guid iid) throws ComJniException
    {
        super(comPtr,iid);
    }

    protected ISpeechRecoResultTimesJCW(int comPtr,boolean pointerIsBlind,boolean addRef) throws ComJniException
    {
        super(comPtr,ISpeechRecoResultTimes.IID,addRef);
    }

    protected ISpeechRecoResultTimesJCW(int comPtr,Guid iid,boolean addRef) throws ComJniException
    {
        super(comPtr,iid,addRef);
    }

    protected ISpeechRecoResultTimesJCW(int comPtr,boolean addRef) throws ComJniException
    {
        super(comPtr,addRef);
    }

    //*******************************************************************************************
    // Static Constructors
    //*******************************************************************************************

    public static ISpeechRecoResultTimes getISpeechRecoResultTimesFromComPtr(int comPtr) throws ComJniException
    {
        // A zero pointer gives null instead of a wrapper.
        return (comPtr==0) ? null : new ISpeechRecoResultTimesJCW(comPtr);
    }

    public static ISpeechRecoResultTimes getISpeechRecoResultTimesFromUnknown(IUnknown comPtr) throws ComJniException
    {
        return (comPtr==null) ? null : new ISpeechRecoResultTimesJCW(comPtr);
    }

    public static ISpeechRecoResultTimes getISpeechRecoResultTimesFromComPtr(int comPtr,boolean addRef) throws ComJniException
    {
        // addRef is forwarded, so a caller that already owns a reference can pass false to hand it
        // to the wrapper.
        return (comPtr==0) ? null : new ISpeechRecoResultTimesJCW(comPtr,addRef);
    }

    public static ISpeechRecoResultTimes convertComPtrToISpeechRecoResultTimes(int comPtr,boolean addRef) throws ComJniException
    {
        // Routes through the three-argument constructor, which keeps the default IID and forwards
        // addRef.
        return (comPtr==0) ? null : new ISpeechRecoResultTimesJCW(comPtr,true,addRef);
    }

    //*******************************************************************************************
    // Vtable byte offsets of the interface methods
    //*******************************************************************************************

    static final int vtbl_base             = 28;
    /**
     * With 4-byte slots following the 7 IUnknown and IDispatch slots at base 28, get_Length is 32
     * (slot 8) and get_OffsetFromStart is 40 (slot 10); reordering these constants would call the
     * wrong method.
     */
    static final int get_StreamTime           = vtbl_base;
    static final int get_Length               = vtbl_base + 4;
    static final int get_TickCount            = vtbl_base + 8;
    static final int get_OffsetFromStart      = vtbl_base + 12;


    //*******************************************************************************************
    // Methods
    //*******************************************************************************************

    public Variant getStreamTime() throws ComJniException
    {
        Variant[] errVars=new Variant[1];
        // An empty Variant is the out target, and the stream time arrives as a Variant rather than
        // a Java number, so callers unpack the value themselves.
        Variant tmp=new Variant();
        errVars[0]=new Variant(tmp,true);
        vtblCall(get_StreamTime,errVars,ISpeechRecoResultTimes.IID);

        // The value is read before the release loop frees the out slot; an exception from vtblCall
        // propagates before that loop.
        Variant retVal=errVars[0].getVariant();
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public Variant getLength() throws ComJniException
    {
        Variant[] errVars=new Variant[1];
        Variant tmp=new Variant();
        errVars[0]=new Variant(tmp,true);
        vtblCall(get_Length,errVars,ISpeechRecoResultTimes.IID);

        Variant retVal=errVars[0].getVariant();
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public int getTickCount() throws ComJniException
    {
        Variant[] errVars=new Variant[1];
        // Unlike the other getters, the tick count uses a VT_I4 (type 3) out slot and is read with
        // getInt.
        errVars[0]=new Variant(0,(short) 3,true);
        vtblCall(get_TickCount,errVars,ISpeechRecoResultTimes.IID);

        int retVal=errVars[0].getInt();
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public Variant getOffsetFromStart() throws ComJniException
    {
        Variant[] errVars=new Variant[1];
        Variant tmp=new Variant();
        errVars[0]=new Variant(tmp,true);
        // The offset from start is fetched in the same way as the stream time and length, and it
        // is also returned as a Variant.
        vtblCall(get_OffsetFromStart,errVars,ISpeechRecoResultTimes.IID);

        Variant retVal=errVars[0].getVariant();
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }
}
