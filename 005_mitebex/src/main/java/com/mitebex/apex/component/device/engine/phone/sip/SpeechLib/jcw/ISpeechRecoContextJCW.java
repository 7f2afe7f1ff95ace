/*
 * Wraps a native COM recognition-context interface pointer as a Java object and exposes its
 * properties and methods through vtable calls. Static factories turn a raw pointer or an IUnknown
 * into a wrapper, returning null for a zero pointer or a null unknown. The protected constructors
 * hand the pointer, and where given the interface id, to IDispatchJCW. Each accessor follows one
 * pattern: build a Variant array holding inputs and any output slot, call vtblCall with a fixed
 * slot number and this interface's IID, read the result back from the array, then release every
 * Variant. Returned interface pointers are detached and handed to the matching wrapper factory.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioFormat;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoContext;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoGrammar;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoResult;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecognizer;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechVoice;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * Implementing both the typed interface and IDispatch lets one instance be passed wherever either
 * type is expected.
 */
public class ISpeechRecoContextJCW extends IDispatchJCW implements ISpeechRecoContext,
                                                                       IDispatch
{

    /**
     * A zero pointer yields null rather than a wrapper; otherwise bAddRef goes straight to the
     * base constructor, which is given no interface id on this path.
     */
    public static ISpeechRecoContext getISpeechRecoContextFromComPtr( int pUnk, boolean bAddRef )
            throws ComJniException
    {
        if ( pUnk == 0 )
            return (ISpeechRecoContext)null;
        else
            return new ISpeechRecoContextJCW(pUnk, bAddRef);
    }

    /**
     * Unlike the two-argument form, this path passes ISpeechRecoContext.IID to the base
     * constructor instead of an add-ref flag.
     */
    public static ISpeechRecoContext getISpeechRecoContextFromComPtr( int pUnk )
            throws ComJniException
    {
        if ( pUnk == 0 )
            return (ISpeechRecoContext)null;
        else
            return new ISpeechRecoContextJCW(pUnk);
    }

    /**
     * A null unknown gives null; otherwise the base constructor receives the unknown together with
     * this interface's IID.
     */
    public static ISpeechRecoContext getISpeechRecoContextFromUnknown( IUnknown unk )
            throws ComJniException
    {
        if ( unk == null )
            return (ISpeechRecoContext)null;
        else
            return new ISpeechRecoContextJCW(unk);
    }

    /**
     * The literal true selects the (int, boolean, boolean) constructor, so both this interface's
     * IID and the caller's bAddRef reach the base.
     */
    public static ISpeechRecoContext convertComPtrToISpeechRecoContext( int pUnk, boolean bAddRef )
            throws ComJniException
    {
        if ( pUnk == 0 )
            return (ISpeechRecoContext)null;
        else
            return new ISpeechRecoContextJCW(pUnk, true, bAddRef);
    }

    /**
     * Each protected constructor forwards its arguments to the matching IDispatchJCW constructor,
     * supplying ISpeechRecoContext.IID where the caller gives no id.
     */
    protected ISpeechRecoContextJCW( int pUnk, boolean bAddRef )
            throws ComJniException
    {
        super(pUnk, bAddRef);
    }

    protected ISpeechRecoContextJCW( int pUnk )
            throws ComJniException
    {
        super(pUnk, ISpeechRecoContext.IID);
    }

    protected ISpeechRecoContextJCW( int pUnk, Guid iid )
            throws ComJniException
    {
        super(pUnk, iid);
    }

    protected ISpeechRecoContextJCW( IUnknown unk )
            throws ComJniException
    {
        super(unk, ISpeechRecoContext.IID);
    }

    protected ISpeechRecoContextJCW( IUnknown unk, Guid iid )
            throws ComJniException
    {
        super(unk, iid);
    }

    protected ISpeechRecoContextJCW( int pUnk, boolean jcw, boolean bAddRef )
            throws ComJniException
    {
        super(pUnk, ISpeechRecoContext.IID, bAddRef);
    }

    protected ISpeechRecoContextJCW( int pUnk, Guid iid, boolean bAddRef )
            throws ComJniException
    {
        super(pUnk, iid, bAddRef);
    }

    /**
     * This is an output-only call: the single Variant starts empty and is filled by the native
     * method at slot 28.
     */
    public ISpeechRecognizer getRecognizer()
            throws ComJniException
    {
        ISpeechRecognizer tmpj0 = (ISpeechRecognizer)null;

        // The slot is built from a null recognizer with the flag true; the native call writes the
        // returned interface pointer into it, and the code below reads it back.
        Variant tmpa0[] = { new Variant(tmpj0, true) };

        this.vtblCall(28, tmpa0, ISpeechRecoContext.IID);

        // detachUnknownPtr takes the pointer out of the Variant before the release loop runs. The
        // false argument asks the factory not to add a reference, so the wrapper takes over the
        // reference handed back by the call.
        ISpeechRecognizer ret = ISpeechRecognizerJCW.getISpeechRecognizerFromComPtr(tmpa0[0].detachUnknownPtr(), false);

        // The release loop runs only after the result has been copied out, because it releases
        // each Variant in the array.
        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    /**
     * The int getters share one shape: an int-typed Variant initialised to 0 with the flag true, a
     * call, then toInt on slot 0. For example, a native value of 5 written into that slot comes
     * back as 5.
     */
    public int getAudioInputInterferenceStatus()
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(0, (short)3, true) };

        this.vtblCall(32, tmpa0, ISpeechRecoContext.IID);

        int ret = tmpa0[0].toInt();

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    /**
     * This getter follows the same pattern with a Variant of type code 8 and reads the text with
     * getString after the call.
     */
    public String getRequestedUIType()
            throws ComJniException
    {
        String tmpj0 = (String)null;

        Variant tmpa0[] = { new Variant(tmpj0, (short)8, true) };

        this.vtblCall(36, tmpa0, ISpeechRecoContext.IID);

        String ret = tmpa0[0].getString();

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    /**
     * Setters pass the flag false and read nothing back after the call, in contrast to the
     * getters' true.
     */
    public void setRefVoice( final ISpeechVoice ppVoice )
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(ppVoice, false) };

        this.vtblCall(40, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    public ISpeechVoice getVoice()
            throws ComJniException
    {
        ISpeechVoice tmpj0 = (ISpeechVoice)null;

        Variant tmpa0[] = { new Variant(tmpj0, true) };

        this.vtblCall(44, tmpa0, ISpeechRecoContext.IID);

        ISpeechVoice ret = ISpeechVoiceJCW.getISpeechVoiceFromComPtr(tmpa0[0].detachUnknownPtr(), false);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    /**
     * The setter and getter for one property use adjacent slot numbers, 48 and 52 here. That
     * spacing of 4 runs through the whole file, from 28 to 124.
     */
    public void setAllowVoiceFormatMatchingOnNextSet( boolean pAllow )
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(pAllow, false) };

        this.vtblCall(48, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    public boolean getAllowVoiceFormatMatchingOnNextSet()
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(false, true) };

        this.vtblCall(52, tmpa0, ISpeechRecoContext.IID);

        boolean ret = tmpa0[0].getBoolean();

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    /**
     * Event masks, alternate counts, state and retained-audio options are all passed as plain ints
     * in the int-typed Variant. Their meaning lies with the native component, and nothing here
     * checks their range.
     */
    public void setVoicePurgeEvent( int pdwEventPurge )
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(pdwEventPurge, (short)3, false) };

        this.vtblCall(56, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    public int getVoicePurgeEvent()
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(0, (short)3, true) };

        this.vtblCall(60, tmpa0, ISpeechRecoContext.IID);

        int ret = tmpa0[0].toInt();

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    public void setEventInterests( int pdwEventInterest )
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(pdwEventInterest, (short)3, false) };

        this.vtblCall(64, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    public int getEventInterests()
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(0, (short)3, true) };

        this.vtblCall(68, tmpa0, ISpeechRecoContext.IID);

        int ret = tmpa0[0].toInt();

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    public void setCmdMaxAlternates( int pcMaxAlternates )
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(pcMaxAlternates, (short)3, false) };

        this.vtblCall(72, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    public int getCmdMaxAlternates()
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(0, (short)3, true) };

        this.vtblCall(76, tmpa0, ISpeechRecoContext.IID);

        int tmpRet0 = tmpa0[0].getInt();

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return tmpRet0;
    }

    public void setState( int pState )
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(pState, (short)3, false) };

        this.vtblCall(80, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    public int getState()
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(0, (short)3, true) };

        this.vtblCall(84, tmpa0, ISpeechRecoContext.IID);

        int ret = tmpa0[0].toInt();

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    public void setRetainedAudio( int pOption )
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(pOption, (short)3, false) };

        this.vtblCall(88, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    public int getRetainedAudio()
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(0, (short)3, true) };

        this.vtblCall(92, tmpa0, ISpeechRecoContext.IID);

        int ret = tmpa0[0].toInt();

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    /**
     * The format object goes out as an input Variant at slot 96. getRetainedAudioFormat, at slot
     * 100, returns a wrapper built from the pointer the call hands back.
     */
    public void setRefRetainedAudioFormat( final ISpeechAudioFormat FormatId )
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(FormatId, false) };

        this.vtblCall(96, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    public ISpeechAudioFormat getRetainedAudioFormat()
            throws ComJniException
    {
        ISpeechAudioFormat tmpj0 = (ISpeechAudioFormat)null;

        Variant tmpa0[] = { new Variant(tmpj0, true) };

        this.vtblCall(100, tmpa0, ISpeechRecoContext.IID);

        ISpeechAudioFormat ret = ISpeechAudioFormatJCW.getISpeechAudioFormatFromComPtr(tmpa0[0]
                .detachUnknownPtr(), false);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    /**
     * With no arguments the array is empty, so the release loop does nothing and only the call at
     * slot 104 matters; resume mirrors this at slot 108.
     */
    public void pause()
            throws ComJniException
    {
        Variant tmpa0[] = new Variant[0];

        this.vtblCall(104, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    public void resume()
            throws ComJniException
    {
        Variant tmpa0[] = new Variant[0];

        this.vtblCall(108, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    /**
     * Both createGrammar overloads call slot 112. This one fills the Id argument with
     * Variant.createNoParam() in place of a caller value.
     */
    public ISpeechRecoGrammar createGrammar()
            throws ComJniException
    {
        Variant tmpj0 = Variant.createNoParam();

        ISpeechRecoGrammar tmpj1 = (ISpeechRecoGrammar)null;

        // The argument order matters: the Id goes first and the grammar output second, which is
        // why the result is read from index 1.
        Variant tmpa0[] = { createVTblVArg(tmpj0), new Variant(tmpj1, true) };

        this.vtblCall(112, tmpa0, ISpeechRecoContext.IID);

        ISpeechRecoGrammar ret = ISpeechRecoGrammarJCW.getISpeechRecoGrammarFromComPtr(tmpa0[1]
                .detachUnknownPtr(), false);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    /**
     * The caller's Id Variant is converted by createVTblVArg before the call, and the Variant at
     * index 1 is detached and wrapped as in createGrammar().
     */
    public ISpeechRecoGrammar createGrammar( Variant Id )
            throws ComJniException
    {
        ISpeechRecoGrammar tmpj0 = (ISpeechRecoGrammar)null;

        Variant tmpa0[] = { createVTblVArg(Id), new Variant(tmpj0, true) };

        this.vtblCall(112, tmpa0, ISpeechRecoContext.IID);

        ISpeechRecoGrammar ret = ISpeechRecoGrammarJCW.getISpeechRecoGrammarFromComPtr(tmpa0[1]
                .detachUnknownPtr(), false);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    /**
     * Only ResultBlock[0] is used. An array of length 0 throws ArrayIndexOutOfBoundsException
     * before any native call, and any extra elements are ignored.
     */
    public ISpeechRecoResult createResultFromMemory( Variant[] ResultBlock )
            throws ComJniException
    {
        ISpeechRecoResult tmpj0 = (ISpeechRecoResult)null;

        // A null array sends a null NativeMemory Variant of type 0x000c instead of a caller value.
        // Otherwise element 0 is wrapped with the flag true, so the call can update it.
        Variant tmpa0[] = { ResultBlock == null ? new Variant((NativeMemory)null,
                                                              (short)0x000c) :
                                                  new Variant(ResultBlock[0], true), new Variant(
                                                                                                    tmpj0,
                                                                                                    true) };

        this.vtblCall(116, tmpa0, ISpeechRecoContext.IID);

        // The possibly updated first slot is copied back into the caller's array, so ResultBlock
        // works as an in-out parameter; with a null array nothing is written back.
        if ( ResultBlock != null ) ResultBlock[0] = tmpa0[0].getVariant();

        // The result pointer comes from index 1, after the memory argument at index 0.
        ISpeechRecoResult ret = ISpeechRecoResultJCW.getISpeechRecoResultFromComPtr(tmpa0[1]
                .detachUnknownPtr(), false);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();

        return ret;
    }

    /**
     * Options travels as an int, while StreamPos and BookmarkId pass through createVTblVArg in
     * that order, so their types come from the caller's Variants.
     */
    public void bookmark( int Options, Variant StreamPos, Variant BookmarkId )
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(Options, (short)3, false), createVTblVArg(StreamPos),
                           createVTblVArg(BookmarkId) };

        this.vtblCall(120, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }

    /**
     * The string is sent as an input Variant of type code 8 at slot 124, the highest slot this
     * wrapper calls.
     */
    public void setAdaptationData( String AdaptationString )
            throws ComJniException
    {
        Variant tmpa0[] = { new Variant(AdaptationString, (short)8, false) };

        this.vtblCall(124, tmpa0, ISpeechRecoContext.IID);

        for ( int i = 0; i < tmpa0.length; i++ )
            tmpa0[i].release();
    }
}
