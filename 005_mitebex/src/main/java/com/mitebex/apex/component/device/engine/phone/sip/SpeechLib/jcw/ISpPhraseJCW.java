/*
 * Wraps a native COM phrase interface pointer as a Java object, so callers can fetch the phrase,
 * fetch its serialized form, read its text or discard parts of it. Static factories turn a raw
 * pointer or an IUnknown into a wrapper and return null for a zero pointer or null input. The
 * constructors pass reference-count choices up to IUnknownJCW. Each method builds a Variant array
 * in native parameter order, makes one vtblCall with ISpPhrase.IID, copies outputs back into the
 * caller's objects and then releases every Variant.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpPhrase;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpPhraseJCW extends IUnknownJCW implements ISpPhrase,IUnknown
{
   public static ISpPhrase getISpPhraseFromComPtr(int ptr, boolean addRefPtr) throws ComJniException
   { 
      return (ptr==0?null:new ISpPhraseJCW(ptr,addRefPtr));
   }
   public static ISpPhrase getISpPhraseFromComPtr(int ptr) throws ComJniException
   { 
      return (ptr==0?null:new ISpPhraseJCW(ptr));
   }
   public static ISpPhrase getISpPhraseFromUnknown(IUnknown unknown) throws ComJniException 
   {
      return (unknown==null?null:new ISpPhraseJCW(unknown));
   }
   /**
    * Builds through the three-argument constructor, where the middle true is not forwarded, so
    * only alreadyAddRefed decides whether the wrapper takes over an existing reference.
    */
   public static ISpPhrase convertComPtrToISpPhrase(int comPtr, boolean alreadyAddRefed) throws ComJniException
   {
     return (comPtr==0?null:new ISpPhraseJCW(comPtr,true,alreadyAddRefed));
   }
   protected ISpPhraseJCW(int comPtr, boolean addRefPtr) throws ComJniException {
      super(comPtr,addRefPtr);
   }
   protected ISpPhraseJCW(int comPtr) throws ComJniException {
      super(comPtr,ISpPhrase.IID);
   }
   protected ISpPhraseJCW(int comPtr, Guid mark) throws ComJniException
   {
      super(comPtr,mark);
   }
   protected ISpPhraseJCW(IUnknown unknown) throws ComJniException
   {
      super(unknown,ISpPhrase.IID);
   }
   protected ISpPhraseJCW(IUnknown unknown, Guid mark) throws ComJniException
   {
      super(unknown,mark);
   }
   /**
    * addRefPtr only selects this overload and is never read; the base class receives the interface
    * IID and alreadyAddRefed.
    */
   protected ISpPhraseJCW(int comPtr, boolean addRefPtr, boolean alreadyAddRefed) throws ComJniException
   {
      super(comPtr,ISpPhrase.IID,alreadyAddRefed);
   }
   protected ISpPhraseJCW(int comPtr, Guid mark, boolean alreadyAddRefed) throws ComJniException
   {
       super(comPtr,mark,alreadyAddRefed);
   }     
   /**
    * @param phrase Wrapper output pointer pointer
    **/
   public void getPhrase(NativeMemory phrase) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      // The wrapper gives the native call a slot to write an address into, and reading it back
      // after the call stores that address in phrase.
      variants[0] = Variant.createPPVoidWrapper(phrase);
      // The first argument selects the native method, and each method here uses its own fixed
      // value, so changing it would call a different entry of the interface.
      vtblCall(12,variants,ISpPhrase.IID);
      variants[0].getPPVoidReturnValue(phrase);
      // Released only after the result was read, because getPPVoidReturnValue reads from this
      // Variant.
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param phrase Wrapper output pointer pointer
    **/
   public void getSerializedPhrase(NativeMemory phrase) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      variants[0] = Variant.createPPVoidWrapper(phrase);
      vtblCall(16,variants,ISpPhrase.IID);
      variants[0].getPPVoidReturnValue(phrase);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param wideText Wrapper output pointer pointer
    * @param dispAttr In/out byte array
    **/
   public void getText(int startElement, int cElements, int useTextReplacements, NativeMemory wideText, byte[] dispAttr) throws ComJniException
   {
      Variant[] variants = new Variant[5];
      variants[0] = new Variant(startElement,(short)19,false);
      variants[1] = new Variant(cElements,(short)19,false);
      variants[2] = new Variant(useTextReplacements,(short)3,false);
      variants[3] = Variant.createPPVoidWrapper(wideText);
      // A one-element array travels as a single byte by reference, and any other array, including
      // null or empty, is wrapped C-style; for example dispAttr of length 1 holding 5 is sent as
      // one byte, and whatever the call leaves there replaces element 0.
      if (dispAttr==null || dispAttr.length!=1) variants[4] = Variant.wrapCStyleArray(dispAttr,(short)17);
      else variants[4] = new Variant(dispAttr[0],(short)17,true);
      vtblCall(20,variants,ISpPhrase.IID);
      variants[3].getPPVoidReturnValue(wideText);
      // Copy-back repeats the length test made before the call, so each Variant is read the same
      // way it was built.
      if (dispAttr !=null && dispAttr.length==1) dispAttr[0] = variants[4].getByte();
      else variants[4].getCStyleArrayValues(dispAttr);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param discardAttr Input unsigned integer
    **/
   public void discard(int discardAttr) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      // Passed by value, so nothing is copied back.
      variants[0] = new Variant(discardAttr,(short)19,false);
      vtblCall(24,variants,ISpPhrase.IID);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
}
