/*
 * Turns text into audio chunks for a SIP call through TTS wrappers borrowed from the call's pool.
 * open checks the call's session and records the server, port, personality and language. play and
 * close rebuild the same pool key from these, so open must come first. play speaks the text, waits
 * in slices, copies the produced audio into byte arrays, caches them and returns the wrapper to
 * the pool. close sets a shared flag that play checks to stop speech early and skip reading audio.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayTtsCache;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SipTtsHandler extends TelviRoObject {

	/**
	 * Total wait budget of 60000 ms, split into 12 slices of 5000 ms each.
	 */
	private static final int SPEAK_TIMEOUT = 60 * 1000;

	private static final int SPEAK_TRY_TIMES = 12;

	private SipCallImpl call;
	private String ttsPersonality;
	private int port;
	private String language;
	private String server;
	private SipTTSWrapperPool ttsWrapperPool;
	private static final int BUFFER_SIZE = 65535;
	/**
	 * Reused for every read under the handler's lock; each chunk is copied out because the next
	 * read overwrites it.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	/**
	 * Once close sets it, nothing clears it, so each later play call on this handler that gets a
	 * wrapper returns an empty list.
	 */
	private AtomicBoolean close = new AtomicBoolean(false);

	public SipTtsHandler(SipCallImpl call) {
		this.call = call;
		this.ttsWrapperPool = getCall().getSipTtsWrapperPool();
	}

	public void open(String server, int port, String ttsPersonality,
			String language) throws TelviroMediaException {
		// The result is ignored; the settings are stored only if this call returns without
		// throwing.
		getCall().getValidSession();

		this.server = server;
		this.port = port;
		this.ttsPersonality = ttsPersonality;
		this.language = language;
	}

	public void close() {
		try {
			StringBuilder sb = new StringBuilder();
			// Built the same way as in play, so the lookup finds the wrapper that play uses.
			sb.append(server).append("").append(port);
			setClose(true);

			SipSapiWrapper wrapper = 
				getTtsWrapperPool().getExistedTtsWrapper(ttsPersonality, language, sb.toString());
			
			if (wrapper != null) {
				wrapper.close();
			}
		} catch (Exception e) {
			logWarn(LogMessages.TTS_CLOSE_FAILED, e.getMessage());
		}
	}

	public List<byte[]> play(SipPlayTtsCache sipPlayTtsCache, String cacheKey,
			String ttsString) throws TelviroMediaException {
		SipSapiWrapper wrapper = null;

		StringBuilder sb = new StringBuilder();
		sb.append(server).append("").append(port);

		wrapper = getTtsWrapperPool().getWrapper(ttsPersonality, language, sb.toString());

		List<byte[]> list = new ArrayList<byte[]>(10);

		if (wrapper != null) {
			try {
				synchronized (this) {
					wrapper.speak(ttsString);
					int count = SPEAK_TRY_TIMES;
					// Wait in slices so a close request can stop the speech early
					while (true) {
						if (wrapper.waitUntilDone(SPEAK_TIMEOUT / SPEAK_TRY_TIMES)) {
							break;
						} else {
							// count starts at 12 and is tested before each decrement, so up to 13
							// slices, about 65 s, are waited before giving up.
							if (count-- <= 0) {
								break;
							}
							if (isClose()) {
								wrapper.stop();
								break;
							}
						}
					}
				}

				// When closed, reading and caching are skipped; the finally block still returns
				// the wrapper.
				if (isClose()) {
					return list;
				}

				while (true) {
					long dataRead = 0;
					synchronized (this) {
						dataRead = wrapper.getAudioData(buffer, 0, BUFFER_SIZE);
					}
					// A read of 0 or less ends the stream.
					if (dataRead > 0) {
						byte[] array = new byte[(int) dataRead];
						System.arraycopy(buffer, 0, array, 0, (int) dataRead);
						list.add(array);
					} else {
						break;
					}
				}

				// Empty results are not cached.
				if (list.size() > 0) {
					sipPlayTtsCache.addData(cacheKey, list);
				}
			} finally {
				// Runs even when speak or a read throws, so the wrapper always goes back to the
				// pool.
				getTtsWrapperPool().depositWrapper(ttsPersonality, language, sb.toString(), wrapper);
			}
		} else {
			logError(LogMessages.TTS_CANNOT_FIND_TTS, ttsPersonality, language);
		}
		return list;
	}

	private SipCallImpl getCall() {
		return call;
	}

	private boolean isClose() {
		return close.get();
	}

	private void setClose(boolean b) {
		close.set(b);
	}
	
	private SipTTSWrapperPool getTtsWrapperPool() {
		return ttsWrapperPool;
	}
}
