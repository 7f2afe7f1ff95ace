package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneDeviceEngine;
import com.mitebex.apex.component.device.engine.phone.PhoneDefinitions;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;

/**
 * The Phone Device Engine of Phone Bundle uses channels provided by Hardware to enable telephony functions.
 * 
 */
public class PstnDeviceEngine extends AbstractPhoneDeviceEngine {

    /**
     * The number of seconds a call will be allowed to ring before giving up.
     */
    private int callWaitTimeout = PhoneDefinitions.DEFAULT_CALL_TIMEOUT;

    /**
     * Default constructor
     */
    public PstnDeviceEngine() {
        this.setProtocol(MessageProtocol.PSTN);
    }

    public void initialize() {
        this.getScriptFactory().registerHydrationController(this.getHydrationController());
    }

    @Override
    protected void onSettingChanged() {
        this.setGlobalScriptObject(((PhoneEngineSetting) this.getEngineSettings()).getGlobalScriptDirectory());
    }

    @Override
    public ComponentType getComponentType() {
        return ComponentType.PHONE_DEVICE_ENGINE;
    }

    /**
     * @return the callWaitTimeout
     */
    public int getCallWaitTimeout() {
        return this.callWaitTimeout;
    }

    /**
     * @param callWaitTimeout the callWaitTimeout to set
     */
    public void setCallWaitTimeout(int callWaitTimeout) {
        this.callWaitTimeout = callWaitTimeout;
    }

    @Override
    public void periodicWork() {
        // nothing to do
    }
}
