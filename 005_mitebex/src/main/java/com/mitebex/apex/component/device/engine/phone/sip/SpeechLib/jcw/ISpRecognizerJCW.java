/*
 * Wraps a native speech-recognizer COM interface pointer so Java code can call its methods. Static
 * factories turn a raw pointer or an IUnknown into an instance, and return null for a zero pointer
 * or a null object. The constructors hand the pointer, the interface id and the reference flags to
 * ISpPropertiesJCW. Each instance method packs its arguments into an array of Variant, calls
 * vtblCall with a fixed number and ISpRecognizer.IID, copies any by-reference results back into
 * the caller's arrays or objects, and then releases every Variant it built. Object results come
 * back as new wrappers from ISpObjectTokenJCW, ISpStreamFormatJCW and ISpRecoContextJCW.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpObjectToken;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpPhrase;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpRecoContext;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpRecognizer;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpStreamFormat;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPRECOGNIZERSTATUS;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib._RemotableHandle;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Adds the recognizer calls on top of the calls inherited from ISpPropertiesJCW and declares no
 * fields of its own.
 */
public class ISpRecognizerJCW extends ISpPropertiesJCW implements ISpRecognizer {

    /**
     * A zero pointer yields null rather than a wrapper; otherwise addRef is passed unchanged to
     * the superclass, which decides whether to take an extra reference.
     */
    public static ISpRecognizer getISpRecognizerFromComPtr(int rawComPtr,
            boolean addRef) throws ComJniException {
        if (rawComPtr == 0) {
            return null;
        } else {
            return new ISpRecognizerJCW(rawComPtr, addRef);
        }
    }

    /**
     * Binds the wrapper to ISpRecognizer.IID through the single-argument constructor.
     */
    public static ISpRecognizer getISpRecognizerFromComPtr(int rawComPtr)
            throws ComJniException {
        if (rawComPtr == 0) {
            return null;
        } else {
            return new ISpRecognizerJCW(rawComPtr);
        }
    }

    /**
     * Returns null for a null object, otherwise wraps it against ISpRecognizer.IID.
     */
    public static ISpRecognizer getISpRecognizerFromUnknown(IUnknown unknown)
            throws ComJniException {
        if (unknown == null) {
            return null;
        } else {
            return new ISpRecognizerJCW(unknown);
        }
    }

    /**
     * Uses the three-argument constructor, so freeRef reaches the superclass together with
     * ISpRecognizer.IID; a zero pointer still yields null.
     */
    public static ISpRecognizer convertComPtrToISpRecognizer(int rawComPtr,
            boolean freeRef) throws ComJniException {
        if (rawComPtr == 0) {
            return null;
        } else {
            return new ISpRecognizerJCW(rawComPtr, true, freeRef);
        }
    }

    /**
     * Unlike the other constructors, this one passes no interface id, only the addRef flag.
     */
    protected ISpRecognizerJCW(int rawComPtr, boolean addRef)
            throws ComJniException {
        super(rawComPtr, addRef);
    }

    protected ISpRecognizerJCW(int rawComPtr) throws ComJniException {
        super(rawComPtr, ISpRecognizer.IID);
    }

    protected ISpRecognizerJCW(int rawComPtr, Guid iid) throws ComJniException {
        super(rawComPtr, iid);
    }

    protected ISpRecognizerJCW(IUnknown unknown) throws ComJniException {
        super(unknown, ISpRecognizer.IID);
    }

    protected ISpRecognizerJCW(IUnknown unknown, Guid iid)
            throws ComJniException {
        super(unknown, iid);
    }

    protected ISpRecognizerJCW(int rawComPtr, boolean addRef, boolean freeRef)
            throws ComJniException {
        super(rawComPtr, ISpRecognizer.IID, freeRef);
    }

    protected ISpRecognizerJCW(int rawComPtr, Guid iid, boolean freeRef)
            throws ComJniException {
        super(rawComPtr, iid, freeRef);
    }

    /**
     * The token goes as an input Variant with the false flag, which every argument that is not
     * read back uses here; nothing is copied back.
     */
    public void setRecognizer(ISpObjectToken p0) throws ComJniException {
        Variant vtblCallArgs[] = {new Variant(p0, false)};
        vtblCall(28, vtblCallArgs, ISpRecognizer.IID);
        // Releases every Variant once the call has returned.
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * Out-parameter pattern shared by the getters: the caller supplies an array whose slots
     * receive the results. With length 1 the element is sent as a by-reference Variant, and the
     * returned pointer is detached and wrapped. A longer array is sent whole as a C-style array,
     * so for length 3 getCStyleUnknownArrayValues(3) yields three raw pointers and each becomes a
     * wrapper, with a zero pointer leaving null in its slot. A null or empty array is wrapped as
     * is, and nothing is copied back.
     */
    public void getRecognizer(ISpObjectToken p0[]) throws ComJniException {
        Variant chainedArrayArgs0[] = {p0 != null && p0.length == 1 ? new Variant(
                p0[0], true) : Variant.wrapCStyleArray((IUnknown[]) p0)};
        vtblCall(32, chainedArrayArgs0, ISpRecognizer.IID);
        if (p0 != null && p0.length == 1) {
            // addRef is false, so the new wrapper takes no extra reference on the detached
            // pointer.
            p0[0] = ISpObjectTokenJCW
                    .getISpObjectTokenFromComPtr(
                            chainedArrayArgs0[0].detachUnknownPtr(), false);
        } else if (p0 != null && p0.length > 1) {
            int unwrapArray0tmp[] = chainedArrayArgs0[0]
                    .getCStyleUnknownArrayValues(p0.length);
            for (int i = 0; i < unwrapArray0tmp.length; i++) {
                p0[i] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr(
                        unwrapArray0tmp[i], false);
            }
        }
        // Release runs only after the results have been read, because they are taken from these
        // Variants.
        for (int i = 0; i < chainedArrayArgs0.length; i++) {
            chainedArrayArgs0[i].release();
        }
    }

    /**
     * p1 goes as an int Variant with type tag 3, the tag used for every int argument in this
     * class; p0 may be any IUnknown.
     */
    public void setInput(IUnknown p0, int p1) throws ComJniException {
        Variant vtblCallArgs[] = {new Variant(p0, false),
                new Variant(p1, (short) 3, false)};
        vtblCall(36, vtblCallArgs, ISpRecognizer.IID);
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * Same out-parameter handling as getRecognizer, with call number 40.
     */
    public void getInputObjectToken(ISpObjectToken p0[]) throws ComJniException {
        Variant chainedArrayArgs0[] = {p0 != null && p0.length == 1 ? new Variant(
                p0[0], true) : Variant.wrapCStyleArray((IUnknown[]) p0)};
        vtblCall(40, chainedArrayArgs0, ISpRecognizer.IID);
        if (p0 != null && p0.length == 1) {
            p0[0] = ISpObjectTokenJCW
                    .getISpObjectTokenFromComPtr(
                            chainedArrayArgs0[0].detachUnknownPtr(), false);
        } else if (p0 != null && p0.length > 1) {
            int unwrapArray0tmp[] = chainedArrayArgs0[0]
                    .getCStyleUnknownArrayValues(p0.length);
            for (int i = 0; i < unwrapArray0tmp.length; i++) {
                p0[i] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr(
                        unwrapArray0tmp[i], false);
            }
        }
        for (int i = 0; i < chainedArrayArgs0.length; i++) {
            chainedArrayArgs0[i].release();
        }
    }

    /**
     * Same pattern as getRecognizer, but each result is wrapped as an ISpStreamFormat.
     */
    public void getInputStream(ISpStreamFormat p0[]) throws ComJniException {
        Variant chainedArrayArgs0[] = {p0 != null && p0.length == 1 ? new Variant(
                p0[0], true) : Variant.wrapCStyleArray((IUnknown[]) p0)};
        vtblCall(44, chainedArrayArgs0, ISpRecognizer.IID);
        if (p0 != null && p0.length == 1) {
            p0[0] = ISpStreamFormatJCW
                    .getISpStreamFormatFromComPtr(
                            chainedArrayArgs0[0].detachUnknownPtr(), false);
        } else if (p0 != null && p0.length > 1) {
            int unwrapArray0tmp[] = chainedArrayArgs0[0]
                    .getCStyleUnknownArrayValues(p0.length);
            for (int i = 0; i < unwrapArray0tmp.length; i++) {
                p0[i] = ISpStreamFormatJCW.getISpStreamFormatFromComPtr(
                        unwrapArray0tmp[i], false);
            }
        }
        for (int i = 0; i < chainedArrayArgs0.length; i++) {
            chainedArrayArgs0[i].release();
        }
    }

    /**
     * Same pattern; each returned pointer becomes an ISpRecoContext wrapper, so calling with new
     * ISpRecoContext[1] leaves the new context in slot 0.
     */
    public void createRecoContext(ISpRecoContext p0[]) throws ComJniException {
        Variant chainedArrayArgs0[] = {p0 != null && p0.length == 1 ? new Variant(
                p0[0], true) : Variant.wrapCStyleArray((IUnknown[]) p0)};
        vtblCall(48, chainedArrayArgs0, ISpRecognizer.IID);
        if (p0 != null && p0.length == 1) {
            p0[0] = ISpRecoContextJCW.getISpRecoContextFromComPtr(
                    chainedArrayArgs0[0].detachUnknownPtr(), false);
        } else if (p0 != null && p0.length > 1) {
            int unwrapArray0tmp[] = chainedArrayArgs0[0]
                    .getCStyleUnknownArrayValues(p0.length);
            for (int i = 0; i < unwrapArray0tmp.length; i++) {
                p0[i] = ISpRecoContextJCW.getISpRecoContextFromComPtr(
                        unwrapArray0tmp[i], false);
            }
        }
        for (int i = 0; i < chainedArrayArgs0.length; i++) {
            chainedArrayArgs0[i].release();
        }
    }

    /**
     * Same handling as getRecognizer, with call number 52.
     */
    public void getRecoProfile(ISpObjectToken p0[]) throws ComJniException {
        Variant chainedArrayArgs0[] = {p0 != null && p0.length == 1 ? new Variant(
                p0[0], true) : Variant.wrapCStyleArray((IUnknown[]) p0)};
        vtblCall(52, chainedArrayArgs0, ISpRecognizer.IID);
        if (p0 != null && p0.length == 1) {
            p0[0] = ISpObjectTokenJCW
                    .getISpObjectTokenFromComPtr(
                            chainedArrayArgs0[0].detachUnknownPtr(), false);
        } else if (p0 != null && p0.length > 1) {
            int unwrapArray0tmp[] = chainedArrayArgs0[0]
                    .getCStyleUnknownArrayValues(p0.length);
            for (int i = 0; i < unwrapArray0tmp.length; i++) {
                p0[i] = ISpObjectTokenJCW.getISpObjectTokenFromComPtr(
                        unwrapArray0tmp[i], false);
            }
        }
        for (int i = 0; i < chainedArrayArgs0.length; i++) {
            chainedArrayArgs0[i].release();
        }
    }

    public void setRecoProfile(ISpObjectToken p0) throws ComJniException {
        Variant vtblCallArgs[] = {new Variant(p0, false)};
        vtblCall(56, vtblCallArgs, ISpRecognizer.IID);
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * Takes and returns nothing, so the caller sees only whether vtblCall throws ComJniException;
     * with the empty array the release loop does nothing.
     */
    public void isSharedInstance() throws ComJniException {
        Variant vtblCallArgs[] = {};
        vtblCall(60, vtblCallArgs, ISpRecognizer.IID);
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * A length-1 array sends its element by reference and reads it back with toInt. Any other
     * array, including a null one, goes through wrapCStyleArray and is refilled through
     * getCStyleArrayValues.
     */
    public void getRecoState(int p0[]) throws ComJniException {
        Variant chainedArrayArgs0[] = {p0 != null && p0.length == 1 ? new Variant(
                p0[0], (short) 3, true) : Variant.wrapCStyleArray(p0,
                (short) 3)};
        vtblCall(64, chainedArrayArgs0, ISpRecognizer.IID);
        if (p0 != null && p0.length == 1) {
            p0[0] = chainedArrayArgs0[0].toInt();
        } else {
            chainedArrayArgs0[0].getCStyleArrayValues(p0);
        }
        for (int i = 0; i < chainedArrayArgs0.length; i++) {
            chainedArrayArgs0[i].release();
        }
    }

    /**
     * Sends the state as an input int; nothing is read back.
     */
    public void setRecoState(int p0) throws ComJniException {
        Variant vtblCallArgs[] = {new Variant(p0, (short) 3, false)};
        vtblCall(68, vtblCallArgs, ISpRecognizer.IID);
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * Passes the address of the status object's own buffer, so anything the call writes lands in
     * p0 directly and no copy-back step is needed. A null status sends a zero address.
     */
    public void getStatus(SPRECOGNIZERSTATUS p0) throws ComJniException {
        Variant vtblCallArgs[] = {Variant
                .createByRefWrapper(p0 == null ? 0 : p0.getBuffer())};
        vtblCall(72, vtblCallArgs, ISpRecognizer.IID);
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * Only p1[0] is used: it is sent by reference and overwritten with the Guid the call returns.
     * A null p1 sends a null pointer Variant instead and skips the copy-back. p2 is wrapped as a
     * pointer-to-pointer and refilled through getPPVoidReturnValue after the call.
     */
    public void getFormat(int p0, Guid p1[], NativeMemory p2)
            throws ComJniException {
        Variant vtblCallArgs[] = {new Variant(p0, (short) 3, false),
                p1 == null ? new Variant((NativeMemory) null, (short) 29)
                        : new Variant(p1[0], true), Variant.createPPVoidWrapper(p2)};
        vtblCall(76, vtblCallArgs, ISpRecognizer.IID);
        if (p1 != null) {
            p1[0] = vtblCallArgs[1].getGuid();
        }
        vtblCallArgs[2].getPPVoidReturnValue(p2);
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * p0 and p3 follow the same length-1 versus array rule as getRecoState, while p1 and p2 are
     * inputs only. For example, with new short[1] and new int[1], the results are read back with
     * getShort into p0[0] and with getInt into p3[0].
     */
    public void isUISupported(short p0[], NativeMemory p1, int p2, int p3[])
            throws ComJniException {
        Variant vtblCallArgs[] = {
                p0 != null && p0.length == 1 ? new Variant(p0[0], (short) 18,
                        true) : Variant.wrapCStyleArray(p0, (short) 18),
                new Variant(p1), new Variant(p2, (short) 19, false),
                p3 != null && p3.length == 1 ? new Variant(p3[0], (short) 3,
                        true) : Variant.wrapCStyleArray(p3, (short) 3)};
        vtblCall(80, vtblCallArgs, ISpRecognizer.IID);
        if (p0 != null && p0.length == 1) {
            p0[0] = vtblCallArgs[0].getShort();
        } else {
            vtblCallArgs[0].getCStyleArrayValues(p0);
        }
        if (p3 != null && p3.length == 1) {
            p3[0] = vtblCallArgs[3].getInt();
        } else {
            vtblCallArgs[3].getCStyleArrayValues(p3);
        }
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * The handle is passed as the address of its buffer, or zero when it is null. p1 and p2 are
     * read back by the length-1 versus array rule, while p3 and p4 are inputs only.
     */
    public void displayUI(_RemotableHandle p0, short p1[], short p2[],
            NativeMemory p3, int p4) throws ComJniException {
        Variant vtblCallArgs[] = {
                Variant.createByRefWrapper(p0 == null ? 0 : p0.getBuffer()),
                p1 != null && p1.length == 1 ? new Variant(p1[0], (short) 18,
                        true) : Variant.wrapCStyleArray(p1, (short) 18),
                p2 != null && p2.length == 1 ? new Variant(p2[0], (short) 18,
                        true) : Variant.wrapCStyleArray(p2, (short) 18),
                new Variant(p3), new Variant(p4, (short) 19, false)};
        vtblCall(84, vtblCallArgs, ISpRecognizer.IID);
        if (p1 != null && p1.length == 1) {
            p1[0] = vtblCallArgs[1].getShort();
        } else {
            vtblCallArgs[1].getCStyleArrayValues(p1);
        }
        if (p2 != null && p2.length == 1) {
            p2[0] = vtblCallArgs[2].getShort();
        } else {
            vtblCallArgs[2].getCStyleArrayValues(p2);
        }
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * Sends the phrase as an input object and reads nothing back.
     */
    public void emulateRecognition(ISpPhrase p0) throws ComJniException {
        Variant vtblCallArgs[] = {new Variant(p0, false)};
        vtblCall(88, vtblCallArgs, ISpRecognizer.IID);
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

}
