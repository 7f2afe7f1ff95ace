/*
 * Connects an outbound SIP phone transport by resolving the contact session's SIP provider and
 * choosing a registration service for it. The registration comes from the engine's least-loaded
 * service or from a provider-specific registration that falls back to the least-loaded one. It
 * then builds a SipPhoneCallService with the engine's default language and the provider's phone
 * class, subscribes it to the call service's events and stores it for later use. Missing session
 * or provider is unrecoverable, while everything else is reported as recoverable; disconnect only
 * clears the stored call service.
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
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.List;

public class SipOutboundTransport extends AbstractOutboundPhoneTransport {
	
	@SuppressExceptionLogging
	@Override
	public void connect() throws TransportRecoverableException {
		
		try {
			Resource resource = getResource();
			SipDeviceEngine deviceEngine = (SipDeviceEngine) getDeviceEngine();
			ContactSession ti = getContactSession();
			
			// If the resource has no agent, the null surfaces later as an exception that the
			// generic catch turns into a recoverable failure.
			SipRegistrationAgent regAgent = (SipRegistrationAgent) resource.getSetting(SipResourceKey.SIP_REG_AGENT);
			SipEngineSetting settings = (SipEngineSetting) deviceEngine.getEngineSettings();
			
			SipRegistrationService regService = null;
			
			// The session is checked first because the provider lookup below needs its provider
			// id.
			if(ti == null)
				throw new TransportUnrecoverableException(logString(LogMessages.NO_CONTACT_SESSION));
			
			//Look up the SIP provider for this contact session
			SipServiceProvider sipProvider = (SipServiceProvider)
			((SipDeviceEngine)getDeviceEngine()).getServiceProviderService().
			getProtocolServiceProvider(ti.getProviderId());
			if(sipProvider == null)
				throw new TransportUnrecoverableException(new FoundationSuppressLogStackTraceException(logString(LogMessages.CANNOT_FIND_SIP_PROVIDER,ti.getProviderId())));
				
			/**
			 * Either use the engine's own registration or register with the provider.
			 */
			if(sipProvider.isUseEngineSetting()) {
				regService = regAgent.getLowLoadedService();
			} else {
				// A provider with its own server settings gets a dedicated registration, which may
				// return null when registering fails.
				regService = regAgent.register((SipEngineSetting) getDeviceEngine().getEngineSettings(), sipProvider);
	    		
				/**
				 * We couldn't register. Fall back to the least loaded service
				 */
	    		if(regService == null) {
	    			logWarn(LogMessages.FAILED_REGISTRATION,sipProvider.getServerAddress());
	    			regService = regAgent.getLowLoadedService();
	    		}
			}
			
			// Unlike a missing session or provider, having no server is treated as recoverable.
			if(regService == null)
				throw new TransportRecoverableException(new FoundationSuppressLogStackTraceException(logString(LogMessages.NO_SERVER)));	
			
			// obtain the default language for the device engine
    		String defaultLanguage = settings.getDefaultInitialLanguage();
    		// The setting must hold a numeric language id; a non-numeric value throws
    		// NumberFormatException, which ends up as a recoverable failure.
    		OrgLanguage organizationLanguage = deviceEngine.getOrganizationService().getOrgLanguage(Long.parseLong(defaultLanguage));
								
			/**
			 * Create the call service.
			 */
			SipPhoneCallService sipPhoneCallService = new SipPhoneCallService(settings, regService, deviceEngine, 
					   organizationLanguage.getLanguage().getName(), sipProvider);
			
			/**
			 * Set default phone class.
			 */
			PhoneClass phoneClass = sipProvider.getPhoneClass();
			// The engine is given a one-element list holding only the provider's phone class.
			List<PhoneClass> phoneClassList = new ArrayList<PhoneClass>(1);
			phoneClassList.add(phoneClass);
			sipPhoneCallService.setEnginePhoneClasses(phoneClassList);
									
			// The same call service receives call-state, participant-state and DTMF callbacks
			// before it is stored.
			regService.getCallService().registerCallStateChange(sipPhoneCallService);
			regService.getCallService().registerParticipantStateChange(sipPhoneCallService);
			regService.getCallService().registerDtmfEvent(sipPhoneCallService);
			
			setPhoneCallService(sipPhoneCallService);		
			
		} catch (TransportRecoverableException tre) {
			// Known transport exceptions are logged by message and rethrown unchanged, so the
			// generic catch does not rewrap them.
			logError(LogMessages.SIP_EXCEPTION, tre.getMessage());
			throw tre;
			
		} catch (TransportUnrecoverableException tue) {
			logError(LogMessages.SIP_EXCEPTION, tue.getMessage());
			throw tue;
			
		} catch (Exception e) {
			// Any other failure, such as a ClassCastException from the casts above, is logged with
			// its stack trace and rethrown as recoverable.
			logStackTrace(e);
			throw new TransportRecoverableException(e);
		}		
	}

	@Override
	public void disconnect() {
		setPhoneCallService(null);
	}
}
