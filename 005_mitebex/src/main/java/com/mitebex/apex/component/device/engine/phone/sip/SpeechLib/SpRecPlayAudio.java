/*
 * Wraps a COM object reached through ISpObjectWithToken. A new object can be requested by ClassID,
 * or an existing raw pointer or IUnknown can be adopted through the static factories. The JCW base
 * provides the interface calls.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpObjectWithTokenJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpRecPlayAudio extends ISpObjectWithTokenJCW implements ISpObjectWithToken
{
    /**
     * Used by both public constructors as the class to request from coCreateInstance.
     */
    public static Guid ClassID = new Guid(
                (int)0xfee225fc,
                (short)0x7afd,
                (short)0x45e9,
                new char[] {  }
        );
    
    /**
     * For ptr 0 returns null; otherwise wraps the pointer, with doAddRef forwarded to the base.
     */
    public static SpRecPlayAudio getSpRecPlayAudioFromComPtr(int ptr, boolean doAddRef) throws ComJniException
    {
        return (ptr==0)?null:new SpRecPlayAudio(ptr,doAddRef);
    }
    
    public static SpRecPlayAudio getSpRecPlayAudioFromComPtr(int ptr) throws ComJniException
    {
        return (ptr==0)?null:new SpRecPlayAudio(ptr);
    }

    public static SpRecPlayAudio getSpRecPlayAudioFromUnknown(IUnknown in) throws ComJniException
    {
        return null==in?null:new SpRecPlayAudio(in);
    }
    
    /**
     * Always passes true as doAddRef; addRef lands in the isDerivedClass position.
     */
    public static SpRecPlayAudio convertComPtrToSpRecPlayAudio(int ptr, boolean addRef) throws ComJniException
    {
        return (ptr==0)?null:new SpRecPlayAudio(ptr,true,addRef);
    }

    protected SpRecPlayAudio(int ptr, boolean addRef) throws ComJniException
    {
        super(ptr,addRef);
    }

    protected SpRecPlayAudio(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpRecPlayAudio(IUnknown in) throws ComJniException {
        super(in);
    }

    protected SpRecPlayAudio(int ptr,boolean doAddRef,boolean isDerivedClass) throws ComJniException
    {
        super(ptr,doAddRef,isDerivedClass);
    }
    
    /**
     * The context argument is handed to coCreateInstance, and the pointer is kept without an extra
     * AddRef.
     */
    public SpRecPlayAudio(short clsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpObjectWithToken.IID , clsContext),false);
    }

    public SpRecPlayAudio() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpObjectWithToken.IID),false);
    }
    
}
