package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;

import java.util.concurrent.locks.ReentrantLock;

public abstract class SipSapiWrapper extends TelviRoObject
{
	// obfuscator counter tested by SipAttTTSWrapperBase; left 0
	public static int z;
	private static boolean libraryLoaded;
	private static ReentrantLock lock = new ReentrantLock();
	protected long sessionId = -1L;
	private long lastUseTime;
	public static int sapiFlag = 0;

	/**
	 * Open a session to work with the SAPI
	 * 
	 * @param personalityName such as Mike
	 * @param voiceName such as Microsoft Mike
	 * @param displayUnicode if true, engine will output simple unicode string
	 * @param args any structure
	 * @throws TelviroMediaException
	 */
	abstract void open(String personalityName, String voiceName,
	    boolean displayUnicode, Object args) throws TelviroMediaException;

	/**
	 * Close the open SAPI session
	 */
	abstract void close();

	/**
	 * Speaks the text.
	 * 
	 * @param text text to speak
	 */
	abstract void speak(String text);

	/**
	 * Returns true if the speaking thread is done
	 * 
	 * @param timeoutInMilliSec timeout of to wait for engine to sleep
	 * @return true if the speaking thread is done
	 */
	abstract boolean waitUntilDone(int timeoutInMilliSec);

	/**
	 * Stops the speaking
	 * @return true if stopped
	 */
	abstract boolean stop();

	/**
	 * Writes the generated audio data to the buffer
	 * 
	 * @param output output buffer to write to
	 * @param offset offset to output buffer
	 * @param bytesToObtain number of bytes wanting to write to output buffer
	 * @return number of bytes written to output buffer
	 */
	abstract long getAudioData(byte[] output, int offset, int bytesToObtain);

	/**
	 * Checks to see if the library is already loaded
	 * 
	 * @return true if loaded
	 */
	protected static boolean isLibraryLoaded()
	{
		return libraryLoaded;
	}

	/**
	 * Sets the library as loaded
	 * 
	 * @param libraryIsLoaded whether library is loaded
	 */
	protected static void setLibraryLoaded(boolean libraryIsLoaded)
	{
		libraryLoaded = libraryIsLoaded;
	}

	/**
	 * Returns a lock common for all native instances
	 * 
	 * @return common lock
	 */
	protected static ReentrantLock getLock()
	{
		return lock;
	}

	/**
	 * Returns last active time of this instance
	 * 
	 * @return last used time in milliseconds
	 */
	long getLastUseTime()
	{
		return lastUseTime;
	}

	/**
	 * Set the last active time
	 * 
	 * @param millSeconds time in milliseconds
	 */
	void setLastUseTime(long millSeconds)
	{
		lastUseTime = millSeconds;
	}
}
