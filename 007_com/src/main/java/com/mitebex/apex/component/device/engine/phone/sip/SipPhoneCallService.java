/*
 * Places and answers calls on one SIP line and runs the in-call media work: prompts, dates,
 * recordings, speech recognition and DTMF input. The blocking operations (registering, dialing,
 * answering, hold, transfer and DTMF collection) start an action and then wait on this object's
 * monitor with a timeout. The SIP listener callbacks call notifyAll when a state worth reacting to
 * arrives. After each wait the caller reads the participant or call state again to decide the
 * result. The call and participant fields are shared by all these paths, and the lazily built
 * Player, Recorder and Recognizer are bound to whatever call exists when they are first used.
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
 * The class is its own listener for call, participant, registration and DTMF events, so those
 * callbacks and the waiting methods share one monitor.
 */
public class SipPhoneCallService extends TelviRoObject implements
		PhoneCallService, SipParticipantStateChangeListener, SipCallStateChangeListener, DtmfListener,
		SipRegistrationStateChangeListener {


	/**
	 * The call placed by call(), or supplied through setCall. Null until then, and most media
	 * methods reject the null case through validateConnection.
	 */
	private SipCall call;
	/**
	 * The remote party whose state the waits and transfers inspect. call() sets it to the call's
	 * first participant; pickup() expects it to be set beforehand.
	 */
	private SipParticipant participant;
	private SipCallService callService;
	private SipRegistrationService registrationService;
	private SipEngineSetting engineSetting;
	private String language;
	private String languageLocale;
	private String defaultPlayDateFormat;
	/**
	 * Player, recorder and recognizer are each built once, on first use, with the call current at
	 * that moment. A later setCall does not rebuild them.
	 */
	private Player player;
	private Recorder recorder;
	private Recognizer recognizer;
	private List<PhoneClass> phoneClasses;
	private SipServiceProvider provider;
	/**
	 * When true, a connected outbound call is classified as human or machine; when false, silence
	 * is played and the result is always VOICE_DETECT.
	 */
	private boolean checkVoice = true;
	/**
	 * Number of slices a DTMF timeout is split into, so a keypress notification or a hangup is
	 * noticed between slices; for example, a 5 s timeout gives ten 500 ms waits.
	 */
	private final int TIMEOUT_COUNT = 10;
	/**
	 * Seconds to wait for registration. A provider's own timeout replaces it only when greater
	 * than MIN_REGISTRATION_TIMEOUT, so a provider value of 10 or less keeps 60.
	 */
	private static final int DEFAULT_REGISTRATION_TIMEOUT = 60;
	private static final int MIN_REGISTRATION_TIMEOUT = 10;
	/**
	 * Seconds pickup() waits for the answered participant to report a state.
	 */
	private int callInTimeout = 10;
	// mainly for making call.
	private int callTimeout = 120;
	private PhoneCallServiceHelper helper = new PhoneCallServiceHelper();

	// encoded string table
	private static final String[] TEXTS = { decode(toChars("")), decode(toChars("")) };


	/**
	 * The call service always comes from the registration service, and the call timeout from the
	 * device engine's wait timeout, replacing the field default of 120.
	 */
	public SipPhoneCallService(SipEngineSetting engineSetting,
			SipRegistrationService registrationService,
			SipDeviceEngine deviceEngine, String language,
			SipServiceProvider provider) {
		this.engineSetting = engineSetting;
		this.registrationService = registrationService;
		this.callService = registrationService.getCallService();
		this.language = language;
		setCallTimeout(deviceEngine.getCallWaitTimeout());
		this.defaultPlayDateFormat = engineSetting
				.getDefaultPlayDateFormat();
		this.getHelper().setDeviceEngine(deviceEngine);
		this.provider = provider;
	}

	/**
	 * Used only by cloneSettings. It takes the source's engine, settings, services, language and
	 * provider, but no call or participant, so the copy starts with no active call.
	 */
	private SipPhoneCallService(SipPhoneCallService src) {
		this.getHelper().setDeviceEngine(src.getHelper().getDeviceEngine());
		this.engineSetting = src.getEngineSetting();
		this.registrationService = src.getRegistrationService();
		this.callService = src.getRegistrationService().getCallService();
		this.language = src.getLanguage();
		setCallTimeout(((SipDeviceEngine) getHelper().getDeviceEngine()).getCallWaitTimeout());
		this.defaultPlayDateFormat = src.getEngineSetting()
				.getDefaultPlayDateFormat();
		this.provider = src.provider;
	}

	@Override
	public int getLineNumber() {
		return 1;
	}

	@Override
	public String getPhoneLineClass() {
		// Requires setEnginePhoneClasses to have been given a non-empty list first, since the
		// first element's name is read.
		return getEnginePhoneClasses().get(0).getName();
	}

	@Override
	public List<PhoneClass> getEnginePhoneClasses() {
		return phoneClasses;
	}

	public void setEnginePhoneClasses(List<PhoneClass> phoneClasses) {
		this.phoneClasses = phoneClasses;
	}

	@Override
	public void initialize(int e) {
		getCallService().registerCallStateChange(this);
		getCallService().registerDtmfEvent(this);
		getCallService().registerParticipantStateChange(this);
	}

	@Override
	public void releaseResource() {
		// Unsubscribes everything initialize and call() may have registered, so no further
		// callbacks reach this instance.
		getCallService().unregisterCallStateChange(this);
		getCallService().unregisterDtmfEvent(this);
		getCallService().unregisterParticipantStateChange(this);
		getRegistrationService().unregisterStateChange(this);
	}

	@Override
	public void updateConfiguration() {
	}

	@Override
	public void answer() {
	}

	@Override
	public void setCallTimeout(int timeout) {
		this.callTimeout = timeout;
	}

	@Override
	public String getCallBackNumber() {
		return getHelper().getCallBackNumber();
	}

	private int getCallTimeout() {
		return callTimeout;
	}

    /**
     * call to the phone partner
     * 
     * @param phoneNumber
     * @param callerId
     * @return call connect result.
     */
	@Override
	@SuppressExceptionLogging
	public CallConnectResult call(String phoneNumber, String callerId) {
		// Registers first if needed, then dials, waits for the participant to settle and maps its
		// final state to a CallConnectResult.
		SipRegistrationService rs = getRegistrationService();

		// On-demand registration happens only for provider-supplied settings that are not yet
		// registered; locally configured accounts dial straight away.
		if (rs.isSettingsFromServiceProvider() && !rs.isRegistered()) {
			try {
				rs.registerStateChange(this);
				// Only whether the attempt count is above zero is checked. A provider reporting 0
				// attempts skips registration entirely, while 1 or more gives one
				// register-and-wait.
				int retries = 1;
				int tout = DEFAULT_REGISTRATION_TIMEOUT;

				if (provider != null) {
					retries = provider.getRegisterAttempts();
					if (provider.getRegisterTimeout() > MIN_REGISTRATION_TIMEOUT)
						tout = provider.getRegisterTimeout();
				}
				if (retries > 0) {
					// register() runs while the monitor is held, so a REGISTERED callback on
					// another thread blocks in its synchronized block until wait releases the
					// monitor. Its notifyAll therefore cannot be lost before the wait begins. A 60
					// s timeout waits up to 60000 ms.
					synchronized (this) {
						rs.register();
						wait(tout * 1000);
					}
					// Any state other than REGISTERED or AUTHENTICATION_FAILED after the wait
					// shuts the registration service down and throws. The catch below logs every
					// failure in this block, and execution then continues to dialing.
					if (rs.getRegistrationState() != SipRegistrationState.REGISTERED
							&& rs.getRegistrationState() != SipRegistrationState.AUTHENTICATION_FAILED) {
						rs.shutdown();
						throw new FoundationSuppressLogStackTraceException(
								logString(LogMessages.SERVER_REGISTRATE_FAILED_STOP_CALL,
										new Object[] { rs.getAccount().getSipUri() }));
					}
				}
			} catch (Exception e) {
				logError(LogMessages.SERVER_REGISTRATE_EXCEPTION_STOP_CALL,
						new Object[] { rs.getAccount().getSipUri(), e.getMessage() });
			}
		}

		String strippedNumber = StringUtility.stripPhoneNumber(phoneNumber);
		logInfo(LogMessages.CALL_PARTNER, new Object[] { strippedNumber });
		// NO_RINGBACK remains the result when the participant ends in a state not tested below,
		// such as DISCONNECTED or HOLD.
		CallConnectResult result = CallConnectResult.NO_RINGBACK;
		try {
			// The target address is TEXTS[1], then the stripped number, then the account's server
			// address.
			StringBuffer sb = new StringBuffer();
			sb.append(TEXTS[1]);
			sb.append(strippedNumber);
			sb.append("");
			sb.append(getRegistrationService().getAccount().getServerAddress());

			// The call is created, configured and waited on under the monitor. Participant
			// callbacks for CONNECTED, DISCONNECTED, FAILED, BUSY or HOLD therefore wake this wait
			// early; otherwise it lasts callTimeout seconds.
			synchronized (this) {
				setCall(getCallService().makeOutboundCall(sb.toString(), callerId));
				getCall().setProvider(provider);
				getCall().setDialingString(strippedNumber);
				// Applies the locale that setLanguage stored before the call existed, or resolves
				// one from the current language.
				initialVoiceLanguage();

				SipParticipant[] participants = new SipParticipant[getCall()
						.getCallParticipantsCount()];
				// The first participant of the new call becomes the tracked participant that the
				// state checks and callbacks use.
				setParticipant(getCall().getParticipants().toArray(participants)[0]);
				wait(getCallTimeout() * 1000);
			}

			// BUSY gives LINE_BUSY and FAILED throws. CREATED, RING_PARTNER, INITIAL_OUTBOUND_CALL
			// and CONNECTING, which are states still pending when the wait timed out, all give
			// NO_ANSWER.
			if (getParticipant().getState() == SipParticipantState.BUSY) {
				result = CallConnectResult.LINE_BUSY;
			} else if (getParticipant().getState() == SipParticipantState.FAILED) {
				throw new FoundationSuppressLogStackTraceException(logString(
						LogMessages.CALL_OUT_FALIED, new Object[] { participant.getCanonicalName() }));
			} else if (getParticipant().getState() == SipParticipantState.CREATED) {
				result = CallConnectResult.NO_ANSWER;
			} else if (getParticipant().getState() == SipParticipantState.CONNECTED) {
				if (isCheckVoice()) {
					result = getCall().isHumanVoice() ? CallConnectResult.VOICE_DETECT : CallConnectResult.MACHINE_DETECT;
				} else {
					// With voice checking off, silence is played before reporting VOICE_DETECT.
					getCall().playSilence();
					result = CallConnectResult.VOICE_DETECT;
				}
			} else if (getParticipant().getState() == SipParticipantState.RING_PARTNER) {
				result = CallConnectResult.NO_ANSWER;
			} else if (getParticipant().getState() == SipParticipantState.INITIAL_OUTBOUND_CALL) {
				result = CallConnectResult.NO_ANSWER;
			} else if (getParticipant().getState() == SipParticipantState.CONNECTING) {
				result = CallConnectResult.NO_ANSWER;
			}

			logInfo(LogMessages.CALL_OUT_RESULT, new Object[] { result.toString() });

			return result;
		} catch (TelviroSipException e) {
			logError(LogMessages.SIP_EXCEPTION, new Object[] { e.getMessage() });
			throw new PhoneApiException(e);
		} catch (TelviroMediaException e) {
			logError(LogMessages.RTP_EXCEPTION, new Object[] { e.getMessage() });
			throw new PhoneApiException(e);
		} catch (ParseException e) {
			logError(LogMessages.RTP_EXCEPTION, new Object[] { e.getMessage() });
			throw new PhoneApiException(e);
		} catch (InterruptedException e) {
			logError(LogMessages.INTERRUPTED_EXCEPTION, new Object[] { e.getMessage() });
			throw new PhoneApiException(e);
		}
	}

	@Override
	public CallConnectResult callExtension(String phoneNumber) {
		// Used after a connected call. It waits the account's extension timeout in seconds, sends
		// the extension as DTMF on the existing call, then classifies the answering voice the same
		// way call() does.
		String strippedNumber = StringUtility.stripPhoneNumber(phoneNumber);
		logInfo(LogMessages.CALL_EXTENSION, new Object[] { strippedNumber });

		try {
			Thread.sleep(getRegistrationService().getAccount().getExtensionWaitTimeout() * 1000);
			getCall().playDtmf(strippedNumber, false);
			return getCall().isHumanVoice() ? CallConnectResult.VOICE_DETECT : CallConnectResult.MACHINE_DETECT;
		} catch (InterruptedException e) {
			throw new PhoneApiException(e.getMessage());
		} catch (TelviroMediaException e) {
			throw new PhoneApiException(e.getMessage());
		}
	}

	@Override
	public void pickup() {
		try {
			// Answers the participant set beforehand through setParticipant and waits up to
			// callInTimeout seconds, 10 by default. A participant that is not CONNECTED afterwards
			// only produces a warning; no exception is raised.
			synchronized (this) {
				getCallService().answerInboundCall(getParticipant());
				wait(getCallInTimeout() * 1000);
			}
			if (getParticipant().getState() != SipParticipantState.CONNECTED) {
				logWarn(LogMessages.SIP_PROCESSING_NO_ACK);
			}
		} catch (InterruptedException e) {
			throw new PhoneApiException(e);
		} catch (TelviroSipException e) {
			throw new PhoneApiException(e.getMessage());
		} catch (TelviroMediaException e) {
			throw new PhoneApiException(e.getMessage());
		}
	}

	@Override
	public void flash() {
	}

	@Override
	@SuppressExceptionLogging
	public void hangup() {

		// Waking every waiter first lets threads blocked in call(), hold(), transfers or DTMF
		// loops re-check state before the call is torn down. A hangup failure is only logged.
		synchronized (this) {
			notifyAll();
		}

		try {
			getCallService().hangup(getCall());
		} catch (TelviroSipException e) {
			logWarn(LogMessages.SIP_HANGUP_CALL_FAILED, new Object[] { getCall().getCallId(), e });
		}
	}

	@Override
	public void clearDTMF() {
		try {
			getCall().clearDtmf();
		} catch (TelviroMediaException e) {
			throw new PhoneApiException(e.getMessage());
		}
	}

	@Override
	public String peekDTMF() {
		try {
			return getCall().getDtmf();
		} catch (TelviroMediaException e) {
			throw new PhoneApiException(e.getMessage());
		}
	}

	@Override
	public String getDTMF(int expectedLength, int timeout, String stopTone) {
		String dtmfString = "";

		validateConnection();

		try {
			if (StringUtility.isEmptyString(stopTone)) {
				dtmfString = getDTMFWithoutStopTones(expectedLength, timeout);
			} else {
				dtmfString = getDTMFWithStopTones(expectedLength, timeout, stopTone);
			}
		} catch (TelviroMediaException e) {
			throw new PhoneApiException(e.getMessage());
		}

		validateConnection();

		return dtmfString;
	}

	@Override
	public String getAlpha(int expectedLength, int timeout, String stopTone) {
		StringBuffer sb = new StringBuffer();

		validateConnection();

		// Each letter is entered as two keypresses, so twice the requested length is collected.
		// For example, expectedLength 3 reads 6 digits, and the helper maps digit pairs 0-1, 2-3
		// and 4-5 to three characters. A pair the helper maps to 0 raises an exception.
		String dtmfString = getDTMF(2 * expectedLength, timeout, stopTone);

		for (int i = 0; i < dtmfString.length();) {

			char ch = getHelper().getAlphaNumericChar(dtmfString.charAt(i), dtmfString.charAt(i + 1));

			if (ch == 0) {
				throw new PhoneApiException(logString(LogMessages.DTMF_ALPHA_FAILED));
			}
			sb.append(ch);
			i += 2;
		}

		validateConnection();

		return sb.toString();
	}

	@Override
	public void play(PlayType type, String data, String playTypeOption) {
		play(type, data, playTypeOption, true);
	}

	@Override
	public void play(PlayType type, String data, String playTypeOption, boolean wait) {
		play(type, data, playTypeOption, null, getLanguage(), wait);
	}

	@Override
	public void play(PlayType type, String data, String playTypeOption,
			String parameter, boolean wait) {
		play(type, data, playTypeOption, parameter, getLanguage(), wait);
	}

	@Override
	public void play(PlayType type, String data, String playTypeOption,
			String parameter, String language) {
		play(type, data, playTypeOption, parameter, language, true);
	}

	/**
	 * Connection checks are skipped for DTMF playback, so digits can still be sent without the
	 * call being in PROCESSING.
	 */
	@Override
	public void play(PlayType type, String data, String playTypeOption,
			String parameter, String language, boolean wait) {
		if (!type.equals(PlayType.DTMF)) {
			validateConnection();
		}
		getPlayer().play(type, data, playTypeOption, parameter, language, wait);
		if (!type.equals(PlayType.DTMF)) {
			validateConnection();
		}
	}

	@Override
	public void loopPlay(PlayType type, String data, String parameter) {
		getPlayer().play(type, data, PlayTypeOption.LOOP.toString(),
				parameter, getLanguage(), true);
	}

	@Override
	public void asynchSpecialPlay(PlayType type, String data, String parameter) {
		getPlayer().play(type, data,
				PlayTypeOption.ASYNCH_SPECIAL.toString(), parameter,
				getLanguage(), true);
	}

	@Override
	public void playDate(Date inputDate, TimeZone timezone, String dateFormat, boolean wait) {
		try {
			getPlayer().playDate(inputDate, timezone, dateFormat, wait);
		} catch (TelviroMediaException e) {
			throw new PhoneApiException(e.getMessage());
		}

	}

	@Override
	public void playDate(Date inputDate, TimeZone timezone, String dateFormat, String playTypeOption,
			String parameter, boolean wait) {
		getPlayer().playDate(inputDate, timezone, dateFormat, playTypeOption, parameter, wait);
	}

	@Override
	public String getASR(String grammar, String grammarType) {
		return getASR(grammar, grammarType, null, null);
	}

	@Override
	public String getASR(String grammar, String grammarType, String recordPath, String recordFormat) {
		String asr = null;
		validateConnection();
		try {
			asr = getRecognizer().getASR(grammar, grammarType, recordPath, recordFormat);
		} catch (TelviroMediaException e) {
			throw new PhoneApiException(e.getMessage());
		}
		validateConnection();

		return asr;
	}

	@Override
	public void record(PlayType inMessage, String outMessage,
			String endTones, int timeLimit, boolean clearPrevious) {
		record(inMessage, outMessage, endTones, timeLimit, clearPrevious,
				getLanguage());
	}

	@Override
	public void record(PlayType inMessage, String outMessage,
			String endTones, int timeLimit, boolean clearPrevious,
			String language) {
		clearDTMF();
		// first play the message if it exists
		if (isRecording(PlayType.PHRASE, TEXTS[0]))
			play(PlayType.PHRASE, TEXTS[0], "");

		getRecorder().record(inMessage, outMessage, endTones, timeLimit,
				clearPrevious, language);

		clearDTMF();
		validateConnection();

	}

	@Override
	public boolean isRecording(PlayType type, String name) {
		return isRecording(type, name, null, getLanguage());
	}

	@Override
	public boolean isRecording(PlayType type, String name, String parameter) {
		return isRecording(type, name, parameter, getLanguage());
	}

	@Override
	public boolean isRecording(PlayType type, String name, String parameter,
			String language) {
		return getRecorder().isRecording(type, name, parameter, language);
	}

	@Override
	public void deleteRecording(String name, PlayType type, String parameter,
			String language) {
		getRecorder().deleteRecording(name, type, parameter, language);
	}

	@Override
	public void setLanguage(String id) {
		Language[] language = new Language[1];
		getHelper().findVoiceLanguage(id, language, getPhoneInstallDir());
		if (getCall() == null) {
			setLanguageLocale(language[0].getLocale());
		} else {
            try {
                getCall().setVoiceLanguage(language[0].getLocale());
            } catch (PhoneHalException e) {
                throw new PhoneApiException(logString(LogMessages.FAILED_SET_VOICE_LANG,
                        new Object[]{id, e.getMessage()}));
            }
        }
		this.language = id;
	}

	@Override
	public void setTtsPersonality(String voice) {
		getCall().setTtsPersonality(voice);
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public boolean isPaused() {
		return true;
	}

	@Override
	public void setParameter(String name, Object a) {
	}

	@Override
	public Object getParameter(String name) {
		return null;
	}

	@Override
	public boolean isTtsSupported() {
		return true;
	}

	@Override
	public boolean isAsrSupported() {
		return true;
	}

	@Override
	public boolean isOffhook() {
		return true;
	}

	public void incomingCall() {
	}

	@Override
	public void callerHangUp() {
	}

	@Override
	public void onStateChanged(SipCall call, SipCallState state) {
		if (getCall() == null) {
			return;
		}

		if (!call.getCallId().equalsIgnoreCase(getCall().getCallId())) {
			return;
		}

		logDebug(LogMessages.INFORM_CALL_STATE_CHANGED, new Object[] {
				call.getCallId(), state.name() });

		if (state == SipCallState.ENDED) {
			if (getRegistrationService().isSettingsFromServiceProvider()) {
				try {
					getRegistrationService().unregister();
				} catch (TelviroSipException e) {
					logError(LogMessages.SIP_EXCEPTION, new Object[] { e.getMessage() });
				}
			}
		}
	}

	@Override
	public void onStateChanged(SipRegistrationService registration, SipRegistrationState state) {

		logDebug(LogMessages.INFORM_REGISTRATION_STATE_CHANGED, new Object[] { registration.getAccount().getSipUri(), state.name() });

		if (state == SipRegistrationState.CONNECTION_FAILED
				|| state == SipRegistrationState.REGISTERED
				|| state == SipRegistrationState.UNREGISTERED
				|| state == SipRegistrationState.AUTHENTICATION_FAILED) {
			synchronized (this) {
				notifyAll();
			}
		}

	}

	@Override
	public void onStateChanged(SipParticipant participant, SipParticipantState state) {
		if (getCall() == null || getCall().getCallParticipantsCount() <= 0) {
			return;
		}
		
		// ignore the old participants, in transfer.
		if (getCall().findParticipant(participant.getId()) == null) {
			return;
		}		

		logDebug(LogMessages.INFORM_PARTICIPANT_STATE_CHANGED, new Object[] {
				participant.getCanonicalName(), state.name() });

		if (state == SipParticipantState.CONNECTED
				|| state == SipParticipantState.DISCONNECTED
				|| state == SipParticipantState.FAILED
				|| state == SipParticipantState.BUSY
				|| state == SipParticipantState.HOLD) {
			synchronized (this) {
				notifyAll();
			}
		}

	}

	@Override
	public void onReceiveDtmfData(SipCall call, int dtmfDigit) {
		if (getCall() == null) {
			return;
		}
		
		if (!call.getCallId().equalsIgnoreCase(getCall().getCallId())) {
			return;
		}

		// return to waiting block
		synchronized (this) {
			notifyAll();
		}

		// stop audio emission.
		call.forceToStopSendingData();

		logDebug(LogMessages.GET_DTMF_DIGIT, new Object[] { dtmfDigit, call.getCallId() });
	}

	@Override
	public PhoneCallService cloneSettings() {
		return new SipPhoneCallService(this);
	}

	@Override
	public TransferResult transfer(String destPhone) {
		TransferResult result = TransferResult.ERROR;

		if (getParticipant().getState() == SipParticipantState.CONNECTED) {
			StringBuffer sb = new StringBuffer();
			sb.append(TEXTS[1]);
			sb.append(destPhone);
			sb.append("");
			sb.append(getRegistrationService().getAccount().getServerAddress());

			try {
				synchronized (this) {
					result = getCallService().transfer(getParticipant(), sb.toString());
					if (result == TransferResult.SUCCESS) {
						wait(getCallTimeout() * 1000);
					}
				}
			} catch (Exception e) {
				logError(LogMessages.SIP_EXCEPTION, new Object[] { e });
				result = TransferResult.ERROR;
			}
			if (result == TransferResult.ERROR) {
				return result;
			}

			// check again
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
		return result;
	}

	@Override
	public TransferResult transfer(PhoneCallService destService) {
		TransferResult result = TransferResult.ERROR;

		if (getParticipant().getState() == SipParticipantState.HOLD) {
			try {
				synchronized (this) {
					result = getCallService().transfer(
							getParticipant(), ((SipPhoneCallService) destService).getParticipant());
					if (result == TransferResult.SUCCESS) {
						wait(getCallTimeout() * 1000);
					}
				}
			} catch (Exception e) {
				logError(LogMessages.SIP_EXCEPTION, new Object[] { e });
				result = TransferResult.ERROR;
			}
			if (result == TransferResult.ERROR) {
				return result;
			}

			// check again
			if (getParticipant().getState() == SipParticipantState.NOTIFIED
					|| getParticipant().getState() == SipParticipantState.DISCONNECTED
					|| getParticipant().getState() == SipParticipantState.REFER_ACCEPTED) {

				((SipPhoneCallService) destService).waitForTransferSuccess();

				result = TransferResult.SUCCESS;
			} else if (getParticipant().getState() == SipParticipantState.FAILED) {
				result = TransferResult.ERROR;
			} else {
				result = TransferResult.NO_ANSWER;
			}
		}
		return result;
	}

	@Override
	public boolean hold() {
		try {
			if (getParticipant().getState() == SipParticipantState.CONNECTED) {

				synchronized (this) {
					getCallService().holdParticipient(getParticipant());
					wait(getCallTimeout() * 1000);
				}

				if (getParticipant().getState() == SipParticipantState.HOLD) {
					return true;
				} else {
					logError(LogMessages.SIP_HOLD_FAILED, new Object[] { getParticipant().getState() });
				}
			} else {
				logError(LogMessages.SIP_CANNOT_HOLD, new Object[] { getParticipant().getState() });
			}
		} catch (Exception e) {
			logError(LogMessages.SIP_EXCEPTION, new Object[] { e });
		}
		return false;
	}

	@Override
	public boolean unhold() {
		try {
			if (getParticipant().getState() == SipParticipantState.HOLD) {
				synchronized (this) {
					getCallService().unholdParticipient(getParticipant());
					wait(getCallTimeout() * 1000);
				}

				if (getParticipant().getState() == SipParticipantState.CONNECTED) {
					return true;
				} else {
					logError(LogMessages.SIP_UNHOLD_FAILED, new Object[] { getParticipant().getState() });
				}
			} else {
				logError(LogMessages.SIP_CANNOT_UNHOLD, new Object[] { getParticipant().getState() });
			}
		} catch (Exception e) {
			logError(LogMessages.SIP_EXCEPTION, new Object[] { e });
		}
		return false;
	}

	@Override
	public boolean stopPlay() {
		if (getCall() != null) {
			getCall().forceToStopSendingData();
			return true;
		}

		return false;
	}

	@Override
	public boolean isConnected() {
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

	@Override
	public boolean isSIP() {
		return true;
	}

	@Override
	public boolean isPSTN() {
		return false;
	}

	@Override
	public boolean waitForSilence(int timeOut, int silenceThreshold) {
		if (getCall() == null) {
			throw new FoundationSuppressLogStackTraceException(logString(LogMessages.CALL_WAIT_SILENCE_FAILED));
		}
		try {
			return getCall().waitForSilence(timeOut, silenceThreshold);
		} catch (TelviroMediaException e) {
			throw new PhoneApiException(e.getMessage());
		}
	}

	@Override
	public String getCallConnectResultDescription() {
		return "";
	}

	/**
	 * Synchronized because wait needs the monitor of the destination instance. That instance's
	 * participant callbacks wake it, and it returns at once if the participant already shows a
	 * completed state.
	 */
	private synchronized void waitForTransferSuccess() {

		if (getParticipant() == null) {
			return;
		}

		if (getParticipant().getState() != SipParticipantState.NOTIFIED
				&& getParticipant().getState() != SipParticipantState.DISCONNECTED
				&& getParticipant().getState() != SipParticipantState.REFER_ACCEPTED) {

			// wait for a success event.
			try {
				wait(getCallTimeout() * 1000);
			} catch (Exception e) {
				logError(LogMessages.SIP_EXCEPTION, new Object[] { e });
			}

		}
	}

	/**
	 * An empty stored locale means setLanguage was not called before dialing, so the locale is
	 * resolved from the language id and install directory.
	 */
	public void initialVoiceLanguage() {
		if (StringUtility.isEmptyString(getLanguageLocale())) {
			Language[] language = new Language[1];
			getHelper().findVoiceLanguage(getLanguage(), language, getPhoneInstallDir());
			getCall().setVoiceLanguage(language[0].getLocale());
		} else {
			getCall().setVoiceLanguage(getLanguageLocale());
		}
	}

	/**
	 * Only the call's presence and PROCESSING state are checked, not the participant.
	 */
	private void validateConnection() {
		if (getCall() == null) {
			throw new PhoneHangupException(logString(LogMessages.PHONE_DISCONNECTED));
		}

		if (getCall().getState() != SipCallState.PROCESSING) {
			throw new PhoneHangupException(logString(LogMessages.PHONE_DISCONNECTED));
		}
	}

	/**
	 * Waits in TIMEOUT_COUNT slices until the buffer holds expectedLength digits. Each wake, early
	 * or timed, uses one slice, and a disconnect ends the loop. For example, with expectedLength 4
	 * and buffer 12345, it returns 1234 and clears four digits, leaving 5 buffered. A buffer
	 * shorter than expected is cleared and raises PhoneTimeoutException. With expectedLength 0 it
	 * returns the buffer unchanged, without waiting or clearing.
	 */
	private String getDTMFWithoutStopTones(int expectedLength, int timeout)
			throws TelviroMediaException {
		String dtmfString;
		peekDTMF();

		// Integer division gives the slice length: a 5 s timeout gives 5000 / 10 = 500 ms, and a 0
		// s timeout gives 0.
		int expectedTimeout = timeout * 1000 / TIMEOUT_COUNT;
		int timeoutCount = TIMEOUT_COUNT;

		for (dtmfString = peekDTMF(); dtmfString.length() < expectedLength && timeoutCount > 0;) {

			synchronized (this) {
				try {
					this.wait(expectedTimeout);
				} catch (InterruptedException e) {
					// woken early; check the digits collected so far
				}
			}

			if (!isConnected()) {
				break;
			}

			dtmfString = peekDTMF();
			timeoutCount--;
		}

		if (expectedLength > 0 && dtmfString.length() > expectedLength) {
			dtmfString = dtmfString.substring(0, expectedLength);
			getCall().clearDtmf(expectedLength);
		} else if (expectedLength > 0 && (dtmfString.length() == expectedLength)) {
			getCall().clearDtmf(expectedLength);
		} else if (expectedLength > 0 && dtmfString.length() < expectedLength) {
			getCall().clearDtmf();
			throw new PhoneTimeoutException(logString(LogMessages.DTMF_TIMEOUT));
		}

		return dtmfString;
	}

	/**
	 * Waits until the stop tone appears, the buffer reaches expectedLength, a disconnect happens
	 * or the slices run out. Reaching the length breaks without using a slice. With stop tone #
	 * and buffer 12#, the index is 2, so 12 is returned and three digits, including the tone, are
	 * cleared. Without a stop tone and with expectedLength 0, the buffer is cleared and a timeout
	 * is thrown.
	 */
	private String getDTMFWithStopTones(int expectedLength, int timeout, String stopTone)
			throws TelviroMediaException {
		String dtmfString = peekDTMF();

		// The first search uses indexOf on the buffer; later passes use the helper's findStopTone.
		int stopToneIndex = dtmfString.indexOf(stopTone);

		int expectedTimeout = timeout * 1000 / TIMEOUT_COUNT;
		int timeoutCount = TIMEOUT_COUNT;

		for (; stopToneIndex < 0 && timeoutCount > 0;) {

			synchronized (this) {
				try {
					this.wait(expectedTimeout);
				} catch (InterruptedException e) {
					// woken early; check the digits collected so far
				}
			}

			if (!isConnected()) {
				break;
			}

			dtmfString = peekDTMF();

			stopToneIndex = getHelper().findStopTone(dtmfString, stopTone);

			if (expectedLength > 0 && dtmfString.length() >= expectedLength) {
				break;
			} else {
				timeoutCount--;
			}
		}

		if (stopToneIndex < 0) {
			if (expectedLength > 0 && dtmfString.length() > expectedLength) {
				dtmfString = dtmfString.substring(0, expectedLength);
				getCall().clearDtmf(expectedLength);
			} else if (expectedLength > 0 && dtmfString.length() == expectedLength) {
				getCall().clearDtmf(expectedLength);
			} else {
				getCall().clearDtmf();
				throw new PhoneTimeoutException(logString(LogMessages.DTMF_TIMEOUT));
			}
		} else {
			dtmfString = dtmfString.substring(0, stopToneIndex);
			getCall().clearDtmf(stopToneIndex + 1);
		}

		return dtmfString;
	}

	private SipCall getCall() {
		return call;
	}

	/**
	 * Replacing the call does not rebuild a player, recorder or recognizer already created for an
	 * earlier call.
	 */
	public void setCall(SipCall call) {
		this.call = call;
	}

	private SipCallService getCallService() {
		return callService;
	}

	public void setCallService(SipCallService callService) {
		this.callService = callService;
	}

	private SipParticipant getParticipant() {
		return participant;
	}

	public void setParticipant(SipParticipant participant) {
		this.participant = participant;
	}

	private SipRegistrationService getRegistrationService() {
		return registrationService;
	}

	public void setRegistrationService(
			SipRegistrationService registrationService) {
		this.registrationService = registrationService;
	}

	public EngineSetting getGeneralEngineSettings() {
		return getEngineSetting();
	}

	private SipEngineSetting getEngineSetting() {
		return engineSetting;
	}

	public void setEngineSetting(SipEngineSetting engineSetting) {
		this.engineSetting = engineSetting;
	}

	/**
	 * The engine directory is passed to the helper for language lookup and to every media
	 * component.
	 */
	protected String getPhoneInstallDir() {
		return getEngineSetting().getPhoneEngineDirectory();
	}

	private Player getPlayer() {
		if (player == null) {
			player = new Player(getPhoneInstallDir(), getDefaultPlayDateFormat(), getLanguage(), getCall());
		}
		return player;
	}

	private String getLanguage() {
		return language;
	}

	private Recorder getRecorder() {
		if (recorder == null) {
			recorder = new Recorder(
					getCall(),
					getLanguage(),
					(SipDeviceEngine) getHelper().getDeviceEngine(),
					getPhoneInstallDir());
		}
		return recorder;
	}

	private Recognizer getRecognizer() {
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

	@Override
	public void setCheckVoice(boolean checkVoice) {
		this.checkVoice = checkVoice;
	}

	public int getCallInTimeout() {
		return callInTimeout;
	}

	public void setCallInTimeout(int callInTimeout) {
		this.callInTimeout = callInTimeout;
	}

	private PhoneCallServiceHelper getHelper() {
		return helper;
	}

	/**
	 * Only a one-character input has that character XORed with 0x1a before decoding; longer or
	 * empty input is returned unchanged.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x1a;
		}
		return chars;
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5. For example, position 7
	 * gives 7 % 5 = 2 and so key 97. The result is interned.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 92;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 97;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 26;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
