package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.component.device.engine.misc.NativeReturnedData;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.codec.Linear16bits2Liner8bitsEncoder;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;

import javax.media.Buffer;

/**
 * This class is used to wrap native TTS library for AT&T TTS engine.
 */
public class SipAttTTSWrapper extends SipSapiWrapper {

    private static final String TTS_LIBRARY_PATH = decode(prepare(""));
    private static final String[] STRINGS = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };
    private Linear16bits2Liner8bitsEncoder codec = new Linear16bits2Liner8bitsEncoder();
    private byte[] buffer = new byte[1024];
    
    private native static NativeReturnedData nativeGlobalInitialize();
    private native static NativeReturnedData nativeGetAllTtsName(String wanted, int engineType, String names[]);
    private native static NativeReturnedData nativeFindBestMatchedTts(String wanted, int engineType, String supportedLanguages, String gender, String name[]);
    private native NativeReturnedData nativeCreateTts(String engineName, int engineType, String enabledTTS, String speakers, int speed);
    private native NativeReturnedData nativeSpeak(long ttsHandle, String textToTTS);
    private native NativeReturnedData nativeGetBytes(long ttsHandle, byte buf[], int offset, int size);
    private native NativeReturnedData nativeWaitUntilDone(long ttsHandle, int timeOut);
    private native NativeReturnedData nativeStop(long ttsHandle);
    private native NativeReturnedData nativeRelease(long ttsHandle);
    
    /**
     * Load AT&T TTS engine library and perform the library global initialization.
     * @throws TelviroMediaException If loading the library or native global initialize failed.
     */
    public static void loadLibrary() throws TelviroMediaException {
        getLock().lock();
        try {
            if (!isLibraryLoaded()) {
                System.loadLibrary(TTS_LIBRARY_PATH);
                setLibraryLoaded(true);
                NativeReturnedData nativeData = nativeGlobalInitialize();
                if (!nativeData.isSuccess()) {
                    throw new TelviRoRuntimeException(STRINGS[4] + Long.toHexString(nativeData.getNativeErrorCode()) + STRINGS[1] + nativeData.getNativeErrorDescription());
                }
            }
        } catch (Exception ex) {
            throw new TelviroMediaException(ex);
        } finally {
            getLock().unlock();
        }
    }
    
    /**
     * Get all TTS engines supported by this application.
     * @param supportedLanguages Expected TTS language. 
     * @param engineType Expected TTS engine type.
     * @return Supported TTS engines. Each one is represented as a TTS engine name. Null if no engines supported.
     */
    public static String[] getAllTtsEngineName(String supportedLanguages, int engineType) {
        String[] engines = null;
        String[] nativeEngineNames = new String[1];
        NativeReturnedData nativeData = nativeGetAllTtsName(supportedLanguages, engineType, nativeEngineNames);
        if (nativeData.isSuccess()) {
            if (!StringUtility.isEmptyString(nativeEngineNames[0])) {
                engines = nativeEngineNames[0].split(STRINGS[2]);
            }
            return engines;
        } 
        throw new TelviRoRuntimeException(STRINGS[0] + Long.toHexString(nativeData.getNativeErrorCode()) + STRINGS[1] + nativeData.getNativeErrorDescription());
    }
    
    /**
     * Find best matched TTS engine.
     * @param supportedLanguages Expected TTS language. 
     * @param engineType Expected TTS engine type.
     * @param gender Gender.
     * @param engineName Engine name.
     * @return Name of the best matched TTS engine.
     */
    public static String findBestMatchedTtsEngine(String supportedLanguages, int engineType, String gender, String engineName) {
        String[] nativeName = new String[1];
        String engine = null;
        NativeReturnedData nativeData = nativeFindBestMatchedTts(supportedLanguages, engineType, gender, engineName, nativeName);
        if (nativeData.isSuccess()) {
            engine = nativeName[0];
        } else {
            throw new TelviRoRuntimeException(STRINGS[3] + Long.toHexString(nativeData.getNativeErrorCode()) + STRINGS[1] + nativeData.getNativeErrorDescription());
        }
        return engine;
    }
    
    /**
     * Create and initialize an AT&T TTS engine instance.
     * @param gender Gender.
     * @param name Speaker name.
     * @param cloneGender Flag passed on to the native engine.
     * @param engine TTS engine descriptor holding the engine name followed by the engine type.
     */
    @Override
    void open(String gender, String name, boolean cloneGender, Object engine) throws TelviroMediaException {
        String[] engineSpecifiedByGUI = ((String) engine).split("");
        NativeReturnedData nativeData = nativeCreateTts(engineSpecifiedByGUI[0], Integer.parseInt(engineSpecifiedByGUI[1]), gender, name, cloneGender ? 1 : 0);
        if (!nativeData.isSuccess()) {
            throw new TelviRoRuntimeException(logString(LogMessages.TTS_ATT_ERROR, Long.toHexString(nativeData.getNativeErrorCode()), nativeData.getNativeErrorDescription()));
        }
        logDebug(LogMessages.TTS_CREATE_BY_ENGINE, gender, name);
        String playBy = nativeData.getNativeExtraInformation();
        if (!StringUtility.isEmptyString(playBy)) {
            logDebug(LogMessages.TTS_PLAY_BY_ENGINE, playBy);
        }
        sessionId = nativeData.getUserLongData();
        try {
            getCodec().open();
        } catch (Exception ex) {
            logError(LogMessages.CODEC_RES_UNAVAI, ex.getMessage());
        }
    }
    
    /**
     * Make the TTS engine speak the text.
     * @param text Text to be spoken.
     */
    @Override
    void speak(String text) {
        NativeReturnedData nativeData = nativeSpeak(sessionId, text);
        if (nativeData != null && !nativeData.isSuccess()) {
            long errorCode = nativeData.getNativeErrorCode();
            throw new TelviRoRuntimeException(logString(LogMessages.TTS_ATT_ERROR, Long.toHexString(errorCode), nativeData.getNativeErrorDescription()));
        }
    }
    
    /**
     * Get sound data from AT&T TTS engine.
     * @param data Buffer for storing the data.
     * @param offset Offset from which to save the data
     * @param length Length of the destination area
     * @return Half the number of bytes returned by the engine. < 0 when engine encountered an error.
     */
    @Override
    long getAudioData(byte[] data, int offset, int length) {
        if (buffer.length < 2 * length) {
            buffer = new byte[2 * length];
        }
        NativeReturnedData nativeData = nativeGetBytes(sessionId, buffer, 0, 2 * length);
        if (nativeData.isSuccess()) {
            int got = nativeData.getUserIntData();
            if (got > 0) {
                Buffer src = new Buffer();
                src.setData(buffer);
                src.setOffset(0);
                src.setLength(got);
                Buffer destination = new Buffer();
                destination.setData(data);
                destination.setOffset(offset);
                destination.setLength(length);
                try {
                    getCodec().convert(src, destination);
                } catch (IOException ex) {
                    logError(LogMessages.IO_EXCEPTION, ex.getMessage());
                }
            }
            return (long) (got / 2);
        }
        return -1;
    }
    
    /**
     * Wait for a certain amount of time for the media play-out to complete.
     * @param timeOut Time to wait for the speaking to complete.
     * @return True if it's done until timeOut. False otherwise.
     */
    @Override
    boolean waitUntilDone(int timeOut) {
        return nativeWaitUntilDone(sessionId, timeOut).isSuccess();
    }
    
    /**
     * Stop AT&T TTS engine from speaking the text.
     * @return True if the speaking is successfully cancelled. False otherwise.
     */
    @Override
    boolean stop() {
        return nativeStop(sessionId).isSuccess();
    }
    
    /**
     * Close AT&T TTS engine.
     * @throws TelviRoRuntimeException If close AT&T TTS engine failed.
     */
    @Override
    void close() {
        getCodec().close();
        NativeReturnedData nativeData = nativeRelease(sessionId);
        if (!nativeData.isSuccess()) {
            throw new TelviRoRuntimeException(logString(LogMessages.TTS_ATT_ERROR, Long.toHexString(nativeData.getNativeErrorCode()), nativeData.getNativeErrorDescription()));
        }
    }
    
    private Linear16bits2Liner8bitsEncoder getCodec() {
        return codec;
    }

    // First step of the string unmasking: single-character strings get their character flipped.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x13;
        }
        return chars;
    }

    // Second step of the string unmasking: XOR with a five-step repeating key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
