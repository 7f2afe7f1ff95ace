/*
 * Keeps the set of SIP accounts this engine has registered and turns their incoming calls into
 * engine tasks. Each register overload builds an account property map from the engine and
 * registration settings, reuses a service already registered under the same SIP URI, or calls
 * doRegistration. doRegistration creates a service through the factory, registers it and waits on
 * this object's monitor until onStateChanged signals a final state. Successful services are
 * wrapped in RegistrationEntity objects in a shared list, which is read and changed mostly under
 * the monitor. initialize must have run for registration to proceed, and stopNow ends retry loops
 * early. Each entity listens for calls on its service, checks line capacity and the caller's
 * organization, and submits an inbound task that carries the accept or reject decision.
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
import com.mitebex.apex.model.location.Language;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class SipRegistrationAgent extends TelviRoObject implements SipRegistrationStateChangeListener {

    /**
     * Seconds that shutdownAllService waits on the monitor for each active service; it is
     * multiplied by 1000 because wait takes milliseconds.
     */
    private static final int SHUTDOWN_TIMEOUT = 5;

    // Encoded string tables, decoded once when the class is loaded
    private static final String[] STRINGS = new String[40];
    /**
     * Property keys that RegistrationEntity uses when it fills the task properties for an inbound
     * call.
     */
    private static final String[] ENTITY_STRINGS = new String[6];

    static {
        // Filled in the static initializer, so every slot is set before any instance reads a key
        // by index.
        for (int index = 0; index < STRINGS.length; index++) {
            STRINGS[index] = decodeAgentString("");
        }
        for (int index = 0; index < ENTITY_STRINGS.length; index++) {
            ENTITY_STRINGS[index] = decodeEntityString("");
        }
    }

    /**
     * Holds only services that reached REGISTERED in doRegistration. Later state changes do not
     * remove them; only removeService and clear do.
     */
    private List<RegistrationEntity> registrationServices = new ArrayList<RegistrationEntity>();

    private SipInboundTaskFactory inboundTaskFactory;
    private InboundTaskFacilitator inboundTaskFacilitator;
    private SipDeviceEngine deviceEngine;

    private SipServiceFactory sipServiceFactory;

    /**
     * Total number of inbound calls, summed over all services, that canHandleNewInboundCall
     * accepts without taking a resource from the resource manager. It defaults to 0.
     */
    private int maxReservedInboundCall = 0;

    /**
     * Set by initialize and cleared by unInitialize; doRegistration stops its attempts while this
     * is false.
     */
    private boolean initialized;

    private int silenceFactor;
    private int voiceDetectDuration;
    private int asrTimeout;
    private int extWaitTimeout;
    private int asrGrammarId;
    private boolean keepRegistrationTimeoutFromUI;

    /**
     * Atomic so stopNow can be set from another thread without taking the monitor, while the
     * doRegistration loop reads it before each attempt.
     */
    private AtomicBoolean stopNow = new AtomicBoolean();

    /**
     * Copied into each account's properties as the string "true" or "false".
     */
    private boolean sendCancellationRegistration = true;

    private boolean delaySDP;

    private SipResourceManager resourceManager;

    // one lock per SIP URI so the same account is not registered twice concurrently
    private Map<String, ReentrantLock> registerationLock = new HashMap<String, ReentrantLock>();

    /**
     * Repeat calls do nothing once the agent is initialized.
     */
    synchronized void initialize() throws IOException {
        if (!isInitialized()) {
            setInitialized(true);

        }
    }

    /**
     * notifyAll wakes every thread waiting on this monitor. Waiters in doRegistration and
     * shutdownAllService then re-check their own conditions or remaining time.
     */
    synchronized void unInitialize() throws IOException {
        if (isInitialized()) {
            setInitialized(false);
            this.notifyAll();
        }
    }

    /**
     * Pushes changed engine settings onto every registered account. The TTS personality and ASR
     * engine are resolved for the default language as in setPersonality, but the configured name
     * is kept whenever the matcher returns an empty result.
     */
    synchronized void changeAccountProperties(SipEngineSetting settings) {
        List<RegistrationEntity> rServices = getRegistrationServices();
        String ttsPersonality = settings.getTtsEnginePersonality();
        String asrEngine = settings.getASREngineName();
        String defaultLanguage = getLanguage(settings.getDefaultInitialLanguage());
        String ttsServer = settings.getTtsEngineServer();
        int ttsPort = settings.getTtsEnginePort();
        String matchedAsrEngine = null;
        String matchedTtsEngine = null;
        // A TTS match is attempted only when both the personality and the language are non-empty.
        // The system property named by STRINGS[36], compared case-insensitively against
        // STRINGS[37], picks the SAPI wrapper or the ATT wrapper.
        if (!StringUtility.isEmptyString(ttsPersonality) && !StringUtility.isEmptyString(defaultLanguage)) {
        	if(System.getProperty(STRINGS[36]).toLowerCase().startsWith(STRINGS[37]))
        		matchedTtsEngine = SipSapiTTSWrapper.findBestMatchedTtsEngine(ttsPersonality, defaultLanguage);
        	else
        		matchedTtsEngine = SipAttTTSWrapper.findBestMatchedTtsEngine(ttsServer, ttsPort, ttsPersonality, defaultLanguage);
        }
        // ASR matching exists only on the SAPI branch; otherwise the configured ASR name is
        // applied as it is.
        if (!StringUtility.isEmptyString(asrEngine) && !StringUtility.isEmptyString(defaultLanguage)
                && System.getProperty(STRINGS[36]).toLowerCase().startsWith(STRINGS[37]))
            matchedAsrEngine = SipSapiASRWrapper.findBestMatchedAsrEngine(asrEngine, defaultLanguage);
        if (!StringUtility.isEmptyString(matchedTtsEngine)) {
            ttsPersonality = matchedTtsEngine;
        }
        if (!StringUtility.isEmptyString(matchedAsrEngine)) {
            asrEngine = matchedAsrEngine;
        }

        // Comparing the configured name with the resolved one decides whether to log plain use or
        // a forced substitution.
        if (settings.getTtsEnginePersonality().equalsIgnoreCase(ttsPersonality)) {
            logInfo(LogMessages.TTS_USE_ENGINE, new Object[] { ttsPersonality });
        } else {
            logInfo(LogMessages.TTS_FORCE_USE_ENGINE,
                    new Object[] { settings.getTtsEnginePersonality(), ttsPersonality });
        }

        if (System.getProperty(STRINGS[36]).toLowerCase().startsWith(STRINGS[37])) {
            if (settings.getASREngineName().equalsIgnoreCase(asrEngine)) {
                logInfo(LogMessages.ASR_USE_ENGINE, new Object[] { asrEngine });
            } else {
                logInfo(LogMessages.ASR_FORCE_USE_ENGINE, new Object[] { settings.getASREngineName(), asrEngine });
            }
        } else {
            logInfo(LogMessages.ASR_ENGINE_NOT_AVAILABLE);
        }

        // Only these six properties are updated on live accounts; addresses, ports and the other
        // registration values stay as they were at registration.
        for (RegistrationEntity entity : rServices) {
            entity.getService().getAccount().addProperty(STRINGS[35], ttsPersonality);
            entity.getService().getAccount().addProperty(STRINGS[34], asrEngine);
            entity.getService().getAccount().addProperty(STRINGS[23], settings.getCodec());
            entity.getService().getAccount().addProperty(STRINGS[11], Integer.toString(settings.getGreetingLength()));
            entity.getService().getAccount().addProperty(STRINGS[17], Integer.toString(settings.getHumanSilence()));
            entity.getService().getAccount().addProperty(STRINGS[5],
                    Integer.toString(settings.getSilenceThreshold()));
        }
    }

    /**
     * Not all of this method's time is spent under the monitor: doRegistration's wait releases it,
     * so other synchronized methods and onStateChanged can run meanwhile. It returns null if
     * registration fails.
     */
    synchronized SipRegistrationService register(SipEngineSetting settings,
            SipRegistrationSetting registrationSettings) {

        SipRegistrationService service =  null;

        String localSipHost = registrationSettings.getServerAddress();
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(STRINGS[15], localSipHost);
        properties.put(STRINGS[20], Integer.toString(registrationSettings.getServerPort()));
        properties.put(STRINGS[8], STRINGS[16]);
        properties.put(STRINGS[12], registrationSettings.getSipDomain());
        properties.put(STRINGS[21], registrationSettings.getProxyAddress());
        properties.put(STRINGS[18], Integer.toString(registrationSettings.getProxyPort()));

        // use the user account when no display name has been set
        if (StringUtility.isEmptyString(registrationSettings.getDisplayName())) {
            properties.put(STRINGS[6], registrationSettings.getUserAccount());
        } else {
            properties.put(STRINGS[6], registrationSettings.getDisplayName());
        }

        properties.put(STRINGS[29], Integer.toString(registrationSettings.getLocalPort()));


        // This overload takes the local address from the settings, while the service-provider
        // overload derives it from getLocalAddress.
        properties.put(STRINGS[9], registrationSettings.getLocalAddress());
        properties.put(STRINGS[19], Integer.toString(registrationSettings.getSessionTimeout()));

        // Adds the resolved TTS personality and ASR engine entries to the map.
        setPersonality(settings, properties);

        // Tuning values such as grammar id, silence factor and timeouts come from the agent's own
        // fields, while codec and audio thresholds come from the engine settings.
        properties.put(STRINGS[25], Integer.toString(getAsrGrammarId()));
        properties.put(STRINGS[23], settings.getCodec());
        properties.put(STRINGS[5], Integer.toString(settings.getSilenceThreshold()));
        properties.put(STRINGS[28], Integer.toString(getSilenceFactor()));
        properties.put(STRINGS[11], Integer.toString(settings.getGreetingLength()));
        properties.put(STRINGS[17], Integer.toString(settings.getHumanSilence()));
        properties.put(STRINGS[7], Integer.toString(getVoiceDetectDuration()));
        properties.put(STRINGS[32], Boolean.toString(isSendCancellationRegistration()));
        properties.put(STRINGS[22], Integer.toString(getExtWaitTimeout()));
        properties.put(STRINGS[27], Integer.toString(getAsrTimeout()));
        properties.put(STRINGS[33], Integer.toString(registrationSettings.getMinRtpPort()));
        properties.put(STRINGS[13], Integer.toString(registrationSettings.getMaxRtpPort()));
        properties.put(STRINGS[24], Integer.toString(registrationSettings.getDtmfPayloadType()));
        properties.put(STRINGS[26], settings.getTtsEngineServer());
        properties.put(STRINGS[31], Integer.toString(settings.getTtsEnginePort()));
        properties.put(STRINGS[10], Boolean.toString(isKeepRegistrationTimeoutFromUI()));
        properties.put(STRINGS[30], getDeviceEngine().getNode().getVersion());
        properties.put(STRINGS[14], Boolean.toString(isDelaySDP()));

        SipAccount account = new SipAccount(registrationSettings.getUserAccount(),
                registrationSettings.getPassword(), properties);

        // When an account with the same SIP URI is already registered, that service is returned
        // and the new property map is not applied to it.
        service = findService(account);
        if (service == null) {
            service = doRegistration(account, localSipHost,
                    registrationSettings.getRegisterAttempts(), registrationSettings.getRegisterTimeout());

        }
        return service;
    }

    /**
     * Not synchronized as a whole. The property map is built outside the monitor, and registration
     * of one SIP URI is serialized by that URI's ReentrantLock. This is needed because
     * doRegistration's wait releases the monitor: without the lock, a second thread for the same
     * account could pass findService before the first has added its entity.
     */
    SipRegistrationService register(SipEngineSetting settings, SipServiceProvider registrationSettings)
            throws UnknownHostException {

        SipRegistrationService service = null;

        String serverAddress = registrationSettings.getServerAddress();


         Map<String, String> properties = new HashMap<String, String>();
         properties.put(STRINGS[15], serverAddress );
         properties.put(STRINGS[20], Integer.toString(registrationSettings.getServerPort()));
         properties.put(STRINGS[8], STRINGS[16]);
         properties.put(STRINGS[12], registrationSettings.getSipDomain() );
         properties.put(STRINGS[21], registrationSettings.getProxyAddress());
         properties.put(STRINGS[18], Integer.toString(registrationSettings.getProxyPort()));

         properties.put(STRINGS[6], StringUtility.isEmptyString(registrationSettings.getDisplayName())?
                                                   registrationSettings.getUserAccount() :
                                                   registrationSettings.getDisplayName());

         properties.put(STRINGS[29], Integer.toString(registrationSettings.getLocalPort()));
         // Uses the local address of the least loaded registered service, or this host's address
         // when none exists.
         properties.put(STRINGS[9], getLocalAddress());
         properties.put(STRINGS[19], Integer.toString(registrationSettings.getSessionTimeout()));

         // The TTS and ASR matching in setPersonality runs under the monitor, as it does in the
         // other overload.
         synchronized (this) {
             setPersonality(settings, properties);
         }

         properties.put(STRINGS[25], Integer.toString(getAsrGrammarId()));
         properties.put(STRINGS[23], settings.getCodec());
         properties.put(STRINGS[5], Integer.toString(settings.getSilenceThreshold()));
         properties.put(STRINGS[28], Integer.toString(getSilenceFactor()));
         properties.put(STRINGS[11], Integer.toString(settings.getGreetingLength()));
         properties.put(STRINGS[17], Integer.toString(settings.getHumanSilence()));
         properties.put(STRINGS[7], Integer.toString(getVoiceDetectDuration()));
         properties.put(STRINGS[32], Boolean.toString(isSendCancellationRegistration()));
         properties.put(STRINGS[22], Integer.toString(getExtWaitTimeout()));
         properties.put(STRINGS[27], Integer.toString(getAsrTimeout()));
         properties.put(STRINGS[33], Integer.toString(registrationSettings.getMinRtpPort()));
         properties.put(STRINGS[13], Integer.toString(registrationSettings.getMaxRtpPort()));
         properties.put(STRINGS[24], Integer.toString(registrationSettings.getDtmfPayloadType()));
         // Unlike the other overload, this one adds no TTS server or TTS port entries.
         properties.put(STRINGS[10], Boolean.toString(isKeepRegistrationTimeoutFromUI()));
         properties.put(STRINGS[30], getDeviceEngine().getNode().getVersion());
         properties.put(STRINGS[14], Boolean.toString(isDelaySDP()));

         SipAccount account = new SipAccount(registrationSettings.getUserAccount(),
                                             registrationSettings.getPassword(),
                                             properties);

        // The key is lowercased so that URIs differing only in case share one lock, which matches
        // the case-insensitive compare in findService.
        String key = account.getSipUri().toLowerCase();
        ReentrantLock serviceLock = null;
        // Lookup and creation happen together under the monitor so that two threads cannot install
        // different locks for the same key.
        synchronized (this) {
            if (!getRegisterationLock().containsKey(key))
                getRegisterationLock().put(key, new ReentrantLock());
            serviceLock = getRegisterationLock().get(key);
        }
        try {
            serviceLock.lock();
            // The monitor is still required here because findService reads the shared list and
            // doRegistration calls wait.
            synchronized (this) {
                service = findService(account);
                if (service == null) {
                    service = doRegistration(account, serverAddress,
                            registrationSettings.getRegisterAttempts(), registrationSettings.getRegisterTimeout());
                    // Marks the service as built from service-provider settings, and only when
                    // registration succeeded.
                    if (service!=null)
                        service.setSettingsFromServiceProvider(true);
                }
            }
        } finally {
            serviceLock.unlock();
        }
        return service;
    }

    /**
     * Find a SIP account that is least loaded and reserve it.
     *
     * @return the SipRegistrationService that is least loaded.
     */
    synchronized SipRegistrationService getLowLoadedService() {
        SipRegistrationService lowService = null;
        List<RegistrationEntity> registrationEntities = getRegistrationServices();
        // Shuffles the shared list in place, so ties in call count go to a random service and the
        // list's order changes for every later reader.
        Collections.shuffle(registrationEntities);
        for (RegistrationEntity entity : registrationEntities) {
            if (lowService == null)
                lowService = entity.getService();
            // The strict comparison keeps the first minimum in shuffled order. Example: with call
            // counts 2, 0, 0, whichever zero-call service comes first after the shuffle is chosen.
            // An empty list returns null and reserves nothing.
            if (lowService.getTotalNumberCalls() > entity.getService().getTotalNumberCalls())
                lowService = entity.getService();
        }
        if (lowService != null) {
            lowService.reserve();
        }
        return lowService;
    }

    /**
     * Only sets the flag; a doRegistration loop already running sees it before its next attempt.
     */
    void stopNow(boolean stop) {
        setStopNow(stop);
    }

    /**
     * Services in any state other than CONNECTION_FAILED, UNREGISTERED or AUTHENTICATION_FAILED
     * cause a wait of up to SHUTDOWN_TIMEOUT seconds. Only REGISTERED or REGISTERING services are
     * first stopped and unregistered. Every service is shut down at the end, whatever its state.
     */
    synchronized void shutdownAllService() {
        for (RegistrationEntity entity : getRegistrationServices()) {
            try {
                SipRegistrationState state = entity.getService().getRegistrationState();
                if (state != SipRegistrationState.CONNECTION_FAILED && state != SipRegistrationState.UNREGISTERED
                        && state != SipRegistrationState.AUTHENTICATION_FAILED) {
                    if (state == SipRegistrationState.REGISTERED || state == SipRegistrationState.REGISTERING) {
                        entity.getService().getCallService().shutdown();
                        entity.getService().unregister();
                    }
                    // wait releases the monitor so that onStateChanged can run. A final-state
                    // notification from any service, or from unInitialize, ends the wait early;
                    // otherwise it lasts the full 5000 ms.
                    this.wait(SHUTDOWN_TIMEOUT * 1000L);
                }

            } catch (Exception ex) {
                logWarn(LogMessages.SERVER_UNREGISTRATE_FAILED, ex.getMessage());
            }
            // Outside the try block, so it runs even when unregistering threw.
            entity.getService().shutdown();
        }

    }

    /**
     * Drops all entries without unregistering or shutting down their services.
     */
    synchronized void clear() {
        getRegistrationServices().clear();
    }

    /**
     * Matches by object identity, removes only the first matching entry, and reports whether
     * anything was removed.
     */
    synchronized boolean removeService(SipRegistrationService service) {
        Iterator<RegistrationEntity> iterator = getRegistrationServices().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getService() == service) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Called by each service whose listener is this agent. Only final states wake the waiters, so
     * changes into REGISTERING do not wake doRegistration early.
     */
    public synchronized void onStateChanged(SipRegistrationService service, SipRegistrationState state) {

        logDebug(LogMessages.INFORM_REGISTRATION_STATE_CHANGED, service.getAccount().getSipUri(), state.name());

        if (state == SipRegistrationState.CONNECTION_FAILED || state == SipRegistrationState.REGISTERED
                || state == SipRegistrationState.UNREGISTERED || state == SipRegistrationState.AUTHENTICATION_FAILED) {
            this.notifyAll();
        }

    }

    /**
     * Counts list entries, which may include services whose state changed after they registered.
     */
    public synchronized int getNumRegisteredSipService() {
        return getRegistrationServices().size();
    }

    /**
     * The caller must hold this object's monitor, because the method calls wait. It makes up to
     * registerAttempts + 1 tries; for example, registerAttempts = 2 gives three tries, each with a
     * new service. It returns the registered service or null.
     */
    @SuppressExceptionLogging
    private SipRegistrationService doRegistration(SipAccount account, String localSipHost, int registerAttempts,
            int registerTimeout) {
        SipRegistrationService service = null;
        SipRegistrationService retnSvs = null;

        try {
            logInfo(LogMessages.REGISTRATION_BEGINS, registerAttempts, isStopNow());
            for (int i = 0; i < registerAttempts + 1 && !isStopNow(); i++) {
                logInfo(LogMessages.REGISTRATION_GEN, STRINGS[1]);

                // This is checked on every try, so an unInitialize made during an earlier wait
                // stops further tries.
                if (!isInitialized()) {
                    logError(LogMessages.REGISTRATION_AGENT_NOT_INITIALIZED);
                    break;
                }
                logDebug(LogMessages.REGISTRATION_GEN, STRINGS[3]);
                service = getSipServiceFactory().createService();

                logDebug(LogMessages.REGISTRATION_GEN, STRINGS[0]);
                service.initialize(account, getDeviceEngine());

                logDebug(LogMessages.REGISTRATION_GEN, STRINGS[2]);
                // The agent is attached as listener before register() is called, so a fast state
                // change still reaches onStateChanged.
                service.registerStateChange(this);

                logDebug(LogMessages.REGISTRATION_GEN, STRINGS[4]);
                service.register();
                logDebug(LogMessages.REGISTRATION_WAITFOR_REPLY, registerTimeout);
                // other accounts' state changes wake us too, so wait until this one leaves REGISTERING
                long waitMillis = registerTimeout * 1000L;
                long deadline = System.currentTimeMillis() + waitMillis;
                // A zero or negative timeout skips the wait entirely, so the state is judged
                // immediately after register().
                while (waitMillis > 0 && service.getRegistrationState() == SipRegistrationState.REGISTERING) {
                    this.wait(waitMillis);
                    waitMillis = deadline - System.currentTimeMillis();
                }
                // Any state other than REGISTERED counts as a failed try, including still
                // REGISTERING at the deadline.
                if (service.getRegistrationState() != SipRegistrationState.REGISTERED) {

                    // bad username/password, no need to retry
                    if (service.getRegistrationState() == SipRegistrationState.AUTHENTICATION_FAILED) {
                        logError(LogMessages.REGISTRATION_AUTHENTICATION_FAILED);
                        break;
                    }

                    logWarn(LogMessages.REGISTRATION_WRONG_STATE, service.getRegistrationState());
                    try {
                        // The failed service is shut down before the next try creates a fresh one.
                        service.shutdown();
                    } catch (Exception ex) {
                        logError(LogMessages.SERVER_SHUTDOWN_FAILED, ex.getMessage());
                    }
                    continue;
                }

                RegistrationEntity entity = new RegistrationEntity(this, service);

                // The entity is added to the list only after it is attached as the call listener,
                // and only after REGISTERED.
                service.getCallService().registerIncomingCallEvent(entity);
                getRegistrationServices().add(entity);
                retnSvs = service;
                break;
            }
            // This examines only the last service created, so a success, which leaves the state
            // REGISTERED, does not log a timeout.
            if (service != null && service.getRegistrationState() != SipRegistrationState.REGISTERING
                    && service.getRegistrationState() != SipRegistrationState.REGISTERED) {

                logError(LogMessages.SERVER_REGISTRATE_TIMEOUT, localSipHost);
            }
        } catch (NoClassDefFoundError ex) {
            logError(LogMessages.SIP_VOICE_UTILIT_NOT_INSTALLED);
            logStackTrace(ex);
        } catch (Exception ex) {

            // Unknown-host failures, direct or as the cause, are logged without a stack trace.
            if (!(ex instanceof UnknownHostException) && !(ex.getCause() instanceof UnknownHostException)) {
                logStackTrace(ex);
            }

            logError(LogMessages.SERVER_INITIAL_FAILED, localSipHost, ex.getMessage());
        } catch (Throwable ex) {
            logStackTrace(ex);
            logError(LogMessages.SERVER_INITIAL_FAILED, localSipHost, ex.getMessage());
        } finally {
            // shut down the service if registration did not succeed
            if (service != null && service.getRegistrationState() != SipRegistrationState.REGISTERED) {
                try {
                    service.shutdown();
                    logError(LogMessages.SERVER_REGISTRATE_FAILED, localSipHost);
                } catch (Exception ex) {
                    logError(LogMessages.SERVER_SHUTDOWN_FAILED, ex.getMessage());
                }

            }

        }
        return retnSvs;
    }

    /**
     * Out-parameter style: resource[0] receives the resource taken from the manager. Example: with
     * a maximum of 2, a total of 2 incoming calls is accepted with no resource (the test is <=). A
     * total of 3 needs a resource from the manager, and the method returns false if none is left.
     */
    private synchronized boolean canHandleNewInboundCall(Resource[] resource) {

        boolean canHandle = false;
        List<RegistrationEntity> rEntities;
        rEntities = getRegistrationServices();
        int totalInboundCalls = 0;
        for (RegistrationEntity entity : rEntities) {
            totalInboundCalls += entity.getService().getNumberIncomingCalls();
        }

        if (totalInboundCalls <= getMaxReservedInboundCall()) {
            return true;
        }

        Resource r = getResourceManager().getAndRemoveResource();
        if (r == null)
            return canHandle;

        resource[0] = r;
        canHandle = true;

        return canHandle;

    }

    /**
     * Case-insensitive compare on the SIP URI, returning the first match. It takes no lock itself,
     * and both callers hold the monitor.
     */
    private SipRegistrationService findService(SipAccount account) {
        List<RegistrationEntity> rEntities = getRegistrationServices();
        SipRegistrationService service = null;
        for (RegistrationEntity entity : rEntities) {

            if (entity.getService().getAccount().getSipUri().equalsIgnoreCase(account.getSipUri())) {
                service = entity.getService();
                break;
            }
        }

        return service;
    }

    /**
     * Chooses the local SIP address of the service with the fewest total calls. The strict < keeps
     * the first minimum in list order. An empty list, or an empty address on the chosen service,
     * falls back to InetAddress.getLocalHost, which can throw UnknownHostException.
     */
    private String getLocalAddress() throws UnknownHostException {
        String localAddr = "";
        List<RegistrationEntity> rEntities = getRegistrationServices();
        int min = Integer.MAX_VALUE;
        for (RegistrationEntity entity : rEntities) {
            int size = entity.getService().getTotalNumberCalls();
            if (min > size) {
                min = size;
                localAddr = entity.getService().getAccount().getLocalSipAddress();
            }
        }
        if (StringUtility.isEmptyString(localAddr))
            localAddr = InetAddress.getLocalHost().getHostAddress();

        return localAddr;
    }

    /**
     * Unlike changeAccountProperties, this stores the matcher's result directly without falling
     * back to the configured name. The log messages also report the configured name first and the
     * matched one second.
     */
    private void setPersonality(SipEngineSetting settings, Map<String, String> properties) {
        // get the personality
        String ttsPersonality = settings.getTtsEnginePersonality();
        String asrEngine = settings.getASREngineName();
        String defaultLanguage = getLanguage(settings.getDefaultInitialLanguage());
        String ttsServer = settings.getTtsEngineServer();
        int ttsPort = settings.getTtsEnginePort();
        String matchedAsrEngine = "";
        String matchedTtsEngine = "";
        if (!StringUtility.isEmptyString(ttsPersonality) && !StringUtility.isEmptyString(defaultLanguage)) {
            if (System.getProperty(STRINGS[36]).toLowerCase().startsWith(STRINGS[37]))
                matchedTtsEngine = SipSapiTTSWrapper.findBestMatchedTtsEngine(ttsPersonality, defaultLanguage);
            else
            	matchedTtsEngine = SipAttTTSWrapper.findBestMatchedTtsEngine(ttsServer, ttsPort, ttsPersonality, defaultLanguage);
            if (ttsPersonality.equalsIgnoreCase(matchedTtsEngine)) {
                logInfo(LogMessages.TTS_USE_ENGINE, new Object[] { ttsPersonality });
            } else {
                logInfo(LogMessages.TTS_FORCE_USE_ENGINE, new Object[] { ttsPersonality, matchedTtsEngine });
            }
            properties.put(STRINGS[35], matchedTtsEngine);

        } else {
            logInfo(LogMessages.TTS_USE_ENGINE, new Object[] { ttsPersonality });
            properties.put(STRINGS[35], ttsPersonality);
        }

        // ASR matching happens only on the SAPI branch; otherwise the configured ASR name is
        // stored as it is.
        if (!StringUtility.isEmptyString(asrEngine) && !StringUtility.isEmptyString(defaultLanguage)
                && System.getProperty(STRINGS[36]).toLowerCase().startsWith(STRINGS[37])) {
            matchedAsrEngine = SipSapiASRWrapper.findBestMatchedAsrEngine(asrEngine, defaultLanguage);
            properties.put(STRINGS[34], matchedAsrEngine);
            if (asrEngine.equalsIgnoreCase(matchedAsrEngine)) {
                logInfo(LogMessages.ASR_USE_ENGINE, new Object[] { asrEngine });
            } else {
                logInfo(LogMessages.ASR_FORCE_USE_ENGINE, new Object[] { asrEngine, matchedAsrEngine });
            }
        } else {
            properties.put(STRINGS[34], asrEngine);
            if (System.getProperty(STRINGS[36]).toLowerCase().startsWith(STRINGS[37])) {
                logInfo(LogMessages.ASR_USE_ENGINE, new Object[] { asrEngine });
            } else {
                logInfo(LogMessages.ASR_ENGINE_NOT_AVAILABLE);
            }
        }

    }

    private List<RegistrationEntity> getRegistrationServices() {
        return registrationServices;
    }

    /**
     * A value made only of digits is returned as it is. Any other value is looked up by name and
     * replaced by that language's locale, and unknown names are returned unchanged.
     */
    private String getLanguage(String languageName) {

        if (!StringUtility.isDigits(languageName)) {
            Language language = getDeviceEngine().getLocaleService().getLanguageByName(languageName);
            if (language != null) {
                languageName = language.getLocale();
            }
        }
        return languageName;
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

    /**
     * Read by canHandleNewInboundCall and by RegistrationEntity through getMaxInboundCall.
     */
    public int getMaxReservedInboundCall() {
        return maxReservedInboundCall;
    }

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
     * Read before each doRegistration try and logged when registration begins.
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

    public boolean isDelaySDP() {
        return delaySDP;
    }

    public void setDelaySDP(boolean delaySDP) {
        this.delaySDP = delaySDP;
    }

    /**
     * Builds an interned string by XORing each character with one of five keys chosen by its
     * position modulo 5. A one-character input is XORed once extra before the loop.
     */
    private static String decodeAgentString(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 4;
        }
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 3;
                break;
            case 1:
                key = 118;
                break;
            case 2:
                key = 124;
                break;
            case 3:
                key = 22;
                break;
            default:
                key = 4;
                break;
            }
            chars[index] ^= key;
        }
        return new String(chars).intern();
    }

    /**
     * Same scheme as decodeAgentString, with its own five keys; it fills ENTITY_STRINGS.
     */
    private static String decodeEntityString(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x27;
        }
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 108;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 3;
                break;
            case 3:
                key = 55;
                break;
            default:
                key = 39;
                break;
            }
            chars[index] ^= key;
        }
        return new String(chars).intern();
    }

    /**
     * Pairs one registered service with its agent and acts as that service's incoming-call
     * listener. doRegistration creates one for each successful registration.
     */
    class RegistrationEntity implements SipIncomingCallListener {

        SipRegistrationService service;
        final SipRegistrationAgent agent;

        private RegistrationEntity(SipRegistrationAgent agent, SipRegistrationService service) {
            this.agent = agent;
            this.service = service;
        }

        @Override
        @SuppressExceptionLogging
        public void onReceiveIncomingCall(final SipParticipant inboundParticipant) {
            // reserve is called before any capacity or organization check, so it runs for calls
            // that are later rejected too.
            getService().reserve();
            Properties properties = new Properties();
            properties.put(SipResourceKey.SIP_REG_AGENT, this);
            properties.put(SipResourceKey.SIP_REGISTRATION_SERVICE, service);
            properties.put(SipResourceKey.SIP_INBOUND_PARTICIPIANT, inboundParticipant);

            ContactJob job = makeInboundJob();// we created the contact job here
            // The same contact job is stored under two keys.
            properties.put(ENTITY_STRINGS[0], job);
            properties.put(ENTITY_STRINGS[2], job);

            Resource resource[] = new Resource[1];
            resource[0] = null;
            agent.logInfo(LogMessages.RECEIVE_INBOUND_CALL, new Object[] { inboundParticipant.getAddress() });
            if (agent.canHandleNewInboundCall(resource)) {
                long orgId;
                // Stays -1 when no organization is resolved.
                orgId = -1;

                // Starts as accept; the organization and capacity checks below may switch it to
                // reject.
                properties.put(SipResourceKey.SIP_REJECT_CALL, false);
                Organization org = null;
                try {

                    // With MSP installed, the organization is chosen by the caller's display name.
                    // A match needs the name list to contain the trimmed, lowercased name, while
                    // the lookup itself uses the trimmed name as given.
                    if (agent.getDeviceEngine().getOrganizationService().isMSPInstalled()) {
                        List<String> organizationList = agent.getDeviceEngine().getOrganizationService()
                                .getAllOrganizationNames();
                        String companyName = inboundParticipant.getDisplayName().trim();
                        if (organizationList.contains(companyName.toLowerCase())) {
                            // TODO: is it enough information to Identify
                            // organization?
                            org = agent.getDeviceEngine().getOrganizationService().getOrganizationByName(companyName);
                            properties.put(ENTITY_STRINGS[3], org.getName());
                            orgId = org.getId();
                            properties.put(ENTITY_STRINGS[1], orgId);

                            long availableInbound;
                            long availableOutbound;
                            long reservedInboundLines;
                            long reservedOutboundLines;
                            // The active SIP outbound thread count serves as the total line count
                            // passed to the capacity calculator.
                            long totalStaticLines = agent.getDeviceEngine().getNotificationService().getCountOfActiveSIPOutboundThreads();

                            List<OrgReservedCapacity> orgReservedLines = new ArrayList<OrgReservedCapacity>();
                            // Each organization's reserved lines are its quota minimums for
                            // inbound and outbound voice lines.
                            for (OrgQuotas quota : agent.getDeviceEngine().getNotificationService().getAllOrgQuotaTotals()) {
                                availableInbound = quota.getMinVoiceLinesInbound().intValue();
                                availableOutbound = quota.getMinVoiceLinesOutbound().intValue();
                                reservedInboundLines = availableInbound;
                                reservedOutboundLines = availableOutbound;
                                long availOrgId = quota.getOrganization().getId();
                                orgReservedLines
                                        .add(new OrgReservedCapacity(availOrgId, reservedInboundLines, reservedOutboundLines));
                            }

                            // validate capacity against max capacity
                            Map<Long, Integer> outboundActiveCalls = agent.getDeviceEngine().getContactSessionService()
                                    .getCountOfSessionsByOrg(SessionType.OUTBOUND);
                            Map<Long, Integer> inboundActiveCalls = agent.getDeviceEngine().getContactSessionService()
                                    .getCountOfSessionsByOrg(SessionType.INBOUND);
                            ReservedCapacityCalculator reservedCapacityCalculator = new ReservedCapacityCalculator(
                                    totalStaticLines, orgReservedLines);
                            // Rejects the call when the calculator reports no inbound capacity for
                            // this organization, given the current inbound and outbound session
                            // counts by organization.
                            if (!reservedCapacityCalculator.isInboundCapacityAvailable(orgId, outboundActiveCalls,
                                    inboundActiveCalls)) {
                                properties.put(SipResourceKey.SIP_REJECT_CALL, true);
                                agent.logWarn(LogMessages.ORG_INBOUND_CALL_CAPACITY_EXCEEDED);
                            }

                            // check available below configured
                            if (reservedCapacityCalculator.isActiveLinesBelowReservedLines()) {
                                agent.logWarn(LogMessages.SIP_AVAILABLE_CAPACITY_BELOW_CONFIGURED_QUOTAS,
                                        reservedCapacityCalculator.getTotalActiveLines(),
                                        reservedCapacityCalculator.getTotalReservedLines());
                            }

                        } else {

                            // A caller whose name matches no organization is rejected, and org
                            // stays null.
                            properties.put(SipResourceKey.SIP_REJECT_CALL, true);
                            agent.logError(LogMessages.PHONE_COMPANY_NAME_NOT_MATCH, companyName);
                        }
                    } else {
                        // Without MSP, every call belongs to the default organization.
                        org = agent.getDeviceEngine().getOrganizationService().getDefaultOrganization();
                        String companyName = org.getName();
                        properties.put(ENTITY_STRINGS[3], companyName);
                        orgId = org.getId();
                        properties.put(ENTITY_STRINGS[1], orgId);

                    }

                    // query organization status to determine
                    // if call needs to be rejected
                    if (!(boolean) properties.get(SipResourceKey.SIP_REJECT_CALL)) {
                        if (org != null) {
                            if (org.getStatus() == OrganizationStatus.MAINTENANCE
                                    || org.getStatus() == OrganizationStatus.TERMINATED) {
                                properties.put(SipResourceKey.SIP_REJECT_CALL, true);
                                agent.logWarn(LogMessages.SIP_COMPANY_INVALID_STATUS, org.getStatus());

                            }
                        }
                    }

                } catch (Exception ex) {

                    // After an exception the reject flag keeps the value it had when the exception
                    // was thrown, and the task is still submitted.
                    agent.logError(LogMessages.PHONE_COMPANY_EXCEPTION, ex.getMessage());
                }
            } else {
                // Example: with a maximum of 2, three incoming calls and an empty resource
                // manager, the call lands here and is rejected.
                properties.put(SipResourceKey.SIP_REJECT_CALL, true);
                agent.logWarn(LogMessages.TOO_MANY_INBOUND_CALL, getService().getNumberIncomingCalls(),
                        getMaxInboundCall(), inboundParticipant.getDisplayName());
            }

            // resource[0] may be null here. It is always null for rejected calls and for calls
            // accepted within the reserved count.
            EngineTask task = agent.getInboundTaskFactory().createTask(agent.getDeviceEngine(), resource[0], properties);
            agent.getInboundTaskFacilitator().submit(task);

        }

        /**
         * Returns a new job whose proposed session is already marked INBOUND.
         */
        private ContactJob makeInboundJob() {
            ContactJob contactJob = new ContactJob();
            ContactSession proposedSession = new ContactSession();
            contactJob.setContactSession(proposedSession);
            proposedSession.setSessionType(SessionType.INBOUND);
            return contactJob;
        }

        private SipRegistrationService getService() {
            return this.service;
        }

        /**
         * Reads the agent's field directly; the value is the same as getMaxReservedInboundCall.
         */
        private int getMaxInboundCall() {

            return agent.maxReservedInboundCall;
        }

    }

}
