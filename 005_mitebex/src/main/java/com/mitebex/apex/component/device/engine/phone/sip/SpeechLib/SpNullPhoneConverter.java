/*
 * Wraps a COM object exposed through ISpPhoneConverter, either requesting a new one from ClassID
 * or adopting an existing interface pointer or IUnknown; the inherited JCW base carries every
 * interface call.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpPhoneConverterJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpNullPhoneConverter extends ISpPhoneConverterJCW implements ISpPhoneConverter
{
    /**
     * Identifier passed to coCreateInstance by the two public constructors; the field is public
     * and not final, so reassigning it changes what later constructions request.
     */
    public static Guid ClassID = new Guid(
                (int)0x455f24e9,
                (short)0x7396,
                (short)0x4a16,
                new char[] {  }
        );
    
    /**
     * A zero pointer yields null instead of a wrapper; doAddRef goes unchanged to the base
     * constructor.
     */
    public static SpNullPhoneConverter getSpNullPhoneConverterFromComPtr(int ptr, boolean doAddRef) throws ComJniException
    {
        return (ptr==0)?null:new SpNullPhoneConverter(ptr,doAddRef);
    }
    
    public static SpNullPhoneConverter getSpNullPhoneConverterFromComPtr(int ptr) throws ComJniException
    {
        return (ptr==0)?null:new SpNullPhoneConverter(ptr);
    }

    public static SpNullPhoneConverter getSpNullPhoneConverterFromUnknown(IUnknown in) throws ComJniException
    {
        return null==in?null:new SpNullPhoneConverter(in);
    }
    
    /**
     * Passes true as doAddRef and forwards its own flag into the isDerivedClass slot.
     */
    public static SpNullPhoneConverter convertComPtrToSpNullPhoneConverter(int ptr, boolean addRef) throws ComJniException
    {
        return (ptr==0)?null:new SpNullPhoneConverter(ptr,true,addRef);
    }

    protected SpNullPhoneConverter(int ptr, boolean addRef) throws ComJniException
    {
        super(ptr,addRef);
    }

    protected SpNullPhoneConverter(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpNullPhoneConverter(IUnknown in) throws ComJniException {
        super(in);
    }

    protected SpNullPhoneConverter(int ptr,boolean doAddRef,boolean isDerivedClass) throws ComJniException
    {
        super(ptr,doAddRef,isDerivedClass);
    }
    
    /**
     * clsContext selects the server context for creation; addRef is false because the pointer
     * comes straight from creation.
     */
    public SpNullPhoneConverter(short clsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpPhoneConverter.IID , clsContext),false);
    }

    public SpNullPhoneConverter() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpPhoneConverter.IID),false);
    }
    
}
