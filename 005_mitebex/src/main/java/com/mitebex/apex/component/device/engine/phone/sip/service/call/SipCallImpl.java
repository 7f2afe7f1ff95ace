/*
 * Models one SIP call: it tracks participants by ID, moves the call state as participants connect
 * or leave, and sends media (DTMF, TTS text, audio files, raw audio) through the call's session.
 * State reads and changes are serialized by stateChangeLock. When the last participant leaves, the
 * session is closed and the call is marked ENDED; the call is then removed from the active calls
 * repository and its audio port is released. A play request is either queued for one background
 * worker thread that drains the queue, or run on the caller's thread once that worker has
 * finished. DTMF, recording, speech recognition and machine detection are delegated to handlers on
 * the session, which must be set first.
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

import javax.media.format.AudioFormat;
import javax.sip.Dialog;

public class SipCallImpl extends TelviRoObject implements SipCall {
    private SipServiceProvider provider;
    private String callId;

    /**
     * Keyed by participant ID; the concurrent map lets readers iterate while participants are
     * added or removed.
     */
    private Map<String, SipParticipant> participantsMap = new ConcurrentHashMap<String, SipParticipant>();

    /**
     * Starts as CREATED, becomes PROCESSING on the first CONNECTED participant and ENDED when the
     * participant map empties.
     */
    private SipCallState state = SipCallState.CREATED;

    private SipCallSession session;

    private SipStateChangeNotifier notifier;
    private boolean isIncomingCall;
    /**
     * Reentrant because setState and removeParticipant run while participantStateChanged already
     * holds it, and getState locks it again inside triggerReceiveDtmfData.
     */
    private ReentrantLock stateChangeLock = new ReentrantLock();

    private String ttsPersonality;
    private String voiceLanguage;

    /**
     * 1000 * 60 = 60000 ms, so a synchronous play waits at most one minute for queued work before
     * going ahead.
     */
    private final static int WAIT_WORK_FINISH_TIMEOUT = 1000 * 60;

    /**
     * Pending asynchronous work; the item being processed stays at the head until it is done, so
     * an empty queue means no work is in progress.
     */
    private Queue<OutboundData> asyncOutboundData = new LinkedList<OutboundData>();

    /**
     * Guards every access to asyncOutboundData, both from callers of doWork and from the worker
     * thread.
     */
    private ReentrantLock outboundDataLock = new ReentrantLock();
    private Thread asynWorker;

    private SipPlayFileCache sipFilePlayCache;

    private SipPlayTtsCache sipTtsPlayCache;

    private SipTTSWrapperPool sipTtsWrapperPool;

    /**
     * Shared by all calls so that worker thread names stay distinct; the first worker gets suffix
     * 0 because getAndAdd returns the old value.
     */
    private static AtomicLong WORKER_ID = new AtomicLong(0);

    private static String WORKER_ID_PREFIX = decode("");

    // encoded string constants, decoded with decode()
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private SipAudioLogSettings audioLogSettings;

    private String dialingString;

    /**
     * Each call gets a random UUID as its ID; provider, session, caches and settings are injected
     * afterwards through setters.
     */
    public SipCallImpl(SipStateChangeNotifier notifier) {
        this.callId = UUID.randomUUID().toString();
        this.notifier = notifier;

    }

    @Override
    public String getCallId() {
        return this.callId;
    }

    /**
     * A participant whose ID is already present is ignored, so the first instance registered under
     * that ID is kept.
     */
    public void addParticipant(SipParticipantImpl participant) {
        if (getParticipantsMap().containsKey(participant.getId()))
            return;

        getParticipantsMap().put(participant.getId(), participant);
    }

    /**
     * Locked so that a reader never sees the state in the middle of a transition made by
     * participantStateChanged.
     */
    @Override
    public SipCallState getState() {
        getStateChangeLock().lock();
        try {
            return this.state;
        } finally {
            getStateChangeLock().unlock();
        }

    }

    @Override
    public Collection<SipParticipant> getParticipants() {
        // Returns the live view of the map, which reflects later additions and removals; use
        // getSnapShootParticipants for a fixed copy.
        return this.getParticipantsMap().values();
    }

    @Override
    public SipParticipant findParticipant(String uri) {
        // Looks up by map key, which is the participant ID.
        return (SipParticipant)getParticipantsMap().get(uri);
    }

    public Collection<SipParticipant> getSnapShootParticipants() {
        return new ArrayList<SipParticipant>(getParticipantsMap().values());
    }

    public int getCallParticipantsCount() {
        return getParticipantsMap().size();
    }

    /**
     * Called when a participant changes state; it removes participants that end, tears down the
     * call once it is over, and starts processing on the first connection.
     */
    void participantStateChanged(SipParticipantImpl participant,
        SipParticipantState newState, SipSessionContext sessionContext) {
        getStateChangeLock().lock();
        try {
            if ((newState == SipParticipantState.DISCONNECTED) || (
                    newState == SipParticipantState.FAILED)) {
                // May close the session and set the state to ENDED if this was the last
                // participant.
                removeParticipant(participant);

                // Teardown runs only once the call has become ENDED, that is, after the
                // participant map has emptied.
                if (this.state == SipCallState.ENDED) {
                    sessionContext.getActiveCallsRepository().removeCall(this);

                    if (getSession() == null) {
                        return;
                    }

                    // Frees the audio port held by the session so that it can be given to another
                    // call.
                    sessionContext.getProtsManager().removePort(
                            getSession().getAudioPort());
                }
            }

            // Only the first connection from CREATED moves the call forward; later connections
            // leave the state unchanged.
            if ((newState == SipParticipantState.CONNECTED) &&
                    (this.state == SipCallState.CREATED)) {
                setState(SipCallState.PROCESSING);
            }
        } finally {
            getStateChangeLock().unlock();
        }
    }

    public boolean contains(Dialog dlg) {
        if (findParticipant(dlg) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear scan comparing dialogs by identity, so a different Dialog object that describes the
     * same dialog will not match.
     */
    public SipParticipantImpl findParticipant(Dialog dlg) {
        for (SipParticipant sipParticipant : getParticipantsMap().values()) {
            if (((SipParticipantImpl)sipParticipant).getDialog() == dlg) {
                return (SipParticipantImpl)sipParticipant;
            }
        }

        return null;
    }

    /**
     * Sends DTMF digits through the same queued or synchronous path as other outbound data; I/O
     * exceptions from that path are not passed to the caller.
     */
    public void playDtmf(String packet, boolean waitPlay)
        throws TelviroMediaException {
        OutboundData outboundData = new OutboundData();
        outboundData.data = packet;
        outboundData.type = OutboundDataType.DTMF;

        try {
            doWork(outboundData, waitPlay);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Queues or speaks the text through TTS; the result is true even when the I/O inside fails.
     */
    public boolean play(String text, boolean waitPlay)
        throws TelviroMediaException {
        OutboundData outboundData = new OutboundData();
        outboundData.data = text;
        outboundData.type = OutboundDataType.TTS;

        try {
            doWork(outboundData, waitPlay);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return true;
    }

    /**
     * Unlike the string variants, file plays pass I/O and missing-file exceptions on to the
     * caller.
     */
    @Override
    public void play(File packet, boolean waitPlay)
        throws TelviroMediaException, IOException, FileNotFoundException {
        OutboundData outboundData = new OutboundData();
        outboundData.data = packet;
        outboundData.type = OutboundDataType.FILE;
        doWork(outboundData, waitPlay);
    }

    /**
     * Picks the audio format from the session's current encoding; an encoding that SipCodecFactory
     * does not recognise raises TelviroMediaException before anything is sent.
     */
    public void play(byte[] array) throws TelviroMediaException, IOException {
        String currentEncoding = getValidSession().getEncoding();

        AudioFormat audioFormat = SipCodecFactory.getFormat(currentEncoding);

        if (audioFormat == null) {
            throw new TelviroMediaException(logString(
                    LogMessages.UNKNOWN_ENCODING,
                    new Object[] { currentEncoding }));
        }

        this.play(array, audioFormat);
    }

    public void play(byte[] array, AudioFormat audioFormat)
        throws TelviroMediaException, IOException {
        this.play(array, 0, array.length, audioFormat);
    }

    /**
     * Raw audio bypasses the worker queue and goes straight to the outbound handler on the
     * caller's thread.
     */
    public void play(byte[] array, int start, int len, AudioFormat audioFormat)
        throws TelviroMediaException, IOException {
        this.doPlay(array, start, len, audioFormat);
    }

    public boolean isHumanVoice() throws TelviroMediaException {
        // The detector is created before the silence is played, and then decides from the audio
        // that comes back.
        SipMachineDetector machineDetector = new SipMachineDetector(this,
                getProvider());
        playSilence();

        boolean humanVoiceFlag = !machineDetector.isMachineVoice();

        if (humanVoiceFlag) {
            logInfo(LogMessages.SIP_HUMAN_DETECT, new Object[] {  });
        } else {
            logInfo(LogMessages.SIP_MACHINE_DETECT, new Object[] {  });
        }

        return humanVoiceFlag;
    }

    /**
     * Primes the RTP stream by sending four silence packets that match the session encoding; an
     * encoding that matches none of the three constants sends nothing.
     */
    public void playSilence() {
        try {
            String currentEncoding = getSession().getEncoding();

            for (int i = 0; i < 4; i++) {
                if (currentEncoding.equalsIgnoreCase(
                            STRINGS[0])) {
                    play(SipConstants.MU_SILENCE);
                } else if (currentEncoding.equalsIgnoreCase(
                            STRINGS[2])) {
                    play(SipConstants.A_SILENCE);
                } else if (currentEncoding.equalsIgnoreCase(
                            STRINGS[1])) {
                    play(SipConstants.GSM_SILENCE);
                }
            }
        } catch (Exception e) {
            logError(LogMessages.RTP_FAILED_SEND_FIRST_PACKET,
                new Object[] { e.getMessage() });
        }
    }

    /**
     * Incoming DTMF digits are passed on only while the call is PROCESSING; digits that arrive
     * before connection or after the end are dropped.
     */
    public void triggerReceiveDtmfData(int dtmfValue)
        throws TelviroMediaException {
        getStateChangeLock().lock();

        try {
            if (getState() != SipCallState.PROCESSING)
                return;
        } finally {
            getStateChangeLock().unlock();
        }

        getValidSession().getDtmfHandler().newDtmfData(dtmfValue);
    }

    @Override
    public void clearDtmf() throws TelviroMediaException {
        getValidSession().getDtmfHandler().clearDtmf();
    }

    @Override
    public void clearDtmf(int milliSeconds)
        throws TelviroMediaException {
        getValidSession().getDtmfHandler().clearDtmf(milliSeconds);
    }

    @Override
    public String getDtmf() throws TelviroMediaException {
        return getValidSession().getDtmfHandler().getDtmf();
    }

    /**
     * Delegates to the session's recording handler; the duration and append flags are passed
     * through unchanged.
     */
    public void startRecording(String filename, int duration, boolean append)
        throws IOException, FileNotFoundException, TelviroMediaException,
            javax.media.ResourceUnavailableException {
        getValidSession().getRecordingHandler().statRecording(filename,
            duration, append);
    }

    /**
     * Plays the prompt file, opens the recogniser in a mode chosen by the prompt value, and
     * returns the recognised text.
     */
    public String recognize(String prompt, String grammar, String promptPath,
        File text) throws TelviroMediaException, FileNotFoundException,
            IOException {
        String ret = "";

        // waitPlay false makes doWork wait for queued audio and then play the prompt on this
        // thread, so recognition starts only after the prompt has been sent.
        play(new File(promptPath), false);

        SipCallSession sessoin = getValidSession();

        try {
            if (prompt.equalsIgnoreCase(STRINGS[4])) {
                sessoin.getAsrHandler().openForSpell();
            } else if (prompt.equalsIgnoreCase(STRINGS[5]) &&
                    (text != null)) {
                sessoin.getAsrHandler().openForCFG(text);
            } else {
                sessoin.getAsrHandler().openForDictation();
            }

            ret = sessoin.getAsrHandler().recognize(sessoin.getAccount()
                                                                .getASRRecognizeTimeout(),
                    prompt);
        } finally {
            // Closing in finally releases the recogniser even when opening or recognition throws.
            sessoin.getAsrHandler().close();
        }

        logDebug(LogMessages.ASR_RESULT, new Object[] { ret });

        return ret;
    }

    /**
     * Stops the outbound handler if a session exists; a missing session is a silent no-op and
     * failures are only logged.
     */
    public void forceToStopSendingData() {
        SipCallSession callSession = getSession();

        if (callSession == null) {
            return;
        }

        try {
            callSession.getOutboundDataHandler().stopSending();
        } catch (Exception e) {
            logWarn(LogMessages.RTP_STOP_SENDING_FAILED,
                new Object[] { e.getMessage() });
        }
    }

    public boolean waitForSilence(int dropTime, int timeout)
        throws TelviroMediaException {
        SipMachineDetector machineDetector = new SipMachineDetector(this,
                getProvider());

        return machineDetector.waitForSilence(dropTime, timeout);
    }

    private void doPlay(byte[] packet, int start, int length,
        AudioFormat audioFormat) throws TelviroMediaException, IOException {
        getValidSession().getOutboundDataHandler().sendData(packet, start,
            length, audioFormat);
    }

    /**
     * Despite its name, playAtOnce true means "queue and return", while false means "wait for
     * queued work, then run on the caller's thread".
     */
    private void doWork(OutboundData outboundData, boolean playAtOnce)
        throws TelviroMediaException, FileNotFoundException, IOException {
        Thread worker = getAsynWorker();

        if (playAtOnce) {
            boolean topPriorityOutboundData = false;

            // When no worker is alive, the new item must start a worker itself.
            if ((worker == null) || !worker.isAlive()) {
                topPriorityOutboundData = true;

                getOutboundDataLock().lock();

                try {
                    asyncOutboundData.add(outboundData);
                } finally {
                    getOutboundDataLock().unlock();
                }
            } else {
                getOutboundDataLock().lock();

                try {
                    // An empty queue here means the live worker has finished its last item and is
                    // about to exit, so a new worker is needed; otherwise the running worker will
                    // pick this item up.
                    topPriorityOutboundData = asyncOutboundData.isEmpty();
                    asyncOutboundData.add(outboundData);
                } finally {
                    getOutboundDataLock().unlock();
                }
            }

            // Only the caller that found the queue idle starts a worker; this keeps to one worker
            // draining the queue at a time.
            if (!topPriorityOutboundData) {
                return;
            }

            setAsynWorker(new Thread(new AsynchronizeWorker(),
                    WORKER_ID_PREFIX + WORKER_ID.getAndAdd(1)));

            getAsynWorker().start();

            return;
        }

        // A synchronous play must not overlap queued audio, so it waits up to
        // WAIT_WORK_FINISH_TIMEOUT for the worker before sending.
        if ((worker != null) && worker.isAlive()) {
            try {
                worker.join(WAIT_WORK_FINISH_TIMEOUT);

                if (worker.isAlive()) {
                    logWarn(LogMessages.WAIT_WORK_TIMEOUT, new Object[] {  });
                }

                // Interrupts the worker whether or not it finished, so a worker still running
                // after the timeout is asked to stop.
                worker.interrupt();
            } catch (InterruptedException e) {
                logError(LogMessages.INTERRUPTED_EXCEPTION,
                    new Object[] { e.getMessage() });
            }
        }

        processWork(outboundData);
    }

    /**
     * Dispatches on the data type; the three checks are independent but the types are mutually
     * exclusive, so exactly one branch runs.
     */
    private void processWork(OutboundData outboundData)
        throws TelviroMediaException, FileNotFoundException, IOException {
        if (outboundData.type == OutboundDataType.DTMF) {
            getValidSession().getOutboundDataHandler().sendDtmf((String)outboundData.data);
        }

        if (outboundData.type == OutboundDataType.FILE) {
            getValidSession().getOutboundDataHandler().sendFile((File)outboundData.data,
                getSipFilePlayCache());
        }

        if (outboundData.type == OutboundDataType.TTS) {
            String textData = (String)outboundData.data;

            SipCallSession session = getValidSession();

            // A personality set on the call takes precedence; an empty one falls back to the
            // account's default.
            String ttsPersonality = getTtsPersonality();

            if (StringUtility.isEmptyString(ttsPersonality)) {
                ttsPersonality = session.getAccount().getTTSPersonality();
                logDebug(LogMessages.TTS_GET_PERSONALITY,
                    new Object[] { ttsPersonality });
            } else {
                logDebug(LogMessages.TTS_GET_PERSONALITY_FROM_CALL,
                    new Object[] { ttsPersonality });
            }

            String voiceLanguage = getVoiceLanguage();

            // The cache key combines personality, language and text, so the same text in another
            // voice or language is synthesised separately.
            String cacheKey = getSipTtsPlayCache().createKey(ttsPersonality,
                    voiceLanguage, textData);

            List<byte[]> audioData = getSipTtsPlayCache().getData(cacheKey);

            // On a cache miss the TTS handler is opened with the account's server and port, and it
            // produces the audio chunks.
            if (audioData == null) {
                logDebug(LogMessages.TTS_CACHE_NOT_FOUND,
                    new Object[] { cacheKey });

                String ttsServer = session.getAccount().getTTSServer();
                int ttsPort = new Integer(session.getAccount().getTTSPort()).intValue();
                session.getTtsHandler().open(ttsServer, ttsPort, ttsPersonality,
                    voiceLanguage);
                audioData = session.getTtsHandler().play(getSipTtsPlayCache(),
                        cacheKey, textData);
            }

            // Every chunk is sent with one fixed codec format, whatever the session's current
            // encoding.
            for (byte[] data : audioData) {
                play(data, 0, data.length,
                    SipCodecFactory.getFormat(STRINGS[3]));
            }
        }
    }

    /**
     * Always runs inside participantStateChanged with stateChangeLock held.
     */
    @SuppressExceptionLogging
    private void removeParticipant(SipParticipantImpl participant) {
        if (!getParticipantsMap().containsKey(participant.getId()))
            return;

        getParticipantsMap().remove(participant.getId());
        // Detaches the participant so it no longer refers to this call.
        participant.setCall(null);

        // The last participant leaving closes the session; the state still becomes ENDED in
        // finally even if closing throws.
        if (getParticipantsMap().size() == 0) {
            try {
                if (getSession() != null) {
                    getSession().close();
                }
            } catch (Exception e) {
                logWarn(LogMessages.RTP_EXCEPTION,
                    new Object[] { e.getMessage() });
            } finally {
                setState(SipCallState.ENDED);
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
     * Used by every media operation so that a call without a session fails with
     * TelviroMediaException and not a NullPointerException.
     */
    public SipCallSession getValidSession() throws TelviroMediaException {
        SipCallSession session = getSession();

        if (session == null) {
            throw new TelviroMediaException(
                logString(LogMessages.INVALID_CALL_SESSION, new Object[] {  }));
        }

        return session;
    }

    /**
     * Callers hold stateChangeLock, so listeners are notified while the lock is held.
     */
    private void setState(SipCallState state) {
        SipCallState oldState = this.state;

        // Setting the current state again neither logs nor notifies.
        if (oldState == state)
            return;

        this.state = state;

        logDebug(LogMessages.CALL_STATE_CHANGED, new Object[] { oldState, state });
        getNotifier().stateChange(this, state);
    }

    private SipStateChangeNotifier getNotifier() {
        return this.notifier;
    }

    public boolean isIncomingCall() {
        return this.isIncomingCall;
    }

    public void setIncomingCall(boolean isIncomingCall) {
        this.isIncomingCall = isIncomingCall;
    }

    private Map<String, SipParticipant> getParticipantsMap() {
        return this.participantsMap;
    }

    private ReentrantLock getStateChangeLock() {
        return this.stateChangeLock;
    }

    static enum OutboundDataType {
        TTS, DTMF, FILE;
    }

    public String getTtsPersonality() {
        return this.ttsPersonality;
    }

    @Override
    public void setTtsPersonality(String ttsPersonality) {
        logDebug(LogMessages.TTS_SET_PERSONALITY,
            new Object[] { ttsPersonality });
        this.ttsPersonality = ttsPersonality;
    }

    public String getVoiceLanguage() {
        return this.voiceLanguage;
    }

    @Override
    public void setVoiceLanguage(String voiceLanguage) {
        this.voiceLanguage = voiceLanguage;
    }

    private Thread getAsynWorker() {
        return this.asynWorker;
    }

    private void setAsynWorker(Thread asynWorker) {
        this.asynWorker = asynWorker;
    }

    private ReentrantLock getOutboundDataLock() {
        return this.outboundDataLock;
    }

    private SipPlayFileCache getSipFilePlayCache() {
        return this.sipFilePlayCache;
    }

    public void setSipFilePlayCache(SipPlayFileCache sipFilePlayCache) {
        this.sipFilePlayCache = sipFilePlayCache;
    }

    private SipPlayTtsCache getSipTtsPlayCache() {
        return this.sipTtsPlayCache;
    }

    public void setSipTtsPlayCache(SipPlayTtsCache sipTtsPlayCache) {
        this.sipTtsPlayCache = sipTtsPlayCache;
    }

    public SipTTSWrapperPool getSipTtsWrapperPool() {
        return this.sipTtsWrapperPool;
    }

    public void setSipTtsWrapperPool(SipTTSWrapperPool sipTtsWrapperPool) {
        this.sipTtsWrapperPool = sipTtsWrapperPool;
    }

    public SipServiceProvider getProvider() {
        return this.provider;
    }

    @Override
    public void setProvider(SipServiceProvider provider) {
        this.provider = provider;
    }

    public SipAudioLogSettings getAudioLogSettings() {
        return this.audioLogSettings;
    }

    public void setAudioLogSettings(SipAudioLogSettings audioLogSettings) {
        this.audioLogSettings = audioLogSettings;
    }

    public String getDialingString() {
        return dialingString;
    }

    public void setDialingString(String dialingString) {
        this.dialingString = dialingString;
    }

    // XOR-decodes an encoded string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        if (chars.length == 1) {
            chars[0] ^= 0xa;
        }

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 10;
                    break;
            }

            chars[i] ^= key;
        }

        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * One queued request: type selects the branch in processWork, and data holds a String for DTMF
     * and TTS or a File for FILE.
     */
    private class OutboundData {
        private OutboundDataType type;
        private Object data;
    }

    // Sends the queued outbound data until the queue is empty
    private class AsynchronizeWorker implements Runnable {
        private AsynchronizeWorker() {
        }

        /**
         * Processes items in FIFO order until the queue is empty or one of them throws.
         */
        @Override
        public void run() {
            try {
                loop: while (true) {
                    OutboundData outboundData = null;
                    getOutboundDataLock().lock();

                    try {
                        // Peeks instead of polling so the item stays queued while it is processed,
                        // which keeps doWork from starting a second worker.
                        outboundData = asyncOutboundData.peek();

                        if (outboundData == null) {
                            break loop;
                        }
                    } finally {
                        getOutboundDataLock().unlock();
                    }

                    // Runs outside the lock so that doWork callers can keep queuing while audio is
                    // being sent.
                    processWork(outboundData);
                    getOutboundDataLock().lock();

                    try {
                        // Removes the finished item; an empty queue at this point ends the worker.
                        asyncOutboundData.poll();

                        if (asyncOutboundData.isEmpty()) {
                            break loop;
                        }
                    } finally {
                        getOutboundDataLock().unlock();
                    }
                }
            } catch (Exception e) {
                Exception ex = e;
                getOutboundDataLock().lock();

                try {
                    // One failure discards all pending items, so later queued plays are dropped
                    // rather than sent after an error.
                    asyncOutboundData.clear();
                } finally {
                    getOutboundDataLock().unlock();
                }

                logError(LogMessages.ASYNC_WORK_EXCTPTION,
                    new Object[] { ex.getMessage() });
            }

            logDebug(LogMessages.ASYNC_WORKER_STOP, new Object[0]);
        }
    }
}
