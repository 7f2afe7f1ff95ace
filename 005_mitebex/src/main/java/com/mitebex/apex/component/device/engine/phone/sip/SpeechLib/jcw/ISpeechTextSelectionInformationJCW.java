/*
 * Wraps a COM interface pointer as an ISpeechTextSelectionInformation, so Java code can read and
 * write four integer properties: active offset, active length, selection offset and selection
 * length. Static factories build a wrapper from a raw pointer or an existing IUnknown and pass it
 * to IDispatchJCW through protected constructors. Each property uses two neighbouring vtblCall
 * slots under this interface's IID, the setter first and then the getter, running from 28 up to
 * 56. Setters send one input Variant, while getters send one output Variant and read its int
 * before the argument array is released.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechTextSelectionInformation;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechTextSelectionInformationJCW extends IDispatchJCW
    implements ISpeechTextSelectionInformation, IDispatch {
  /*
   * Static methods to convert raw COM interface pointer into java object
   */
  public static ISpeechTextSelectionInformation getISpeechTextSelectionInformationFromComPtr(int
      iUnknownPtr, boolean snatchIt) throws ComJniException {
    // A zero pointer gives null, so no wrapper ever holds an empty pointer.
    if (iUnknownPtr == 0)
      return null;
    // snatchIt goes in as the owner flag of the two-argument constructor, and no IID is passed to
    // the superclass.
    return new ISpeechTextSelectionInformationJCW(iUnknownPtr, snatchIt);
  }

  public static ISpeechTextSelectionInformation getISpeechTextSelectionInformationFromComPtr(int
      iUnknownPtr) throws ComJniException {
    if (iUnknownPtr == 0)
      return null;
    // This overload supplies ISpeechTextSelectionInformation.IID in place of an ownership flag.
    return new ISpeechTextSelectionInformationJCW(iUnknownPtr);
  }

  // Used when converting an existing IUnknown to ISpeechTextSelectionInformationJCW
  public static ISpeechTextSelectionInformation getISpeechTextSelectionInformationFromUnknown(
      IUnknown unknown) throws ComJniException {
    // A null IUnknown gives null. Otherwise the wrapper is built on it with this interface's IID.
    if (unknown == null)
      return null;
    return new ISpeechTextSelectionInformationJCW(unknown);
  }

  public static ISpeechTextSelectionInformation
      convertComPtrToISpeechTextSelectionInformation(int iUnknownPtr, boolean snatchIt) throws
      ComJniException {
    if (iUnknownPtr == 0)
      return null;
    // The literal true only selects the (int, boolean, boolean) constructor. Only snatchIt and the
    // interface's IID reach the superclass.
    return new ISpeechTextSelectionInformationJCW(iUnknownPtr, true, snatchIt);
  }

  /*
   * Protected constructors; existing interface pointers are converted
   * through the static methods above.
   */
  protected ISpeechTextSelectionInformationJCW(int iUnknownPtr, boolean owner) throws
      ComJniException {
    super(iUnknownPtr, owner);
  }

  protected ISpeechTextSelectionInformationJCW(int iUnknownPtr) throws ComJniException {
    super(iUnknownPtr, ISpeechTextSelectionInformation.IID);
  }

  protected ISpeechTextSelectionInformationJCW(int iUnknownPtr, Guid iid) throws ComJniException {
    super(iUnknownPtr, iid);
  }

  protected ISpeechTextSelectionInformationJCW(IUnknown other) throws ComJniException {
    super(other, ISpeechTextSelectionInformation.IID);
  }

  protected ISpeechTextSelectionInformationJCW(IUnknown other,
                                               Guid iid) throws ComJniException {
    super(other, iid);
  }

  /**
   * dummy is never read. It keeps this signature apart from the (int, boolean owner) constructor.
   */
  protected ISpeechTextSelectionInformationJCW(int other, boolean dummy,
                                               boolean snatchIt) throws ComJniException {
    super(other, ISpeechTextSelectionInformation.IID, snatchIt);
  }

  protected ISpeechTextSelectionInformationJCW(int other, Guid iid,
                                               boolean snatchIt) throws ComJniException {
    super(other, iid, snatchIt);
  }


  /////////////////////////
  // ISpeechTextSelectionInformation methods
  /////////////////////////
  public void setActiveOffset(int newVal) throws ComJniException {
    // newVal is wrapped with the flag false, so the Variant is sent in and nothing is read back
    // after the call.
    Variant comjniArgs[] = {new Variant(newVal, (short) 3, false)};
    vtblCall(28, comjniArgs,
             ISpeechTextSelectionInformation.IID);
    // Every Variant in the argument array is released once vtblCall returns. The setters run this
    // loop just as the getters do.
    for (int i = 0; i < comjniArgs.length; i++) {
      comjniArgs[i].release();
    }
  }

  public int getActiveOffset() throws ComJniException {
    int retVal;
    retVal = 0;
    // The 0 only seeds the output Variant. The returned int is whatever vtblCall writes into
    // element 0.
    Variant comjniArgs[] = {new Variant( (int) retVal, (short) 3, true)};
    vtblCall(32, comjniArgs,
             ISpeechTextSelectionInformation.IID);
    // The int is read with getInt before the release loop runs on the same Variant.
    retVal = comjniArgs[0].getInt();
    for (int i = 0; i < comjniArgs.length; i++) {
      comjniArgs[i].release();
    }
    return retVal;
  }

  public void setActiveLength(int newVal) throws ComJniException {
    // The setter uses slot 36 and the matching getter uses 40. Each getter's slot is always 4
    // above its setter's.
    Variant comjniArgs[] = {new Variant(newVal, (short) 3, false)};
    vtblCall(36, comjniArgs,
             ISpeechTextSelectionInformation.IID);
    for (int i = 0; i < comjniArgs.length; i++) {
      comjniArgs[i].release();
    }
  }

  public int getActiveLength() throws ComJniException {
    int retVal;
    retVal = 0;
    // This is the same output pattern as getActiveOffset, but it reads from slot 40.
    Variant comjniArgs[] = {new Variant( (int) retVal, (short) 3, true)};
    vtblCall(40, comjniArgs,
             ISpeechTextSelectionInformation.IID);
    retVal = comjniArgs[0].getInt();
    for (int i = 0; i < comjniArgs.length; i++) {
      comjniArgs[i].release();
    }
    return retVal;
  }

  public void setSelectionOffset(int newVal) throws ComJniException {
    // Setting the selection offset goes through slot 44 with one input Variant holding newVal.
    Variant comjniArgs[] = {new Variant(newVal, (short) 3, false)};
    vtblCall(44, comjniArgs,
             ISpeechTextSelectionInformation.IID);
    for (int i = 0; i < comjniArgs.length; i++) {
      comjniArgs[i].release();
    }
  }

  public int getSelectionOffset() throws ComJniException {
    int retVal;
    retVal = 0;
    // The selection offset is read through slot 48, which sits right after its setter.
    Variant comjniArgs[] = {new Variant( (int) retVal, (short) 3, true)};
    vtblCall(48, comjniArgs,
             ISpeechTextSelectionInformation.IID);
    retVal = comjniArgs[0].getInt();
    for (int i = 0; i < comjniArgs.length; i++) {
      comjniArgs[i].release();
    }
    return retVal;
  }

  public void setSelectionLength(int newVal) throws ComJniException {
    // The last setter uses slot 52, and nothing is returned to the caller.
    Variant comjniArgs[] = {new Variant(newVal, (short) 3, false)};
    vtblCall(52, comjniArgs,
             ISpeechTextSelectionInformation.IID);
    for (int i = 0; i < comjniArgs.length; i++) {
      comjniArgs[i].release();
    }
  }

  public int getSelectionLength() throws ComJniException {
    int retVal;
    retVal = 0;
    // The output Variant for slot 56 is seeded with 0. The value is taken from element 0 once the
    // call has filled it.
    Variant comjniArgs[] = {new Variant( (int) retVal, (short) 3, true)};
    vtblCall(56, comjniArgs,
             ISpeechTextSelectionInformation.IID);
    // The int is copied out before the Variant is released, so the returned value does not depend
    // on the released array.
    retVal = comjniArgs[0].getInt();
    for (int i = 0; i < comjniArgs.length; i++) {
      comjniArgs[i].release();
    }
    return retVal;
  }

}
