/*
 * Wraps a COM interface pointer as an ISpeechRecognizerStatus so Java code can read recognizer
 * status through it. Static factories turn a raw pointer or an existing IUnknown into a wrapper
 * and pass the pointer, interface id and ownership flags to IDispatchJCW through protected
 * constructors. Each getter puts one output Variant in an argument array, calls vtblCall with a
 * fixed slot number and this interface's IID, reads the result back, and then releases the array.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioStatus;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecognizerStatus;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechRecognizerStatusJCW extends IDispatchJCW implements ISpeechRecognizerStatus, IDispatch {
  /*
     * Static methods to convert raw COM interface pointer into java object
     */
  public static ISpeechRecognizerStatus getISpeechRecognizerStatusFromComPtr(int iUnknownPtr, boolean snatchIt) throws ComJniException
  {
    // A zero pointer gives null rather than a wrapper, so callers must check the result before
    // using it.
    if (iUnknownPtr == 0) return null;
    // snatchIt goes in as the owner argument of the two-argument constructor, which passes it to
    // IDispatchJCW with no IID.
    return new ISpeechRecognizerStatusJCW(iUnknownPtr, snatchIt);
  }

  public static ISpeechRecognizerStatus getISpeechRecognizerStatusFromComPtr(int iUnknownPtr) throws ComJniException
  {
    if (iUnknownPtr == 0) return null;
    // Unlike the overload above, this path hands ISpeechRecognizerStatus.IID to the superclass
    // instead of an ownership flag.
    return new ISpeechRecognizerStatusJCW(iUnknownPtr);
  }

  // Used when converting an existing IUnknown to ISpeechRecognizerStatusJCW
  public static ISpeechRecognizerStatus getISpeechRecognizerStatusFromUnknown(IUnknown unknown) throws ComJniException
  {
    if (unknown == null) return null;
    // The wrapper is built from the existing IUnknown together with this interface's IID.
    return new ISpeechRecognizerStatusJCW(unknown);
  }

  public static ISpeechRecognizerStatus convertComPtrToISpeechRecognizerStatus(int iUnknownPtr, boolean snatchIt) throws ComJniException
  {
    if (iUnknownPtr == 0) return null;
    // The literal true only selects the three-argument constructor, which ignores it and passes
    // snatchIt on with this interface's IID.
    return new ISpeechRecognizerStatusJCW(iUnknownPtr, true, snatchIt);
  }

  /*
   * Protected constructors; existing interface pointers are converted
   * through the static methods above.
   */
  protected ISpeechRecognizerStatusJCW(int iUnknownPtr, boolean owner) throws ComJniException
  {
    super(iUnknownPtr, owner);
  }

  protected ISpeechRecognizerStatusJCW(int iUnknownPtr) throws ComJniException
  {
    super(iUnknownPtr, ISpeechRecognizerStatus.IID);
  }

  protected ISpeechRecognizerStatusJCW(int iUnknownPtr, Guid iid) throws ComJniException
  {
    super(iUnknownPtr, iid);
  }

  protected ISpeechRecognizerStatusJCW(IUnknown other) throws ComJniException
  {
    super(other, ISpeechRecognizerStatus.IID);
  }

  protected ISpeechRecognizerStatusJCW(IUnknown other, Guid iid) throws ComJniException
  {
    super(other, iid);
  }

  /**
   * dummy is never read. It gives this overload a signature that differs from the (int, boolean
   * owner) constructor, so callers can ask for the IID form with snatchIt.
   */
  protected ISpeechRecognizerStatusJCW(int other, boolean dummy, boolean snatchIt) throws ComJniException
  {
    super(other, ISpeechRecognizerStatus.IID, snatchIt);
  }

  protected ISpeechRecognizerStatusJCW(int other, Guid iid, boolean snatchIt) throws ComJniException
  {
    super(other, iid, snatchIt);
  }


  /////////////////////////
  // ISpeechRecognizerStatus methods
  /////////////////////////
  public ISpeechAudioStatus getAudioStatus() throws ComJniException {
    ISpeechAudioStatus retVal;
    retVal = null;
    // The Variant starts from a null ISpeechAudioStatus with the flag set to true, and vtblCall
    // fills it. The getter then reads the returned pointer from element 0.
    Variant comjniArgs[] = {new Variant( (ISpeechAudioStatus) retVal, true)};
    vtblCall(28  , comjniArgs,
      ISpeechRecognizerStatus.IID);
    // The raw pointer is detached from the output Variant before the release loop runs. It is then
    // wrapped through ISpeechAudioStatusJCW with snatchIt false.
    retVal=ISpeechAudioStatusJCW.getISpeechAudioStatusFromComPtr(comjniArgs[0].detachUnknownPtr(), false);
    for (int i=0; i<comjniArgs.length; i++)
      comjniArgs[i].release();
    return retVal;
  }

  public Variant getCurrentStreamPosition() throws ComJniException {
    Variant retVal;
    retVal = new Variant();
    Variant comjniArgs[] = {new Variant( (Variant) retVal, true)};
    vtblCall(32  , comjniArgs,
      ISpeechRecognizerStatus.IID);
    // The position comes back as a Variant, not as a number. It is copied out with getVariant
    // before the argument array is released.
    retVal=comjniArgs[0].getVariant();
    for (int i=0; i<comjniArgs.length; i++)
      comjniArgs[i].release();
    return retVal;
  }

  public int getCurrentStreamNumber() throws ComJniException {
    int retVal;
    retVal = 0;
    // retVal is 0 only to seed the output Variant. The method returns whatever vtblCall leaves in
    // element 0.
    Variant comjniArgs[] = {new Variant( (int) retVal, (short) 3, true)};
    vtblCall(36  , comjniArgs,
      ISpeechRecognizerStatus.IID);
    retVal=comjniArgs[0].getInt();
    for (int i=0; i<comjniArgs.length; i++)
      comjniArgs[i].release();
    return retVal;
  }

  public int getNumberOfActiveRules() throws ComJniException {
    int retVal;
    retVal = 0;
    Variant comjniArgs[] = {new Variant( (int) retVal, (short) 3, true)};
    vtblCall(40  , comjniArgs,
      ISpeechRecognizerStatus.IID);
    retVal=comjniArgs[0].getInt();
    for (int i=0; i<comjniArgs.length; i++)
      comjniArgs[i].release();
    return retVal;
  }

  public String getClsidEngine() throws ComJniException {
    String retVal;
    retVal = null;
    Variant comjniArgs[] = {new Variant( (String) retVal, (short) 8, true)};
    vtblCall(44  , comjniArgs,
      ISpeechRecognizerStatus.IID);
    // This follows the same path as the int getters, but the slot is read back as a String with
    // getString. A null seed means nothing is sent in.
    retVal=comjniArgs[0].getString();
    for (int i=0; i<comjniArgs.length; i++)
      comjniArgs[i].release();
    return retVal;
  }

  public Variant getSupportedLanguages() throws ComJniException {
    Variant retVal;
    retVal = new Variant();
    Variant comjniArgs[] = {new Variant( (Variant) retVal, true)};
    vtblCall(48  , comjniArgs,
      ISpeechRecognizerStatus.IID);
    // The languages come back as a plain Variant. The caller must unpack whatever value the
    // Variant holds.
    retVal=comjniArgs[0].getVariant();
    for (int i=0; i<comjniArgs.length; i++)
      comjniArgs[i].release();
    return retVal;
  }

}
