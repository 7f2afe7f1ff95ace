/*
 * Wraps the COM collection of phrase replacements, giving its count, one element by index and an
 * enumerator object. Factories and constructors mirror those of ISpeechPhraseReplacementJCW: zero
 * pointers and null IUnknowns yield null, and ownership flags pass to IDispatchJCW. item hands the
 * returned pointer to ISpeechPhraseReplacementJCW, so each call yields a new wrapper around the
 * element. Every method builds its Variant array, calls the vtable, copies the result out, then
 * releases the array.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseReplacement;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseReplacements;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpeechPhraseReplacementsJCW extends IDispatchJCW implements ISpeechPhraseReplacements, IDispatch {

  // **** Constructors/Creators ****

  public static ISpeechPhraseReplacements getISpeechPhraseReplacementsFromComPtr(int ptrToPtr, boolean incrementRef)
    throws ComJniException {
    return (ptrToPtr == 0) ? null : new ISpeechPhraseReplacementsJCW(ptrToPtr, incrementRef);
  }

  public static ISpeechPhraseReplacements getISpeechPhraseReplacementsFromComPtr(int ptrToPtr)
    throws ComJniException {
    return (ptrToPtr == 0) ? null : new ISpeechPhraseReplacementsJCW(ptrToPtr);
  }

  public static ISpeechPhraseReplacements getISpeechPhraseReplacementsFromUnknown(IUnknown unknown)
    throws ComJniException {
    return (unknown == null) ? null : new ISpeechPhraseReplacementsJCW(unknown);
  }

  /**
   * The ownsPtr choice reaches the base class as its detach flag, paired with this collection's
   * IID.
   */
  public static ISpeechPhraseReplacements convertComPtrToISpeechPhraseReplacements(int ptrToPtr, boolean ownsPtr)
    throws ComJniException {
    return (ptrToPtr == 0) ? null : new ISpeechPhraseReplacementsJCW(ptrToPtr, true, ownsPtr);
  }

  protected ISpeechPhraseReplacementsJCW(int ptrToPtr, boolean incrementRef)
    throws ComJniException {
    super(ptrToPtr, incrementRef);
  }

  protected ISpeechPhraseReplacementsJCW(int ptrToPtr)
    throws ComJniException {
    super(ptrToPtr, ISpeechPhraseReplacements.IID);
  }
  
  protected ISpeechPhraseReplacementsJCW(int ptrToPtr, Guid iid)
    throws ComJniException {
    super(ptrToPtr, iid);
  }

  protected ISpeechPhraseReplacementsJCW(IUnknown cp)
    throws ComJniException {
    super(cp, ISpeechPhraseReplacements.IID);
  }

  protected ISpeechPhraseReplacementsJCW(IUnknown cp, Guid iid)
    throws ComJniException {
    super(cp, iid);
  }

  protected ISpeechPhraseReplacementsJCW(int ptrToPtr, boolean incrementRef, boolean detach)
    throws ComJniException  {
    super(ptrToPtr, ISpeechPhraseReplacements.IID, detach);
  }

  protected ISpeechPhraseReplacementsJCW(int ptrToPtr, Guid iid, boolean detach)
    throws ComJniException  {
    super(ptrToPtr, iid, detach);
  }


  // **** Method Implementation ****
  public int getCount() throws ComJniException  {
      // Slot 7 times four bytes gives offset 28; item and get_NewEnum use slots 8 and 9, at
      // offsets 32 and 36.
      Variant p[] = new Variant[] { new Variant(0, Variant.VT_I4, true) };
      // 7
      vtblCall(28, p, ISpeechPhraseReplacements.IID); 
      int ptrVal = (int) p[0].getInt();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public ISpeechPhraseReplacement item(int index) throws ComJniException  {
      ISpeechPhraseReplacement dummyEmpty = null;
      // The index goes in as an input Variant flagged false, while the second Variant, flagged
      // true, is the slot the call fills. The static type of the null local picks the constructor
      // overload for that slot.
      Variant p[] = new Variant[] { new Variant(index, Variant.VT_I4, false), new Variant(dummyEmpty, true) };
      // 8
      vtblCall(32, p, ISpeechPhraseReplacements.IID); 
      // Reads p[1], the output slot, not p[0], which carries the index. The pointer is detached
      // before the release loop and wrapped with incrementRef false, and a zero pointer gives null
      // rather than a wrapper.
      ISpeechPhraseReplacement ptrVal = (ISpeechPhraseReplacement) ISpeechPhraseReplacementJCW.getISpeechPhraseReplacementFromComPtr(p[1].detachUnknownPtr(), false);
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public IUnknown get_NewEnum() throws ComJniException  {
      IUnknown dummyEmpty = null;
      Variant p[] = new Variant[] { new Variant(dummyEmpty, true) };
      // 9
      vtblCall(36, p, ISpeechPhraseReplacements.IID); 
      // The enumerator comes back as a plain IUnknown wrapper, or null when the call leaves a zero
      // pointer.
      IUnknown ptrVal = (IUnknown) IUnknownJCW.getIUnknownFromComPtr(p[0].detachUnknownPtr(), false);
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

}
