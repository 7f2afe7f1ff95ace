package com.mitebex.apex.component.device.engine.phone.sip.service.registration;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.SipAudioLogSettings;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayFileCache;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayTtsCache;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipAccount;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCallService;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallServiceImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipTTSWrapperPool;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationStateChangeListener;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.sip.PeerUnavailableException;

/**
 * Implementation of the Sip Registration Service
 * 
 */
public class SipRegistrationServiceImpl extends TelviRoObject implements
        SipRegistrationService
{
    private String id = UUID.randomUUID().toString();

    private ReentrantLock lock = new ReentrantLock();

    private boolean isInitialized = false;

    private SipSessionContext context;

    private SipRegistrationHandler registrationHandler;

    private SipCallServiceImpl callService;

    private SipRegistrationExpiredHandler expiredHandler;

    /**
     * Constructor for SIP Registration Service
     * 
     * @param sipFilePlayCache Play cache service for file store
     * @param sipTtsPlayCache Play cache service for TTS store
     * @param sipTtsWrapperPool SipTTSWrapperPool for this device engine
     * @param sipAudioLogSettings Settings for logging audio
     */
    public SipRegistrationServiceImpl(SipPlayFileCache sipFilePlayCache,
            SipPlayTtsCache sipTtsPlayCache, SipTTSWrapperPool sipTtsWrapperPool,
            SipAudioLogSettings sipAudioLogSettings)
    {
        super();
        this.sipFilePlayCache = sipFilePlayCache;
        this.sipTtsPlayCache = sipTtsPlayCache;
        this.sipTtsWrapperPool = sipTtsWrapperPool;
        this.sipAudioLogSettings = sipAudioLogSettings;
    }


    /**
     * Initialize with a Sip account. This will not register.
     * 
     * @param account SIP account to initialize with
     * @param deviceEngine Device engine owning this service
     * @throws TelviroSipException If initialization fails
     */
    @SuppressExceptionLogging
    public void initialize(SipAccount account, DeviceEngine deviceEngine)
            throws TelviroSipException
    {

        this.deviceEngine = deviceEngine;

        try
        {
            getLock().lock();

            setContext(new SipSessionContext(this));
            setCallService(new SipCallServiceImpl(getContext()));

            initConnection(account);
            getContext().initialize(account, getRegistrationHandler());

            setExpiredHandler(new SipRegistrationExpiredHandler(this));
            registerStateChange(getExpiredHandler());

            setInitialized(true);
        }
        catch (UnknownHostException e)
        {
            throw new TelviroSipException(logString(
                    LogMessages.SIP_EXCEPTION, e.getMessage()), e);
        }
        catch (Exception e)
        {
            logStackTrace(e);

            throw new TelviroSipException(logString(
                    LogMessages.SIP_EXCEPTION, e.getMessage()), e);
        }
        finally
        {
            getLock().unlock();
        }
    }

    /**
     * Get the currently registered Sip account
     * 
     * @return SIP Sip account
     */
    public SipAccount getAccount()
    {
        return getContext().getAccount();
    }

    /**
     * Get the current registration state
     * 
     * @return Registration state
     */
    public SipRegistrationState getRegistrationState()
    {
        if (getRegistrationHandler() == null)
        {
            return SipRegistrationState.UNREGISTERED;
        }
        else
        {
            return getRegistrationHandler().getRegistrationState();
        }
    }

    /**
     * Attempt to register with account given by initialize.
     * 
     * @throws TelviroSipException If not initialized
     */
    public void register() throws TelviroSipException
    {
        if (!isInitialized())
        {
            throw new TelviroSipException(logString(
                    LogMessages.SIP_INIT_ERROR));
        }

        if (isRegistered() == true)
            return;

        getRegistrationHandler().register();
    }

    /**
     * Attempt to unregister with account given by initialize.
     * 
     * @throws TelviroSipException
     */
    public void unregister() throws TelviroSipException
    {
        if (getRegistrationState().equals(SipRegistrationState.UNREGISTERED)
                || getRegistrationState().equals(
                        SipRegistrationState.UNREGISTERING))
            return;
        getRegistrationHandler().unregister();
    }

    public void shutdown()
    {
        try
        {
            getLock().lock();

            if (!isInitialized())
                return;

            unregisterStateChange(getExpiredHandler());
            getExpiredHandler().close();

            // Must shutdown call service before unregistering
            // so all calls are cleaned up if there's orphaned ones
            ((SipCallServiceImpl) getCallService()).shutdown();

            if (isRegistered() == true)
            {
                try
                {
                    unregister();
                }
                catch (TelviroSipException e)
                {
                    logWarn(LogMessages.SIP_EXCEPTION, e.getMessage());
                }
            }

            getContext().shutdown();

            setInitialized(false);
        }
        finally
        {
            getLock().unlock();
        }
    }

    /**
     * If we are currently registered or not
     * 
     * @return true if registered
     */
    public boolean isRegistered()
    {
        if (getRegistrationHandler() == null)
        {
            return false;
        }

        return getRegistrationHandler().getRegistrationState().equals(
                SipRegistrationState.REGISTERED);
    }

    /**
     * Gets number active calls
     * 
     * @return number of current calls
     */
    public int getNumberActiveCalls()
    {
        return getContext().getActiveCallsRepository().getNumberActiveCalls();
    }

    /**
     * Gets number of incoming calls
     * 
     * @return number of current incoming calls
     */
    public int getNumberIncomingCalls()
    {
        return getContext().getActiveCallsRepository()
                .getNumberIncomingActiveCalls();
    }

    /**
     * Gets the total number of calls initiated / taken during the lifetime of
     * the service
     * 
     * @return Integer of the total number of call
     */
    public int getTotalNumberCalls()
    {
        return getContext().getActiveCallsRepository().getTotalNumberCalls();
    }

    /**
     * Reserve a spot for a call to ensure its in active calls.
     */
    public void reserve()
    {
        getContext().getActiveCallsRepository().reserve();
    }

    /**
     * Register to have a callback for when a registration state change occurs
     * 
     * @param listener Listener to register
     * @return True if success
     */
    public boolean registerStateChange(
            SipRegistrationStateChangeListener listener)
    {
        return getContext().getStateChangeNotifier()
                .registerRegistrationStateChange(listener);
    }

    /**
     * Unregister a registration state change callback
     * 
     * @param listener Listener to unregister
     * @return true if success
     */
    public boolean unregisterStateChange(
            SipRegistrationStateChangeListener listener)
    {
        return getContext().getStateChangeNotifier()
                .unregisterRegistrationStateChange(listener);
    }

    private void initConnection(SipAccount account)
            throws UnknownHostException, PeerUnavailableException,
            ParseException
    {
        String serverAddress = account.getServerAddress();
        int serverPort = account.getServerPort();
        String serverTransport = account.getServerTransport();

        getContext().setRegistrationsExpiration(
                account.getRegistrationTimeout());

        setRegistrationHandler(new SipRegistrationHandler(serverAddress,
                serverPort, serverTransport, getContext()));
    }

    SipSessionContext getContext()
    {
        return context;
    }

    private void setContext(SipSessionContext context)
    {
        this.context = context;
    }

    private SipRegistrationHandler getRegistrationHandler()
    {
        return registrationHandler;
    }

    private void setRegistrationHandler(SipRegistrationHandler registrationHandler)
    {
        this.registrationHandler = registrationHandler;
    }

    private synchronized boolean isInitialized()
    {
        return isInitialized;
    }

    private synchronized void setInitialized(boolean isInitialized)
    {
        this.isInitialized = isInitialized;
    }

    public SipCallService getCallService()
    {
        return callService;
    }

    private void setCallService(SipCallServiceImpl callService)
    {
        this.callService = callService;
    }

    private ReentrantLock getLock()
    {
        return lock;
    }

    private SipRegistrationExpiredHandler getExpiredHandler()
    {
        return expiredHandler;
    }

    private void setExpiredHandler(
            SipRegistrationExpiredHandler expiredHandler)
    {
        this.expiredHandler = expiredHandler;
    }

    String getId()
    {
        return id;
    }

    private SipPlayFileCache sipFilePlayCache;

    private SipPlayTtsCache sipTtsPlayCache;

    private SipTTSWrapperPool sipTtsWrapperPool;

    private SipAudioLogSettings sipAudioLogSettings;

    private boolean settingsFromServiceProvider;

    private DeviceEngine deviceEngine;

    public SipAudioLogSettings getSipAudioLogSettings()
    {
        return sipAudioLogSettings;
    }

    public SipPlayFileCache getSipFilePlayCache()
    {
        return sipFilePlayCache;
    }

    public SipPlayTtsCache getSipTtsPlayCache()
    {
        return sipTtsPlayCache;
    }

    public SipTTSWrapperPool getSipTtsWrapperPool()
    {
        return sipTtsWrapperPool;
    }

    public boolean isSettingsFromServiceProvider()
    {
        return settingsFromServiceProvider;
    }

    /**
     * Allows the Service Provider to flag service settings as coming from a
     * Service Provider initialization or a basic SIP initialization.
     * 
     * @param settingsFromServiceProvider true if settings come from a Service Provider
     */
    public void setSettingsFromServiceProvider(boolean settingsFromServiceProvider)
    {
        this.settingsFromServiceProvider = settingsFromServiceProvider;

    }

    public DeviceEngine getDeviceEngine()
    {
        return deviceEngine;
    }


}
