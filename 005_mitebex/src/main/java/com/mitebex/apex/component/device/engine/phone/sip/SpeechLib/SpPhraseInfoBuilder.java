/*
 * Wraps an ISpeechPhraseInfoBuilder COM object for Java callers. An instance is either created
 * from ClassID by the public constructors or adopted from a raw pointer or IUnknown by the static
 * factories. The inherited JCW base supplies the interface methods.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechPhraseInfoBuilderJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpPhraseInfoBuilder extends ISpeechPhraseInfoBuilderJCW implements ISpeechPhraseInfoBuilder
{
    /**
     * Class identifier for coCreateInstance; not final, so an assignment elsewhere would redirect
     * creation.
     */
    public static Guid ClassID = new Guid(
                (int)0xc23fc28d,
                (short)0xc55f,
                (short)0x4720,
                new char[] {  }
        );
    
    /**
     * Zero pointer gives null rather than a wrapper around nothing.
     */
    public static SpPhraseInfoBuilder getSpPhraseInfoBuilderFromComPtr(int ptr, boolean doAddRef) throws ComJniException
    {
        return (ptr==0)?null:new SpPhraseInfoBuilder(ptr,doAddRef);
    }
    
    public static SpPhraseInfoBuilder getSpPhraseInfoBuilderFromComPtr(int ptr) throws ComJniException
    {
        return (ptr==0)?null:new SpPhraseInfoBuilder(ptr);
    }

    public static SpPhraseInfoBuilder getSpPhraseInfoBuilderFromUnknown(IUnknown in) throws ComJniException
    {
        return null==in?null:new SpPhraseInfoBuilder(in);
    }
    
    /**
     * Fixes doAddRef at true and passes the caller's flag as isDerivedClass.
     */
    public static SpPhraseInfoBuilder convertComPtrToSpPhraseInfoBuilder(int ptr, boolean addRef) throws ComJniException
    {
        return (ptr==0)?null:new SpPhraseInfoBuilder(ptr,true,addRef);
    }

    protected SpPhraseInfoBuilder(int ptr, boolean addRef) throws ComJniException
    {
        super(ptr,addRef);
    }

    protected SpPhraseInfoBuilder(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpPhraseInfoBuilder(IUnknown in) throws ComJniException {
        super(in);
    }

    /**
     * Protected so subclasses can pass isDerivedClass through to the base.
     */
    protected SpPhraseInfoBuilder(int ptr,boolean doAddRef,boolean isDerivedClass) throws ComJniException
    {
        super(ptr,doAddRef,isDerivedClass);
    }
    
    /**
     * New instance in the given context, adopted with addRef false since creation returned it.
     */
    public SpPhraseInfoBuilder(short clsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechPhraseInfoBuilder.IID , clsContext),false);
    }

    public SpPhraseInfoBuilder() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechPhraseInfoBuilder.IID),false);
    }
    
}
