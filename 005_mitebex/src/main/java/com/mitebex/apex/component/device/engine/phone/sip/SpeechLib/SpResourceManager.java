/*
 * Turns a COM object exposed through ISpResourceManager into a Java wrapper. A new object can come
 * from ClassID through the public constructors. An existing pointer or IUnknown can also be
 * wrapped through the static factories. Interface calls live in the JCW base class.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpResourceManagerJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpResourceManager extends ISpResourceManagerJCW implements ISpResourceManager
{
    /**
     * Passed to coCreateInstance together with ISpResourceManager.IID.
     */
    public static Guid ClassID = new Guid(
                (int)0x96749373,
                (short)0x3391,
                (short)0x11d2,
                new char[] {  }
        );
    
    /**
     * A zero ptr returns null; doAddRef goes unchanged to the base constructor.
     */
    public static SpResourceManager getSpResourceManagerFromComPtr(int ptr, boolean doAddRef) throws ComJniException
    {
        return (ptr==0)?null:new SpResourceManager(ptr,doAddRef);
    }
    
    public static SpResourceManager getSpResourceManagerFromComPtr(int ptr) throws ComJniException
    {
        return (ptr==0)?null:new SpResourceManager(ptr);
    }

    /**
     * Returns null for a null IUnknown rather than throwing.
     */
    public static SpResourceManager getSpResourceManagerFromUnknown(IUnknown in) throws ComJniException
    {
        return null==in?null:new SpResourceManager(in);
    }
    
    /**
     * doAddRef is fixed at true, and the caller's flag becomes isDerivedClass.
     */
    public static SpResourceManager convertComPtrToSpResourceManager(int ptr, boolean addRef) throws ComJniException
    {
        return (ptr==0)?null:new SpResourceManager(ptr,true,addRef);
    }

    protected SpResourceManager(int ptr, boolean addRef) throws ComJniException
    {
        super(ptr,addRef);
    }

    protected SpResourceManager(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpResourceManager(IUnknown in) throws ComJniException {
        super(in);
    }

    protected SpResourceManager(int ptr,boolean doAddRef,boolean isDerivedClass) throws ComJniException
    {
        super(ptr,doAddRef,isDerivedClass);
    }
    
    public SpResourceManager(short clsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpResourceManager.IID , clsContext),false);
    }

    /**
     * Uses ComLib's default context; passes false for addRef because the pointer is fresh from
     * creation.
     */
    public SpResourceManager() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpResourceManager.IID),false);
    }
    
}
