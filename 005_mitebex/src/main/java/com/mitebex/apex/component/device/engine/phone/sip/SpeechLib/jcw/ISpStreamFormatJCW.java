package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpStreamFormat;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IStreamJCW;
import com.inzoom.util.Guid;

/**
 * Implements ISpStreamFormat by calling the native COM interface through its vtable.
 */
public class ISpStreamFormatJCW extends IStreamJCW implements ISpStreamFormat {
    
    /**
     * Wraps a raw COM interface pointer as an ISpStreamFormat.
     * If the passed in com_ptr is NULL, this will return null.
     * 
     * @param com_ptr The raw COM interface pointer.
     * @param addAssoc Passed on to the base wrapper.
     * @returns An instance of ISpStreamFormatJCW or null (if the passed in
     *          com_ptr is NULL).
     * @throws ComJniException If the wrapper cannot be created.
     */
    public static ISpStreamFormat getISpStreamFormatFromComPtr(int com_ptr,
            boolean addAssoc) throws ComJniException {
        // A zero pointer gives null and builds no wrapper, so callers must check the result for
        // null.
        if( 0 == com_ptr ) return null;
        return new ISpStreamFormatJCW(com_ptr, addAssoc);
    }
    
    /**
     * Wraps a raw COM interface pointer as an ISpStreamFormat, using the IID
     * of this interface.
     * If the passed in com_ptr is NULL, this will return null.
     * 
     * @param com_ptr The raw COM interface pointer.
     * @returns An instance of ISpStreamFormatJCW or null (if the passed in
     *          com_ptr is NULL).
     * @throws ComJniException If the wrapper cannot be created.
     */
    public static ISpStreamFormat getISpStreamFormatFromComPtr(int com_ptr)
            throws ComJniException {
        // Same null rule as above. This form passes ISpStreamFormat.IID to the base wrapper
        // instead of addAssoc.
        if( 0 == com_ptr ) return null;
        return new ISpStreamFormatJCW(com_ptr);
    }
    
    /**
     * Creates an instance of ISpStreamFormat from an IUnknown, using the IID
     * of this interface. If the IUnknown wrapper is null, this will return null.
     *
     * @param unknown An IUnknown wrapper.
     *
     * @returns An ISpStreamFormat.
     *
     * @throws ComJniException If the wrapper cannot be created.
     */
    public static ISpStreamFormat getISpStreamFormatFromUnknown(IUnknown unknown)
            throws ComJniException {
        // A null wrapper gives null without any call into the base wrapper.
        if( null == unknown ) return null;
        return new ISpStreamFormatJCW(unknown);
    }
    
    /**
     * Wraps a raw COM interface pointer as an ISpStreamFormat, using the IID
     * of this interface. If the passed in com_ptr is NULL, this will return null.
     * 
     * @param com_ptr The raw COM interface pointer.
     * @param isNull Passed on to the base wrapper.
     * @returns An instance of ISpStreamFormatJCW or null (if the passed in
     *          com_ptr is NULL).
     */
    public static ISpStreamFormat convertComPtrToISpStreamFormat(int com_ptr,
            boolean isNull) throws ComJniException {
        // The constructor ignores the true in its isNull slot. The caller's isNull lands in the
        // addAssoc slot, and that is the only flag that reaches the base wrapper.
        if( 0 == com_ptr ) return null;
        return new ISpStreamFormatJCW(com_ptr, true, isNull);
    }
    
    /**
     * Wraps the raw interface pointer.
     */
    protected ISpStreamFormatJCW(int rawInterfacePtr, boolean addAssoc) throws ComJniException {
        super(rawInterfacePtr, addAssoc);
    }
    
    /**
     * Wraps the raw interface pointer as ISpStreamFormat.
     */
    protected ISpStreamFormatJCW(int rawInterfacePtr) throws ComJniException {
        super(rawInterfacePtr, ISpStreamFormat.IID);
    }
    
    /**
     * Wraps the raw interface pointer as the interface with the given IID.
     */
    protected ISpStreamFormatJCW(int rawInterfacePtr, Guid iid) throws ComJniException {
        super(rawInterfacePtr, iid);
    }
    
    /**
     * Wraps the given IUnknown as ISpStreamFormat.
     */
    protected ISpStreamFormatJCW(IUnknown com_obj) throws ComJniException {
        super(com_obj, ISpStreamFormat.IID);
    }
    
    /**
     * Wraps the given IUnknown as the interface with the given IID.
     */
    protected ISpStreamFormatJCW(IUnknown com_obj, Guid iid) throws ComJniException {
        super(com_obj, iid);
    }
    
    /**
     * Wraps the raw interface pointer as ISpStreamFormat; only the last flag
     * is passed on.
     */
    protected ISpStreamFormatJCW(int rawInterfacePtr,
            boolean isNull, boolean addAssoc) throws ComJniException {
        // isNull is never read here. The IID is always ISpStreamFormat.IID, whatever the caller
        // wanted.
        super(rawInterfacePtr, ISpStreamFormat.IID, addAssoc);
    }
    
    /**
     * Wraps the raw interface pointer as the interface with the given IID.
     */
    protected ISpStreamFormatJCW(int rawInterfacePtr, Guid iid,
            boolean isNull) throws ComJniException {
        super(rawInterfacePtr, iid, isNull);
    }
    
    /**
     * Retrieves the format of the associated stream.
     * 
     * @param out_param_pguidFormatId Receives the format id in its first element; may be null.
     * @param out_param_ppCoMemWaveFormatEx Receives the wave format.
     * @throws ComJniException
     */
    public void getFormat(Guid[] out_param_pguidFormatId,
            NativeMemory out_param_ppCoMemWaveFormatEx)
            throws ComJniException {
        // Offset 56 in the call below must match GetFormat's place in the native vtable. With no
        // array, a null NativeMemory goes in its place so the native side gets a null format-id
        // pointer. A non-null array needs at least one element, because element 0 is both read and
        // overwritten.
        Variant[] COM_parameters = new Variant[] {
            null != out_param_pguidFormatId ?
                new Variant(out_param_pguidFormatId[0], true) :
                new Variant((NativeMemory) null, (short) 29),
            Variant.createPPVoidWrapper(out_param_ppCoMemWaveFormatEx)
        };
        
        /* Make the COM method call */
        vtblCall(56, COM_parameters, ISpStreamFormat.IID);
        
        /* Copy back the output parameters */
        if( null != out_param_pguidFormatId )
                 out_param_pguidFormatId[0] = COM_parameters[0].getGuid();
        // Both outputs are read back before the release loop below. That loop must stay last so
        // the results are taken while the Variants still hold them.
        COM_parameters[1].getPPVoidReturnValue(out_param_ppCoMemWaveFormatEx);
        
        /* Release method parameters */
        for( int i = 0; i < COM_parameters.length; i++ ) {
            // Each parameter Variant is released once, after the call and every copy-back.
            COM_parameters[i].release();
        }
    }
}
