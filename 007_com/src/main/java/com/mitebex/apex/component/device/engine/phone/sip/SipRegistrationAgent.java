/*
 * Keeps a list of SIP registrations, each pairing a registration service with a listener entity,
 * and uses this object's monitor both to guard that list and to wait for registration replies.
 * Both register methods build an account property map from engine and registration settings. They
 * reuse a service whose SIP URI already matches, and otherwise call doRegistration, which creates
 * services through the factory, starts registration and waits until onStateChanged calls
 * notifyAll. Each registered service reports incoming calls to its RegistrationEntity, which
 * checks capacity and organization rules, records whether to reject, and submits an inbound task.
 * initialize must run before any registration attempt, and shutdownAllService unregisters and
 * shuts down services one at a time.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.InboundTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipAccount;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipServiceFactory;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipIncomingCallListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipAttTTSWrapper;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipSapiASRWrapper;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipSapiTTSWrapper;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationStateChangeListener;
import com.mitebex.apex.model.engines.providers.SipServiceProvider;
import com.mitebex.apex.model.engines.settings.SipEngineSetting;
import com.mitebex.apex.model.engines.settings.SipRegistrationSetting;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.services.utils.OrgReservedCapacity;
import com.mitebex.apex.services.utils.ReservedCapacityCalculator;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the state-change listener for every service it creates. The methods that change the
 * registration list are synchronized on this instance, and the waits in doRegistration and
 * shutdownAllService release that same monitor so onStateChanged can deliver notifyAll.
 */
public class SipRegistrationAgent extends TelviRoObject implements SipRegistrationStateChangeListener {
    /**
     * Holds only services that reached REGISTERED; doRegistration adds them, and removeService and
     * clear take them out.
     */
    private List<RegistrationEntity> registrationServices = new ArrayList<RegistrationEntity>();
    private SipInboundTaskFactory inboundTaskFactory;
    private InboundTaskFacilitator inboundTaskFacilitator;
    private SipDeviceEngine deviceEngine;
    private SipServiceFactory sipServiceFactory;
    /**
     * Threshold for concurrent incoming calls, summed over all services, above which a new inbound
     * call must also obtain a Resource from the resource manager. For example, with a value of 4,
     * a total of 4 needs no resource while a total of 5 does.
     */
    private int maxReservedInboundCall = 0;
    /**
     * Seconds that shutdownAllService waits per service for a state change; multiplied by 1000 for
     * Object.wait.
     */
    private static final int SHUTDOWN_TIMEOUT = 5;
    /**
     * Set by initialize and cleared by unInitialize; doRegistration stops as soon as it finds this
     * false at the start of an attempt.
     */
    private boolean initialized;
    /**
     * These integer settings are copied as strings into each new account's properties by both
     * register overloads, so changing them affects only accounts registered afterwards.
     */
    private int silenceFactor;
    private int voiceDetectDuration;
    private int asrTimeout;
    private int extWaitTimeout;

    private int asrGrammarId;
    private boolean keepRegistrationTimeoutFromUI;

    // Breaks out of the registration retries in doRegistration when set
    private AtomicBoolean stopNow = new AtomicBoolean();

    /**
     * Defaults to true and is written as Boolean text into every new account's properties.
     */
    private boolean sendCancellationRegistration = true;

    /**
     * Source of extra Resources for inbound calls once the reserved count is exceeded;
     * canHandleNewInboundCall takes one resource out per call that needs it.
     */
    private SipResourceManager resourceManager;

    /**
     * One lock per lower-cased SIP URI. The service-provider register overload creates these on
     * demand under the monitor, so that concurrent registrations of the same account run one after
     * another.
     */
    private Map<String, ReentrantLock> registerationLock = new HashMap<String, ReentrantLock>();

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        // Every entry passes through unmask and then decode. The loop keeps positions, so
        // STRINGS[i] always comes from encoded[i], and the rest of the class addresses entries
        // only by index.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(unmask(encoded[i]));
        }
    }

    /**
     * Marks the agent as initialized.
     *
     * @throws IOException
     */
    synchronized void initialize() throws IOException {
        // Idempotent: a second call while already initialized does nothing.
        if (!isInitialized()) {
            setInitialized(true);
        }
    }

    /**
     * Marks the agent as not initialized and wakes up waiting registrations.
     *
     * @throws IOException
     */
    synchronized void unInitialize() throws IOException {
        // notifyAll wakes any thread blocked in wait on this monitor, such as a registration
        // waiting for a reply. doRegistration checks the flag again before its next attempt and
        // stops there.
        if (isInitialized()) {
            setInitialized(false);
            notifyAll();
        }
    }

    /**
     * Method to immediately update engine settings.
     *
     * @param sipEngineSetting
     */
    synchronized void changeAccountProperties(SipEngineSetting sipEngineSetting) {
        // Resolves the TTS and ASR engines again from the new settings, then sets six properties
        // on every account already registered. Accounts registered later get their values from
        // register instead.
        String ttsPersonalityMatched = null;
        List<RegistrationEntity> services = getRegistrationServices();
        String newPersonality = sipEngineSetting.getTtsEnginePersonality();
        String newASRPersonality = sipEngineSetting.getASREngineName();
        String defaultLanguage = sipEngineSetting.getDefaultInitialLanguage();
        String ttsEngineServer = sipEngineSetting.getTtsEngineServer();
        int ttsEnginePort = sipEngineSetting.getTtsEnginePort();
        String asrPersonality = null;

        // TTS matching needs both a personality and a default language. Which wrapper is asked
        // depends on whether a system property named in the string table starts with another table
        // string.
        if (!StringUtility.isEmptyString(newPersonality) && !StringUtility.isEmptyString(defaultLanguage)) {
            if (System.getProperty(STRINGS[35]).toLowerCase().startsWith(STRINGS[34])) {
                ttsPersonalityMatched = SipSapiTTSWrapper.findBestMatchedTtsEngine(newPersonality, defaultLanguage);
            } else {
                ttsPersonalityMatched = SipAttTTSWrapper.findBestMatchedTtsEngine(ttsEngineServer, ttsEnginePort, newPersonality, defaultLanguage);
            }
        }

        // ASR matching happens only under the same property condition as the first TTS wrapper;
        // otherwise asrPersonality stays null and the configured name is kept.
        if (!StringUtility.isEmptyString(newASRPersonality) && !StringUtility.isEmptyString(defaultLanguage) && System.getProperty(STRINGS[35]).toLowerCase().startsWith(STRINGS[34])) {
            asrPersonality = SipSapiASRWrapper.findBestMatchedAsrEngine(newASRPersonality, defaultLanguage);
        }
        // A match replaces the configured value only if it is non-empty, so an empty lookup result
        // keeps the configured personality.
        if (!StringUtility.isEmptyString(ttsPersonalityMatched)) {
            newPersonality = ttsPersonalityMatched;
        }
        if (!StringUtility.isEmptyString(asrPersonality)) {
            newASRPersonality = asrPersonality;
        }

        // Logs whether the configured engine is used as it is or replaced. For example, a
        // configured A matched to B logs the forced-use message with both names.
        if (sipEngineSetting.getTtsEnginePersonality().equalsIgnoreCase(newPersonality)) {
            logInfo(LogMessages.TTS_USE_ENGINE, newPersonality);
        } else {
            logInfo(LogMessages.TTS_FORCE_USE_ENGINE, sipEngineSetting.getTtsEnginePersonality(), newPersonality);
        }

        // ASR logging follows the same system-property check as the matching above.
        if (System.getProperty(STRINGS[35]).toLowerCase().startsWith(STRINGS[34])) {
            if (sipEngineSetting.getASREngineName().equalsIgnoreCase(newASRPersonality)) {
                logInfo(LogMessages.ASR_USE_ENGINE, newASRPersonality);
            } else {
                logInfo(LogMessages.ASR_FORCE_USE_ENGINE, sipEngineSetting.getASREngineName(), newASRPersonality);
            }
        } else {
            logInfo(LogMessages.ASR_ENGINE_NOT_AVAILABLE);
        }

        // Apply the new settings to every registered account
        for (RegistrationEntity entity : services) {
            // Only these six keys are set here; server, port and the other keys written in
            // register are not touched.
            entity.getService().getAccount().addProperty(STRINGS[33], newPersonality);
            entity.getService().getAccount().addProperty(STRINGS[36], newASRPersonality);
            entity.getService().getAccount().addProperty(STRINGS[12], sipEngineSetting.getCodec());
            entity.getService().getAccount().addProperty(STRINGS[28], Integer.toString(sipEngineSetting.getGreetingLength()));
            entity.getService().getAccount().addProperty(STRINGS[15], Integer.toString(sipEngineSetting.getHumanSilence()));
            entity.getService().getAccount().addProperty(STRINGS[19], Integer.toString(sipEngineSetting.getSilenceThreshold()));
        }
    }

    /**
     * Registers the account described by a registration setting, or returns the existing service
     * for the same SIP URI. Returns null when doRegistration does not reach REGISTERED. The whole
     * method holds the monitor, and the wait inside doRegistration releases it while a reply is
     * pending.
     */
    synchronized SipRegistrationService register(SipEngineSetting sipEngineSetting, SipRegistrationSetting registrationSetting) {
        SipRegistrationService registrationService = null;
        String serverAddress = registrationSetting.getServerAddress();
        Map<String, String> prop = new HashMap<String, String>();
        // Server and proxy endpoints, SIP domain, display name, local endpoint and session timeout
        // come from the registration setting. One key always receives the same fixed table entry.
        prop.put(STRINGS[13], serverAddress);
        prop.put(STRINGS[9], Integer.toString(registrationSetting.getServerPort()));
        prop.put(STRINGS[32], STRINGS[21]);
        prop.put(STRINGS[23], registrationSetting.getSipDomain());
        prop.put(STRINGS[18], registrationSetting.getProxyAddress());
        prop.put(STRINGS[16], Integer.toString(registrationSetting.getProxyPort()));
        // The display name falls back to the user account when empty. For example, an empty
        // display name with account 1001 stores 1001.
        if (StringUtility.isEmptyString(registrationSetting.getDisplayName())) {
            prop.put(STRINGS[7], registrationSetting.getUserAccount());
        } else {
            prop.put(STRINGS[7], registrationSetting.getDisplayName());
        }
        prop.put(STRINGS[29], Integer.toString(registrationSetting.getLocalPort()));
        prop.put(STRINGS[22], registrationSetting.getLocalAddress());
        prop.put(STRINGS[5], Integer.toString(registrationSetting.getSessionTimeout()));

        // Set personalities
        setPersonality(sipEngineSetting, prop);

        // The remaining values mix agent-wide settings (grammar id, silence factor, voice detect
        // duration, timeouts, flags) with per-engine and per-registration values. Numbers and
        // booleans are stored in their string form.
        prop.put(STRINGS[14], Integer.toString(getAsrGrammarId()));
        prop.put(STRINGS[12], sipEngineSetting.getCodec());
        prop.put(STRINGS[19], Integer.toString(sipEngineSetting.getSilenceThreshold()));
        prop.put(STRINGS[25], Integer.toString(getSilenceFactor()));
        prop.put(STRINGS[28], Integer.toString(sipEngineSetting.getGreetingLength()));
        prop.put(STRINGS[15], Integer.toString(sipEngineSetting.getHumanSilence()));
        prop.put(STRINGS[31], Integer.toString(getVoiceDetectDuration()));
        prop.put(STRINGS[11], Boolean.toString(isSendCancellationRegistration()));
        prop.put(STRINGS[17], Integer.toString(getExtWaitTimeout()));
        prop.put(STRINGS[6], Integer.toString(getAsrTimeout()));
        prop.put(STRINGS[24], Integer.toString(registrationSetting.getMinRtpPort()));
        prop.put(STRINGS[27], Integer.toString(registrationSetting.getMaxRtpPort()));
        prop.put(STRINGS[8], Integer.toString(registrationSetting.getDtmfPayloadType()));
        prop.put(STRINGS[20], sipEngineSetting.getTtsEngineServer());
        prop.put(STRINGS[30], Integer.toString(sipEngineSetting.getTtsEnginePort()));
        prop.put(STRINGS[26], Boolean.toString(isKeepRegistrationTimeoutFromUI()));
        // The node version comes from the device engine, so deviceEngine must be set before
        // registering.
        prop.put(STRINGS[10], getDeviceEngine().getNode().getVersion());

        // findService compares this account's SIP URI, ignoring case, against those of the
        // registered services.
        SipAccount account = new SipAccount(registrationSetting.getUserAccount(), registrationSetting.getPassword(), prop);

        // If we already having a service for this account, return the service,
        // Else
        // create one here

        registrationService = findService(account);
        // Only a new account triggers a registration attempt; a match returns the existing service
        // without checking its current state.
        if (registrationService == null) {
            registrationService = doRegistration(account, serverAddress, registrationSetting.getRegisterAttempts(), registrationSetting.getRegisterTimeout());
        }

        return registrationService;
    }

    /**
     * Variant for a service provider. Unlike the other overload, it picks the local address from
     * the least loaded existing service, adds no TTS server and port entries, and marks a newly
     * registered service as configured from a service provider. It is not synchronized as a whole;
     * it uses monitor sections and a per-account lock instead.
     */
    SipRegistrationService register(SipEngineSetting sipEngineSetting, SipServiceProvider serviceProvider) throws UnknownHostException {
        SipRegistrationService registrationService = null;
        String serverAddress = serviceProvider.getServerAddress();
        Map<String, String> prop = new HashMap<String, String>();
        prop.put(STRINGS[13], serverAddress);

        prop.put(STRINGS[9], Integer.toString(serviceProvider.getServerPort()));
        prop.put(STRINGS[32], STRINGS[21]);
        prop.put(STRINGS[23], serviceProvider.getSipDomain());
        prop.put(STRINGS[18], serviceProvider.getProxyAddress());
        prop.put(STRINGS[16], Integer.toString(serviceProvider.getProxyPort()));
        prop.put(STRINGS[7], StringUtility.isEmptyString(serviceProvider.getDisplayName()) ? serviceProvider.getUserAccount() : serviceProvider.getDisplayName());
        prop.put(STRINGS[29], Integer.toString(serviceProvider.getLocalPort()));
        // getLocalAddress may throw UnknownHostException when it falls back to the host address,
        // and this method passes that exception on.
        prop.put(STRINGS[22], getLocalAddress());
        prop.put(STRINGS[5], Integer.toString(serviceProvider.getSessionTimeout()));

        // setPersonality runs under the monitor; the property map itself is local to this call.
        synchronized (this) {
            // Set personalities
            setPersonality(sipEngineSetting, prop);
        }

        prop.put(STRINGS[14], Integer.toString(getAsrGrammarId()));
        prop.put(STRINGS[12], sipEngineSetting.getCodec());
        prop.put(STRINGS[19], Integer.toString(sipEngineSetting.getSilenceThreshold()));
        prop.put(STRINGS[25], Integer.toString(getSilenceFactor()));
        prop.put(STRINGS[28], Integer.toString(sipEngineSetting.getGreetingLength()));
        prop.put(STRINGS[15], Integer.toString(sipEngineSetting.getHumanSilence()));
        prop.put(STRINGS[31], Integer.toString(getVoiceDetectDuration()));
        prop.put(STRINGS[11], Boolean.toString(isSendCancellationRegistration()));
        prop.put(STRINGS[17], Integer.toString(getExtWaitTimeout()));
        prop.put(STRINGS[6], Integer.toString(getAsrTimeout()));
        prop.put(STRINGS[24], Integer.toString(serviceProvider.getMinRtpPort()));
        prop.put(STRINGS[27], Integer.toString(serviceProvider.getMaxRtpPort()));
        prop.put(STRINGS[8], Integer.toString(serviceProvider.getDtmfPayloadType()));
        prop.put(STRINGS[26], Boolean.toString(isKeepRegistrationTimeoutFromUI()));
        prop.put(STRINGS[10], getDeviceEngine().getNode().getVersion());

        SipAccount account = new SipAccount(serviceProvider.getUserAccount(), serviceProvider.getPassword(), prop);

        // Lower-casing the URI gives one lock to URIs that differ only in case, matching
        // findService's case-insensitive comparison.
        String accountUri = account.getSipUri().toLowerCase();
        ReentrantLock lock = null;
        // The check and creation of the lock must happen under the monitor, so that two threads
        // registering the same account get the same lock object.
        synchronized (this) {
            if (!getRegisterationLock().containsKey(accountUri)) {
                getRegisterationLock().put(accountUri, new ReentrantLock());
            }
            lock = getRegisterationLock().get(accountUri);
        }

        try {
            // The per-account lock matters because doRegistration's wait releases the monitor.
            // Without it, a second thread for the same URI could enter, find no registered service
            // yet, and start a second registration.
            lock.lock();
            // The monitor is taken after the account lock and released before unlock, so no thread
            // blocks on an account lock while holding the monitor.
            synchronized (this) {
                // If we already having a service for this account, return the
                // service, Else create one here
                registrationService = findService(account);
                if (registrationService == null) {
                    registrationService = doRegistration(account, serverAddress, serviceProvider.getRegisterAttempts(), serviceProvider.getRegisterTimeout());
                    // The provider flag is set only on a newly registered service; an existing
                    // service returned by findService is left unchanged.
                    if (registrationService != null) {
                        registrationService.setSettingsFromServiceProvider(true);
                    }
                }
            }
        } finally {
            // Released in finally so that a failing registration cannot leave the account locked
            // for later callers.
            lock.unlock();
        }

        return registrationService;
    }

    /**
     * Returns the service with the fewest active calls, keeping the earlier one on ties. For
     * example, counts 3, 1, 1 select the second. Returns null when nothing is registered.
     */
    synchronized SipRegistrationService getLowLoadedService() {
        SipRegistrationService lowLoadedService = null;
        List<RegistrationEntity> entities = getRegistrationServices();
        for (RegistrationEntity entity : entities) {
            if (null == lowLoadedService) {
                lowLoadedService = entity.getService();
            }
            if (lowLoadedService.getNumberActiveCalls() > entity.getService().getNumberActiveCalls()) {
                lowLoadedService = entity.getService();
            }
        }
        return lowLoadedService;
    }

    // Requests that a registration in progress stops retrying
    void stopNow(boolean stopIt) {
        // Only sets the atomic flag. doRegistration reads it before each attempt, so an attempt
        // already waiting for a reply runs until its wait ends.
        setStopNow(stopIt);
    }

    /**
     * Walks every registration, unregistering those that are REGISTERED or REGISTERING and waiting
     * up to SHUTDOWN_TIMEOUT seconds for a notify. It then shuts each service down whether or not
     * that succeeded. The list itself is not emptied here; clear does that.
     */
    synchronized void shutdownAllService() {
        List<RegistrationEntity> entities = getRegistrationServices();
        for (RegistrationEntity entity : entities) {
            try {
                SipRegistrationState state = entity.getService().getRegistrationState();
                // Services that have already failed or unregistered skip both the unregister and
                // the wait. Any other state still waits for a notify or the timeout, even without
                // an unregister call.
                if (state != SipRegistrationState.CONNECTION_FAILED && state != SipRegistrationState.UNREGISTERED && state != SipRegistrationState.AUTHENTICATION_FAILED) {
                    if (state == SipRegistrationState.REGISTERED || state == SipRegistrationState.REGISTERING) {
                        // shutdown the current call thread
                        entity.getService().getCallService().shutdown();
                        // unregister
                        entity.getService().unregister();
                    }
                    // wait for the registration state to change
                    wait(SHUTDOWN_TIMEOUT * 1000);
                }
            } catch (Exception e) {
                logWarn(LogMessages.SERVER_UNREGISTRATE_FAILED, e.getMessage());
            }
            // Runs even after an exception in the unregister path, so each service in the list
            // gets a shutdown call.
            entity.getService().shutdown();
        }
    }

    synchronized void clear() {
        // Drops all entries without shutting their services down.
        getRegistrationServices().clear();
    }

    synchronized boolean removeService(SipRegistrationService service) {
        Iterator<RegistrationEntity> iterator = getRegistrationServices().iterator();
        while (iterator.hasNext()) {
            // Compares by identity and removes at most the first matching entry; returns false
            // when the service is not in the list.
            if (iterator.next().getService() == service) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void onStateChanged(SipRegistrationService source, SipRegistrationState state) {
        // Being synchronized, this blocks until a waiting thread has released the monitor through
        // wait, and only then wakes it.
        logDebug(LogMessages.INFORM_REGISTRATION_STATE_CHANGED, source.getAccount().getSipUri(), state.name());
        // Only these four states wake waiters; any other state, such as REGISTERING, leaves
        // doRegistration waiting.
        if (state == SipRegistrationState.CONNECTION_FAILED || state == SipRegistrationState.REGISTERED || state == SipRegistrationState.UNREGISTERED || state == SipRegistrationState.AUTHENTICATION_FAILED) {
            notifyAll();
        }
    }

    public synchronized int getNumRegisteredSipService() {
        // Counts only services that reached REGISTERED and have not been removed.
        return getRegistrationServices().size();
    }

    @SuppressExceptionLogging
    private SipRegistrationService doRegistration(SipAccount account, String serverAddress, int registerAttempts, int registerTimeout) {
        SipRegistrationService registrationService = null;
        SipRegistrationService thisService = null;
        try {
            logInfo(LogMessages.REGISTRATION_BEGINS, registerAttempts, isStopNow());
            for (int i = 0; i < registerAttempts + 1 && !isStopNow(); i++) {

                logInfo(LogMessages.REGISTRATION_GEN, STRINGS[2]);

                // Checked on each attempt, so an unInitialize call between attempts ends the loop
                // without creating another service.
                if (!isInitialized()) {
                    logError(LogMessages.REGISTRATION_AGENT_NOT_INITIALIZED);
                    break;
                }

                logDebug(LogMessages.REGISTRATION_GEN, STRINGS[0]);
                thisService = getSipServiceFactory().createService();
                logDebug(LogMessages.REGISTRATION_GEN, STRINGS[3]);
                thisService.initialize(account);

                logDebug(LogMessages.REGISTRATION_GEN, STRINGS[4]);
                // Attaches this agent as listener before register, so a reply triggers
                // onStateChanged's notifyAll and ends the wait below early.
                thisService.registerStateChange(SipRegistrationAgent.this);
                logDebug(LogMessages.REGISTRATION_GEN, STRINGS[1]);
                thisService.register();
                logDebug(LogMessages.REGISTRATION_WAITFOR_REPLY, registerTimeout);
                // other accounts' state changes wake us too, so wait until this one leaves REGISTERING
                long waitMillis = registerTimeout * 1000L;
                long deadline = System.currentTimeMillis() + waitMillis;
                // The remaining time is recomputed after each wakeup, so notifications for other
                // accounts do not extend the total wait. For example, with 10 s and a wakeup after
                // 4 s, the next wait is about 6 s. The waitMillis > 0 guard keeps a timeout of 0
                // from calling wait(0), which would block with no time limit.
                while (waitMillis > 0 && thisService.getRegistrationState() == SipRegistrationState.REGISTERING) {
                    wait(waitMillis);
                    waitMillis = deadline - System.currentTimeMillis();
                }

                // Only a REGISTERED service becomes an entity, gets wired to receive incoming
                // calls, and is added to the list.
                if (thisService.getRegistrationState() == SipRegistrationState.REGISTERED) {
                    RegistrationEntity entity = new RegistrationEntity(this, thisService);
                    thisService.getCallService().registerIncomingCallEvent(entity);
                    getRegistrationServices().add(entity);
                    registrationService = thisService;
                    break;
                } else if (thisService.getRegistrationState() == SipRegistrationState.AUTHENTICATION_FAILED) {
                    logError(LogMessages.REGISTRATION_AUTHENTICATION_FAILED);
                    break;
                } else {
                    // Any other state, including still REGISTERING after the timeout, shuts this
                    // service down and moves on to the next attempt.
                    logWarn(LogMessages.REGISTRATION_WRONG_STATE, thisService.getRegistrationState());
                    try {
                        thisService.shutdown();
                    } catch (Exception e) {
                        logError(LogMessages.SERVER_SHUTDOWN_FAILED, e.getMessage());
                    }
                }
            }

            // the last service created is neither registered nor still registering
            if (thisService != null && thisService.getRegistrationState() != SipRegistrationState.REGISTERING && thisService.getRegistrationState() != SipRegistrationState.REGISTERED) {
                logError(LogMessages.SERVER_REGISTRATE_TIMEOUT, serverAddress);
            }
        } catch (Exception e) {
            // For an unknown host, whether thrown directly or as the cause, the stack trace is
            // left out and only the error line is logged.
            if (e instanceof UnknownHostException || e.getCause() instanceof UnknownHostException) {
            } else {
                logStackTrace(e);
            }
            logError(LogMessages.SERVER_INITIAL_FAILED, serverAddress, e.getMessage());
            // The finally block below still runs before this value is returned.
            return registrationService;
        } catch (Throwable cause) {
            logStackTrace(cause);
            logError(LogMessages.SERVER_INITIAL_FAILED, serverAddress, cause.getMessage());
            return registrationService;
        } finally {
            // release a service that did not end up registered
            if (thisService != null && thisService.getRegistrationState() != SipRegistrationState.REGISTERED) {
                // A REGISTERED service is not shut down here, so the one added to the list stays
                // in use.
                try {
                    thisService.shutdown();
                    logError(LogMessages.SERVER_REGISTRATE_FAILED, serverAddress);
                } catch (Exception e) {
                    logError(LogMessages.SERVER_SHUTDOWN_FAILED, e.getMessage());
                }
            }
        }
        return registrationService;
    }

    /**
     * Sums incoming calls over every registered service. At or below the reserved threshold, no
     * extra resource is needed and resourceHolder[0] stays null. Above it, a Resource is taken
     * from the manager and handed back through the one-element array. Returns false only when the
     * threshold is exceeded and no resource is left.
     */
    private synchronized boolean canHandleNewInboundCall(Resource[] resourceHolder) {
        int totalInboundCall = 0;
        boolean result = false;
        for (RegistrationEntity entity : getRegistrationServices()) {
            totalInboundCall += entity.getService().getNumberIncomingCalls();
        }

        if (totalInboundCall > getMaxReservedInboundCall()) {
            Resource resource = getResourceManager().getAndRemoveResource();
            if (resource == null) {
                return result;
            }

            resourceHolder[0] = resource;
        }
        result = true;
        return result;
    }

    /**
     * Linear, case-insensitive search by SIP URI, called from within synchronized code. Returns
     * the first match or null.
     */
    private SipRegistrationService findService(SipAccount sipAccount) {
        SipRegistrationService service = null;
        for (RegistrationEntity entity : getRegistrationServices()) {
            if (entity.getService().getAccount().getSipUri().equalsIgnoreCase(sipAccount.getSipUri())) {
                service = entity.getService();
                break;
            }
        }
        return service;
    }

    /**
     * Return the current local address in use by existing service agent, select
     * the one with least active calls to balance the load.
     *
     * @return Current local IP address being used by existing service agent
     * @throws UnknownHostException
     */
    private String getLocalAddress() throws UnknownHostException {
        // Starting empty means that with no registered services, or with an empty address on the
        // chosen service, the host's own address is used.
        String localSipAddress = "";
        int minActiveCall = Integer.MAX_VALUE;
        for (RegistrationEntity entity : getRegistrationServices()) {
            int activeCalls = entity.getService().getNumberActiveCalls();
            // Strict less-than keeps the first service on ties. For example, calls 2, 0, 0 pick
            // the second service's address.
            if (activeCalls < minActiveCall) {
                minActiveCall = activeCalls;
                localSipAddress = entity.getService().getAccount().getLocalSipAddress();
            }
        }

        if (StringUtility.isEmptyString(localSipAddress)) {
            // InetAddress.getLocalHost throws UnknownHostException if the local host name cannot
            // be resolved.
            localSipAddress = InetAddress.getLocalHost().getHostAddress();
        }
        return localSipAddress;
    }

    /**
     * Writes the TTS personality and the ASR engine name into prop. Each is replaced with a best
     * match from the wrappers when the needed settings are present. Both callers in this class
     * hold the monitor while calling it.
     */
    private void setPersonality(SipEngineSetting sipEngineSetting, Map<String, String> prop) {
        // find out the ttsPersonality to use
        String personality = sipEngineSetting.getTtsEnginePersonality();
        String asrPersonality = sipEngineSetting.getASREngineName();
        String defaultLanguage = sipEngineSetting.getDefaultInitialLanguage();
        String ttsEngineServer = sipEngineSetting.getTtsEngineServer();
        int ttsEnginePort = sipEngineSetting.getTtsEnginePort();
        if (!StringUtility.isEmptyString(personality) && !StringUtility.isEmptyString(defaultLanguage)) {
            String newPersonality = "";
            // Which TTS wrapper is asked depends on a system property, named in the string table,
            // starting with another table string.
            if (System.getProperty(STRINGS[35]).toLowerCase().startsWith(STRINGS[34])) {
                newPersonality = SipSapiTTSWrapper.findBestMatchedTtsEngine(personality, defaultLanguage);
            } else {
                newPersonality = SipAttTTSWrapper.findBestMatchedTtsEngine(ttsEngineServer, ttsEnginePort, personality, defaultLanguage);
            }
            if (personality.equalsIgnoreCase(newPersonality)) {
                logInfo(LogMessages.TTS_USE_ENGINE, personality);
            } else {
                logInfo(LogMessages.TTS_FORCE_USE_ENGINE, personality, newPersonality);
            }
            // Stores the match even when it differs from the configured name, so the account uses
            // the matched engine.
            prop.put(STRINGS[33], newPersonality);
        } else {
            // Without both a personality and a language, the configured value is stored as it is.
            logInfo(LogMessages.TTS_USE_ENGINE, personality);
            prop.put(STRINGS[33], personality);
        }

        // find out the asr personality to use
        if (!StringUtility.isEmptyString(asrPersonality) && !StringUtility.isEmptyString(defaultLanguage) && System.getProperty(STRINGS[35]).toLowerCase().startsWith(STRINGS[34])) {
            // ASR matching runs only under the same system-property condition as the first TTS
            // wrapper.
            String newASRPersonality = SipSapiASRWrapper.findBestMatchedAsrEngine(asrPersonality, defaultLanguage);
            prop.put(STRINGS[36], newASRPersonality);
            if (asrPersonality.equalsIgnoreCase(newASRPersonality)) {
                logInfo(LogMessages.ASR_USE_ENGINE, asrPersonality);
            } else {
                logInfo(LogMessages.ASR_FORCE_USE_ENGINE, asrPersonality, newASRPersonality);
            }
        } else {
            // Otherwise the configured ASR name is stored; when the property check fails, the ASR
            // engine is also logged as unavailable.
            prop.put(STRINGS[36], asrPersonality);
            if (System.getProperty(STRINGS[35]).toLowerCase().startsWith(STRINGS[34])) {
                logInfo(LogMessages.ASR_USE_ENGINE, asrPersonality);
            } else {
                logInfo(LogMessages.ASR_ENGINE_NOT_AVAILABLE);
            }
        }
    }

    private List<RegistrationEntity> getRegistrationServices() {
        return registrationServices;
    }

    public InboundTaskFacilitator getInboundTaskFacilitator() {
        return inboundTaskFacilitator;
    }

    public void setInboundTaskFacilitator(InboundTaskFacilitator inboundTaskFacilitator) {
        this.inboundTaskFacilitator = inboundTaskFacilitator;
    }

    public SipInboundTaskFactory getInboundTaskFactory() {
        return inboundTaskFactory;
    }

    public void setInboundTaskFactory(SipInboundTaskFactory inboundTaskFactory) {
        this.inboundTaskFactory = inboundTaskFactory;
    }

    public SipDeviceEngine getDeviceEngine() {
        return deviceEngine;
    }

    public void setDeviceEngine(SipDeviceEngine deviceEngine) {
        this.deviceEngine = deviceEngine;
    }

    public int getMaxReservedInboundCall() {
        return maxReservedInboundCall;
    }

    /**
     * Read on each inbound call, so a change applies from the next call on.
     */
    public void setMaxReservedInboundCall(int maxReservedInboundCall) {
        this.maxReservedInboundCall = maxReservedInboundCall;
    }

    public SipServiceFactory getSipServiceFactory() {
        return sipServiceFactory;
    }

    public void setSipServiceFactory(SipServiceFactory sipServiceFactory) {
        this.sipServiceFactory = sipServiceFactory;
    }

    private boolean isInitialized() {
        return initialized;
    }

    private void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Binds one registered service to the agent and receives that service's incoming-call events.
     * doRegistration creates one only after a successful registration.
     */
    static class RegistrationEntity implements SipIncomingCallListener {
        SipRegistrationService service;
        final SipRegistrationAgent agent;

        // Encoded string table, decoded once when the class is loaded
        private static final String[] ENTITY_STRINGS;

        static {
            // Same table pattern as the outer class, but using this nested class's own unmask and
            // decode.
            String[] encoded = { "", "", "", "" };
            ENTITY_STRINGS = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                ENTITY_STRINGS[i] = decode(unmask(encoded[i]));
            }
        }

        private RegistrationEntity(SipRegistrationAgent agent, SipRegistrationService service) {
            this.agent = agent;
            this.service = service;
        }

        /**
         * Decides whether the incoming call is to be rejected, recording the
         * decision and the organization in the task properties, and always
         * hands the call to the inbound task facilitator, which carries out a
         * rejection.
         */
        @Override
        @SuppressExceptionLogging
        public void onReceiveIncomingCall(SipParticipant participant) {
            // These properties carry what the inbound task needs: this entity, the service, the
            // caller, and the contact job, which is stored under two table keys.
            Properties param = new Properties();
            param.put(SipResourceKey.SIP_REG_AGENT, this);
            param.put(SipResourceKey.SIP_REGISTRATION_SERVICE, service);
            param.put(SipResourceKey.SIP_INBOUND_PARTICIPIANT, participant);
            ContactJob contactJob = makeInboundJob();
            param.put(ENTITY_STRINGS[2], contactJob);
            param.put(ENTITY_STRINGS[3], contactJob);

            // The one-slot array lets canHandleNewInboundCall hand back a Resource; it stays null
            // when no extra resource was needed.
            Resource[] resourceHolder = new Resource[1];
            resourceHolder[0] = null;
            agent.logInfo(LogMessages.RECEIVE_INBOUND_CALL, participant.getAddress());
            Organization organization = null;
            // Calls a synchronized agent method, so this waits for any registration or shutdown
            // that currently holds the monitor.
            if (agent.canHandleNewInboundCall(resourceHolder)) {
                long orgID = -1;
                // Starts as not rejected; each later check can only switch it to true.
                param.put(SipResourceKey.SIP_REJECT_CALL, false);
                try {
                    // When this organization-service check is true, the caller's display name
                    // chooses the organization; otherwise the default organization is used and no
                    // quota check runs.
                    if (agent.getDeviceEngine().getOrganizationService().isMSPInstalled()) {
                        List<String> orgNames = agent.getDeviceEngine().getOrganizationService().getAllOrganizationNames();
                        // The name is trimmed and lower-cased for the lookup in the name list, so
                        // " Sales " matches an entry "sales". The trimmed but not lower-cased name
                        // is then passed to getOrganizationByName.
                        String participantName = participant.getDisplayName().trim();

                        if (orgNames.contains(participantName.toLowerCase())) {
                            organization = agent.getDeviceEngine().getOrganizationService().getOrganizationByName(participantName);
                            param.put(ENTITY_STRINGS[1], organization.getName());
                            orgID = organization.getId();
                            param.put(ENTITY_STRINGS[0], orgID);

                            // Builds a ReservedCapacityCalculator from the count of active
                            // outbound threads and each organization's minimum inbound and
                            // outbound lines. The session counts per organization in each
                            // direction then decide whether this organization has inbound room.
                            long countOfActiveSIPOutboundThreads = agent.getDeviceEngine().getNotificationService().getCountOfActiveSIPOutboundThreads();
                            List<OrgReservedCapacity> orgCapacityList = new ArrayList<OrgReservedCapacity>();

                            for (OrgQuotas orgQuotas : agent.getDeviceEngine().getNotificationService().getAllOrgQuotaTotals()) {
                                // intValue narrows each quota value to int before it widens to
                                // long.
                                long inboundCapacity = orgQuotas.getMinVoiceLinesInbound().intValue();
                                long outboundCapacity = orgQuotas.getMinVoiceLinesOutbound().intValue();
                                long reservedOrgId = orgQuotas.getOrganization().getId();
                                OrgReservedCapacity orgReservedCapacity = new OrgReservedCapacity(reservedOrgId, inboundCapacity, outboundCapacity);
                                orgCapacityList.add(orgReservedCapacity);
                            }
                            Map<Long, Long> outboundSessions = agent.getDeviceEngine().getContactSessionService().getCountOfSessionsByOrg(SessionType.OUTBOUND);
                            Map<Long, Long> inboundSessions = agent.getDeviceEngine().getContactSessionService().getCountOfSessionsByOrg(SessionType.INBOUND);
                            ReservedCapacityCalculator reservedCapacityCalculator = new ReservedCapacityCalculator(countOfActiveSIPOutboundThreads, orgCapacityList);
                            if (!reservedCapacityCalculator.isInboundCapacityAvailable(orgID, outboundSessions, inboundSessions)) {
                                param.put(SipResourceKey.SIP_REJECT_CALL, true);
                                agent.logWarn(LogMessages.ORG_INBOUND_CALL_CAPACITY_EXCEEDED);
                            }
                            // Only a warning: when active lines fall below the total reserved
                            // lines, the call is still accepted unless already rejected.
                            if (reservedCapacityCalculator.isActiveLinesBelowReservedLines()) {
                                agent.logWarn(LogMessages.SIP_AVAILABLE_CAPACITY_BELOW_CONFIGURED_QUOTAS, reservedCapacityCalculator.getTotalActiveLines(), reservedCapacityCalculator.getTotalReservedLines());
                            }
                        } else {
                            // A caller name that matches no organization rejects the call.
                            param.put(SipResourceKey.SIP_REJECT_CALL, true);
                            agent.logError(LogMessages.PHONE_COMPANY_NAME_NOT_MATCH, participantName);
                        }

                    } else {
                        organization = agent.getDeviceEngine().getOrganizationService().getDefaultOrganization();
                        String orgName = organization.getName();
                        param.put(ENTITY_STRINGS[1], orgName);
                        orgID = organization.getId();
                        param.put(ENTITY_STRINGS[0], orgID);

                    }
                    // Status is checked only if no earlier rule rejected the call; a MAINTENANCE
                    // or TERMINATED organization rejects it.
                    if (!(Boolean) param.get(SipResourceKey.SIP_REJECT_CALL)) {
                        if (null != organization && (organization.getStatus() == OrganizationStatus.MAINTENANCE || organization.getStatus() == OrganizationStatus.TERMINATED)) {

                            param.put(SipResourceKey.SIP_REJECT_CALL, true);
                            agent.logWarn(LogMessages.SIP_COMPANY_INVALID_STATUS, organization.getStatus());
                        }
                    }

                } catch (Exception e) {
                    // Any exception during the lookups rejects the call and skips the remaining
                    // checks.
                    param.put(SipResourceKey.SIP_REJECT_CALL, true);
                    agent.logError(LogMessages.PHONE_COMPANY_EXCEPTION, e.getMessage());
                }

            } else {
                param.put(SipResourceKey.SIP_REJECT_CALL, true);
                // The log reports only this service's incoming count against the agent-wide
                // threshold, while the decision summed all services.
                agent.logWarn(LogMessages.TOO_MANY_INBOUND_CALL, getService().getNumberIncomingCalls(), getMaxInboundCall(), participant.getDisplayName());
            }

            // A task is created and submitted for every call, accepted or rejected; the resource
            // passed here may be null.
            EngineTask inboundTask = agent.getInboundTaskFactory().createTask(agent.getDeviceEngine(), resourceHolder[0], param);

            agent.getInboundTaskFacilitator().submit(inboundTask);
        }

        /**
         * Each call gets a new job whose session is marked INBOUND.
         */
        private ContactJob makeInboundJob() {
            ContactJob contactJob = new ContactJob();
            ContactSession session = new ContactSession();
            contactJob.setContactSession(session);
            session.setSessionType(SessionType.INBOUND);
            return contactJob;
        }

        private SipRegistrationService getService() {
            return service;
        }

        /**
         * Reads the agent's field directly; it is the same value that canHandleNewInboundCall
         * compares against.
         */
        private int getMaxInboundCall() {
            return agent.maxReservedInboundCall;
        }

        /**
         * Only a value of exactly one character gets an extra XOR with a fixed constant; longer
         * values pass through unchanged, and decode is applied to all of them.
         */
        private static char[] unmask(String value) {
            char[] chars = value.toCharArray();
            if (chars.length == 1) {
                chars[0] ^= 0x1c;
            }
            return chars;
        }

        /**
         * XORs each character with one of five keys chosen by position mod 5; for example, index 7
         * uses the third key. The result is interned so equal strings share one instance.
         */
        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 10;
                        break;
                    case 3:
                        mask = 61;
                        break;
                    default:
                        mask = 28;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            return new String(chars).intern();
        }
    }

    public int getSilenceFactor() {
        return silenceFactor;
    }

    public void setSilenceFactor(int silenceFactor) {
        this.silenceFactor = silenceFactor;
    }

    public int getVoiceDetectDuration() {
        return voiceDetectDuration;
    }

    public void setVoiceDetectDuration(int voiceDetectDuration) {
        this.voiceDetectDuration = voiceDetectDuration;
    }

    public int getAsrTimeout() {
        return asrTimeout;
    }

    public void setAsrTimeout(int asrTimeout) {
        this.asrTimeout = asrTimeout;
    }

    public int getExtWaitTimeout() {
        return extWaitTimeout;
    }

    public void setExtWaitTimeout(int extWaitTimeout) {
        this.extWaitTimeout = extWaitTimeout;
    }

    public SipResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(SipResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Atomic read, so registration loops see a stop request set by a thread that does not hold the
     * monitor.
     */
    public boolean isStopNow() {
        return stopNow.get();
    }

    private void setStopNow(boolean stopNow) {
        this.stopNow.set(stopNow);
    }

    public int getAsrGrammarId() {
        return asrGrammarId;
    }

    public void setAsrGrammarId(int asrGrammarId) {
        this.asrGrammarId = asrGrammarId;
    }

    private Map<String, ReentrantLock> getRegisterationLock() {
        return registerationLock;
    }

    public boolean isSendCancellationRegistration() {
        return sendCancellationRegistration;
    }

    public void setSendCancellationRegistration(boolean sendCancellationRegistration) {
        this.sendCancellationRegistration = sendCancellationRegistration;
    }

    public boolean isKeepRegistrationTimeoutFromUI() {
        return keepRegistrationTimeoutFromUI;
    }

    public void setKeepRegistrationTimeoutFromUI(boolean keepRegistrationTimeoutFromUI) {
        this.keepRegistrationTimeoutFromUI = keepRegistrationTimeoutFromUI;
    }

    /**
     * Same rule as the nested class's unmask, but with a different constant for one-character
     * values.
     */
    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x56;
        }
        return chars;
    }

    /**
     * Same scheme as the nested class's decode with its own five keys; called only from the static
     * initializer when the class loads.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 120;
                    break;
                case 1:
                    mask = 80;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 42;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
