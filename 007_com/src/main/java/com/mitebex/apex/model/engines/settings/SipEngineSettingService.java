/*
 * Supplies fixed lists of audio codec names and text-to-speech engine names for SIP engine
 * settings. The codec list is constant, while the TTS list depends on the license component
 * registry reached through the injected LicenseService. setLicenseService must therefore be called
 * before getTTSEngineList.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.services.view.LicenseService;

import java.util.ArrayList;
import java.util.List;

public class SipEngineSettingService {

    public static final String GSM_ENCODING = "";
    public static final String MULAW_ENCODING = "Ulaw";
    public static final String ALAW_ENCODING = "Alaw";

    public static final String SAPI_TTS = "SAPI 5";
    public static final String ATT_TTS = "Natural Voice";

    private LicenseService licenseService;

    /**
     * Lists the available Encoding Codecs
     *
     * @return the encodeing codec list.
     */

    public List<String> getCodecList() {
        // Builds a new list on each call, so a caller may change the returned list without
        // affecting later calls.
        List<String> encodingList = new ArrayList<String>();
        encodingList.add(MULAW_ENCODING);
        encodingList.add(ALAW_ENCODING);
        return encodingList;
    }

    /**
     * Lists the available TTS engines
     *
     * @return the TTS engine list.
     */

    public List<String> getTTSEngineList() {
        List<String> list = new ArrayList<String>();
        list.add(SAPI_TTS);
        // The natural-voice engine is added after SAPI_TTS only when the license registry has that
        // component, so the list holds either one or two entries.
        if (this.getLicenseService().getLicenseComponentRegistry().hasLicenseComponent(LicensedComponent.HAS_NATURAL_VOICE_TTS))
            list.add(ATT_TTS);
        return list;
    }

    public LicenseService getLicenseService() {
        return licenseService;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

}
