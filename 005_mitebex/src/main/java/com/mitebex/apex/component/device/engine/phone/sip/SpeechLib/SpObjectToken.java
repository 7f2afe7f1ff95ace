/*
 * Gives Java code an ISpeechObjectToken wrapper around a COM object. The wrapper comes from a new
 * instance created with ClassID or from an existing raw pointer or IUnknown, and method calls pass
 * through the inherited JCW base.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechObjectTokenJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpObjectToken extends ISpeechObjectTokenJCW implements ISpeechObjectToken
{
    /**
     * Class identifier that both public constructors pass to ComLib.coCreateInstance.
     */
    public static Guid ClassID = new Guid(
                (int)0xef411752,
                (short)0x3736,
                (short)0x4cb4,
                new char[] {  }
        );
    
    /**
     * Returns null for pointer 0, so callers must check the result before use.
     */
    public static SpObjectToken getSpObjectTokenFromComPtr(int ptr, boolean doAddRef) throws ComJniException
    {
        return (ptr==0)?null:new SpObjectToken(ptr,doAddRef);
    }
    
    public static SpObjectToken getSpObjectTokenFromComPtr(int ptr) throws ComJniException
    {
        return (ptr==0)?null:new SpObjectToken(ptr);
    }

    public static SpObjectToken getSpObjectTokenFromUnknown(IUnknown in) throws ComJniException
    {
        return null==in?null:new SpObjectToken(in);
    }
    
    /**
     * The first flag to the three-argument constructor is fixed at true, and the caller's flag
     * becomes isDerivedClass.
     */
    public static SpObjectToken convertComPtrToSpObjectToken(int ptr, boolean addRef) throws ComJniException
    {
        return (ptr==0)?null:new SpObjectToken(ptr,true,addRef);
    }

    protected SpObjectToken(int ptr, boolean addRef) throws ComJniException
    {
        super(ptr,addRef);
    }

    protected SpObjectToken(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpObjectToken(IUnknown in) throws ComJniException {
        super(in);
    }

    protected SpObjectToken(int ptr,boolean doAddRef,boolean isDerivedClass) throws ComJniException
    {
        super(ptr,doAddRef,isDerivedClass);
    }
    
    public SpObjectToken(short clsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechObjectToken.IID , clsContext),false);
    }

    /**
     * Relies on ComLib's default creation context; the new pointer is adopted without an extra
     * AddRef.
     */
    public SpObjectToken() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechObjectToken.IID),false);
    }
    
}
