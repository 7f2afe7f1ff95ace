/*
 * Wraps a COM collection of pronunciation entries so callers can read its count, fetch one entry
 * by index, or get an enumerator object. Each method makes one vtblCall with the
 * ISpeechLexiconPronunciations IID, reads the result from the out slot, and releases every Variant
 * it built. Entries returned by item are wrapped through ISpeechLexiconPronunciationJCW with
 * ownPointer false, and a zero pointer gives null. ISpeechLexiconJCW.getPronunciations is the path
 * that produces instances of this class.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechLexiconPronunciation;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechLexiconPronunciations;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpeechLexiconPronunciationsJCW extends IDispatchJCW implements ISpeechLexiconPronunciations, IDispatch
{
   public static ISpeechLexiconPronunciations getISpeechLexiconPronunciationsFromComPtr(int p, boolean ownPointer) throws ComJniException {
       return p == 0 ? null : new ISpeechLexiconPronunciationsJCW(p, ownPointer);
   }   
   
   public static ISpeechLexiconPronunciations getISpeechLexiconPronunciationsFromComPtr(int p) throws ComJniException {
       return p == 0 ? null : new ISpeechLexiconPronunciationsJCW(p);
   }   
   
   public static ISpeechLexiconPronunciations getISpeechLexiconPronunciationsFromUnknown(IUnknown pUnk) throws ComJniException {
       return pUnk == null ? null : new ISpeechLexiconPronunciationsJCW(pUnk);
   }   
   
   public static ISpeechLexiconPronunciations convertComPtrToISpeechLexiconPronunciations(int p, boolean ownPointer) throws ComJniException {
       return p == 0 ? null : new ISpeechLexiconPronunciationsJCW(p, true, ownPointer);
   }   
   
   protected ISpeechLexiconPronunciationsJCW(int p, boolean ownPointer) throws ComJniException {
       super(p, ownPointer);
   }
   
   protected ISpeechLexiconPronunciationsJCW(int p) throws ComJniException {
       super(p, ISpeechLexiconPronunciations.IID);
   }
   
   protected ISpeechLexiconPronunciationsJCW(int p, Guid iid) throws ComJniException {
       super(p, iid);
   }
   
   protected ISpeechLexiconPronunciationsJCW(IUnknown pUnk) throws ComJniException {
       super(pUnk, ISpeechLexiconPronunciations.IID);
   }
   
   protected ISpeechLexiconPronunciationsJCW(IUnknown pUnk, Guid iid) throws ComJniException {
       super(pUnk, iid);
   }
   
   protected ISpeechLexiconPronunciationsJCW(int p, boolean ignored, boolean ownPointer) throws ComJniException {
       super(p, ISpeechLexiconPronunciations.IID, ownPointer);
   }

   protected ISpeechLexiconPronunciationsJCW(int p, Guid iid, boolean ownPointer) throws ComJniException {
       super(p, iid, ownPointer);
   }
    
   public int getCount() throws ComJniException {
      Variant[] methodParams = {
         new Variant(0, (short) 3, true)
      };
      vtblCall(28, methodParams, ISpeechLexiconPronunciations.IID);
      int ret = methodParams[0].getInt();
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }
    
    
   /**
    * The index is passed unchanged as an int, and the entry pointer is read from the out slot and
    * wrapped. If the call leaves zero there, the factory returns null instead of a wrapper.
    */
   public ISpeechLexiconPronunciation item(int i) throws ComJniException {
      ISpeechLexiconPronunciation lexPronunciation = (ISpeechLexiconPronunciation)null;
      Variant[] methodParams = {
         new Variant(i, (short) 3, false), 
         new Variant(lexPronunciation, true) // OUT
      };
      vtblCall(32, methodParams, ISpeechLexiconPronunciations.IID);
      ISpeechLexiconPronunciation ret = ISpeechLexiconPronunciationJCW.getISpeechLexiconPronunciationFromComPtr(methodParams[1].detachUnknownPtr(), false);
      // The loop counter is named k because i is already the index parameter.
      for (int k = 0; k < methodParams.length; k++) 
         methodParams[k].release();
      return ret;
   }
    
    
   /**
    * Slot 36 returns a bare interface pointer, which is wrapped through IUnknownJCW rather than a
    * typed pronunciation wrapper, so callers must query it for any other interface they need.
    */
   public IUnknown get_NewEnum() throws ComJniException {
      IUnknown methodParam1Value = (IUnknown)null; 
      Variant[] methodParams = {
         new Variant(methodParam1Value, true) // OUT
      };
      vtblCall(36, methodParams, ISpeechLexiconPronunciations.IID);
      IUnknown ret = IUnknownJCW.getIUnknownFromComPtr(methodParams[0].detachUnknownPtr(), false);
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }

};
