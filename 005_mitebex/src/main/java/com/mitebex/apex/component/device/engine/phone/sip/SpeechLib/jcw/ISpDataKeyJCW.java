/*
 * Wraps a native COM interface pointer so Java code can read and write named values and subkeys of
 * a hierarchical data key. Every instance method follows one pattern: it packs each argument into
 * a Variant, calls vtblCall with a method slot and ISpDataKey.IID, copies by-reference results
 * back into the caller's arrays, and releases each Variant. Names and string values travel as
 * short[] arrays, and an array of exactly one element is sent as a single by-reference scalar
 * rather than as an array. openKey and createKey return child keys as new wrappers of this same
 * class, built through getISpDataKeyFromComPtr.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpDataKey;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

/**
 * Every constructor is protected, so code outside this package and its subclasses gets instances
 * only through the static factories.
 */
public class ISpDataKeyJCW extends IUnknownJCW implements ISpDataKey, IUnknown {
    
    /**
     * Returns null for a zero pointer instead of building a wrapper. doAddRef is forwarded
     * unchanged, and openKey and createKey pass false here for pointers they have detached from a
     * Variant.
     */
    static public ISpDataKey getISpDataKeyFromComPtr(int nVal, boolean doAddRef) throws ComJniException {
        return (nVal == 0 ? null : (ISpDataKey) new ISpDataKeyJCW( nVal, doAddRef));
    }
    
    /**
     * Unlike the two-argument form, this passes ISpDataKey.IID to the superclass instead of an
     * add-ref flag, and still returns null for zero.
     */
    static public ISpDataKey getISpDataKeyFromComPtr(int nVal) throws ComJniException {
        return (nVal == 0 ? null : (ISpDataKey) new ISpDataKeyJCW( nVal));
    }
    
    /**
     * Wraps an existing IUnknown against ISpDataKey.IID, and a null input gives null rather than
     * an exception.
     */
    static public ISpDataKey getISpDataKeyFromUnknown(IUnknown in_refIUnknown) throws ComJniException {
        return (in_refIUnknown == null ? null : (ISpDataKey) new ISpDataKeyJCW( in_refIUnknown));
    }
    
    /**
     * Always passes true for doAddRef to the three-argument constructor, together with the
     * caller's doDetach.
     */
    static public ISpDataKey convertComPtrToISpDataKey(int nVal, boolean doDetach) throws ComJniException {
        return (nVal == 0 ? null : (ISpDataKey) new ISpDataKeyJCW( nVal, true, doDetach));
    }
    
    protected ISpDataKeyJCW(int nVal, boolean doAddRef) throws ComJniException {
        super(nVal, doAddRef);
    }
    
    protected ISpDataKeyJCW(int nVal) throws ComJniException {
        super(nVal,ISpDataKey.IID);
    }
    
    protected ISpDataKeyJCW(int nVal, Guid in_refInGuid) throws ComJniException {
        super(nVal, in_refInGuid);
    }
    
    protected ISpDataKeyJCW(IUnknown in_refIUnknown) throws ComJniException {
        super(in_refIUnknown,ISpDataKey.IID);
    }
    
    protected ISpDataKeyJCW(IUnknown in_refIUnknown, Guid in_refInGuid) throws ComJniException {
        super(in_refIUnknown, in_refInGuid);
    }
    
    
    protected ISpDataKeyJCW(int nVal, boolean doAddRef, boolean doDetach) throws ComJniException {
        super(nVal, ISpDataKey.IID, doDetach);
    }
    
    protected ISpDataKeyJCW(int nVal, Guid in_refInGuid, boolean doDetach) throws ComJniException {
        super(nVal, in_refInGuid, doDetach);
    }
    
    /**
     * Sends a binary value made of a key name, the byte count cbData passed by value, and the data
     * bytes. cbData is passed as given, whatever in_refpData.length is.
     */
    public void setData(short[] in_refpKeyName, int cbData, byte[] in_refpData) throws ComJniException {
Variant[] paramArray = new Variant[3];
// A name array of exactly one element goes as a scalar Variant built with true, like every
// parameter whose value is read back after the call. Null or any other length goes through
// wrapCStyleArray, so a name of 6 shorts is wrapped as an array while new short[]{x} becomes one
// scalar.
paramArray[0] = (in_refpKeyName != null && in_refpKeyName.length == 1) ? new Variant(in_refpKeyName[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpKeyName, (short) 18);
paramArray[1] = new Variant(cbData, (short) 19, false);
paramArray[2] = (in_refpData != null && in_refpData.length == 1) ? new Variant(in_refpData[0],(short) 17,true) : Variant.wrapCStyleArray(in_refpData, (short) 17);
vtblCall(12, paramArray, ISpDataKey.IID);

// This uses the same length test as the packing step, so the branch here always matches how
// paramArray[0] was built. A scalar Variant is therefore never read as an array, or the reverse.
// Input names are written back too, so the caller's array is refilled from the Variant.
if ((in_refpKeyName != null && in_refpKeyName.length == 1)) {
    in_refpKeyName[0] = paramArray[0].getShort();
} else {
    paramArray[0].getCStyleArrayValues(in_refpKeyName);
}
if ((in_refpData != null && in_refpData.length == 1)) {
    in_refpData[0] = paramArray[2].getByte();
} else {
    paramArray[2].getCStyleArrayValues(in_refpData);
}
// Release comes only after every copy-back, because the getters above read from these Variants.
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * Reads a binary value into caller-supplied arrays that are filled after the call. For
     * example, with out_refpcbData = new int[1], the count goes in as a scalar and getInt writes
     * the returned value into element 0.
     */
    public void getData(short[] in_refpKeyName, int[] out_refpcbData, byte[] out_refppData) throws ComJniException {
Variant[] paramArray = new Variant[3];
paramArray[0] = (in_refpKeyName != null && in_refpKeyName.length == 1) ? new Variant(in_refpKeyName[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpKeyName, (short) 18);
paramArray[1] = (out_refpcbData != null && out_refpcbData.length == 1) ? new Variant(out_refpcbData[0],(short) 19,true) : Variant.wrapCStyleArray(out_refpcbData, (short) 19);
paramArray[2] = (out_refppData != null && out_refppData.length == 1) ? new Variant(out_refppData[0],(short) 17,true) : Variant.wrapCStyleArray(out_refppData, (short) 17);
vtblCall(16, paramArray, ISpDataKey.IID);

if ((in_refpKeyName != null && in_refpKeyName.length == 1)) {
    in_refpKeyName[0] = paramArray[0].getShort();
} else {
    paramArray[0].getCStyleArrayValues(in_refpKeyName);
}
if ((out_refpcbData != null && out_refpcbData.length == 1)) {
    out_refpcbData[0] = paramArray[1].getInt();
} else {
    paramArray[1].getCStyleArrayValues(out_refpcbData);
}
// A one-element out_refppData receives a single byte through getByte, while any other array is
// filled by getCStyleArrayValues.
if ((out_refppData != null && out_refppData.length == 1)) {
    out_refppData[0] = paramArray[2].getByte();
} else {
    paramArray[2].getCStyleArrayValues(out_refppData);
}
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * Stores a string value. Both the value name and the text travel as short arrays under the
     * same one-element rule, and both are copied back after the call.
     */
    public void setStringValue(short[] in_refpValueName, short[] in_refpValue) throws ComJniException {
Variant[] paramArray = new Variant[2];
paramArray[0] = (in_refpValueName != null && in_refpValueName.length == 1) ? new Variant(in_refpValueName[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpValueName, (short) 18);
paramArray[1] = (in_refpValue != null && in_refpValue.length == 1) ? new Variant(in_refpValue[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpValue, (short) 18);
vtblCall(20, paramArray, ISpDataKey.IID);

if ((in_refpValueName != null && in_refpValueName.length == 1)) {
    in_refpValueName[0] = paramArray[0].getShort();
} else {
    paramArray[0].getCStyleArrayValues(in_refpValueName);
}
if ((in_refpValue != null && in_refpValue.length == 1)) {
    in_refpValue[0] = paramArray[1].getShort();
} else {
    paramArray[1].getCStyleArrayValues(in_refpValue);
}
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * The string comes back as native memory rather than a Java array. createPPVoidWrapper wraps
     * out_refppValue before the call, and getPPVoidReturnValue fills it afterwards, so the caller
     * reads the text from the NativeMemory.
     */
    public void getStringValue(short[] in_refpValueName, NativeMemory out_refppValue) throws ComJniException {
Variant[] paramArray = new Variant[2];
paramArray[0] = (in_refpValueName != null && in_refpValueName.length == 1) ? new Variant(in_refpValueName[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpValueName, (short) 18);
paramArray[1] = Variant.createPPVoidWrapper( out_refppValue );
vtblCall(24, paramArray, ISpDataKey.IID);

if ((in_refpValueName != null && in_refpValueName.length == 1)) {
    in_refpValueName[0] = paramArray[0].getShort();
} else {
    paramArray[0].getCStyleArrayValues(in_refpValueName);
}
paramArray[1].getPPVoidReturnValue(out_refppValue);
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * in_nValue is packed with false and never read back. The value name is still copied back
     * after the call.
     */
    public void setDWORD(short[] in_refpValueName, int in_nValue) throws ComJniException {
Variant[] paramArray = new Variant[2];
paramArray[0] = (in_refpValueName != null && in_refpValueName.length == 1) ? new Variant(in_refpValueName[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpValueName, (short) 18);
paramArray[1] = new Variant(in_nValue, (short) 19, false);
vtblCall(28, paramArray, ISpDataKey.IID);

if ((in_refpValueName != null && in_refpValueName.length == 1)) {
    in_refpValueName[0] = paramArray[0].getShort();
} else {
    paramArray[0].getCStyleArrayValues(in_refpValueName);
}
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * Reads a 32-bit value. Passing new int[1] gets it in out_refpnValue[0] through getInt, while
     * null or longer arrays go through the array path.
     */
    public void getDWORD(short[] in_refpValueName, int[] out_refpnValue) throws ComJniException {
Variant[] paramArray = new Variant[2];
paramArray[0] = (in_refpValueName != null && in_refpValueName.length == 1) ? new Variant(in_refpValueName[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpValueName, (short) 18);
paramArray[1] = (out_refpnValue != null && out_refpnValue.length == 1) ? new Variant(out_refpnValue[0],(short) 19,true) : Variant.wrapCStyleArray(out_refpnValue, (short) 19);
vtblCall(32, paramArray, ISpDataKey.IID);

if ((in_refpValueName != null && in_refpValueName.length == 1)) {
    in_refpValueName[0] = paramArray[0].getShort();
} else {
    paramArray[0].getCStyleArrayValues(in_refpValueName);
}
if ((out_refpnValue != null && out_refpnValue.length == 1)) {
    out_refpnValue[0] = paramArray[1].getInt();
} else {
    paramArray[1].getCStyleArrayValues(out_refpnValue);
}
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * Opens a named subkey and returns it in out_refppKey as a new wrapper.
     */
    public void openKey(short[] in_refpszSubKeyName, ISpDataKey[] out_refppKey) throws ComJniException {
Variant[] paramArray = new Variant[2];
paramArray[0] = (in_refpszSubKeyName != null && in_refpszSubKeyName.length == 1) ? new Variant(in_refpszSubKeyName[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpszSubKeyName, (short) 18);
// A single slot is sent as one by-reference IUnknown Variant holding out_refppKey[0]. Any other
// case casts the whole array and wraps it.
paramArray[1] = (out_refppKey != null && out_refppKey.length == 1) ? new Variant((IUnknown)out_refppKey[0],true) : Variant.wrapCStyleArray((IUnknown[])out_refppKey);
vtblCall(36, paramArray, ISpDataKey.IID);

if ((in_refpszSubKeyName != null && in_refpszSubKeyName.length == 1)) {
    in_refpszSubKeyName[0] = paramArray[0].getShort();
} else {
    paramArray[0].getCStyleArrayValues(in_refpszSubKeyName);
}
// detachUnknownPtr takes the pointer out of the Variant, and passing false as doAddRef hands that
// reference to the new wrapper. A zero pointer leaves null in out_refppKey[0].
if ((out_refppKey != null && out_refppKey.length == 1)) {
    out_refppKey[0] = getISpDataKeyFromComPtr( paramArray[1].detachUnknownPtr(), false );
} else if (out_refppKey != null && out_refppKey.length > 1){
int[] objArray = paramArray[1].getCStyleUnknownArrayValues(out_refppKey.length);
for (int i = 0; i < objArray.length; i++) {
    out_refppKey[i] = getISpDataKeyFromComPtr( objArray[i], false );
}
}
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * Handles its parameters exactly as openKey does and differs only in the slot passed to
     * vtblCall.
     */
    public void createKey(short[] in_refpszSubKeyName, ISpDataKey[] out_refppKey) throws ComJniException {
Variant[] paramArray = new Variant[2];
paramArray[0] = (in_refpszSubKeyName != null && in_refpszSubKeyName.length == 1) ? new Variant(in_refpszSubKeyName[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpszSubKeyName, (short) 18);
paramArray[1] = (out_refppKey != null && out_refppKey.length == 1) ? new Variant((IUnknown)out_refppKey[0],true) : Variant.wrapCStyleArray((IUnknown[])out_refppKey);
vtblCall(40, paramArray, ISpDataKey.IID);

if ((in_refpszSubKeyName != null && in_refpszSubKeyName.length == 1)) {
    in_refpszSubKeyName[0] = paramArray[0].getShort();
} else {
    paramArray[0].getCStyleArrayValues(in_refpszSubKeyName);
}
if ((out_refppKey != null && out_refppKey.length == 1)) {
    out_refppKey[0] = getISpDataKeyFromComPtr( paramArray[1].detachUnknownPtr(), false );
} else if (out_refppKey != null && out_refppKey.length > 1){
int[] objArray = paramArray[1].getCStyleUnknownArrayValues(out_refppKey.length);
for (int i = 0; i < objArray.length; i++) {
    out_refppKey[i] = getISpDataKeyFromComPtr( objArray[i], false );
}
}
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * Removes a named subkey. Only the name is sent, and it is copied back like every other
     * short-array argument.
     */
    public void deleteKey(short[] in_refpszSubKeyName) throws ComJniException {
Variant[] paramArray = new Variant[1];
paramArray[0] = (in_refpszSubKeyName != null && in_refpszSubKeyName.length == 1) ? new Variant(in_refpszSubKeyName[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpszSubKeyName, (short) 18);
vtblCall(44, paramArray, ISpDataKey.IID);

if ((in_refpszSubKeyName != null && in_refpszSubKeyName.length == 1)) {
    in_refpszSubKeyName[0] = paramArray[0].getShort();
} else {
    paramArray[0].getCStyleArrayValues(in_refpszSubKeyName);
}
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * Works like deleteKey, but acts on a named value and uses a different vtblCall slot.
     */
    public void deleteValue(short[] in_refpszValueName) throws ComJniException {
Variant[] paramArray = new Variant[1];
paramArray[0] = (in_refpszValueName != null && in_refpszValueName.length == 1) ? new Variant(in_refpszValueName[0],(short) 18,true) : Variant.wrapCStyleArray(in_refpszValueName, (short) 18);
vtblCall(48, paramArray, ISpDataKey.IID);

if ((in_refpszValueName != null && in_refpszValueName.length == 1)) {
    in_refpszValueName[0] = paramArray[0].getShort();
} else {
    paramArray[0].getCStyleArrayValues(in_refpszValueName);
}
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * Fetches the subkey name at position Index. Index goes by value, and the name comes back
     * through NativeMemory using the same pointer-to-pointer wrapper as getStringValue.
     */
    public void enumKeys(int Index, NativeMemory out_refppszSubKeyName) throws ComJniException {
Variant[] paramArray = new Variant[2];
paramArray[0] = new Variant(Index, (short) 19, false);
paramArray[1] = Variant.createPPVoidWrapper( out_refppszSubKeyName );
vtblCall(52, paramArray, ISpDataKey.IID);

paramArray[1].getPPVoidReturnValue(out_refppszSubKeyName);
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

    /**
     * Counterpart of enumKeys for value names, where only the vtblCall slot differs.
     */
    public void enumValues(int Index, NativeMemory out_refppszValueName) throws ComJniException {
Variant[] paramArray = new Variant[2];
paramArray[0] = new Variant(Index, (short) 19, false);
paramArray[1] = Variant.createPPVoidWrapper( out_refppszValueName );
vtblCall(56, paramArray, ISpDataKey.IID);

paramArray[1].getPPVoidReturnValue(out_refppszValueName);
for (int i = 0; i < paramArray.length; i++){
    paramArray[i].release();
} // for
    }

}
