/*
 * Wraps a native recognition-grammar COM interface pointer so Java code can call its methods.
 * Static factories turn a raw pointer or an IUnknown into a wrapper, returning null for a zero
 * pointer or a null object. Constructors pass the pointer and an interface id up to
 * ISpGrammarBuilderJCW. Every instance method follows one sequence: pack the arguments into
 * Variant objects, call vtblCall with a slot number and ISpRecoGrammar.IID, copy any output values
 * back into the caller's arrays, then release every Variant. Output parameters are passed as
 * arrays, and a one-element array is treated as a single by-reference value.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpRecoContext;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpRecoGrammar;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPBINARYGRAMMAR;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.tagSPTEXTSELECTIONINFO;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IStream;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * The slot numbers passed to vtblCall here run from 44 to 112 in steps of four, one per method,
 * except the two saveCmd overloads, which share 108.
 */
public class ISpRecoGrammarJCW extends ISpGrammarBuilderJCW implements ISpRecoGrammar {

    /**
     * A zero pointer yields null instead of a wrapper; otherwise detachFlag is forwarded unchanged
     * to the parent constructor.
     */
    public static ISpRecoGrammar getISpRecoGrammarFromComPtr(int comPtr, boolean detachFlag) throws ComJniException {
        if (comPtr == 0) {
            return null;
        } else {
            return new ISpRecoGrammarJCW(comPtr, detachFlag);
        }
    }

    /**
     * Without a flag, the pointer is bound to ISpRecoGrammar.IID through the single-int
     * constructor; a zero pointer still gives null.
     */
    public static ISpRecoGrammar getISpRecoGrammarFromComPtr(int comPtr) throws ComJniException {
        if (comPtr == 0) {
            return null;
        } else {
            return new ISpRecoGrammarJCW(comPtr);
        }
    }

    /**
     * Wraps an existing IUnknown under ISpRecoGrammar.IID; a null input gives null.
     */
    public static ISpRecoGrammar getISpRecoGrammarFromUnknown(IUnknown comObj) throws ComJniException {
        if (comObj == null) {
            return null;
        } else {
            return new ISpRecoGrammarJCW(comObj);
        }
    }

    /**
     * The literal true only selects the (int, boolean, boolean) constructor; numRefs goes on to
     * the parent together with ISpRecoGrammar.IID.
     */
    public static ISpRecoGrammar convertComPtrToISpRecoGrammar(int comPtr, boolean numRefs) throws ComJniException {
        if (comPtr == 0) {
            return null;
        } else {
            return new ISpRecoGrammarJCW(comPtr, true, numRefs);
        }
    }

    protected ISpRecoGrammarJCW(int comPtr, boolean detachFlag) throws ComJniException {
        super(comPtr, detachFlag);

    }

    /**
     * Binds the pointer to ISpRecoGrammar.IID; the overloads that take a Guid let the caller give
     * another id instead.
     */
    protected ISpRecoGrammarJCW(int comPtr) throws ComJniException {
        super(comPtr, ISpRecoGrammar.IID);

    }

    protected ISpRecoGrammarJCW(int comPtr, Guid protocol) throws ComJniException {
        super(comPtr, protocol);

    }

    protected ISpRecoGrammarJCW(IUnknown comObj) throws ComJniException {
        super(comObj, ISpRecoGrammar.IID);

    }

    protected ISpRecoGrammarJCW(IUnknown comObj, Guid protocol) throws ComJniException {
        super(comObj, protocol);

    }

    /**
     * dummyParam is never read; its only effect is to make this signature differ from (int,
     * boolean).
     */
    protected ISpRecoGrammarJCW(int comPtr, boolean dummyParam, boolean numRefs) throws ComJniException {
        super(comPtr, ISpRecoGrammar.IID, numRefs);
    }

    protected ISpRecoGrammarJCW(int comPtr, Guid protocol, boolean dummyParam) throws ComJniException {
        super(comPtr, protocol, dummyParam);

    }

    /**
     * A one-element array is sent as a single by-reference value, and its element is overwritten
     * with the result. Any other array, including null or a longer one, is wrapped whole, and its
     * values are copied back with getCStyleArrayValues.
     */
    public void getGrammarId(long[] grammarId) throws ComJniException {
        Variant[] args = new Variant[1];
        short vt0 = (short) 21;
        if (grammarId != null && grammarId.length == 1) {
            args[0] = new Variant(grammarId[0], vt0, true);
        } else {
            args[0] = Variant.wrapCStyleArray(grammarId, vt0);
        }
        vtblCall(44, args, ISpRecoGrammar.IID);
        if (grammarId != null && grammarId.length == 1) {
            grammarId[0] = args[0].getLong();
        } else {
            args[0].getCStyleArrayValues(grammarId);
        }
        // Release comes after the copy-back because the copy reads from these Variants.
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * On return, a one-element array receives a new ISpRecoContextJCW built from the detached
     * pointer with detachFlag false. For a longer array, one pointer per element is requested and
     * each is wrapped the same way; for example, a two-element array calls
     * getCStyleUnknownArrayValues(2). A null or empty array gets nothing copied back.
     */
    public void getRecoContext(ISpRecoContext[] context) throws ComJniException {
        Variant[] args = new Variant[1];
        if (context != null && context.length == 1) {
            args[0] = new Variant(context[0], true);
        } else {
            args[0] = Variant.wrapCStyleArray((IUnknown[]) context);
        }
        vtblCall(48, args, ISpRecoGrammar.IID);
        if (context != null && context.length == 1) {
            // detachUnknownPtr takes the pointer out of the Variant before the release loop runs.
            context[0] = ISpRecoContextJCW.getISpRecoContextFromComPtr(args[0].detachUnknownPtr(), false);
        } else if (context != null && context.length > 1) {
            int[] pCtt = args[0].getCStyleUnknownArrayValues(context.length);
            int i = 0;
            while (i < pCtt.length) {
                context[i] = ISpRecoContextJCW.getISpRecoContextFromComPtr(pCtt[i], false);
                i++;
            }
        }
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * Both arguments are inputs, so there is no copy-back step before the release.
     */
    public void loadCmdFromFile(String param0, int param1) throws ComJniException {
        Variant[] args = new Variant[2];
        args[0] = new Variant(param0, (short) 31, false);
        args[1] = new Variant(param1, (short) 3, false);
        vtblCall(52, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * Only element 0 of param0 is sent, by reference, and it is overwritten with the Guid left
     * there by the call. A null array is sent as a null NativeMemory Variant instead. A non-null
     * empty array throws ArrayIndexOutOfBoundsException at param0[0].
     */
    public void loadCmdFromObject(Guid[] param0, String param1, int param2) throws ComJniException {
        Variant[] args = new Variant[3];
        if (param0 == null) {
            args[0] = new Variant((NativeMemory) null, (short) 29);
        } else {
            args[0] = new Variant(param0[0], true);
        }
        args[1] = new Variant(param1, (short) 31, false);
        args[2] = new Variant(param2, (short) 3, false);
        vtblCall(56, args, ISpRecoGrammar.IID);
        if (param0 != null) {
            param0[0] = args[0].getGuid();
        }
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * The NativeMemory argument goes through the plain Variant(NativeMemory) constructor, while
     * the two strings, the short and the int each get an explicit type code.
     */
    public void loadCmdFromResource(NativeMemory param0, String param1, String param2, short param3, int param4) throws ComJniException {
        Variant[] args = new Variant[5];
        args[0] = new Variant(param0);
        args[1] = new Variant(param1, (short) 31, false);
        args[2] = new Variant(param2, (short) 31, false);
        args[3] = new Variant(param3, (short) 18, false);
        args[4] = new Variant(param4, (short) 3, false);
        vtblCall(60, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * The structure's native buffer is passed by address, and a null structure is sent as address
     * 0 rather than throwing.
     */
    public void loadCmdFromMemory(SPBINARYGRAMMAR param0, int param1) throws ComJniException {
        Variant[] args = new Variant[2];
        args[0] = Variant.createByRefWrapper(param0 == null ? 0 : param0.getBuffer());
        args[1] = new Variant(param1, (short) 3, false);
        vtblCall(64, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * Handles the Guid array as loadCmdFromObject does: null becomes a null Variant; otherwise
     * element 0 is passed by reference and written back after the call.
     */
    public void loadCmdFromProprietaryGrammar(Guid[] param0, String param1, NativeMemory param2, int param3, int param4) throws ComJniException {
        Variant[] args = new Variant[5];
        if (param0 == null) {
            args[0] = new Variant((NativeMemory) null, (short) 29);
        } else {
            args[0] = new Variant(param0[0], true);
        }
        args[1] = new Variant(param1, (short) 31, false);
        args[2] = new Variant(param2);
        args[3] = new Variant(param3, (short) 19, false);
        args[4] = new Variant(param4, (short) 3, false);
        vtblCall(68, args, ISpRecoGrammar.IID);
        if (param0 != null) {
            param0[0] = args[0].getGuid();
        }
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * param1 is forwarded as raw native memory with no conversion, and nothing is read back.
     */
    public void setRuleState(String param0, NativeMemory param1, int param2) throws ComJniException {
        Variant[] args = new Variant[3];
        args[0] = new Variant(param0, (short) 31, false);
        args[1] = new Variant(param1);
        args[2] = new Variant(param2, (short) 3, false);
        vtblCall(72, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    public void setRuleIdState(int param0, int param1) throws ComJniException {
        Variant[] args = new Variant[2];
        args[0] = new Variant(param0, (short) 19, false);
        args[1] = new Variant(param1, (short) 3, false);
        vtblCall(76, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * Both arguments are inputs only; the call returns nothing to the caller beyond a possible
     * ComJniException.
     */
    public void loadDictation(String param0, int param1) throws ComJniException {
        Variant[] args = new Variant[2];
        args[0] = new Variant(param0, (short) 31, false);
        args[1] = new Variant(param1, (short) 3, false);
        vtblCall(80, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * With no arguments the array has length 0, so the release loop runs zero times.
     */
    public void unloadDictation() throws ComJniException {
        Variant[] args = new Variant[0];
        vtblCall(84, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    public void setDictationState(int param0) throws ComJniException {
        Variant[] args = new Variant[1];
        args[0] = new Variant(param0, (short) 3, false);
        vtblCall(88, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * cchText is sent as given and is not computed from pText.length. pText follows the
     * one-element rule: a single element goes by reference, any other array is wrapped whole, and
     * in either case its contents are copied back after the call. param2's buffer is passed by
     * address, or 0 when it is null.
     */
    public void setWordSequenceData(short[] pText, int cchText, tagSPTEXTSELECTIONINFO param2) throws ComJniException {
        Variant[] args = new Variant[3];
        short vt0 = (short) 18;
        if (pText != null && pText.length == 1) {
            args[0] = new Variant(pText[0], vt0, true);
        } else {
            args[0] = Variant.wrapCStyleArray(pText, vt0);
        }
        args[1] = new Variant(cchText, (short) 19, false);
        args[2] = Variant.createByRefWrapper(param2 == null ? 0 : param2.getBuffer());
        vtblCall(92, args, ISpRecoGrammar.IID);
        if (pText != null && pText.length == 1) {
            pText[0] = args[0].getShort();
        } else {
            args[0].getCStyleArrayValues(pText);
        }
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }

    }

    /**
     * A null selection is sent as address 0, and nothing is read back afterwards.
     */
    public void setTextSelection(tagSPTEXTSELECTIONINFO param0) throws ComJniException {
        Variant[] args = new Variant[1];
        args[0] = Variant.createByRefWrapper(param0 == null ? 0 : param0.getBuffer());
        vtblCall(96, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * The result lands in pPron: with a one-element array it is read back through toInt into
     * pPron[0]; otherwise the whole array is refreshed from the wrapped Variant.
     */
    public void isPronounceable(String param0, int[] pPron) throws ComJniException {
        Variant[] args = new Variant[2];
        args[0] = new Variant(param0, (short) 31, false);
        short vt0 = (short) 3;
        if (pPron != null && pPron.length == 1) {
            args[1] = new Variant(pPron[0], vt0, true);
        } else {
            args[1] = Variant.wrapCStyleArray(pPron, vt0);
        }
        vtblCall(100, args, ISpRecoGrammar.IID);
        if (pPron != null && pPron.length == 1) {
            pPron[0] = args[1].toInt();
        } else {
            args[1].getCStyleArrayValues(pPron);
        }
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }

    }

    public void setGrammarState(int param0) throws ComJniException {
        Variant[] args = new Variant[1];
        args[0] = new Variant(param0, (short) 3, false);
        vtblCall(104, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * The second slot receives a fresh NativeMemory that nothing keeps a reference to, so anything
     * written there is not returned to the caller.
     */
    public void saveCmd(IStream param0) throws ComJniException {
        Variant[] args = new Variant[2];
        args[0] = new Variant(param0, false);
        args[1] = new Variant(new NativeMemory());
        vtblCall(108, args, ISpRecoGrammar.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * Uses the same slot, 108, as the one-argument overload, but wraps pszCoMemErrorText as a
     * pointer-to-pointer and copies the returned pointer into it after the call.
     */
    public void saveCmd(IStream param0, NativeMemory pszCoMemErrorText) throws ComJniException {
        Variant[] args = new Variant[2];
        args[0] = new Variant(param0, false);
        args[1] = Variant.createPPVoidWrapper(pszCoMemErrorText);
        vtblCall(108, args, ISpRecoGrammar.IID);
        args[1].getPPVoidReturnValue(pszCoMemErrorText);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * Follows the same one-element or whole-array pattern as isPronounceable; a null pState is
     * handed to wrapCStyleArray unchanged rather than being rejected.
     */
    public void getGrammarState(int[] pState) throws ComJniException {
        Variant[] args = new Variant[1];
        short vt0 = (short) 3;
        if (pState != null && pState.length == 1) {
            args[0] = new Variant(pState[0], vt0, true);
        } else {
            args[0] = Variant.wrapCStyleArray(pState, vt0);
        }
        vtblCall(112, args, ISpRecoGrammar.IID);
        if (pState != null && pState.length == 1) {
            pState[0] = args[0].toInt();
        } else {
            args[0].getCStyleArrayValues(pState);
        }
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }

    }
}
