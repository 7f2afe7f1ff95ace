package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.component.device.engine.misc.NativeReturnedData;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.codec.Linear16bits2Liner8bitsEncoder;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;

import javax.media.Buffer;

public class SipAttTTSWrapper extends SipSapiWrapper
{
    private final static String TTS_LIBRARY_PATH = "";

    // Delimiters and message prefixes used when talking to the native library.
    private static final String ERROR_DESCRIPTION_SEPARATOR = "";

    private static final String ENGINE_PARAMETER_DELIMITER = "";

    private static final String ENGINE_NAME_DELIMITER = "";

    private static final String GET_ALL_TTS_NAME_ERROR = "";

    private static final String GLOBAL_INITIALIZE_ERROR = "";

    private static final String FIND_BEST_MATCHED_TTS_ERROR = "";

    // Fields for making the actual call.
    private Linear16bits2Liner8bitsEncoder codec = new Linear16bits2Liner8bitsEncoder();
    private byte[] buffer = new byte[1024];

    private static native NativeReturnedData nativeGlobalInitialize();

    /**
     * @param tts
     *            The TTS language for which to query.
     * @param type
     *            The type of TTS engines for which to check.
     * @param outTtsNameArray
     *            The out parameter that the engine names are returned in.
     * 
     * @return The Return Information Object (RIO) that indicates the success
     *         of the operation.
     */
    private static native NativeReturnedData nativeGetAllTtsName(final String tts,
                                                                 final int type,
                                                                 final String[] outTtsNameArray);

    /**
     * Searches for the TTS engine that fits the passed in parameters best.
     * 
     * @param preferredTtsEngine
     *            The preferred TTS engine to use.
     * @param type
     *            The type of the TTS engine to use.
     * @param user
     *            The username.
     * @param pass
     *            The username's password.
     * @param outTtsNameArray
     *            The out parameter that holds the returned matched TTS engine.
     * 
     * @return The Return Information Object (RIO) that indicates the success
     *         of the operation.
     */
    private static native NativeReturnedData nativeFindBestMatchedTts(final String preferredTtsEngine,
                                                                      final int type,
                                                                      final String user,
                                                                      final String pass,
                                                                      final String[] outTtsNameArray);

    /**
     * Creates a TTS session that can be used for playback.
     * 
     * @param tts
     *            The TTS engine name.
     * @param sampleRate
     *            The desired playback sampling rate.
     * @param user
     *            The username.
     * @param pass
     *            The user's password.
     * @param callback
     *            Whether or not to enable call back of the TTS engine.
     * 
     * @return The Return Information Object (RIO) that indicates the success
     *         of the operation.
     */
    private native NativeReturnedData nativeCreateTts(final String tts,
                                                      final int sampleRate,
                                                      final String user,
                                                      final String pass,
                                                      final int callback);

    /**
     * Speaks the string using the TTS engine.
     * 
     * @param ttsId
     *            The session ID of the TTS library.
     * @param string
     *            The string to speak.
     * 
     * @return The Return Information Object (RIO) that indicates the success
     *         of the operation.
     */
    private native NativeReturnedData nativeSpeak(final long ttsId,
                                                  final String string);

    /**
     * Get generated TTS bytes.
     * 
     * @param ttsId
     *            The session ID of the TTS library.
     * @param buffer
     *            The buffer to use to store the bytes.
     * @param offset
     *            The offset position to start with.
     * @param length
     *            The length of data in the buffer.
     * 
     * @return The Return Information Object (RIO) that indicates the success
     *         of the operation.
     */
    private native NativeReturnedData nativeGetBytes(final long ttsId,
                                                     final byte[] buffer,
                                                     final int offset,
                                                     final int length);

    /**
     * Waits until "speak" is done on the TTS engine.
     * 
     * @param ttsId
     *            The session ID of the TTS library.
     * 
     * @return The Return Information Object (RIO) that indicates the success
     *         of the operation.
     */
    private native NativeReturnedData nativeWaitUntilDone(final long ttsId,
                                                          final int timeout);

    /**
     * Stops the engine from playing.
     * 
     * @param ttsId
     *            The session ID of the TTS library.
     * 
     * @return The Return Information Object (RIO) that indicates the success
     *         of the operation.
     */
    private native NativeReturnedData nativeStop(final long ttsId);

    /**
     * Shuts the engine down and releases all resources.
     * 
     * @param ttsId
     *            The session ID of the TTS library.
     * 
     * @return The Return Information Object (RIO) that indicates the success
     *         of the operation.
     */
    private native NativeReturnedData nativeRelease(final long ttsId);

    /**
     * Loads the library and attempts to initialize the TTS library.
     * 
     */
    public static void loadLibrary() throws TelviroMediaException
    {
        // Acquire the lock.
        getLock().lock();
        try
        {
            // If the library is not loaded, load it and initialize the
            // library.
            if (!isLibraryLoaded())
            {
                // Load the library.
                System.loadLibrary(TTS_LIBRARY_PATH);
                setLibraryLoaded(true);

                // Attempt to globally initialize the native library.
                final NativeReturnedData sapiRIO = nativeGlobalInitialize();
                if (!sapiRIO.isSuccess())
                {
                    // Build the final exception message and attach as much
                    // information as possible.
                    final StringBuilder finalExceptionBuilder = new StringBuilder();
                    finalExceptionBuilder.append(GLOBAL_INITIALIZE_ERROR);
                    final String stringHSAPIErrorCode = Long.toHexString(sapiRIO.getNativeErrorCode());
                    finalExceptionBuilder.append(stringHSAPIErrorCode);
                    finalExceptionBuilder.append(ERROR_DESCRIPTION_SEPARATOR);
                    final String errorDescription = sapiRIO.getNativeErrorDescription();
                    finalExceptionBuilder.append(errorDescription);

                    // Throws an telviro runtime exception carrying the
                    // native error code and description.
                    throw new TelviRoRuntimeException(finalExceptionBuilder.toString());
                }
            }
        }
        catch (final Exception exception)
        {
            // Create a new exception chaining the previous exception and
            // throw.
            throw new TelviroMediaException(exception);
        }
        finally
        {
            // Release the lock.
            getLock().unlock();
        }
    }

    /**
     * @param tts
     * @param type
     * 
     * @return The array containing all TTS engine names that are installed on
     *         this node of TelviRo.
     */
    public static String[] getAllTtsEngineName(final String tts, final int type)
    {
        String[] ttsNameArray = null;

        // Query the native library to get back all available TTS
        // engines.
        final String[] outTtsNameArray = new String[1];
        final NativeReturnedData ttsRIO = nativeGetAllTtsName(tts, type, outTtsNameArray);

        if (ttsRIO.isSuccess())
        {
            if (!StringUtility.isEmptyString(outTtsNameArray[0]))
            {
                ttsNameArray = outTtsNameArray[0].split(ENGINE_NAME_DELIMITER);
            }
        }
        else
        {
            // Throw an exception.
            final StringBuilder finalExceptionBuilder = new StringBuilder();
            finalExceptionBuilder.append(GET_ALL_TTS_NAME_ERROR);
            final String stringHSAPIErrorCode = Long.toHexString(ttsRIO.getNativeErrorCode());
            finalExceptionBuilder.append(stringHSAPIErrorCode);
            finalExceptionBuilder.append(ERROR_DESCRIPTION_SEPARATOR);
            final String errorDescription = ttsRIO.getNativeErrorDescription();
            finalExceptionBuilder.append(errorDescription);

            // Throws an telviro runtime exception.
            throw new TelviRoRuntimeException(finalExceptionBuilder.toString());
        }

        return ttsNameArray;
    }

    /**
     * @param preferredTtsEngine
     * @param type
     * @param user
     * @param pass
     * 
     * @return The string containing the TTS engine that is found.
     */
    public static String findBestMatchedTtsEngine(final String preferredTtsEngine,
                                                  final int type,
                                                  final String user,
                                                  final String pass)
    {
        // Query the native library to get the best TTS engine that can be used.
        final String[] outTtsNameArray = new String[1];

        String result = null;

        // Search for the best matched TTS engine.
        final NativeReturnedData ttsRIO = nativeFindBestMatchedTts(preferredTtsEngine,
                                                                   type,
                                                                   user,
                                                                   pass,
                                                                   outTtsNameArray);

        if (ttsRIO.isSuccess())
        {
            result = outTtsNameArray[0];
        }
        else
        {
            // Throw an exception.
            final StringBuilder finalExceptionBuilder = new StringBuilder();
            finalExceptionBuilder.append(FIND_BEST_MATCHED_TTS_ERROR);
            final String stringHSAPIErrorCode = Long.toHexString(ttsRIO.getNativeErrorCode());
            finalExceptionBuilder.append(stringHSAPIErrorCode);
            finalExceptionBuilder.append(ERROR_DESCRIPTION_SEPARATOR);
            final String errorDescription = ttsRIO.getNativeErrorDescription();
            finalExceptionBuilder.append(errorDescription);

            // Throws an telviro runtime exception.
            throw new TelviRoRuntimeException(finalExceptionBuilder.toString());
        }

        return result;
    }

    // {@inheritDoc}
    @Override
    void open(String voiceName, String locale, boolean showLog, Object nativeSpeechEngine) throws TelviroMediaException
    {
        String nativeTtsEngine = (String) nativeSpeechEngine;
        String[] paras = nativeTtsEngine.split(ENGINE_PARAMETER_DELIMITER);

        NativeReturnedData ttsRIO = nativeCreateTts(paras[0],
                                                    Integer.parseInt(paras[1]),
                                                    voiceName,
                                                    locale,
                                                    showLog ? 1 : 0);

        // If successful, play the file from Native Engine.
        if (ttsRIO.isSuccess())
        {
            logDebug(LogMessages.TTS_CREATE_BY_ENGINE, new Object[] { voiceName, locale });

            String sayparas = ttsRIO.getNativeExtraInformation();
            if (!StringUtility.isEmptyString(sayparas))
            {
                logDebug(LogMessages.TTS_PLAY_BY_ENGINE, new Object[] { sayparas });
            }

            sessionId = ttsRIO.getUserLongData();

            try
            {
                getCodec().open();
            }
            catch (Exception e)
            {
                logError(LogMessages.CODEC_RES_UNAVAI, new Object[] { e.getMessage() });
            }

        }
        else
        {
            throw new TelviRoRuntimeException(logString(LogMessages.TTS_ATT_ERROR, new Object[] {
                    Long.toHexString(ttsRIO.getNativeErrorCode()),
                    ttsRIO.getNativeErrorDescription() }));
        }
    }

    // {@inheritDoc}
    @Override
    void speak(String text)
    {
        NativeReturnedData ttsRIO = nativeSpeak(sessionId, text);

        if (ttsRIO != null && !ttsRIO.isSuccess())
        {
            throw new TelviRoRuntimeException(logString(LogMessages.TTS_ATT_ERROR, new Object[] {
                    Long.toHexString(ttsRIO.getNativeErrorCode()),
                    ttsRIO.getNativeErrorDescription() }));
        }
    }

    // {@inheritDoc}
    @Override
    boolean waitUntilDone(final int timeout)
    {
        // Wait until "speak" is done on the TTS engine.
        NativeReturnedData returnedTtsData = nativeWaitUntilDone(sessionId, timeout);

        return returnedTtsData.isSuccess();
    }

    // {@inheritDoc}
    @Override
    boolean stop()
    {
        NativeReturnedData returnedTtsData = nativeStop(sessionId);

        return returnedTtsData.isSuccess();
    }

    // {@inheritDoc}
    @Override
    void close()
    {
        getCodec().close();

        NativeReturnedData returnedTtsData;
        returnedTtsData = nativeRelease(sessionId);
        if (!returnedTtsData.isSuccess())
        {
            throw new TelviRoRuntimeException(logString(LogMessages.TTS_ATT_ERROR, new Object[] {
                    Long.toHexString(returnedTtsData.getNativeErrorCode()),
                    returnedTtsData.getNativeErrorDescription() }));
        }
    }

    private Linear16bits2Liner8bitsEncoder getCodec()
    {
        return codec;
    }

    @Override
    long getAudioData(byte[] wav, int offset, int length)
    {
        long len = -1;
        if (buffer.length < length * 2)
        {
            buffer = new byte[length * 2];
        }
        NativeReturnedData ttsRIO;
        ttsRIO = nativeGetBytes(sessionId, buffer, 0, length * 2);
        if (ttsRIO.isSuccess())
        {
            // Linear 16 Bits
            len = ttsRIO.getUserIntData();

            if (len > 0)
            {
                Buffer srcBuffer = new Buffer();
                srcBuffer.setData(buffer);
                srcBuffer.setOffset(0);
                srcBuffer.setLength((int) len);
                Buffer desBuffer = new Buffer();
                desBuffer.setData(wav);
                desBuffer.setOffset(offset);
                desBuffer.setLength(length);
                try
                {
                    getCodec().convert(srcBuffer, desBuffer);
                }
                catch (IOException e)
                {
                    logError(LogMessages.IO_EXCEPTION, new Object[] { e.getMessage() });
                }
            }

            // 8 bits
            len = len / 2;
        }
        return len;
    }
}
