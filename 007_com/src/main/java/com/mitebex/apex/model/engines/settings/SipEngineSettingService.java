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
     * Version of the Natural Voice TTS engine: V50 is driven by the version 5 wrapper, every other
     * version by the earlier one.
     */
    public enum AttTTSVersion {
        V40,
        V50;

        /**
         * @param name a version name, case ignored
         * @return the version of that name; V40 for a null or unknown name
         */
        public static AttTTSVersion fromName(String name) {
            for (AttTTSVersion version : values()) {
                if (version.name().equalsIgnoreCase(name)) {
                    return version;
                }
            }
            return V40;
        }
    }

    /**
     * Lists the available Encoding Codecs
     *
     * @return the encodeing codec list.
     */

    public List<String> getCodecList() {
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
