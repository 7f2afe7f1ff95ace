/*
 * Controls one SIP call: its participants, its state and the media sent and received through its
 * session. Participant state events arrive through participantStateChanged. That method moves the
 * call from CREATED to PROCESSING and then to ENDED, and when the call ends it releases the call's
 * entry in the active calls repository and its audio port. DTMF strings, TTS text and audio files
 * are wrapped in OutboundData and go through doWork. doWork either runs them at once via
 * processWork or queues them for a single background worker thread that drains the queue in order.
 * Raw audio, DTMF input, recording, speech recognition and silence detection use the session's
 * handlers directly, and getValidSession rejects any of them made before a session is set.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.SipAudioLogSettings;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayFileCache;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayTtsCache;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodecFactory;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipMachineDetector;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipTTSWrapperPool;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipCallState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipStateChangeNotifier;
import com.mitebex.apex.model.engines.providers.SipServiceProvider;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;
import javax.sip.Dialog;

public class SipCallImpl extends TelviRoObject implements SipCall {
    // obfuscator flag tested and flipped by SipCallHandler; left false
    public static boolean SEMBLY;
    /**
     * Tags what an OutboundData payload holds, so processWork knows which cast to apply and which
     * session handler to call.
     */
    private enum OutboundDataType {
        DTMF, TTS, FILE
    };

    private SipServiceProvider provider;

    private String callId;

    /**
     * Keyed by participant id. It is a concurrent map, so the unlocked readers below can iterate
     * it while participants are added or removed.
     */
    private Map<String, SipParticipant> participantsMap = new ConcurrentHashMap<String, SipParticipant>();

    /**
     * Written only by setState and read through getState under stateChangeLock. It starts at
     * CREATED, becomes PROCESSING on the first CONNECTED event and becomes ENDED when the last
     * participant is removed.
     */
    private SipCallState state = SipCallState.CREATED;

    private SipCallSession session;

    private SipStateChangeNotifier notifier;

    private boolean isIncomingCall;

    private ReentrantLock stateChangeLock = new ReentrantLock();

    private String ttsPersonality;

    private String voiceLanguage;

    /**
     * A plain LinkedList that is not thread-safe, so every access, from callers and from the
     * worker, takes outboundDataLock. The head item stays in the queue while it is being
     * processed.
     */
    private Queue<OutboundData> asyncOutboundData = new LinkedList<OutboundData>();

    private ReentrantLock outboundDataLock = new ReentrantLock();

    /**
     * The most recently started background worker. doWork replaces it whenever it decides a new
     * worker must be started.
     */
    private Thread asynWorker;

    private SipPlayFileCache sipFilePlayCache;

    private SipPlayTtsCache sipTtsPlayCache;

    private SipTTSWrapperPool sipTtsWrapperPool;

    private SipAudioLogSettings audioLogSettings;

    private String dialingString;

    /*
     * Masked string table
     */
    private static final String[] STRINGS = new String[] { unmask(unmask("")), unmask(unmask("")),
        unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")) };

    /**
     * Longest wait, in milliseconds, that a synchronous request gives a running worker to finish:
     * 60 * 1000 = 60000 ms, or one minute.
     */
    private static int WAIT_WORK_FINISH_TIMEOUT = 60 * 1000;

    /**
     * Shared by all calls, so each worker thread gets a distinct numeric suffix (0, 1, 2 and so
     * on) after WORKER_ID_PREFIX.
     */
    private static AtomicLong WORKER_ID = new AtomicLong(0);

    private static String WORKER_ID_PREFIX = unmask(unmask(""));

    public SipCallImpl(SipStateChangeNotifier notifier) {
        callId = UUID.randomUUID().toString();
        this.notifier = notifier;
    }

    @Override
    public String getCallId() {
        return callId;
    }

    /**
     * Ignores a participant whose id is already present, so adding the same participant twice
     * leaves the first entry in place.
     */
    public void addParticipant(SipParticipantImpl participant) {
        if (this.getParticipantsMap().containsKey(participant.getId())) {
            return;
        }
        this.getParticipantsMap().put(participant.getId(), participant);
    }

    @Override
    public SipCallState getState() {
        this.getStateChangeLock().lock();
        try {
            return state;
        } finally {
            this.getStateChangeLock().unlock();
        }
    }

    @Override
    public Collection<SipParticipant> getParticipants() {
        // Returns the map's live values view, which reflects later additions and removals. Use
        // getSnapShootParticipants for a copy that stays fixed while it is iterated.
        return this.getParticipantsMap().values();
    }

    @Override
    public SipParticipant findParticipant(String id) {
        return this.getParticipantsMap().get(id);
    }

    public Collection<SipParticipant> getSnapShootParticipants() {
        return new ArrayList<SipParticipant>(this.getParticipantsMap().values());
    }

    @Override
    public int getCallParticipantsCount() {
        return this.getParticipantsMap().size();
    }

    /**
     * Runs under stateChangeLock so that removal, the ENDED check and the resource release happen
     * as one step. For example, with two participants, the first DISCONNECTED leaves one entry and
     * the state unchanged. The second empties the map, so removeParticipant sets ENDED, the call
     * is dropped from the active calls repository and, if there is a session, its audio port is
     * freed.
     */
    void participantStateChanged(SipParticipantImpl participant, SipParticipantState pState,
        SipSessionContext context) {
        this.getStateChangeLock().lock();
        try {
            if (pState == SipParticipantState.DISCONNECTED || pState == SipParticipantState.FAILED) {
                this.removeParticipant(participant);
                if (this.state == SipCallState.ENDED) {
                    context.getActiveCallsRepository().removeCall(this);
                    // Without a session there is no audio port to free, so the method returns
                    // here. The finally block still releases the lock.
                    if (this.getSession() == null) {
                        return;
                    }
                    context.getProtsManager().removePort(this.getSession().getAudioPort());
                }
            }
            // Only the first connection moves the call out of CREATED. Later CONNECTED events, or
            // one arriving after ENDED, leave the state as it is.
            if (pState == SipParticipantState.CONNECTED) {
                if (this.state == SipCallState.CREATED) {
                    this.setState(SipCallState.PROCESSING);
                }
            }
        } finally {
            this.getStateChangeLock().unlock();
        }
    }

    public boolean contains(Dialog dialog) {
        if (findParticipant(dialog) != null) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan that compares dialogs by reference, so only the exact Dialog instance held by a
     * participant matches.
     */
    public SipParticipantImpl findParticipant(Dialog dialog) {
        for (SipParticipant p : this.getParticipantsMap().values()) {
            SipParticipantImpl pi = (SipParticipantImpl) p;
            if (pi.getDialog() == dialog) {
                return pi;
            }
        }
        return null;
    }

    /**
     * Send DTMF signals.
     *
     * @param dtmfString
     *            DTMF string
     * @param asynchronize
     *            - send DTMF's in separate thread and return immediately
     */
    @Override
    public void playDtmf(String dtmfString, boolean asynchronize) throws TelviroMediaException {
        // The payload is a String here, so processWork casts it back to String for the DTMF
        // branch.
        OutboundData data = new OutboundData();
        data.type = OutboundDataType.DTMF;
        data.data = dtmfString;
        try {
            this.doWork(data, asynchronize);
        } catch (FileNotFoundException e) {
            // handled by the exception logging aspect
        } catch (IOException e) {
            // handled by the exception logging aspect
        }
    }

    /**
     * Play the text using tts engine
     *
     * @param text
     * @param asynchronally
     *            - send text in separate thread and return immediately
     * @return boolean - always true
     */
    @Override
    public boolean play(String text, boolean asynchronally) throws TelviroMediaException {
        // The return value does not depend on the outcome: I/O exceptions from doWork are caught
        // below, and the method still returns true.
        OutboundData data = new OutboundData();
        data.type = OutboundDataType.TTS;
        data.data = text;
        try {
            this.doWork(data, asynchronally);
        } catch (FileNotFoundException e) {
            // handled by the exception logging aspect
        } catch (IOException e) {
            // handled by the exception logging aspect
        }
        return true;
    }

    /**
     * Play the audio file
     *
     * @param file
     * @param asynchronally
     *            - send data in separate thread and return immediately
     * @throws IOException
     * @throws FileNotFoundException
     */
    @Override
    public void play(File file, boolean asynchronally) throws TelviroMediaException, IOException,
        FileNotFoundException {
        OutboundData data = new OutboundData();
        data.type = OutboundDataType.FILE;
        data.data = file;
        this.doWork(data, asynchronally);
    }

    @Override
    public void play(byte[] data) throws TelviroMediaException, IOException {
        // The format comes from the session's negotiated encoding. An encoding the codec factory
        // does not know causes a TelviroMediaException instead of sending audio in the wrong
        // format.
        String encoding = this.getValidSession().getEncoding();
        AudioFormat format = SipCodecFactory.getFormat(encoding);
        if (format == null) {
            throw new TelviroMediaException(logString(LogMessages.UNKNOWN_ENCODING, encoding));
        }
        this.play(data, format);
    }

    @Override
    public void play(byte[] data, AudioFormat format) throws TelviroMediaException, IOException {
        // Sends the whole array from offset 0.
        this.play(data, 0, data.length, format);
    }

    @Override
    public void play(byte[] data, int start, int length, AudioFormat format) throws TelviroMediaException,
        IOException {
        this.doPlay(data, start, length, format);
    }

    /**
     * Returns true if the line voice is Human.
     */
    @Override
    public boolean isHumanVoice() throws TelviroMediaException {
        // The detector is built before the silence is sent, and the silence is sent before the
        // detector is asked for its verdict.
        SipMachineDetector detector = new SipMachineDetector(this, this.getProvider());
        this.playSilence();
        boolean humanDetect = !detector.isMachineVoice();
        if (humanDetect) {
            logInfo(LogMessages.SIP_HUMAN_DETECT);
        } else {
            logInfo(LogMessages.SIP_MACHINE_DETECT);
        }
        return humanDetect;
    }

    @Override
    public void playSilence() {
        // Any exception, including one caused by a missing session, is logged as an error and is
        // not thrown to the caller.
        try {
            String encoding = this.getSession().getEncoding();
            // Sends the silence constant four times. The encoding is compared against three table
            // entries, each of which selects its own constant. If the encoding matches none of
            // them, nothing is sent.
            for (int i = 0; i < 4; i++) {
                if (encoding.equalsIgnoreCase(STRINGS[2])) {
                    this.play(SipConstants.MU_SILENCE);
                } else if (encoding.equalsIgnoreCase(STRINGS[1])) {
                    this.play(SipConstants.A_SILENCE);
                } else if (encoding.equalsIgnoreCase(STRINGS[0])) {
                    this.play(SipConstants.GSM_SILENCE);
                }
            }
        } catch (Exception e) {
            logError(LogMessages.RTP_FAILED_SEND_FIRST_PACKET, e.getMessage());
        }
    }

    public void triggerReceiveDtmfData(int number) throws TelviroMediaException {
        this.getStateChangeLock().lock();
        try {
            // getState takes the same reentrant lock again. DTMF digits are passed to the handler
            // only while the call is PROCESSING and are silently dropped in any other state.
            if (this.getState() != SipCallState.PROCESSING) {
                return;
            }
        } finally {
            this.getStateChangeLock().unlock();
        }
        this.getValidSession().getDtmfHandler().newDtmfData(number);
    }

    @Override
    public void clearDtmf() throws TelviroMediaException {
        this.getValidSession().getDtmfHandler().clearDtmf();
    }

    @Override
    public void clearDtmf(int millisecons) throws TelviroMediaException {
        this.getValidSession().getDtmfHandler().clearDtmf(millisecons);
    }

    @Override
    public String getDtmf() throws TelviroMediaException {
        return this.getValidSession().getDtmfHandler().getDtmf();
    }

    @Override
    public void startRecording(String fileName, int duration, boolean cutOnSilence) throws IOException,
        FileNotFoundException, TelviroMediaException, ResourceUnavailableException {
        this.getValidSession().getRecordingHandler().statRecording(fileName, duration, cutOnSilence);
    }

    @Override
    public String recognize(String grammarFormat, String lmFile, String file, File cfgFile)
        throws TelviroMediaException, FileNotFoundException, IOException {
        String result = "";

        // The prompt file is played synchronously first, so recognition starts only after the file
        // has been sent.
        this.play(new File(file), false);
        SipCallSession session = this.getValidSession();
        try {
            // Chooses the recognizer mode from grammarFormat and two table entries. The CFG mode
            // needs a cfgFile that is not null; otherwise dictation is the fallback.
            if (grammarFormat.equalsIgnoreCase(STRINGS[5])) {
                session.getAsrHandler().openForSpell();
            } else if (grammarFormat.equalsIgnoreCase(STRINGS[4]) && cfgFile != null) {
                session.getAsrHandler().openForCFG(cfgFile);
            } else {
                session.getAsrHandler().openForDictation();
            }

            result = session.getAsrHandler().recognize(session.getAccount().getASRRecognizeTimeout(), grammarFormat);
        } finally {
            // The ASR handler is closed even when recognize throws, and the exception then
            // propagates past the logging below.
            session.getAsrHandler().close();
        }
        logDebug(LogMessages.ASR_RESULT, result);
        return result;
    }

    @Override
    public void forceToStopSendingData() {
        // With no session there is nothing to stop. A failure inside stopSending is logged as a
        // warning and not thrown.
        SipCallSession session = this.getSession();
        if (session == null) {
            return;
        }

        try {
            session.getOutboundDataHandler().stopSending();
        } catch (Exception e) {
            logWarn(LogMessages.RTP_STOP_SENDING_FAILED, e.getMessage());
        }
    }

    @Override
    public boolean waitForSilence(int timeoutInSecods, int maxTimeoutInSeconds) throws TelviroMediaException {
        // Each call builds a fresh detector, so no detection state carries over between calls.
        return new SipMachineDetector(this, this.getProvider())
            .waitForSilence(timeoutInSecods, maxTimeoutInSeconds);
    }

    private void doPlay(byte[] data, int start, int length, AudioFormat format) throws TelviroMediaException,
        IOException {
        this.getValidSession().getOutboundDataHandler().sendData(data, start, length, format);
    }

    /**
     * In asynchronous mode the request is queued and the method returns at once. Otherwise it
     * waits for any running worker before processing inline, so synchronous output is not
     * interleaved with queued output.
     */
    private void doWork(OutboundData data, boolean asynchronously) throws TelviroMediaException,
        FileNotFoundException, IOException {
        Thread worker = this.getAsynWorker();
        /*
         * Queue data for the async worker
         */
        if (asynchronously) {
            boolean toStartWorker = false;
            // No live worker means nothing will drain the queue, so the item is queued and a new
            // worker is always started.
            if (worker == null || !worker.isAlive()) {
                this.getOutboundDataLock().lock();
                try {
                    this.asyncOutboundData.add(data);
                } finally {
                    this.getOutboundDataLock().unlock();
                }
                toStartWorker = true;
            } else {
                this.getOutboundDataLock().lock();
                try {
                    // The worker removes an item only after processing it, so a non-empty queue
                    // means a live worker is still busy and will pick up the new item. An empty
                    // queue means the worker has taken its last item and is exiting, so another
                    // worker must be started.
                    toStartWorker = (this.asyncOutboundData.isEmpty());
                    this.asyncOutboundData.add(data);
                } finally {
                    this.getOutboundDataLock().unlock();
                }
            }
            if (!toStartWorker) {
                return;
            }

            // The thread name is WORKER_ID_PREFIX followed by the next counter value, for example
            // a suffix of 3 for the fourth worker started in the process.
            this.setAsynWorker(new Thread(new AsynchronizeWorker(), WORKER_ID_PREFIX
                + WORKER_ID.getAndAdd(1)));
            this.getAsynWorker().start();
            return;
        }

        // The worker gets up to 60000 ms to finish. If it is still alive after that, a warning is
        // logged. The interrupt is sent either way before this request runs inline.
        if (worker != null && worker.isAlive()) {
            try {
                worker.join(WAIT_WORK_FINISH_TIMEOUT);
                if (worker.isAlive()) {
                    logWarn(LogMessages.WAIT_WORK_TIMEOUT);
                }
                worker.interrupt();
            } catch (InterruptedException e) {
                logError(LogMessages.INTERRUPTED_EXCEPTION, e.getMessage());
            }
        }

        this.processWork(data);
    }

    /**
     * Dispatches on the payload type, and every branch goes through getValidSession. Any exception
     * propagates to the caller, or to the worker, which then clears its queue.
     */
    private void processWork(OutboundData data) throws TelviroMediaException, FileNotFoundException,
        IOException {
        if (data.type == OutboundDataType.DTMF) {
            String dtmfString = (String) data.data;
            this.getValidSession().getOutboundDataHandler().sendDtmf(dtmfString);
        }
        if (data.type == OutboundDataType.FILE) {
            File file = (File) data.data;
            this.getValidSession().getOutboundDataHandler().sendFile(file, this.getSipFilePlayCache());
        }
        if (data.type == OutboundDataType.TTS) {
            String textToSpeech = (String) data.data;
            SipCallSession session = this.getValidSession();
            String ttsPersonality = this.getTtsPersonality();
            /*
             * Process default tts personality
             */
            if (StringUtility.isEmptyString(ttsPersonality)) {
                ttsPersonality = session.getAccount().getTTSPersonality();
                logDebug(LogMessages.TTS_GET_PERSONALITY, ttsPersonality);
            } else {
                logDebug(LogMessages.TTS_GET_PERSONALITY_FROM_CALL, ttsPersonality);
            }
            String voiceLanguage = this.getVoiceLanguage();
            // The cache key combines personality, language and text, so the same text spoken with
            // another voice or language is looked up separately.
            String cacheKey = this.getSipTtsPlayCache().createKey(ttsPersonality, voiceLanguage, textToSpeech);
            /*
             * Try to get data from cache
             */
            List<byte[]> textData = this.getSipTtsPlayCache().getData(cacheKey);
            // On a cache miss the TTS handler is opened against the account's TTS host and port.
            // It is handed the cache and key along with the text, and it returns the audio chunks.
            if (textData == null) {
                String ttsHost = session.getAccount().getTTSServer();
                int ttsPort = new Integer(session.getAccount().getTTSPort());
                session.getTtsHandler().open(ttsHost, ttsPort, ttsPersonality, voiceLanguage);
                textData = session.getTtsHandler().play(this.getSipTtsPlayCache(), cacheKey, textToSpeech);
            }
            /*
             * Stream data to output channel
             */
            for (byte[] data8 : textData) {
                // Every chunk is sent with the format of one fixed table entry, not with the
                // session's encoding.
                this.play(data8, 0, data8.length, SipCodecFactory.getFormat(STRINGS[3]));
            }
        }
    }

    /**
     * Called only from participantStateChanged, so it runs under stateChangeLock.
     */
    @SuppressExceptionLogging
    private void removeParticipant(SipParticipantImpl participant) {
        // Returns early for a participant that is not present, so a repeated DISCONNECTED or
        // FAILED event for the same participant has no further effect.
        if (!this.getParticipantsMap().containsKey(participant.getId())) {
            return;
        }

        this.getParticipantsMap().remove(participant.getId());
        // Clears the participant's link back to this call before the call itself may be ended.
        participant.setCall(null);
        /*
         * Last participant dismissed - release conference
         */
        if (this.getParticipantsMap().size() == 0) {
            try {
                if (this.getSession() != null) {
                    this.getSession().close();
                }
            } catch (Exception e) {
                logWarn(LogMessages.RTP_EXCEPTION, e.getMessage());
            } finally {
                // Inside the finally block the call becomes ENDED even if closing the session
                // failed, which lets participantStateChanged then release the call's resources.
                this.setState(SipCallState.ENDED);
            }
        }
    }

    void setSession(SipCallSession session) {
        this.session = session;
    }

    public SipCallSession getSession() {
        return this.session;
    }

    /**
     * Used by every media operation that needs a session. A missing session becomes a
     * TelviroMediaException with a logged message instead of a NullPointerException.
     */
    public SipCallSession getValidSession() throws TelviroMediaException {
        SipCallSession session = this.getSession();
        if (session == null) {
            throw new TelviroMediaException(logString(LogMessages.INVALID_CALL_SESSION));
        }
        return session;
    }

    /**
     * Setting the current state again does nothing and sends no notification. The notifier is
     * called after the field is updated, so a listener that reads getState sees the new value.
     * Every caller shown here holds stateChangeLock.
     */
    private void setState(SipCallState newState) {
        SipCallState oldState = this.state;
        if (oldState == newState) {
            return;
        }
        this.state = newState;
        logDebug(LogMessages.CALL_STATE_CHANGED, oldState, newState);
        this.getNotifier().stateChange(this, newState);
    }

    private SipStateChangeNotifier getNotifier() {
        return this.notifier;
    }

    public boolean isIncomingCall() {
        return isIncomingCall;
    }

    public void setIncomingCall(boolean incomingCall) {
        isIncomingCall = incomingCall;
    }

    private Map<String, SipParticipant> getParticipantsMap() {
        return participantsMap;
    }

    private ReentrantLock getStateChangeLock() {
        return stateChangeLock;
    }

    public String getTtsPersonality() {
        return ttsPersonality;
    }

    @Override
    public void setTtsPersonality(String ttsPersonality) {
        logDebug(LogMessages.TTS_SET_PERSONALITY, ttsPersonality);
        this.ttsPersonality = ttsPersonality;
    }

    public String getVoiceLanguage() {
        return voiceLanguage;
    }

    @Override
    public void setVoiceLanguage(String voiceLanguage) {
        this.voiceLanguage = voiceLanguage;
    }

    private Thread getAsynWorker() {
        return asynWorker;
    }

    private void setAsynWorker(Thread asynWorker) {
        this.asynWorker = asynWorker;
    }

    private ReentrantLock getOutboundDataLock() {
        return outboundDataLock;
    }

    private SipPlayFileCache getSipFilePlayCache() {
        return sipFilePlayCache;
    }

    public void setSipFilePlayCache(SipPlayFileCache sipFilePlayCache) {
        this.sipFilePlayCache = sipFilePlayCache;
    }

    private SipPlayTtsCache getSipTtsPlayCache() {
        return sipTtsPlayCache;
    }

    public void setSipTtsPlayCache(SipPlayTtsCache sipTtsPlayCache) {
        this.sipTtsPlayCache = sipTtsPlayCache;
    }

    public SipTTSWrapperPool getSipTtsWrapperPool() {
        return sipTtsWrapperPool;
    }

    public void setSipTtsWrapperPool(SipTTSWrapperPool sipTtsWrapperPool) {
        this.sipTtsWrapperPool = sipTtsWrapperPool;
    }

    @Override
    public SipServiceProvider getProvider() {
        return provider;
    }

    @Override
    public void setProvider(SipServiceProvider provider) {
        this.provider = provider;
    }

    public SipAudioLogSettings getAudioLogSettings() {
        return audioLogSettings;
    }

    public void setAudioLogSettings(SipAudioLogSettings audioLogSettings) {
        this.audioLogSettings = audioLogSettings;
    }

    public String getDialingString() {
        return dialingString;
    }

    @Override
    public void setDialingString(String dialingString) {
        this.dialingString = dialingString;
    }

    /**
     * Copies the string into a char array. A one-character value has that character XORed with 7.
     * Longer values are returned unchanged.
     */
    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 7;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its index modulo 5, so the keys repeat in a cycle
     * of five. It then interns the resulting String. The array passed in is modified in place.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    /**
     * One queued or inline request. data holds a String for DTMF and TTS and a File for FILE,
     * matching the casts in processWork.
     */
    private class OutboundData {

        private OutboundDataType type;

        private Object data;
    }

    /**
     * Drains asyncOutboundData in order. Each item is peeked under the lock, processed without the
     * lock so callers can keep queueing, and polled only afterwards. The loop ends when the queue
     * is empty, or at once if the queue is empty on entry. If processing throws, all pending items
     * are dropped and the error is logged. The stop message is logged in every case.
     */
    private class AsynchronizeWorker implements Runnable {
        @Override
        public void run() {
            try {
                boolean hasMore;
                do {
                    OutboundData data = null;
                    SipCallImpl.this.getOutboundDataLock().lock();
                    try {
                        data = SipCallImpl.this.asyncOutboundData.peek();
                        if (data == null) {
                            break;
                        }
                    } finally {
                        SipCallImpl.this.getOutboundDataLock().unlock();
                    }
                    SipCallImpl.this.processWork(data);
                    SipCallImpl.this.getOutboundDataLock().lock();
                    try {
                        SipCallImpl.this.asyncOutboundData.poll();
                        hasMore = !SipCallImpl.this.asyncOutboundData.isEmpty();
                    } finally {
                        SipCallImpl.this.getOutboundDataLock().unlock();
                    }
                } while (hasMore);
            } catch (Exception e) {
                SipCallImpl.this.getOutboundDataLock().lock();
                try {
                    SipCallImpl.this.asyncOutboundData.clear();
                } finally {
                    SipCallImpl.this.getOutboundDataLock().unlock();
                }
                SipCallImpl.this.logError(LogMessages.ASYNC_WORK_EXCTPTION, e.getMessage());
            }
            SipCallImpl.this.logDebug(LogMessages.ASYNC_WORKER_STOP);
        }
    }
}
