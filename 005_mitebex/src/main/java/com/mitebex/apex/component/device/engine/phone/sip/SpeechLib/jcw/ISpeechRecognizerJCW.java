/*
 * Wraps a native speech-recognizer COM object so Java code can drive it through ISpeechRecognizer,
 * forwarding each interface method to the native side with the inherited vtblCall. Static
 * factories and protected constructors build a wrapper from a raw pointer or an IUnknown. They
 * decide whether ISpeechRecognizer.IID is checked and whether the reference count is bumped. Each
 * forwarding method packs its arguments into a Variant array, marks with true the slots the native
 * call writes into, makes the call, copies results out of those slots, then releases every
 * Variant. Object results are turned into other JCW wrappers, and shorter overloads fill optional
 * arguments with no-param markers, empty strings or 0.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioFormat;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechBaseStream;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectToken;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectTokens;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoContext;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecognizer;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecognizerStatus;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * Java class which implements ISpeechRecognizer using JCW.
 */
public class ISpeechRecognizerJCW extends IDispatchJCW implements ISpeechRecognizer, IDispatch {

  /**
   * Returns an instance of this interface given a valid COM IDispatch pointer
   * to the COM object which implements this interface.
   */
  public static ISpeechRecognizer getISpeechRecognizerFromComPtr(int nativePtr, boolean bumpRefCount)
                              throws  ComJniException {
    // A zero pointer gives null instead of a wrapper; any other value goes to the two-argument
    // constructor, which passes no IID to the superclass, unlike the one-argument overload below.
    return  (nativePtr == 0) ? null : new ISpeechRecognizerJCW(nativePtr, bumpRefCount);
  }

  /**
   * Returns an instance of this interface given a valid COM IDispatch pointer
   * to the COM object which implements this interface.
   */
  public static ISpeechRecognizer getISpeechRecognizerFromComPtr(int nativePtr)
                              throws  ComJniException {
    // Unlike the overload above, this path uses the constructor that requires
    // ISpeechRecognizer.IID, and it leaves the reference-count choice to that constructor's
    // superclass call; a zero pointer still yields null.
    return  (nativePtr == 0) ? null : new ISpeechRecognizerJCW(nativePtr);
  }

  /**
   * Returns an instance of this interface given a pointer to some valid COM
   * IUnknown interface handle which implements ISpeechRecognizer.
   */
  public static ISpeechRecognizer getISpeechRecognizerFromUnknown(IUnknown unknownIface)
                              throws  ComJniException {
    // A null IUnknown returns null; otherwise the constructor asks the superclass to wrap the
    // interface against ISpeechRecognizer.IID.
    return  (unknownIface == null) ? null : new ISpeechRecognizerJCW(unknownIface);
  }

  /**
   * Use this method to reinterpret an existing
   * COM interface represented by nativePtr.
   * In other words, convert nativePtr to an ISpeechRecognizer.
   */
  public static ISpeechRecognizer convertComPtrToISpeechRecognizer(int nativePtr,
                              boolean bumpRefCount) throws  ComJniException {
    // The extra true only selects the three-argument constructor, so this path checks
    // ISpeechRecognizer.IID and also honors bumpRefCount, whereas
    // getISpeechRecognizerFromComPtr(int, boolean) passes no IID at all.
    return  (nativePtr == 0) ? null : new ISpeechRecognizerJCW(nativePtr, true, bumpRefCount);
  }

  /**
   * Hands the pointer to the superclass with no IID to check; the caller decides whether the
   * reference count is bumped.
   */
  protected ISpeechRecognizerJCW(int nativePtr, boolean bumpRefCount)
                              throws  ComJniException {
    super(nativePtr, bumpRefCount);
  }

  /**
   * Wraps the interface referenced by "nativePtr", requiring ISpeechRecognizer.IID.
   */
  protected ISpeechRecognizerJCW(int nativePtr) throws  ComJniException {
    super(nativePtr, ISpeechRecognizer.IID);
  }

  /**
   * Lets a subclass wrap the pointer against an IID other than ISpeechRecognizer.IID.
   */
  protected ISpeechRecognizerJCW(int nativePtr, Guid requireThisIID)
                              throws  ComJniException {
    super(nativePtr, requireThisIID);
  }

  /**
   * Wraps the interface referenced by "unknownIface", requiring ISpeechRecognizer.IID.
   */
  protected ISpeechRecognizerJCW(IUnknown unknownIface) throws  ComJniException {
    super(unknownIface, ISpeechRecognizer.IID);
  }

  /**
   * IUnknown counterpart of the pointer constructor above, with the IID chosen by the caller
   * rather than fixed to ISpeechRecognizer.IID.
   */
  protected ISpeechRecognizerJCW(IUnknown unknownIface, Guid requireThisIID)
                              throws  ComJniException {
    super(unknownIface, requireThisIID);
  }

  /**
   * The middle boolean is never read; it only gives this constructor a signature distinct from
   * (int, boolean), so a caller can pair the IID check with an explicit bumpRefCount.
   */
  protected ISpeechRecognizerJCW(int nativePtr, boolean dummyParamForTypeResolution,
                              boolean bumpRefCount) throws  ComJniException {
    super(nativePtr, ISpeechRecognizer.IID, bumpRefCount);
  }

  /**
   * Most general pointer form: both the IID to check and the reference-count choice come from the
   * caller.
   */
  protected ISpeechRecognizerJCW(int nativePtr, Guid requireThisIID,
                              boolean bumpRefCount) throws  ComJniException {
    super(nativePtr, requireThisIID, bumpRefCount);
  }

  /**
   * The token travels as one input-only Variant (flag false), so nothing is read back after the
   * call.
   */
  public void setRefRecognizer(ISpeechObjectToken Recognizer)
                              throws  ComJniException {
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(Recognizer, false);
    vtblCall(28, vArgs, ISpeechRecognizer.IID);
    // Every Variant built for the call is released once it returns; each forwarding method in this
    // class ends with this same loop.
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  public ISpeechObjectToken getRecognizer() throws  ComJniException {
    ISpeechObjectToken Recognizer = (ISpeechObjectToken)null;
    Variant[] vArgs = new Variant[1];
    // The slot starts empty and is flagged true because the native call writes the recognizer
    // token into it.
    vArgs[0] = new Variant(Recognizer, true);
    vtblCall(32, vArgs, ISpeechRecognizer.IID);
    // detachUnknownPtr takes the pointer out of the Variant before the release loop runs, and
    // bumpRefCount false lets the new token wrapper hold the reference the call returned instead
    // of adding another.
    Recognizer = ISpeechObjectTokenJCW.getISpeechObjectTokenFromComPtr(vArgs[0].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Recognizer;
  }

  /**
   * The flag goes in as an input-only boolean Variant; its getter reads through a different
   * vtblCall number, 40.
   */
  public void setAllowAudioInputFormatChangesOnNextSet(boolean pAllow)
                              throws  ComJniException {
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(pAllow, false);
    vtblCall(36, vArgs, ISpeechRecognizer.IID);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  public boolean getAllowAudioInputFormatChangesOnNextSet()
                              throws  ComJniException {
    boolean pAllow = false;
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(pAllow, true);
    vtblCall(40, vArgs, ISpeechRecognizer.IID);
    // The boolean is copied out of slot 0 before the release loop; pAllow's initial false only
    // seeds the output Variant.
    pAllow = vArgs[0].getBoolean();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  pAllow;
  }

  /**
   * No-argument form passes a null IDispatch through the same call number, 44, as the token
   * overload, so the native side receives an empty reference instead of a token.
   */
  public void setRefAudioInput() throws  ComJniException {
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant((IDispatch)null, false);
    vtblCall(44, vArgs, ISpeechRecognizer.IID);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  public void setRefAudioInput(ISpeechObjectToken AudioInput)
                              throws  ComJniException {
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(AudioInput, false);
    vtblCall(44, vArgs, ISpeechRecognizer.IID);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  /**
   * Same detach-then-wrap hand-off as getRecognizer, read through call number 48.
   */
  public ISpeechObjectToken getAudioInput() throws  ComJniException {
    ISpeechObjectToken AudioInput = (ISpeechObjectToken)null;
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(AudioInput, true);
    vtblCall(48, vArgs, ISpeechRecognizer.IID);
    AudioInput = ISpeechObjectTokenJCW.getISpeechObjectTokenFromComPtr(vArgs[0].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  AudioInput;
  }

  /**
   * Passes a null IDispatch through call number 52, the same one the stream overload uses, so the
   * native side receives no stream.
   */
  public void setRefAudioInputStream() throws  ComJniException {
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant((IDispatch)null, false);
    vtblCall(52, vArgs, ISpeechRecognizer.IID);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  /**
   * Same call number as the no-argument form, here carrying the caller's stream as an input-only
   * Variant.
   */
  public void setRefAudioInputStream(ISpeechBaseStream AudioInputStream)
                              throws  ComJniException {
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(AudioInputStream, false);
    vtblCall(52, vArgs, ISpeechRecognizer.IID);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  public ISpeechBaseStream getAudioInputStream() throws  ComJniException {
    ISpeechBaseStream AudioInputStream = (ISpeechBaseStream)null;
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(AudioInputStream, true);
    vtblCall(56, vArgs, ISpeechRecognizer.IID);
    // The stream result is wrapped by ISpeechBaseStreamJCW rather than a token wrapper, using the
    // same detach and no-bump hand-off.
    AudioInputStream = ISpeechBaseStreamJCW.getISpeechBaseStreamFromComPtr(vArgs[0].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  AudioInputStream;
  }

  /**
   * Read-only flag: it is only fetched through call number 60.
   */
  public boolean getIsShared() throws  ComJniException {
    boolean Shared = false;
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(Shared, true);
    vtblCall(60, vArgs, ISpeechRecognizer.IID);
    Shared = vArgs[0].getBoolean();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Shared;
  }

  public void setState(int State) throws  ComJniException {
    Variant[] vArgs = new Variant[1];
    // The state is typed explicitly as VT_I4, so the native side gets a 4-byte integer Variant.
    vArgs[0] = new Variant(State, Variant.VT_I4, false);
    vtblCall(64, vArgs, ISpeechRecognizer.IID);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  public int getState() throws  ComJniException {
    int State = 0;
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(State, Variant.VT_I4, true);
    vtblCall(68, vArgs, ISpeechRecognizer.IID);
    // toInt converts the returned slot; State's initial 0 only seeds the output Variant.
    State = vArgs[0].toInt();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  State;
  }

  public ISpeechRecognizerStatus getStatus() throws  ComJniException {
    ISpeechRecognizerStatus Status = (ISpeechRecognizerStatus)null;
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(Status, true);
    vtblCall(72, vArgs, ISpeechRecognizer.IID);
    // The returned pointer is wrapped by ISpeechRecognizerStatusJCW, again detached first so the
    // release loop does not drop it.
    Status = ISpeechRecognizerStatusJCW.getISpeechRecognizerStatusFromComPtr(vArgs[0].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Status;
  }

  /**
   * Sends a null IDispatch through call number 76, shared with the profile-token overload.
   */
  public void setRefProfile() throws  ComJniException {
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant((IDispatch)null, false);
    vtblCall(76, vArgs, ISpeechRecognizer.IID);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  public void setRefProfile(ISpeechObjectToken Profile)
                              throws  ComJniException {
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(Profile, false);
    vtblCall(76, vArgs, ISpeechRecognizer.IID);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  /**
   * Same detach-then-wrap hand-off as getRecognizer, read through call number 80.
   */
  public ISpeechObjectToken getProfile() throws  ComJniException {
    ISpeechObjectToken Profile = (ISpeechObjectToken)null;
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(Profile, true);
    vtblCall(80, vArgs, ISpeechRecognizer.IID);
    Profile = ISpeechObjectTokenJCW.getISpeechObjectTokenFromComPtr(vArgs[0].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Profile;
  }

  /**
   * Shortest form: the display-attributes slot gets a no-param marker and the language slot 0, all
   * through call number 84, which all three overloads share.
   */
  public void emulateRecognition(Variant TextElements)
                              throws  ComJniException {
    Variant[] vArgs = new Variant[3];
    // The inherited createVTblVArg turns the caller's Variant into the call argument for slot 0.
    vArgs[0] = createVTblVArg(TextElements);
    vArgs[1] = new Variant(Variant.createNoParam(), true);
    vArgs[2] = new Variant(0, Variant.VT_I4, false);
    vtblCall(84, vArgs, ISpeechRecognizer.IID);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  /**
   * pElementDisplayAttributes works as a one-element holder: only index 0 is sent, and after the
   * call index 0 is overwritten with the Variant the native side left in slot 1.
   */
  public void emulateRecognition(Variant TextElements, Variant[] pElementDisplayAttributes)
                              throws  ComJniException {
    Variant[] vArgs = new Variant[3];
    vArgs[0] = createVTblVArg(TextElements);
    // A null holder is sent as a null VT_VARIANT reference, and the later null test skips the
    // write-back.
    if (pElementDisplayAttributes == null)
      vArgs[1] = new Variant((NativeMemory)null, Variant.VT_VARIANT);
    else
      vArgs[1] = new Variant(pElementDisplayAttributes[0], true);
    // The language slot defaults to 0 here, matching the shortest overload.
    vArgs[2] = new Variant(0, Variant.VT_I4, false);
    vtblCall(84, vArgs, ISpeechRecognizer.IID);
    if (pElementDisplayAttributes != null)
      pElementDisplayAttributes[0] = vArgs[1].getVariant();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  /**
   * Full form: the caller's LanguageId goes in as VT_I4 in place of the 0 the shorter overloads
   * send.
   */
  public void emulateRecognition(Variant TextElements, Variant[] pElementDisplayAttributes, int LanguageId)
                              throws  ComJniException {
    Variant[] vArgs = new Variant[3];
    vArgs[0] = createVTblVArg(TextElements);
    if (pElementDisplayAttributes == null)
      vArgs[1] = new Variant((NativeMemory)null, Variant.VT_VARIANT);
    else
      vArgs[1] = new Variant(pElementDisplayAttributes[0], true);
    vArgs[2] = new Variant(LanguageId, Variant.VT_I4, false);
    vtblCall(84, vArgs, ISpeechRecognizer.IID);
    if (pElementDisplayAttributes != null)
      pElementDisplayAttributes[0] = vArgs[1].getVariant();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  /**
   * Result comes back in the single output slot and is wrapped by ISpeechRecoContextJCW after
   * being detached, as the other object getters do.
   */
  public ISpeechRecoContext createRecoContext()
                              throws  ComJniException {
    ISpeechRecoContext NewContext = (ISpeechRecoContext)null;
    Variant[] vArgs = new Variant[1];
    vArgs[0] = new Variant(NewContext, true);
    vtblCall(88, vArgs, ISpeechRecognizer.IID);
    NewContext = ISpeechRecoContextJCW.getISpeechRecoContextFromComPtr(vArgs[0].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  NewContext;
  }

  /**
   * Type goes in slot 0 as VT_I4 and the format comes back in slot 1, so the detach reads vArgs[1]
   * rather than vArgs[0].
   */
  public ISpeechAudioFormat getFormat(int Type)
                              throws  ComJniException {
    ISpeechAudioFormat Format = (ISpeechAudioFormat)null;
    Variant[] vArgs = new Variant[2];
    vArgs[0] = new Variant(Type, Variant.VT_I4, false);
    vArgs[1] = new Variant(Format, true);
    vtblCall(92, vArgs, ISpeechRecognizer.IID);
    Format = ISpeechAudioFormatJCW.getISpeechAudioFormatFromComPtr(vArgs[1].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Format;
  }

  /**
   * Name and Value are input-only; the returned flag, read from the third slot, reports whether
   * the native side handled the property.
   */
  public boolean setPropertyNumber(String Name, int Value)
                              throws  ComJniException {
    boolean Supported = false;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(Name, Variant.VT_BSTR, false);
    vArgs[1] = new Variant(Value, Variant.VT_I4, false);
    vArgs[2] = new Variant(Supported, true);
    vtblCall(96, vArgs, ISpeechRecognizer.IID);
    Supported = vArgs[2].getBoolean();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Supported;
  }

  /**
   * pValue is an output holder. Example: with new int[1], slot 1 becomes a by-ref VT_I4 seeded
   * from pValue[0], and after the call pValue[0] receives the native value.
   */
  public boolean getPropertyNumber(String Name, int[] pValue)
                              throws  ComJniException {
    boolean Supported = false;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(Name, Variant.VT_BSTR, false);
    // Only a one-element array takes the scalar by-ref path; any other array, null included, is
    // wrapped with wrapCStyleArray.
    if (pValue != null && pValue.length == 1)
      vArgs[1] = new Variant(pValue[0], Variant.VT_I4, true);
    else
      vArgs[1] = Variant.wrapCStyleArray(pValue, Variant.VT_I4);
    vArgs[2] = new Variant(Supported, true);
    vtblCall(100, vArgs, ISpeechRecognizer.IID);
    // The same length test picks how results are copied back, so the read-back always matches how
    // slot 1 was built.
    if (pValue != null && pValue.length == 1)
      pValue[0] = vArgs[1].getInt();
    else
      vArgs[1].getCStyleArrayValues(pValue);
    // The support flag is read from slot 2 after the value, still before the release loop.
    Supported = vArgs[2].getBoolean();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Supported;
  }

  /**
   * Both strings go in as input-only BSTR Variants; only the support flag in slot 2 is read back.
   */
  public boolean setPropertyString(String Name, String Value)
                              throws  ComJniException {
    boolean Supported = false;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(Name, Variant.VT_BSTR, false);
    vArgs[1] = new Variant(Value, Variant.VT_BSTR, false);
    vArgs[2] = new Variant(Supported, true);
    vtblCall(104, vArgs, ISpeechRecognizer.IID);
    Supported = vArgs[2].getBoolean();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Supported;
  }

  /**
   * Same holder rules as getPropertyNumber, but typed VT_BSTR: a one-element array receives the
   * string in index 0 via getString.
   */
  public boolean getPropertyString(String Name, String[] pValue)
                              throws  ComJniException {
    boolean Supported = false;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(Name, Variant.VT_BSTR, false);
    // A one-element array is seeded as a by-ref BSTR; other arrays, null included, go through
    // wrapCStyleArray.
    if (pValue != null && pValue.length == 1)
      vArgs[1] = new Variant(pValue[0], Variant.VT_BSTR, true);
    else
      vArgs[1] = Variant.wrapCStyleArray(pValue, Variant.VT_BSTR);
    vArgs[2] = new Variant(Supported, true);
    vtblCall(108, vArgs, ISpeechRecognizer.IID);
    if (pValue != null && pValue.length == 1)
      pValue[0] = vArgs[1].getString();
    else
      vArgs[1].getCStyleArrayValues(pValue);
    Supported = vArgs[2].getBoolean();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Supported;
  }

  /**
   * Without extra data the middle slot carries a no-param marker; call number 112 is shared with
   * the overload below.
   */
  public boolean isUISupported(String TypeOfUI)
                              throws  ComJniException {
    boolean Supported = false;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(TypeOfUI, Variant.VT_BSTR, false);
    vArgs[1] = new Variant(Variant.createNoParam(), true);
    vArgs[2] = new Variant(Supported, true);
    vtblCall(112, vArgs, ISpeechRecognizer.IID);
    Supported = vArgs[2].getBoolean();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Supported;
  }

  /**
   * ExtraData is a one-element holder: index 0 is sent by reference and replaced with the Variant
   * returned in slot 1; null sends a null VT_VARIANT and skips the write-back.
   */
  public boolean isUISupported(String TypeOfUI, Variant[] ExtraData)
                              throws  ComJniException {
    boolean Supported = false;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(TypeOfUI, Variant.VT_BSTR, false);
    if (ExtraData == null)
      vArgs[1] = new Variant((NativeMemory)null, Variant.VT_VARIANT);
    else
      vArgs[1] = new Variant(ExtraData[0], true);
    vArgs[2] = new Variant(Supported, true);
    vtblCall(112, vArgs, ISpeechRecognizer.IID);
    if (ExtraData != null)
      ExtraData[0] = vArgs[1].getVariant();
    Supported = vArgs[2].getBoolean();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  Supported;
  }

  /**
   * hWndParent is passed as a VT_I4 integer and the extra-data slot gets a no-param marker;
   * nothing is read back after call number 116.
   */
  public void displayUI(int hWndParent, String Title, String TypeOfUI)
                              throws  ComJniException {
    Variant[] vArgs = new Variant[4];
    vArgs[0] = new Variant(hWndParent, Variant.VT_I4, false);
    vArgs[1] = new Variant(Title, Variant.VT_BSTR, false);
    vArgs[2] = new Variant(TypeOfUI, Variant.VT_BSTR, false);
    vArgs[3] = new Variant(Variant.createNoParam(), true);
    vtblCall(116, vArgs, ISpeechRecognizer.IID);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  /**
   * ExtraData sits in slot 3 here, so the write-back reads vArgs[3]; a null holder is sent as a
   * null VT_VARIANT and left untouched.
   */
  public void displayUI(int hWndParent, String Title, String TypeOfUI, Variant[] ExtraData)
                              throws  ComJniException {
    Variant[] vArgs = new Variant[4];
    vArgs[0] = new Variant(hWndParent, Variant.VT_I4, false);
    vArgs[1] = new Variant(Title, Variant.VT_BSTR, false);
    vArgs[2] = new Variant(TypeOfUI, Variant.VT_BSTR, false);
    if (ExtraData == null)
      vArgs[3] = new Variant((NativeMemory)null, Variant.VT_VARIANT);
    else
      vArgs[3] = new Variant(ExtraData[0], true);
    vtblCall(116, vArgs, ISpeechRecognizer.IID);
    if (ExtraData != null)
      ExtraData[0] = vArgs[3].getVariant();
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
  }

  /**
   * Both filter strings are sent as empty BSTRs, the same as calling the three-argument form with
   * two empty strings; the token collection comes back in slot 2.
   */
  public ISpeechObjectTokens getRecognizers()
                              throws  ComJniException {
    ISpeechObjectTokens ObjectTokens = (ISpeechObjectTokens)null;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant("", Variant.VT_BSTR, false);
    vArgs[1] = new Variant("", Variant.VT_BSTR, false);
    vArgs[2] = new Variant(ObjectTokens, true);
    vtblCall(120, vArgs, ISpeechRecognizer.IID);
    ObjectTokens = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(vArgs[2].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  ObjectTokens;
  }

  /**
   * Only the attribute filter defaults to an empty string; the language filter is the caller's.
   */
  public ISpeechObjectTokens getRecognizers(String RequiredLanguages)
                              throws  ComJniException {
    ISpeechObjectTokens ObjectTokens = (ISpeechObjectTokens)null;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(RequiredLanguages, Variant.VT_BSTR, false);
    vArgs[1] = new Variant("", Variant.VT_BSTR, false);
    vArgs[2] = new Variant(ObjectTokens, true);
    vtblCall(120, vArgs, ISpeechRecognizer.IID);
    ObjectTokens = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(vArgs[2].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  ObjectTokens;
  }

  /**
   * Both filters come from the caller; the collection is detached from slot 2 and wrapped by
   * ISpeechObjectTokensJCW without a reference bump.
   */
  public ISpeechObjectTokens getRecognizers(String RequiredLanguages, String ReqAttribs)
                              throws  ComJniException {
    ISpeechObjectTokens ObjectTokens = (ISpeechObjectTokens)null;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(RequiredLanguages, Variant.VT_BSTR, false);
    vArgs[1] = new Variant(ReqAttribs, Variant.VT_BSTR, false);
    vArgs[2] = new Variant(ObjectTokens, true);
    vtblCall(120, vArgs, ISpeechRecognizer.IID);
    ObjectTokens = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(vArgs[2].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  ObjectTokens;
  }

  /**
   * Same three-slot pattern as getRecognizers, through call number 124, with both filters empty.
   */
  public ISpeechObjectTokens getAudioInputs()
                              throws  ComJniException {
    ISpeechObjectTokens ObjectTokens = (ISpeechObjectTokens)null;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant("", Variant.VT_BSTR, false);
    vArgs[1] = new Variant("", Variant.VT_BSTR, false);
    vArgs[2] = new Variant(ObjectTokens, true);
    vtblCall(124, vArgs, ISpeechRecognizer.IID);
    ObjectTokens = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(vArgs[2].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  ObjectTokens;
  }

  /**
   * The attribute filter defaults to an empty string.
   */
  public ISpeechObjectTokens getAudioInputs(String RequiredLanguages)
                              throws  ComJniException {
    ISpeechObjectTokens ObjectTokens = (ISpeechObjectTokens)null;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(RequiredLanguages, Variant.VT_BSTR, false);
    vArgs[1] = new Variant("", Variant.VT_BSTR, false);
    vArgs[2] = new Variant(ObjectTokens, true);
    vtblCall(124, vArgs, ISpeechRecognizer.IID);
    ObjectTokens = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(vArgs[2].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  ObjectTokens;
  }

  /**
   * Both filters come from the caller; the result is detached from slot 2 before release.
   */
  public ISpeechObjectTokens getAudioInputs(String RequiredLanguages, String ReqAttribs)
                              throws  ComJniException {
    ISpeechObjectTokens ObjectTokens = (ISpeechObjectTokens)null;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(RequiredLanguages, Variant.VT_BSTR, false);
    vArgs[1] = new Variant(ReqAttribs, Variant.VT_BSTR, false);
    vArgs[2] = new Variant(ObjectTokens, true);
    vtblCall(124, vArgs, ISpeechRecognizer.IID);
    ObjectTokens = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(vArgs[2].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  ObjectTokens;
  }

  /**
   * Same three-slot pattern through call number 128, with both filters empty.
   */
  public ISpeechObjectTokens getProfiles()
                              throws  ComJniException {
    ISpeechObjectTokens ObjectTokens = (ISpeechObjectTokens)null;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant("", Variant.VT_BSTR, false);
    vArgs[1] = new Variant("", Variant.VT_BSTR, false);
    vArgs[2] = new Variant(ObjectTokens, true);
    vtblCall(128, vArgs, ISpeechRecognizer.IID);
    ObjectTokens = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(vArgs[2].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  ObjectTokens;
  }

  /**
   * The attribute filter defaults to an empty string.
   */
  public ISpeechObjectTokens getProfiles(String RequiredLanguages)
                              throws  ComJniException {
    ISpeechObjectTokens ObjectTokens = (ISpeechObjectTokens)null;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(RequiredLanguages, Variant.VT_BSTR, false);
    vArgs[1] = new Variant("", Variant.VT_BSTR, false);
    vArgs[2] = new Variant(ObjectTokens, true);
    vtblCall(128, vArgs, ISpeechRecognizer.IID);
    ObjectTokens = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(vArgs[2].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  ObjectTokens;
  }

  /**
   * Both filters come from the caller; the result is detached from slot 2 and wrapped without a
   * reference bump.
   */
  public ISpeechObjectTokens getProfiles(String RequiredLanguages, String ReqAttribs)
                              throws  ComJniException {
    ISpeechObjectTokens ObjectTokens = (ISpeechObjectTokens)null;
    Variant[] vArgs = new Variant[3];
    vArgs[0] = new Variant(RequiredLanguages, Variant.VT_BSTR, false);
    vArgs[1] = new Variant(ReqAttribs, Variant.VT_BSTR, false);
    vArgs[2] = new Variant(ObjectTokens, true);
    vtblCall(128, vArgs, ISpeechRecognizer.IID);
    ObjectTokens = ISpeechObjectTokensJCW.getISpeechObjectTokensFromComPtr(vArgs[2].detachUnknownPtr(),
                false);
    for (int i = 0; i < vArgs.length; i++)
      vArgs[i].release();
    return  ObjectTokens;
  }

}  // END class ISpeechRecognizerJCW
