/*
 * Supplies the option lists for voice settings: codec names, and text-to-speech engine names
 * filtered by the license registry of an injected LicenseService.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.services.view.LicenseService;

import java.util.ArrayList;
import java.util.List;

public class SipEngineSettingService {
        public static final String GSM_ENCODING = "GSM";
        public static final String MULAW_ENCODING = "Ulaw";
        public static final String ALAW_ENCODING = "Alaw";
        
        public static final String SAPI_TTS = "SAPI 5";
        public static final String ATT_TTS = "Natural Voice";
        
        private LicenseService licenseService;

        /**
         * Builds a new list on each call, with Ulaw before Alaw, so a caller can change it without
         * affecting later calls.
         */
        public List<String> getCodecList() {
            ArrayList<String> names=new ArrayList<String>();
            names.add(MULAW_ENCODING);
            names.add(ALAW_ENCODING);
            return names;
        }
        
        /**
         * SAPI 5 is always listed first, and Natural Voice is added only when the license has that
         * component. setLicenseService must be called first, or this lookup throws
         * NullPointerException.
         */
        public List<String> getTTSEngineList() {
            ArrayList<String> names=new ArrayList<String>();
            names.add(SAPI_TTS);
            LicenseComponentRegistry licReg=getLicenseService().getLicenseComponentRegistry();
            if(licReg.hasLicenseComponent(LicensedComponent.HAS_NATURAL_VOICE_TTS)){
                names.add(ATT_TTS);
            }
            return names;
        }
        
        public LicenseService getLicenseService(){
            return licenseService;
        }
        
        public void setLicenseService(LicenseService ls){
            licenseService=ls;
        }
}
