/*
 * Java bridge to a native speech-recognition library. Static methods load the library once under a
 * lock and query engine names. Instance methods drive one recognizer, identified by the long
 * handle that open returns. Each instance method makes one native call and turns a failed
 * NativeReturnedData into a TelviRoRuntimeException that carries the native error code in hex and
 * its description. Text comes back through one-element String arrays that the native side fills.
 * The native methods can only link after loadLibrary has loaded the library.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.misc.NativeReturnedData;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The class provides interface for SAPI ASR engine support
 */
public class SipSapiASRWrapper extends TelviRoObject {

    /**
     * Passed to System.loadLibrary, which maps the bare name to a platform-specific library file
     * name.
     */
    private static final String ASR_LIBRARY_PATH = decode("");

    // separator of the engine name list, kept in masked form
    private static final String NAME_SEPARATOR = decode("");

    /**
     * Read and set only while lock is held inside loadLibrary.
     */
    private static boolean libraryLoaded = false;
    private static ReentrantLock lock = new ReentrantLock();

/**
 * The handle of the new recognizer comes back in the result's user long data, as read by open.
 */
private native NativeReturnedData nativeCreateAsr(String libPath, String localeId, int continueASR, int preLoadTime);

private native NativeReturnedData nativeStartDictation(long handleDevice);

private native NativeReturnedData nativeStartCFG(long handleDevice, String xmlGrammar);

private native NativeReturnedData nativeStartSpell(long handleDevice);

private native NativeReturnedData nativeStop(long handleDevice);

private native NativeReturnedData nativeRecognize(long handleDevice, byte buffer[], int offset,
        int lengthOfBytes);

/**
 * The native side writes the recognized text and grammar into the caller's arrays.
 */
private native NativeReturnedData nativeGetResult(long handleDevice, String result[], String grammar[]);

private native NativeReturnedData nativeRelease(long handleDevice);

/**
 * Fills asrName[0] with every engine name joined into one string.
 */
private static native NativeReturnedData nativeGetAllAsrName(String[] asrName);

private static native NativeReturnedData nativeFindBestMatchedAsr(String asrName, String locale, String[] retEngineName);

/**
 * The lock makes the check-then-load atomic, so concurrent callers load the library once. The flag
 * is set only after loading returns, so a load that throws leaves it false and a later call tries
 * again. Any Exception is wrapped in TelviroMediaException.
 */
public static void loadLibrary() throws TelviroMediaException {
    lock.lock();
    try {
        if (!isLibraryLoaded()) {
            System.loadLibrary(ASR_LIBRARY_PATH);
            setLibraryLoaded(true);
        }
    } catch (Exception e) {
        throw new TelviroMediaException(e);
    } finally {
        lock.unlock();
    }
}

/**
 * Returns null when the native call fails or the list is empty; otherwise it splits the single
 * string, so a list of two names joined by the separator gives a two-element array.
 */
public static String[] getAllAsrEngineName() {
    final String asrNameList[] = new String[1];

    String[] asrArray = null;
    if (nativeGetAllAsrName(asrNameList).isSuccess()) {
        if (!StringUtility.isEmptyString(asrNameList[0])) {
            asrArray = asrNameList[0].split(NAME_SEPARATOR);
        }
    }
    return asrArray;
}

/**
 * Returns null when the native lookup fails; otherwise returns whatever name the native side
 * stored in the array.
 */
public static String findBestMatchedAsrEngine(String asrName, String locale) {

    String name = null;
    final String retEngineName[] = new String[1];

    if (nativeFindBestMatchedAsr(asrName, locale, retEngineName).isSuccess()) {
        name = retEngineName[0];
    }
    return name;
}

/**
 * The boolean becomes 1 or 0 for the native call. The returned handle is the one every other
 * instance method expects.
 */
long open(String engineName, String locale, boolean continueASR, int preloadTime) throws TelviroMediaException {
    final NativeReturnedData data = nativeCreateAsr(engineName, locale, continueASR ? 1 : 0, preloadTime);

    if (!data.isSuccess()) {
        throw new TelviRoRuntimeException(logString(LogMessages.ASR_SAPI_ERROR,
                Long.toHexString(data.getNativeErrorCode()), data.getNativeErrorDescription()));
    }

    return data.getUserLongData();
}

/**
 * Releases the native recognizer for this handle; a failure is thrown as TelviRoRuntimeException.
 */
void close(long handleDevice) {
    final NativeReturnedData data = nativeRelease(handleDevice);

    if (!data.isSuccess()) {
        throw new TelviRoRuntimeException(logString(LogMessages.ASR_SAPI_ERROR,
                Long.toHexString(data.getNativeErrorCode()), data.getNativeErrorDescription()));
    }
}

/**
 * Starts free dictation on the handle's recognizer.
 */
void startDictation(long handleDevice) {
    final NativeReturnedData data = nativeStartDictation(handleDevice);

    if (!data.isSuccess()) {
        throw new TelviRoRuntimeException(logString(LogMessages.ASR_SAPI_ERROR,
                Long.toHexString(data.getNativeErrorCode()), data.getNativeErrorDescription()));
    }
}

/**
 * Starts spelling mode on the handle's recognizer.
 */
void startSpell(long handleDevice) {
    final NativeReturnedData data = nativeStartSpell(handleDevice);

    if (!data.isSuccess()) {
        throw new TelviRoRuntimeException(logString(LogMessages.ASR_SAPI_ERROR,
                Long.toHexString(data.getNativeErrorCode()), data.getNativeErrorDescription()));
    }
}

/**
 * The grammar string is passed to the native side as its XML grammar.
 */
void startCFG(long handleDevice, String grammar) {
    final NativeReturnedData data = nativeStartCFG(handleDevice, grammar);

    if (!data.isSuccess()) {
        throw new TelviRoRuntimeException(logString(LogMessages.ASR_SAPI_ERROR,
                Long.toHexString(data.getNativeErrorCode()), data.getNativeErrorDescription()));
    }
}

void stop(long handleDevice) {
    final NativeReturnedData data = nativeStop(handleDevice);

    if (!data.isSuccess()) {
        throw new TelviRoRuntimeException(logString(LogMessages.ASR_SAPI_ERROR,
                Long.toHexString(data.getNativeErrorCode()), data.getNativeErrorDescription()));
    }
}

/**
 * Passes lengthOfBytes bytes starting at offset in buffer to the recognizer.
 */
void recognize(long handleDevice, byte buffer[], int offset, int lengthOfBytes)
        throws TelviroMediaException {
    final NativeReturnedData data = nativeRecognize(handleDevice, buffer, offset, lengthOfBytes);

    if (!data.isSuccess()) {
        throw new TelviRoRuntimeException(logString(LogMessages.ASR_SAPI_ERROR,
                Long.toHexString(data.getNativeErrorCode()), data.getNativeErrorDescription()));
    }
}

/**
 * Fills the caller's result and grammar arrays and returns the native user int data; a failed call
 * throws before either is used.
 */
int getAsrResult(long handleDevice, String result[], String grammar[]) {

    final NativeReturnedData returnedData = nativeGetResult(handleDevice, result, grammar);

    if (!returnedData.isSuccess()) {
        throw new TelviRoRuntimeException(logString(LogMessages.ASR_SAPI_ERROR,
                Long.toHexString(returnedData.getNativeErrorCode()), returnedData.getNativeErrorDescription()));
    }

    int data = returnedData.getUserIntData();

    return data;
}

private static boolean isLibraryLoaded() {
    return libraryLoaded;
}

private static void setLibraryLoaded(boolean libraryLoaded) {
    SipSapiASRWrapper.libraryLoaded = libraryLoaded;
}

private static ReentrantLock getLock() {
    return lock;
}

// unmasks a string constant stored in masked form
private static String decode(String masked) {
    final char[] chars = masked.toCharArray();
    // A one-character input gets an extra XOR with this file's own constant before the position
    // keys.
    if (chars.length == 1) {
        chars[0] ^= 0x47;
    }
    // Same position-modulo-5 XOR scheme as the recording handler, with different key values.
    for (int i = 0; i < chars.length; i++) {
        final int key;
        switch (i % 5) {
            case 0:
                key = 81;
                break;
            case 1:
                key = 84;
                break;
            case 2:
                key = 81;
                break;
            case 3:
                key = 86;
                break;
            default:
                key = 71;
                break;
        }
        chars[i] ^= key;
    }
    // Interned, like the recording handler's constants.
    return new String(chars).intern();
}
}
