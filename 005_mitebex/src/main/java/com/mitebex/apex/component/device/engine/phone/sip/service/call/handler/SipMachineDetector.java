package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodec;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodecFactory;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipCallState;
import com.mitebex.apex.model.engines.providers.SipServiceProvider;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

/**
 * Handles control while waiting on call progress.
 * 
 */
public class SipMachineDetector extends TelviRoObject {

    /** Initial byte length of the codec output buffer. */
    private static final int CODEC_BUFFER_LENGTH = 1600;

    static enum State {
        IN_SILENCE, IN_SPEECH
    }

    private byte[] decodeBuffer = new byte[CODEC_BUFFER_LENGTH];

    /** Buffer list to handle conversion. */
    private final Buffer inputBuffer = new Buffer();

    /** Buffer list to handle conversion. */
    private final Buffer outputBuffer = new Buffer();

    /** Reusable AudioData to optimize performance. */
    private final AudioData codecData = new AudioData(SipConstants.LINER_16_FORMAT);

    private final SipCallImpl call;

    /** Service provider supplying the detection parameters. */
    private final SipServiceProvider provider;

    private SipAudioLogHandler audioLogger;

    private static final int DSP_HISTORY = 15;

    private static final int BUSY_PERCENT = 10;

    private static final int WAIT_DATA_TIMEOUT = 100;

    private static final int DETECT_WAIT_DATA_TIMEOUT = 1500;

    /**
     * Constructor.
     * @param call that creates handler.
     * @param provider service provider
     */
    public SipMachineDetector(final SipCallImpl call, final SipServiceProvider provider) {
        super();
        this.call = call;
        if (!call.isIncomingCall() && call.getAudioLogSettings().isEnable()) {
            String number = call.getDialingString();
            if (!StringUtility.isEmptyString(number)) {
                if (call.getAudioLogSettings().isNumberInLogList(number)) {
                    setAudioLogger(new SipAudioLogHandler(call.getAudioLogSettings(), number));
                } else {
                    logDebug(LogMessages.SIP_PHONE_NOTIN_LOGLIST, number);
                }
            }
        }

        if (provider == null) {
            this.provider = new SipServiceProvider();
            this.provider.setSilenceThreshold(call.getSession().getAccount().getSilenceThreshold());
        } else {
            this.provider = provider;
        }
    }

    /**
     * Listen for audio until call is hungup, total analysis time exceeded, silence exceeds the after-greeting silence after a greeting is detected, silence exceeds
     * the initial silence, a word is too long, too many words are detected, or a greeting has been found for an overly long period of time.
     * @return true if voice is detected
     * @throws TelviroMediaException if media event occurs
     */
    public boolean isMachineVoice() throws TelviroMediaException {
        boolean retVal = true;
        SipCallSession sess = getCall().getValidSession();

        final int silenceBefore = provider.getInitialSilence();
        final int wordBefore = provider.getGreeting();
        final int silenceAfter = provider.getAfterGreetingSilence();
        final int totalAnalysis = provider.getTotalAnalysisTime();
        final int minimumWordLength = provider.getMinimumWordLength();
        final int betweenWords = provider.getBetweenWordsSilence();
        final int maximumNumberOfWords = provider.getMaximumNumberOfWords();
        final int silenceThreshold = provider.getSilenceThreshold();
        final int maximumWordLength = provider.getMaximumWordLength();

        logInfo(LogMessages.LOG_VOICE_DETCTION_PARAM, Integer.valueOf(silenceBefore), Integer.valueOf(wordBefore), Integer.valueOf(silenceAfter), Integer.valueOf(totalAnalysis),
                Integer.valueOf(minimumWordLength), Integer.valueOf(betweenWords), Integer.valueOf(maximumNumberOfWords), Integer.valueOf(silenceThreshold), Integer.valueOf(maximumWordLength));

        /**
         * This variable is used to indicate whether no greeting word has been detected yet.
         */
        boolean before = true;
        /**
         * This variable is used to indicate whether the receiver has made at least one speech detection yet (significant non-silence detection).
         */
        boolean duringWord = false;
        /**
         * This variable indicates the total time of non-silent packets since detection started.
         */
        int silentDuration = 0;
        /**
         * This variable indicate the time that the silence has lasted within the most current message.
         */
        long totalsilence = 0;
        /**
         * This variable indicates total duration that the receiver has "listened" since detection started.
         */
        int totalListen = 0;
        /**
         * This variable indicates the number of words detected, a "word" being a non-silent segment lasting at least the minimum word length.
         */
        int wordsInMessage = 0;

        State previousState;
        /**
         * This variable indicates the current state, speech or silence.
         */
        State currentState = State.IN_SILENCE;
        /**
         * This variable indicates the duration of the current non-silent segment; it is reset by a silence between words.
         */
        int currentWordDuration = 0;

        String callId = getCall().getCallId();
        long startTimeSampling = System.currentTimeMillis();
        Dsp dsp = new Dsp();

        sess.getInboundDataHandler().cleanData();

        if (getAudioLogger() != null) {
            getAudioLogger().start();
        }
        try {
            while (true) {
                long startTime = System.currentTimeMillis();
                AudioData inboundData = waitForData(sess, startTime, DETECT_WAIT_DATA_TIMEOUT);
                long packetTime = 0;
                if (inboundData == null) {
                    if (getCall().getState() != SipCallState.PROCESSING) {
                        logWarn(LogMessages.CALL_HUNGUP_WHILE_DETECT, callId);
                        retVal = true;
                        break;
                    } else {
                        packetTime = System.currentTimeMillis() - startTime;

                        dsp.totalnoise = 0;
                        dsp.totalsilence += packetTime;
                    }
                } else {
                    if (getAudioLogger() != null) {
                        getAudioLogger().log(inboundData);
                    }
                    packetTime = inboundData.getDuration();
                    detectSilencePacket(dsp, inboundData, callId);
                }

                totalListen += packetTime;
                if ((totalListen > totalAnalysis) || ((System.currentTimeMillis() - startTimeSampling) > totalAnalysis)) {
                    logWarn(LogMessages.DETECT_RESULT, new Object[] { callId, "",
                            "" + String.valueOf(totalListen) });
                    retVal = true;
                    break;
                }

                if (dsp.totalsilence > 0) {
                    totalsilence = dsp.totalsilence;
                    if (totalsilence >= betweenWords) {
                        if (currentState != State.IN_SILENCE) {
                            logDebug(LogMessages.CALL_VOICE_DETECT_STATE, callId, currentState, State.IN_SILENCE);
                        }

                        if (currentWordDuration < minimumWordLength && currentWordDuration > 0) {
                            logDebug(LogMessages.CALL_VOICE_SHORT_WORD, callId, Integer.valueOf(currentWordDuration));
                        }

                        currentState = State.IN_SILENCE;
                        currentWordDuration = 0;
                    }
                    if (before && totalsilence >= silenceBefore) {
                        logInfo(LogMessages.DETECT_RESULT, new Object[] { callId, "",
                                "" + String.valueOf(totalsilence) + "" + silenceBefore });
                        retVal = true;
                        break;
                    }
                    if (totalsilence >= silenceAfter && duringWord) {
                        logInfo(LogMessages.DETECT_RESULT, new Object[] { callId, "",
                                "" + String.valueOf(totalsilence) + "" + silenceAfter });
                        retVal = false;
                        break;
                    }
                } else {
                    currentWordDuration += packetTime;
                    silentDuration += packetTime;
                    if (currentWordDuration >= minimumWordLength && currentState == State.IN_SILENCE) {
                        wordsInMessage++;
                        logDebug(LogMessages.CALL_VOICE_DETECT_WORD, callId, Integer.valueOf(wordsInMessage));
                        previousState = currentState;
                        currentState = State.IN_SPEECH;
                        logDebug(LogMessages.CALL_VOICE_DETECT_STATE, callId, previousState, currentState);
                    }
                    if (currentWordDuration >= maximumWordLength) {
                        logInfo(LogMessages.DETECT_RESULT, new Object[] { callId, "", "" + currentWordDuration });
                        retVal = true;
                        break;
                    }
                    if (wordsInMessage >= maximumNumberOfWords) {
                        logInfo(LogMessages.DETECT_RESULT, new Object[] { callId, "",
                                "" + String.valueOf(wordsInMessage) + "" + maximumNumberOfWords });
                        retVal = true;
                        break;
                    }
                    if (duringWord && silentDuration >= wordBefore) {
                        logInfo(LogMessages.DETECT_RESULT, new Object[] { callId, "",
                                "" + silentDuration + "" + wordBefore });
                        retVal = true;
                        break;
                    }
                    if (silentDuration >= minimumWordLength) {
                        if (totalsilence > 0) {
                            logDebug(LogMessages.CALL_VOICE_DETECT_TALK, callId, Long.valueOf(totalsilence));
                        }
                        totalsilence = 0;
                    }
                    if (currentWordDuration >= minimumWordLength && !duringWord) {
                        if (totalsilence > 0) {
                            logDebug(LogMessages.CALL_VOICE_DETECT_BEFORE_GREETING, Long.valueOf(totalsilence), Integer.valueOf(silentDuration));
                        }
                        before = false;
                        duringWord = true;
                    }
                }
            }
            if (getAudioLogger() != null) {
                getAudioLogger().stop();
            }
            return retVal;
        } catch (Exception e) {
            logError(LogMessages.CALL_VOICE_DETECT_EXCEPTION, getCall().getCallId(), e.getMessage());
            retVal = true;
        }
        return retVal;
    }

    /**
     * Method to detect is packet has voice.
     * @param inboundData audio data
     * @param callId for logging
     * @return true if is silent
     */
    public boolean isSilence(final AudioData inboundData, final String callId) {
        boolean silence = false;
        try {
            int amplitude = getAverageAmplitude(inboundData);
            logDebug(LogMessages.CALL_VOICE_DETECT_APP, callId, amplitude, inboundData.getLength());
            if (amplitude < provider.getSilenceThreshold()) {
                silence = true;
            }
        } catch (Exception e) {
            logError(LogMessages.CALL_VOICE_DETECT_EXCEPTION, getCall().getCallId(), e.getMessage());
        }
        return silence;
    }

    /**
     * Waits for packets to determine if silence.
     * @param silenceInMillis is the silence duration to wait for
     * @param timeout is the maximum time to wait for call progress
     * @return true if wait for silence is complete
     * @throws TelviroMediaException on failure
     */
    public boolean waitForSilence(final int silenceInMillis, final int timeout) throws TelviroMediaException {
        SipCallSession sess = getCall().getValidSession();
        String callId = getCall().getCallId();

        /** The accumulated silence in milliseconds since the last non-silent packet. */
        int currentSilenceTime = 0;
        /** The time in milliseconds since the most recent packet. */
        int packetDuration = 0;

        long startTime = System.currentTimeMillis();
        long packetTime = startTime;

        boolean finalVerdict = false;

        while (!finalVerdict) {
            if ((System.currentTimeMillis() - startTime) >= timeout) {
                break;
            }

            AudioData inboundData = waitForData(sess, packetTime, silenceInMillis - currentSilenceTime);

            if (inboundData == null) {
                if (getCall().getState() != SipCallState.PROCESSING) {
                    logWarn(LogMessages.CALL_HUNGUP_WAIT_SILENCE, callId);
                    finalVerdict = false;
                    break;
                } else {
                    packetDuration = (int) (System.currentTimeMillis() - packetTime);
                    if ((packetDuration + currentSilenceTime) >= silenceInMillis) {
                        finalVerdict = true;
                        break;
                    } else {
                        finalVerdict = false;
                        break;
                    }
                }
            } else {
                packetTime = System.currentTimeMillis();
                if (isSilence(inboundData, callId)) {
                    currentSilenceTime += inboundData.getDuration();
                    if (currentSilenceTime >= silenceInMillis) {
                        finalVerdict = true;
                        break;
                    }
                } else {
                    currentSilenceTime = 0;
                }
            }
        }
        return finalVerdict;
    }

    /**
     * Method to wait for inbound packet until timeout.
     * @param session to wait for RTP packet.
     * @param startTime of method
     * @param maxWaitIdle is timeout for receiving packet.
     * @return received AudioData, or null when no packet was received.
     */
    private AudioData waitForData(final SipCallSession session, final long startTime, final int maxWaitIdle) {
        SipInboundDataHandler inboundQueue = session.getInboundDataHandler();
        AudioData inboundData = null;

        // poll until data arrives, the call stops processing or the idle time runs out
        while (getCall().getState() == SipCallState.PROCESSING && inboundQueue.peekData() == null
                && (System.currentTimeMillis() - startTime) < maxWaitIdle) {
            try {
                Thread.sleep(WAIT_DATA_TIMEOUT);
            } catch (InterruptedException e) {
                logWarn(LogMessages.INTERRUPTED_EXCEPTION, e.getMessage());
            }
        }
        inboundData = inboundQueue.getData();

        return inboundData;
    }

    /**
     * Adds the packet to the silence or noise history of the given DSP state.
     */
    private void detectSilencePacket(final Dsp dsp, final AudioData inboundData, final String callId) {
        if (inboundData.getLength() <= 0) {
            return;
        }
        if (isSilence(inboundData, callId)) {
            dsp.totalsilence += inboundData.getDuration();
            if (dsp.totalnoise > 0) {
                System.arraycopy(dsp.historicnoise, (DSP_HISTORY - dsp.busycount), dsp.historicnoise, (DSP_HISTORY - dsp.busycount) + 1, dsp.busycount);
                dsp.historicnoise[DSP_HISTORY - 1] = dsp.totalnoise;
            }
            dsp.totalnoise = 0;
            return;
        }

        dsp.totalnoise += inboundData.getDuration();
        if (dsp.totalsilence > 0) {
            int duration = dsp.historicsilence[DSP_HISTORY - 1];
            int durationn1 = dsp.historicsilence[DSP_HISTORY - 2];
            System.arraycopy(dsp.historicsilence, (DSP_HISTORY - dsp.busycount), dsp.historicsilence, (DSP_HISTORY - dsp.busycount) + 1, dsp.busycount);
            dsp.historicsilence[DSP_HISTORY - 1] = dsp.totalsilence;

            if (duration < durationn1) {
                if ((duration + (duration * BUSY_PERCENT) / 100) >= durationn1) {
                    dsp.busymaybe = true;
                } else {
                    dsp.busymaybe = false;
                }
                dsp.totalsilence = 0;
                return;
            }
            if ((duration - (duration * BUSY_PERCENT) / 100) <= durationn1) {
                dsp.busymaybe = true;
            } else {
                dsp.busymaybe = false;
            }
        }
        dsp.totalsilence = 0;
    }

    /**
     * Converts inbound byte data into linear 16 byte data.
     * @param inboundData to be converted
     * @return AudioData with linear byte structure or a copy of inboundData if no codec is found.
     * @throws IOException if error reading data.
     * @throws TelviroMediaException if error decoding the data.
     */
    private AudioData convertToLiner(final AudioData inboundData) throws IOException, TelviroMediaException {
        SipCodec linerCodec = SipCodecFactory.getLinerCodec(getCall().getValidSession().getEncoding());
        if (linerCodec != null) {
            inputBuffer.setData(inboundData.getData());
            inputBuffer.setOffset(inboundData.getOffset());
            inputBuffer.setLength(inboundData.getLength());
            if (inboundData.getLength() > decodeBuffer.length) {
                decodeBuffer = new byte[inboundData.getLength()];
            }
            outputBuffer.setData(decodeBuffer);
            outputBuffer.setOffset(0);
            outputBuffer.setLength(0);
            try {
                linerCodec.open();
            } catch (ResourceUnavailableException e) {
                logWarn(LogMessages.CODEC_RES_UNAVAI, e.getMessage());
            }
            linerCodec.convert(inputBuffer, outputBuffer);
            linerCodec.close();

            codecData.setData((byte[]) (outputBuffer.getData()));
            codecData.setOffset(outputBuffer.getOffset());
            codecData.setLength(outputBuffer.getLength());
        } else {
            // just copy the data
            codecData.setData(inboundData.getData());
            codecData.setOffset(inboundData.getOffset());
            codecData.setLength(inboundData.getLength());
        }
        return codecData;
    }

    /**
     * Determines average amplitude.
     * @param audioData to analyze
     * @return int amplitude
     * @throws IOException is packet cannot be analyzed.
     * @throws TelviroMediaException if error decoding the data.
     */
    private int getAverageAmplitude(final AudioData audioData) throws IOException, TelviroMediaException {
        int measure = 0;
        AudioData inboundData = convertToLiner(audioData);
        byte[] buf = inboundData.getData();
        int offset = inboundData.getOffset();
        int len = inboundData.getLength();

        for (int i = 0; i < len; i++) {
            int s = Math.abs(buf[offset + i]);
            int val = Math.abs(s - 128);
            measure += val;
        }
        measure = measure * 256 / len; // get average amplitude
        return measure;
    }

    /**
     * @return the call
     */
    private SipCallImpl getCall() {
        return call;
    }

    /**
     * @return the audioLogger
     */
    private SipAudioLogHandler getAudioLogger() {
        return audioLogger;
    }

    /**
     * @param audioLogger the audioLogger to set
     */
    private void setAudioLogger(final SipAudioLogHandler audioLogger) {
        this.audioLogger = audioLogger;
    }

    /**
     * Silence and noise history used for busy detection.
     */
    private class Dsp {

        int totalsilence;

        int totalnoise;

        int[] historicsilence;

        int[] historicnoise;

        int busycount;

        boolean busymaybe;

        /**
         * Constructor
         */
        private Dsp() {
            super();
            this.historicsilence = new int[15 + 1];
            this.historicnoise = new int[15 + 1];
            this.busycount = 15;
        }

    }
}
