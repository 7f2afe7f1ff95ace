/*
 * Wraps native registry reads and writes: each public method calls a native method that returns an
 * error code, and any nonzero code becomes a FoundationNativeException carrying the trimmed native
 * description. loadLibrary must run before any native method is called, and a static lock and flag
 * make the load succeed only once across threads. The library name is built at class
 * initialization by two XOR passes over a constant.
 */
package com.mitebex.foundation.registry;

import com.mitebex.foundation.exceptions.FoundationNativeException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper for basic Win32 registry related operations.
 * 
 *
 */
public final class Win32RegistryWrapper {
	
	/**
	 * Computed during class initialization, so it is fixed before loadLibrary can read it.
	 */
	private static final String LIBRARY_NAME = decodeString(decodeChars(""));

	/**
	 * Guards the check-then-set on libraryLoaded in loadLibrary.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Set to true only after System.loadLibrary returns, while the lock is held.
	 */
	private static boolean libraryLoaded = false;
	
	
	/** Creates a new instance of Win32RegistryWrapper */
	public Win32RegistryWrapper() {
	}


	private native int nativeWriteString2Registry (String key, String str);	
	private native int nativeWriteNumeric2Registry (String key, int num);	
	private native int nativeReadStringFromRegistry (String key, StringBuffer str);	
	private native int nativeReadNumericFromRegistry (String key, int[] nums);
	private native String nativeGetErrorDescription (int errCode);
		
	
	/**
	 * An Exception from the load is rethrown as FoundationRuntimeException and leaves the flag
	 * false, so a later call tries again; the finally block releases the lock on every path.
	 */
	public static void loadLibrary () {
		getLock().lock();		
		try {
			if (!isLibraryLoaded()) {
				System.loadLibrary(LIBRARY_NAME);
				setLibraryLoaded(true);	
			}
		}
		catch (Exception exc) {
			throw new FoundationRuntimeException(exc);
		} finally {
			getLock().unlock();
		}		
	}
	
	
	public void writeString2Registry (String key, String str) {
		int error = nativeWriteString2Registry(key, str);
		// Zero means success; any other code is sent back to native code for a message, and a null
		// message is passed on untrimmed.
		if (error != 0) {
			String msg = nativeGetErrorDescription(error);
			throw new FoundationNativeException((msg != null) ? msg.trim() : msg);
		}		
	}

	public void writeNumeric2Registry (String key, int num) {
		int error = nativeWriteNumeric2Registry(key, num);
		if (error != 0) {
			String msg = nativeGetErrorDescription(error);
			throw new FoundationNativeException((msg != null) ? msg.trim() : msg);
		}		
	}
	
	
	public String readStringFromRegistry (String key) {
		// The native call fills this buffer as an output parameter.
		StringBuffer str = new StringBuffer();
		int error = nativeReadStringFromRegistry(key, str);
		if (error != 0) {
			String msg = nativeGetErrorDescription(error);
			throw new FoundationNativeException((msg != null) ? msg.trim() : msg);
		}
		return str.toString();
	}
	
	public long readNumericFromRegistry (String key) {
		// One-element output slot for the native int, which is widened to long on return and keeps
		// its sign.
		int[] nums = new int[1];
		int error = nativeReadNumericFromRegistry(key, nums);
		if (error != 0) {
			String msg = nativeGetErrorDescription(error);
			throw new FoundationNativeException((msg != null) ? msg.trim() : msg);
		}
		return nums[0];
	}
	
	
	private static ReentrantLock getLock () {
		
		return lock;
	}

	
	private static boolean isLibraryLoaded () {
		
		return libraryLoaded;
	}
	
	private static void setLibraryLoaded (boolean libraryLoaded) {
		
		Win32RegistryWrapper.libraryLoaded = libraryLoaded;
	}
	
	/** First step of decoding an encoded string constant: single characters get an extra XOR. */
	private static char[] decodeChars (String str) {
		char[] chars = str.toCharArray();
		// Inputs of any other length skip this extra step.
		if (chars.length == 1) {
			chars[0] ^= 0x47;
		}
		return chars;
	}
	
	/** Second step of decoding an encoded string constant: XOR with a repeating five-value key. */
	private static String decodeString (char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles with period five, so index 7 uses 7 % 5 = 2 and mask 58.
			switch (i % 5) {
				case 0:
					mask = 47;
					break;
				case 1:
					mask = 116;
					break;
				case 2:
					mask = 58;
					break;
				case 3:
					mask = 13;
					break;
				default:
					mask = 71;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
