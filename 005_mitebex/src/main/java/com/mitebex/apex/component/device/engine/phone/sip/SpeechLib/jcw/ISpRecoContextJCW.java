/*
 * Wraps a native COM recognition-context interface on top of the event-source wrapper. Its methods
 * hand out the recognizer, grammars, the voice and deserialized results, and get or set
 * alternates, audio options, bookmarks, adaptation data, pause and resume, voice purge events and
 * context state. Interface outputs are returned by filling caller-supplied arrays with new
 * wrappers made without an extra AddRef. Scalar outputs use one-element arrays, and C-struct
 * arguments hand their native buffers over directly. Each method performs exactly one vtblCall
 * with ISpRecoContext.IID between building and releasing its Variants.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpRecoContext;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpRecoGrammar;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpRecoResult;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpRecognizer;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpVoice;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPRECOCONTEXTSTATUS;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPSERIALIZEDRESULT;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.WaveFormatEx;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Extends ISpEventSourceJCW, so the inherited event methods act on the same wrapped pointer that
 * the constructors hand to the base class.
 */
public class ISpRecoContextJCW extends ISpEventSourceJCW implements ISpRecoContext
{
   public static ISpRecoContext getISpRecoContextFromComPtr(int ptr, boolean addRefPtr) throws ComJniException
   { 
      return (ptr==0?null:new ISpRecoContextJCW(ptr,addRefPtr));
   }
   public static ISpRecoContext getISpRecoContextFromComPtr(int ptr) throws ComJniException
   { 
      return (ptr==0?null:new ISpRecoContextJCW(ptr));
   }
   public static ISpRecoContext getISpRecoContextFromUnknown(IUnknown unknown) throws ComJniException 
   {
      return (unknown==null?null:new ISpRecoContextJCW(unknown));
   }
   /**
    * The middle true only selects the three-argument constructor; alreadyAddRefed is what reaches
    * the base class.
    */
   public static ISpRecoContext convertComPtrToISpRecoContext(int comPtr, boolean alreadyAddRefed) throws ComJniException
   {
     return (comPtr==0?null:new ISpRecoContextJCW(comPtr,true,alreadyAddRefed));
   }
   protected ISpRecoContextJCW(int comPtr, boolean addRefPtr) throws ComJniException {
      super(comPtr,addRefPtr);
   }
   protected ISpRecoContextJCW(int comPtr) throws ComJniException {
      super(comPtr,ISpRecoContext.IID);
   }
   protected ISpRecoContextJCW(int comPtr, Guid mark) throws ComJniException
   {
      super(comPtr,mark);
   }
   protected ISpRecoContextJCW(IUnknown unknown) throws ComJniException
   {
      super(unknown,ISpRecoContext.IID);
   }
   protected ISpRecoContextJCW(IUnknown unknown, Guid mark) throws ComJniException
   {
      super(unknown,mark);
   }
   protected ISpRecoContextJCW(int comPtr, boolean addRefPtr, boolean alreadyAddRefed) throws ComJniException
   {
      super(comPtr,ISpRecoContext.IID,alreadyAddRefed);
   }
   protected ISpRecoContextJCW(int comPtr, Guid mark, boolean alreadyAddRefed) throws ComJniException
   {
       super(comPtr,mark,alreadyAddRefed);
   }     
   /**
    * @param recognizer Wrapper output ISpRecognizer interface pointer
    **/
   public void getRecognizer(ISpRecognizer[] recognizer) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      // A one-element array is sent as a single interface slot by reference; any other array, null
      // included, is cast to IUnknown[] and wrapped C-style.
      if (recognizer==null || recognizer.length!=1) variants[0] = Variant.wrapCStyleArray((IUnknown[])recognizer);
      else variants[0] = new Variant(recognizer[0],true);
      vtblCall(52,variants,ISpRecoContext.IID);
      // detachUnknownPtr hands over the returned pointer, and the false flag wraps it without
      // another AddRef, so the new wrapper holds the one reference the call returned.
      if (recognizer !=null && recognizer.length==1) recognizer[0] = ISpRecognizerJCW.getISpRecognizerFromComPtr(variants[0].detachUnknownPtr(),false);
      else if (recognizer!=null && recognizer.length>1)
      {
         // For longer arrays every returned pointer is read at once and wrapped in order; a null
         // or empty array receives no output.
         int[] temp = variants[0].getCStyleUnknownArrayValues(recognizer.length);
         for (int i1=0; i1<temp.length; i1++) recognizer[i1] = ISpRecognizerJCW.getISpRecognizerFromComPtr(temp[i1],false);
      }
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param grammarId Input unsigned 64-bit integer
    * @param grammar Wrapper output ISpRecoGrammar interface pointer
    **/
   public void createGrammar(long grammarId, ISpRecoGrammar[] grammar) throws ComJniException
   {
      Variant[] variants = new Variant[2];
      // grammarId is passed by value and is not read back.
      variants[0] = new Variant(grammarId,(short)21,false);
      if (grammar==null || grammar.length!=1) variants[1] = Variant.wrapCStyleArray((IUnknown[])grammar);
      else variants[1] = new Variant(grammar[0],true);
      vtblCall(56,variants,ISpRecoContext.IID);
      // The grammar output follows the same detach-and-wrap rule as getRecognizer, so each
      // returned grammar wrapper holds the reference the call produced.
      if (grammar !=null && grammar.length==1) grammar[0] = ISpRecoGrammarJCW.getISpRecoGrammarFromComPtr(variants[1].detachUnknownPtr(),false);
      else if (grammar!=null && grammar.length>1)
      {
         int[] temp = variants[1].getCStyleUnknownArrayValues(grammar.length);
         for (int i1=0; i1<temp.length; i1++) grammar[i1] = ISpRecoGrammarJCW.getISpRecoGrammarFromComPtr(temp[i1],false);
      }
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param status Wrapper output SPRECOCONTEXTSTATUS C-Struct
    **/
   public void getStatus(SPRECOCONTEXTSTATUS status) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      // The struct's own buffer is handed over by reference, so the call fills status in place and
      // no copy-back step is needed; a null status passes 0 instead.
      variants[0] = Variant.createByRefWrapper(status==null?0:status.getBuffer());
      vtblCall(60,variants,ISpRecoContext.IID);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param maxAlternates Wrapper output unsigned integer
    **/
   public void getMaxAlternates(int[] maxAlternates) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      // maxAlternates of length 1 goes as one by-reference unsigned value, which getInt later
      // reads back into element 0.
      if (maxAlternates==null || maxAlternates.length!=1) variants[0] = Variant.wrapCStyleArray(maxAlternates,(short)19);
      else variants[0] = new Variant(maxAlternates[0],(short)19,true);
      vtblCall(64,variants,ISpRecoContext.IID);
      if (maxAlternates !=null && maxAlternates.length==1) maxAlternates[0] = variants[0].getInt();
      else variants[0].getCStyleArrayValues(maxAlternates);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param maxAlternates Input unsigned integer
    **/
   public void setMaxAlternates(int maxAlternates) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      variants[0] = new Variant(maxAlternates,(short)19,false);
      vtblCall(68,variants,ISpRecoContext.IID);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param options Input integer
    * @param audioFormatId Null input GUID
    * @param waveFormatEx Null input WaveFormatEx C-Struct
    **/
   public void setAudioOptions(int options, Guid[] audioFormatId, WaveFormatEx waveFormatEx) throws ComJniException
   {
      Variant[] variants = new Variant[3];
      variants[0] = new Variant(options,(short)3,false);
      // A null array passes a null Variant for the optional GUID; otherwise only element 0 is
      // used, so the array must hold at least one element, and that element is overwritten after
      // the call with the GUID the Variant holds.
      if (audioFormatId==null) variants[1] = new Variant((NativeMemory)null,(short)29);
      else variants[1] = new Variant(audioFormatId[0],true);
      // waveFormatEx may be null, in which case 0 is passed instead of a buffer.
      variants[2] = Variant.createByRefWrapper(waveFormatEx==null?0:waveFormatEx.getBuffer());
      vtblCall(72,variants,ISpRecoContext.IID);
      if (audioFormatId !=null) audioFormatId[0] = variants[1].getGuid();
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param options Wrapper output integer
    * @param audioFormatId Wrapper output GUID
    * @param waveFormatEx Wrapper output pointer pointer
    **/
   public void getAudioOptions(int[] options, Guid[] audioFormatId, NativeMemory waveFormatEx) throws ComJniException
   {
      Variant[] variants = new Variant[3];
      if (options==null || options.length!=1) variants[0] = Variant.wrapCStyleArray(options,(short)3);
      else variants[0] = new Variant(options[0],(short)3,true);
      if (audioFormatId==null) variants[1] = new Variant((NativeMemory)null,(short)29);
      else variants[1] = new Variant(audioFormatId[0],true);
      // The format block comes back as an address copied into waveFormatEx, not as a filled
      // WaveFormatEx struct.
      variants[2] = Variant.createPPVoidWrapper(waveFormatEx);
      vtblCall(76,variants,ISpRecoContext.IID);
      // toInt reads the options value for a one-element array; longer arrays get every slot back
      // from the C-style buffer.
      if (options !=null && options.length==1) options[0] = variants[0].toInt();
      else variants[0].getCStyleArrayValues(options);
      if (audioFormatId!=null) audioFormatId[0] = variants[1].getGuid();
      variants[2].getPPVoidReturnValue(waveFormatEx);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param serializedResult SPSERIALIZEDRESULT C-Struct
    * @param recoResult Wrapper output ISpRecoResult interface pointer
    **/
   public void deserializeResult(SPSERIALIZEDRESULT serializedResult, ISpRecoResult[] recoResult) throws ComJniException
   {
      Variant[] variants = new Variant[2];
      // The serialized result's buffer is passed by reference, so the native side reads it
      // directly without a Java-side copy.
      variants[0] = Variant.createByRefWrapper(serializedResult==null?0:serializedResult.getBuffer());
      if (recoResult==null || recoResult.length!=1) variants[1] = Variant.wrapCStyleArray((IUnknown[])recoResult);
      else variants[1] = new Variant(recoResult[0],true);
      vtblCall(80,variants,ISpRecoContext.IID);
      // As with the other interface outputs, a single slot is detached and wrapped without an
      // extra AddRef, and longer arrays are wrapped element by element.
      if (recoResult !=null && recoResult.length==1) recoResult[0] = ISpRecoResultJCW.getISpRecoResultFromComPtr(variants[1].detachUnknownPtr(),false);
      else if (recoResult!=null && recoResult.length>1)
      {
         int[] temp = variants[1].getCStyleUnknownArrayValues(recoResult.length);
         for (int i1=0; i1<temp.length; i1++) recoResult[i1] = ISpRecoResultJCW.getISpRecoResultFromComPtr(temp[i1],false);
      }
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param options Input integer
    * @param ullStreamPosition Input unsigned 64-bit integer
    * @param reserved Input integer
    **/
   public void bookmark(int options, long ullStreamPosition, int reserved) throws ComJniException
   {
      Variant[] variants = new Variant[3];
      variants[0] = new Variant(options,(short)3,false);
      // The stream position goes by value as a 64-bit integer, between two 32-bit arguments.
      variants[1] = new Variant(ullStreamPosition,(short)21,false);
      variants[2] = new Variant(reserved,(short)3,false);
      vtblCall(84,variants,ISpRecoContext.IID);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param adaptationData Input Unicode String
    * @param cch Input unsigned integer
    **/
   public void setAdaptationData(String adaptationData, int cch) throws ComJniException
   {
      Variant[] variants = new Variant[2];
      // adaptationData goes as a Java String under type code 31 and cch as a separate value; cch
      // is not derived from the string, so the caller must supply both.
      variants[0] = new Variant(adaptationData,(short)31,false);
      variants[1] = new Variant(cch,(short)19,false);
      vtblCall(88,variants,ISpRecoContext.IID);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param reserved Input unsigned integer
    **/
   public void pause(int reserved) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      // pause and resume each pass one reserved value by value and differ only in the value given
      // to vtblCall.
      variants[0] = new Variant(reserved,(short)19,false);
      vtblCall(92,variants,ISpRecoContext.IID);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param reserved Input unsigned integer
    **/
   public void resume(int reserved) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      variants[0] = new Variant(reserved,(short)19,false);
      vtblCall(96,variants,ISpRecoContext.IID);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param voice Input ISpVoice interface pointer
    * @param voicePurgeEvent Input integer
    **/
   public void setVoice(ISpVoice voice, int voicePurgeEvent) throws ComJniException
   {
      Variant[] variants = new Variant[2];
      // voice goes by value, with the flag false, so the caller keeps its wrapper and nothing is
      // copied back.
      variants[0] = new Variant(voice,false);
      variants[1] = new Variant(voicePurgeEvent,(short)3,false);
      vtblCall(100,variants,ISpRecoContext.IID);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param voice Wrapper output ISpVoice interface pointer
    **/
   public void getVoice(ISpVoice[] voice) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      if (voice==null || voice.length!=1) variants[0] = Variant.wrapCStyleArray((IUnknown[])voice);
      else variants[0] = new Variant(voice[0],true);
      vtblCall(104,variants,ISpRecoContext.IID);
      // The returned voice is detached and wrapped without an extra AddRef, mirroring
      // getRecognizer.
      if (voice !=null && voice.length==1) voice[0] = ISpVoiceJCW.getISpVoiceFromComPtr(variants[0].detachUnknownPtr(),false);
      else if (voice!=null && voice.length>1)
      {
         int[] temp = variants[0].getCStyleUnknownArrayValues(voice.length);
         for (int i1=0; i1<temp.length; i1++) voice[i1] = ISpVoiceJCW.getISpVoiceFromComPtr(temp[i1],false);
      }
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param notifyPurge Input unsigned 64-bit integer
    **/
   public void setVoicePurgeEvent(long notifyPurge) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      // Passed by value; getVoicePurgeEvent reads the setting back through a one-element long
      // array.
      variants[0] = new Variant(notifyPurge,(short)21,false);
      vtblCall(108,variants,ISpRecoContext.IID);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param notifyPurge Wrapper output unsigned 64-bit integer
    **/
   public void getVoicePurgeEvent(long[] notifyPurge) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      if (notifyPurge==null || notifyPurge.length!=1) variants[0] = Variant.wrapCStyleArray(notifyPurge,(short)21);
      else variants[0] = new Variant(notifyPurge[0],(short)21,true);
      vtblCall(112,variants,ISpRecoContext.IID);
      // getLong reads the value for a one-element array; other arrays are refreshed from the
      // C-style buffer.
      if (notifyPurge !=null && notifyPurge.length==1) notifyPurge[0] = variants[0].getLong();
      else variants[0].getCStyleArrayValues(notifyPurge);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param contextState Input integer
    **/
   public void setContextState(int contextState) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      // The state is passed by value and nothing is read back; getContextState returns it.
      variants[0] = new Variant(contextState,(short)3,false);
      vtblCall(116,variants,ISpRecoContext.IID);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param contextState Wrapper output integer
    **/
   public void getContextState(int[] contextState) throws ComJniException
   {
      Variant[] variants = new Variant[1];
      if (contextState==null || contextState.length!=1) variants[0] = Variant.wrapCStyleArray(contextState,(short)3);
      else variants[0] = new Variant(contextState[0],(short)3,true);
      vtblCall(120,variants,ISpRecoContext.IID);
      // Reads the state back with toInt, as getAudioOptions does for options.
      if (contextState !=null && contextState.length==1) contextState[0] = variants[0].toInt();
      else variants[0].getCStyleArrayValues(contextState);
      // Releases the Variant last, after the output has been read from it.
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
}
