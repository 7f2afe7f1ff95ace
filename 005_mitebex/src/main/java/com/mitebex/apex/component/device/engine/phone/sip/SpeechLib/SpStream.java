/*
 * Wraps a COM object exposed through ISpStream, obtained either by creating one from ClassID or by
 * adopting an existing pointer or IUnknown. Stream calls are inherited from the JCW base.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpStreamJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpStream extends ISpStreamJCW implements ISpStream
{
    /**
     * Class identifier handed to coCreateInstance by the public constructors.
     */
    public static Guid ClassID = new Guid(
                (int)0x715d9c59,
                (short)0x4442,
                (short)0x11d2,
                new char[] {  }
        );
    
    /**
     * Returns null when ptr is 0 instead of building a wrapper.
     */
    public static SpStream getSpStreamFromComPtr(int ptr, boolean doAddRef) throws ComJniException
    {
        return (ptr==0)?null:new SpStream(ptr,doAddRef);
    }
    
    public static SpStream getSpStreamFromComPtr(int ptr) throws ComJniException
    {
        return (ptr==0)?null:new SpStream(ptr);
    }

    public static SpStream getSpStreamFromUnknown(IUnknown in) throws ComJniException
    {
        return null==in?null:new SpStream(in);
    }
    
    /**
     * Always passes doAddRef as true; the caller's flag becomes isDerivedClass.
     */
    public static SpStream convertComPtrToSpStream(int ptr, boolean addRef) throws ComJniException
    {
        return (ptr==0)?null:new SpStream(ptr,true,addRef);
    }

    protected SpStream(int ptr, boolean addRef) throws ComJniException
    {
        super(ptr,addRef);
    }

    protected SpStream(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpStream(IUnknown in) throws ComJniException {
        super(in);
    }

    protected SpStream(int ptr,boolean doAddRef,boolean isDerivedClass) throws ComJniException
    {
        super(ptr,doAddRef,isDerivedClass);
    }
    
    public SpStream(short clsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpStream.IID , clsContext),false);
    }

    /**
     * Default-context creation, adopted without an extra AddRef.
     */
    public SpStream() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpStream.IID),false);
    }
    
}
