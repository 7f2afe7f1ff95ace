/*
 * Wraps a text-to-speech engine that is reached through native methods declared by subclasses,
 * turning each native NativeReturnedData result into a return value or a TelviRoRuntimeException.
 * The static loadLibrary loads the native libraries and runs the engines' global initialization
 * once per process under a shared lock, before instances make native calls. An instance then runs
 * open, speak, repeated getAudioData, optional waitUntilDone or stop, and close, in that order.
 * Every one of these native calls is keyed by the sessionId handle that open stores. Audio pulled
 * from the engine lands in a per-instance buffer and is converted by the codec into the caller's
 * array.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.component.device.engine.misc.NativeReturnedData;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.codec.Linear16bits2Liner8bitsEncoder;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import javax.media.Buffer;

/***************************************************************************
This class encapsulates the AT&T TTS and AT&T TTS5 modules.
 */
public abstract class SipAttTTSWrapperBase extends SipSapiWrapper {

    /**
     * Library names are computed once, at class initialization, by unscramble and later passed to
     * System.loadLibrary.
     */
    private static final String TTS_V5LIBRARY_64_NAME = unscramble("");
    private static final String TTS_V5LIBRARY_NAME = unscramble("");
    private static final String TTS_LIBRARY_NAME = unscramble("");

    /**
     * scrambled messages and keys used by this class
     */
    private static final String[] STRINGS = {
        unscramble(""), unscramble(""), unscramble(""), unscramble(""),
        unscramble(""), unscramble(""), unscramble(""), unscramble("")
    };
    
    /**
     * flag to indicate if the libraries are loaded or not
     */
    private static boolean libraryLoaded = false;

    /**
     * thread lock
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * the codec used
     */
    private Linear16bits2Liner8bitsEncoder codec = new Linear16bits2Liner8bitsEncoder();

    /**
     * buffer to hold audio data
     */
    private byte[] buffer = new byte[1024];
    
    /**
     * Reverses the XOR scrambling applied to the string literals of this class.
     */
    private static String unscramble(String s) {
        // Each character is XORed with a key chosen by its position modulo 5, so applying the
        // method twice gives back the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }
    
    /**
     * native methods of AT&T TTS module.
     */
    protected abstract NativeReturnedData globalInitializeNative();
    /**
     * On the calls that take a String array, the result is read from element 0 of that array after
     * the call, and success is judged only by the returned status.
     */
    protected abstract NativeReturnedData getAllTtsNameNative(String language, int gender, String [] names);
    protected abstract NativeReturnedData findBestMatchedTtsNative(String language, int gender, String name, String vendor, String [] strs);
    protected abstract NativeReturnedData createTtsNative(String language, int gender, String callerId, String calledId, int inbound);
    protected abstract NativeReturnedData speakNative(long userLongData, String ttsContent);
    protected abstract NativeReturnedData getBytesNative(long userLongData, byte [] buffer, int offset, int maxLength);
    protected abstract NativeReturnedData waitUntilDoneNative(long userLongData, int timeoutinMs);
    protected abstract NativeReturnedData stopNative(long userLongData);
    protected abstract NativeReturnedData releaseNative(long userLongData);
    
    
    /**
     * load AT&T TTS and AT&T TTS 5 libraries.
     */
    public static void loadLibrary() throws TelviroMediaException {
        // The lock covers the whole check, load and initialization, so concurrent first calls
        // cannot load or initialize twice.
        lock.lock();
        try {
            if (!libraryLoaded) {
                String value = System.getProperty(STRINGS[4]);
                // The default pair of libraries is used when the system property is unset, empty,
                // or does not match the compared constant, ignoring case.
                if (StringUtility.isEmptyString(value) || !value.equalsIgnoreCase(STRINGS[1])) {
                    System.loadLibrary(TTS_V5LIBRARY_NAME);
                    System.loadLibrary(TTS_LIBRARY_NAME);
                } else {
                    System.loadLibrary(TTS_V5LIBRARY_64_NAME);
                    // Beyond the alternate library, the default pair is loaded only when this
                    // inherited field is nonzero.
                    if (SipSapiWrapper.z != 0) {
                        System.loadLibrary(TTS_V5LIBRARY_NAME);
                        System.loadLibrary(TTS_LIBRARY_NAME);
                    }
                }
                // The flag is set before the engines are initialized, so if either initialization
                // below throws, later calls return at once and do not retry.
                libraryLoaded = true;
                
                // Both wrapper instances exist only to run their global initialization. A failure
                // throws with the native error code in hexadecimal followed by the native
                // description.
                SipAttTTSWrapper wrapper = new SipAttTTSWrapper();
                NativeReturnedData data = wrapper.globalInitializeNative();
                if (!data.isSuccess()) {
                    throw new TelviRoRuntimeException(STRINGS[3]
                               + Long.toHexString(data.getNativeErrorCode()) + STRINGS[0]
                               + data.getNativeErrorDescription());
                }
                SipAttTTS5Wrapper tts5Wrapper = new SipAttTTS5Wrapper();
                data = tts5Wrapper.globalInitializeNative();
                if (!data.isSuccess()) {
                    throw new TelviRoRuntimeException(STRINGS[2]
                            + Long.toHexString(data.getNativeErrorCode()) + STRINGS[0]
                            + data.getNativeErrorDescription());
                }
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * get all TTS engine names.
     * @param language the language.
     * @param gender the gender.
     * @return all the TTS engine names that meet the criteria.
     */
    public String [] getAllTtsEngineName(String language, int gender) {
        String [] ret = null;
        
        // The native side returns all names as one delimited string in element 0, which is split
        // below.
        String [] tmp = new String [1];
        NativeReturnedData data = getAllTtsNameNative(language, gender, tmp);
        
        if (data.isSuccess()) {
            // On success with an empty or null string the method returns null, not an empty array,
            // so callers must check for null.
            if (!StringUtility.isEmptyString(tmp[0])) {
                ret = tmp[0].split(STRINGS[5] );
            }
            return ret;
        } else {
            throw new TelviRoRuntimeException(STRINGS[6]
                   + Long.toHexString(data.getNativeErrorCode()) + STRINGS[0]
                   + data.getNativeErrorDescription());
        }
        
    }
    
    /**
     * Get the best matched TTS engine
     * @param language the language.
     * @param gender the gender.
     * @param name the TTS voice name.
     * @param vendor the TTS voice vendor.
     * @return the matched TTS engine name.
     */
    public String findBestMatchedTtsEngine(String language, int gender, String name, String vendor) {
        String [] ret = new String [1];
        
        
        // On success element 0 is returned as it is, so it is null if the native side left it
        // unset.
        NativeReturnedData data = findBestMatchedTtsNative(language, gender, name, vendor, ret);
        
        if (data.isSuccess()) {
            return ret[0];
        } else {
            throw new TelviRoRuntimeException(STRINGS[7]
                    + Long.toHexString(data.getNativeErrorCode()) + STRINGS[0]
                    + data.getNativeErrorDescription());
        }
        
    }
    
    protected Linear16bits2Liner8bitsEncoder getCodec() {
        return codec;
    }
    
    @Override
    void open(String callerId, String calledId, boolean inbound,
            Object parameter) throws TelviroMediaException {
        // The parameter must be a String, or a ClassCastException follows. Part 0 is the language
        // and part 1 must parse as an integer gender. Otherwise parseInt throws
        // NumberFormatException, and fewer than two parts throws ArrayIndexOutOfBoundsException.
        String [] tmp = ((String) parameter).split("");
        NativeReturnedData data = createTtsNative(tmp[0], Integer.parseInt(tmp[1]), callerId, calledId, inbound ? 1 : 0);
        if (!data.isSuccess()) {
            throw new TelviRoRuntimeException(logString(LogMessages.TTS_ATT_ERROR, Long.toHexString(data.getNativeErrorCode()), data.getNativeErrorDescription()));
        }
        
        logDebug(LogMessages.TTS_CREATE_BY_ENGINE, callerId, calledId);
        String voiceName = data.getNativeExtraInformation();
        if (!StringUtility.isEmptyString(voiceName)) {
            logDebug(LogMessages.TTS_PLAY_BY_ENGINE, voiceName);
        }
        // The handle is stored only after creation succeeds, and every later native call on this
        // instance passes it.
        this.sessionId = data.getUserLongData();
        
        // A codec failure is only logged, so the session stays open and later conversions depend
        // on the codec state.
        try {
            getCodec().open();
        } catch (Exception e) {
            logError(LogMessages.CODEC_RES_UNAVAI, e.getMessage()); 
        }
    }

    @Override
    void speak(String ttsContent) {
        NativeReturnedData data = speakNative(this.sessionId, ttsContent);
        // Unlike the other calls, a null result is accepted here as success.
        if (data != null && !data.isSuccess()) {
        	long errorCode = data.getNativeErrorCode();
            throw new TelviRoRuntimeException(logString(LogMessages.TTS_ATT_ERROR, Long.toHexString(errorCode), data.getNativeErrorDescription()));
        }
    }

    @Override
    long getAudioData(byte[] data, int offset, int length) {
        // The native side is asked for twice the requested length to match the 16-bit to 8-bit
        // conversion below. For example, length 800 needs 1600 bytes, so the default 1024-byte
        // buffer is replaced and the larger one is kept for later calls.
        if (buffer.length < length * 2) {
            buffer = new byte [length * 2];
        }
        NativeReturnedData data1 = getBytesNative(this.sessionId, buffer, 0, length * 2);
        if (!data1.isSuccess()) {
            // A return of -1 signals native failure, while 0 means the call succeeded but produced
            // no usable audio.
            return -1;
        }
        int bytesRead = 0;
        // The native side reports in the int field how many bytes it wrote into buffer.
        int bytesNeededToBeRead = data1.getUserIntData();
        if (bytesNeededToBeRead > 0) {
            // Only the bytes actually written are exposed to the codec, and the output view limits
            // writing to the caller's offset and length.
            Buffer jmfData = new Buffer();
            jmfData.setData(buffer);
            jmfData.setOffset(0);
            jmfData.setLength(bytesNeededToBeRead);

            Buffer jmfBuffer = new Buffer();
            jmfBuffer.setData(data);
            jmfBuffer.setOffset(offset);
            jmfBuffer.setLength(length);
            
            // do transcoding from 16-bit linear to 8-bit linear
            try {
                getCodec().convert(jmfData, jmfBuffer);
                // The returned count is the length the codec reports after conversion, not the
                // input byte count.
                bytesRead = jmfBuffer.getLength();
            } catch (IOException e) {
                // An IOException is logged and the method returns 0, so the caller sees no audio
                // rather than an error.
                logError(LogMessages.IO_EXCEPTION, e.getMessage());
            }
        }
        return bytesRead;
    }

    @Override
    boolean waitUntilDone(int timeout) {
        NativeReturnedData data = waitUntilDoneNative(this.sessionId, timeout);
        // The timeout is passed through as the native timeoutinMs argument, and only native
        // success yields true.
        return data.isSuccess();
    }

    @Override
    boolean stop() {
        NativeReturnedData data = stopNative(this.sessionId);
        return data.isSuccess();
    }

    @Override
    void close() {
        // The codec is closed before the native release. If the release then fails, the exception
        // is thrown with the codec already closed.
        getCodec().close();
        
        NativeReturnedData data = releaseNative(this.sessionId);
        if (!data.isSuccess()) {
            throw new TelviRoRuntimeException(logString(LogMessages.TTS_ATT_ERROR, Long.toHexString(data.getNativeErrorCode()), data.getNativeErrorDescription()));
        }
    }

}
