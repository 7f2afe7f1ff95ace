/*
 * PSTN variant of the phone device engine. It fixes its message protocol when constructed,
 * registers its hydration controller with the script factory in initialize, and reloads the global
 * script object from the phone engine setting whenever the settings change. It also holds a call
 * wait timeout and a TTS unicode map that other code sets and reads.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneDeviceEngine;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;

import java.util.Map;

/**
 * PSTN phone device engine.
 *
 */
public class PstnDeviceEngine extends AbstractPhoneDeviceEngine
{
    /**
     * Defaults to 120, the same number as DEFAULT_CALL_TIMEOUT in PhoneDefinitions, but it is not
     * linked to that constant.
     */
    private int callWaitTimeout = 120;
    
    private Map<String, String> ttsUnicodeMap;

    public PstnDeviceEngine()
    {
        setProtocol(MessageProtocol.PSTN);
    }

    public void initialize()
    {
        // Register the hydration controller
        getScriptFactory().registerHydrationController(getHydrationController());
    }

    @Override
    public void periodicWork()
    {

    }

    @Override
    protected void onSettingChanged()
    {
        // The cast assumes the engine was given a PhoneEngineSetting; any other type throws
        // ClassCastException.
        PhoneEngineSetting setting = (PhoneEngineSetting)getEngineSettings();
        String globalScriptDirectory = setting.getGlobalScriptDirectory();
        setGlobalScriptObject(globalScriptDirectory);
    }
    
    @Override
    public ComponentType getComponentType()
    {
        return ComponentType.PHONE_DEVICE_ENGINE;
    }

    public int getCallWaitTimeout()
    {
        return callWaitTimeout;
    }

    public void setCallWaitTimeout(int callWaitTimeout)
    {
        this.callWaitTimeout = callWaitTimeout;
    }

    public Map<String, String> getTtsUnicodeMap()
    {
        return ttsUnicodeMap;
    }

    public void setTtsUnicodeMap(Map<String, String> ttsUnicodeMap)
    {
        this.ttsUnicodeMap = ttsUnicodeMap;
    }
}
