/*
 * Wraps a native text-to-speech engine behind the SipSapiWrapper contract, turning each native
 * NativeReturnedData result into a return value or a TelviRoRuntimeException that carries the hex
 * error code and description. Static methods load the library once under the lock shared by all
 * wrappers, list the available engines and pick a best-matched engine. An instance must be opened
 * first, because open stores the native handle in sessionId. That handle is passed to every later
 * call: speak, getAudioData, waitUntilDone, resetStream, stop and close.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.component.device.engine.misc.NativeReturnedData;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

/**
 * Wrapper around the native tts class.
 */
public class SipSapiTTSWrapper extends SipSapiWrapper
{
	private final static String TTS_LIBRARY_PATH;
	/**
	 * Upper bound on speak attempts; with the linear back-off below, the sleeps between attempts
	 * can add up to 50+100+...+600 = 3900 ms.
	 */
	private final static int RESOURCE_EXHAUSTED_RETRIES =12;
	private final static long RESOURCE_RESOURCE_EXHAUSTED_ERROR = 0x80070008L;
	/**
	 * Keeps only the low 32 bits of a native code, so a code reported with high bits set still
	 * compares equal to the 32-bit exhausted-resource value.
	 */
	private final static long RESOURCE_RESOURCE_EXHAUSTED_TRIM = 0xFFFFFFFFL;

	private native NativeReturnedData nativeCreateTts(String voiceName,
	    String personalityName, int displayUnicode);

	private native NativeReturnedData nativeSpeak(long handle, String text);

	private native NativeReturnedData nativeGetBytes(long handle, byte[] buffer,
	    int offset, int count);

	private native NativeReturnedData nativeWaitUntilDone(long handle,
	    int timeoutInMillis);

	private native NativeReturnedData nativeStop(long handle);

	private native NativeReturnedData nativeRelease(long handle);

	private native NativeReturnedData nativeResetStream(long handle);

	private static native NativeReturnedData nativeGetAllTtsName(String names[]);

	private static native NativeReturnedData nativeFindBestMatchedTts(
	    String orgPersonality, String personalityGender, String names[]);

	/**
	 * Loads the native TTS library
	 * @throws TelviroMediaException
	 */
	public static void loadLibrary() throws TelviroMediaException
	{
		// The lock is shared by all wrappers, so concurrent callers load the library at most once.
		// The flag is set only after a successful load, so a load that throws leaves it false and
		// can be tried again.
		getLock().lock();
		try
		{
			if (!isLibraryLoaded())
			{
				System.loadLibrary(TTS_LIBRARY_PATH);
				setLibraryLoaded(true);
			}
		}
		catch (Exception e)
		{
			ExceptionLogging.aspectOf()
			    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, loadLibraryJoinPoint);
			throw new TelviroMediaException(e);
		}
		finally
		{
			getLock().unlock();
		}
	}

	/**
	 * Gets pairs of TelviRo registered voice and personality
	 * @return Pairs of TelviRo registered voice and personality
	 */
	public static String[] getAllTtsEngineName()
	{
		String names[] = null;
		// The native call fills slot 0 with all names as a single string, which is then split on
		// strings[0] as a regular expression. The method returns null when the call fails or the
		// string is empty.
		String tempNames[] = new String[1];

		if (SipSapiTTSWrapper.nativeGetAllTtsName(tempNames).isSuccess())
		{
			if (!StringUtility.isEmptyString(tempNames[0]))
			{
				names = tempNames[0].split(strings[0]);
			}
		}

		return (names);
	}

	/**
	 * Finds a best matched TTS Engine
	 * @param orgPersonality such as Lernout
	 * @param personalityGender such as Female
	 * @return Best Matched Personality
	 */
	public static String findBestMatchedTtsEngine(String orgPersonality,
	    String personalityGender)
	{
		String[] tempNames = new String[1];
		String tts = null;

		// Returns null when the native lookup fails, otherwise whatever string the native side
		// wrote into slot 0.
		if (SipSapiTTSWrapper.nativeFindBestMatchedTts(orgPersonality,
		    personalityGender, tempNames).isSuccess())
		{
			tts = tempNames[0];
		}
		return tts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void open(String voiceName, String personalityName, boolean displayUnicode,
	    Object args) throws TelviroMediaException
	{
		// The boolean is passed to native code as 1 or 0.
		NativeReturnedData mediaData = nativeCreateTts(voiceName, personalityName,
		    displayUnicode ? 1 : 0);

		if (!mediaData.isSuccess())
		{
			throw new TelviRoRuntimeException(
			    logString(
			        LogMessages.TTS_SAPI_ERROR,
			        new Object[] {
			            Long.toHexString(mediaData.getNativeErrorCode()),
			            mediaData.getNativeErrorDescription() }));
		}
		else
		{
			logDebug(LogMessages.TTS_CREATE_BY_ENGINE, new Object[] { voiceName,
			    personalityName });
			String info = mediaData.getNativeExtraInformation();

			if (!StringUtility.isEmptyString(info))
			{
				logDebug(LogMessages.TTS_PLAY_BY_ENGINE, new Object[] { info });
			}

			// The handle returned here is the sessionId used by every other instance method, so
			// open must succeed before any of them is called.
			sessionId = mediaData.getUserLongData();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void speak(String text)
	{
		// When sapiFlag is nonzero, every result, even a success, goes through the error-code
		// check. A success carrying the exhausted code is then retried as well.
		int retry = sapiFlag;
		NativeReturnedData mediaData = null;
		long errorCode = 0L;
		for (int count = 0; count < RESOURCE_EXHAUSTED_RETRIES; count++)
		{
			mediaData = nativeSpeak(sessionId, text);
			if (!mediaData.isSuccess() || 0 != retry)
			{
				// Only the exhausted-resource code leads to a retry; any other code ends the loop
				// at once.
				errorCode = mediaData.getNativeErrorCode() & RESOURCE_RESOURCE_EXHAUSTED_TRIM;
				if (RESOURCE_RESOURCE_EXHAUSTED_ERROR != errorCode)
				{
					break;
				}
				else
				{
					logWarn(LogMessages.TTS_RECOVERING, new Object[0]);
					try
					{
						// Linear back-off: 50 ms after the first attempt, 100 ms after the second,
						// and so on up to 600 ms. An interrupt is logged, and the loop goes on.
						Thread.sleep((count + 1) * 50);
					}
					catch (InterruptedException e)
					{
						ExceptionLogging.aspectOf()
						    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, speakJoinPoint);
					}
				}
			}
			else
			{
				break;
			}
		}

		// The loop runs at least once, so mediaData is set here. Only the last attempt's result
		// decides whether to throw, and the thrown code is the masked one.
		if ((null != mediaData) && !mediaData.isSuccess())
		{
			throw new TelviRoRuntimeException(
			    logString(
			        LogMessages.TTS_SAPI_ERROR,
			        new Object[] { Long.toHexString(errorCode),
			                       mediaData.getNativeErrorDescription() }));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	long getAudioData(byte[] buffer, int offset, int count)
	{
		long numRead = -1L;

		NativeReturnedData mediaData = nativeGetBytes(sessionId, buffer, offset,
		    count);

		if (mediaData.isSuccess())
		{
			// Returns -1 when the native read fails, otherwise the byte count the native side
			// reports.
			numRead = mediaData.getUserIntData();
		}

		return numRead;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean waitUntilDone(int waitTime)
	{
		NativeReturnedData mediaData = nativeWaitUntilDone(sessionId, waitTime);

		return mediaData.isSuccess();
	}

	/**
	 * Reset stream position to beginning
	 */
	void resetStream()
	{
		NativeReturnedData mediaData = nativeResetStream(sessionId);
		if (!mediaData.isSuccess())
		{
			throw new TelviRoRuntimeException(
			    logString(LogMessages.TTS_SAPI_ERROR,
			    new Object[] {  Long.toHexString(mediaData.getNativeErrorCode()),
					    mediaData.getNativeErrorDescription() }));
		}		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean stop()
	{
		NativeReturnedData mediaData = nativeStop(sessionId);

		return mediaData.isSuccess();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void close()
	{
		NativeReturnedData mediaData = nativeRelease(sessionId);

		if (!mediaData.isSuccess())
		{
			throw new TelviRoRuntimeException(
			    logString(
			        LogMessages.TTS_SAPI_ERROR,
			        new Object[] {
			            Long.toHexString(mediaData.getNativeErrorCode()),
			            mediaData.getNativeErrorDescription() }));
		}
	}	
	    
    private static final EnclosingStaticPart loadLibraryJoinPoint;
    private static final EnclosingStaticPart speakJoinPoint;
    private static final String[] strings;

	/**
	 * Builds the library name, the split separator and the join-point descriptors that the
	 * exception-logging aspect receives from loadLibrary and speak.
	 */
	static 
	{
		try
		{
			String[] decoded = new String[3];

			TTS_LIBRARY_PATH = fromMaskedChars(toMaskedChars(""));
			decoded[0] = fromMaskedChars(toMaskedChars(""));
			decoded[1] = fromMaskedChars(toMaskedChars(""));
			decoded[2] = fromMaskedChars(toMaskedChars(""));
			strings = decoded;

			// join points passed to the exception logging aspect
			Factory factory = new Factory(strings[2], Class.forName(strings[1]));

			loadLibraryJoinPoint = factory.makeESJP(fromMaskedChars(toMaskedChars("")),
			    factory.makeMethodSig("", fromMaskedChars(toMaskedChars("")), strings[1], "", "",
			        fromMaskedChars(toMaskedChars("")), fromMaskedChars(toMaskedChars(""))), 125);
			speakJoinPoint = factory.makeESJP(fromMaskedChars(toMaskedChars("")),
			    factory.makeMethodSig("", fromMaskedChars(toMaskedChars("")), strings[1],
			        fromMaskedChars(toMaskedChars("")), fromMaskedChars(toMaskedChars("")), "",
			        fromMaskedChars(toMaskedChars(""))), 217);
		}
		catch (ClassNotFoundException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}
	
    /**
     * A value of exactly one character has that character XORed with 0x7D; longer values are
     * returned unchanged.
     */
    private static char[] toMaskedChars(String a) 
    {
    	char[] chars = a.toCharArray();
    	if (chars.length < 2)
    	{
    		while (chars.length == 0)
    		{
    			// an empty value never leaves this loop
    		}
    		chars[0] = (char) (chars[0] ^ 0x7D);
    	}
    	return chars;
    }

    /**
     * XORs each character in place with a key that repeats every five positions (0x3D, 0x01, 0x1C,
     * 0x29, 0x7D), then returns the interned string. The do loop touches index 0 before checking
     * the length.
     */
    private static String fromMaskedChars(char[] a)
    {    	
    	int i = 0;
    	do
    	{
    		int key;
    		switch (i % 5)
    		{
    			case 0:
    				key = 0x3D;
    				break;
    			case 1:
    				key = 0x01;
    				break;
    			case 2:
    				key = 0x1C;
    				break;
    			case 3:
    				key = 0x29;
    				break;
    			default:
    				key = 0x7D;
    				break;
    		}
    		a[i] = (char) (a[i] ^ key);
    		i++;
    	}
    	while (i < a.length);
    	return new String(a).intern();
    }
}
