/*
 * Picks the TTS native binding for a configured version; the String overload converts the name
 * with fromName and delegates.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.model.engines.settings.SipEngineSettingService;

public class SipAttTTSWrapperFactory {
	public static SipAttTTSWrapperBase create(SipEngineSettingService.AttTTSVersion ttsVersion) {
        // Only V50 selects SipAttTTS5Wrapper; any other version falls through, and a null version
        // throws NullPointerException here.
        if (ttsVersion.equals(SipEngineSettingService.AttTTSVersion.V50)) {
            return new SipAttTTS5Wrapper();
        }
        return new SipAttTTSWrapper();
    }
	
	public static SipAttTTSWrapperBase create(String ttsVersion) {
		return create(SipEngineSettingService.AttTTSVersion.fromName(ttsVersion));
	}
}
