package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpObjectToken;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpStreamFormat;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpVoice;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPVOICESTATUS;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib._RemotableHandle;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IStream;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.NativeStringsW;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Implements ISpVoice (text-to-speech output) by calling the native COM interface through its vtable.
 */
public class ISpVoiceJCW extends ISpEventSourceJCW implements ISpVoice
{
    
    /**
     * Wraps a raw COM interface pointer as an ISpVoice.
     * If the passed in com_ptr is NULL, this will return null.
     * 
     * @param com_ptr The raw COM interface pointer.
     * @param addAssoc Passed on to the base wrapper.
     * @returns An instance of ISpVoiceJCW or null (if the passed in
     *          com_ptr is NULL).
     * @throws ComJniException If the wrapper cannot be created.
     */
    public static ISpVoice getISpVoiceFromComPtr(int com_ptr,
            boolean addAssoc) throws ComJniException {
        // A zero pointer gives null and builds no wrapper, so callers must check the result for
        // null.
        if( 0 == com_ptr ) return null;
        return new ISpVoiceJCW(com_ptr, addAssoc);
    }
    
    /**
     * Wraps a raw COM interface pointer as an ISpVoice, using the IID
     * of this interface.
     * If the passed in com_ptr is NULL, this will return null.
     * 
     * @param com_ptr The raw COM interface pointer.
     * @returns An instance of ISpVoiceJCW or null (if the passed in
     *          com_ptr is NULL).
     * @throws ComJniException If the wrapper cannot be created.
     */
    public static ISpVoice getISpVoiceFromComPtr(int com_ptr)
            throws ComJniException {
        // Same null rule. This form passes ISpVoice.IID to the base wrapper instead of addAssoc.
        if( 0 == com_ptr ) return null;
        return new ISpVoiceJCW(com_ptr);
    }
    
    /**
     * Creates an instance of ISpVoice from an IUnknown, using the IID
     * of this interface. If the IUnknown wrapper is null, this will return null.
     *
     * @param unknown An IUnknown wrapper.
     *
     * @returns An ISpVoice.
     *
     * @throws ComJniException If the wrapper cannot be created.
     */
    public static ISpVoice getISpVoiceFromUnknown(IUnknown unknown)
            throws ComJniException {
        // A null wrapper gives null without any call into the base wrapper.
        if( null == unknown ) return null;
        return new ISpVoiceJCW(unknown);
    }
    
    /**
     * Wraps a raw COM interface pointer as an ISpVoice, using the IID
     * of this interface. If the passed in com_ptr is NULL, this will return null.
     * 
     * @param com_ptr The raw COM interface pointer.
     * @param isNull Passed on to the base wrapper.
     * @returns An instance of ISpVoiceJCW or null (if the passed in
     *          com_ptr is NULL).
     */
    public static ISpVoice convertComPtrToISpVoice(int com_ptr,
            boolean isNull) throws ComJniException {
        if( 0 == com_ptr ) return null;
        // The true goes into the constructor's unused isNull slot. The caller's isNull arrives as
        // addAssoc and is the only flag that reaches the base wrapper.
        return new ISpVoiceJCW(com_ptr, true, isNull);
    }
    
    /**
     * Wraps the raw interface pointer.
     */
    protected ISpVoiceJCW(int rawInterfacePtr, boolean addAssoc) throws ComJniException {
        super(rawInterfacePtr, addAssoc);
    }
    
    /**
     * Wraps the raw interface pointer as ISpVoice.
     */
    protected ISpVoiceJCW(int rawInterfacePtr) throws ComJniException {
        super(rawInterfacePtr, ISpVoice.IID);
    }
    
    /**
     * Wraps the raw interface pointer as the interface with the given IID.
     */
    protected ISpVoiceJCW(int rawInterfacePtr, Guid iid) throws ComJniException {
        super(rawInterfacePtr, iid);
    }
    
    /**
     * Wraps the given IUnknown as ISpVoice.
     */
    protected ISpVoiceJCW(IUnknown com_obj) throws ComJniException {
        super(com_obj, ISpVoice.IID);
    }
    
    /**
     * Wraps the given IUnknown as the interface with the given IID.
     */
    protected ISpVoiceJCW(IUnknown com_obj, Guid iid) throws ComJniException {
        super(com_obj, iid);
    }
    
    /**
     * Wraps the raw interface pointer as ISpVoice; only the last flag
     * is passed on.
     */
    protected ISpVoiceJCW(int rawInterfacePtr,
            boolean isNull, boolean addAssoc) throws ComJniException {
        // isNull is never read. The IID is always ISpVoice.IID.
        super(rawInterfacePtr, ISpVoice.IID, addAssoc);
    }
    
    /**
     * Wraps the raw interface pointer as the interface with the given IID.
     */
    protected ISpVoiceJCW(int rawInterfacePtr, Guid iid,
            boolean isNull) throws ComJniException {
        super(rawInterfacePtr, iid, isNull);
    }
    
    /**
     * Sets the voice output.
     * 
     * @param in_param_pUnkOutput The output object.
     * @param in_param_fAllowFormatChanges Whether format changes are allowed.
     * @throws ComJniException
     */
    public void setOutput(IUnknown in_param_pUnkOutput,
            int in_param_fAllowFormatChanges)
            throws ComJniException {
        // Offset 52 is this interface's first slot after the ISpEventSource methods it extends.
        // Each later method here sits 4 further on, so the order of these methods must follow the
        // native layout. fAllowFormatChanges is passed as an int, not a Java boolean.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_pUnkOutput, false),
            new Variant(in_param_fAllowFormatChanges, (short) 3, false)
        };
        
        /* Make the COM method call */
        vtblCall(52, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            // In every method of this class, each Variant is released only after the call and any
            // copy-back. Moving the release earlier would lose the outputs.
            COM_parameters[i].release();
        }
    }
    
    /**
     * Retrieves the audio output token for this voice.
     * 
     * @param out_param_ppObjectToken Receives the output token.
     * @throws ComJniException
     */
    public void getOutputObjectToken(ISpObjectToken[] out_param_ppObjectToken)
            throws ComJniException {
        // A one-element array is sent as a single by-reference Variant, and its result is detached
        // and wrapped with addAssoc false. Null or any other length goes through wrapCStyleArray,
        // and an empty or null array gets nothing back.
        Variant[] COM_parameters = new Variant[] {
            null != out_param_ppObjectToken && 1 == out_param_ppObjectToken.length?
                new Variant(out_param_ppObjectToken[0], true) :
                Variant.wrapCStyleArray((IUnknown[]) out_param_ppObjectToken)
        };
        
        /* Make the COM method call */
        vtblCall(56, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_ppObjectToken && 1 == out_param_ppObjectToken.length )
            out_param_ppObjectToken[0] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr(
                    COM_parameters[0].detachUnknownPtr(), false);
        else if( null != out_param_ppObjectToken && 1 < out_param_ppObjectToken.length ) {
            // For more than one element, one pointer is read back per slot of the caller's array.
            int[] outputPtrs = COM_parameters[0].getCStyleUnknownArrayValues(
                out_param_ppObjectToken.length);
            for( int i = 0; i < outputPtrs.length; i++ ) {
                out_param_ppObjectToken[i] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr(outputPtrs[i],false);
            }
        }
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Retrieves the voice output stream.
     * 
     * @param out_param_ppStream Receives the output stream.
     * @throws ComJniException
     */
    public void getOutputStream(ISpStreamFormat[] out_param_ppStream)
            throws ComJniException {
        // The results are wrapped by ISpStreamFormatJCW.getISpStreamFormatFromComPtr with addAssoc
        // false. A zero pointer from the native side therefore puts null in the array rather than
        // a wrapper.
        Variant[] COM_parameters = new Variant[] {
            null != out_param_ppStream && 1 == out_param_ppStream.length?
                new Variant(out_param_ppStream[0], true) :
                Variant.wrapCStyleArray((IUnknown[]) out_param_ppStream)
        };
        
        /* Make the COM method call */
        vtblCall(60, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_ppStream && 1 == out_param_ppStream.length )
            out_param_ppStream[0] = ISpStreamFormatJCW.getISpStreamFormatFromComPtr(
                    COM_parameters[0].detachUnknownPtr(), false);
        else if( null != out_param_ppStream && 1 < out_param_ppStream.length ) {
            // Each slot is filled from its own pointer, so a zero in any position leaves null in
            // that slot.
            int[] outputPtrs = COM_parameters[0].getCStyleUnknownArrayValues(
                out_param_ppStream.length);
            for( int i = 0; i < outputPtrs.length; i++ ) {
                out_param_ppStream[i] = ISpStreamFormatJCW.getISpStreamFormatFromComPtr(outputPtrs[i],false);
            }
        }
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Pauses the voice.
     * 
     * @throws ComJniException
     */
    public void pause()
            throws ComJniException {
        // Pause at 64 and resume at 68 are neighbouring slots. Their offsets must stay 4 apart to
        // match the native layout.
        Variant[] COM_parameters = new Variant[] {
        };
        
        /* Make the COM method call */
        vtblCall(64, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Resumes a paused voice.
     * 
     * @throws ComJniException
     */
    public void resume()
            throws ComJniException {
        Variant[] COM_parameters = new Variant[] {
        };
        
        /* Make the COM method call */
        vtblCall(68, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Sets the voice to use for generating data.
     * 
     * @param in_param_pToken The voice token.
     * @throws ComJniException
     */
    public void setVoice(ISpObjectToken in_param_pToken)
            throws ComJniException {
        // The token is passed by value. Nothing is copied back.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_pToken, false)
        };
        
        /* Make the COM method call */
        vtblCall(72, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Gets the voice that is being used for generating data.
     * 
     * @param out_param_ppToken Receives the voice token.
     * @throws ComJniException
     */
    public void getVoice(ISpObjectToken[] out_param_ppToken)
            throws ComJniException {
        // Same single-versus-array rule as getOutputObjectToken. The results are wrapped as
        // ISpObjectToken with addAssoc false.
        Variant[] COM_parameters = new Variant[] {
            null != out_param_ppToken && 1 == out_param_ppToken.length?
                new Variant(out_param_ppToken[0], true) :
                Variant.wrapCStyleArray((IUnknown[]) out_param_ppToken)
        };
        
        /* Make the COM method call */
        vtblCall(76, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_ppToken && 1 == out_param_ppToken.length )
            out_param_ppToken[0] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr(
                    COM_parameters[0].detachUnknownPtr(), false);
        else if( null != out_param_ppToken && 1 < out_param_ppToken.length ) {
            int[] outputPtrs = COM_parameters[0].getCStyleUnknownArrayValues(
                out_param_ppToken.length);
            for( int i = 0; i < outputPtrs.length; i++ ) {
                out_param_ppToken[i] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr(outputPtrs[i],false);
            }
        }
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Speaks the given text.
     * 
     * @param in_param_pwcs The text to speak.
     * @param in_param_dwFlags The speak flags.
     * @param out_param_pulStreamNumber Receives the stream number.
     * @throws ComJniException
     */
    public void speak(String in_param_pwcs,
            int in_param_dwFlags,
            int[] out_param_pulStreamNumber)
            throws ComJniException {
        // The stream number is at index 2, after the text and flags. A one-element array is read
        // with getInt, and any other array is filled element by element.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_pwcs, (short) 31, false),
            new Variant(in_param_dwFlags, (short) 19, false),
            null != out_param_pulStreamNumber && 1 == out_param_pulStreamNumber.length?
                new Variant(out_param_pulStreamNumber[0],(short) 19,true) :
                Variant.wrapCStyleArray(out_param_pulStreamNumber,(short) 19)
        };
        
        /* Make the COM method call */
        vtblCall(80, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_pulStreamNumber && 1 == out_param_pulStreamNumber.length )
            out_param_pulStreamNumber[0] = COM_parameters[2].getInt();
        else
            COM_parameters[2].getCStyleArrayValues(out_param_pulStreamNumber);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Speaks the given input stream.
     * 
     * @param in_param_pStream The stream to speak.
     * @param in_param_dwFlags The speak flags.
     * @param out_param_pulStreamNumber Receives the stream number.
     * @throws ComJniException
     */
    public void speakStream(IStream in_param_pStream,
            int in_param_dwFlags,
            int[] out_param_pulStreamNumber)
            throws ComJniException {
        // The parameter layout matches speak, with the stream at index 0 instead of text. The
        // stream number is still read from index 2.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_pStream, false),
            new Variant(in_param_dwFlags, (short) 19, false),
            null != out_param_pulStreamNumber && 1 == out_param_pulStreamNumber.length?
                new Variant(out_param_pulStreamNumber[0],(short) 19,true) :
                Variant.wrapCStyleArray(out_param_pulStreamNumber,(short) 19)
        };
        
        /* Make the COM method call */
        vtblCall(84, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_pulStreamNumber && 1 == out_param_pulStreamNumber.length )
            out_param_pulStreamNumber[0] = COM_parameters[2].getInt();
        else
            COM_parameters[2].getCStyleArrayValues(out_param_pulStreamNumber);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Retrieves the current status of the voice.
     * 
     * @param out_param_pStatus Receives the status; may be null.
     * @param out_param_ppszLastBookmark Receives the last bookmark.
     * @throws ComJniException
     */
    public void getStatus(SPVOICESTATUS out_param_pStatus,
            NativeStringsW out_param_ppszLastBookmark)
            throws ComJniException {
        // Nothing is copied back here. Results reach the caller only through the status buffer and
        // the NativeStringsW object passed in. A null status sends 0 in place of the buffer
        // pointer.
        Variant[] COM_parameters = new Variant[] {
            null != out_param_pStatus ?
                Variant.createByRefWrapper(out_param_pStatus.getBuffer()) :
                Variant.createByRefWrapper(0),
            new Variant(out_param_ppszLastBookmark)
        };
        
        /* Make the COM method call */
        vtblCall(88, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Skips over the given number of items of the given type.
     * 
     * @param in_param_pItemType The item type.
     * @param in_param_lNumItems The number of items.
     * @param out_param_pulNumSkipped Receives the number of items skipped.
     * @throws ComJniException
     */
    public void skip(String in_param_pItemType,
            int in_param_lNumItems,
            int[] out_param_pulNumSkipped)
            throws ComJniException {
        // The item type is passed as a String, the same way speak passes its text. The skipped
        // count comes back from index 2.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_pItemType, (short) 31, false),
            new Variant(in_param_lNumItems, (short) 3, false),
            null != out_param_pulNumSkipped && 1 == out_param_pulNumSkipped.length?
                new Variant(out_param_pulNumSkipped[0],(short) 19,true) :
                Variant.wrapCStyleArray(out_param_pulNumSkipped,(short) 19)
        };
        
        /* Make the COM method call */
        vtblCall(92, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_pulNumSkipped && 1 == out_param_pulNumSkipped.length )
            out_param_pulNumSkipped[0] = COM_parameters[2].getInt();
        else
            COM_parameters[2].getCStyleArrayValues(out_param_pulNumSkipped);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Sets the priority of the voice.
     * 
     * @param in_param_ePriority The priority.
     * @throws ComJniException
     */
    public void setPriority(int in_param_ePriority)
            throws ComJniException {
        // The priority is passed as a plain int. Nothing checks it on the Java side.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_ePriority, (short) 3, false)
        };
        
        /* Make the COM method call */
        vtblCall(96, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Retrieves the priority of the voice.
     * 
     * @param out_param_pePriority Receives the priority.
     * @throws ComJniException
     */
    public void getPriority(int[] out_param_pePriority)
            throws ComJniException {
        // A one-element array is read with toInt. Other arrays are filled element by element.
        Variant[] COM_parameters = new Variant[] {
            null != out_param_pePriority && 1 == out_param_pePriority.length?
                new Variant(out_param_pePriority[0],(short) 3,true) :
                Variant.wrapCStyleArray(out_param_pePriority,(short) 3)
        };
        
        /* Make the COM method call */
        vtblCall(100, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_pePriority && 1 == out_param_pePriority.length )
            out_param_pePriority[0] = COM_parameters[0].toInt();
        else
            COM_parameters[0].getCStyleArrayValues(out_param_pePriority);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Sets the alert boundary for asynchronous speak calls.
     * 
     * @param out_param_eBoundary The alert boundary.
     * @throws ComJniException
     */
    public void setAlertBoundary(int out_param_eBoundary)
            throws ComJniException {
        // Despite its name, the boundary is an input passed by value. Nothing is read back.
        Variant[] COM_parameters = new Variant[] {
            new Variant(out_param_eBoundary, (short) 3, false)
        };
        
        /* Make the COM method call */
        vtblCall(104, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Retrieves the current alert boundary.
     * 
     * @param out_param_peBoundary Receives the alert boundary.
     * @throws ComJniException
     */
    public void getAlertBoundary(int[] out_param_peBoundary)
            throws ComJniException {
        Variant[] COM_parameters = new Variant[] {
            null != out_param_peBoundary && 1 == out_param_peBoundary.length?
                new Variant(out_param_peBoundary[0],(short) 3,true) :
                Variant.wrapCStyleArray(out_param_peBoundary,(short) 3)
        };
        
        /* Make the COM method call */
        vtblCall(108, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_peBoundary && 1 == out_param_peBoundary.length )
            out_param_peBoundary[0] = COM_parameters[0].toInt();
        else
            COM_parameters[0].getCStyleArrayValues(out_param_peBoundary);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Sets the speaking rate adjustment of the voice.
     * 
     * @param in_param_RateAdjust The rate adjustment.
     * @throws ComJniException
     */
    public void setRate(int in_param_RateAdjust)
            throws ComJniException {
        // The rate is passed as given, with no range check or clamp on the Java side.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_RateAdjust, (short) 3, false)
        };
        
        /* Make the COM method call */
        vtblCall(112, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Retrieves the speaking rate adjustment of the voice.
     * 
     * @param out_param_pRateAdjust Receives the rate adjustment.
     * @throws ComJniException
     */
    public void getRate(int[] out_param_pRateAdjust)
            throws ComJniException {
        // A one-element array is read with getInt. Other arrays are filled element by element.
        Variant[] COM_parameters = new Variant[] {
            null != out_param_pRateAdjust && 1 == out_param_pRateAdjust.length?
                new Variant(out_param_pRateAdjust[0],(short) 3,true) :
                Variant.wrapCStyleArray(out_param_pRateAdjust,(short) 3)
        };
        
        /* Make the COM method call */
        vtblCall(116, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_pRateAdjust && 1 == out_param_pRateAdjust.length )
            out_param_pRateAdjust[0] = COM_parameters[0].getInt();
        else
            COM_parameters[0].getCStyleArrayValues(out_param_pRateAdjust);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Sets the volume of the voice.
     * 
     * @param in_param_usVolume The volume.
     * @throws ComJniException
     */
    public void setVolume(short in_param_usVolume)
            throws ComJniException {
        // The volume travels as a 16-bit short. Values above Short.MAX_VALUE have to be passed in
        // their negative two's-complement form.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_usVolume,(short) 18,false)
        };
        
        /* Make the COM method call */
        vtblCall(120, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Gets the volume of the voice.
     * 
     * @param out_param_pusVolume Receives the volume.
     * @throws ComJniException
     */
    public void getVolume(short[] out_param_pusVolume)
            throws ComJniException {
        // A one-element array is read with getShort. Other arrays are filled element by element.
        Variant[] COM_parameters = new Variant[] {
            null != out_param_pusVolume && 1 == out_param_pusVolume.length?
                new Variant(out_param_pusVolume[0],(short) 18,true) :
                Variant.wrapCStyleArray(out_param_pusVolume,(short) 18)
        };
        
        /* Make the COM method call */
        vtblCall(124, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_pusVolume && 1 == out_param_pusVolume.length )
            out_param_pusVolume[0] = COM_parameters[0].getShort();
        else
            COM_parameters[0].getCStyleArrayValues(out_param_pusVolume);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Waits until the voice is done speaking or the timeout passes.
     * 
     * @param in_param_msTimeout The timeout in milliseconds.
     * @throws ComJniException
     */
    public void waitUntilDone(int in_param_msTimeout)
            throws ComJniException {
        // The timeout is passed as given, with no conversion or clamping.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_msTimeout, (short) 19, false)
        };
        
        /* Make the COM method call */
        vtblCall(128, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Sets the timeout for synchronous speak calls.
     * 
     * @param in_param_msTimeout The timeout in milliseconds.
     * @throws ComJniException
     */
    public void setSyncSpeakTimeout(int in_param_msTimeout)
            throws ComJniException {
        // This sets the timeout only for synchronous speak calls. It does not affect
        // waitUntilDone.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_msTimeout, (short) 19, false)
        };
        
        /* Make the COM method call */
        vtblCall(132, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Gets the timeout for synchronous speak calls.
     * 
     * @param out_param_pmsTimeout Receives the timeout in milliseconds.
     * @throws ComJniException
     */
    public void getSyncSpeakTimeout(int[] out_param_pmsTimeout)
            throws ComJniException {
        // A one-element array is read with getInt. Other arrays are filled element by element.
        Variant[] COM_parameters = new Variant[] {
            null != out_param_pmsTimeout && 1 == out_param_pmsTimeout.length?
                new Variant(out_param_pmsTimeout[0],(short) 19,true) :
                Variant.wrapCStyleArray(out_param_pmsTimeout,(short) 19)
        };
        
        /* Make the COM method call */
        vtblCall(136, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_pmsTimeout && 1 == out_param_pmsTimeout.length )
            out_param_pmsTimeout[0] = COM_parameters[0].getInt();
        else
            COM_parameters[0].getCStyleArrayValues(out_param_pmsTimeout);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Calls SpeakCompleteEvent on the voice; the result is not returned.
     * 
     * @throws ComJniException
     */
    public void speakCompleteEvent()
          throws ComJniException
    {
        // The native call takes no arguments. Whatever it returns is not passed back, because this
        // method is void.
        Variant[] COM_parameters = new Variant[] {
        };
        
        /* Make the COM method call */
        vtblCall(140, COM_parameters, ISpVoice.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Checks whether the given type of UI is supported by this voice.
     * 
     * @param in_param_pszTypeOfUI The UI type as wide characters.
     * @param in_param_pvExtraData Extra data.
     * @param in_param_cbExtraData The size of the extra data.
     * @param out_param_pfSupported Receives whether the UI is supported.
     * @throws ComJniException
     */
    public void isUISupported(short[] in_param_pszTypeOfUI,
            NativeMemory in_param_pvExtraData,
            int in_param_cbExtraData,
            int[] out_param_pfSupported)
            throws ComJniException {
        // cbExtraData is passed as given and is never checked against the NativeMemory passed with
        // it. The UI-type array is written back after the call even though it is an input.
        Variant[] COM_parameters = new Variant[] {
            null != in_param_pszTypeOfUI && 1 == in_param_pszTypeOfUI.length?
                new Variant(in_param_pszTypeOfUI[0],(short) 18,true) :
                Variant.wrapCStyleArray(in_param_pszTypeOfUI,(short) 18),
            new Variant(in_param_pvExtraData),
            new Variant(in_param_cbExtraData, (short) 19, false),
            null != out_param_pfSupported && 1 == out_param_pfSupported.length?
                new Variant(out_param_pfSupported[0],(short) 3,true) :
                Variant.wrapCStyleArray(out_param_pfSupported,(short) 3)
        };
        
        /* Make the COM method call */
        vtblCall(144, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != in_param_pszTypeOfUI && 1 == in_param_pszTypeOfUI.length )
            in_param_pszTypeOfUI[0] = COM_parameters[0].getShort();
        else
            COM_parameters[0].getCStyleArrayValues(in_param_pszTypeOfUI);
        // pfSupported is at index 3, after the UI type, the extra data and its size. Changing the
        // parameter order means changing this index.
        if( null != out_param_pfSupported && 1 == out_param_pfSupported.length )
            out_param_pfSupported[0] = COM_parameters[3].getInt();
        else
            COM_parameters[3].getCStyleArrayValues(out_param_pfSupported);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Displays the requested user interface.
     * 
     * @param in_param_hWndParent The parent window handle; may be null.
     * @param in_param_pszTitle The title as wide characters.
     * @param in_param_pszTypeOfUI The UI type as wide characters.
     * @param in_param_pvExtraData Extra data.
     * @param in_param_cbExtraData The size of the extra data.
     * @throws ComJniException
     */
    public void displayUI(_RemotableHandle in_param_hWndParent,
            short[] in_param_pszTitle,
            short[] in_param_pszTypeOfUI,
            NativeMemory in_param_pvExtraData,
            int in_param_cbExtraData)
            throws ComJniException {
        // A null window handle sends 0 in place of a buffer pointer. The title and UI-type arrays
        // sit at indexes 1 and 2, and both are overwritten from their Variants after the call.
        Variant[] COM_parameters = new Variant[] {
            null != in_param_hWndParent ?
                Variant.createByRefWrapper(in_param_hWndParent.getBuffer()) :
                Variant.createByRefWrapper(0),
            null != in_param_pszTitle && 1 == in_param_pszTitle.length?
                new Variant(in_param_pszTitle[0],(short) 18,true) :
                Variant.wrapCStyleArray(in_param_pszTitle,(short) 18),
            null != in_param_pszTypeOfUI && 1 == in_param_pszTypeOfUI.length?
                new Variant(in_param_pszTypeOfUI[0],(short) 18,true) :
                Variant.wrapCStyleArray(in_param_pszTypeOfUI,(short) 18),
            new Variant(in_param_pvExtraData),
            new Variant(in_param_cbExtraData, (short) 19, false)
        };
        
        /* Make the COM method call */
        vtblCall(148, COM_parameters, ISpVoice.IID);
        
        /* Copy back the output parameters */
        if( null != in_param_pszTitle && 1 == in_param_pszTitle.length )
            in_param_pszTitle[0] = COM_parameters[1].getShort();
        else
            COM_parameters[1].getCStyleArrayValues(in_param_pszTitle);
        // The UI type is read from index 2 because the title occupies index 1.
        if( null != in_param_pszTypeOfUI && 1 == in_param_pszTypeOfUI.length )
            in_param_pszTypeOfUI[0] = COM_parameters[2].getShort();
        else
            COM_parameters[2].getCStyleArrayValues(in_param_pszTypeOfUI);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
}
