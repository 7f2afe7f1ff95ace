/*
 * Wraps a COM audio-format object in a Java class that extends ISpeechAudioFormatJCW and
 * implements ISpeechAudioFormat. The static factories wrap an existing pointer or IUnknown, and
 * each returns null for a zero pointer or a null unknown. The protected constructors forward their
 * arguments unchanged to the base class, and the public constructors create a new COM instance
 * through ComLib.coCreateInstance.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechAudioFormatJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpAudioFormat extends ISpeechAudioFormatJCW implements ISpeechAudioFormat
{
    /**
     * Class identifier that both public constructors pass to coCreateInstance together with
     * ISpeechAudioFormat.IID.
     */
    public static Guid ClassID = new Guid(0x9ef96870, (short) 0xe160, (short) 0x4792, new char[]{});
    
    /**
     * For example, getSpAudioFormatFromComPtr(0, true) returns null and builds nothing; a nonzero
     * ptr is wrapped, with bAddRef going into the base class's second flag.
     */
    public static SpAudioFormat getSpAudioFormatFromComPtr(int ptr, boolean bAddRef) throws ComJniException
    {
        return ptr == 0 ? null : new SpAudioFormat(ptr, bAddRef);
    }
    
    public static SpAudioFormat getSpAudioFormatFromComPtr(int ptr) throws ComJniException
    {
        return ptr == 0 ? null : new SpAudioFormat(ptr);
    }
    
    public static SpAudioFormat getSpAudioFormatFromUnknown(IUnknown unknown) throws ComJniException
    {
        return unknown == null ? null : new SpAudioFormat(unknown);
    }
    
    /**
     * Passes true as the second flag and forwards bTransferOwnership as the third, whereas in the
     * two-argument factory the caller chooses the second flag.
     */
    public static SpAudioFormat convertComPtrToSpAudioFormat(int ptr, boolean bTransferOwnership) throws ComJniException
    {
        return ptr == 0 ? null : new SpAudioFormat(ptr, true, bTransferOwnership);
    }

    protected SpAudioFormat(int ptr, boolean bOwnRef) throws ComJniException
    {
        super(ptr, bOwnRef);
    }

    protected SpAudioFormat(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpAudioFormat(IUnknown unknown) throws ComJniException
    {
        super(unknown);
    }

    protected SpAudioFormat(int ptr, boolean bOwnRef, boolean bTransferOwnership) throws ComJniException
    {
        super(ptr, bOwnRef, bTransferOwnership);
    }

    /**
     * Both public constructors pass false as the second flag along with the new pointer; this one
     * also forwards dwClsContext to coCreateInstance.
     */
    public SpAudioFormat(short dwClsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechAudioFormat.IID, dwClsContext), false);
    }

    public SpAudioFormat() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechAudioFormat.IID), false);
    }
}
