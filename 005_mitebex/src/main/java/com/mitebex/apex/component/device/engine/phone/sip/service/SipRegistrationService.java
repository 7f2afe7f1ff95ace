package com.mitebex.apex.component.device.engine.phone.sip.service;

import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.SipAudioLogSettings;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayFileCache;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayTtsCache;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipTTSWrapperPool;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationStateChangeListener;

/**
 * <p>A SIP specific 'device' visible to the PCS. Multiple SIP 'devices' are associated with a single
 * PCS {@link DeviceEngine} instance. A single SIP device will correspond to exactly one SIP endpoint
 * registered against a third party proxy/registrar. Note that without any additional intelligence this
 * SipRegistrationService can only perform outbound calls. In order to perform inbound calls it is required
 * that this device be registered at least once against a proxy/registrar.
 *
 * <p>
 * A SipRegistrationService is configured with a {@link SipAccount} and a {@link DeviceEngine} passed to the
 * {@link #initialize(SipAccount, DeviceEngine)} method.
 *
 * <p>
 * When the SipRegistrationService is no longer needed #shutdown should be called to release all resources.
 */
public interface SipRegistrationService {

    void initialize(SipAccount account, DeviceEngine engine) throws TelviroSipException;

    void shutdown();

    void register() throws TelviroSipException;

    void unregister() throws TelviroSipException;

    SipAccount getAccount();

    SipRegistrationState getRegistrationState();

    boolean isRegistered();

    SipCallService getCallService();

    int getNumberActiveCalls();

    int getTotalNumberCalls();

    int getNumberIncomingCalls();

    void reserve();

    boolean registerStateChange(SipRegistrationStateChangeListener listener);

    boolean unregisterStateChange(SipRegistrationStateChangeListener listener);

    SipPlayFileCache getSipFilePlayCache();

    SipPlayTtsCache getSipTtsPlayCache();

    SipTTSWrapperPool getSipTtsWrapperPool();

    SipAudioLogSettings getSipAudioLogSettings();

    /**
     * If True, indicates the currently loaded settings were loaded from the Service Provider. Otherwise from the on disk config
     * file. If from the Service Provider means this SipRegistrationService has to be killed and reloaded due to changes in the server
     */
    boolean isSettingsFromServiceProvider();

    void setSettingsFromServiceProvider(boolean settingsFromServiceProvider);
}
