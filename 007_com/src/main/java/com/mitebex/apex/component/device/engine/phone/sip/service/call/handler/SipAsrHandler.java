/*
 * Feeds a SIP call's inbound audio to a speech-recognition engine wrapper and collects the
 * recognized text. One of the openFor methods must run first: it prepares the codec and wrapper
 * through open(session), then opens an engine session and starts spell, dictation or file-grammar
 * mode. recognize() then enables audio intake and polls the engine for events until the
 * end-of-stream event, a close() or a time limit. Meanwhile onReceiveData converts each matching
 * audio packet and pushes it into the same session id. The two atomic flags are the handshake
 * between these threads, and close() is the one-shot teardown.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodec;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodecFactory;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.InboundDataListener;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

public class SipAsrHandler extends TelviRoObject implements InboundDataListener {
    
    /**
     * Starting size in bytes of the conversion buffer, which onReceiveData may replace with a
     * larger array.
     */
    private final static int DEFAULT_BUFFER_SIZE; 
    /**
     * Upper bound in milliseconds on the wait between two event polls in recognize().
     */
    private final static int PULL_EVENT_SLEEP_TIME;
    /**
     * Extra seconds recognize() waits after its own timeout for the stream to end, before it gives
     * up.
     */
    private final static int END_STREAM_TIMEOUT;

    static {
        DEFAULT_BUFFER_SIZE = 3200;
        PULL_EVENT_SLEEP_TIME = 500;
        END_STREAM_TIMEOUT = 60;
    }

    private SipCallImpl call;
    /**
     * Set only while recognize() wants audio; onReceiveData drops packets whenever it is false.
     */
    private AtomicBoolean startReceiving = new AtomicBoolean(false);
    /**
     * Once true, close() does nothing more and the recognize() loop exits; open(session) clears it
     * again.
     */
    private AtomicBoolean stopAsr = new AtomicBoolean(false);
    /**
     * Reused for every packet and only ever replaced by a larger array, so it serves as the
     * codec's output area.
     */
    private byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    private Buffer inputBuffer = new Buffer();
    private Buffer outputBuffer = new Buffer();
    private SipCodec codec;
    private SipSapiASRWrapper asrWrapper;
    private long sessionId;

    public SipAsrHandler(SipCallImpl call) {
        this.call = call;
    }

    public void openForSpell() throws TelviroMediaException {
        String voiceLanguage = getCall().getVoiceLanguage();
        SipCallSession session = getCall().getValidSession();
        String asrEngineName = session.getAccount().getASREngineName();
        int asrGrammarId = session.getAccount().getASRGrammarId();
        
        open(session);
        
        synchronized(this) {
            // Done under the same lock as close(), so the session id is never stopped or closed
            // halfway through being opened and started.
            setSessionId(getAsrWrapper().open(asrEngineName, voiceLanguage, session.isGSM(), asrGrammarId));
            getAsrWrapper().startSpell(getSessionId());
            logDebug(LogMessages.ASR_OPEN);
        }
    }

    public void openForDictation() throws TelviroMediaException {
        String voiceLanguage = getCall().getVoiceLanguage();
        SipCallSession session = getCall().getValidSession();
        String asrEngineName = session.getAccount().getASREngineName();
        int asrGrammarId = session.getAccount().getASRGrammarId();
        
        open(session);
        
        synchronized(this) {
            setSessionId(getAsrWrapper().open(asrEngineName, voiceLanguage, session.isGSM(), asrGrammarId));
            getAsrWrapper().startDictation(getSessionId());
            logDebug(LogMessages.ASR_OPEN);
        }
    }

    /**
     * The grammar file is passed to the engine by its absolute path.
     */
    public void openForCFG(File file) throws TelviroMediaException {
        String voiceLanguage = getCall().getVoiceLanguage();
        SipCallSession session = getCall().getValidSession();
        String asrEngineName = session.getAccount().getASREngineName();
        int asrGrammarId = session.getAccount().getASRGrammarId();

        open(session);
        
        synchronized(this) {
            setSessionId(getAsrWrapper().open(asrEngineName, voiceLanguage, session.isGSM(), asrGrammarId));
            getAsrWrapper().startCFG(getSessionId(), file.getAbsolutePath());
            logDebug(LogMessages.ASR_OPEN);
        }
    }

    /**
     * Safe to call more than once: the first call flips stopAsr and tears the session down, and
     * later calls return early. Failures are logged as warnings and never thrown.
     */
    @SuppressExceptionLogging
    public void close() {
        // Cleared before anything else so that onReceiveData stops pushing audio into a session
        // about to be stopped.
        setStartReceiving(false);
        
        if (isStopAsr()) {
            return;
        } else {
            setStopAsr(true);
        }

        try {
            // The wrapper is null if no open method has run, and then there is nothing to stop.
            if (getAsrWrapper() != null) {
                synchronized(this) {
                    getAsrWrapper().stop(getSessionId());
                    getAsrWrapper().close(getSessionId());
                }
                logDebug(LogMessages.ASR_CLOSE);
            }
        } catch (Exception e) {
            logWarn(LogMessages.ASR_CLOSE_FAILED, e.getMessage());
        }
    }

    /**
     * Returns the text of the last recognition or hypothesis event seen, or "" if none came. Any
     * failure, including an interrupted sleep, is logged and rethrown as TelviroMediaException.
     */
    public String recognize(int timeoutSec, String grammar) throws TelviroMediaException {
        // Called only for its effect; the returned session is unused.
        getCall().getValidSession(); 
        setStartReceiving(true);

        String rc = "";
        String[] pResult = new String[1];
        String[] pContextName = new String[1];

        // Wrapper and session id are read once, so the loop keeps polling the session that was
        // open when it started.
        SipSapiASRWrapper wrapper = getAsrWrapper();
        long sessionId = getSessionId();
        
        setStartReceiving(true);

        try {
            boolean once = true;
            long timeStart = System.currentTimeMillis();
            long timenow;

            while (!isStopAsr()) {
                int retCode = wrapper.getAsrResult(sessionId, pResult, pContextName);
                if (retCode != 0) {
                    // 34: end of the speech recognition stream
                    if (retCode == 34) {
                        logDebug(LogMessages.ASR_END_SR_STREAM, pContextName[0]);
                        return rc;
                    }

                    String event = processEvent(retCode, pResult[0], pContextName[0]);
                    if (!StringUtility.isEmptyString(event)) {
                        // A later non-empty event replaces an earlier one, so the last result
                        // wins.
                        rc = event;
                    }
                }
                // Waits a tenth of the timeout, capped at 500 ms: timeoutSec 3 gives 300 ms,
                // timeoutSec 10 gives 500 ms.
                Thread.sleep(timeoutSec*100>PULL_EVENT_SLEEP_TIME?PULL_EVENT_SLEEP_TIME:timeoutSec*100);
                timenow = System.currentTimeMillis();

                // stop feeding audio once the timeout has passed, then wait for the stream to end
                if (timenow - timeStart > timeoutSec*1000 && once) {
                    setStartReceiving(false);
                    wrapper.stop(sessionId); 
                    once = false;
                }
                // Hard limit of timeoutSec plus 60 seconds; with timeoutSec 10, audio stops after
                // 10 s and the loop quits after 70 s, returning rc.
                if (timenow - timeStart > (timeoutSec+END_STREAM_TIMEOUT)*1000) { 
                    wrapper.stop(sessionId);
                    break;
                }
            }

        } catch (Exception e) {
            logError(LogMessages.ASR_EXCEPTION, e.getMessage());
            throw new TelviroMediaException(e);
        }

        return rc;
    }

    
    @SuppressExceptionLogging
    @Override
    public void onReceiveData(SipCall call, AudioData audioData) {
        // Packets for other calls are skipped; call ids are compared ignoring case.
        if ((!call.getCallId().equalsIgnoreCase(getCall().getCallId()))) {
            return;
        }
        
        if (!isStartReceiving() || isStopAsr()) {
            return;
        }

        try {
            // Sizes the output array from the packet length. For a non-GSM session, or one that
            // already has ten times the length, it grows to five times the length only when it is
            // below four times. A GSM session with length 400 and the 3200-byte array gets a new
            // array of 400*10+330 = 4330 bytes. A non-GSM packet of 160 bytes keeps 3200, since
            // 3200 ≥ 640.
            if (!getCall().getValidSession().isGSM() || buffer.length >= audioData.getLength() * 10) { 
                if (buffer.length < audioData.getLength() * 4) {
                    buffer = new byte[audioData.getLength() * 5];
                }                    
            } else {
                buffer = new byte[audioData.getLength() * 10 + 330];
            }
            
            inputBuffer.setData(audioData.getData());
            inputBuffer.setOffset(audioData.getOffset());
            inputBuffer.setLength(audioData.getLength());

            // The output Buffer is reset to the whole array each time because the same Buffer
            // objects are reused for every packet.
            outputBuffer.setData(buffer);
            outputBuffer.setOffset(0);
            outputBuffer.setLength(buffer.length);

            if (getCodec() != null) {
                getCodec().convert(inputBuffer, outputBuffer);
            }

            // The engine receives whatever data, offset and length outputBuffer holds after the
            // conversion step.
            getAsrWrapper().recognize(getSessionId(), (byte[]) outputBuffer.getData(), outputBuffer.getOffset(), outputBuffer.getLength());
        } catch (Exception e) {
            logError(LogMessages.ASR_EXCEPTION, e.getMessage());
        }
    }

    /**
     * Resets both flags for a new session and picks a linear codec from the session's encoding. It
     * creates the wrapper only on first use and reuses it afterwards. A
     * ResourceUnavailableException from opening the codec is logged, not thrown, so the openFor
     * methods carry on.
     */
    public void open(SipCallSession session) throws TelviroMediaException {
        setStartReceiving(false);
        setStopAsr(false);
        setCodec(SipCodecFactory.getLinerCodec(session.getEncoding()));
        
        if (getAsrWrapper() == null) {
            setAsrWrapper(new SipSapiASRWrapper());
        }

        try {
            getCodec().open();
        } catch (ResourceUnavailableException e) {
            logError(LogMessages.ASR_EXCEPTION, e.getMessage());
        }
    }

    // Logs an engine event; returns the recognized text for recognition and hypothesis events, otherwise ""
    private String processEvent(int eventCode, String result, String contextName) {
        String recognizedText = "";

        switch (eventCode) {
        case 48:
            logDebug(LogMessages.ASR_START_SR_STREAM, contextName); break;
        case 34:
            logDebug(LogMessages.ASR_END_SR_STREAM, contextName); break;
        case 42:
            logDebug(LogMessages.ASR_STRING_CHANGE, contextName); break;
        case 41:
            logDebug(LogMessages.ASR_NUM_CHANGE, contextName); break;
        case 46:
            logDebug(LogMessages.ASR_STATE_CHANGE, contextName); break;
        case 45:
            logDebug(LogMessages.ASR_REQUEST_UI, contextName); break;
        case 49:
            logDebug(LogMessages.ASR_RECO_OTHER_CONTEXT, contextName); break;
        case 38:
            recognizedText = result; 
            logDebug(LogMessages.ASR_RECOGNITION, recognizedText); break;
        case 43:
            logDebug(LogMessages.ASR_FALSE_RECOGNITION, contextName); break;
        case 44:
            logDebug(LogMessages.ASR_INTERFERENCE, contextName); break;
        case 35:
            logDebug(LogMessages.ASR_SOUND_START, contextName); break;
        case 36:
            logDebug(LogMessages.ASR_SOUND_END, contextName); break;
        case 37:
            logDebug(LogMessages.ASR_PHRASE_START, contextName); break;
        case 39:
            recognizedText = result; 
            logDebug(LogMessages.ASR_HYPOTHESIS, recognizedText); break;
        default:
            logDebug(LogMessages.ASR_UNHANDLE_EVENT, eventCode, contextName);
            break;
        }

        return recognizedText;
    }

    private SipCallImpl getCall() {
        return call;
    }

    private boolean isStartReceiving() {
        return startReceiving.get();
    }

    private void setStartReceiving(boolean startReceiving) {
        this.startReceiving.set(startReceiving);
    }

    private SipCodec getCodec() {
        return codec;
    }

    private void setCodec(SipCodec codec) {
        this.codec = codec;
    }

    private SipSapiASRWrapper getAsrWrapper() {
        return asrWrapper;
    }

    private void setAsrWrapper(SipSapiASRWrapper asrWrapper) {
        this.asrWrapper = asrWrapper;
    }

    private long getSessionId() {
        return sessionId;
    }

    private void setSessionId(long session) {
        this.sessionId = session;
    }

    private boolean isStopAsr() {
        return stopAsr.get();
    }

    private void setStopAsr(boolean stopAsr) {
        this.stopAsr.set(stopAsr);
    }
}
