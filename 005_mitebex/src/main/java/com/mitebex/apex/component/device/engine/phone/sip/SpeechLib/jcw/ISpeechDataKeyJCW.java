/*
 * Wraps a COM data-key object so that named values and subkeys can be read, written, enumerated
 * and deleted through vtblCall at fixed offsets under ISpeechDataKey.IID. Factories build
 * instances from a raw pointer or an IUnknown and return null for 0 or null input. Each method
 * packs its arguments into Variants, makes the call, reads any result from the Variant built with
 * true, and then releases every argument. openKey and createKey wrap the returned child keys with
 * the same factory, so each level of a key tree gets its own wrapper.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechDataKey;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechDataKeyJCW extends IDispatchJCW implements ISpeechDataKey, IDispatch
{
/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechDataKey getISpeechDataKeyFromComPtr(int addr, boolean flag) 
throws ComJniException
{
    if (addr==0)
	return null;

    return new ISpeechDataKeyJCW(addr, flag);
}

/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechDataKey getISpeechDataKeyFromComPtr(int addr) 
throws ComJniException
{
    if (addr==0)
	return null;

    return new ISpeechDataKeyJCW(addr);
}

/**
    Wraps an existing IUnknown; returns null if it is null.
*/
public static ISpeechDataKey getISpeechDataKeyFromUnknown(IUnknown other) 
throws ComJniException
{
    if (other==null)
	return null;

    return new ISpeechDataKeyJCW(other);
}

/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechDataKey convertComPtrToISpeechDataKey(int addr, boolean flag) 
throws ComJniException
{
    if (addr==0)
        return null;

    // Goes through the three-argument constructor, which sets the interface id to
    // ISpeechDataKey.IID and forwards flag.
    return new ISpeechDataKeyJCW(addr, true, flag);
}

/**
    The constructor is protected.  Use the static methods getISpeechDataKeyFromComPtr or
    getISpeechDataKeyFromUnknown instead.
*/
protected ISpeechDataKeyJCW(int addr, boolean flag) 
throws ComJniException
{
    super(addr, flag);
}

/**
    The constructor is protected.  Use the static methods getISpeechDataKeyFromComPtr or
    getISpeechDataKeyFromUnknown instead.
*/
protected ISpeechDataKeyJCW(int addr) 
throws ComJniException
{
    // Supplies ISpeechDataKey.IID as the interface id, while the Guid overloads accept any id the
    // caller passes.
    super(addr, ISpeechDataKey.IID);
}

/**
    The constructor is protected.  Use the static methods getISpeechDataKeyFromComPtr or
    getISpeechDataKeyFromUnknown instead.
*/
protected ISpeechDataKeyJCW(int addr, Guid guid) 
throws ComJniException
{
    super(addr, guid);
}

/**
    The constructor is protected.  Use the static methods getISpeechDataKeyFromComPtr or
    getISpeechDataKeyFromUnknown instead.
*/
protected ISpeechDataKeyJCW(IUnknown unknown) 
throws ComJniException
{
    super(unknown, ISpeechDataKey.IID);
}

/**
    The constructor is protected.  Use the static methods getISpeechDataKeyFromComPtr or
    getISpeechDataKeyFromUnknown instead.
*/
protected ISpeechDataKeyJCW(IUnknown unknown, Guid guid) 
throws ComJniException
{
    super(unknown, guid);
}

protected ISpeechDataKeyJCW(int ptr, boolean isNewRef, boolean flag) 
throws ComJniException
{
    super(ptr, ISpeechDataKey.IID, flag);
}

protected ISpeechDataKeyJCW(int ptr, Guid iid, boolean flag) 
throws ComJniException
{
    super(ptr, iid, flag);
}

public void setBinaryValue(java.lang.String valueName, Variant value) 
throws ComJniException
{
  // Every name argument in this class uses this same type code with false, so names are only sent
  // and are never read back.
  Variant p1 = new Variant(valueName, (short)8, false);
  // createVTblVArg converts the caller's Variant as it stands, unlike setStringValue and
  // setLongValue, which build typed Variants from plain Java values.
  Variant p2 = createVTblVArg(value);
  
  Variant args[] = { p1, p2 };
  vtblCall(28, args, ISpeechDataKey.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}

public Variant getBinaryValue(java.lang.String valueName) 
throws ComJniException
{
  // p2Var is the empty Variant that the output slot wraps, and the stored value is read out of
  // args[1] before release.
  Variant p2Var = new Variant();
  Variant p1 = new Variant(valueName, (short)8, false);
  Variant p2 = new Variant(p2Var, true);
  
  Variant args[] = { p1, p2 };
  vtblCall(32, args, ISpeechDataKey.IID);
  
  Variant ret = args[1].getVariant();

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public void setStringValue(java.lang.String valueName, java.lang.String value) 
throws ComJniException
{
  Variant p1 = new Variant(valueName, (short)8, false);
  Variant p2 = new Variant(value, (short)8, false);
  
  Variant args[] = { p1, p2 };
  vtblCall(36, args, ISpeechDataKey.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}

public java.lang.String getStringValue(java.lang.String valueName) 
throws ComJniException
{
  Variant p1 = new Variant(valueName, (short)8, false);
  // The output slot starts as a null string, and getString reads what the call wrote into it
  // before the loop releases it.
  Variant p2 = new Variant((java.lang.String)null, (short)8, true);
  
  Variant args[] = { p1, p2 };
  vtblCall(40, args, ISpeechDataKey.IID);
  
  java.lang.String ret = args[1].getString();

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public void setLongValue(java.lang.String valueName, int value) 
throws ComJniException
{
  Variant p1 = new Variant(valueName, (short)8, false);
  // The int value goes out under type code 3, the same code used for the int result slot in
  // getLongValue.
  Variant p2 = new Variant(value, (short)3, false);
  
  Variant args[] = { p1, p2 };
  vtblCall(44, args, ISpeechDataKey.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}

public int getLongValue(java.lang.String valueName) 
throws ComJniException
{
  Variant p1 = new Variant(valueName, (short)8, false);
  Variant p2 = new Variant(0, (short)3, true);
  
  Variant args[] = { p1, p2 };
  vtblCall(48, args, ISpeechDataKey.IID);
  
  // The result is read before release, because the loop below frees the slot that holds it.
  int ret = args[1].getInt();

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public ISpeechDataKey openKey(java.lang.String subKey) 
throws ComJniException
{
  Variant p1 = new Variant(subKey, (short)8, false);
  Variant p2 = new Variant((ISpeechDataKey)null, true);
  
  Variant args[] = { p1, p2 };
  vtblCall(52, args, ISpeechDataKey.IID);
  // The child key pointer is detached and wrapped with flag false, and a pointer of 0 gives null
  // instead of a wrapper.
  ISpeechDataKey ret = getISpeechDataKeyFromComPtr(args[1].detachUnknownPtr(), false);

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public ISpeechDataKey createKey(java.lang.String subKey) 
throws ComJniException
{
  Variant p1 = new Variant(subKey, (short)8, false);
  Variant p2 = new Variant((ISpeechDataKey)null, true);
  
  Variant args[] = { p1, p2 };
  vtblCall(56, args, ISpeechDataKey.IID);
  // The wrapping matches openKey, and the two methods differ only in their offsets, 52 and 56.
  ISpeechDataKey ret = getISpeechDataKeyFromComPtr(args[1].detachUnknownPtr(), false);

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public void deleteKey(java.lang.String subKey) 
throws ComJniException
{
  Variant p1 = new Variant(subKey, (short)8, false);
  
  Variant args[] = { p1 };
  // Only the subkey name is sent, and no slot is read back.
  vtblCall(60, args, ISpeechDataKey.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}

public void deleteValue(java.lang.String valueName) 
throws ComJniException
{
  Variant p1 = new Variant(valueName, (short)8, false);
  
  Variant args[] = { p1 };
  // Removes a named value rather than a subkey, using the next offset after deleteKey but the same
  // single-argument shape.
  vtblCall(64, args, ISpeechDataKey.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}

public java.lang.String enumKeys(int index) 
throws ComJniException
{
  Variant p1 = new Variant(index, (short)3, false);
  Variant p2 = new Variant((java.lang.String)null, (short)8, true);
  
  Variant args[] = { p1, p2 };
  // The index is only sent, and the name for that index comes back through the string slot.
  vtblCall(68, args, ISpeechDataKey.IID);
  
  java.lang.String ret = args[1].getString();

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public java.lang.String enumValues(int index) 
throws ComJniException
{
  Variant p1 = new Variant(index, (short)3, false);
  Variant p2 = new Variant((java.lang.String)null, (short)8, true);
  
  Variant args[] = { p1, p2 };
  // Mirrors enumKeys at the next offset, reading a value name rather than a subkey name from the
  // output slot.
  vtblCall(72, args, ISpeechDataKey.IID);
  
  java.lang.String ret = args[1].getString();

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}


}
