package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpAudio;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPAUDIOBUFFERINFO;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPAUDIOSTATUS;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.WaveFormatEx;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Java wrapper for the COM interface ISpAudio.
 */
public class ISpAudioJCW
    extends ISpStreamFormatJCW
    implements ISpAudio
{
    /**
     * A zero pointer gives null. add_ref goes to the base wrapper unchanged.
     */
    public static ISpAudio getISpAudioFromComPtr(int COM_ptr, boolean add_ref) throws ComJniException
    {
        return COM_ptr == 0 ? null : new ISpAudioJCW(COM_ptr, add_ref);
    }

    public static ISpAudio getISpAudioFromComPtr(int COM_ptr) throws ComJniException
    {
        return COM_ptr == 0 ? null : new ISpAudioJCW(COM_ptr);
    }

    public static ISpAudio getISpAudioFromUnknown(IUnknown iunknown) throws ComJniException
    {
        return iunknown == null ? null : new ISpAudioJCW(iunknown);
    }

    /**
     * The three-argument constructor always binds to ISpAudio.IID and passes only add_ref on, so
     * the literal true has no effect.
     */
    public static ISpAudio convertComPtrToISpAudio(int COM_ptr, boolean add_ref) throws ComJniException
    {
        return COM_ptr == 0 ? null : new ISpAudioJCW(COM_ptr, true, add_ref);
    }

    // Constructors

    protected ISpAudioJCW(int i, boolean b)  throws ComJniException
    {
        super(i, b);
    }

    protected ISpAudioJCW(int i)  throws ComJniException
    {
        super(i, ISpAudio.IID);
    }

    protected ISpAudioJCW(int i, Guid riid)  throws ComJniException
    {
        super(i, riid);
    }

    protected ISpAudioJCW(IUnknown iun)  throws ComJniException
    {
        super(iun, ISpAudio.IID);
    }

    protected ISpAudioJCW(IUnknown iun, Guid riid)  throws ComJniException
    {
        super(iun, riid);
    }

    protected ISpAudioJCW(int i, boolean b, boolean a)  throws ComJniException
    {
        super(i, ISpAudio.IID, a);
    }

    protected ISpAudioJCW(int i, Guid riid, boolean  a )  throws ComJniException
    {
        super(i, riid, a);
    }

///////////////////////////////////////////////////////////////////
// Methods declared in ISpAudio
///////////////////////////////////////////////////////////////////

    /**
     * SetState (VTable offset: 60)
     *
     * @throws ComJniException
     */
    public void setState(int NewState, long ullReserved) throws ComJniException
    {
    // Offset 60 is slot 15 (60 / 4). The slots before it belong to the interfaces inherited
    // through ISpStreamFormatJCW. The offsets in this class must match the native vtable order
    // exactly, or a different method is called.
    int vtbl_offset = 60;

        Variant[] vargs = new Variant[2];

        // Marshal arguments
        vargs[0] = new Variant(NewState, (short) 3, false);
        // The full 64-bit long is passed as-is, not narrowed to int.
        vargs[1] = new Variant(ullReserved, (short) 21, false);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
     * SetFormat (VTable offset: 64)
     *
     * @throws ComJniException
     */
    public void setFormat(Guid[] rguidFmtId, WaveFormatEx pWaveFormatEx) throws ComJniException
    {
    int vtbl_offset = 64;

        // Only rguidFmtId[0] is sent, and it is overwritten from the Variant after the call.
        Variant[] vargs = new Variant[2];

        // Marshal arguments
        vargs[0] = rguidFmtId == null ? new Variant((NativeMemory) null, (short) 29) : new Variant(rguidFmtId[0], true);
        // A null format is sent as a by-reference wrapper around address 0. Otherwise the
        // structure's own buffer is passed by reference, so the native side reads that memory
        // directly.
        vargs[1] = pWaveFormatEx == null ? Variant.createByRefWrapper(0) : Variant.createByRefWrapper(pWaveFormatEx.getBuffer());

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        // Unmarshal arguments
        if (rguidFmtId != null) rguidFmtId[0] = vargs[0].getGuid();

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
     * GetStatus (VTable offset: 68)
     *
     * @throws ComJniException
     */
    public void getStatus(SPAUDIOSTATUS pStatus) throws ComJniException
    {
    int vtbl_offset = 68;

        // There is no unmarshal step. Status reaches the caller only through the buffer of
        // pStatus, and a null pStatus sends address 0.
        Variant[] vargs = new Variant[1];

        // Marshal arguments
        vargs[0] = pStatus == null ? Variant.createByRefWrapper(0) : Variant.createByRefWrapper(pStatus.getBuffer());

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
     * SetBufferInfo (VTable offset: 72)
     *
     * @throws ComJniException
     */
    public void setBufferInfo(SPAUDIOBUFFERINFO pBuffInfo) throws ComJniException
    {
    int vtbl_offset = 72;

        // The structure's buffer is passed by reference; a null argument sends address 0.
        Variant[] vargs = new Variant[1];

        // Marshal arguments
        vargs[0] = pBuffInfo == null ? Variant.createByRefWrapper(0) : Variant.createByRefWrapper(pBuffInfo.getBuffer());

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
     * GetBufferInfo (VTable offset: 76)
     *
     * @throws ComJniException
     */
    public void getBufferInfo(SPAUDIOBUFFERINFO pBuffInfo) throws ComJniException
    {
    int vtbl_offset = 76;

        // As with getStatus, any result is visible only through the buffer of pBuffInfo. Nothing
        // is copied back separately.
        Variant[] vargs = new Variant[1];

        // Marshal arguments
        vargs[0] = pBuffInfo == null ? Variant.createByRefWrapper(0) : Variant.createByRefWrapper(pBuffInfo.getBuffer());

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
     * GetDefaultFormat (VTable offset: 80)
     *
     * @throws ComJniException
     */
    public void getDefaultFormat(Guid[] _p_pFormatId, NativeMemory _pp_CoMemWaveFormatEx) throws ComJniException
    {
    int vtbl_offset = 80;

        Variant[] vargs = new Variant[2];

        // Marshal arguments
        vargs[0] = _p_pFormatId == null ? new Variant((NativeMemory) null, (short) 29) : new Variant(_p_pFormatId[0], true);
        // Passed as a pointer-to-pointer slot. After the call, getPPVoidReturnValue stores the
        // returned pointer into _pp_CoMemWaveFormatEx.
        vargs[1] = Variant.createPPVoidWrapper (_pp_CoMemWaveFormatEx);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        // Unmarshal arguments
        if (_p_pFormatId != null) _p_pFormatId[0] = vargs[0].getGuid();
        // Must run before the release loop, since it reads the pointer out of vargs[1].
        vargs[1].getPPVoidReturnValue (_pp_CoMemWaveFormatEx);

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
     * EventHandle (VTable offset: 84)
     *
     * @throws ComJniException
     */
    public void eventHandle() throws ComJniException
    {
    int vtbl_offset = 84;

        // No arguments, so the release loop below does nothing.
        Variant[] vargs = new Variant[0];

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
     * GetVolumeLevel (VTable offset: 88)
     *
     * @throws ComJniException
     */
    public void getVolumeLevel(int[] pLevel) throws ComJniException
    {
    int vtbl_offset = 88;

        Variant[] vargs = new Variant[1];

        // Marshal arguments
        vargs[0] = pLevel != null && pLevel.length == 1 
            ? new Variant(pLevel[0], (short) 19, true)
            : Variant.wrapCStyleArray (pLevel, (short) 19);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        // Unmarshal arguments
        if (pLevel != null && pLevel.length == 1) {
            pLevel[0] = vargs[0].getInt();
        } else {
            vargs[0].getCStyleArrayValues (pLevel);
        } 

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
     * SetVolumeLevel (VTable offset: 92)
     *
     * @throws ComJniException
     */
    public void setVolumeLevel(int ulLevel) throws ComJniException
    {
    int vtbl_offset = 92;

        // Setters pass the value itself (by-reference flag false), so nothing is read back.
        Variant[] vargs = new Variant[1];

        // Marshal arguments
        vargs[0] = new Variant(ulLevel, (short) 19, false);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
     * GetBufferNotifySize (VTable offset: 96)
     *
     * @throws ComJniException
     */
    public void getBufferNotifySize(int[] pcbSize) throws ComJniException
    {
    int vtbl_offset = 96;

        Variant[] vargs = new Variant[1];

        // Marshal arguments
        vargs[0] = pcbSize != null && pcbSize.length == 1 
            ? new Variant(pcbSize[0], (short) 19, true)
            : Variant.wrapCStyleArray (pcbSize, (short) 19);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        // Unmarshal arguments
        if (pcbSize != null && pcbSize.length == 1) {
            pcbSize[0] = vargs[0].getInt();
        } else {
            vargs[0].getCStyleArrayValues (pcbSize);
        } 

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

    /**
     * SetBufferNotifySize (VTable offset: 100)
     *
     * @throws ComJniException
     */
    public void setBufferNotifySize(int cbSize) throws ComJniException
    {
    int vtbl_offset = 100;

        Variant[] vargs = new Variant[1];

        // Marshal arguments
        vargs[0] = new Variant(cbSize, (short) 19, false);

        // Make native COM call
        vtblCall(vtbl_offset, vargs, ISpAudio.IID);

        //  Free any temporary CComVariant objects
        for (int i=0; i<vargs.length; i++) {
            vargs[i].release();
        }
    }

};
