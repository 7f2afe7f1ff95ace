/*
 * Wraps a COM speech lexicon interface pointer so Java code can add, remove and query word
 * pronunciations and read generation ids. Every call builds a Variant array of arguments, hands it
 * to vtblCall with a fixed slot number and the ISpeechLexicon IID, reads any out slot, and then
 * releases every Variant in the array. The shorter overloads fill omitted arguments with fixed
 * defaults and use the same slot as the fullest overload. Returned word and pronunciation
 * collections come back as raw pointers and are wrapped by the matching JCW factory. A null
 * pointer becomes a null Java reference.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechLexicon;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechLexiconPronunciations;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechLexiconWords;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * Instances come only from the static factories, since every constructor is protected; the
 * constructors differ in whether an IID and an ownPointer flag are handed to IDispatchJCW.
 */
public class ISpeechLexiconJCW extends IDispatchJCW implements ISpeechLexicon, IDispatch
{
   /**
    * A zero pointer maps to null instead of a wrapper, so callers must null-check; this overload
    * passes no IID to the superclass.
    */
   public static ISpeechLexicon getISpeechLexiconFromComPtr(int p, boolean ownPointer) throws ComJniException {
       return p == 0 ? null : new ISpeechLexiconJCW(p, ownPointer);
   }   
   
   public static ISpeechLexicon getISpeechLexiconFromComPtr(int p) throws ComJniException {
       return p == 0 ? null : new ISpeechLexiconJCW(p);
   }   
   
   public static ISpeechLexicon getISpeechLexiconFromUnknown(IUnknown pUnk) throws ComJniException {
       return pUnk == null ? null : new ISpeechLexiconJCW(pUnk);
   }   
   
   /**
    * Passes true into the ignored parameter only to reach the (int, boolean, boolean) constructor,
    * which supplies ISpeechLexicon.IID together with ownPointer; getISpeechLexiconFromComPtr(p,
    * ownPointer) gives no IID.
    */
   public static ISpeechLexicon convertComPtrToISpeechLexicon(int p, boolean ownPointer) throws ComJniException {
       return p == 0 ? null : new ISpeechLexiconJCW(p, true, ownPointer);
   }   
   
   protected ISpeechLexiconJCW(int p, boolean ownPointer) throws ComJniException {
       super(p, ownPointer);
   }
   
   protected ISpeechLexiconJCW(int p) throws ComJniException {
       super(p, ISpeechLexicon.IID);
   }
   
   protected ISpeechLexiconJCW(int p, Guid iid) throws ComJniException {
       super(p, iid);
   }
   
   protected ISpeechLexiconJCW(IUnknown pUnk) throws ComJniException {
       super(pUnk, ISpeechLexicon.IID);
   }
   
   protected ISpeechLexiconJCW(IUnknown pUnk, Guid iid) throws ComJniException {
       super(pUnk, iid);
   }
   
   /**
    * The middle boolean is never read; it exists only so this signature differs from the (int,
    * boolean) constructor.
    */
   protected ISpeechLexiconJCW(int p, boolean ignored, boolean ownPointer) throws ComJniException {
       super(p, ISpeechLexicon.IID, ownPointer);
   }

   protected ISpeechLexiconJCW(int p, Guid iid, boolean ownPointer) throws ComJniException {
       super(p, iid, ownPointer);
   }
    
   /**
    * Slot 0 is created with the true flag and receives the result, which getInt reads before the
    * release loop frees it.
    */
   public int getGenerationId() throws ComJniException {
      Variant[] methodParams = {
         new Variant(0, (short) 3, true)
      };
      vtblCall(28, methodParams, ISpeechLexicon.IID);
      int ret = methodParams[0].getInt();
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }
    
  
   /**
    * Same call as getWords(flags, genId) on slot 32, with flags fixed at 3 and a throwaway
    * by-reference int in place of genId, whose returned value is discarded.
    */
   public ISpeechLexiconWords getWords() throws ComJniException {
      ISpeechLexiconWords methodParam2Value = (ISpeechLexiconWords)null; 
      Variant[] methodParams = {
         new Variant(3, (short) 3, false),
         new Variant(0, (short) 3, true),
         new Variant(methodParam2Value, true) // OUT
      };
      vtblCall(32, methodParams, ISpeechLexicon.IID);
      // The interface pointer is taken from the out slot with detachUnknownPtr before the release
      // loop runs over all three Variants, and it is wrapped with ownPointer false.
      ISpeechLexiconWords ret = ISpeechLexiconWordsJCW.getISpeechLexiconWordsFromComPtr(methodParams[2].detachUnknownPtr(), false);
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }
    
    
   public ISpeechLexiconWords getWords(int flags) throws ComJniException {
      ISpeechLexiconWords methodParam2Value = (ISpeechLexiconWords)null; 
      Variant[] methodParams = {
         new Variant(flags, (short) 3, false),
         new Variant(0, (short) 3, true),
         new Variant(methodParam2Value, true) // OUT
      };
      vtblCall(32, methodParams, ISpeechLexicon.IID);
      ISpeechLexiconWords ret = ISpeechLexiconWordsJCW.getISpeechLexiconWordsFromComPtr(methodParams[2].detachUnknownPtr(), false);
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }
   
   
   /**
    * A genId of exactly one element goes over as a single by-reference int; null or any other
    * length is wrapped as a C-style int array. For example, genId = {7} sends 7, and after the
    * call genId[0] holds whatever value the call left in that slot.
    */
   public ISpeechLexiconWords getWords(int flags, int[] genId) throws ComJniException {
      ISpeechLexiconWords methodParam2Value = (ISpeechLexiconWords)null; 
      Variant[] methodParams = {
         new Variant(flags, (short) 3, false),
         (genId == null || genId.length != 1 ? Variant.wrapCStyleArray(genId, (short) 3) : new Variant(genId[0], (short) 3, true)), // IN OUT
         new Variant(methodParam2Value, true) // OUT
      };
      vtblCall(32, methodParams, ISpeechLexicon.IID);
      // The write-back branch mirrors the one used to build the argument, so the single-int and
      // array forms are each read back the way they were sent.
      if (genId != null && genId.length == 1) 
         genId[0] = methodParams[1].getInt();
      else                          
         methodParams[1].getCStyleArrayValues(genId);
      ISpeechLexiconWords ret = ISpeechLexiconWordsJCW.getISpeechLexiconWordsFromComPtr(methodParams[2].detachUnknownPtr(), false);
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }
   
        
   /**
    * Sends part of speech 0 and an empty pronunciation string, so addPronunciation("w", id) makes
    * the same slot-36 call as addPronunciation("w", id, 0, "").
    */
   public void addPronunciation(String bstrWord, int LangId) throws ComJniException { 
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(0, (short) 3, false),
         new Variant("", (short) 8, false)
      };
      vtblCall(36, v, ISpeechLexicon.IID);   
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   public void addPronunciation(String bstrWord, int LangId, int PartOfSpeech) throws ComJniException { 
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(PartOfSpeech, (short) 3, false),
         new Variant("", (short) 8, false)
      };
      vtblCall(36, v, ISpeechLexicon.IID);   
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   public void addPronunciation(String bstrWord, int LangId, int PartOfSpeech, String bstrPronunciation) throws ComJniException { 
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(PartOfSpeech, (short) 3, false),
         new Variant(bstrPronunciation, (short) 8, false)
      };
      vtblCall(36, v, ISpeechLexicon.IID);   
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   
   /**
    * Uses slot 40 with part of speech 0 and a no-param Variant where the phone id array would go.
    */
   public void addPronunciationByPhoneIds(String bstrWord, int LangId) throws ComJniException { 
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(0, (short) 3, false),
         new Variant(Variant.createNoParam(), true)
      };
      vtblCall(40, v, ISpeechLexicon.IID);   
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   public void addPronunciationByPhoneIds(String bstrWord, int LangId, int PartOfSpeech) throws ComJniException { 
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(PartOfSpeech, (short) 3, false),
         new Variant(Variant.createNoParam(), true)
      };
      vtblCall(40, v, ISpeechLexicon.IID);   
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   /**
    * Only PhoneIds[0] is sent, so a non-null array must have at least one element; null instead
    * sends a null NativeMemory with type code 12.
    */
   public void addPronunciationByPhoneIds(String bstrWord, int LangId, int PartOfSpeech, Variant[] PhoneIds) throws ComJniException { 
      Variant[] v = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(PartOfSpeech, (short) 3, false),
         (PhoneIds != null ? new Variant(PhoneIds[0], true) : new Variant((NativeMemory)null, (short) 12)),
      };
      vtblCall(40, v, ISpeechLexicon.IID);  
      // The by-reference fourth slot is copied back into PhoneIds[0] before release, so the caller
      // sees any value the call stored there.
      if (PhoneIds != null) 
         PhoneIds[0] = v[3].getVariant();
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   /**
    * The removePronunciation overloads mirror addPronunciation on slot 44, with the same defaults
    * of part of speech 0 and an empty pronunciation.
    */
   public void removePronunciation(String bstrWord, int LangId) throws ComJniException { 
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(0, (short) 3, false),
         new Variant("", (short) 8, false)
      };
      vtblCall(44, v, ISpeechLexicon.IID);   
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   public void removePronunciation(String bstrWord, int LangId, int PartOfSpeech) throws ComJniException { 
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(PartOfSpeech, (short) 3, false),
         new Variant("", (short) 8, false)
      };
      vtblCall(44, v, ISpeechLexicon.IID);   
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   public void removePronunciation(String bstrWord, int LangId, int PartOfSpeech, String bstrPronunciation) throws ComJniException { 
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(PartOfSpeech, (short) 3, false),
         new Variant(bstrPronunciation, (short) 8, false)
      };
      vtblCall(44, v, ISpeechLexicon.IID);   
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   
   /**
    * The removePronunciationByPhoneIds overloads mirror addPronunciationByPhoneIds on slot 48,
    * with the same defaults and the same handling of element 0.
    */
   public void removePronunciationByPhoneIds(String bstrWord, int LangId) throws ComJniException { 
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(0, (short) 3, false),
         new Variant(Variant.createNoParam(), true)
      };
      vtblCall(48, v, ISpeechLexicon.IID);   
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   public void removePronunciationByPhoneIds(String bstrWord, int LangId, int PartOfSpeech) throws ComJniException { 
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(PartOfSpeech, (short) 3, false),
         new Variant(Variant.createNoParam(), true)
      };
      vtblCall(48, v, ISpeechLexicon.IID);   
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   public void removePronunciationByPhoneIds(String bstrWord, int LangId, int PartOfSpeech, Variant[] PhoneIds) throws ComJniException { 
      Variant[] v = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(PartOfSpeech, (short) 3, false),
         (PhoneIds != null ? new Variant(PhoneIds[0], true) : new Variant((NativeMemory)null, (short) 12)),
      };
      vtblCall(48, v, ISpeechLexicon.IID);  
      if (PhoneIds != null) 
         PhoneIds[0] = v[3].getVariant();
      for (int i = 0; i < v.length; i++) 
         v[i].release();
   }
   
   /**
    * Fills LangId with 0 and the third argument with 3, so getPronunciations("w") equals
    * getPronunciations("w", 0, 3). The collection pointer is read from the fourth slot and is null
    * if that slot holds zero.
    */
   public ISpeechLexiconPronunciations getPronunciations(String bstrWord) throws ComJniException { 
      ISpeechLexiconPronunciations Pronunciations = (ISpeechLexiconPronunciations)null;
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(0, (short) 3, false),
         new Variant(3, (short) 3, false),
         new Variant(Pronunciations, true)
      };
      vtblCall(52, v, ISpeechLexicon.IID);   
      ISpeechLexiconPronunciations ret = ISpeechLexiconPronunciationsJCW.getISpeechLexiconPronunciationsFromComPtr(v[3].detachUnknownPtr(), false);
      for (int i = 0; i < v.length; i++) 
         v[i].release();
      return ret;
   }

   public ISpeechLexiconPronunciations getPronunciations(String bstrWord, int LangId) throws ComJniException { 
      ISpeechLexiconPronunciations Pronunciations = (ISpeechLexiconPronunciations)null;
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(3, (short) 3, false),
         new Variant(Pronunciations, true)
      };
      vtblCall(52, v, ISpeechLexicon.IID);   
      ISpeechLexiconPronunciations ret = ISpeechLexiconPronunciationsJCW.getISpeechLexiconPronunciationsFromComPtr(v[3].detachUnknownPtr(), false);
      for (int i = 0; i < v.length; i++) 
         v[i].release();
      return ret;
   }

   public ISpeechLexiconPronunciations getPronunciations(String bstrWord, int LangId, int PartOfSpeech) throws ComJniException { 
      ISpeechLexiconPronunciations Pronunciations = (ISpeechLexiconPronunciations)null;
      Variant v[] = {
         new Variant(bstrWord, (short) 8, false),
         new Variant(LangId, (short) 3, false),
         new Variant(PartOfSpeech, (short) 3, false),
         new Variant(Pronunciations, true)
      };
      vtblCall(52, v, ISpeechLexicon.IID);   
      ISpeechLexiconPronunciations ret = ISpeechLexiconPronunciationsJCW.getISpeechLexiconPronunciationsFromComPtr(v[3].detachUnknownPtr(), false);
      for (int i = 0; i < v.length; i++) 
         v[i].release();
      return ret;
   }
   
    
   /**
    * Like getWords(flags, genId) but on slot 56, without a flags argument, so genId sits in slot 0
    * and the words collection in slot 1.
    */
   public ISpeechLexiconWords getGenerationChange(int[] genId) throws ComJniException {
      ISpeechLexiconWords Words = (ISpeechLexiconWords)null;
      Variant[] methodParams = {
         (genId == null || genId.length != 1 ? Variant.wrapCStyleArray(genId, (short) 3) : new Variant(genId[0], (short) 3, true)), // IN OUT 
         new Variant(Words, true) // OUT
      };
      vtblCall(56, methodParams, ISpeechLexicon.IID);
      if (genId != null && genId.length == 1) 
         genId[0] = methodParams[0].getInt();
      else                          
         methodParams[0].getCStyleArrayValues(genId);
      ISpeechLexiconWords ret = ISpeechLexiconWordsJCW.getISpeechLexiconWordsFromComPtr(methodParams[1].detachUnknownPtr(), false);
      for (int i = 0; i < methodParams.length; i++) 
         methodParams[i].release();
      return ret;
   }

};
