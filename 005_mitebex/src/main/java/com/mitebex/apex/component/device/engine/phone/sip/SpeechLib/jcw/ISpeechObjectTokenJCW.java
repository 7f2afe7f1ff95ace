/*
 * Exposes a COM object token through the Java ISpeechObjectToken interface by forwarding every
 * call to the native object. The static factories turn a raw pointer or an IUnknown into a wrapper
 * and return null for a zero pointer or null input. Each method packs its arguments into a Variant
 * array and calls vtblCall with a fixed offset under ISpeechObjectToken.IID. It then reads results
 * back from the output slots and releases every Variant. Object results are wrapped again as
 * ISpeechDataKeyJCW, ISpeechObjectTokenCategoryJCW or IUnknownJCW from the detached pointer.
 * Shorter overloads fill omitted arguments with fixed defaults and use the same offset as the
 * fullest overload.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechDataKey;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectToken;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectTokenCategory;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpeechObjectTokenJCW
  extends IDispatchJCW implements ISpeechObjectToken, IDispatch
{
  /**
   * Returns null instead of a wrapper when comPtr is 0, so callers can pass an empty output
   * pointer straight through; ownsRef goes unchanged to the superclass.
   */
  public static ISpeechObjectToken getISpeechObjectTokenFromComPtr(int comPtr, boolean ownsRef)
    throws ComJniException
  {
    return comPtr == 0 ? null : new ISpeechObjectTokenJCW(comPtr, ownsRef);
  }
  
  public static ISpeechObjectToken getISpeechObjectTokenFromComPtr(int comPtr)
    throws ComJniException {
    return comPtr == 0 ? null : new ISpeechObjectTokenJCW(comPtr);
  }
  
  public static ISpeechObjectToken getISpeechObjectTokenFromUnknown(IUnknown unk)
    throws ComJniException {
    return unk == null ? null : new ISpeechObjectTokenJCW(unk);
  }
  

  /**
   * Also maps 0 to null; otherwise it uses the three-argument constructor, which hands
   * needToAddRef and ISpeechObjectToken.IID to the superclass.
   */
  public static ISpeechObjectToken convertComPtrToISpeechObjectToken(int comPtr, boolean needToAddRef)
    throws ComJniException
  {
    return comPtr == 0 ? null : new ISpeechObjectTokenJCW(comPtr, true, needToAddRef);
  }
  
  protected ISpeechObjectTokenJCW(int comPtr, boolean ownsRef) throws ComJniException {
    super(comPtr, ownsRef);
  }
  
  protected ISpeechObjectTokenJCW(int comPtr) throws ComJniException {
    super(comPtr, ISpeechObjectToken.IID);
  }
  
  protected ISpeechObjectTokenJCW(int comPtr, Guid refiid) throws ComJniException {
    super(comPtr, refiid);
  }
  
  protected ISpeechObjectTokenJCW(IUnknown other) throws ComJniException {
    super(other, ISpeechObjectToken.IID);
  }
  
  protected ISpeechObjectTokenJCW(IUnknown other, Guid refiid) throws ComJniException {
    super(other, refiid);
  }
  
  /**
   * Only addRef reaches the superclass here, together with this interface's IID.
   */
  protected ISpeechObjectTokenJCW(int comPtr, boolean ownsRef, boolean addRef) throws ComJniException {
    super(comPtr, ISpeechObjectToken.IID, addRef);
  }
  
  protected ISpeechObjectTokenJCW(int comPtr, Guid refiid, boolean ownsRef) throws ComJniException {
    super(comPtr, refiid, ownsRef);
  }
  
  /**
   * Each distinct COM method has its own vtable offset, rising by 4 in declaration order from 28
   * here to 76 in matchesAttributes; overloads of one method share an offset, so inserting or
   * reordering offsets changes which native method runs.
   */
  public String getId() throws ComJniException {
    String id = null;
    
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(id, (short)8, true);
    vtblCall(28, vArgs, ISpeechObjectToken.IID);
    // The string is copied out of the output slot before the loop below releases every argument
    // Variant, including that slot.
    id = vArgs[0].getString();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return id;
  }
  
  public ISpeechDataKey getDataKey() throws ComJniException {
    ISpeechDataKey key = null;
    
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(key, true);
    vtblCall(32, vArgs, ISpeechObjectToken.IID);
    // The pointer is detached from the output Variant before the release loop runs, then wrapped
    // with ownsRef false; a zero pointer comes back as null through the factory's check.
    key = ISpeechDataKeyJCW.getISpeechDataKeyFromComPtr(vArgs[0].detachUnknownPtr(), false);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return key;
  }
  
  public ISpeechObjectTokenCategory getCategory() throws ComJniException {
    ISpeechObjectTokenCategory category = null;
    
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(category, true);
    vtblCall(36, vArgs, ISpeechObjectToken.IID);
    category = ISpeechObjectTokenCategoryJCW.getISpeechObjectTokenCategoryFromComPtr(vArgs[0].detachUnknownPtr(), false);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return category;
  }
  
  /**
   * Same call as getDescription(int) with locale fixed at 0: slot 0 carries the locale and slot 1
   * receives the text.
   */
  public String getDescription() throws ComJniException {
    String token = null;
    
    Variant[] vArgs = new Variant[2];
    // Input slots are built with false and output slots with true, the pattern every method in
    // this class follows.
    vArgs[0] = new Variant(0, (short)3, false);
    vArgs[1] = new Variant(token, (short)8, true);
    vtblCall(40, vArgs, ISpeechObjectToken.IID);
    token = vArgs[1].getString();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return token;
  }
  
  public String getDescription(int locale) throws ComJniException {
    String token = null;
    
    Variant[] vArgs = new Variant[2];
    vArgs[0] = new Variant(locale, (short)3, false);
    vArgs[1] = new Variant(token, (short)8, true);
    vtblCall(40, vArgs, ISpeechObjectToken.IID);
    token = vArgs[1].getString();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return token;
  }
  
  /**
   * Passes an empty category string and false for the third argument; setId(id, categoryId)
   * differs only in taking the category from the caller.
   */
  public void setId(String id) throws ComJniException {
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(id, (short)8, false);
    // The empty string is still sent with the string type code, so the native side receives a
    // string argument rather than a missing one.
    vArgs[1] = new Variant("", (short)8, false);
    vArgs[2] = new Variant(false, false);
    vtblCall(44, vArgs, ISpeechObjectToken.IID);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
  }
  
  public void setId(String id, String categoryId) throws ComJniException {
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(id, (short)8, false);
    vArgs[1] = new Variant(categoryId, (short)8, false);
    vArgs[2] = new Variant(false, false);
    vtblCall(44, vArgs, ISpeechObjectToken.IID);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
  }
  
  /**
   * The fullest overload; the other two setId methods reduce to it with categoryId "" and/or
   * createIfNotExist false.
   */
  public void setId(String id, String categoryId, boolean createIfNotExist) throws ComJniException {
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(id, (short)8, false);
    vArgs[1] = new Variant(categoryId, (short)8, false);
    vArgs[2] = new Variant(createIfNotExist, false);
    vtblCall(44, vArgs, ISpeechObjectToken.IID);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
  }
  
  public String getAttribute(String name) throws ComJniException {
    String token = null;
    
    Variant[] vArgs = new Variant[2];
    vArgs[0] = new Variant(name, (short)8, false);
    vArgs[1] = new Variant(token, (short)8, true);
    vtblCall(48, vArgs, ISpeechObjectToken.IID);
    token = vArgs[1].getString();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return token;
  }
  
  /**
   * Sends a null outer object and the fixed value 23 in the context slot; the new object's pointer
   * comes back in slot 2 and is wrapped as a plain IUnknown, or null if zero.
   */
  public IUnknown createInstance() throws ComJniException {
    IUnknown unk = null;
    
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant((IUnknown)null, false);
    // The three-argument overload lets the caller replace this 23; the one- and two-argument forms
    // always send it.
    vArgs[1] = new Variant(23, (short)3, false);
    vArgs[2] = new Variant(unk, true);
    vtblCall(52, vArgs, ISpeechObjectToken.IID);
    unk = IUnknownJCW.getIUnknownFromComPtr(vArgs[2].detachUnknownPtr(), false);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return unk;
  }
  
  public IUnknown createInstance(IUnknown outter) throws ComJniException
  {
    IUnknown unk = null;
    
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(outter, false);
    vArgs[1] = new Variant(23, (short)3, false);
    vArgs[2] = new Variant(unk, true);
    vtblCall(52, vArgs, ISpeechObjectToken.IID);
    unk = IUnknownJCW.getIUnknownFromComPtr(vArgs[2].detachUnknownPtr(), false);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return unk;
  }
  
  /**
   * clsContext replaces the fixed 23 that the shorter overloads send; the result handling is
   * identical to theirs.
   */
  public IUnknown createInstance(IUnknown outter, int clsContext) throws ComJniException
  {
    IUnknown unk = null;
    
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(outter, false);
    vArgs[1] = new Variant(clsContext, (short)3, false);
    vArgs[2] = new Variant(unk, true);
    vtblCall(52, vArgs, ISpeechObjectToken.IID);
    unk = IUnknownJCW.getIUnknownFromComPtr(vArgs[2].detachUnknownPtr(), false);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return unk;
  }
  
  public void remove(String keyName) throws ComJniException {
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(keyName, (short)8, false);
    vtblCall(56, vArgs, ISpeechObjectToken.IID);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
  }
  
  /**
   * Four inputs fill slots 0 to 3, with folder as an int, and the resulting name is read from slot
   * 4.
   */
  public String getStorageFileName(String categoryID, String keyName, String fileName, int folder) throws ComJniException {
    String token = null;
    
    Variant[] vArgs = new Variant[5];
    vArgs[0] = new Variant(categoryID, (short)8, false);
    vArgs[1] = new Variant(keyName, (short)8, false);
    vArgs[2] = new Variant(fileName, (short)8, false);
    vArgs[3] = new Variant(folder, (short)3, false);
    // Slot index 4 must match the getString read below; adding an argument shifts it.
    vArgs[4] = new Variant(token, (short)8, true);
    vtblCall(60, vArgs, ISpeechObjectToken.IID);
    token = vArgs[4].getString();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return token;
  }
  
  public void removeStorageFileName(String categoryID, String keyName, boolean deleteFile) throws ComJniException
  {
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(categoryID, (short)8, false);
    vArgs[1] = new Variant(keyName, (short)8, false);
    vArgs[2] = new Variant(deleteFile, false);
    vtblCall(64, vArgs, ISpeechObjectToken.IID);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
  }
  
  /**
   * Sends a no-param placeholder for the state slot and null for the object slot; only the boolean
   * in slot 3 is read back, so any state the native side writes is dropped.
   */
  public boolean isUISupported(String screenReserved) throws ComJniException {
    boolean isUISupp = false;
    
    Variant[] vArgs = new Variant[4];
    vArgs[0] = new Variant(screenReserved, (short)8, false);
    // The placeholder marks the argument as omitted, unlike the overloads below, which send either
    // a null typed Variant or the caller's value.
    vArgs[1] = new Variant(Variant.createNoParam(), true);
    vArgs[2] = new Variant((IUnknown)null, false);
    vArgs[3] = new Variant(isUISupp, true);
    vtblCall(68, vArgs, ISpeechObjectToken.IID);
    isUISupp = vArgs[3].getBoolean();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return isUISupp;
  }
  
  /**
   * unkOuterState acts as a one-element in/out holder: element 0 is sent and then overwritten with
   * the value found in slot 1 after the call. A null array sends a null typed Variant and skips
   * the write-back; an empty array throws ArrayIndexOutOfBoundsException before the native call.
   */
  public boolean isUISupported(String screenReserved, Variant[] unkOuterState) throws ComJniException
  {
    boolean isUISupp = false;
    
    Variant[] vArgs = new Variant[4];
    vArgs[0] = new Variant(screenReserved, (short)8, false);
    // Type code 12 with null memory stands for "no state", keeping slot 1 present so the result
    // still lands in slot 3.
    vArgs[1] = unkOuterState == null ? new Variant((NativeMemory)null, (short)12) : 
      new Variant(unkOuterState[0], true);
    vArgs[2] = new Variant((IUnknown)null, false);
    vArgs[3] = new Variant(isUISupp, true);
    vtblCall(68, vArgs, ISpeechObjectToken.IID);
    // The write-back has to happen before the release loop, because that loop releases vArgs[1] as
    // well.
    if (unkOuterState != null) {
      unkOuterState[0] = vArgs[1].getVariant();
    }
    isUISupp = vArgs[3].getBoolean();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return isUISupp;
  }
  
  public boolean isUISupported(String screenReserved, Variant[] unkOuterState, IUnknown Object2) throws ComJniException
  {
    boolean isUISupp = false;
    
    Variant[] vArgs = new Variant[4];
    vArgs[0] = new Variant(screenReserved, (short)8, false);
    vArgs[1] = unkOuterState == null ? new Variant((NativeMemory)null, (short)12) : 
      new Variant(unkOuterState[0], true);
    vArgs[2] = new Variant(Object2, false);
    vArgs[3] = new Variant(isUISupp, true);
    vtblCall(68, vArgs, ISpeechObjectToken.IID);
    if (unkOuterState != null) {
      unkOuterState[0] = vArgs[1].getVariant();
    }
    isUISupp = vArgs[3].getBoolean();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return isUISupp;
  }
  
  /**
   * Sends the window handle as an int, followed by the two strings, a no-param placeholder for
   * state and null for the object; nothing is read back.
   */
  public void displayUI(int hWndParent, String title, String typeOfUI) throws ComJniException
  {
    Variant[] vArgs = new Variant[5];
    vArgs[0] = new Variant(hWndParent, (short)3, false);
    vArgs[1] = new Variant(title, (short)8, false);
    vArgs[2] = new Variant(typeOfUI, (short)8, false);
    // Like isUISupported(String), this overload omits the state, so any state produced by the
    // native call is discarded.
    vArgs[3] = new Variant(Variant.createNoParam(), true);
    vArgs[4] = new Variant((IUnknown)null, false);
    vtblCall(72, vArgs, ISpeechObjectToken.IID);
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
  }
  
  /**
   * Same in/out handling of unkOuterState[0] as isUISupported, but the state sits in slot 3; null
   * skips the write-back, and an empty array throws before the call.
   */
  public void displayUI(int hWndParent, String title, String typeOfUI, Variant[] unkOuterState)
    throws ComJniException
  {
    Variant[] vArgs = new Variant[5];
    vArgs[0] = new Variant(hWndParent, (short)3, false);
    vArgs[1] = new Variant(title, (short)8, false);
    vArgs[2] = new Variant(typeOfUI, (short)8, false);
    // Index 3 here and in the read-back below must stay in step with the argument order.
    vArgs[3] = unkOuterState == null ? new Variant((NativeMemory)null, (short)12) : 
      new Variant(unkOuterState[0], true);
    vArgs[4] = new Variant((IUnknown)null, false);
    vtblCall(72, vArgs, ISpeechObjectToken.IID);
    if (unkOuterState != null) {
      unkOuterState[0] = vArgs[3].getVariant();
    }
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
  }
  
  public void displayUI(int hWndParent, String title, String typeOfUI, Variant[] unkOuterState, IUnknown object2)
    throws ComJniException
  {
    Variant[] vArgs = new Variant[5];
    vArgs[0] = new Variant(hWndParent, (short)3, false);
    vArgs[1] = new Variant(title, (short)8, false);
    vArgs[2] = new Variant(typeOfUI, (short)8, false);
    vArgs[3] = unkOuterState == null ? new Variant((NativeMemory)null, (short)12) : 
      new Variant(unkOuterState[0], true);
    vArgs[4] = new Variant(object2, false);
    vtblCall(72, vArgs, ISpeechObjectToken.IID);
    if (unkOuterState != null) {
      unkOuterState[0] = vArgs[3].getVariant();
    }
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
  }
  
  /**
   * The attribute string goes in slot 0 and the match result comes back as a boolean from slot 1.
   */
  public boolean matchesAttributes(String attributes) throws ComJniException {
    boolean matched = false;
    
    Variant[] vArgs = new Variant[2];
    vArgs[0] = new Variant(attributes, (short)8, false);
    vArgs[1] = new Variant(matched, true);
    vtblCall(76, vArgs, ISpeechObjectToken.IID);
    matched = vArgs[1].getBoolean();
    
    for (int i = 0; i < vArgs.length; i++) {
      vArgs[i].release();
    }
    return matched;
  }
}
