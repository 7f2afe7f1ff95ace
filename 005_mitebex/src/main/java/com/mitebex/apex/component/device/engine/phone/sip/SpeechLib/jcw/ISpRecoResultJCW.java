/*
 * Wraps a native recognition-result COM interface pointer and adds result-specific calls on top of
 * ISpPhraseJCW. Factories return null for a zero pointer or a null IUnknown; otherwise they build
 * a wrapper bound to ISpRecoResult.IID or to a given id. Each method packs its arguments into
 * Variants, calls vtblCall with a fixed slot number, copies output values back into the caller's
 * arrays, and releases every Variant last. Returned interface pointers are wrapped in the matching
 * class (ISpPhraseAltJCW, ISpStreamFormatJCW or ISpRecoContextJCW), always with detachFlag false.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpPhraseAlt;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpRecoContext;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpRecoResult;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpStreamFormat;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPRECORESULTTIMES;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.WaveFormatEx;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * The slot numbers here run from 28 to 52 in steps of four, one per method.
 */
public class ISpRecoResultJCW extends ISpPhraseJCW implements ISpRecoResult {

    /**
     * A zero pointer yields null; otherwise detachFlag is forwarded unchanged to ISpPhraseJCW.
     */
    public static ISpRecoResult getISpRecoResultFromComPtr(int comPtr, boolean detachFlag) throws ComJniException {
        if (comPtr == 0) {
            return null;
        } else {
            return new ISpRecoResultJCW(comPtr, detachFlag);
        }
    }

    public static ISpRecoResult getISpRecoResultFromComPtr(int comPtr) throws ComJniException {
        if (comPtr == 0) {
            return null;
        } else {
            return new ISpRecoResultJCW(comPtr);
        }
    }

    public static ISpRecoResult getISpRecoResultFromUnknown(IUnknown comObj) throws ComJniException {
        if (comObj == null) {
            return null;
        } else {
            return new ISpRecoResultJCW(comObj);
        }
    }

    /**
     * The literal true only selects the three-argument constructor; numRefs is passed on with
     * ISpRecoResult.IID.
     */
    public static ISpRecoResult convertComPtrToISpRecoResult(int comPtr, boolean numRefs) throws ComJniException {
        if (comPtr == 0) {
            return null;
        } else {
            return new ISpRecoResultJCW(comPtr, true, numRefs);
        }
    }

    protected ISpRecoResultJCW(int comPtr, boolean detachFlag) throws ComJniException {
        super(comPtr, detachFlag);

    }

    protected ISpRecoResultJCW(int comPtr) throws ComJniException {
        super(comPtr, ISpRecoResult.IID);

    }

    protected ISpRecoResultJCW(int comPtr, Guid protocol) throws ComJniException {
        super(comPtr, protocol);

    }

    protected ISpRecoResultJCW(IUnknown comObj) throws ComJniException {
        super(comObj, ISpRecoResult.IID);

    }

    protected ISpRecoResultJCW(IUnknown comObj, Guid protocol) throws ComJniException {
        super(comObj, protocol);

    }

    /**
     * dummyParam is never read; it only makes this signature differ from (int, boolean).
     */
    protected ISpRecoResultJCW(int comPtr, boolean dummyParam, boolean numRefs) throws ComJniException {
        super(comPtr, ISpRecoResult.IID, numRefs);
    }

    protected ISpRecoResultJCW(int comPtr, Guid protocol, boolean dummyParam) throws ComJniException {
        super(comPtr, protocol, dummyParam);

    }

    /**
     * The structure's buffer is passed by address, with 0 for null. No copy-back step follows, so
     * any output the call writes goes straight into that buffer.
     */
    public void getResultTimes(SPRECORESULTTIMES param0) throws ComJniException {
        Variant[] args = new Variant[1];
        args[0] = Variant.createByRefWrapper(param0 == null ? 0 : param0.getBuffer());
        vtblCall(28, args, ISpRecoResult.IID);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * Two outputs come back: ppResult receives phrase-alternate wrappers and pcPhraseAlts receives
     * a count. With one-element arrays, each is a single by-reference value. A longer ppResult
     * asks getCStyleUnknownArrayValues for ppResult.length pointers and wraps each one; for
     * example, a three-element array requests three. The three leading counts are sent as given
     * and are not checked against the array lengths.
     */
    public void getAlternates(int ulStartElement, int cElements, int cRequestCount, ISpPhraseAlt[] ppResult, int[] pcPhraseAlts) throws ComJniException {
        Variant[] args = new Variant[5];
        args[0] = new Variant(ulStartElement, (short) 19, false);
        args[1] = new Variant(cElements, (short) 19, false);
        args[2] = new Variant(cRequestCount, (short) 19, false);
        if (ppResult != null && ppResult.length == 1) {
            args[3] = new Variant(ppResult[0], true);
        } else {
            args[3] = Variant.wrapCStyleArray((IUnknown[]) ppResult);
        }
        short vt1 = (short) 19;
        if (pcPhraseAlts != null && pcPhraseAlts.length == 1) {
            args[4] = new Variant(pcPhraseAlts[0], vt1, true);
        } else {
            args[4] = Variant.wrapCStyleArray(pcPhraseAlts, vt1);
        }
        vtblCall(32, args, ISpRecoResult.IID);
        if (ppResult != null && ppResult.length == 1) {
            // The pointer is detached from the Variant before release, and the new wrapper is
            // built with detachFlag false.
            ppResult[0] = ISpPhraseAltJCW.getISpPhraseAltFromComPtr(args[3].detachUnknownPtr(), false);
        } else if (ppResult != null && ppResult.length > 1) {
            int[] pCtt = args[3].getCStyleUnknownArrayValues(ppResult.length);
            int i = 0;
            while (i < pCtt.length) {
                ppResult[i] = ISpPhraseAltJCW.getISpPhraseAltFromComPtr(pCtt[i], false);
                i++;
            }
        }
        // The count is read with getInt for a one-element array; otherwise the whole array is
        // refreshed with getCStyleArrayValues.
        if (pcPhraseAlts != null && pcPhraseAlts.length == 1) {
            pcPhraseAlts[0] = args[4].getInt();
        } else {
            args[4].getCStyleArrayValues(pcPhraseAlts);
        }
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }

    }

    /**
     * ppCoMemAudio takes the same single-slot or array path as ppResult in getAlternates, with
     * each returned pointer wrapped by ISpStreamFormatJCW. A null or empty array gets nothing
     * back.
     */
    public void getAudio(int ulStartElement, int cElements, ISpStreamFormat[] ppCoMemAudio) throws ComJniException {
        Variant[] args = new Variant[3];
        args[0] = new Variant(ulStartElement, (short) 19, false);
        args[1] = new Variant(cElements, (short) 19, false);
        if (ppCoMemAudio != null && ppCoMemAudio.length == 1) {
            args[2] = new Variant(ppCoMemAudio[0], true);
        } else {
            args[2] = Variant.wrapCStyleArray((IUnknown[]) ppCoMemAudio);
        }
        vtblCall(36, args, ISpRecoResult.IID);
        if (ppCoMemAudio != null && ppCoMemAudio.length == 1) {
            ppCoMemAudio[0] = ISpStreamFormatJCW.getISpStreamFormatFromComPtr(args[2].detachUnknownPtr(), false);
        } else if (ppCoMemAudio != null && ppCoMemAudio.length > 1) {
            int[] pCtt = args[2].getCStyleUnknownArrayValues(ppCoMemAudio.length);
            int i = 0;
            while (i < pCtt.length) {
                ppCoMemAudio[i] = ISpStreamFormatJCW.getISpStreamFormatFromComPtr(pCtt[i], false);
                i++;
            }
        }
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }

    }

    /**
     * Only pulStreamNumber is an output. It is copied back after the call, into element 0 for a
     * one-element array or across the whole array otherwise.
     */
    public void speakAudio(int ulStartElement, int cElements, int dwFlags, int[] pulStreamNumber) throws ComJniException {
        Variant[] args = new Variant[4];
        args[0] = new Variant(ulStartElement, (short) 19, false);
        args[1] = new Variant(cElements, (short) 19, false);
        args[2] = new Variant(dwFlags, (short) 19, false);
        short vt2 = (short) 19;
        if (pulStreamNumber != null && pulStreamNumber.length == 1) {
            args[3] = new Variant(pulStreamNumber[0], vt2, true);
        } else {
            args[3] = Variant.wrapCStyleArray(pulStreamNumber, vt2);
        }
        vtblCall(40, args, ISpRecoResult.IID);
        if (pulStreamNumber != null && pulStreamNumber.length == 1) {
            pulStreamNumber[0] = args[3].getInt();
        } else {
            args[3].getCStyleArrayValues(pulStreamNumber);
        }
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }

    }

    /**
     * The caller's NativeMemory is wrapped as a pointer-to-pointer and receives the pointer the
     * call returns; the data it points to is not copied into Java.
     */
    public void serialize(NativeMemory ppCoMemSerializedResult) throws ComJniException {
        Variant[] args = new Variant[1];
        args[0] = Variant.createPPVoidWrapper(ppCoMemSerializedResult);
        vtblCall(44, args, ISpRecoResult.IID);
        args[0].getPPVoidReturnValue(ppCoMemSerializedResult);
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * Only param0[0] is sent and written back. A null array is passed as a null NativeMemory
     * Variant, and a null format is sent as address 0.
     */
    public void scaleAudio(Guid[] param0, WaveFormatEx param1) throws ComJniException {
        Variant[] args = new Variant[2];
        if (param0 == null) {
            args[0] = new Variant((NativeMemory) null, (short) 29);
        } else {
            args[0] = new Variant(param0[0], true);
        }
        args[1] = Variant.createByRefWrapper(param1 == null ? 0 : param1.getBuffer());
        vtblCall(48, args, ISpRecoResult.IID);
        if (param0 != null) {
            param0[0] = args[0].getGuid();
        }
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }

    /**
     * Handles the arrays as getRecoContext in ISpRecoGrammarJCW does, but goes through slot 52 and
     * ISpRecoResult.IID.
     */
    public void getRecoContext(ISpRecoContext[] ppRecoContext) throws ComJniException {
        Variant[] args = new Variant[1];
        if (ppRecoContext != null && ppRecoContext.length == 1) {
            args[0] = new Variant(ppRecoContext[0], true);
        } else {
            args[0] = Variant.wrapCStyleArray((IUnknown[]) ppRecoContext);
        }
        vtblCall(52, args, ISpRecoResult.IID);
        if (ppRecoContext != null && ppRecoContext.length == 1) {
            ppRecoContext[0] = ISpRecoContextJCW.getISpRecoContextFromComPtr(args[0].detachUnknownPtr(), false);
        } else if (ppRecoContext != null && ppRecoContext.length > 1) {
            int[] pCtt = args[0].getCStyleUnknownArrayValues(ppRecoContext.length);
            int i = 0;
            while (i < pCtt.length) {
                ppRecoContext[i] = ISpRecoContextJCW.getISpRecoContextFromComPtr(pCtt[i], false);
                i++;
            }
        }
        // Release runs last because the wrapping above still reads from args[0].
        for (int i = 0; i < args.length; i++) {
            args[i].release();
        }
    }
}
