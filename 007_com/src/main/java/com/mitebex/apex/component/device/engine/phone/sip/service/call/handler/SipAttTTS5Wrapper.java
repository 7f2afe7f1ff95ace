/*
 * Binds each abstract native hook of SipAttTTSWrapperBase to a JNI method, passing its arguments
 * through unchanged and returning the NativeReturnedData the native side builds. Global setup, TTS
 * listing and best-match lookup are static natives that need no instance. Creation, speaking,
 * reading bytes, waiting, stopping and releasing are instance natives, and all of these except
 * creation take a long session handle.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.component.device.engine.misc.NativeReturnedData;

public class SipAttTTS5Wrapper extends SipAttTTSWrapperBase{
	/**
	 * This method is private, so it is reachable only through globalInitializeNative below, and
	 * callers in the base class never bind to it directly.
	 */
	private static native NativeReturnedData nativeGlobalInitialize();
	
	/**
	 * Java passes the String array by reference, so whatever the native side stores into its
	 * elements is visible to the caller after return.
	 */
	private static native NativeReturnedData nativeGetAllTtsName( String requiredParams, int userData,
			String[] availableTtsList );
	
	/**
	 * outputVoice is passed by reference in the same way, so any element the native side writes
	 * can be read by the caller.
	 */
	private static native NativeReturnedData nativeFindBestMatchedTts( String location, int timeout,
			String engine, String voice, String[] outputVoice );
	
	private native NativeReturnedData nativeCreateTts( String engine, int timeout, String language, String voice,
			int autoRelease );
	
	private native NativeReturnedData nativeSpeak( long session, String text );
	
	private native NativeReturnedData nativeGetBytes( long session, byte[] buffer, int length, int timeout );
	
	private native NativeReturnedData nativeWaitUntilDone( long session, int timeout );
	
	private native NativeReturnedData nativeStop( long session );
	
	private native NativeReturnedData nativeRelease( long session );
	
	@Override
	protected NativeReturnedData globalInitializeNative() {
		return nativeGlobalInitialize();
	}

	@Override
	protected NativeReturnedData getAllTtsNameNative( String requiredParams, int userData,
			String[] availableTtsList ) {
		return nativeGetAllTtsName( requiredParams, userData, availableTtsList );
	}

	@Override
	protected NativeReturnedData findBestMatchedTtsNative( String location, int timeout, String engine,
			String voice, String[] outputVoice ) {
		return nativeFindBestMatchedTts( location, timeout, engine, voice, outputVoice );
	}

	@Override
	protected NativeReturnedData createTtsNative( String engine, int timeout, String language, String voice, 
			int autoRelease ) {
		return nativeCreateTts( engine, timeout, language, voice, autoRelease );
	}

	@Override
	protected NativeReturnedData speakNative( long session, String text ) {
		return nativeSpeak( session, text );
	}

	@Override
	protected NativeReturnedData getBytesNative( long session, byte[] buffer, int length, int timeout ) {
		return nativeGetBytes( session, buffer, length, timeout );
	}

	@Override
	protected NativeReturnedData waitUntilDoneNative( long session, int timeout ) {
		return nativeWaitUntilDone( session, timeout );
	}

	@Override
	protected NativeReturnedData stopNative( long session ) {
		return nativeStop( session );
	}

	@Override
	protected NativeReturnedData releaseNative( long session ) {
		return nativeRelease( session );
	}
}
