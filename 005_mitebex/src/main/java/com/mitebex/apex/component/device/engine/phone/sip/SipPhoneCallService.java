/*
 * Connects the generic phone-call interface to a SIP call service and registration service, so the
 * engine can place and answer calls, collect DTMF, play prompts, record, run speech recognition,
 * and hold or transfer calls. Each blocking operation starts a SIP action inside a synchronized
 * block and then waits on this object's own monitor. The event callbacks for call, participant,
 * registration and DTMF changes wake that wait with notifyAll, so the wait ends on an event or a
 * timeout, and the caller then reads the participant state to pick a result. One current call and
 * its first participant are the shared state; the player, recorder and recognizer are built lazily
 * around that call. initialize must run before events can reach the instance, and releaseResource
 * detaches it again.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.CallConnectResult;
import com.mitebex.apex.component.device.engine.phone.PhoneCallService;
import com.mitebex.apex.component.device.engine.phone.PhoneCallServiceHelper;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.PlayTypeOption;
import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneApiException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHangupException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneTimeoutException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCallService;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.DtmfListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipCallState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipCallStateChangeListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantStateChangeListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationStateChangeListener;
import com.mitebex.apex.component.device.engine.phone.sip.speechagent.Player;
import com.mitebex.apex.component.device.engine.phone.sip.speechagent.Recognizer;
import com.mitebex.apex.component.device.engine.phone.sip.speechagent.Recorder;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.apex.model.engines.providers.SipServiceProvider;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.SipEngineSetting;
import com.mitebex.apex.model.location.Language;
import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements four listener interfaces so that one instance receives every event it waits for; all
 * wait and notifyAll calls use this instance's monitor, so a notify from any callback wakes
 * whichever operation is blocked, whatever that operation was waiting for.
 */
public class SipPhoneCallService extends TelviRoObject implements
        PhoneCallService, SipParticipantStateChangeListener, SipCallStateChangeListener, DtmfListener,
        SipRegistrationStateChangeListener {

    /**
     * Registration wait in seconds, used when no provider is set or when the provider's timeout is
     * too small; for example a provider timeout of 10 is replaced by 60.
     */
    private static final int DEFAULT_REGISTRATION_TIMEOUT = 60;

    /**
     * Provider registration timeouts at or below this many seconds are treated as unusable and
     * replaced with the default.
     */
    private static final int MIN_REGISTRATION_TIMEOUT = 10;

    // Encoded string table, decoded once at class load
    private static final String[] STRINGS = {
            decode(prepare("")),
            decode(prepare("")),
    };

    /**
     * Current call; null until call() or setCall assigns it. Most media operations dereference it
     * directly, so they need a call to exist, while isConnected, stopPlay, waitForSilence and the
     * callbacks check for null first.
     */
    private SipCall call;
    /**
     * The participant whose state drives every result. call() sets it to the first participant of
     * the new call; pickup, hold and transfer use whatever setParticipant left here.
     */
    private SipParticipant participant;

    /**
     * Taken from the registration service in both constructors; a setter can replace it, but
     * listeners registered by initialize stay on the service that was current at that time.
     */
    private SipCallService callService;

    private SipRegistrationService registrationService;

    private SipEngineSetting engineSetting;

    private String language;

    /**
     * Locale chosen by setLanguage while no call existed; initialVoiceLanguage applies it to the
     * next call in place of a fresh lookup.
     */
    private String languageLocale;

    private String defaultPlayDateFormat;

    /**
     * Created on first use with the call current at that moment; a later setCall does not reach an
     * instance that already exists. The recorder and recognizer below follow the same rule.
     */
    private Player player;

    private Recorder recorder;

    private Recognizer recognizer;

    private List<PhoneClass> phoneClasses;

    private SipServiceProvider provider;

    /**
     * When true, a connected outbound call is classified as human or machine; when false, silence
     * is played and a human voice is reported without any detection.
     */
    private boolean checkVoice = true;

    /**
     * Seconds pickup waits for the answered participant to report a state change.
     */
    private int callInTimeout = 10;

    /**
     * Seconds used by the outbound-call, hold, unhold and transfer waits; both constructors
     * overwrite this default with the engine's call wait timeout.
     */
    private int callTimeout = 120;

    private PhoneCallServiceHelper helper = new PhoneCallServiceHelper();

    /**
     * Number of slices a DTMF timeout is split into while polling; a 5 second timeout gives waits
     * of 500 ms, each of which a DTMF event can cut short.
     */
    private final int TIMEOUT_COUNT = 10;

    /**
     * Creates a new instance of SipPhoneCallService.
     *
     * @param engineSetting the settings of Sip engine
     * @param registrationService registration service to be bound to this call object
     * @param engine the sip engine that this call object is attached to
     * @param language the language of the phone
     * @param sipServiceProvider the provider for dial out call
     */
    public SipPhoneCallService(SipEngineSetting engineSetting, SipRegistrationService registrationService,
            SipDeviceEngine engine, String language, SipServiceProvider sipServiceProvider) {

        super();

        this.engineSetting = engineSetting;

        this.registrationService = registrationService;

        callService = registrationService.getCallService();

        this.language = language;

        // Replaces the 120-second field default with the engine's own wait timeout.
        setCallTimeout(engine.getCallWaitTimeout());


        this.defaultPlayDateFormat = engineSetting.getDefaultPlayDateFormat();

        // The helper keeps the engine; it is later used for the callback number, alpha decoding,
        // language lookup and building the recorder.
        helper.setDeviceEngine(engine);

        this.provider = sipServiceProvider;
    }

    /**
     * Private copy constructor for cloning settings.
     *
     * @param src the call to copy settings from
     */
    private SipPhoneCallService(SipPhoneCallService src) {

        super();

        // Copies configuration only: call, participant, phone classes, listeners and checkVoice
        // are not carried over, and callInTimeout falls back to its field default. The copy needs
        // its own initialize before it receives events.
        helper.setDeviceEngine(src.getHelper().getDeviceEngine());

        this.engineSetting = src.getEngineSetting();

        this.registrationService = src.getRegistrationService();

        this.callService = src.getRegistrationService().getCallService();

        this.language = src.getLanguage();

        // Takes the timeout from the engine rather than from src, so a value that setCallTimeout
        // put on the source is not copied.
        setCallTimeout(((SipDeviceEngine) helper.getDeviceEngine()).getCallWaitTimeout());

        this.defaultPlayDateFormat = src.getEngineSetting().getDefaultPlayDateFormat();

        this.provider = src.provider;
    }

    /**
     * @return int - returns the line number of this component
     */
    public int getLineNumber() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    public String getPhoneLineClass() {
        // Uses the first configured class; a null or empty list from setEnginePhoneClasses makes
        // this throw.
        return getEnginePhoneClasses().get(0).getName();
    }

    /**
     * {@inheritDoc}
     */
    public List<PhoneClass> getEnginePhoneClasses() {
        return phoneClasses;
    }

    /**
     * @param phoneClasses - Connected Engine phone classes
     */
    public void setEnginePhoneClasses(List<PhoneClass> phoneClasses) {
        this.phoneClasses = phoneClasses;
    }

    /**
     * @param lineNumber the line number to initialize
     */
    public void initialize(int lineNumber) {

        // Subscribes to call, DTMF and participant events. Registration events are subscribed only
        // inside call(), when a registration is actually needed, yet releaseResource removes all
        // four.
        getCallService().registerCallStateChange(this);

        getCallService().registerDtmfEvent(this);

        getCallService().registerParticipantStateChange(this);
    }

    /**
     * {@inheritDoc}
     */
    public void releaseResource() {

        // Removes every subscription so the SIP services stop calling back into this instance.
        getCallService().unregisterCallStateChange(this);
        getCallService().unregisterDtmfEvent(this);
        getCallService().unregisterParticipantStateChange(this);
        getRegistrationService().unregisterStateChange(this);
    }

    /**
     * {@inheritDoc}
     */
    public void updateConfiguration() {

    }

    /**
     * {@inheritDoc}
     */
    public void answer() {


    }

    /**
     * @param timeout the timeout to set
     */
    public void setCallTimeout(int timeout) {
        this.callTimeout = timeout;
    }

    /**
     * @return String call back number
     */
    public String getCallBackNumber() {

        return getHelper().getCallBackNumber();
    }

    /**
     * @return int - the timeout to wait for call
     */
    private int getCallTimeout() {

        return callTimeout;
    }

    /**
     * Calls the given phone number.
     *
     * @param phoneNumber the phone number.
     *
     * @return the result of the phone call
     */

    @SuppressExceptionLogging
    public CallConnectResult call(String phoneNumber, String callerId) {

        //check registration, register if not registered
        SipRegistrationService registrationService = getRegistrationService();

        // A registration attempt happens only when the account settings come from a service
        // provider and the account is not registered yet; otherwise dialing starts at once.
        if (registrationService.isSettingsFromServiceProvider() && !registrationService.isRegistered()) {

            try {

                // Subscribing here lets the registration callback notify the wait below.
                registrationService.registerStateChange(this);

                // One attempt with the default timeout unless a provider supplies its own attempt
                // count and timeout.
                int retryCount = 1;

                int timeout = DEFAULT_REGISTRATION_TIMEOUT;

                if (this.provider != null) {

                    retryCount = this.provider.getRegisterAttempts();

                    timeout = this.provider.getRegisterTimeout();

                    // For example a timeout of 10 is raised to 60, while 11 is kept as given.
                    if (timeout <= MIN_REGISTRATION_TIMEOUT) {

                        timeout = DEFAULT_REGISTRATION_TIMEOUT;
                    }
                }

                for (int i = 0; i < retryCount; i++) {

                    // register and wait share one synchronized block: the callback's notifyAll
                    // needs the monitor, so it cannot fire on another thread until wait has
                    // released it, and the event cannot be lost.
                    synchronized (this) {

                        registrationService.register();

                        // Expecting wait out informs this thread by RegistrationStateChange
                        this.wait(timeout * 1000);
                    }

                    // REGISTERED and AUTHENTICATION_FAILED end the attempts. Any other state,
                    // including a plain timeout, shuts the registration service down and throws,
                    // which leaves the loop.
                    if (registrationService.getRegistrationState() == SipRegistrationState.REGISTERED
                            || registrationService.getRegistrationState() == SipRegistrationState.AUTHENTICATION_FAILED) {

                        break;
                    }

                    registrationService.shutdown();

                    throw new FoundationSuppressLogStackTraceException(
                            this.logString(LogMessages.SERVER_REGISTRATE_FAILED_STOP_CALL,
                                    new Object[] {registrationService.getAccount().getSipUri()}));
                }
            } catch (Exception e) {
                // The failure is only logged; execution then continues to dial the number anyway.
                this.logError(LogMessages.SERVER_REGISTRATE_EXCEPTION_STOP_CALL,
                        new Object[] {registrationService.getAccount().getSipUri(), e.getMessage()});
            }
        }

        phoneNumber = StringUtility.stripPhoneNumber(phoneNumber);

        this.logInfo(LogMessages.CALL_PARTNER, new Object[] {phoneNumber});

        // Returned when the participant ends in a state none of the branches below handles, such
        // as DISCONNECTED or HOLD.
        CallConnectResult callConnectResult = CallConnectResult.NO_RINGBACK;

        try {
            // The destination is string-table entry 0, then the stripped number, then the
            // account's server address.
            StringBuffer callDestination = new StringBuffer();
            callDestination.append(STRINGS[0]);
            callDestination.append(phoneNumber);
            callDestination.append("");
            callDestination.append(getRegistrationService().getAccount().getServerAddress());

            // The call is created and the wait entered under the monitor, so a participant event
            // from onStateChanged cannot notify before this thread is waiting.
            synchronized (this) {

                setCall(getCallService().makeOutboundCall(callDestination.toString(), callerId));

                getCall().setProvider(this.provider);

                getCall().setDialingString(phoneNumber);

                // The voice language is set on the new call before the participant is read and
                // before any prompt can play.
                initialVoiceLanguage();

                // The array is sized to the participant count and element 0 is taken, so the new
                // call must contain at least one participant.
                final SipParticipant[] parts = new SipParticipant[getCall().getCallParticipantsCount()];


                setParticipant(getCall().getParticipants().toArray(parts)[0]);

                // Expecting calling out informs this thread using method onStateChanged
                wait(getCallTimeout() * 1000);
            }

            // The wait ended on a notify or on the callTimeout, and the participant state decides
            // the outcome. Ringing and connecting states below can only be seen after the timeout,
            // or after a notify caused by another event, so they map to NO_ANSWER.
            if (getParticipant().getState() == SipParticipantState.BUSY) {

                callConnectResult = CallConnectResult.LINE_BUSY;
            } else if (getParticipant().getState() == SipParticipantState.FAILED) {

                // A failed participant is reported as an exception carrying its canonical name,
                // not as a result value.
                throw new FoundationSuppressLogStackTraceException(this.logString(LogMessages.CALL_OUT_FALIED,
                        new Object[] {participant.getCanonicalName()}));
            } else if (getParticipant().getState() == SipParticipantState.CREATED) {

                callConnectResult = CallConnectResult.NO_ANSWER;
            } else if (getParticipant().getState() == SipParticipantState.CONNECTED) {

                // With checkVoice set, the call's own detection picks VOICE_DETECT or
                // MACHINE_DETECT.
                if (isCheckVoice()) {

                    callConnectResult =
                            getCall().isHumanVoice() ? CallConnectResult.VOICE_DETECT : CallConnectResult.MACHINE_DETECT;
                } else {

                    // Without detection, silence is played and a human voice is assumed.
                    getCall().playSilence();

                    callConnectResult = CallConnectResult.VOICE_DETECT;
                }
            } else if (getParticipant().getState() == SipParticipantState.RING_PARTNER) {

                callConnectResult = CallConnectResult.NO_ANSWER;
            } else if (getParticipant().getState() == SipParticipantState.INITIAL_OUTBOUND_CALL) {

                callConnectResult = CallConnectResult.NO_ANSWER;
            } else if (getParticipant().getState() == SipParticipantState.CONNECTING) {

                callConnectResult = CallConnectResult.NO_ANSWER;
            }

            this.logInfo(LogMessages.CALL_OUT_RESULT, new Object[] {callConnectResult.toString()});

            return callConnectResult;
        } catch (final TelviroSipException e) {

            // Each SIP, media, parse or interrupt failure is logged and then rethrown wrapped as
            // PhoneApiException.
            this.logError(LogMessages.SIP_EXCEPTION, new Object[] {e.getMessage()});

            throw new PhoneApiException(e);
        } catch (final TelviroMediaException e) {

            this.logError(LogMessages.RTP_EXCEPTION, new Object[] {e.getMessage()});

            throw new PhoneApiException(e);
        } catch (ParseException e) {

            this.logError(LogMessages.RTP_EXCEPTION, new Object[] {e.getMessage()});

            throw new PhoneApiException(e);
        } catch (InterruptedException e) {

            this.logError(LogMessages.INTERRUPTED_EXCEPTION, new Object[] {e.getMessage()});

            throw new PhoneApiException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public CallConnectResult callExtension(String extension) {

        // Runs on an already connected call: it strips the extension, sleeps for the account's
        // extension wait in seconds, sends the digits as DTMF, then classifies the answering
        // voice. No connection check is made first.
        extension = StringUtility.stripPhoneNumber(extension);

        this.logInfo(LogMessages.CALL_EXTENSION, new Object[] {extension});

        try {

            // wait for extension wait time
            Thread.sleep(getRegistrationService().getAccount().getExtensionWaitTimeout() * 1000);


            getCall().playDtmf(extension, false);

            return getCall().isHumanVoice() ? CallConnectResult.VOICE_DETECT : CallConnectResult.MACHINE_DETECT;
        } catch (final InterruptedException e) {

            throw new PhoneApiException(e.getMessage());
        } catch (final TelviroMediaException e) {

            throw new PhoneApiException(e.getMessage());
        }
    }

    /**
     * Pick Up an Incoming Call.
     */
    public void pickup() {

        try {
            synchronized (this) {

                // Answers the participant set earlier through setParticipant and waits up to
                // callInTimeout seconds. A state other than CONNECTED afterwards is only logged as
                // a warning; no exception is raised.
                getCallService().answerInboundCall(getParticipant());

                // Expecting answering informs this thread using method onStateChanged
                wait(getCallInTimeout() * 1000);
            }

            if (getParticipant().getState() != SipParticipantState.CONNECTED) {

                this.logWarn(LogMessages.SIP_PROCESSING_NO_ACK, new Object[] {});
            }
        } catch (final InterruptedException e) {

            throw new PhoneApiException(e);
        } catch (final TelviroSipException e) {

            throw new PhoneApiException(e.getMessage());
        } catch (final TelviroMediaException e) {

            throw new PhoneApiException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void flash() {

    }

    /**
     * Hangs Up the current call.
     */
    @SuppressExceptionLogging
    public void hangup() {

        // notifyAll first releases any thread blocked in a wait on this object, such as call, hold
        // or DTMF polling, so it can notice the hangup; the SIP hangup follows, and a failure
        // there is only logged.
        synchronized (this) {
            this.notifyAll();
        }

        try {

            getCallService().hangup(getCall());
        } catch (final TelviroSipException e) {
            this.logWarn(LogMessages.SIP_HANGUP_CALL_FAILED, new Object[] {getCall().getCallId(), e});
        }
    }

    /**
     * {@inheritDoc}
     */
    public void clearDTMF() {

        try {

            // Empties the call's DTMF buffer; media errors become PhoneApiException.
            getCall().clearDtmf();
        } catch (final TelviroMediaException e) {

            throw new PhoneApiException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public String peekDTMF() {

        try {
            // Returns the buffered digits without consuming them.
            return getCall().getDtmf();
        } catch (final TelviroMediaException e) {

            throw new PhoneApiException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getDTMF(int digitCount, int timeout, String stopTones) {

        // Checking before and after the read turns a hangup into PhoneHangupException instead of a
        // partial result; empty stop tones choose count-based reading, any others choose stop-tone
        // reading.
        String digit = "";

        validateConnection();

        try {
            if (StringUtility.isEmptyString(stopTones)) {

                digit = getDTMFWithoutStopTones(digitCount, timeout);
            } else {

                digit = getDTMFWithStopTones(digitCount, timeout, stopTones);
            }
        } catch (final TelviroMediaException e) {

            throw new PhoneApiException(e.getMessage());
        }

        validateConnection();

        return digit;
    }

    /**
     * {@inheritDoc}
     */
    public String getAlpha(int digitCount, int timeout, String stopTones) {

        final StringBuffer buffer = new StringBuffer();

        validateConnection();

        // Each character takes two key presses, so twice the digit count is requested; for example
        // 3 characters read 6 digits, decoded as pairs (0,1), (2,3), (4,5). A pair the helper maps
        // to char 0 aborts the whole read.
        String digits = getDTMF(2 * digitCount,
                timeout, stopTones);

        for (int i = 0; i < digits.length(); i = i + 2) {

            final char c = getHelper().getAlphaNumericChar(digits.charAt(i), digits.charAt(i + 1));

            if (c != 0) {

                buffer.append(c);
            } else {

                throw new PhoneApiException(this.logString(LogMessages.DTMF_ALPHA_FAILED, new Object[] {}));
            }
        }

        validateConnection();

        return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    public boolean play(PlayType type, String data, String stopTones) {

        return play(type, data, stopTones, true);
    }

    public boolean play(PlayType type, String data, String stopTones, boolean waitForPlaySuccess) {

        // Defaults to this object's language; the overloads below funnel into the six-argument
        // play.
        return play(type, data, stopTones, null, getLanguage(), waitForPlaySuccess);
    }

    /**
     * {@inheritDoc}
     */
    public boolean play(PlayType type, String data, String stopTones, String progress, boolean waitForPlaySuccess) {

        return play(type, data, stopTones, progress, getLanguage(), waitForPlaySuccess);
    }

    /**
     * {@inheritDoc}
     */
    public boolean play(PlayType type, String data, String stopTones, String progress, String language) {

        return play(type, data, stopTones, progress, language, true);
    }

    /**
     * {@inheritDoc}
     */
    public boolean play(final PlayType type, final String data, final String stopTones,
            final String progress, final String languageName, final boolean waitForPlaySuccess) {

        // DTMF playback skips the connection checks; every other type is checked before and after,
        // so a hangup during a prompt surfaces as PhoneHangupException.
        if (!type.equals(PlayType.DTMF)) {
            validateConnection();
        }

        final boolean result = getPlayer().play(type, data, stopTones, progress, languageName, waitForPlaySuccess);

        if (!type.equals(PlayType.DTMF)) {
            validateConnection();
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void loopPlay(final PlayType type, final String data,
            final String progress) {

        // The LOOP option travels in the stop-tones position of the player call; no connection
        // check is made.
        getPlayer().play(type, data, PlayTypeOption.LOOP.toString(), progress, getLanguage(), true);
    }

    /**
     * {@inheritDoc}
     */
    public void asynchSpecialPlay(final PlayType type, final String data,
            final String progress) {

        // Same pattern with the ASYNCH_SPECIAL option in the stop-tones position.
        getPlayer().play(type, data,
                PlayTypeOption.ASYNCH_SPECIAL.toString(), progress, getLanguage(), true);
    }

    /**
     * {@inheritDoc}
     */
    public void playDate(Date date, TimeZone timeZone, final String datePattern,
            final boolean waitForPlaySuccess) {

        try {

            // Media errors here become PhoneApiException; the six-argument variant below passes
            // through whatever the player throws.
            getPlayer().playDate(date, timeZone, datePattern, waitForPlaySuccess);
        } catch (final TelviroMediaException e) {

            throw new PhoneApiException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void playDate(Date date, TimeZone timeZone, final String datePattern,
            final String stopTones, String progress, boolean waitForPlaySuccess) {

        getPlayer().playDate(date, timeZone, datePattern, stopTones, progress, waitForPlaySuccess);
    }

    /**
     * {@inheritDoc}
     */
    public String getASR(String grammar, String duration) {

        // Recognition without grammar type or inline grammar data.
        return getASR(grammar, duration, null, null);
    }

    /**
     * {@inheritDoc}
     */
    public String getASR(String grammarFile, String duration, String grammarType, String grammarData) {

        String ret = null;

        validateConnection();

        try {

            // The recognizer is created on first use around the current call; a hangup detected
            // after recognition replaces the result with PhoneHangupException.
            ret = getRecognizer().getASR(grammarFile, duration, grammarType, grammarData);

            validateConnection();
        } catch (final TelviroMediaException e) {
            throw new PhoneApiException(e.getMessage());
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public void record(PlayType playType, String playdata, String stopTones, int duration, boolean direction) {

        record(playType, playdata, stopTones, duration, direction, getLanguage());
    }

    /**
     * {@inheritDoc}
     */
    public void record(PlayType playType, String playdata, String stopTones, int duration, boolean direction,
            String languageName) {

        // clear DTMF before the recording
        clearDTMF();

        // When the recorder's isRecording check is true for the phrase named by string-table entry
        // 1, that phrase is played before recording starts.
        if (isRecording(PlayType.PHRASE, STRINGS[1])) {

            play(PlayType.PHRASE, STRINGS[1], "");
        }

        // Recording runs between two clearDTMF calls, so digits pressed before or during it are
        // not left for the next getDTMF.
        getRecorder().record(playType, playdata, stopTones, duration, direction, languageName);

        // clear DTMF at the end of the recording
        clearDTMF();

        validateConnection();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRecording(PlayType playType, String data) {

        return isRecording(playType, data, null, getLanguage());
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRecording(PlayType playType, String data, String progress) {

        return isRecording(playType, data, progress, getLanguage());
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRecording(PlayType playType, String data, String progress, String languageName) {

        // Delegates to the lazily created recorder, which is bound to the call current at its
        // creation.
        return getRecorder().isRecording(playType, data, progress, languageName);
    }

    /**
     * {@inheritDoc}
     */
    public void deleteRecording(String data, PlayType playType, String progress, String languageName) {

        getRecorder().deleteRecording(data, playType, progress, languageName);
    }

    /**
     * {@inheritDoc}
     */
    public void setLanguage(final String language) {


        Language[] languageList;

        languageList = new Language[1];

        // The helper fills slot 0 of the one-element array with the voice language found for this
        // name under the install directory.
        getHelper().findVoiceLanguage(language, languageList, getPhoneInstallDir());

        // With no call yet, the locale is stored for initialVoiceLanguage to apply to the next
        // call; with a call, it is set on the live call and a failure becomes PhoneApiException.
        if (getCall() == null) {

            this.setLanguageLocale(languageList[0].getLocale());

        } else {
            try {
                getCall().setVoiceLanguage(languageList[0].getLocale());

            } catch (PhoneHalException e) {
                throw new PhoneApiException(this.logString(LogMessages.FAILED_SET_VOICE_LANG,
                        new Object[] {language, e.getMessage()}));
            }
        }


        // The name is stored only after the locale step succeeded.
        this.language = language;
    }

    /**
     * {@inheritDoc}
     */
    public void setTtsPersonality(String voice) {

        // Needs a current call.
        getCall().setTtsPersonality(voice);
    }

    /**
     * {@inheritDoc}
     */
    public String getCallConnectResultDescription() {
        return "";
    }

    /**
     * {@inheritDoc}
     */
    public void pause() {

    }

    /**
     * {@inheritDoc}
     */
    public void resume() {

    }

    /**
     * {@inheritDoc}
     */
    public boolean isPaused() {
        // Reports paused in every case; pause and resume do nothing.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void setParameter(String name, Object value) {

    }

    /**
     * {@inheritDoc}
     */
    public Object getParameter(String name) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isTtsSupported() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAsrSupported() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOffhook() {
        return true;
    }

    public void incomingCall() {
    }

    /**
     * {@inheritDoc}
     */
    public void callerHangUp() {
    }

    /**
     * {@inheritDoc}
     */
    public void onStateChanged(SipCall call, SipCallState state) {

        // Events for other calls are ignored by a case-insensitive id comparison. Call-state
        // changes never notify waiting threads; waits are woken by participant, registration or
        // DTMF events.
        if (this.getCall() == null || !call.getCallId().equalsIgnoreCase(this.getCall().getCallId())) {
            return;
        }

        this.logDebug(LogMessages.INFORM_CALL_STATE_CHANGED, new Object[] {call.getCallId(), state.name()});

        // When the call ends and the account settings came from a provider, the account is
        // unregistered, so the next call() registers it again.
        if (state == SipCallState.ENDED) {

            if (getRegistrationService().isSettingsFromServiceProvider()) {
                try {
                    getRegistrationService().unregister();
                } catch (TelviroSipException e) {
                    this.logError(LogMessages.SIP_EXCEPTION, new Object[] {e.getMessage()});
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onStateChanged(SipRegistrationService registrationService,
            SipRegistrationState registrationState) {

        // Every registration change is logged, but only these four states wake the registration
        // wait in call(); intermediate states leave it waiting.
        this.logDebug(LogMessages.INFORM_REGISTRATION_STATE_CHANGED,
                new Object[] {registrationService.getAccount().getSipUri(), registrationState.name()});

        // Inform the waiting thread to process this event
        if (registrationState == SipRegistrationState.CONNECTION_FAILED
                || registrationState == SipRegistrationState.REGISTERED
                || registrationState == SipRegistrationState.UNREGISTERED
                || registrationState == SipRegistrationState.AUTHENTICATION_FAILED) {

            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onStateChanged(SipParticipant participant, SipParticipantState state) {

        // The three checks drop events when there is no call, the call has no participants, or the
        // participant belongs to another call.
        if (this.getCall() == null) {
            return;
        }

        if (this.getCall().getCallParticipantsCount() <= 0) {
            return;
        }
        if (this.getCall().findParticipant(participant.getId()) == null) {
            return;
        }

        this.logDebug(LogMessages.INFORM_PARTICIPANT_STATE_CHANGED,
                new Object[] {participant.getCanonicalName(), state.name()});

        // Inform the waiting thread to process this event
        // CONNECTED, DISCONNECTED, FAILED, BUSY, HOLD
        if (state == SipParticipantState.CONNECTED || state == SipParticipantState.DISCONNECTED
                || state == SipParticipantState.FAILED || state == SipParticipantState.BUSY
                || state == SipParticipantState.HOLD) {

            // For example HOLD wakes hold(), CONNECTED wakes call(), pickup() and unhold(), and
            // DISCONNECTED wakes any pending wait, including a transfer wait.
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    /**
     * Any digit on the current call wakes the DTMF polling loops early and stops the data the call
     * is sending, the same action stopPlay takes.
     */
    public void onReceiveDtmfData(SipCall call, int dtmfDigit) {

        if (this.getCall() == null) {
            return;
        }

        if (!call.getCallId().equalsIgnoreCase(this.getCall().getCallId())) {
            return;
        }

        synchronized (this) {
            this.notifyAll();
        }


        call.forceToStopSendingData();


        this.logDebug(LogMessages.GET_DTMF_DIGIT, new Object[] {dtmfDigit, call.getCallId()});
    }

    /**
     * {@inheritDoc}
     */
    public PhoneCallService cloneSettings() {

        // Returns a configuration-only copy with no call; see the private constructor.
        return new SipPhoneCallService(this);
    }

    /**
     * {@inheritDoc}
     * NOTE: Current implementation will not throw any exception in case of failure.
     */
    public TransferResult transfer(String phoneNumber) {

        // Starts as ERROR, so a participant that is not CONNECTED yields ERROR with no SIP action.
        // Any exception, including a failed wait, is logged and also yields ERROR.
        TransferResult result = TransferResult.ERROR;

        if (getParticipant().getState() == SipParticipantState.CONNECTED) {

            // Built the same way as the outbound destination in call().
            StringBuffer callDestination = new StringBuffer();
            callDestination.append(STRINGS[0]);
            callDestination.append(phoneNumber);
            callDestination.append("");
            callDestination.append(getRegistrationService().getAccount().getServerAddress());

            try {

                synchronized (this) {

                    result = getCallService().transfer(getParticipant(), callDestination.toString());

                    // Only an accepted transfer request waits for the participant to report its
                    // next state.
                    if (result == TransferResult.SUCCESS) {

                        // Expecting transfer informs this thread using method
                        // onStateChanged
                        wait(getCallTimeout() * 1000);
                    }
                }
            } catch (Exception e) {
                logError(LogMessages.SIP_EXCEPTION, new Object[] {e});

                result = TransferResult.ERROR;
            }

            // Any non-ERROR result is replaced by the participant state: NOTIFIED, DISCONNECTED or
            // REFER_ACCEPTED give SUCCESS, FAILED or a failed refer give ERROR, and anything else,
            // such as a timeout while still CONNECTED, gives NO_ANSWER.
            if (result != TransferResult.ERROR) {
                if (getParticipant().getState() == SipParticipantState.NOTIFIED
                        || getParticipant().getState() == SipParticipantState.DISCONNECTED
                        || getParticipant().getState() == SipParticipantState.REFER_ACCEPTED) {

                    result = TransferResult.SUCCESS;
                } else if (getParticipant().getState() == SipParticipantState.FAILED
                        || getParticipant().isReferFailed()) {

                    result = TransferResult.ERROR;
                } else {

                    result = TransferResult.NO_ANSWER;
                }
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     * NOTE: Current implementation will not throw any exception in case of failure.
     */
    public TransferResult transfer(PhoneCallService destination) {

        // Joins two calls: this participant must be on HOLD, and destination must be another
        // instance of this class, or the cast inside the try fails and the result is ERROR.
        TransferResult result = TransferResult.ERROR;

        if (getParticipant().getState() == SipParticipantState.HOLD) {

            try {

                synchronized (this) {
                    result = getCallService().transfer(getParticipant(), ((SipPhoneCallService) destination).getParticipant());

                    if (result == TransferResult.SUCCESS) {

                        // Expecting transfer informs this thread using method
                        // onStateChanged
                        wait(getCallTimeout() * 1000);
                    }
                }
            } catch (Exception e) {
                logError(LogMessages.SIP_EXCEPTION, new Object[] {e});

                result = TransferResult.ERROR;
            }

            if (result != TransferResult.ERROR) {
                if (getParticipant().getState() == SipParticipantState.NOTIFIED
                        || getParticipant().getState() == SipParticipantState.DISCONNECTED
                        || getParticipant().getState() == SipParticipantState.REFER_ACCEPTED) {

                    // Wait for this thread is called during the transferring, to process the
                    // transfer success event
                    ((SipPhoneCallService) destination).waitForTransferSuccess();

                    result = TransferResult.SUCCESS;

                } else if (getParticipant().getState() == SipParticipantState.FAILED) {

                    // Unlike the single-number transfer, a failed refer alone does not give ERROR
                    // here; only the FAILED state does.
                    result = TransferResult.ERROR;
                } else {

                    result = TransferResult.NO_ANSWER;
                }
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     * NOTE: Current implementation will not throw any exception in case of failure.
     */
    public boolean hold() {

        // Hold is attempted only from CONNECTED and counts as done only when the participant
        // reports HOLD after the wait; every failure is logged and reported as false.
        boolean isHold = false;

        try {

            if (getParticipant().getState() == SipParticipantState.CONNECTED) {

                synchronized (this) {

                    getCallService().holdParticipient(getParticipant());

                    // Expecting holding informs this thread then use method onStateChanged
                    wait(getCallTimeout() * 1000);
                }

                if (getParticipant().getState() == SipParticipantState.HOLD) {

                    isHold = true;
                } else {

                    logError(LogMessages.SIP_HOLD_FAILED, new Object[] {getParticipant().getState()});
                }
            } else {

                logError(LogMessages.SIP_CANNOT_HOLD, new Object[] {getParticipant().getState()});
            }
        } catch (Exception e) {
            logError(LogMessages.SIP_EXCEPTION, new Object[] {e});
        }

        return isHold;
    }

    /**
     * {@inheritDoc}
     * NOTE: Current implementation will not throw any exception in case of failure.
     */
    public boolean unhold() {

        // Mirror of hold: starts only from HOLD and succeeds only when CONNECTED is reported after
        // the wait.
        boolean isUnhold = false;

        try {

            if (getParticipant().getState() == SipParticipantState.HOLD) {

                synchronized (this) {

                    getCallService().unholdParticipient(getParticipant());

                    // Expecting unholding informs this thread using method onStateChanged
                    wait(getCallTimeout() * 1000);
                }

                if (getParticipant().getState() == SipParticipantState.CONNECTED) {

                    isUnhold = true;
                } else {

                    logError(LogMessages.SIP_UNHOLD_FAILED, new Object[] {getParticipant().getState()});
                }
            } else {

                logError(LogMessages.SIP_CANNOT_UNHOLD, new Object[] {getParticipant().getState()});
            }
        } catch (Exception e) {
            logError(LogMessages.SIP_EXCEPTION, new Object[] {e});
        }

        return isUnhold;
    }

    /**
     * {@inheritDoc}
     */
    public boolean stopPlay() {

        // Returns false when there is no call and nothing could be stopped.
        if (getCall() != null) {

            getCall().forceToStopSendingData();

            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isConnected() {

        // Connected means a call in PROCESSING state with a participant in CONNECTED state; a null
        // call or participant counts as not connected.
        if (getCall() == null) {

            return false;
        }

        if (getCall().getState() != SipCallState.PROCESSING) {

            return false;
        }

        if (getParticipant() == null) {

            return false;
        }

        if (getParticipant().getState() != SipParticipantState.CONNECTED) {

            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSIP() {

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPSTN() {

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean waitForSilence(int milliSeconds, int quantumMilliSeconds) {

        // A missing call raises an exception rather than reporting silence.
        if (getCall() == null) {

            throw new FoundationSuppressLogStackTraceException(this.logString(LogMessages.CALL_WAIT_SILENCE_FAILED,
                    new Object[] {}));
        }

        try {

            return getCall().waitForSilence(milliSeconds, quantumMilliSeconds);
        } catch (TelviroMediaException e) {

            throw new PhoneApiException(e.getMessage());
        }
    }

    /**
     * Synchronized so the wait owns this instance's monitor. A participant already in a
     * transferred state returns at once; otherwise it waits up to callTimeout seconds for the next
     * notify.
     */
    private synchronized void waitForTransferSuccess() {

        if (getParticipant() == null) {

            return;
        }

        // Expecting transfer informs this thread using method onStateChanged
        if (getParticipant().getState() == SipParticipantState.NOTIFIED
                || getParticipant().getState() == SipParticipantState.DISCONNECTED
                || getParticipant().getState() == SipParticipantState.REFER_ACCEPTED) {
        } else {

            try {

                wait(getCallTimeout() * 1000);
            } catch (Exception e) {
                logError(LogMessages.SIP_EXCEPTION, new Object[] {e});
            }
        }
    }

    /**
     * initial voice language if set up language locale.
     */
    public void initialVoiceLanguage() {

        // A locale stored by setLanguage before the call wins; otherwise the locale is looked up
        // from the language name. Needs the current call to be set.
        if (StringUtility.isEmptyString(getLanguageLocale())) {

            final Language[] languageList = new Language[1];

            getHelper().findVoiceLanguage(getLanguage(), languageList, getPhoneInstallDir());
            getCall().setVoiceLanguage(languageList[0].getLocale());
        } else {

            getCall().setVoiceLanguage(getLanguageLocale());
        }
    }

    /**
     * Make sure the phone connection was not lost due to user hangup or call disconnect.
     */
    private void validateConnection() {

        // A missing call or any state other than PROCESSING is treated as a hangup.
        if (getCall() == null) {

            throw new PhoneHangupException(this.logString(LogMessages.PHONE_DISCONNECTED,
                    new Object[] {}));
        }

        if (getCall().getState() != SipCallState.PROCESSING) {

            throw new PhoneHangupException(this.logString(LogMessages.PHONE_DISCONNECTED,
                    new Object[] {}));
        }
    }

    private String getDTMFWithoutStopTones(int digitCount, int timeout)
            throws TelviroMediaException {

        // Starts from digits already buffered, so input typed ahead is kept. With digitCount 0 or
        // less the loop never runs and the buffer is returned as it is.
        String digit = this.peekDTMF();

        // Poll for digits in TIMEOUT_COUNT steps until the overall timeout elapses
        int timeoutMillis = timeout * 1000 / TIMEOUT_COUNT;

        long time = System.currentTimeMillis();

        // Each pass waits one slice, or less when a DTMF event notifies, until enough digits are
        // buffered or the total timeout has passed.
        while (digit.length() < digitCount && System.currentTimeMillis() - time <= timeout * 1000) {
            synchronized (this) {
                try {
                    wait(timeoutMillis);
                } catch (InterruptedException e) {
                    // keep polling
                }
            }

            // A disconnect ends polling early; a short result then falls into the timeout branch
            // below.
            if (!this.isConnected()) {
                break;
            }

            digit = this.peekDTMF();
        }

        // Extra digits are cut off: buffer "12345" with digitCount 3 returns "123" and passes 3 to
        // clearDtmf, the count of digits consumed.
        if (digitCount > 0 && digit.length() > digitCount) {

            digit = digit.substring(0, digitCount);

            this.getCall().clearDtmf(digitCount);
        } else if (digitCount > 0 && digit.length() == digitCount) {

            this.getCall().clearDtmf(digitCount);
        } else if (digitCount > 0 && digit.length() < digitCount) {

            // Too few digits clears the whole buffer and raises PhoneTimeoutException.
            getCall().clearDtmf();

            throw new PhoneTimeoutException(this.logString(LogMessages.DTMF_TIMEOUT, new Object[] {}));
        }

        return digit;
    }

    private String getDTMFWithStopTones(int digitCount, int timeout, String stopTones)
            throws TelviroMediaException {

        String digit = this.peekDTMF();

        // The first check looks for the whole stopTones string as a substring of the buffer; later
        // checks inside the loop use the helper's findStopTone.
        int i = digit.indexOf(stopTones);

        // Poll for digits in TIMEOUT_COUNT steps until the overall timeout elapses
        int timeoutMillis = timeout * 1000 / TIMEOUT_COUNT;

        long time = System.currentTimeMillis();

        // Polling ends when a stop tone is found, the timeout passes, the line disconnects, or
        // enough digits arrive.
        while (i < 0 && System.currentTimeMillis() - time <= timeout * 1000) {
            synchronized (this) {
                try {
                    wait(timeoutMillis);
                } catch (InterruptedException e) {
                    // keep polling
                }
            }

            if (!this.isConnected()) {
                break;
            }

            digit = this.peekDTMF();

            i = getHelper().findStopTone(digit, stopTones);

            // If digitCount equal to 0, then stop tones is the only way to stop receiving DTMF
            if (digitCount <= 0 || digit.length() < digitCount) {
                continue;
            }

            // Reached once digitCount digits are present, even when no stop tone was found.
            break;
        }

        // stop tone not found
        if (i < 0) {

            // Without a stop tone, a full count returns the first digitCount digits; anything
            // else, including digitCount 0, clears the buffer and raises PhoneTimeoutException.
            // For example stop tone "#" with "12" typed and no "#" times out.
            if (digitCount > 0 && digit.length() > digitCount) {

                digit = digit.substring(0, digitCount);

                this.getCall().clearDtmf(digitCount);
            } else if (digitCount > 0 && digit.length() == digitCount) {

                this.getCall().clearDtmf(digitCount);
            } else {

                this.getCall().clearDtmf();

                throw new PhoneTimeoutException(this.logString(LogMessages.DTMF_TIMEOUT, new Object[] {}));
            }
        } else {

            // Returns the digits before the stop tone and passes the tone's position plus one to
            // clearDtmf: buffer "123#" with stop tone "#" gives index 3, returns "123" and passes
            // 4.
            digit = digit.substring(0, i);

            getCall().clearDtmf(i + 1);
        }

        return digit;
    }

    private SipCall getCall() {
        return call;
    }

    /**
     * @param call The call to set.
     */
    public void setCall(SipCall call) {
        // Replacing the call does not rebuild a player, recorder or recognizer already created
        // from the previous call.
        this.call = call;
    }

    private SipCallService getCallService() {
        return callService;
    }

    /**
     * @param callService the callService to set
     */
    public void setCallService(SipCallService callService) {
        this.callService = callService;
    }

    private SipParticipant getParticipant() {
        return participant;
    }

    /**
     * @param participant The participant to set.
     */
    public void setParticipant(SipParticipant participant) {
        this.participant = participant;
    }

    private SipRegistrationService getRegistrationService() {
        return registrationService;
    }

    /**
     * @param registrationService The registrationService to set.
     */
    public void setRegistrationService(SipRegistrationService registrationService) {
        // The call service is not re-derived here; setCallService changes it separately.
        this.registrationService = registrationService;
    }

    public EngineSetting getGeneralEngineSettings() {

        return getEngineSetting();
    }

    private SipEngineSetting getEngineSetting() {
        return engineSetting;
    }

    /**
     * @param engineSetting The engineSetting to set.
     */
    public void setEngineSetting(SipEngineSetting engineSetting) {
        this.engineSetting = engineSetting;
    }

    /**
     * Root directory used for voice-language lookup and by the player, recorder and recognizer.
     */
    protected String getPhoneInstallDir() {
        return getEngineSetting().getPhoneEngineDirectory();
    }

    private Player getPlayer() {
        // assigned player
        if (player == null) {

            // Built once from the install directory, default date format, language and current
            // call.
            player = new Player(getPhoneInstallDir(), getDefaultPlayDateFormat(), getLanguage(), getCall());
        }
        return player;
    }

    private String getLanguage() {
        return language;
    }

    private Recorder getRecorder() {
        // Assigned recorder
        if (recorder == null) {

            // The recorder also receives the engine held by the helper, cast to the SIP engine
            // type.
            recorder = new Recorder(
                    getCall(),
                    getLanguage(),
                    ((SipDeviceEngine) getHelper().getDeviceEngine()), getPhoneInstallDir());
        }

        return recorder;
    }

    private Recognizer getRecognizer() {
        // Assigned recognizer
        if (recognizer == null) {

            recognizer = new Recognizer(getCall(), getLanguage(), getPhoneInstallDir());
        }

        return recognizer;
    }

    private String getLanguageLocale() {
        return languageLocale;
    }

    private void setLanguageLocale(String languageLocale) {
        this.languageLocale = languageLocale;
    }

    private String getDefaultPlayDateFormat() {
        return defaultPlayDateFormat;
    }

    private boolean isCheckVoice() {
        return checkVoice;
    }

    /**
     * @param checkVoice The checkVoice to set.
     */
    public void setCheckVoice(boolean checkVoice) {
        this.checkVoice = checkVoice;
    }

    /**
     * Seconds pickup waits after answering; see the field.
     */
    public int getCallInTimeout() {
        return callInTimeout;
    }

    public void setCallInTimeout(int callInTimeout) {
        this.callInTimeout = callInTimeout;
    }

    private PhoneCallServiceHelper getHelper() {
        return helper;
    }

    // First decoding step: a single-character string gets an extra mask
    private static char[] prepare(String encoded) {
        // Only a one-character input gets this extra XOR; any other length passes through
        // unchanged.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }

    // Second decoding step: XOR with a repeating five-value key
    private static String decode(char[] chars) {
        // Each character is XORed with the key chosen by its index modulo 5, so index 6 uses the
        // same key as index 1.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical shared String instance for the decoded text.
        return new String(chars).intern();
    }

}
