/*
 * Wraps a native speech voice interface pointer as a Java ISpeechVoice object. Every property
 * accessor and method follows the same steps: it packs its arguments and an output slot into a
 * Variant array, calls vtblCall with a fixed offset and ISpeechVoice.IID, reads any result back
 * from the output Variant, and then releases every Variant in the array. Static factories turn a
 * raw int pointer or an IUnknown into a wrapper, and return null for 0 or null. Interface-typed
 * results are detached from their Variant and wrapped by the matching JCW factory. Overloads that
 * drop arguments fill them with fixed values and call the same offset as the fullest form.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechBaseStream;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectToken;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectTokens;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechVoice;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechVoiceStatus;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * Implements ISpeechVoice and IDispatch on top of IDispatchJCW. The constructors give the base
 * class a pointer or IUnknown, and in most cases an interface id. The class keeps no fields of its
 * own.
 */
public class ISpeechVoiceJCW extends IDispatchJCW implements ISpeechVoice, IDispatch {

    /**
     * Returns null for a zero pointer instead of wrapping it. Otherwise the flag goes to the (int,
     * boolean) constructor, which passes it to the base class without any interface id.
     */
    public static ISpeechVoice getISpeechVoiceFromComPtr(int ptr, boolean addRef)
            throws ComJniException {
        return (ptr == 0) ? null : new ISpeechVoiceJCW(ptr, addRef);
    }

    /**
     * A zero pointer gives null. A non-zero pointer is wrapped by the constructor that supplies
     * ISpeechVoice.IID.
     */
    public static ISpeechVoice getISpeechVoiceFromComPtr(int ptr)
            throws ComJniException {
        return (ptr == 0) ? null : new ISpeechVoiceJCW(ptr);
    }

    /**
     * A null IUnknown gives null. Otherwise the base class receives punk together with
     * ISpeechVoice.IID.
     */
    public static ISpeechVoice getISpeechVoiceFromUnknown(IUnknown punk)
            throws ComJniException {
        return (punk == null) ? null : new ISpeechVoiceJCW(punk);
    }

    /**
     * A zero pointer gives null. Otherwise it uses the three-argument constructor, which passes
     * only ISpeechVoice.IID and fAddRef on to the base class.
     */
    public static ISpeechVoice convertComPtrToISpeechVoice(int ptr,
            boolean fAddRef) throws ComJniException {
        return (ptr == 0) ? null : new ISpeechVoiceJCW(ptr, true, fAddRef);
    }
    /* constructors */

    protected ISpeechVoiceJCW(int ptr, boolean fTakeOwnership)
            throws ComJniException {
        // This is the only constructor that gives the base class no interface id, just the pointer
        // and the flag.
        super(ptr, fTakeOwnership);
    }

    protected ISpeechVoiceJCW(int ptr) throws ComJniException {
        // Fixes the interface id to ISpeechVoice.IID, so callers of this constructor cannot choose
        // another one.
        super(ptr, ISpeechVoice.IID);
    }

    protected ISpeechVoiceJCW(int ptr, Guid riid)
            throws ComJniException {
        super(ptr, riid);
    }

    protected ISpeechVoiceJCW(IUnknown punk)
            throws ComJniException {
        // The IUnknown form of the pointer constructor above, again with ISpeechVoice.IID
        // supplied.
        super(punk, ISpeechVoice.IID);
    }

    protected ISpeechVoiceJCW(IUnknown punk, Guid riid)
            throws ComJniException {
        super(punk, riid);
    }

    protected ISpeechVoiceJCW(int ptr, boolean fTakeOwnership,
            boolean fAddRef) throws ComJniException {
        // The base class receives the pointer, ISpeechVoice.IID and fAddRef; fTakeOwnership is not
        // passed on.
        super(ptr, ISpeechVoice.IID, fAddRef);
    }

    protected ISpeechVoiceJCW(int ptr, Guid riid,
            boolean fAddRef) throws ComJniException {
        // Same as the previous constructor, but the caller chooses the interface id.
        super(ptr, riid, fAddRef);
    }

    /* property */
    public ISpeechVoiceStatus getStatus() throws ComJniException {
        // Every getter follows this pattern: one Variant built with true is the slot read back
        // after the call; vtblCall runs at this getter's offset; then every Variant is released.
        Variant[] pv = new Variant[1];
        ISpeechVoiceStatus pRetval_ = null;
        pv[0] = new Variant(pRetval_, true);
        vtblCall(28, pv, ISpeechVoice.IID);
        // The pointer is taken out of pv[0] with detachUnknownPtr before the release loop, so the
        // returned wrapper, not the Variant, ends up holding it.
        pRetval_ = ISpeechVoiceStatusJCW.getISpeechVoiceStatusFromComPtr(pv[0].detachUnknownPtr(), false);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pRetval_;
    }

    /* property */
    public ISpeechObjectToken getVoice() throws ComJniException {
        Variant[] pv = new Variant[1];
        ISpeechObjectToken pToken_ = null;
        pv[0] = new Variant(pToken_, true);
        // Offsets rise by 4 from one accessor to the next: 28 for getStatus, 32 here and 36 for
        // setRefVoice. Each accessor owns its own slot.
        vtblCall(32, pv, ISpeechVoice.IID);
        // Detach-then-wrap order as in getStatus, here producing the current voice token.
        pToken_ = ISpeechObjectTokenJCW.getISpeechObjectTokenFromComPtr(pv[0].detachUnknownPtr(), false);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pToken_;
    }

    /* property */
    public void setRefVoice(ISpeechObjectToken pToken) throws ComJniException {
        Variant[] pv = new Variant[1];
        // Every setter follows this pattern: the argument is built with false and nothing is read
        // back, but the release loop still runs over the single Variant.
        pv[0] = new Variant(pToken, false);
        vtblCall(36, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* property */
    public ISpeechObjectToken getAudioOutput() throws ComJniException {
        Variant[] pv = new Variant[1];
        ISpeechObjectToken pAudioOut_ = null;
        pv[0] = new Variant(pAudioOut_, true);
        vtblCall(40, pv, ISpeechVoice.IID);
        // The audio output token is detached before pv[0] is released, the same order as getVoice.
        pAudioOut_ = ISpeechObjectTokenJCW.getISpeechObjectTokenFromComPtr(pv[0].detachUnknownPtr(), false);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pAudioOut_;
    }

    /* property */
    public void setRefAudioOutput(ISpeechObjectToken pAudioOut)
            throws ComJniException {
        Variant[] pv = new Variant[1];
        // Passes the token object straight into the Variant, as setRefVoice does at offset 36.
        pv[0] = new Variant(pAudioOut, false);
        vtblCall(44, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* property */
    public ISpeechBaseStream getAudioOutputStream() throws ComJniException {
        Variant[] pv = new Variant[1];
        ISpeechBaseStream pStream_ = null;
        pv[0] = new Variant(pStream_, true);
        vtblCall(48, pv, ISpeechVoice.IID);
        // The stream pointer is detached and wrapped with ISpeechBaseStreamJCW before pv[0] is
        // released.
        pStream_ = ISpeechBaseStreamJCW.getISpeechBaseStreamFromComPtr(pv[0].detachUnknownPtr(), false);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pStream_;
    }

    /* property */
    public void setRefAudioOutputStream(ISpeechBaseStream pStream)
            throws ComJniException {
        Variant[] pv = new Variant[1];
        // Sends the stream object with false, like the other object setters, at offset 52.
        pv[0] = new Variant(pStream, false);
        vtblCall(52, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* property */
    public int getRate() throws ComJniException {
        Variant[] pv = new Variant[1];
        int pRate_ = 0;
        // (short) 3 is the type code that every int argument and int result in this class uses.
        // Rate is read back with getInt.
        pv[0] = new Variant(pRate_, (short) 3, true);
        vtblCall(56, pv, ISpeechVoice.IID);
        pRate_ = pv[0].getInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pRate_;
    }

    /* property */
    public void setRate(int Rate) throws ComJniException {
        Variant[] pv = new Variant[1];
        // Rate is passed by value with false. Offset 60 is the slot right after getRate's 56.
        pv[0] = new Variant(Rate, (short) 3, false);
        vtblCall(60, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* property */
    public int getVolume() throws ComJniException {
        Variant[] pv = new Variant[1];
        int pVolume_ = 0;
        // Same int getter shape as getRate, at offset 64.
        pv[0] = new Variant(pVolume_, (short) 3, true);
        vtblCall(64, pv, ISpeechVoice.IID);
        pVolume_ = pv[0].getInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pVolume_;
    }

    /* property */
    public void setVolume(int Volume) throws ComJniException {
        Variant[] pv = new Variant[1];
        // Volume setter at 68, paired with getVolume at 64.
        pv[0] = new Variant(Volume, (short) 3, false);
        vtblCall(68, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* property */
    public void setAllowAudioOutputFormatChangesOnNextSet(boolean Allow)
            throws ComJniException {
        Variant[] pv = new Variant[1];
        // Built as a boolean Variant with no explicit type code, unlike the int setters.
        pv[0] = new Variant(Allow, false);
        vtblCall(72, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* property */
    public boolean getAllowAudioOutputFormatChangesOnNextSet()
            throws ComJniException {
        Variant[] pv = new Variant[1];
        boolean pAllow = false;
        pv[0] = new Variant(pAllow, true);
        vtblCall(76, pv, ISpeechVoice.IID);
        // The result comes back through getBoolean on the slot that was seeded with false.
        pAllow = pv[0].getBoolean();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pAllow;
    }

    /* property */
    public int getEventInterests() throws ComJniException {
        Variant[] pv = new Variant[1];
        int pEventInterestFlags_ = 0;
        pv[0] = new Variant(pEventInterestFlags_, (short) 3, true);
        vtblCall(80, pv, ISpeechVoice.IID);
        // Read with toInt, as Priority and AlertBoundary are. Rate, Volume and
        // SynchronousSpeakTimeout use getInt.
        pEventInterestFlags_ = pv[0].toInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pEventInterestFlags_;
    }

    /* property */
    public void setEventInterests(int EventInterestFlags)
            throws ComJniException {
        Variant[] pv = new Variant[1];
        // Flags are sent as a plain int, with no checks on the Java side.
        pv[0] = new Variant(EventInterestFlags, (short) 3, false);
        vtblCall(84, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* property */
    public void setPriority(int Priority) throws ComJniException {
        Variant[] pv = new Variant[1];
        pv[0] = new Variant(Priority, (short) 3, false);
        // The priority setter sits at 88, before its getter at 92. This is the reverse of the Rate
        // and Volume pairs, where the getter comes first.
        vtblCall(88, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* property */
    public int getPriority() throws ComJniException {
        Variant[] pv = new Variant[1];
        int pPriority_ = 0;
        pv[0] = new Variant(pPriority_, (short) 3, true);
        vtblCall(92, pv, ISpeechVoice.IID);
        // Read back with toInt, like getEventInterests.
        pPriority_ = pv[0].toInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pPriority_;
    }

    /* property */
    public void setAlertBoundary(int Boundary) throws ComJniException {
        Variant[] pv = new Variant[1];
        pv[0] = new Variant(Boundary, (short) 3, false);
        // Boundary setter at 96, with its getter at 100.
        vtblCall(96, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* property */
    public int getAlertBoundary() throws ComJniException {
        Variant[] pv = new Variant[1];
        int pBoundary_ = 0;
        pv[0] = new Variant(pBoundary_, (short) 3, true);
        vtblCall(100, pv, ISpeechVoice.IID);
        pBoundary_ = pv[0].toInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pBoundary_;
    }

    /* property */
    public void setSynchronousSpeakTimeout(int msTimeout)
            throws ComJniException {
        Variant[] pv = new Variant[1];
        // The value is passed unchanged; any range check happens on the native side, if anywhere.
        pv[0] = new Variant(msTimeout, (short) 3, false);
        vtblCall(104, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* property */
    public int getSynchronousSpeakTimeout() throws ComJniException {
        Variant[] pv = new Variant[1];
        int pmsTimeout_ = 0;
        pv[0] = new Variant(pmsTimeout_, (short) 3, true);
        vtblCall(108, pv, ISpeechVoice.IID);
        // Reads back the value last stored through offset 104, using getInt.
        pmsTimeout_ = pv[0].getInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pmsTimeout_;
    }

    /* method and/or event */
    public int speak(String Text) throws ComJniException {
        // Uses three slots: text, flags, and the stream number the callee writes. This overload
        // fixes Flags at 0 and shares offset 112 with speak(String, int), so speak(t) sends
        // exactly what speak(t, 0) sends.
        Variant[] pv = new Variant[3];
        // (short) 8 is the type code used for every String argument in this class.
        pv[0] = new Variant(Text, (short) 8, false);
        int Flags = 0;
        pv[1] = new Variant(Flags, (short) 3, false);
        int pStreamNumber_ = 0;
        pv[2] = new Variant(pStreamNumber_, (short) 3, true);
        vtblCall(112, pv, ISpeechVoice.IID);
        // Only pv[2] is read back; pv[0] and pv[1] are inputs only.
        pStreamNumber_ = pv[2].getInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pStreamNumber_;
    }


    /* method and/or event */
    public int speak(String Text, int Flags) throws ComJniException {
        // The same layout as speak(String), but with caller-supplied flags.
        Variant[] pv = new Variant[3];
        pv[0] = new Variant(Text, (short) 8, false);
        pv[1] = new Variant(Flags, (short) 3, false);
        int pStreamNumber_ = 0;
        pv[2] = new Variant(pStreamNumber_, (short) 3, true);
        vtblCall(112, pv, ISpeechVoice.IID);
        pStreamNumber_ = pv[2].getInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pStreamNumber_;
    }


    /* method and/or event */
    public int speakStream(ISpeechBaseStream Stream) throws ComJniException {
        // Same shape as speak, but with the stream object in slot 0 and offset 116. Flags is 0
        // here, so this matches speakStream(Stream, 0).
        Variant[] pv = new Variant[3];
        pv[0] = new Variant(Stream, false);
        int Flags = 0;
        pv[1] = new Variant(Flags, (short) 3, false);
        int pStreamNumber_ = 0;
        pv[2] = new Variant(pStreamNumber_, (short) 3, true);
        vtblCall(116, pv, ISpeechVoice.IID);
        pStreamNumber_ = pv[2].getInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pStreamNumber_;
    }


    /* method and/or event */
    public int speakStream(ISpeechBaseStream Stream, int Flags)
            throws ComJniException {
        Variant[] pv = new Variant[3];
        // The caller's flags replace the 0 used by the one-argument overload.
        pv[0] = new Variant(Stream, false);
        pv[1] = new Variant(Flags, (short) 3, false);
        int pStreamNumber_ = 0;
        pv[2] = new Variant(pStreamNumber_, (short) 3, true);
        vtblCall(116, pv, ISpeechVoice.IID);
        pStreamNumber_ = pv[2].getInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pStreamNumber_;
    }


    /* method and/or event */
    public void pause() throws ComJniException {
        // With an empty array, vtblCall gets no arguments and the release loop body never runs.
        Variant[] pv = new Variant[0];
        vtblCall(120, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* method and/or event */
    public void resume() throws ComJniException {
        Variant[] pv = new Variant[0];
        // Resume has the same empty-argument form as pause, at the next offset, 124.
        vtblCall(124, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* method and/or event */
    public int skip(String Type, int NumItems) throws ComJniException {
        // Type is sent as a string and NumItems as an int. The count the callee reports comes back
        // in pv[2].
        Variant[] pv = new Variant[3];
        pv[0] = new Variant(Type, (short) 8, false);
        pv[1] = new Variant(NumItems, (short) 3, false);
        int pNumSkipped_ = 0;
        pv[2] = new Variant(pNumSkipped_, (short) 3, true);
        vtblCall(128, pv, ISpeechVoice.IID);
        pNumSkipped_ = pv[2].getInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pNumSkipped_;
    }

    /* method and/or event */
    public ISpeechObjectTokens getVoices() throws ComJniException {
        // Both attribute positions get empty strings, so all three getVoices overloads call offset
        // 132 with the same three-slot layout. getVoices() therefore sends what getVoices("", "")
        // sends.
        Variant[] pv = new Variant[3];
        pv[0] = new Variant("", (short) 8, false);
        pv[1] = new Variant("", (short) 8, false);
        ISpeechObjectTokens pObjectTokens_ = null;
        pv[2] = new Variant(pObjectTokens_, true);
        vtblCall(132, pv, ISpeechVoice.IID);
        // The token collection is detached from pv[2] and wrapped before the loop releases pv[2].
        pObjectTokens_ = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(pv[2].detachUnknownPtr(), false);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pObjectTokens_;
    }


    /* method and/or event */
    public ISpeechObjectTokens getVoices(String RequiredAttributes)
            throws ComJniException {
        Variant[] pv = new Variant[3];
        pv[0] = new Variant(RequiredAttributes, (short) 8, false);
        // Only OptionalAttributes gets the empty-string default here.
        pv[1] = new Variant("", (short) 8, false);
        ISpeechObjectTokens pObjectTokens_ = null;
        pv[2] = new Variant(pObjectTokens_, true);
        vtblCall(132, pv, ISpeechVoice.IID);
        pObjectTokens_ = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(pv[2].detachUnknownPtr(), false);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pObjectTokens_;
    }

    /* method and/or event */
    public ISpeechObjectTokens getVoices(String RequiredAttributes,
            String OptionalAttributes) throws ComJniException {
        Variant[] pv = new Variant[3];
        pv[0] = new Variant(RequiredAttributes, (short) 8, false);
        // Both filters come from the caller; a null String is passed to the Variant as given.
        pv[1] = new Variant(OptionalAttributes, (short) 8, false);
        ISpeechObjectTokens pObjectTokens_ = null;
        pv[2] = new Variant(pObjectTokens_, true);
        vtblCall(132, pv, ISpeechVoice.IID);
        pObjectTokens_ = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(pv[2].detachUnknownPtr(), false);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pObjectTokens_;
    }

    /* method and/or event */
    public ISpeechObjectTokens getAudioOutputs() throws ComJniException {
        // Mirrors getVoices at offset 136: getAudioOutputs() equals getAudioOutputs("", ""), and
        // the one-argument form fills in only the second string.
        Variant[] pv = new Variant[3];
        pv[0] = new Variant("", (short) 8, false);
        pv[1] = new Variant("", (short) 8, false);
        ISpeechObjectTokens pObjectTokens_ = null;
        pv[2] = new Variant(pObjectTokens_, true);
        vtblCall(136, pv, ISpeechVoice.IID);
        pObjectTokens_ = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(pv[2].detachUnknownPtr(), false);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pObjectTokens_;
    }


    /* method and/or event */
    public ISpeechObjectTokens getAudioOutputs(String RequiredAttributes)
            throws ComJniException {
        Variant[] pv = new Variant[3];
        pv[0] = new Variant(RequiredAttributes, (short) 8, false);
        // Only the optional attribute string gets the empty default.
        pv[1] = new Variant("", (short) 8, false);
        ISpeechObjectTokens pObjectTokens_ = null;
        pv[2] = new Variant(pObjectTokens_, true);
        vtblCall(136, pv, ISpeechVoice.IID);
        pObjectTokens_ = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(pv[2].detachUnknownPtr(), false);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pObjectTokens_;
    }


    /* method and/or event */
    public ISpeechObjectTokens getAudioOutputs(String RequiredAttributes,
            String OptionalAttributes) throws ComJniException {
        Variant[] pv = new Variant[3];
        pv[0] = new Variant(RequiredAttributes, (short) 8, false);
        // Both attribute strings are passed through unchanged.
        pv[1] = new Variant(OptionalAttributes, (short) 8, false);
        ISpeechObjectTokens pObjectTokens_ = null;
        pv[2] = new Variant(pObjectTokens_, true);
        vtblCall(136, pv, ISpeechVoice.IID);
        pObjectTokens_ = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(pv[2].detachUnknownPtr(), false);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pObjectTokens_;
    }


    /* method and/or event */
    public boolean waitUntilDone(int msTimeout) throws ComJniException {
        // pv[0] carries the timeout. pv[1] receives the boolean result, read with getBoolean after
        // the call at offset 140 returns.
        Variant[] pv = new Variant[2];
        pv[0] = new Variant(msTimeout, (short) 3, false);
        boolean pRetval_ = false;
        pv[1] = new Variant(pRetval_, true);
        vtblCall(140, pv, ISpeechVoice.IID);
        pRetval_ = pv[1].getBoolean();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pRetval_;
    }


    /* method and/or event */
    public int speakCompleteEvent() throws ComJniException {
        // Takes no input; the single Variant receives a stream number through getInt.
        Variant[] pv = new Variant[1];
        int pStreamNumber_ = 0;
        pv[0] = new Variant(pStreamNumber_, (short) 3, true);
        vtblCall(144, pv, ISpeechVoice.IID);
        pStreamNumber_ = pv[0].getInt();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pStreamNumber_;
    }


    /* method and/or event */
    public boolean isUISupported(String TypeOfUI) throws ComJniException {
        Variant[] pv = new Variant[3];
        // The ExtraData position is filled with Variant.createNoParam(), wrapped with true, so the
        // three-slot layout matches the two-argument overload.
        pv[0] = new Variant(TypeOfUI, (short) 8, false);
        //null ExtraData_
        pv[1] = new Variant(Variant.createNoParam(), true);
        boolean pSupported_ = false;
        pv[2] = new Variant(pSupported_, true);
        vtblCall(148, pv, ISpeechVoice.IID);
        pSupported_ = pv[2].getBoolean();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pSupported_;
    }

    /* method & event */
    public boolean isUISupported(String TypeOfUI,
            Variant[] ExtraData) throws ComJniException {
        Variant[] pv = new Variant[3];
        pv[0] = new Variant(TypeOfUI, (short) 8, false);
        // A null array sends a Variant built from a null NativeMemory with type code 12. Otherwise
        // only ExtraData[0] is used, so a non-null array must have at least one element, or an
        // ArrayIndexOutOfBoundsException is thrown before any native call.
        if (ExtraData == null) {
            pv[1] = new Variant((NativeMemory) null, (short) 12);
        } else {
            pv[1] = new Variant(ExtraData[0], true);
        }
        boolean pSupported_ = false;
        pv[2] = new Variant(pSupported_, true);
        vtblCall(148, pv, ISpeechVoice.IID);
        // The callee's value for slot 1 is copied into ExtraData[0] while pv[1] is still
        // unreleased, which gives the caller in-out behaviour on element 0 only.
        if (ExtraData != null) {
            ExtraData[0] = pv[1].getVariant();
        }
        pSupported_ = pv[2].getBoolean();
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
        return pSupported_;
    }

    /* method and/or event */
    public void displayUI(int hWndParent, String Title,
            String TypeOfUI) throws ComJniException {
        // Four slots with no result: the window handle as an int, two strings, and the ExtraData
        // position filled as in isUISupported(String).
        Variant[] pv = new Variant[4];
        pv[0] = new Variant(hWndParent, (short) 3, false);
        pv[1] = new Variant(Title, (short) 8, false);
        pv[2] = new Variant(TypeOfUI, (short) 8, false);
        //null ExtraData_
        pv[3] = new Variant(Variant.createNoParam(), true);
        vtblCall(152, pv, ISpeechVoice.IID);
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }

    /* method and/or event */
    public void displayUI(int hWndParent, String Title, String TypeOfUI,
            Variant[] ExtraData) throws ComJniException {
        Variant[] pv = new Variant[4];
        pv[0] = new Variant(hWndParent, (short) 3, false);
        pv[1] = new Variant(Title, (short) 8, false);
        pv[2] = new Variant(TypeOfUI, (short) 8, false);

        // Same null and element-0 handling as isUISupported(String, Variant[]): a null array sends
        // the null NativeMemory Variant, and an empty array throws before the call.
        if (ExtraData == null) {
            pv[3] = new Variant((NativeMemory) null, (short) 12);
        } else {
            pv[3] = new Variant(ExtraData[0], true);
        }
        vtblCall(152, pv, ISpeechVoice.IID);
        // Written back before the release loop, so ExtraData[0] holds whatever the call left in
        // slot 3.
        if (ExtraData != null) {
            ExtraData[0] = pv[3].getVariant();
        }
        for (int i = 0; i < pv.length; i++) {
            pv[i].release();
        }
    }
}
