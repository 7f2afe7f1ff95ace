/*
 * Turns text into audio chunks for one call using wrappers borrowed from the call's TTS pool. open
 * must come first: it checks the call has a valid session and stores the server, port, personality
 * and language that play uses as the pool key. play borrows a wrapper, speaks, waits for it to
 * finish, copies the audio out into separate arrays, caches them under the given key and returns
 * the wrapper to the pool. close only sets a flag, which play reads while waiting so that another
 * thread can cut a running speak short.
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

    private static final int SPEAK_TIMEOUT = 60 * 1000;
    // number of waits the speak timeout is split into
    private static final int SPEAK_TRY_TIMES = 12;
    private static final int BUFFER_SIZE = 65535;
    private static final int TTS_GET_WRAPPER_RETRY = 10;
    private static final int TTS_WRAPPER_RETRY_DELAY = 500;

    private SipCallImpl call;
    // true if 'close()' method was called
    private AtomicBoolean close = new AtomicBoolean(false);
    private String server;
    private int port;
    private String ttsPersonality;
    private String language;
    /**
     * One buffer per handler, reused for every read; each chunk is copied out before the next read
     * overwrites it.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];
    private SipTTSWrapperPool ttsWrapperPool;

    public SipTtsHandler(SipCallImpl call) {
        this.call = call;
        this.ttsWrapperPool = call.getSipTtsWrapperPool();
    }

    public void open(String server, int port, String ttsPersonality, String language) throws TelviroMediaException {
        // Check if we have a valid session.
        getCall().getValidSession();

        // Store for later use
        this.server = server;
        this.port = port;
        this.ttsPersonality = ttsPersonality;
        this.language = language;
    }

    public void close() {
        setClose(true);
    }

    public List<byte[]> play(SipPlayTtsCache cache, String cacheKey, String text) throws TelviroMediaException {
        // Create server path
        String server_path = server + "" + port;

        SipSapiWrapper ttsWrapper = null;
        // Up to 10 attempts with a 500 ms sleep after each miss, about 5 s in all; an interrupt
        // just skips that sleep.
        for (int i = 0; i < TTS_GET_WRAPPER_RETRY; i++) {
            ttsWrapper = getTtsWrapperPool().getWrapper(this.ttsPersonality, this.language, server_path);
            if (ttsWrapper != null) {
                break;
            }
            try {
                Thread.sleep(TTS_WRAPPER_RETRY_DELAY);
            } catch (InterruptedException ignore) {
            }
        }

        // collected audio chunks
        List<byte[]> fulledList = new ArrayList<byte[]>(TTS_GET_WRAPPER_RETRY);
        if (ttsWrapper != null) {
            try {
                // Speak
                ttsWrapper.speak(text);

                // wait for the speak to finish, stopping early if closed
                int timeout = SPEAK_TIMEOUT / SPEAK_TRY_TIMES;
                int try_times = SPEAK_TRY_TIMES;
                // try_times is tested before it is decremented, and only after an unfinished wait,
                // so 12 passes the test 12 times. That allows up to 13 waits of 5 s, about 65 s.
                while (!ttsWrapper.waitUntilDone(timeout) && (try_times--) > 0) {
                    if (isClose()) {
                        ttsWrapper.stop();
                        break;
                    }
                }

                // Return
                if (isClose()) {
                    return fulledList;
                }

                // pull data
                while (true) {
                    // get audio data
                    int tmpLen;
                    // Locks on the handler so that concurrent play calls on it don't interleave
                    // reads into the shared buffer.
                    synchronized (this) {
                        tmpLen = (int) ttsWrapper.getAudioData(buffer, 0, BUFFER_SIZE);
                    }

                    // A read of zero or fewer bytes means the audio is drained.
                    if (tmpLen <= 0) {
                        break;
                    }

                    // copy it into its own byte array
                    byte[] data = new byte[tmpLen];
                    System.arraycopy(buffer, 0, data, 0, tmpLen);

                    fulledList.add(data);
                }
                // Only non-empty results are cached; a debug line is logged only when addData
                // reports success.
                if (fulledList.size() > 0) {
                    if (cache.addData(cacheKey, fulledList)) {
                        logDebug(LogMessages.TTS_CACHE_ADDED, cacheKey);
                    }
                }
            } finally {
                // Release ttsWrapper back to the pool
                getTtsWrapperPool().depositWrapper(this.ttsPersonality, this.language, server_path, ttsWrapper);
            }
        } else {
            // With no wrapper after every retry, the error is logged and the empty list is
            // returned.
            logError(LogMessages.TTS_CANNOT_FIND_TTS, this.ttsPersonality, this.language);
        }

        return fulledList;
    }

    private SipCallImpl getCall() {
        return call;
    }

    private boolean isClose() {
        return close.get();
    }

    private void setClose(boolean close) {
        this.close.set(close);
    }

    private SipTTSWrapperPool getTtsWrapperPool() {
        return ttsWrapperPool;
    }

}
