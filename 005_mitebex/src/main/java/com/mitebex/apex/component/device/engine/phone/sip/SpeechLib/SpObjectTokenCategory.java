/*
 * Provides a Java handle on a COM object reached through ISpeechObjectTokenCategory. Static
 * factories adopt a pointer or IUnknown that already exists, and the public constructors request a
 * new instance by ClassID. Either way, interface calls are inherited from the JCW base.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechObjectTokenCategoryJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpObjectTokenCategory extends ISpeechObjectTokenCategoryJCW implements ISpeechObjectTokenCategory
{
    /**
     * Read only by the two public constructors when they call coCreateInstance.
     */
    public static Guid ClassID = new Guid(
                (int)0xa910187f,
                (short)0x0c7a,
                (short)0x45ac,
                new char[] {  }
        );
    
    /**
     * Returns null instead of wrapping when ptr is 0; otherwise doAddRef decides at the base
     * whether the wrapper takes its own reference.
     */
    public static SpObjectTokenCategory getSpObjectTokenCategoryFromComPtr(int ptr, boolean doAddRef) throws ComJniException
    {
        return (ptr==0)?null:new SpObjectTokenCategory(ptr,doAddRef);
    }
    
    public static SpObjectTokenCategory getSpObjectTokenCategoryFromComPtr(int ptr) throws ComJniException
    {
        return (ptr==0)?null:new SpObjectTokenCategory(ptr);
    }

    /**
     * A null IUnknown gives null; anything else goes to the base constructor for conversion.
     */
    public static SpObjectTokenCategory getSpObjectTokenCategoryFromUnknown(IUnknown in) throws ComJniException
    {
        return null==in?null:new SpObjectTokenCategory(in);
    }
    
    /**
     * Always sends true as doAddRef; the addRef argument fills the isDerivedClass parameter.
     */
    public static SpObjectTokenCategory convertComPtrToSpObjectTokenCategory(int ptr, boolean addRef) throws ComJniException
    {
        return (ptr==0)?null:new SpObjectTokenCategory(ptr,true,addRef);
    }

    protected SpObjectTokenCategory(int ptr, boolean addRef) throws ComJniException
    {
        super(ptr,addRef);
    }

    protected SpObjectTokenCategory(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpObjectTokenCategory(IUnknown in) throws ComJniException {
        super(in);
    }

    protected SpObjectTokenCategory(int ptr,boolean doAddRef,boolean isDerivedClass) throws ComJniException
    {
        super(ptr,doAddRef,isDerivedClass);
    }
    
    /**
     * Creates with the given context and hands the result to the base with addRef false.
     */
    public SpObjectTokenCategory(short clsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechObjectTokenCategory.IID , clsContext),false);
    }

    public SpObjectTokenCategory() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechObjectTokenCategory.IID),false);
    }
    
}
