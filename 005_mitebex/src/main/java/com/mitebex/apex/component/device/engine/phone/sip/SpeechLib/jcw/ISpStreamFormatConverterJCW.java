/*
 * Wraps a native stream-format-converter COM pointer on top of ISpStreamFormatJCW. Static
 * factories return null for a zero pointer or a null object, and otherwise build a wrapper bound
 * to ISpStreamFormatConverter.IID or to a given id. Each call packs its arguments into Variant
 * objects, invokes vtblCall against ISpStreamFormatConverter.IID, copies results into the caller's
 * arrays, and releases every Variant afterwards. setBaseStream and getBaseStream both exchange
 * ISpStreamFormat objects, and the getter wraps each returned pointer through ISpStreamFormatJCW.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpStreamFormat;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpStreamFormatConverter;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.WaveFormatEx;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class ISpStreamFormatConverterJCW extends ISpStreamFormatJCW implements
        ISpStreamFormatConverter {

    /**
     * A zero pointer yields null; otherwise addRef is passed unchanged to the superclass.
     */
    public static ISpStreamFormatConverter getISpStreamFormatConverterFromComPtr(
            int rawComPtr, boolean addRef) throws ComJniException {
        if (rawComPtr == 0) {
            return null;
        } else {
            return new ISpStreamFormatConverterJCW(rawComPtr, addRef);
        }
    }

    public static ISpStreamFormatConverter getISpStreamFormatConverterFromComPtr(
            int rawComPtr) throws ComJniException {
        if (rawComPtr == 0) {
            return null;
        } else {
            return new ISpStreamFormatConverterJCW(rawComPtr);
        }
    }

    public static ISpStreamFormatConverter getISpStreamFormatConverterFromUnknown(
            IUnknown unknown) throws ComJniException {
        if (unknown == null) {
            return null;
        } else {
            return new ISpStreamFormatConverterJCW(unknown);
        }
    }

    /**
     * Uses the three-argument constructor, which forwards freeRef together with
     * ISpStreamFormatConverter.IID.
     */
    public static ISpStreamFormatConverter convertComPtrToISpStreamFormatConverter(
            int rawComPtr, boolean freeRef) throws ComJniException {
        if (rawComPtr == 0) {
            return null;
        } else {
            return new ISpStreamFormatConverterJCW(rawComPtr, true, freeRef);
        }
    }

    protected ISpStreamFormatConverterJCW(int rawComPtr, boolean addRef)
            throws ComJniException {
        super(rawComPtr, addRef);
    }

    protected ISpStreamFormatConverterJCW(int rawComPtr) throws ComJniException {
        super(rawComPtr, ISpStreamFormatConverter.IID);
    }

    protected ISpStreamFormatConverterJCW(int rawComPtr, Guid iid)
            throws ComJniException {
        super(rawComPtr, iid);
    }

    protected ISpStreamFormatConverterJCW(IUnknown unknown)
            throws ComJniException {
        super(unknown, ISpStreamFormatConverter.IID);
    }

    protected ISpStreamFormatConverterJCW(IUnknown unknown, Guid iid)
            throws ComJniException {
        super(unknown, iid);
    }

    protected ISpStreamFormatConverterJCW(int rawComPtr, boolean addRef,
            boolean freeRef) throws ComJniException {
        super(rawComPtr, ISpStreamFormatConverter.IID, freeRef);
    }

    protected ISpStreamFormatConverterJCW(int rawComPtr, Guid iid,
            boolean freeRef) throws ComJniException {
        super(rawComPtr, iid, freeRef);
    }

    /**
     * p0 goes as an input object and both ints as input Variants with type tag 3; nothing is read
     * back.
     */
    public void setBaseStream(ISpStreamFormat p0, int p1, int p2)
            throws ComJniException {
        Variant vtblCallArgs[] = {new Variant(p0, false),
                new Variant(p1, (short) 3, false),
                new Variant(p2, (short) 3, false)};
        vtblCall(60, vtblCallArgs, ISpStreamFormatConverter.IID);
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * A one-element array has its element sent by reference and replaced by a wrapper around the
     * returned pointer, created with addRef false. A longer array is sent whole and refilled slot
     * by slot, with a zero pointer leaving null. A null or empty array is passed through and left
     * untouched.
     */
    public void getBaseStream(ISpStreamFormat p0[]) throws ComJniException {
        Variant chainedArrayArgs0[] = {p0 != null && p0.length == 1 ? new Variant(
                p0[0], true) : Variant.wrapCStyleArray((IUnknown[]) p0)};
        vtblCall(64, chainedArrayArgs0, ISpStreamFormatConverter.IID);
        if (p0 != null && p0.length == 1) {
            p0[0] = ISpStreamFormatJCW.getISpStreamFormatFromComPtr(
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
     * Only p0[0] is sent, and it is overwritten with the Guid the call leaves; a null p0 sends a
     * null pointer and skips the copy-back. The format is passed as the address of its buffer, or
     * as zero when p1 is null.
     */
    public void setFormat(Guid p0[], WaveFormatEx p1) throws ComJniException {
        Variant vtblCallArgs[] = {
                p0 == null ? new Variant((NativeMemory) null, (short) 29)
                        : new Variant(p0[0], true),
                Variant
                        .createByRefWrapper(p1 == null ? 0 : p1.getBuffer())};
        vtblCall(68, vtblCallArgs, ISpStreamFormatConverter.IID);
        if (p0 != null) {
            p0[0] = vtblCallArgs[0].getGuid();
        }
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * Takes no arguments, so the only visible outcome is whether vtblCall throws.
     */
    public void resetSeekPosition() throws ComJniException {
        Variant vtblCallArgs[] = {};
        vtblCall(72, vtblCallArgs, ISpStreamFormatConverter.IID);
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * p0 is an input long, and p1 receives the result; both carry type tag 21. With new long[1]
     * the element is sent by reference and read back with getLong. Any other array, including a
     * null one, goes through wrapCStyleArray and getCStyleArrayValues, so a length-4 array is
     * passed whole and refilled that way.
     */
    public void scaleConvertedToBaseOffset(long p0, long p1[])
            throws ComJniException {
        Variant vtblCallArgs[] = {new Variant(p0, (short) 21, false),
                p1 != null && p1.length == 1 ? new Variant(p1[0], (short) 21,
                        true) : Variant.wrapCStyleArray(p1, (short) 21)};
        vtblCall(76, vtblCallArgs, ISpStreamFormatConverter.IID);
        if (p1 != null && p1.length == 1) {
            p1[0] = vtblCallArgs[1].getLong();
        } else {
            vtblCallArgs[1].getCStyleArrayValues(p1);
        }
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }

    /**
     * Uses the same argument and copy-back handling as scaleConvertedToBaseOffset, differing only
     * in call number 80.
     */
    public void scaleBaseToConvertedOffset(long p0, long p1[])
            throws ComJniException {
        Variant vtblCallArgs[] = {new Variant(p0, (short) 21, false),
                p1 != null && p1.length == 1 ? new Variant(p1[0], (short) 21,
                        true) : Variant.wrapCStyleArray(p1, (short) 21)};
        vtblCall(80, vtblCallArgs, ISpStreamFormatConverter.IID);
        if (p1 != null && p1.length == 1) {
            p1[0] = vtblCallArgs[1].getLong();
        } else {
            vtblCallArgs[1].getCStyleArrayValues(p1);
        }
        for (int i = 0; i < vtblCallArgs.length; i++) {
            vtblCallArgs[i].release();
        }
    }
}
