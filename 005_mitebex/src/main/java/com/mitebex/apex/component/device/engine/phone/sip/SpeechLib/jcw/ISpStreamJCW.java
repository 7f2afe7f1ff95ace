package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpStream;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.WaveFormatEx;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IStream;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IStreamJCW;
import com.inzoom.util.Guid;

/**
 * Implements ISpStream by calling the native COM interface through its vtable.
 */
public class ISpStreamJCW extends ISpStreamFormatJCW implements ISpStream {
    
    /**
     * Wraps a raw COM interface pointer as an ISpStream.
     * If the passed in com_ptr is NULL, this will return null.
     * 
     * @param com_ptr The raw COM interface pointer.
     * @param addAssoc Passed on to the base wrapper.
     * @returns An instance of ISpStreamJCW or null (if the passed in
     *          com_ptr is NULL).
     * @throws ComJniException If the wrapper cannot be created.
     */
    public static ISpStream getISpStreamFromComPtr(int com_ptr,
            boolean addAssoc) throws ComJniException {
        // A zero pointer gives null and builds no wrapper, so callers must check the result for
        // null.
        if( 0 == com_ptr ) return null;
        return new ISpStreamJCW(com_ptr, addAssoc);
    }
    
    /**
     * Wraps a raw COM interface pointer as an ISpStream, using the IID
     * of this interface.
     * If the passed in com_ptr is NULL, this will return null.
     * 
     * @param com_ptr The raw COM interface pointer.
     * @returns An instance of ISpStreamJCW or null (if the passed in
     *          com_ptr is NULL).
     * @throws ComJniException If the wrapper cannot be created.
     */
    public static ISpStream getISpStreamFromComPtr(int com_ptr)
            throws ComJniException {
        // Same null rule. This form passes ISpStream.IID to the base wrapper instead of addAssoc.
        if( 0 == com_ptr ) return null;
        return new ISpStreamJCW(com_ptr);
    }
    
    /**
     * Creates an instance of ISpStream from an IUnknown, using the IID
     * of this interface. If the IUnknown wrapper is null, this will return null.
     *
     * @param unknown An IUnknown wrapper.
     *
     * @returns An ISpStream.
     *
     * @throws ComJniException If the wrapper cannot be created.
     */
    public static ISpStream getISpStreamFromUnknown(IUnknown unknown)
            throws ComJniException {
        // A null wrapper gives null without any call into the base wrapper.
        if( null == unknown ) return null;
        return new ISpStreamJCW(unknown);
    }
    
    /**
     * Wraps a raw COM interface pointer as an ISpStream, using the IID
     * of this interface. If the passed in com_ptr is NULL, this will return null.
     * 
     * @param com_ptr The raw COM interface pointer.
     * @param isNull Passed on to the base wrapper.
     * @returns An instance of ISpStreamJCW or null (if the passed in
     *          com_ptr is NULL).
     */
    public static ISpStream convertComPtrToISpStream(int com_ptr,
            boolean isNull) throws ComJniException {
        if( 0 == com_ptr ) return null;
        // The true is ignored by the constructor. The caller's isNull arrives as addAssoc, and
        // only that flag is passed on.
        return new ISpStreamJCW(com_ptr, true, isNull);
    }
    
    /**
     * Wraps the raw interface pointer.
     */
    protected ISpStreamJCW(int rawInterfacePtr, boolean addAssoc) throws ComJniException {
        super(rawInterfacePtr, addAssoc);
    }
    
    /**
     * Wraps the raw interface pointer as ISpStream.
     */
    protected ISpStreamJCW(int rawInterfacePtr) throws ComJniException {
        super(rawInterfacePtr, ISpStream.IID);
    }
    
    /**
     * Wraps the raw interface pointer as the interface with the given IID.
     */
    protected ISpStreamJCW(int rawInterfacePtr, Guid iid) throws ComJniException {
        super(rawInterfacePtr, iid);
    }
    
    /**
     * Wraps the given IUnknown as ISpStream.
     */
    protected ISpStreamJCW(IUnknown com_obj) throws ComJniException {
        super(com_obj, ISpStream.IID);
    }
    
    /**
     * Wraps the given IUnknown as the interface with the given IID.
     */
    protected ISpStreamJCW(IUnknown com_obj, Guid iid) throws ComJniException {
        super(com_obj, iid);
    }
    
    /**
     * Wraps the raw interface pointer as ISpStream; only the last flag
     * is passed on.
     */
    protected ISpStreamJCW(int rawInterfacePtr,
            boolean isNull, boolean addAssoc) throws ComJniException {
        // isNull is never read. The IID is always ISpStream.IID.
        super(rawInterfacePtr, ISpStream.IID, addAssoc);
    }
    
    /**
     * Wraps the raw interface pointer as the interface with the given IID.
     */
    protected ISpStreamJCW(int rawInterfacePtr, Guid iid,
            boolean isNull) throws ComJniException {
        super(rawInterfacePtr, iid, isNull);
    }
    
    /**
     * Sets the underlying stream that this ISpStream wraps around.
     * 
     * @param in_param_pStream The underlying stream.
     * @param in_some_param The format id in its first element; may be null.
     * @param in_some_param2 The wave format; may be null.
     * @throws ComJniException
     */
    public void setBaseStream(IStream in_param_pStream,
            Guid[] in_some_param,
            WaveFormatEx in_some_param2)
            throws ComJniException {
        // Offset 60 is the first slot after the inherited getFormat at 56, and later methods here
        // go up by 4 each. in_some_param[0] is written back after the call even though it is an
        // input, so the caller's array may change. A null wave format sends 0 in place of a buffer
        // pointer.
        Variant[] COM_parameters = new Variant[] {
            new Variant(in_param_pStream, false),
            null != in_some_param ?
                new Variant(in_some_param[0], true) :
                new Variant((NativeMemory) null, (short) 29),
            null != in_some_param2 ?
                Variant.createByRefWrapper(in_some_param2.getBuffer()) :
                Variant.createByRefWrapper(0)
        };
        
        /* Make the COM method call */
        vtblCall(60, COM_parameters, ISpStream.IID);
        
        /* Copy back the output parameters */
        if( null != in_some_param )
                 in_some_param[0] = COM_parameters[1].getGuid();
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            // Release stays last so the format-id copy-back above reads a live Variant.
            COM_parameters[i].release();
        }
    }
    
    /**
     * Retrieves the underlying stream.
     * 
     * @param out_param_ppStream Receives the underlying stream.
     * @throws ComJniException
     */
    public void getBaseStream(IStream[] out_param_ppStream)
            throws ComJniException {
        // A one-element array is sent as a single by-reference Variant. Any other length, null
        // included, goes through wrapCStyleArray. In the single case the returned pointer is
        // detached before release and wrapped with addAssoc false.
        Variant[] COM_parameters = new Variant[] {
            null != out_param_ppStream && 1 == out_param_ppStream.length?
                new Variant(out_param_ppStream[0], true) :
                Variant.wrapCStyleArray((IUnknown[]) out_param_ppStream)
        };
        
        /* Make the COM method call */
        vtblCall(64, COM_parameters, ISpStream.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_ppStream && 1 == out_param_ppStream.length )
            out_param_ppStream[0] = IStreamJCW.getIStreamFromComPtr(
                    COM_parameters[0].detachUnknownPtr(), false);
        else if( null != out_param_ppStream && 1 < out_param_ppStream.length ) {
            // For more than one element, one pointer is read back per array slot. For an empty or
            // null array nothing is copied back.
            int[] outputPtrs = COM_parameters[0].getCStyleUnknownArrayValues(
                out_param_ppStream.length);
            for( int i = 0; i < outputPtrs.length; i++ ) {
                // Each pointer is wrapped with addAssoc false, the same as the single-element
                // case.
                out_param_ppStream[i] = IStreamJCW.getIStreamFromComPtr(outputPtrs[i],false);
            }
        }
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Binds the stream to a file.
     * 
     * @param in_param_pszFileName The file name as wide characters.
     * @param in_param_cch The number of characters.
     * @param in_some_param The format id in its first element; may be null.
     * @param in_some_param2 The wave format; may be null.
     * @param in_param_ullEventInterest The events of interest.
     * @throws ComJniException
     */
    public void bindToFile(short[] in_param_pszFileName,
            int in_param_cch,
            Guid[] in_some_param,
            WaveFormatEx in_some_param2,
            long in_param_ullEventInterest)
            throws ComJniException {
        // in_param_cch is passed exactly as given and is not taken from the array length, so the
        // caller must keep the two consistent. After the call the name array is overwritten from
        // the Variant: element 0 for a one-element array, otherwise element by element.
        Variant[] COM_parameters = new Variant[] {
            null != in_param_pszFileName && 1 == in_param_pszFileName.length?
                new Variant(in_param_pszFileName[0],(short) 18,true) :
                Variant.wrapCStyleArray(in_param_pszFileName,(short) 18),
            new Variant(in_param_cch, (short) 3, false),
            null != in_some_param ?
                new Variant(in_some_param[0], true) :
                new Variant((NativeMemory) null, (short) 29),
            null != in_some_param2 ?
                Variant.createByRefWrapper(in_some_param2.getBuffer()) :
                Variant.createByRefWrapper(0),
            new Variant(in_param_ullEventInterest, (short) 21, false)
        };
        
        /* Make the COM method call */
        vtblCall(68, COM_parameters, ISpStream.IID);
        
        /* Copy back the output parameters */
        if( null != in_param_pszFileName && 1 == in_param_pszFileName.length )
            in_param_pszFileName[0] = COM_parameters[0].getShort();
        else
            COM_parameters[0].getCStyleArrayValues(in_param_pszFileName);
        // The format id is at index 2 because cch sits at index 1. Reordering the parameter list
        // means changing these indexes too.
        if( null != in_some_param )
                 in_some_param[0] = COM_parameters[2].getGuid();
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
    
    /**
     * Closes the stream.
     * 
     * @throws ComJniException
     */
    public void close()
            throws ComJniException {
        // Close takes no arguments. The empty array still goes through vtblCall, and the release
        // loop below does nothing.
        Variant[] COM_parameters = new Variant[] {
        };
        
        /* Make the COM method call */
        vtblCall(72, COM_parameters, ISpStream.IID);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            COM_parameters[i].release();
        }
    }
}
