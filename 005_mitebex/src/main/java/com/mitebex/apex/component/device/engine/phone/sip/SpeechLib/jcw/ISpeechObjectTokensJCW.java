/*
 * Exposes a COM collection of object tokens through ISpeechObjectTokens, using the same factory
 * and Variant-marshalling pattern as ISpeechObjectTokenJCW under ISpeechObjectTokens.IID. getCount
 * and item can be used together to walk the collection by index. item wraps each element as an
 * ISpeechObjectTokenJCW, and get_NewEnum returns the enumerator as a plain IUnknown.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectToken;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectTokens;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpeechObjectTokensJCW
  extends IDispatchJCW implements ISpeechObjectTokens, IDispatch
{
  /**
   * A zero comPtr yields null instead of a wrapper; the same null mapping applies to the other
   * three factories.
   */
  public static ISpeechObjectTokens getISpeechObjectTokensFromComPtr(int comPtr, boolean ownsRef)
    throws ComJniException
  {
    return comPtr == 0 ? null : new ISpeechObjectTokensJCW(comPtr, ownsRef);
  }
  
  public static ISpeechObjectTokens getISpeechObjectTokensFromComPtr(int comPtr)
    throws ComJniException {
    return comPtr == 0 ? null : new ISpeechObjectTokensJCW(comPtr);
  }
  
  public static ISpeechObjectTokens getISpeechObjectTokensFromUnknown(IUnknown unk)
    throws ComJniException {
    return unk == null ? null : new ISpeechObjectTokensJCW(unk);
  }
  

  /**
   * Only needToAddRef reaches the superclass, through the three-argument constructor.
   */
  public static ISpeechObjectTokens convertComPtrToISpeechObjectTokens(int comPtr, boolean needToAddRef)
    throws ComJniException
  {
    return comPtr == 0 ? null : new ISpeechObjectTokensJCW(comPtr, true, needToAddRef);
  }
  
  protected ISpeechObjectTokensJCW(int comPtr, boolean ownsRef) throws ComJniException {
    super(comPtr, ownsRef);
  }
  
  protected ISpeechObjectTokensJCW(int comPtr) throws ComJniException {
    super(comPtr, ISpeechObjectTokens.IID);
  }
  
  protected ISpeechObjectTokensJCW(int comPtr, Guid refiid) throws ComJniException {
    super(comPtr, refiid);
  }
  
  protected ISpeechObjectTokensJCW(IUnknown other) throws ComJniException {
    super(other, ISpeechObjectTokens.IID);
  }
  
  protected ISpeechObjectTokensJCW(IUnknown other, Guid refiid) throws ComJniException {
    super(other, refiid);
  }
  
  protected ISpeechObjectTokensJCW(int comPtr, boolean ownsRef, boolean addRef) throws ComJniException {
    super(comPtr, ISpeechObjectTokens.IID, addRef);
  }
  
  protected ISpeechObjectTokensJCW(int comPtr, Guid refiid, boolean ownsRef) throws ComJniException {
    super(comPtr, refiid, ownsRef);
  }
  
  /**
   * The count comes back in the single output slot as an int and is read before the Variant is
   * released.
   */
  public int getCount() throws ComJniException {
    int count = 0;
    
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(count, (short)3, true);
    vtblCall(28, vArgs, ISpeechObjectTokens.IID);
    count = vArgs[0].getInt();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return count;
  }
  
  /**
   * index is passed as an int with no range check here, so the accepted range and the response to
   * a bad index are left to the native call; a zero result pointer becomes null.
   */
  public ISpeechObjectToken item(int index) throws ComJniException {
    ISpeechObjectToken token = null;
    
    Variant[] vArgs = new Variant[2];
    vArgs[0] = new Variant(index, (short)3, false);
    vArgs[1] = new Variant(token, true);
    vtblCall(32, vArgs, ISpeechObjectTokens.IID);
    // Each call builds a new wrapper around the detached pointer with ownsRef false, so two calls
    // for the same index return distinct Java objects.
    token = ISpeechObjectTokenJCW.getISpeechObjectTokenFromComPtr(vArgs[1].detachUnknownPtr(), false);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return token;
  }
  
  /**
   * The enumerator is returned only as IUnknown; callers must query it for a more specific
   * interface themselves.
   */
  public IUnknown get_NewEnum() throws ComJniException
  {
    IUnknown newEnum = null;
    
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(newEnum, true);
    vtblCall(36, vArgs, ISpeechObjectTokens.IID);
    newEnum = IUnknownJCW.getIUnknownFromComPtr(vArgs[0].detachUnknownPtr(), false);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return newEnum;
  }
}
