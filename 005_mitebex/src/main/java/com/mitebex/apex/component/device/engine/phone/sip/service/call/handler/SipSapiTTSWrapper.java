/*
 * Wraps a native text-to-speech library for one call session. Static methods load the library
 * under the superclass lock and query the installed engines, while instance methods drive a
 * session whose handle open stores in sessionId. After open, speak queues text and getAudioData
 * pulls rendered audio into a caller buffer. waitUntilDone and stop report success as booleans,
 * while resetStream and close throw on native failure. Each native call returns a
 * NativeReturnedData whose success flag, error code and extra data the calling method maps to its
 * own result.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.component.device.engine.misc.NativeReturnedData;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * SIP SAPI TTS (Text to Speech) wrapper backed by native SAPI calls.
 */
public class SipSapiTTSWrapper extends SipSapiWrapper {
   private static final String TTS_LIBRARY_PATH;
   /**
    * Equals the literal 12 in the loop bound of speak, which uses the literal rather than this
    * field, so changing this constant alone does not change the retry count.
    */
   private static final int RESOURCE_EXHAUSTED_RETRIES = 12;
   /**
    * Compared in speak against the masked native error code; speak repeats this value and the mask
    * below as literals rather than reading the fields.
    */
   private static final long RESOURCE_RESOURCE_EXHAUSTED_ERROR = 2147942408L;
   private static final long RESOURCE_RESOURCE_EXHAUSTED_TRIM = 4294967295L;
   /**
    * AspectJ enclosing static join points handed to ExceptionLogging when loadLibrary or speak
    * catches an exception; both are built in the static block.
    */
   private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
   private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
   private static final String[] STRINGS;

   static {
      TTS_LIBRARY_PATH = xorDecode(toChars(""));
      STRINGS = new String[]{xorDecode(toChars("")), xorDecode(toChars("")), xorDecode(toChars(""))};
      try {
         // Class.forName on STRINGS[1] must succeed; a ClassNotFoundException becomes an
         // ExceptionInInitializerError, so the class fails to initialise.
         Factory factory = new Factory(STRINGS[2], Class.forName(STRINGS[1]));
         ajc$tjp_0 = factory.makeESJP(xorDecode(toChars("")),
               factory.makeMethodSig("", xorDecode(toChars("")), STRINGS[1], "", "", xorDecode(toChars("")), xorDecode(toChars(""))), 125);
         ajc$tjp_1 = factory.makeESJP(xorDecode(toChars("")),
               factory.makeMethodSig("", xorDecode(toChars("")), STRINGS[1], xorDecode(toChars("")), xorDecode(toChars("")), "", xorDecode(toChars(""))), 217);
      } catch (ClassNotFoundException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   // native methods implemented by the TTS library

   private static native NativeReturnedData nativeGetAllTtsName(String[] names);

   private static native NativeReturnedData nativeFindBestMatchedTts(String preferedEngine, String language, String[] result);

   private native NativeReturnedData nativeCreateTts(String engineName, String modeName, int logDebugInfo);

   private native NativeReturnedData nativeSpeak(long sessionId, String text);

   private native NativeReturnedData nativeGetBytes(long sessionId, byte[] buf, int offset, int blockSize);

   private native NativeReturnedData nativeWaitUntilDone(long sessionId, int milliseconds);

   private native NativeReturnedData nativeStop(long sessionId);

   private native NativeReturnedData nativeRelease(long sessionId);

   private native NativeReturnedData nativeResetStream(long sessionId);

   // loads the native TTS library once

   public static void loadLibrary() throws TelviroMediaException {
      // The lock and the loaded flag belong to the superclass, so repeated or concurrent calls
      // load the library at most once, and finally releases the lock on every path.
      getLock().lock();

      try {
         if (!isLibraryLoaded()) {
            System.loadLibrary(TTS_LIBRARY_PATH);
            setLibraryLoaded(true);
         }
      } catch (Exception e) {
         // The exception is reported through the logging aspect with its join point first, then
         // wrapped as TelviroMediaException.
         ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
         throw new TelviroMediaException(e);
      } finally {
         getLock().unlock();
      }

   }

   public static String[] getAllTtsEngineName() {
      String[] result = (String[])null;
      // Native code writes its answer into slot 0 of this one-element array, and the name list
      // arrives as one string split by STRINGS[0]. The method returns null, not an empty array,
      // when the call fails or the string is empty.
      String[] ttsEngineNameList = new String[1];
      NativeReturnedData returnedData = nativeGetAllTtsName(ttsEngineNameList);
      if (returnedData.isSuccess() && !StringUtility.isEmptyString(ttsEngineNameList[0])) {
         result = ttsEngineNameList[0].split(STRINGS[0]);
      }

      return result;
   }

   public static String findBestMatchedTtsEngine(String preferedEngine, String language) {
      String strFindBestMatchTts = null;
      String[] result = new String[1];
      // Same out-parameter pattern: null on failure, otherwise whatever native code put in slot 0.
      NativeReturnedData returnedData = nativeFindBestMatchedTts(preferedEngine, language, result);

      if (returnedData.isSuccess()) {
         strFindBestMatchTts = result[0];
      }

      return strFindBestMatchTts;
   }

   @Override
   void open(String ttsEngineName, String ttsModeName, boolean logDebugInfo, Object config) throws TelviroMediaException {
      // The boolean is passed to the native int flag as 1 or 0.
      NativeReturnedData returnedData = this.nativeCreateTts(ttsEngineName, ttsModeName, logDebugInfo ? 1 : 0);
      if (!returnedData.isSuccess()) {
         throw new TelviRoRuntimeException(this.logString(LogMessages.TTS_SAPI_ERROR, new Object[]{Long.toHexString(returnedData.getNativeErrorCode()), returnedData.getNativeErrorDescription()}));
      } else {
         this.logDebug(LogMessages.TTS_CREATE_BY_ENGINE, new Object[]{ttsEngineName, ttsModeName});
         String extrInfo = returnedData.getNativeExtraInformation();
         if (!StringUtility.isEmptyString(extrInfo)) {
            this.logDebug(LogMessages.TTS_PLAY_BY_ENGINE, new Object[]{extrInfo});
         }

         // Every later instance method passes this handle to native code, so open must succeed
         // before speak, getAudioData, stop or close. A failure throws before sessionId is set.
         this.sessionId = returnedData.getUserLongData();
      }
   }

   @Override
   void speak(String text) {
      // Snapshot of the shared superclass flag, taken once. While it is nonzero the loop body runs
      // even after a successful call, and it then breaks unless the error code matches the
      // exhausted value.
      int previousResourceFlag = SipSapiWrapper.resourceFlag;
      NativeReturnedData result = null;
      long resultCode = 0L;

      // retry with growing pauses while the engine reports exhausted resources
      for(int tryCount = 0; tryCount < 12 && (!(result = this.nativeSpeak(this.sessionId, text)).isSuccess() || previousResourceFlag != 0); ++tryCount) {
         // Masking to the low 32 bits makes a sign-extended negative code compare equal to the
         // unsigned constant; any other code stops the retries at once.
         resultCode = result.getNativeErrorCode() & 4294967295L;
         if (resultCode != 2147942408L) {
            break;
         }

         this.logWarn(LogMessages.TTS_RECOVERING, new Object[0]);

         try {
            // Pauses grow 50, 100, … 600 ms; twelve failed attempts give pauses totalling 3900 ms
            // before the exception below.
            Thread.sleep((tryCount + 1) * 50);
         } catch (InterruptedException e) {
            // An interrupt is only logged, and the loop keeps retrying.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
         }
      }

      if (result != null && !result.isSuccess()) {
         throw new TelviRoRuntimeException(this.logString(LogMessages.TTS_SAPI_ERROR, new Object[]{Long.toHexString(resultCode), result.getNativeErrorDescription()}));
      }
   }

   @Override
   long getAudioData(byte[] buf, int offset, int blockSize) {
      NativeReturnedData returnedData = this.nativeGetBytes(this.sessionId, buf, offset, blockSize);
      // Returns -1 on native failure, otherwise the int count reported by native code, so callers
      // must check for -1 before reading buf.
      return !returnedData.isSuccess() ? -1L : returnedData.getUserIntData();
   }

   @Override
   boolean waitUntilDone(int milliseconds) {
      NativeReturnedData returnedData = this.nativeWaitUntilDone(this.sessionId, milliseconds);
      // Failure is reported as false rather than thrown, unlike resetStream and close.
      return returnedData.isSuccess();
   }

   void resetStream() {
      NativeReturnedData returnedData = this.nativeResetStream(this.sessionId);
      if (!returnedData.isSuccess()) {
         throw new TelviRoRuntimeException(this.logString(LogMessages.TTS_SAPI_ERROR, new Object[]{Long.toHexString(returnedData.getNativeErrorCode()), returnedData.getNativeErrorDescription()}));
      }
   }

   @Override
   boolean stop() {
      NativeReturnedData returnedData = this.nativeStop(this.sessionId);
      return returnedData.isSuccess();
   }

   @Override
   void close() {
      NativeReturnedData returnedData = this.nativeRelease(this.sessionId);
      if (!returnedData.isSuccess()) {
         throw new TelviRoRuntimeException(this.logString(LogMessages.TTS_SAPI_ERROR, new Object[]{Long.toHexString(returnedData.getNativeErrorCode()), returnedData.getNativeErrorDescription()}));
      }
   }

   // first decoding step: single-character input gets its character masked
   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length < 2) {
         // Arrays of two or more characters pass through unchanged. A lone character is XORed with
         // 0x7d here and then again with the index-0 key 111 in xorDecode.
         chars[0] ^= 0x7d;
      }
      return chars;
   }

   // second decoding step: XOR with a five-value repeating key
   private static String xorDecode(char[] chars) {
      int length = chars.length;
      int index = 0;
      do {
         int key;
         // The key cycles through five values by index; for example, index 7 gives 7 % 5 = 2 and
         // key 72.
         switch (index % 5) {
            case 0:
               key = 111;
               break;
            case 1:
               key = 41;
               break;
            case 2:
               key = 72;
               break;
            case 3:
               key = 101;
               break;
            default:
               key = 125;
               break;
         }
         // Decoding works in place, overwriting the array returned by toChars.
         chars[index] = (char) (chars[index] ^ key);
         index++;
      } while (index < length);
      // intern returns the pooled String instance for equal content.
      return new String(chars).intern();
   }
}
