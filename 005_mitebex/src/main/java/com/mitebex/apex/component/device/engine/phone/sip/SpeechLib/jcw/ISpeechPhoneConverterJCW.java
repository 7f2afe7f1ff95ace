/*
 * Exposes a COM phone converter through ISpeechPhoneConverter, forwarding each call by vtable
 * offset under ISpeechPhoneConverter.IID. A language id is held on the native side through the
 * getter and setter pair. phoneToId turns a phoneme string into ids returned as a Variant, and
 * idToPhone turns a Variant of ids back into a string. Arguments are marshalled and released the
 * same way as in the other wrappers in this package.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhoneConverter;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechPhoneConverterJCW
  extends IDispatchJCW implements ISpeechPhoneConverter, IDispatch
{
  public static ISpeechPhoneConverter getISpeechPhoneConverterFromComPtr(int comPtr, boolean ownsRef)
    throws ComJniException
  {
    return comPtr == 0 ? null : new ISpeechPhoneConverterJCW(comPtr, ownsRef);
  }
  
  public static ISpeechPhoneConverter getISpeechPhoneConverterFromComPtr(int comPtr)
    throws ComJniException {
    return comPtr == 0 ? null : new ISpeechPhoneConverterJCW(comPtr);
  }
  
  public static ISpeechPhoneConverter getISpeechPhoneConverterFromUnknown(IUnknown unk)
    throws ComJniException {
    return unk == null ? null : new ISpeechPhoneConverterJCW(unk);
  }
  

  public static ISpeechPhoneConverter convertComPtrToISpeechPhoneConverter(int comPtr, boolean needToAddRef)
    throws ComJniException
  {
    return comPtr == 0 ? null : new ISpeechPhoneConverterJCW(comPtr, true, needToAddRef);
  }
  
  protected ISpeechPhoneConverterJCW(int comPtr, boolean ownsRef) throws ComJniException {
    super(comPtr, ownsRef);
  }
  
  protected ISpeechPhoneConverterJCW(int comPtr) throws ComJniException {
    super(comPtr, ISpeechPhoneConverter.IID);
  }
  
  protected ISpeechPhoneConverterJCW(int comPtr, Guid refiid) throws ComJniException {
    super(comPtr, refiid);
  }
  
  protected ISpeechPhoneConverterJCW(IUnknown other) throws ComJniException {
    super(other, ISpeechPhoneConverter.IID);
  }
  
  protected ISpeechPhoneConverterJCW(IUnknown other, Guid refiid) throws ComJniException {
    super(other, refiid);
  }
  
  protected ISpeechPhoneConverterJCW(int comPtr, boolean ownsRef, boolean addRef) throws ComJniException {
    super(comPtr, ISpeechPhoneConverter.IID, addRef);
  }
  
  protected ISpeechPhoneConverterJCW(int comPtr, Guid refiid, boolean ownsRef) throws ComJniException {
    super(comPtr, refiid, ownsRef);
  }
  
  /**
   * The language id is read as an int from the single output slot; the setter writes to offset 32
   * with the same type code.
   */
  public int getLanguageId() throws ComJniException {
    int languageId = 0;
    
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(languageId, (short)3, true);
    vtblCall(28, vArgs, ISpeechPhoneConverter.IID);
    languageId = vArgs[0].getInt();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return languageId;
  }
  
  /**
   * No value is returned; the id is sent as an input slot and the Variant is released right after
   * the call.
   */
  public void setLanguageId(int languageId) throws ComJniException {
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(languageId, (short)3, false);
    vtblCall(32, vArgs, ISpeechPhoneConverter.IID);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
  }
  
  /**
   * An empty Variant is placed in the output slot, and after the call the result is taken from
   * slot 1 with getVariant.
   */
  public Variant phoneToId(String phonemes) throws ComJniException {
    Variant ids = new Variant();
    
    Variant[] vArgs = new Variant[2];
    vArgs[0] = new Variant(phonemes, (short)8, false);
    vArgs[1] = new Variant(ids, true);
    vtblCall(36, vArgs, ISpeechPhoneConverter.IID);
    // The Variant is copied out before the release loop frees both argument slots.
    ids = vArgs[1].getVariant();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return ids;
  }
  
  /**
   * The ids Variant, such as one returned by phoneToId, goes in slot 0 and the phoneme string is
   * read from slot 1.
   */
  public String idToPhone(Variant ids) throws ComJniException {
    String phonemes = null;
    
    Variant[] vArgs = new Variant[2];
    // Unlike the typed constructors used for strings and ints, ids passes through the inherited
    // createVTblVArg helper, so the caller's Variant is forwarded without this class choosing a
    // type code.
    vArgs[0] = createVTblVArg(ids);
    vArgs[1] = new Variant(phonemes, (short)8, true);
    vtblCall(40, vArgs, ISpeechPhoneConverter.IID);
    phonemes = vArgs[1].getString();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return phonemes;
  }
}
