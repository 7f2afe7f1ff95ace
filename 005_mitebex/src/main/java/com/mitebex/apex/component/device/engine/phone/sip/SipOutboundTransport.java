/*
 * Builds and installs a SIP phone call service for the current contact session. connect looks up
 * the session's SIP provider, picks a registration service, resolves the initial language,
 * subscribes the new call service to call-state, participant and DTMF events, and stores it;
 * disconnect clears it. A missing session or provider is unrecoverable, while a missing
 * registration service or any other failure is recoverable, so connect may be retried.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.phone.AbstractOutboundPhoneTransport;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.apex.model.engines.providers.SipServiceProvider;
import com.mitebex.apex.model.engines.settings.SipEngineSetting;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Invoq SIP Phone Class Outbound Transport
 *
 */
public class SipOutboundTransport extends AbstractOutboundPhoneTransport {

	@SuppressExceptionLogging
	@Override
	public void connect() throws TransportRecoverableException {
		try {
			Resource resource = this.getResource();
			SipDeviceEngine engine = (SipDeviceEngine)this.getDeviceEngine();
			ContactSession contactSession = this.getContactSession();

			SipRegistrationAgent registrationAgent = (SipRegistrationAgent)resource.getSetting(SipResourceKey.SIP_REG_AGENT);
			SipEngineSetting engineSetting = (SipEngineSetting)engine.getEngineSettings(); 
			
			
			// Without a session there is no provider id to look up, so this case is unrecoverable.
			if (contactSession == null){
				throw new TransportUnrecoverableException(logString(LogMessages.NO_CONTACT_SESSION));
			}

			SipRegistrationService registrationService = null;
			SipServiceProvider sipServiceProvider = (SipServiceProvider)engine.getServiceProviderService().getProtocolServiceProvider(
				contactSession.getProviderId()
			);
			if (sipServiceProvider == null) {
				throw new TransportUnrecoverableException(new FoundationSuppressLogStackTraceException(logString(LogMessages.CANNOT_FIND_SIP_PROVIDER, contactSession.getProviderId())));
			}
			// Providers that use engine settings share the agent's least-loaded registration;
			// other providers get their own registration built from the engine settings and this
			// provider.
			if (sipServiceProvider.isUseEngineSetting()) {
				registrationService = registrationAgent.getLowLoadedService();
			} else {
				registrationService = registrationAgent.register(
					(SipEngineSetting)this.getDeviceEngine().getEngineSettings(),
					sipServiceProvider
				);
				
				// A failed provider-specific registration only logs a warning and falls back to
				// the least-loaded shared service.
				if (registrationService == null) {
					this.logWarn(LogMessages.FAILED_REGISTRATION, sipServiceProvider.getServerAddress());
					registrationService = registrationAgent.getLowLoadedService();
				}
			}
			// Null here means neither registration nor fallback produced a service.
			if (registrationService == null){
				throw new TransportRecoverableException(new FoundationSuppressLogStackTraceException(logString(LogMessages.NO_SERVER)));
			}

			// The PhoneCallService needs the whole language name; if the setting holds an org language id,
			// we convert it here.
			String initialLanguage = engineSetting.getDefaultInitialLanguage();
			// Example: a setting of "42" is parsed as org language id 42 and replaced by that
			// language's name, while a value such as "English" passes through unchanged.
			if ( StringUtility.isDigits(initialLanguage)) {
				long orgLanguageId = Long.parseLong(initialLanguage);
				initialLanguage = engine.getOrganizationService().getOrgLanguage(orgLanguageId).getLanguage().getName();
			}

			// Establish our Phone Call Service
			SipPhoneCallService phoneCallService = new SipPhoneCallService(
				engineSetting,
				registrationService,
				engine,
				initialLanguage,
				sipServiceProvider
			);
			// The call service is limited to the provider's single phone class.
			PhoneClass phoneClass = sipServiceProvider.getPhoneClass();
			List<PhoneClass> phoneClasses = new ArrayList<PhoneClass>(1);
			phoneClasses.add(phoneClass);
			phoneCallService.setEnginePhoneClasses(phoneClasses);

			// Setup register call events
			registrationService.getCallService().registerCallStateChange(phoneCallService);
			registrationService.getCallService().registerParticipantStateChange(phoneCallService);
			registrationService.getCallService().registerDtmfEvent(phoneCallService);

			// Stored only after all three event registrations succeed, so an exception earlier
			// leaves the previously stored service unchanged.
			this.setPhoneCallService(phoneCallService);
		} catch (TransportRecoverableException e) {
			// Transport exceptions thrown above are logged by message and rethrown as is, keeping
			// their recoverable or unrecoverable kind.
			this.logError(LogMessages.SIP_EXCEPTION, e.getMessage());
			throw e;
		} catch (TransportUnrecoverableException e) {
			this.logError(LogMessages.SIP_EXCEPTION, e.getMessage());
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a digit string too long for a long, is logged with its
			// stack trace and wrapped as recoverable.
			this.logStackTrace(e);
			throw new TransportRecoverableException(e);
		}
	}

	@Override
	public void disconnect() {
		// Only the stored call service is cleared; the registration agent is not called here.
		this.setPhoneCallService(null);
	}
}
