/*
 * Bridges Java to a native speech recognition library through JNI. loadLibrary must succeed before
 * any native method is called, or the JVM throws UnsatisfiedLinkError. Static helpers list the
 * engine names and choose the best engine for a language. open creates a native recognizer and
 * returns its handle, which every other instance method takes as asrPointer, and close releases
 * it. Each wrapped call checks the NativeReturnedData status and, on failure, throws
 * TelviRoRuntimeException with the native error code in hex and its description.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.misc.NativeReturnedData;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.concurrent.locks.ReentrantLock;

public class SipSapiASRWrapper extends TelviRoObject
{

  /**
   * Read and written only inside loadLibrary while holding lock, so the library is loaded at most
   * once even if several threads call loadLibrary.
   */
  private static boolean libraryLoaded = false;
  // library name and engine list separator, kept in masked form
  private static final String ASR_LIBRARY_PATH = unmask(toMaskedChars(""));
  private static final String ENGINE_NAME_SEPARATOR = unmask(toMaskedChars(""));
  private static ReentrantLock lock = new ReentrantLock();

  /**
   * mode gets 1 or 0 from open's boolean, and nbest is passed through unchanged.
   */
  private native NativeReturnedData nativeCreateAsr(final String pASREngineName,
      final String pXMLDescription, final int mode, final int nbest);

  private native NativeReturnedData nativeStartDictation(final long asrPointer);

  private native NativeReturnedData nativeStartCFG(final long asrPointer,
      final String rule);

  private native NativeReturnedData nativeStartSpell(final long asrPointer);

  private native NativeReturnedData nativeStop(long asrPointer);

  private native NativeReturnedData nativeRecognize(final long asrPointer,
      byte[] pData, final int pDataLength, final int pEndOfStream);

  /**
   * The native side fills the given arrays, and the int in the returned data is what getAsrResult
   * returns.
   */
  private native NativeReturnedData nativeGetResult(final long asrPointer,
      String[] grammars, String[] resultHypothesis);

  /**
   * The single-element array is an out-parameter that receives the engine list as one string.
   */
  private native static NativeReturnedData nativeGetAllAsrName(
      String[] asrEngineNames);

  /**
   * localPreferredAsr[0] receives the chosen engine name when the call succeeds.
   */
  private native static NativeReturnedData nativeFindBestMatchedAsr(
      String localLang, String original, String[] localPreferredAsr);

  private native NativeReturnedData nativeRelease(long asrPointer);

  public SipSapiASRWrapper()
  {
    super();
  }

  /**
   * Load ASR library
   * 
   * @throws TelviroMediaException -
   *           if any error occurs loading library with ASR
   */
  public static void loadLibrary() throws TelviroMediaException
  {
    // lock() is outside the try, so the finally unlock runs only once the lock is actually held.
    getLock().lock();
    try
    {
      if (!isLibraryLoaded())
      {
        // Exceptions are wrapped in TelviroMediaException, but Errors such as UnsatisfiedLinkError
        // are not caught; in both cases the flag stays false, so a later call tries again.
        System.loadLibrary(ASR_LIBRARY_PATH);
        setLibraryLoaded(true);
      }
    }
    catch (Exception e)
    {
      throw new TelviroMediaException(e);
    }
    finally
    {
      getLock().unlock();
    }
  }

  /**
   * Returns null, not an empty array, when the native call fails or the list is empty.
   */
  public static String[] getAllAsrEngineName()
  {
    String[] result = null;
    final String original[] = new String[1];
    final NativeReturnedData returnedData = nativeGetAllAsrName(original);
    final String engineList = original[0];
    if (returnedData.isSuccess() && !StringUtility.isEmptyString(engineList))
    {
      // String.split treats the separator as a regular expression, and trailing empty names are
      // dropped.
      result = engineList.split(ENGINE_NAME_SEPARATOR);
    }
    return result;
  }

  public static String findBestMatchedAsrEngine(String localLang,
      String original)
  {
    String[] localPrefferedAsr = new String[1];
    NativeReturnedData returnedData = nativeFindBestMatchedAsr(localLang,
        original, localPrefferedAsr);
    // Null signals failure, so callers must check the result before using it.
    return returnedData.isSuccess() ? localPrefferedAsr[0] : null;
  }

  /**
   * Open Asr engine
   * 
   * @return native pointer to the created engine
   */
  long open(String engine, String languange, boolean isGLJSGFMode, int isize)
      throws TelviroMediaException
  {
    long retValue = 0;
    // On failure this throws TelviRoRuntimeException rather than the declared
    // TelviroMediaException, with the code shown in hex, for example 255 as "ff" and -1 as
    // "ffffffffffffffff".
    NativeReturnedData result = nativeCreateAsr(engine, languange,
        isGLJSGFMode ? 1 : 0, isize);
    if (result.isSuccess())
    {
      retValue = result.getUserLongData();
    }
    else
    {
      throw new TelviRoRuntimeException(logString(
          LogMessages.ASR_SAPI_ERROR,
          Long.toHexString(result.getNativeErrorCode()),
          result.getNativeErrorDescription()));
    }
    return retValue;
  }

  void close(long asrPointer)
  {
    // Releases the native recognizer; the handle should not be passed to any method after this.
    NativeReturnedData result = nativeRelease(asrPointer);
    if (!result.isSuccess())
    {
      throw new TelviRoRuntimeException(logString(
          LogMessages.ASR_SAPI_ERROR,
          Long.toHexString(result.getNativeErrorCode()),
          result.getNativeErrorDescription()));
    }
  }

  void startDictation(long asrPointer)
  {
    // Dictation, spelling and grammar modes are started through separate native calls on the same
    // handle.
    NativeReturnedData result = nativeStartDictation(asrPointer);
    if (!result.isSuccess())
    {
      throw new TelviRoRuntimeException(logString(
          LogMessages.ASR_SAPI_ERROR,
          Long.toHexString(result.getNativeErrorCode()),
          result.getNativeErrorDescription()));
    }
  }

  void startSpell(long asrPointer)
  {
    NativeReturnedData result = nativeStartSpell(asrPointer);
    if (!result.isSuccess())
    {
      throw new TelviRoRuntimeException(logString(
          LogMessages.ASR_SAPI_ERROR,
          Long.toHexString(result.getNativeErrorCode()),
          result.getNativeErrorDescription()));
    }
  }

  void startCFG(long asrPointer, String grammar)
  {
    // The grammar string is passed to the native side unchanged.
    NativeReturnedData result = nativeStartCFG(asrPointer, grammar);
    if (!result.isSuccess())
    {
      throw new TelviRoRuntimeException(logString(
          LogMessages.ASR_SAPI_ERROR,
          Long.toHexString(result.getNativeErrorCode()),
          result.getNativeErrorDescription()));
    }
  }

  void stop(long asrPointer)
  {
    NativeReturnedData result = nativeStop(asrPointer);
    if (!result.isSuccess())
    {
      throw new TelviRoRuntimeException(logString(
          LogMessages.ASR_SAPI_ERROR,
          Long.toHexString(result.getNativeErrorCode()),
          result.getNativeErrorDescription()));
    }
  }

  void recognize(long asrPointer, byte[] buffer, int offset, int length)
      throws TelviroMediaException
  {
    // buffer, offset and length are forwarded in that order as the last three native arguments.
    NativeReturnedData result = nativeRecognize(asrPointer, buffer, offset,
        length);
    if (!result.isSuccess())
    {
      throw new TelviRoRuntimeException(logString(
          LogMessages.ASR_SAPI_ERROR,
          Long.toHexString(result.getNativeErrorCode()),
          result.getNativeErrorDescription()));
    }
  }

  int getAsrResult(long asrPointer, String grammars[],
      String resultHypothesis[])
  {
    NativeReturnedData result = nativeGetResult(asrPointer, grammars,
        resultHypothesis);
    if (!result.isSuccess())
    {
      throw new TelviRoRuntimeException(logString(
          LogMessages.ASR_SAPI_ERROR,
          Long.toHexString(result.getNativeErrorCode()),
          result.getNativeErrorDescription()));
    }
    // The int the native side placed in the returned data, read only after a successful call.
    return result.getUserIntData();
  }

  private static boolean isLibraryLoaded()
  {
    return libraryLoaded;
  }

  private static void setLibraryLoaded(boolean libraryLoaded)
  {
    SipSapiASRWrapper.libraryLoaded = libraryLoaded;
  }

  private static ReentrantLock getLock()
  {
    return lock;
  }

  /**
   * Copies the text to a char array; input of exactly one char is first XORed with 0x27.
   */
  private static char[] toMaskedChars(String masked)
  {
    char[] chars = masked.toCharArray();
    if (chars.length == 1)
    {
      chars[0] ^= 0x27;
    }
    return chars;
  }

  // decodes a string constant stored in masked form
  private static String unmask(char[] chars)
  {
    // XORs each char with a key that cycles through five values by index position, then interns
    // the result.
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 46;
          break;
        case 1:
          mask = 117;
          break;
        case 2:
          mask = 86;
          break;
        case 3:
          mask = 95;
          break;
        default:
          mask = 39;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

}
