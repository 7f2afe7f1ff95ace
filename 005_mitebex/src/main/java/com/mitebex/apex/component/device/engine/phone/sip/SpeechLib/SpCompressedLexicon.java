/*
 * Wraps a COM lexicon object in a Java class that extends ISpLexiconJCW and implements ISpLexicon.
 * It has the same layout as SpAudioFormat: each static factory returns null for a zero pointer or
 * a null IUnknown and otherwise calls a protected constructor that forwards to the base class,
 * while the public constructors create a fresh instance from ClassID and ISpLexicon.IID.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpLexiconJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpCompressedLexicon extends ISpLexiconJCW implements ISpLexicon
{
    /**
     * Class identifier used by both public constructors; coCreateInstance receives it together
     * with ISpLexicon.IID.
     */
    public static Guid ClassID = new Guid(0x90903716, (short) 0x2f42, (short) 0x11d3, new char[]{});
    
    /**
     * A zero ptr yields null without calling any constructor, so callers must check for null; for
     * a nonzero ptr, bAddRef fills the base class's second flag.
     */
    public static SpCompressedLexicon getSpCompressedLexiconFromComPtr(int ptr, boolean bAddRef) throws ComJniException
    {
        return ptr == 0 ? null : new SpCompressedLexicon(ptr, bAddRef);
    }
    
    public static SpCompressedLexicon getSpCompressedLexiconFromComPtr(int ptr) throws ComJniException
    {
        return ptr == 0 ? null : new SpCompressedLexicon(ptr);
    }
    
    public static SpCompressedLexicon getSpCompressedLexiconFromUnknown(IUnknown unknown) throws ComJniException
    {
        return unknown == null ? null : new SpCompressedLexicon(unknown);
    }
    
    /**
     * Fixes the second flag to true and passes the caller's bTransferOwnership as the third, which
     * reaches the three-argument protected constructor.
     */
    public static SpCompressedLexicon convertComPtrToSpCompressedLexicon(int ptr, boolean bTransferOwnership) throws ComJniException
    {
        return ptr == 0 ? null : new SpCompressedLexicon(ptr, true, bTransferOwnership);
    }

    protected SpCompressedLexicon(int ptr, boolean bOwnRef) throws ComJniException
    {
        super(ptr, bOwnRef);
    }

    protected SpCompressedLexicon(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpCompressedLexicon(IUnknown unknown) throws ComJniException
    {
        super(unknown);
    }

    protected SpCompressedLexicon(int ptr, boolean bOwnRef, boolean bTransferOwnership) throws ComJniException
    {
        super(ptr, bOwnRef, bTransferOwnership);
    }

    /**
     * The new pointer from coCreateInstance goes to the base class with false as the second flag;
     * this overload also passes dwClsContext, and the no-argument constructor omits it.
     */
    public SpCompressedLexicon(short dwClsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpLexicon.IID, dwClsContext), false);
    }

    public SpCompressedLexicon() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpLexicon.IID), false);
    }
}
