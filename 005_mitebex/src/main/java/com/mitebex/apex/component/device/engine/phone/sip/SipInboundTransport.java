/*
 * Handles an incoming SIP call. connect reads the registration service, participant and reject
 * flag from the environment. It then either hangs up and throws, or builds a SipPhoneCallService,
 * registers it for call-state, participant-state and DTMF events, and answers the call. disconnect
 * only clears that service. The script hooks take the lowercased call-in package, looked up for
 * the tenant named in the environment, and the default call-in script from the engine settings.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.phone.AbstractInboundPhoneTransport;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneDeviceEngine;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.model.engines.settings.SipEngineSetting;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Properties;

/**
 * SIP Inbound Transport.
 */
public class SipInboundTransport extends AbstractInboundPhoneTransport {

    private static final String TENANT_NAME_KEY = decode("");
    private static final String INBOUND_FLAG_KEY = decode("");

    /**
     * Answers the inbound call, or rejects it when requested.
     *
     * @throws TransportRecoverableException if exception occurs.
     */
    public void connect() throws TransportRecoverableException {

        final Properties environment = getEnvironment();
        SipDeviceEngine ase = (SipDeviceEngine) getDeviceEngine();
        SipRegistrationService registrationService =
                (SipRegistrationService) environment.get(SipResourceKey.SIP_REGISTRATION_SERVICE);
        SipParticipant participant = (SipParticipant) environment.get(SipResourceKey.SIP_INBOUND_PARTICIPIANT);

        // The environment must hold a Boolean under SIP_REJECT_CALL, because the cast and unboxing
        // fail on an absent value.
        if ((Boolean) environment.get(SipResourceKey.SIP_REJECT_CALL)) {
            // hangup logs and swallows its own errors, so a rejected call always goes on to the
            // warning and the throw. The throw ends connect before any call service is created.
            hangup(registrationService, participant);
                logWarn(LogMessages.INBOUND_REJECT, participant.getCanonicalName());
                throw new FoundationSuppressLogStackTraceException(
                        logString(LogMessages.INBOUND_REJECT, participant.getCanonicalName())
                    );
        }

        // Only accepted calls get this flag in the shared environment, because the reject path has
        // already thrown.
        environment.put(INBOUND_FLAG_KEY, true);
        SipEngineSetting settings = (SipEngineSetting) getDeviceEngine().getEngineSettings();
        String orgDefaultInitialLanguage = settings.getDefaultInitialLanguage();
        // A numeric default language is an organization language ID and is looked up by that ID.
        if (StringUtility.isDigits(orgDefaultInitialLanguage)) {
            // For example, a setting of "12" becomes the name of organization language 12, while a
            // non-digit value is passed through unchanged.
            orgDefaultInitialLanguage = ase.getOrganizationService()
                    .getOrgLanguage(Long.parseLong(orgDefaultInitialLanguage)).getLanguage().getName();
        }
        SipPhoneCallService phoneCallService = new SipPhoneCallService(
                settings,
                registrationService,
                ase,
                orgDefaultInitialLanguage,
            null);

        this.setPhoneCallService(phoneCallService);
        // The call and participant are attached before the listeners are registered and before
        // pickup, so events that arrive once registration is done find them already set.
        phoneCallService.setCall(participant.getCall());
        phoneCallService.initialVoiceLanguage();
        phoneCallService.setParticipant(participant);

        // The same service object receives all three kinds of event for this call.
        registrationService.getCallService().registerCallStateChange(phoneCallService);
        registrationService.getCallService().registerParticipantStateChange(phoneCallService);
        registrationService.getCallService().registerDtmfEvent(phoneCallService);

        // Any failure while answering is wrapped as a TransportRecoverableException, so the caller
        // handles it through the recoverable-transport path.
        try {
            phoneCallService.pickup();
        } catch (Exception e) {
            throw new TransportRecoverableException(e);
        }
    }



    /**
     * Disconnect from transport.
     */
    public void disconnect() {
        // This only drops the transport's reference to the call service. The call and the event
        // registrations are not touched here.
        this.setPhoneCallService(null);
    }

    @SuppressExceptionLogging
    private void hangup(SipRegistrationService registrationService, SipParticipant participant) {
        // Errors are logged rather than rethrown, so a failed hangup does not hide the rejection
        // that connect reports next.
        try {
            registrationService.getCallService().hangup(participant);
        } catch (Exception e) {
            logError(LogMessages.FAILED_HUNGUP, participant.getCanonicalName(), e.getMessage());
        }
    }

    /**
     * Get the new instance of ScriptPackageVersion, which will be executed for inbound.
     *
     * @return new instance of ScriptPackageVersion, which will be executed for inbound.
     */
    protected ScriptPackageVersion getScriptPackageVersion() {
        AbstractPhoneDeviceEngine ase = (AbstractPhoneDeviceEngine) getDeviceEngine();
        // The package name is lowercased before the lookup, and the tenant is read from the
        // environment under TENANT_NAME_KEY.
        String packageName = getCallinPackageName().toLowerCase();
        String tenantName = (String) getEnvironment().get(TENANT_NAME_KEY);
        return ase.getBusinessScriptService().getScriptPackageVersionInOrgByName(tenantName, packageName);
    }

    /**
     * Get the script name, will be executed on SIP inbound.
     *
     * @param scriptPackageVersion - The scriptPackageVersion is set in the environment.
     *
     * @return script name
     */
    protected String getScriptName(ScriptPackageVersion scriptPackageVersion) {
        // The argument is ignored, and the name always comes from the engine settings.
        return ((SipEngineSetting) getDeviceEngine().getEngineSettings()).getDefaultCallinContactScript();
    }

    /**
     * Gets callin package name.
     *
     * @return callin package name
     */
    private String getCallinPackageName() {
        return ((SipEngineSetting) getDeviceEngine().getEngineSettings()).getDefaultCallinContactScriptPackage();
    }

    /**
     * Restores an obfuscated string constant: a single character is pre-masked, then each character
     * is XOR-ed with a repeating mask.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input is XOR-ed twice at index 0, with 0x2a here and 123 in the loop,
        // for a net mask of 81. Longer inputs get only the repeating masks.
        if (chars.length == 1) {
            chars[0] ^= 0x2a;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 108;
                    break;
                default:
                    mask = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns the canonical shared String instance for this value.
        return new String(chars).intern();
    }
}
