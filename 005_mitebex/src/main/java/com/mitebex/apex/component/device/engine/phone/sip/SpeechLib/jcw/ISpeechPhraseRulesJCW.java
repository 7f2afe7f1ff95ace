/*
 * Wraps the COM collection of phrase rules, giving its count, a rule by index and an enumerator
 * object. ISpeechPhraseRuleJCW.getChildren returns instances of this class, and item wraps each
 * element through ISpeechPhraseRuleJCW, creating a new wrapper per call. Factories return null for
 * a zero pointer or null IUnknown, and constructors forward the pointer, interface id and
 * ownership flags to IDispatchJCW. Each method builds a Variant array, makes a vtable call, copies
 * the result out and releases the array.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseRule;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseRules;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpeechPhraseRulesJCW extends IDispatchJCW implements ISpeechPhraseRules, IDispatch {

  // **** Constructors/Creators ****

  public static ISpeechPhraseRules getISpeechPhraseRulesFromComPtr(int ptrToPtr, boolean incrementRef)
    throws ComJniException {
    return (ptrToPtr == 0) ? null : new ISpeechPhraseRulesJCW(ptrToPtr, incrementRef);
  }

  public static ISpeechPhraseRules getISpeechPhraseRulesFromComPtr(int ptrToPtr)
    throws ComJniException {
    return (ptrToPtr == 0) ? null : new ISpeechPhraseRulesJCW(ptrToPtr);
  }

  public static ISpeechPhraseRules getISpeechPhraseRulesFromUnknown(IUnknown unknown)
    throws ComJniException {
    return (unknown == null) ? null : new ISpeechPhraseRulesJCW(unknown);
  }

  public static ISpeechPhraseRules convertComPtrToISpeechPhraseRules(int ptrToPtr, boolean ownsPtr)
    throws ComJniException {
    // Forwards ownsPtr as the base class's detach flag, together with ISpeechPhraseRules.IID.
    return (ptrToPtr == 0) ? null : new ISpeechPhraseRulesJCW(ptrToPtr, true, ownsPtr);
  }

  protected ISpeechPhraseRulesJCW(int ptrToPtr, boolean incrementRef)
    throws ComJniException {
    super(ptrToPtr, incrementRef);
  }

  protected ISpeechPhraseRulesJCW(int ptrToPtr)
    throws ComJniException {
    super(ptrToPtr, ISpeechPhraseRules.IID);
  }
  
  protected ISpeechPhraseRulesJCW(int ptrToPtr, Guid iid)
    throws ComJniException {
    super(ptrToPtr, iid);
  }

  protected ISpeechPhraseRulesJCW(IUnknown cp)
    throws ComJniException {
    super(cp, ISpeechPhraseRules.IID);
  }

  protected ISpeechPhraseRulesJCW(IUnknown cp, Guid iid)
    throws ComJniException {
    super(cp, iid);
  }

  protected ISpeechPhraseRulesJCW(int ptrToPtr, boolean incrementRef, boolean detach)
    throws ComJniException  {
    super(ptrToPtr, ISpeechPhraseRules.IID, detach);
  }

  protected ISpeechPhraseRulesJCW(int ptrToPtr, Guid iid, boolean detach)
    throws ComJniException  {
    super(ptrToPtr, iid, detach);
  }


  // **** Method Implementation ****
  public int getCount() throws ComJniException  {
      // Offset 28 is slot 7 times four bytes; item and get_NewEnum follow at 32 and 36.
      Variant p[] = new Variant[] { new Variant(0, Variant.VT_I4, true) };
      // 7
      vtblCall(28, p, ISpeechPhraseRules.IID); 
      int ptrVal = (int) p[0].getInt();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public ISpeechPhraseRule item(int index) throws ComJniException  {
      ISpeechPhraseRule dummyEmpty = null;
      // Index 0 of the array is the input index, flagged false; index 1, flagged true, is the slot
      // the call writes the element pointer into.
      Variant p[] = new Variant[] { new Variant(index, Variant.VT_I4, false), new Variant(dummyEmpty, true) };
      // 8
      vtblCall(32, p, ISpeechPhraseRules.IID); 
      // The element pointer is taken from p[1] and detached before the release loop, then wrapped
      // with incrementRef false; a zero pointer returns null.
      ISpeechPhraseRule ptrVal = (ISpeechPhraseRule) ISpeechPhraseRuleJCW.getISpeechPhraseRuleFromComPtr(p[1].detachUnknownPtr(), false);
          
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
      vtblCall(36, p, ISpeechPhraseRules.IID); 
      // Returns the enumerator only as an untyped IUnknown wrapper, or null when the call leaves a
      // zero pointer.
      IUnknown ptrVal = (IUnknown) IUnknownJCW.getIUnknownFromComPtr(p[0].detachUnknownPtr(), false);
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

}
