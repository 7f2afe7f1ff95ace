/*
 * Answers an inbound SIP call for the transport layer. connect reads the registration service,
 * participant and reject flag from the task environment, then either hangs up and aborts, or
 * builds a SipPhoneCallService, subscribes it to call events and picks up. disconnect only drops
 * that service. The script for the call comes from the SIP engine settings, with the package
 * version name taken from the environment.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.phone.AbstractInboundPhoneTransport;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneDeviceEngine;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.model.engines.settings.SipEngineSetting;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Properties;

public class SipInboundTransport extends AbstractInboundPhoneTransport {

  private static final String IS_CALLER_IDENTIFIED_KEY = decode("");
  private static final String SCRIPT_PACKAGE_VERSION_NAME_KEY = decode("");

  @Override
  public void connect() throws TransportRecoverableException {
    Properties environment= getEnvironment();
    SipDeviceEngine sipDeviceEngine = (SipDeviceEngine) getDeviceEngine();
    SipRegistrationService regService = (SipRegistrationService)environment.
                                                  get(SipResourceKey.SIP_REGISTRATION_SERVICE);
    SipParticipant participant = (SipParticipant)environment.
                                              get(SipResourceKey.SIP_INBOUND_PARTICIPIANT);

    // The environment must hold a Boolean under the reject key, since a missing value fails on
    // unboxing. A rejected call is hung up and logged, and connect ends by throwing
    // FoundationSuppressLogStackTraceException.
    if((Boolean)environment.get(SipResourceKey.SIP_REJECT_CALL)) {
      hangup(regService, participant);
      logWarn(LogMessages.INBOUND_REJECT, participant.getCanonicalName());
      throw new FoundationSuppressLogStackTraceException(logString(LogMessages.INBOUND_REJECT,
                                                  participant.getCanonicalName()));
    }
    environment.put(IS_CALLER_IDENTIFIED_KEY, Boolean.valueOf(true));
    SipEngineSetting sipSetting = (SipEngineSetting)getDeviceEngine().getEngineSettings();
    // The default initial language is held as a text id and must parse as a long, or
    // Long.parseLong throws NumberFormatException. The language name found for it is passed to the
    // call service.
    String initialPriLangId = sipSetting.getDefaultInitialLanguage();
    OrgLanguage orgLanguage = sipDeviceEngine.getOrganizationService().
                                 getOrgLanguage(Long.parseLong(initialPriLangId));
    // The service is stored on the transport before the call and participant are set, and
    // initialVoiceLanguage runs between those two setters; the last constructor argument is null
    // here.
    SipPhoneCallService phoneCallService = new SipPhoneCallService(sipSetting, regService,
                        sipDeviceEngine, orgLanguage.getLanguage().getName(), null);
    this.setPhoneCallService(phoneCallService);
    phoneCallService.setCall(participant.getCall());
    phoneCallService.initialVoiceLanguage();
    phoneCallService.setParticipant(participant);

    // the call service reports call state, participant state and DTMF events to the phone call service
    regService.getCallService().registerCallStateChange(phoneCallService);
    regService.getCallService().registerParticipantStateChange(phoneCallService);
    regService.getCallService().registerDtmfEvent(phoneCallService);

    // Subscription comes before pickup, so the service is already registered when the call is
    // answered. Any pickup failure is rethrown wrapped in TransportRecoverableException.
    try {
      phoneCallService.pickup();
    } catch (Exception e) {
      throw new TransportRecoverableException(e);
    }
  }

  /**
   * A failed hangup is logged with the participant name and message, then swallowed, so the reject
   * path still reaches its own warning and exception.
   */
  @SuppressExceptionLogging
  private void hangup(SipRegistrationService regService, SipParticipant participant) {
    try {
      regService.getCallService().hangup(participant);
    } catch (Exception e) {
      logError(LogMessages.FAILED_HUNGUP, participant.getCanonicalName(), e.getMessage());
    }
  }

  @Override
  public void disconnect() {
    // Only the stored call service reference is cleared here.
    setPhoneCallService(null);
  }

  @Override
  protected ScriptPackageVersion getScriptPackageVersion() {
    AbstractPhoneDeviceEngine deviceEngine = (AbstractPhoneDeviceEngine)getDeviceEngine();
    // The package name from the settings is lowercased before the lookup, and a missing package
    // name fails at this call.
    String scriptPackage = getCallinPackageName().toLowerCase();
    String scriptPackageVersion = ((String)getEnvironment().get(SCRIPT_PACKAGE_VERSION_NAME_KEY));
    return deviceEngine.getBusinessScriptService().getScriptPackageVersionInOrgByName(
        scriptPackageVersion , scriptPackage);
  }

  @Override
  protected String getScriptName(ScriptPackageVersion scriptPackageVersion) {
    // The package version argument is not consulted; the default call-in script name from the
    // settings is always returned.
    return ((SipEngineSetting) getDeviceEngine().getEngineSettings()).getDefaultCallinContactScript();
  }
  
  private String getCallinPackageName() {
    return ((SipEngineSetting) getDeviceEngine().getEngineSettings()).getDefaultCallinContactScriptPackage();
  }

  /**
   * Restores an encoded constant: a single character is masked first, then every character is
   * XOR-ed with a five step key.
   */
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x4c;
    }
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 12;
          break;
        case 1:
          key = 124;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 111;
          break;
        default:
          key = 76;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
