/*
 * Wraps the COM interface for one rule within a recognized phrase, exposing its name, id, element
 * range, confidence values and its place in a rule tree. getParent returns another
 * ISpeechPhraseRuleJCW and getChildren an ISpeechPhraseRulesJCW, whose item leads back to rule
 * wrappers, so callers can walk the tree in both directions. Factories return null for a zero
 * pointer or null IUnknown. Constructors pass the pointer, interface id and ownership flags to
 * IDispatchJCW. Each getter fills a one-slot Variant array through a vtable call, copies the value
 * out and releases the array.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseRule;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseRules;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechPhraseRuleJCW extends IDispatchJCW implements ISpeechPhraseRule, IDispatch {

  // **** Constructors/Creators ****

  public static ISpeechPhraseRule getISpeechPhraseRuleFromComPtr(int ptrToPtr, boolean incrementRef)
    throws ComJniException {
    return (ptrToPtr == 0) ? null : new ISpeechPhraseRuleJCW(ptrToPtr, incrementRef);
  }

  public static ISpeechPhraseRule getISpeechPhraseRuleFromComPtr(int ptrToPtr)
    throws ComJniException {
    return (ptrToPtr == 0) ? null : new ISpeechPhraseRuleJCW(ptrToPtr);
  }

  public static ISpeechPhraseRule getISpeechPhraseRuleFromUnknown(IUnknown unknown)
    throws ComJniException {
    return (unknown == null) ? null : new ISpeechPhraseRuleJCW(unknown);
  }

  public static ISpeechPhraseRule convertComPtrToISpeechPhraseRule(int ptrToPtr, boolean ownsPtr)
    throws ComJniException {
    // ownsPtr becomes the base class's detach flag, with ISpeechPhraseRule.IID as the interface.
    return (ptrToPtr == 0) ? null : new ISpeechPhraseRuleJCW(ptrToPtr, true, ownsPtr);
  }

  protected ISpeechPhraseRuleJCW(int ptrToPtr, boolean incrementRef)
    throws ComJniException {
    super(ptrToPtr, incrementRef);
  }

  protected ISpeechPhraseRuleJCW(int ptrToPtr)
    throws ComJniException {
    // Unlike the (int, boolean) constructor, this one passes the rule interface's IID to the base.
    super(ptrToPtr, ISpeechPhraseRule.IID);
  }
  
  protected ISpeechPhraseRuleJCW(int ptrToPtr, Guid iid)
    throws ComJniException {
    super(ptrToPtr, iid);
  }

  protected ISpeechPhraseRuleJCW(IUnknown cp)
    throws ComJniException {
    super(cp, ISpeechPhraseRule.IID);
  }

  protected ISpeechPhraseRuleJCW(IUnknown cp, Guid iid)
    throws ComJniException {
    super(cp, iid);
  }

  protected ISpeechPhraseRuleJCW(int ptrToPtr, boolean incrementRef, boolean detach)
    throws ComJniException  {
    super(ptrToPtr, ISpeechPhraseRule.IID, detach);
  }

  protected ISpeechPhraseRuleJCW(int ptrToPtr, Guid iid, boolean detach)
    throws ComJniException  {
    super(ptrToPtr, iid, detach);
  }


  // **** Method Implementation ****
  public String getName() throws ComJniException  {
      String dummyEmpty = null;
      // The typed null selects the String overload, so the output slot is a BSTR flagged true as
      // the value the call writes. Its offset 28 is slot 7 times four, and the getters below
      // advance by four per slot up to slot 14 at offset 56.
      Variant p[] = new Variant[] { new Variant(dummyEmpty, Variant.VT_BSTR, true) };
      // 7
      vtblCall(28, p, ISpeechPhraseRule.IID); 
      String ptrVal = (String) p[0].getString();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public int getId() throws ComJniException  {
      // Slot 8 at offset 32; as in every getter here, the Variant is flagged true as the output
      // slot.
      Variant p[] = new Variant[] { new Variant(0, Variant.VT_I4, true) };
      // 8
      vtblCall(32, p, ISpeechPhraseRule.IID); 
      int ptrVal = (int) p[0].getInt();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public int getFirstElement() throws ComJniException  {
      Variant p[] = new Variant[] { new Variant(0, Variant.VT_I4, true) };
      // 9
      vtblCall(36, p, ISpeechPhraseRule.IID); 
      int ptrVal = (int) p[0].getInt();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public int getNumberOfElements() throws ComJniException  {
      Variant p[] = new Variant[] { new Variant(0, Variant.VT_I4, true) };
      // 10
      vtblCall(40, p, ISpeechPhraseRule.IID); 
      int ptrVal = (int) p[0].getInt();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public ISpeechPhraseRule getParent() throws ComJniException  {
      ISpeechPhraseRule dummyEmpty = null;
      Variant p[] = new Variant[] { new Variant(dummyEmpty, true) };
      // 11
      vtblCall(44, p, ISpeechPhraseRule.IID); 
      // The pointer is detached from the Variant before the release loop and wrapped with
      // incrementRef false. A zero pointer from the call yields null rather than a wrapper, so
      // callers must check before use.
      ISpeechPhraseRule ptrVal = (ISpeechPhraseRule) ISpeechPhraseRuleJCW.getISpeechPhraseRuleFromComPtr(p[0].detachUnknownPtr(), false);
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public ISpeechPhraseRules getChildren() throws ComJniException  {
      ISpeechPhraseRules dummyEmpty = null;
      Variant p[] = new Variant[] { new Variant(dummyEmpty, true) };
      // 12
      vtblCall(48, p, ISpeechPhraseRule.IID); 
      // Same detach-then-wrap steps as getParent, but the pointer becomes a rules collection
      // wrapper; the result is null when the call yields a zero pointer.
      ISpeechPhraseRules ptrVal = (ISpeechPhraseRules) ISpeechPhraseRulesJCW.getISpeechPhraseRulesFromComPtr(p[0].detachUnknownPtr(), false);
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public int getConfidence() throws ComJniException  {
      Variant p[] = new Variant[] { new Variant(0, Variant.VT_I4, true) };
      // 13
      vtblCall(52, p, ISpeechPhraseRule.IID); 
      int ptrVal = (int) p[0].toInt();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public float getEngineConfidence() throws ComJniException  {
      // The 0f literal makes Java choose the float overload of the Variant constructor for this
      // output slot, which getFloat then reads.
      Variant p[] = new Variant[] { new Variant(0f, true) };
      // 14
      vtblCall(56, p, ISpeechPhraseRule.IID); 
      float ptrVal = (float) p[0].getFloat();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

}
