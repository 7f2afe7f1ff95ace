/*
 * Wraps a COM dispatch interface for a single phrase replacement so Java callers can read its
 * display attributes, text and element range. Static factories turn a raw pointer or an IUnknown
 * into a wrapper, and give null for a zero pointer or null input, so callers must check the
 * result. Each getter builds a Variant array holding one output slot and calls a fixed vtable
 * offset on the wrapped pointer. It then copies the value out and releases every Variant in the
 * array. ISpeechPhraseReplacementsJCW.item produces instances of this class.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseReplacement;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechPhraseReplacementJCW extends IDispatchJCW implements ISpeechPhraseReplacement, IDispatch {

  // **** Constructors/Creators ****

  public static ISpeechPhraseReplacement getISpeechPhraseReplacementFromComPtr(int ptrToPtr, boolean incrementRef)
    throws ComJniException {
    return (ptrToPtr == 0) ? null : new ISpeechPhraseReplacementJCW(ptrToPtr, incrementRef);
  }

  public static ISpeechPhraseReplacement getISpeechPhraseReplacementFromComPtr(int ptrToPtr)
    throws ComJniException {
    return (ptrToPtr == 0) ? null : new ISpeechPhraseReplacementJCW(ptrToPtr);
  }

  public static ISpeechPhraseReplacement getISpeechPhraseReplacementFromUnknown(IUnknown unknown)
    throws ComJniException {
    return (unknown == null) ? null : new ISpeechPhraseReplacementJCW(unknown);
  }

  /**
   * Routes ownsPtr into the base class as its detach flag, together with this interface's IID.
   */
  public static ISpeechPhraseReplacement convertComPtrToISpeechPhraseReplacement(int ptrToPtr, boolean ownsPtr)
    throws ComJniException {
    return (ptrToPtr == 0) ? null : new ISpeechPhraseReplacementJCW(ptrToPtr, true, ownsPtr);
  }

  protected ISpeechPhraseReplacementJCW(int ptrToPtr, boolean incrementRef)
    throws ComJniException {
    super(ptrToPtr, incrementRef);
  }

  /**
   * Supplies this interface's IID to the base, whereas the two-argument constructor above passes
   * incrementRef and no IID.
   */
  protected ISpeechPhraseReplacementJCW(int ptrToPtr)
    throws ComJniException {
    super(ptrToPtr, ISpeechPhraseReplacement.IID);
  }
  
  /**
   * The Guid forms let a subclass wrap the same pointer under a different interface id.
   */
  protected ISpeechPhraseReplacementJCW(int ptrToPtr, Guid iid)
    throws ComJniException {
    super(ptrToPtr, iid);
  }

  protected ISpeechPhraseReplacementJCW(IUnknown cp)
    throws ComJniException {
    super(cp, ISpeechPhraseReplacement.IID);
  }

  protected ISpeechPhraseReplacementJCW(IUnknown cp, Guid iid)
    throws ComJniException {
    super(cp, iid);
  }

  protected ISpeechPhraseReplacementJCW(int ptrToPtr, boolean incrementRef, boolean detach)
    throws ComJniException  {
    super(ptrToPtr, ISpeechPhraseReplacement.IID, detach);
  }

  protected ISpeechPhraseReplacementJCW(int ptrToPtr, Guid iid, boolean detach)
    throws ComJniException  {
    super(ptrToPtr, iid, detach);
  }


  // **** Method Implementation ****
  public int getDisplayAttributes() throws ComJniException  {
      // The true flag marks this Variant as the slot the call fills. Byte offset 28 below is slot
      // 7 from the comment times four, and later getters step by four per slot (8 → 32, 9 → 36, 10
      // → 40).
      Variant p[] = new Variant[] { new Variant(0, Variant.VT_I4, true) };
      // 7
      vtblCall(28, p, ISpeechPhraseReplacement.IID); 
      int ptrVal = (int) p[0].toInt();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

  public String getText() throws ComJniException  {
      String dummyEmpty = null;
      // The typed null local makes Java pick the String overload of the Variant constructor,
      // giving a BSTR output slot that starts empty.
      Variant p[] = new Variant[] { new Variant(dummyEmpty, Variant.VT_BSTR, true) };
      // 8
      vtblCall(32, p, ISpeechPhraseReplacement.IID); 
      String ptrVal = (String) p[0].getString();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          // The String was copied into ptrVal before this loop, so returning it afterwards does
          // not read from a released Variant.
          p[j].release();
      }
      return ptrVal;
  }

  public int getFirstElement() throws ComJniException  {
      Variant p[] = new Variant[] { new Variant(0, Variant.VT_I4, true) };
      // 9
      vtblCall(36, p, ISpeechPhraseReplacement.IID); 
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
      vtblCall(40, p, ISpeechPhraseReplacement.IID); 
      int ptrVal = (int) p[0].getInt();
          
      // Clean up return values. 
      for(int j = 0; j < p.length; j++) { 
          p[j].release();
      }
      return ptrVal;
  }

}
