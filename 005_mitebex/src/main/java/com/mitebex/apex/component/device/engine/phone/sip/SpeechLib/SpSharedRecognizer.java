/*
 * Presents a COM object exposed through ISpeechRecognizer as a Java wrapper. An instance is either
 * newly requested by ClassID or adopted from a pointer or IUnknown the caller already holds, and
 * the inherited JCW base carries the interface calls.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechRecognizerJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpSharedRecognizer extends ISpeechRecognizerJCW implements ISpeechRecognizer
{
    /**
     * Both public constructors request this class from coCreateInstance.
     */
    public static Guid ClassID = new Guid(
                (int)0x3bee4890,
                (short)0x4fe9,
                (short)0x4a37,
                new char[] {  }
        );
    
    /**
     * Wraps ptr unless it is 0, in which case the result is null.
     */
    public static SpSharedRecognizer getSpSharedRecognizerFromComPtr(int ptr, boolean doAddRef) throws ComJniException
    {
        return (ptr==0)?null:new SpSharedRecognizer(ptr,doAddRef);
    }
    
    public static SpSharedRecognizer getSpSharedRecognizerFromComPtr(int ptr) throws ComJniException
    {
        return (ptr==0)?null:new SpSharedRecognizer(ptr);
    }

    public static SpSharedRecognizer getSpSharedRecognizerFromUnknown(IUnknown in) throws ComJniException
    {
        return null==in?null:new SpSharedRecognizer(in);
    }
    
    /**
     * The literal true fills doAddRef; addRef is forwarded as isDerivedClass.
     */
    public static SpSharedRecognizer convertComPtrToSpSharedRecognizer(int ptr, boolean addRef) throws ComJniException
    {
        return (ptr==0)?null:new SpSharedRecognizer(ptr,true,addRef);
    }

    protected SpSharedRecognizer(int ptr, boolean addRef) throws ComJniException
    {
        super(ptr,addRef);
    }

    protected SpSharedRecognizer(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpSharedRecognizer(IUnknown in) throws ComJniException {
        super(in);
    }

    protected SpSharedRecognizer(int ptr,boolean doAddRef,boolean isDerivedClass) throws ComJniException
    {
        super(ptr,doAddRef,isDerivedClass);
    }
    
    /**
     * The given context goes to coCreateInstance; addRef is false because creation already
     * returned a referenced pointer.
     */
    public SpSharedRecognizer(short clsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechRecognizer.IID , clsContext),false);
    }

    public SpSharedRecognizer() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechRecognizer.IID),false);
    }
    
}
