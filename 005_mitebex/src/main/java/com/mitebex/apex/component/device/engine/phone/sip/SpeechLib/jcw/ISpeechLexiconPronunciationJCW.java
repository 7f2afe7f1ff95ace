/*
 * Wraps one COM pronunciation entry and exposes its read-only properties: type, language id, part
 * of speech, phone ids and symbolic form. Each getter sends a single by-reference Variant to
 * vtblCall with its own slot and the ISpeechLexiconPronunciation IID, reads the value from that
 * slot, and releases it. Instances are normally produced by ISpeechLexiconPronunciationsJCW.item
 * and by the static factories, which turn a zero pointer into null.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechLexiconPronunciation;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechLexiconPronunciationJCW extends IDispatchJCW implements ISpeechLexiconPronunciation, IDispatch
{
   public static ISpeechLexiconPronunciation getISpeechLexiconPronunciationFromComPtr(int p, boolean ownPointer) throws ComJniException {
       return p == 0 ? null : new ISpeechLexiconPronunciationJCW(p, ownPointer);
   }   
   
   public static ISpeechLexiconPronunciation getISpeechLexiconPronunciationFromComPtr(int p) throws ComJniException {
       return p == 0 ? null : new ISpeechLexiconPronunciationJCW(p);
   }   
   
   public static ISpeechLexiconPronunciation getISpeechLexiconPronunciationFromUnknown(IUnknown pUnk) throws ComJniException {
       return pUnk == null ? null : new ISpeechLexiconPronunciationJCW(pUnk);
   }   
   
   /**
    * Passes true into the unused middle parameter only to choose the constructor that supplies
    * both ISpeechLexiconPronunciation.IID and ownPointer.
    */
   public static ISpeechLexiconPronunciation convertComPtrToISpeechLexiconPronunciation(int p, boolean ownPointer) throws ComJniException {
       return p == 0 ? null : new ISpeechLexiconPronunciationJCW(p, true, ownPointer);
   }   
   
   protected ISpeechLexiconPronunciationJCW(int p, boolean ownPointer) throws ComJniException {
       super(p, ownPointer);
   }
   
   protected ISpeechLexiconPronunciationJCW(int p) throws ComJniException {
       super(p, ISpeechLexiconPronunciation.IID);
   }
   
   protected ISpeechLexiconPronunciationJCW(int p, Guid iid) throws ComJniException {
       super(p, iid);
   }
   
   protected ISpeechLexiconPronunciationJCW(IUnknown pUnk) throws ComJniException {
       super(pUnk, ISpeechLexiconPronunciation.IID);
   }
   
   protected ISpeechLexiconPronunciationJCW(IUnknown pUnk, Guid iid) throws ComJniException {
       super(pUnk, iid);
   }
   
   protected ISpeechLexiconPronunciationJCW(int p, boolean ignored, boolean ownPointer) throws ComJniException {
       super(p, ISpeechLexiconPronunciation.IID, ownPointer);
   }

   protected ISpeechLexiconPronunciationJCW(int p, Guid iid, boolean ownPointer) throws ComJniException {
       super(p, iid, ownPointer);
   }
    
   /**
    * The getters use slots 28 through 44 in steps of 4; getType and getPartOfSpeech read their
    * result with toInt, while getLangId uses getInt.
    */
   public int getType() throws ComJniException {
      Variant[] methodParams = {
         new Variant(0, (short) 3, true)
      };
      vtblCall(28, methodParams, ISpeechLexiconPronunciation.IID);
      int ret = methodParams[0].toInt();
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }
   
   public int getLangId() throws ComJniException {
      Variant[] methodParams = {
         new Variant(0, (short) 3, true)
      };
      vtblCall(32, methodParams, ISpeechLexiconPronunciation.IID);
      int ret = methodParams[0].getInt();
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }
   
   public int getPartOfSpeech() throws ComJniException {
      Variant[] methodParams = {
         new Variant(0, (short) 3, true)
      };
      vtblCall(36, methodParams, ISpeechLexiconPronunciation.IID);
      int ret = methodParams[0].toInt();
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }
   
   /**
    * An empty Variant is sent by reference, and the Variant left in that slot is returned through
    * getVariant; it is extracted before the release loop.
    */
   public Variant getPhoneIds() throws ComJniException {
      Variant phoneIds = new Variant(); 
      Variant[] methodParams = {
         new Variant(phoneIds, true)
      };
      vtblCall(40, methodParams, ISpeechLexiconPronunciation.IID);
      Variant ret = methodParams[0].getVariant();
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }
   
   /**
    * The slot starts as a null string with type code 8, the same code used for every string
    * argument in these wrappers, and getString reads the value stored there.
    */
   public String getSymbolic() throws ComJniException {
      String symbolic = (String)null; 
      Variant[] methodParams = {
         new Variant(symbolic, (short) 8, true)
      };
      vtblCall(44, methodParams, ISpeechLexiconPronunciation.IID);
      String ret = methodParams[0].getString();
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }

};
