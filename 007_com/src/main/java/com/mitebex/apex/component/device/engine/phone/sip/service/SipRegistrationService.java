package com.mitebex.apex.component.device.engine.phone.sip.service;

import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.SipAudioLogSettings;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayFileCache;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayTtsCache;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipTTSWrapperPool;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationStateChangeListener;

/**
 * @described Service interface to register an accoun with a service provider
 * 
 */
public interface SipRegistrationService {
	/**
     * @discription Initialize the registration service prior to use
     * @param account Sip Account
     * @throws TelviroSipException 
     */
    public void initialize(SipAccount account) throws TelviroSipException;
    /**
     * @discription Shutdown the service
     */
    public void shutdown();

    /**
     * @discription Register the account data with the server
     * @throws TelviroSipException 
     */
    public void register() throws TelviroSipException;
    /**
     * @discription Un-Register the account data with the server
     * @throws TelviroSipException 
     */
    public void unregister() throws TelviroSipException;

    /**
     * Return the SipAccount associated with current Service Provider, or null if none
     */
    public SipAccount getAccount();
    
    /**
     * Return the current state of the Registrar Service
     * @return Registration state
     */
    public SipRegistrationState getRegistrationState();
    
    /**
     * Return whether the account is currently registered against a service provider
     * @return true if registered, else false
     */
    public boolean isRegistered();

    /**
     * @discription Return the call service provided by the registry
     */
    public SipCallService getCallService();
    
    public int getNumberActiveCalls(); 
    
    public int getNumberIncomingCalls();
    
    public boolean registerStateChange(SipRegistrationStateChangeListener listener);
    
    public boolean unregisterStateChange(SipRegistrationStateChangeListener listener);

    public SipPlayFileCache getSipFilePlayCache();

    public SipPlayTtsCache getSipTtsPlayCache();
    
    public SipTTSWrapperPool getSipTtsWrapperPool();
    
    public SipAudioLogSettings getSipAudioLogSettings();
    
    public boolean isSettingsFromServiceProvider();

	public void setSettingsFromServiceProvider(boolean value);
}
