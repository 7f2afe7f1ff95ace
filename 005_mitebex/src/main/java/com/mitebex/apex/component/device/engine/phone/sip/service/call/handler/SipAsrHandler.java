/*
 * Routes one call's inbound audio into a speech-recognition wrapper and polls that wrapper for
 * recognized text. One of the openFor methods first calls open to choose a linear codec and create
 * or reuse the wrapper, then opens a recognition session and starts spell, dictation or
 * grammar-file mode. recognize turns on receiving and polls for events, while onReceiveData
 * converts each matching audio packet and passes it to the session. close stops and closes the
 * session. The two atomic flags, the session id and the reused buffers are shared by all these
 * methods.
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
     * Starting size of the conversion output buffer; onReceiveData replaces the buffer with a
     * larger one when a packet needs more room.
     */
    private static int DEFAULT_BUFFER_SIZE = 3200;
    /**
     * Upper limit, in milliseconds, on each sleep between polls in recognize.
     */
    private static int PULL_EVENT_SLEEP_TIME = 500;
    /**
     * Seconds that recognize keeps polling after waitTime has run out, waiting for the
     * end-of-stream event before it gives up.
     */
    private static int END_STREAM_TIMEOUT = 60;

    private SipCallImpl call;
    /**
     * Set by recognize and cleared by open, close and the recognize timeout; audio is passed to
     * the recognizer only while it is true.
     */
    private AtomicBoolean startReceiving = new AtomicBoolean(false);
    /**
     * Cleared by open and set once by close; it makes close run only once and makes recognize
     * return early.
     */
    private AtomicBoolean stopAsr = new AtomicBoolean(false);
    private byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    /**
     * The same input and output Buffer objects are reused for every packet, and only their data,
     * offset and length are reset each time.
     */
    private Buffer inputBuffer = new Buffer();
    private Buffer outputBuffer = new Buffer();
    private SipCodec codec;
    private SipSapiASRWrapper asrWrapper;
    /**
     * Id returned by the wrapper's open; every later wrapper call is made with it.
     */
    private long sessionId;

    public SipAsrHandler(SipCallImpl call) {
        this.call = call;
    }

    @Override
    @SuppressExceptionLogging
    public void onReceiveData(SipCall call, AudioData audioData) {
        // Packets from other calls are ignored, because the listener is matched only by call id.
        if(!call.getCallId().equalsIgnoreCase(getCall().getCallId())) return;
        if (isStartReceiving() && !isStopAsr()) {
            try {
                // GSM sessions reserve ten times the packet length plus 330 bytes, and other
                // sessions reserve five times the length once the buffer is under four times. For
                // example, a 400-byte GSM packet needs 4000 bytes, which is more than 3200, so a
                // 4330-byte buffer is allocated. A 1000-byte non-GSM packet needs 4000, so a
                // 5000-byte buffer is allocated.
                if (getCall().getValidSession().isGSM() && buffer.length < audioData.getLength() * 10) {
                    buffer = new byte[audioData.getLength() * 10 + 330];
                } else if (buffer.length < audioData.getLength() * 4) {
                    buffer = new byte[audioData.getLength() * 5];
                }
                inputBuffer.setData(audioData.getData());
                inputBuffer.setOffset(audioData.getOffset());
                inputBuffer.setLength(audioData.getLength());
                outputBuffer.setData(buffer);
                outputBuffer.setOffset(0);
                outputBuffer.setLength(buffer.length);

                // The wrapper receives whatever data, offset and length outputBuffer holds after
                // this step.
                if (getCodec() != null)
                    getCodec().convert(inputBuffer, outputBuffer);
                getAsrWrapper().recognize(getSessionId(), (byte[])outputBuffer.getData(), outputBuffer.getOffset(), outputBuffer.getLength());
            } catch (Exception e) {
                // Errors are logged and not thrown, so one bad packet does not stop audio delivery
                // for later packets.
                logError(LogMessages.ASR_EXCEPTION, e.getMessage());
            }

        }
    }

    /**
     * The three openFor methods differ only in the start call made after the session is opened.
     * open runs outside the lock, then the session id is set and recognition started inside the
     * lock. close holds the same lock, so it cannot run between those two steps.
     */
    public void openForSpell() throws TelviroMediaException {
        String voiceLanguage = getCall().getVoiceLanguage();
        SipCallSession session = getCall().getValidSession();
        String ASREngine = session.getAccount().getASREngineName();
        int ASRGrammar = session.getAccount().getASRGrammarId();
        open(session);
        synchronized (this) {
            setSessionId(getAsrWrapper().open(ASREngine, voiceLanguage, session.isGSM(), ASRGrammar));
            getAsrWrapper().startSpell(getSessionId());
            logDebug(LogMessages.ASR_OPEN);
        }
    }

    public void openForDictation() throws TelviroMediaException {
        String voiceLanguage = getCall().getVoiceLanguage();
        SipCallSession session = getCall().getValidSession();
        String ASREngine = session.getAccount().getASREngineName();
        int ASRGrammar = session.getAccount().getASRGrammarId();
        open(session);
        synchronized (this) {
            setSessionId(getAsrWrapper().open(ASREngine, voiceLanguage, session.isGSM(), ASRGrammar));
            getAsrWrapper().startDictation(getSessionId());
            logDebug(LogMessages.ASR_OPEN);
        }
    }

    public void openForCFG(File cfgFile) throws TelviroMediaException {
        String voiceLanguage = getCall().getVoiceLanguage();
        SipCallSession session = getCall().getValidSession();
        String ASREngine = session.getAccount().getASREngineName();
        int ASRGrammar = session.getAccount().getASRGrammarId();
        open(session);
        synchronized (this) {
            setSessionId(getAsrWrapper().open(ASREngine, voiceLanguage, session.isGSM(), ASRGrammar));
            getAsrWrapper().startCFG(getSessionId(), cfgFile.getAbsolutePath());
            logDebug(LogMessages.ASR_OPEN);
        }
    }

    /**
     * Safe to call more than once: only the first call after open stops and closes the session.
     * Failures are logged as warnings, not thrown.
     */
    @SuppressExceptionLogging
    public void close() {
        setStartReceiving(false);
        if (isStopAsr())
            return;
        setStopAsr(true);
        try {
            if (getAsrWrapper() != null) {
                synchronized (this) {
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
     * Polls until the end-of-stream event, close, or waitTime plus END_STREAM_TIMEOUT seconds, and
     * returns the last non-empty text from a recognition or hypothesis event, or "" if there was
     * none. The sleep is 100 times waitTime milliseconds, capped at 500. For example, waitTime 3
     * sleeps 300 ms; after 3 s it stops taking audio and calls stop once, and after 63 s it calls
     * stop again and returns.
     */
    public String recognize(int waitTime, String explanation) throws TelviroMediaException {

        getCall().getValidSession();
        setStartReceiving(true);
        String sr = "";
        String[] tmpText = new String[1];
        String[] tmpExplanation = new String[1];
        SipSapiASRWrapper ASR = getAsrWrapper();
        long sessionId = getSessionId();
        setStartReceiving(true);
        try {
            boolean timeout = false;
            long start = System.currentTimeMillis();
            do
            {
                if (isStopAsr())
                    return sr;
                // A return of 0 means no event was ready; any other value fills tmpText and
                // tmpExplanation.
                int eventType = ASR.getAsrResult(sessionId, tmpText, tmpExplanation);
                if (eventType != 0)
                {
                    if (eventType == 34)
                    {
                        logDebug(LogMessages.ASR_END_SR_STREAM, tmpExplanation[0]); //end sound stream
                        break;
                    }
                    String result = processEvent(eventType, tmpText[0], tmpExplanation[0]);
                    if (!StringUtility.isEmptyString(result))
                        sr = result;
                }
                int ptn = 100 * waitTime;
                Thread.sleep(ptn > PULL_EVENT_SLEEP_TIME ? PULL_EVENT_SLEEP_TIME : ptn);
                long now = System.currentTimeMillis();
                // The timeout flag makes this first stop happen only once. Polling then goes on so
                // that results already produced can still arrive.
                if (((now - start) > 1000*waitTime) && !timeout)
                {
                    setStartReceiving(false);
                    ASR.stop(sessionId);
                    timeout = true;
                }
                if ((now-start) > 1000 * (waitTime + END_STREAM_TIMEOUT))
                {
                    ASR.stop(sessionId);
                    break;
                }
            }
            while (true);
        } catch(Exception e) {
            logError(LogMessages.ASR_EXCEPTION, e.getMessage());
            // Any failure, including an interrupted sleep, is logged and rethrown wrapped in
            // TelviroMediaException.
            throw new TelviroMediaException(e);
        }
        return sr;
    }

    /**
     * Resets both flags so a handler that was closed can be opened again. The wrapper is created
     * only on the first open and reused after that.
     */
    public void open(SipCallSession session) throws TelviroMediaException {
        setStartReceiving(false);
        setStopAsr(false);
        setCodec(SipCodecFactory.getLinerCodec(session.getEncoding()));
        if (getAsrWrapper() == null)
             setAsrWrapper(new SipSapiASRWrapper());
        try {
            // If the codec cannot be opened, the error is only logged and open still returns
            // normally.
            getCodec().open();
        } catch (ResourceUnavailableException e) {
            logError(LogMessages.ASR_EXCEPTION, e.getMessage());
        }
    }

    /**
     * The text argument is returned only for events 39 and 38, whose log messages are hypothesis
     * and recognition. Every other event, including unknown codes, is only logged and gives "".
     */
    private String processEvent(int eventType, String explanation, String errInfo) {
        String sr = "";
        switch(eventType)
        {
            case 48:
                logDebug(LogMessages.ASR_START_SR_STREAM, errInfo); //start sound stream
                break;
            case 34:
                logDebug(LogMessages.ASR_END_SR_STREAM, errInfo); //end sound stream
                break;
            case 42:
                logDebug(LogMessages.ASR_STRING_CHANGE, errInfo);
                break;
            case 41:
                logDebug(LogMessages.ASR_NUM_CHANGE, errInfo);
                break;
            case 46:
                logDebug(LogMessages.ASR_STATE_CHANGE, errInfo);
                break;
            case 45:
                logDebug(LogMessages.ASR_REQUEST_UI, errInfo);
                break;
            case 49:
                logDebug(LogMessages.ASR_RECO_OTHER_CONTEXT, errInfo);
                break;
            case 44:
                logDebug(LogMessages.ASR_INTERFERENCE, errInfo);
                break;
            case 39:
                sr = explanation;
                logDebug(LogMessages.ASR_HYPOTHESIS, sr);
                break;
            case 43:
                logDebug(LogMessages.ASR_FALSE_RECOGNITION, errInfo);
                break;
            case 38:
                sr = explanation;
                logDebug(LogMessages.ASR_RECOGNITION, sr);
                break;
            case 35:
                logDebug(LogMessages.ASR_SOUND_START, errInfo);
                break;
            case 36:
                logDebug(LogMessages.ASR_SOUND_END, errInfo);
                break;
            case 37:
                logDebug(LogMessages.ASR_PHRASE_START, errInfo);
                break;
            default:
                logDebug(LogMessages.ASR_UNHANDLE_EVENT, eventType, errInfo);
                break;
        }
        return sr;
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

    private void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    private boolean isStopAsr() {
        return stopAsr.get();
    }

    private void setStopAsr(boolean stopAsr) {
        this.stopAsr.set(stopAsr);
    }
}
