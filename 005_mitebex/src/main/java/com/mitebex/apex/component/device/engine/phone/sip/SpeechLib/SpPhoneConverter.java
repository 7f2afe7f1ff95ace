/*
 * Creates or adopts a COM object exposed through ISpeechPhoneConverter and presents it as a Java
 * object. All conversion methods come from the inherited JCW base, so this class only contains
 * construction paths and the class identifier.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechPhoneConverterJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpPhoneConverter extends ISpeechPhoneConverterJCW implements ISpeechPhoneConverter
{
    /**
     * Passed with ISpeechPhoneConverter.IID to coCreateInstance in both public constructors.
     */
    public static Guid ClassID = new Guid(
                (int)0x9185f743,
                (short)0x1143,
                (short)0x4c28,
                new char[] {  }
        );
    
    /**
     * Guards against a zero pointer by returning null; doAddRef is passed through as given.
     */
    public static SpPhoneConverter getSpPhoneConverterFromComPtr(int ptr, boolean doAddRef) throws ComJniException
    {
        return (ptr==0)?null:new SpPhoneConverter(ptr,doAddRef);
    }
    
    public static SpPhoneConverter getSpPhoneConverterFromComPtr(int ptr) throws ComJniException
    {
        return (ptr==0)?null:new SpPhoneConverter(ptr);
    }

    /**
     * Null input maps to null output, keeping the factory free of exceptions for that case.
     */
    public static SpPhoneConverter getSpPhoneConverterFromUnknown(IUnknown in) throws ComJniException
    {
        return null==in?null:new SpPhoneConverter(in);
    }
    
    /**
     * The hard-coded true is doAddRef; the caller's addRef becomes isDerivedClass.
     */
    public static SpPhoneConverter convertComPtrToSpPhoneConverter(int ptr, boolean addRef) throws ComJniException
    {
        return (ptr==0)?null:new SpPhoneConverter(ptr,true,addRef);
    }

    protected SpPhoneConverter(int ptr, boolean addRef) throws ComJniException
    {
        super(ptr,addRef);
    }

    protected SpPhoneConverter(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpPhoneConverter(IUnknown in) throws ComJniException {
        super(in);
    }

    protected SpPhoneConverter(int ptr,boolean doAddRef,boolean isDerivedClass) throws ComJniException
    {
        super(ptr,doAddRef,isDerivedClass);
    }
    
    public SpPhoneConverter(short clsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechPhoneConverter.IID , clsContext),false);
    }

    /**
     * Default-context form of the constructor above; addRef false because creation already
     * returned a referenced pointer.
     */
    public SpPhoneConverter() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechPhoneConverter.IID),false);
    }
    
}
