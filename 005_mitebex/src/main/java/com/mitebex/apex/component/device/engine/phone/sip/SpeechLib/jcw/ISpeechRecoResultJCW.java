/*
 * Wraps a COM speech recognition result interface pointer so that Java code can call its methods
 * through fixed vtable byte offsets. Static factories turn a raw int pointer or an IUnknown into a
 * wrapper, and return null for a zero or null pointer. Every method follows the same steps: fill a
 * Variant array with the input arguments and then any out slot, call vtblCall with the method's
 * offset and this interface's IID, read the out slot, then release every Variant. Interfaces that
 * come back are wrapped in the sibling JCW classes for contexts, times, audio formats, phrase
 * info, alternates and memory streams.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioFormat;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechMemoryStream;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseAlternates;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseInfo;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoContext;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoResult;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoResultTimes;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * vtblCall is inherited from IDispatchJCW, and every method here passes ISpeechRecoResult.IID
 * along with its offset.
 */
public class ISpeechRecoResultJCW extends IDispatchJCW implements ISpeechRecoResult, IDispatch
{
    //*******************************************************************************************
    // Constructors
    //*******************************************************************************************

    protected ISpeechRecoResultJCW(int comPtr) throws ComJniException
    {
        // Constructors that take no Guid default to ISpeechRecoResult.IID, while the Guid
        // overloads wrap the same pointer under a caller-chosen interface id.
        super(comPtr,ISpeechRecoResult.IID);
    }

    protected ISpeechRecoResultJCW(int comPtr,Guid iid) throws ComJniException
    {
        super(comPtr,iid);
    }

    protected ISpeechRecoResultJCW(IUnknown comPtr) throws ComJniException
    {
        super(comPtr,ISpeechRecoResult.IID);
    }

    protected ISpeechRecoResultJCW(IUnknown comPtr,Guid iid) throws ComJniException
    {
        super(comPtr,iid);
    }

    protected ISpeechRecoResultJCW(int comPtr,boolean pointerIsBlind,boolean addRef) throws ComJniException
    {
        super(comPtr,ISpeechRecoResult.IID,addRef);
    }

    protected ISpeechRecoResultJCW(int comPtr,Guid iid,boolean addRef) throws ComJniException
    {
        super(comPtr,iid,addRef);
    }

    protected ISpeechRecoResultJCW(int comPtr,boolean addRef) throws ComJniException
    {
        // No IID is passed here, so the base class decides which interface id applies.
        super(comPtr,addRef);
    }

    //*******************************************************************************************
    // Static Constructors
    //*******************************************************************************************

    public static ISpeechRecoResult getISpeechRecoResultFromComPtr(int comPtr) throws ComJniException
    {
        // A zero pointer yields null rather than a wrapper, which is how the getters below return
        // null when COM hands back no object.
        return (comPtr==0) ? null : new ISpeechRecoResultJCW(comPtr);
    }

    public static ISpeechRecoResult getISpeechRecoResultFromUnknown(IUnknown comPtr) throws ComJniException
    {
        return (comPtr==null) ? null : new ISpeechRecoResultJCW(comPtr);
    }

    public static ISpeechRecoResult getISpeechRecoResultFromComPtr(int comPtr,boolean addRef) throws ComJniException
    {
        // The addRef flag goes on to the base constructor; the getters in this class pass false so
        // the wrapper takes over the reference returned through an out parameter.
        return (comPtr==0) ? null : new ISpeechRecoResultJCW(comPtr,addRef);
    }

    public static ISpeechRecoResult convertComPtrToISpeechRecoResult(int comPtr,boolean addRef) throws ComJniException
    {
        // Goes through the three-argument constructor, which uses ISpeechRecoResult.IID and
        // forwards addRef.
        return (comPtr==0) ? null : new ISpeechRecoResultJCW(comPtr,true,addRef);
    }

    //*******************************************************************************************
    // Vtable byte offsets of the interface methods
    //*******************************************************************************************

    static final int vtbl_base             = 28;
    /**
     * Offsets are in bytes with 4 bytes per slot, so base 28 skips the 7 IUnknown and IDispatch
     * slots; for example get_Times is 28 + 4 = 32, which is slot 8, and DiscardResultInfo is 28 +
     * 36 = 64, which is slot 16. The order must match the interface's vtable exactly, or a call
     * lands on the wrong method.
     */
    static final int get_RecoContext       = vtbl_base;
    static final int get_Times             = vtbl_base + 4;
    static final int putref_AudioFormat    = vtbl_base + 8;
    static final int get_AudioFormat       = vtbl_base + 12;
    static final int get_PhraseInfo        = vtbl_base + 16;
    /**
     * Alternates, Audio and SpeakAudio each use one offset for all of their Java overloads, which
     * differ only in the default values they fill in.
     */
    static final int Alternates            = vtbl_base + 20;
    static final int Audio                 = vtbl_base + 24;
    static final int SpeakAudio            = vtbl_base + 28;
    static final int SaveToMemory          = vtbl_base + 32;
    static final int DiscardResultInfo     = vtbl_base + 36;


    //*******************************************************************************************
    // Methods
    //*******************************************************************************************

    public ISpeechRecoContext getRecoContext() throws ComJniException
    {
        // A single out slot, created with the out flag true, receives the context pointer.
        Variant[] errVars=new Variant[1];
        ISpeechRecoContext tmp=null;
        errVars[0]=new Variant(tmp,true);
        vtblCall(get_RecoContext,errVars,ISpeechRecoResult.IID);
        // The pointer is detached from the out Variant and wrapped with addRef false, so the
        // wrapper takes the reference the call returned instead of adding another one; a zero
        // pointer gives null.
        ISpeechRecoContext retVal=ISpeechRecoContextJCW.getISpeechRecoContextFromComPtr(errVars[0].detachUnknownPtr(),
                                                                                                                   false);
        // Every Variant is released only after the result has been taken; if vtblCall throws, the
        // exception propagates before this loop runs.
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public ISpeechRecoResultTimes getTimes() throws ComJniException
    {
        Variant[] errVars=new Variant[1];
        ISpeechRecoResultTimes tmp=null;
        errVars[0]=new Variant(tmp,true);
        vtblCall(get_Times,errVars,ISpeechRecoResult.IID);
        // Same out-pointer steps as getRecoContext, with the result wrapped as a times object.
        ISpeechRecoResultTimes retVal=ISpeechRecoResultTimesJCW.getISpeechRecoResultTimesFromComPtr(errVars[0].detachUnknownPtr(),
                                                                                                                                   false);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public void setRefAudioFormat(ISpeechAudioFormat audioFormat) throws ComJniException
    {
        Variant[] errVars=new Variant[1];
        // The format is an input argument, so its Variant is built with the out flag false and the
        // call sends it to the putref slot, the COM by-reference property setter.
        errVars[0]=new Variant(audioFormat,false);
        vtblCall(putref_AudioFormat,errVars,ISpeechRecoResult.IID);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
    }

    public ISpeechAudioFormat getAudioFormat() throws ComJniException
    {
        Variant[] errVars=new Variant[1];
        ISpeechAudioFormat tmp=null;
        errVars[0]=new Variant(tmp,true);
        vtblCall(get_AudioFormat,errVars,ISpeechRecoResult.IID);
        // The detached pointer is wrapped with addRef false, giving null when the result has no
        // format.
        ISpeechAudioFormat retVal=ISpeechAudioFormatJCW.getISpeechAudioFormatFromComPtr(errVars[0].detachUnknownPtr(),
                                                                                                                    false);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public ISpeechPhraseInfo getPhraseInfo() throws ComJniException
    {
        Variant[] errVars=new Variant[1];
        ISpeechPhraseInfo tmp=null;
        errVars[0]=new Variant(tmp,true);
        vtblCall(get_PhraseInfo,errVars,ISpeechRecoResult.IID);
        // Phrase info follows the same detach-then-wrap steps, so a zero pointer comes back as
        // null.
        ISpeechPhraseInfo retVal=ISpeechPhraseInfoJCW.getISpeechPhraseInfoFromComPtr(errVars[0].detachUnknownPtr(),
                                                                                                                  false);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public ISpeechPhraseAlternates alternates(int requestCount) throws ComJniException
    {
        Variant[] errVars=new Variant[4];
        ISpeechPhraseAlternates tmp=null;
        // Type code 3 is the COM VT_I4 32-bit integer; the arguments go in signature order
        // requestCount, startElement, numberOfElements, and then the out pointer.
        errVars[0]=new Variant(requestCount,(short) 3,false);
        // With only requestCount given, startElement defaults to 0 and numberOfElements to -1, so
        // alternates(5) sends 5, 0, -1.
        errVars[1]=new Variant(0,(short) 3,false);
        errVars[2]=new Variant(-1,(short) 3,false);
        errVars[3]=new Variant(tmp,true);
        vtblCall(Alternates,errVars,ISpeechRecoResult.IID);
        // The alternates pointer is read from index 3, the last slot, because the out argument
        // follows the three inputs.
        ISpeechPhraseAlternates retVal=ISpeechPhraseAlternatesJCW.getISpeechPhraseAlternatesFromComPtr(errVars[3].detachUnknownPtr(),
                                                                                                                    false);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public ISpeechPhraseAlternates alternates(int requestCount,int startElement) throws ComJniException
    {
        Variant[] errVars=new Variant[4];
        ISpeechPhraseAlternates tmp=null;
        errVars[0]=new Variant(requestCount,(short) 3,false);
        errVars[1]=new Variant(startElement,(short) 3,false);
        // numberOfElements still defaults to -1, as in the one-argument form.
        errVars[2]=new Variant(-1,(short) 3,false);
        errVars[3]=new Variant(tmp,true);
        vtblCall(Alternates,errVars,ISpeechRecoResult.IID);
        ISpeechPhraseAlternates retVal=ISpeechPhraseAlternatesJCW.getISpeechPhraseAlternatesFromComPtr(errVars[3].detachUnknownPtr(),
                                                                                                                    false);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public ISpeechPhraseAlternates alternates(int requestCount,int startElement,int numberOfElements) throws ComJniException
    {
        Variant[] errVars=new Variant[4];
        ISpeechPhraseAlternates tmp=null;
        errVars[0]=new Variant(requestCount,(short) 3,false);
        errVars[1]=new Variant(startElement,(short) 3,false);
        // All three inputs come from the caller here, so no defaults are filled in.
        errVars[2]=new Variant(numberOfElements,(short) 3,false);
        errVars[3]=new Variant(tmp,true);
        vtblCall(Alternates,errVars,ISpeechRecoResult.IID);
        ISpeechPhraseAlternates retVal=ISpeechPhraseAlternatesJCW.getISpeechPhraseAlternatesFromComPtr(errVars[3].detachUnknownPtr(),
                                                                                                                    false);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public ISpeechMemoryStream audio() throws ComJniException
    {
        Variant[] errVars=new Variant[3];
        ISpeechMemoryStream tmp=null;
        // audio() sends startElement 0 and numberOfElements -1 ahead of the out stream slot at
        // index 2.
        errVars[0]=new Variant(0,(short) 3,false);
        errVars[1]=new Variant(-1,(short) 3,false);
        errVars[2]=new Variant(tmp,true);
        vtblCall(Audio,errVars,ISpeechRecoResult.IID);
        // The stream is wrapped with addRef false and is null if the call returned no stream.
        ISpeechMemoryStream retVal=ISpeechMemoryStreamJCW.getISpeechMemoryStreamFromComPtr(errVars[2].detachUnknownPtr(),
                                                                                                                        false);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public ISpeechMemoryStream audio(int startElement) throws ComJniException
    {
        Variant[] errVars=new Variant[3];
        ISpeechMemoryStream tmp=null;
        // Only numberOfElements is defaulted to -1 in this overload.
        errVars[0]=new Variant(startElement,(short) 3,false);
        errVars[1]=new Variant(-1,(short) 3,false);
        errVars[2]=new Variant(tmp,true);
        vtblCall(Audio,errVars,ISpeechRecoResult.IID);
        ISpeechMemoryStream retVal=ISpeechMemoryStreamJCW.getISpeechMemoryStreamFromComPtr(errVars[2].detachUnknownPtr(),
                                                                                                                        false);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public ISpeechMemoryStream audio(int startElement,int numberOfElements) throws ComJniException
    {
        Variant[] errVars=new Variant[3];
        ISpeechMemoryStream tmp=null;
        errVars[0]=new Variant(startElement,(short) 3,false);
        errVars[1]=new Variant(numberOfElements,(short) 3,false);
        errVars[2]=new Variant(tmp,true);
        vtblCall(Audio,errVars,ISpeechRecoResult.IID);
        ISpeechMemoryStream retVal=ISpeechMemoryStreamJCW.getISpeechMemoryStreamFromComPtr(errVars[2].detachUnknownPtr(),
                                                                                                                        false);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public int speakAudio() throws ComJniException
    {
        Variant[] errVars=new Variant[4];
        // Three inputs, startElement 0, numberOfElements -1 and flag 0, come before an out integer
        // at index 3 that is created with the out flag true.
        errVars[0]=new Variant(0,(short) 3,false);
        errVars[1]=new Variant(-1,(short) 3,false);
        errVars[2]=new Variant(0,(short) 3,false);
        errVars[3]=new Variant(0,(short) 3,true);
        vtblCall(SpeakAudio,errVars,ISpeechRecoResult.IID);
        // The integer has to be read before the release loop frees the Variants.
        int retVal=errVars[3].getInt();
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public int speakAudio(int startElement) throws ComJniException
    {
        Variant[] errVars=new Variant[4];
        errVars[0]=new Variant(startElement,(short) 3,false);
        errVars[1]=new Variant(-1,(short) 3,false);
        errVars[2]=new Variant(0,(short) 3,false);
        errVars[3]=new Variant(0,(short) 3,true);
        vtblCall(SpeakAudio,errVars,ISpeechRecoResult.IID);
        int retVal=errVars[3].getInt();
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public int speakAudio(int startElement,int numberOfElements) throws ComJniException
    {
        Variant[] errVars=new Variant[4];
        errVars[0]=new Variant(startElement,(short) 3,false);
        errVars[1]=new Variant(numberOfElements,(short) 3,false);
        // The flag still defaults to 0 when only the range is given.
        errVars[2]=new Variant(0,(short) 3,false);
        errVars[3]=new Variant(0,(short) 3,true);
        vtblCall(SpeakAudio,errVars,ISpeechRecoResult.IID);
        int retVal=errVars[3].getInt();
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public int speakAudio(int startElement,int numberOfElements,int flag) throws ComJniException
    {
        Variant[] errVars=new Variant[4];
        errVars[0]=new Variant(startElement,(short) 3,false);
        errVars[1]=new Variant(numberOfElements,(short) 3,false);
        // Every argument is explicit, and the flag is passed on unchanged as a VT_I4.
        errVars[2]=new Variant(flag,(short) 3,false);
        errVars[3]=new Variant(0,(short) 3,true);
        vtblCall(SpeakAudio,errVars,ISpeechRecoResult.IID);
        int retVal=errVars[3].getInt();
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public Variant saveToMemory() throws ComJniException
    {
        Variant[] errVars=new Variant[1];
        // An empty Variant serves as the out target; the call fills it and getVariant returns what
        // it holds.
        Variant tmp=new Variant();
        errVars[0]=new Variant(tmp,true);
        vtblCall(SaveToMemory,errVars,ISpeechRecoResult.IID);
        // The result is read before the release loop runs over errVars[0].
        Variant retVal=errVars[0].getVariant();
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
        return retVal;
    }

    public void discardResultInfo(int flag) throws ComJniException
    {
        Variant[] errVars=new Variant[1];
        // The flag goes in as a VT_I4 input; there is no out slot, and nothing is returned.
        errVars[0]=new Variant(flag,(short) 3,false);
        vtblCall(DiscardResultInfo,errVars,ISpeechRecoResult.IID);
        for(int i=0; i<errVars.length; i++)
        {
        	errVars[i].release();
        }
    }
}
