/*
 * Manages two levels of message service providers: organisation user providers, which hold an
 * ordered list of protocol-level providers, and protocol providers, each built for one
 * MessageProtocol. Most lookups, saves and checks pass straight to ServiceProviderDAO. The class
 * itself builds new providers, reorders a user provider's protocol list from id strings, and picks
 * the next protocol provider to try for a device, auditing when none is left. It also works out a
 * device's short-code compliance and reacts to SMPP failures by disabling matching text phone
 * devices and terminating the notification. The DAO, license, audit, device and notification
 * collaborators are injected through setters and must be set before the methods that use them are
 * called.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.ServiceProviderDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.engines.providers.ApplePushServiceProvider;
import com.mitebex.apex.model.engines.providers.BesServiceProvider;
import com.mitebex.apex.model.engines.providers.DtmfServiceProvider;
import com.mitebex.apex.model.engines.providers.GenericServiceProvider;
import com.mitebex.apex.model.engines.providers.GsmServiceProvider;
import com.mitebex.apex.model.engines.providers.HttpClientConferenceServiceProvider;
import com.mitebex.apex.model.engines.providers.HttpClientDefaultServiceProvider;
import com.mitebex.apex.model.engines.providers.HttpClientXMConferenceServiceProvider;
import com.mitebex.apex.model.engines.providers.HttpClientXMSmsServiceProvider;
import com.mitebex.apex.model.engines.providers.HttpSmsRouteOverride;
import com.mitebex.apex.model.engines.providers.JabberServiceProvider;
import com.mitebex.apex.model.engines.providers.MapiServiceProvider;
import com.mitebex.apex.model.engines.providers.NotesServiceProvider;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.PhoneServiceProvider;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.SipServiceProvider;
import com.mitebex.apex.model.engines.providers.SmppRouteOverride;
import com.mitebex.apex.model.engines.providers.SmppServiceProvider;
import com.mitebex.apex.model.engines.providers.SmtpServiceProvider;
import com.mitebex.apex.model.engines.providers.SnppServiceProvider;
import com.mitebex.apex.model.engines.providers.TapServiceProvider;
import com.mitebex.apex.model.engines.providers.TaplServiceProvider;
import com.mitebex.apex.model.engines.providers.UcpSerialPortServiceProvider;
import com.mitebex.apex.model.engines.providers.UcpSocketServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.engines.providers.VDeviceServiceProvider;
import com.mitebex.apex.model.engines.providers.VoxeoServiceProvider;
import com.mitebex.apex.model.engines.providers.WctpServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

/**
 * Keeps no state between calls beyond the injected collaborators; logString, used for exception
 * messages, comes from TelviRoObject.
 */
public class ServiceProviderServiceImpl extends TelviRoObject implements ServiceProviderService
{
	/**
	 * Nearly every method goes through this DAO, so it must be injected before any lookup or save
	 * is made.
	 */
	private ServiceProviderDAO serviceProviderDAO = null;
	private OrganizationDAO organizationDAO = null;
	private AuditService auditService;
	private LicenseService licenseService;
	private NotificationService notificationService;
	private DeviceService deviceService;

	public ServiceProviderServiceImpl()
	{

	}

	public AuditService getAuditService()
	{
		return auditService;
	}

	public void setAuditService(AuditService auditService)
	{
		this.auditService = auditService;
	}

	public NotificationService getNotificationService()
	{
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService)
	{
		this.notificationService = notificationService;
	}

	public DeviceService getDeviceService()
	{
		return deviceService;
	}

	public void setDeviceService(DeviceService deviceService)
	{
		this.deviceService = deviceService;
	}

	public UserServiceProvider getUserServiceProvider(long id) 
	{
		return this.getServiceProviderDAO().getUserServiceProvider(id);
	}

	/**
	 * Uses the name-only DAO overload; getUserServiceProviderByNameAndOrg passes a company id as
	 * well.
	 */
	public OrgUserServiceProvider getUserServiceProviderByName(String name)
	{
		return this.getServiceProviderDAO().getUserServiceProvider(name);
	}

	public OrgUserServiceProvider getOrgUserServiceProvider(long id) 
	{
		return this.getServiceProviderDAO().getOrgUserServiceProvider(id);
	}

	public OrgUserServiceProvider getOrgUserServiceProviderByOrgName(long orgId, String userServiceProviderName)
	{
		return this.getServiceProviderDAO().getOrgUserServiceProviderByOrgName(orgId, userServiceProviderName);
	}

	public List<OrgUserServiceProvider> getOrgUserServiceProviderByOrgNameDeviceType(String orgName, DeviceType deviceType) 
	{
		return this.getServiceProviderDAO().getOrgUserServiceProviderByOrgNameDeviceType(orgName, deviceType);
	}

	public void deleteOrgUserServiceProvider(OrgUserServiceProvider serviceProvider) 
	{
		// merge the org user service provider before passing to the org DAO to delete
		OrgUserServiceProvider persistedServiceProvider = this.getServiceProviderDAO().mergeOrgUserServiceProvider(serviceProvider);
		// The delete runs on the instance that merge returns, not on the argument, so a provider
		// loaded in an earlier session is attached to the current persistence context before it is
		// removed.
		this.getServiceProviderDAO().deleteOrgUserServiceProvider(persistedServiceProvider);
	}
	
	public Collection<Device> getDevicesInUseBy(OrgUserServiceProvider serviceProvider)
	{
		return this.getServiceProviderDAO().getDevicesInUseBy(serviceProvider);
	}

	/**
	 * Builds an unsaved provider tied to the organisation; nothing is stored until saveOrUpdate is
	 * called with it.
	 */
	public OrgUserServiceProvider createOrgUserServiceProvider(Organization organization)
	{
		OrgUserServiceProvider orgServiceProvider = new OrgUserServiceProvider();
		orgServiceProvider.setOrganization(organization);
		return orgServiceProvider;
	}

	public void saveOrUpdate(OrgUserServiceProvider userProvider) 
	{
		this.getServiceProviderDAO().saveOrUpdate(userProvider);
	}

	public ProtocolServiceProvider getProtocolServiceProvider(long id) 
	{
		return this.getServiceProviderDAO().getProtocolServiceProvider(id);
	}

	public Collection<ProtocolServiceProvider> getProtocolServiceProviders()
	{
		// Only providers for components the license service reports as licensed are returned, so
		// the result depends on licenseService being injected.
		return this.getServiceProviderDAO().getProtocolServiceProviders(getLicenseService().getAllLicensedComponents());
	}
	
	public void deleteProtocolLevelProvider(long plpId)
	{
		// Loads the provider first so the delete always goes through the object overload below.
		ProtocolServiceProvider protocolProvider = this.getProtocolServiceProvider(plpId);
		this.deleteProtocolLevelProvider(protocolProvider);
	}
	
	public void deleteProtocolLevelProvider(ProtocolServiceProvider protocolProvider)
	{
		this.getServiceProviderDAO().deleteProtocolLevelProvider(protocolProvider);
	}
	
	public boolean isProtocolProviderInUse(ProtocolServiceProvider protocolProvider)
	{
		return this.getServiceProviderDAO().isProtocolProviderInUse(protocolProvider);
	}
	
	public ProtocolServiceProvider createProtocolServiceProvider(MessageProtocol protocol)
	{
		// Maps each supported protocol constant to a new, unsaved concrete provider, for example
		// PUCP to the serial-port UCP provider and SUCP to the socket one. A null protocol throws
		// INVALID_PROTOCOL, and a protocol with no branch throws INVALID_PRO_TYPE naming it, so a
		// new protocol needs its own branch here.
		ProtocolServiceProvider provider;
		
		if (protocol != null)
		{
			if (protocol == MessageProtocol.SMTP)
			{
				provider = new SmtpServiceProvider();
			}
			else if (protocol == MessageProtocol.MAPI)
			{
				provider = new MapiServiceProvider();
			}
			else if (protocol == MessageProtocol.SNPP)
			{
				provider = new SnppServiceProvider();
			}
			else if (protocol == MessageProtocol.TAP)
			{
				provider = new TapServiceProvider();
			}
			else if (protocol == MessageProtocol.WCTP)
			{
				provider = new WctpServiceProvider();
			}
			else if (protocol == MessageProtocol.DTMF)
			{
				provider = new DtmfServiceProvider();
			}
			else if (protocol == MessageProtocol.GEN)
			{
				provider = new GenericServiceProvider();
			}
			else if (protocol == MessageProtocol.HTTPC)
			{
				provider = new HttpClientDefaultServiceProvider();
			}
			else if (protocol == MessageProtocol.HTTPCONFERENCE)
			{
				provider = new HttpClientConferenceServiceProvider();
			}
			else if (protocol == MessageProtocol.HTTPXMSMS)
			{
				provider = new HttpClientXMSmsServiceProvider();
			}
			else if (protocol == MessageProtocol.HTTPXMCONFERENCE)
			{
				provider = new HttpClientXMConferenceServiceProvider();
			}
			else if (protocol == MessageProtocol.GSM)
			{
				provider = new GsmServiceProvider();
			}
			else if (protocol == MessageProtocol.JABBER)
			{
				provider = new JabberServiceProvider();
			}
			else if (protocol == MessageProtocol.PSTN)
			{
				provider = new PhoneServiceProvider();
			}
			else if (protocol == MessageProtocol.PUCP)
			{
				provider = new UcpSerialPortServiceProvider();
			}
			else if (protocol == MessageProtocol.SIP)
			{
				provider = new SipServiceProvider();
			}
			else if (protocol == MessageProtocol.SMPP)
			{
				provider = new SmppServiceProvider();
			}
			else if (protocol == MessageProtocol.SUCP)
			{
				provider = new UcpSocketServiceProvider();
			}
			else if (protocol == MessageProtocol.TAPL)
			{
				provider = new TaplServiceProvider();
			}
			else if (protocol == MessageProtocol.VDEVICE)
			{
				provider = new VDeviceServiceProvider();
			}
			else if (protocol == MessageProtocol.NOTES)
			{
				provider = new NotesServiceProvider();
			}
			else if (protocol == MessageProtocol.BES)
			{
				provider = new BesServiceProvider();
			}
			else if (protocol == MessageProtocol.APPLEPUSH)
			{
				provider = new ApplePushServiceProvider();
			}
			else if (protocol == MessageProtocol.VOXEO)
			{
				provider = new VoxeoServiceProvider();
			}
			else
			{
				// unsupported protocol type
				throw new TelviRoInvalidArgumentException( logString(LogMessages.INVALID_PRO_TYPE, protocol.getName()));
			}
		}
		else
		{
			throw new TelviRoInvalidArgumentException( logString(LogMessages.INVALID_PROTOCOL ));
		}
		
		return provider;
	}
	
	public Collection<ProtocolServiceProvider> getAvailableProtocolProviders(List<ProtocolServiceProvider> currentProtocolProviders)
	{
		Collection<ProtocolServiceProvider> protocolServiceProviders = this.getProtocolServiceProviders();
		
		// Removal relies on ProtocolServiceProvider equality and changes the collection the DAO
		// returned, not the caller's list.
		protocolServiceProviders.removeAll(currentProtocolProviders);
		
		// Copying into a HashSet drops any ordering and merges duplicates, so callers get an
		// unordered set of licensed providers the user provider does not yet use.
		return new HashSet<ProtocolServiceProvider>( protocolServiceProviders );
	}
	
	public ProtocolServiceProvider getProtocolProviderWithId(String protocolProviderId, Set<ProtocolServiceProvider> currentProtocolProviders)
	{
		// Make sure we're given data in which to work
		if ( StringUtility.isEmptyString(protocolProviderId) || currentProtocolProviders == null )
		{
			throw new TelviRoInvalidArgumentException( logString(LogMessages.INVALID_PRO_PULL ));
		}
		
		// Search through the list and if there's a match, return it
		for ( ProtocolServiceProvider protocolProvider : currentProtocolProviders )
		{
			// The id string is parsed on every pass. For an id of "42", the first provider whose
			// id is 42 is returned. A non-numeric id makes Long.parseLong throw, but only when the
			// set has at least one element.
			if ( protocolProvider.getId() == Long.parseLong(protocolProviderId) )
			{
				return protocolProvider;
			}
		}
		
		// Must not have found it, return null
		return null;
	}
	
	/**
	 * Same search as the Set overload; setOrderForUserProtocolProvider reaches this one because it
	 * passes an ArrayList.
	 */
	public ProtocolServiceProvider getProtocolProviderWithId(String protocolProviderId, ArrayList<ProtocolServiceProvider> currentProtocolProviders)
	{
		// Make sure we're given data in which to work
		if ( StringUtility.isEmptyString(protocolProviderId) || currentProtocolProviders == null )
		{
			throw new TelviRoInvalidArgumentException( logString(LogMessages.INVALID_PRO_PULL ));
		}
		
		// Search through the list and if there's a match, return it
		for ( ProtocolServiceProvider protocolProvider : currentProtocolProviders )
		{
			if ( protocolProvider.getId() == Long.parseLong(protocolProviderId) )
			{
				return protocolProvider;
			}
		}
		
		// Must not have found it, return null
		return null;
	}
	
	public void moveUserProtocolProviderUp(OrgUserServiceProvider userProvider, String protocolProviderId)
	{
		// A non-numeric id throws NumberFormatException. The move only changes the in-memory
		// provider, and no DAO call is made here.
		long id = Long.parseLong(protocolProviderId);
		userProvider.moveProtocolProviderUp(id);
	}
	
	public void setOrderForUserProtocolProvider(OrgUserServiceProvider userProvider, String [] protocolProviderIds)
	{
		// Sets an explicit order for the protocol providers of a user provider.
		// The order of the array is the order to set.
		List< ProtocolServiceProvider > pspList = new ArrayList< ProtocolServiceProvider >();
		// Copies the current providers into an ArrayList, which picks the ArrayList lookup
		// overload and searches a fixed snapshot while the new order is built.
		ArrayList<ProtocolServiceProvider> currentPSPList = new ArrayList<ProtocolServiceProvider>( userProvider.getProtocolProviders() );
		ProtocolServiceProvider tempProtocolProvider;
		
		// for each element in the list of IDs, find the correct PSP for the ID and
		// create a new list (pspList above) of them in the correct order.  Then
		// we can call the bulk reorder method on the OrgUserServiceProvider object.
		for ( String id : protocolProviderIds )
		{
			// Each id is searched linearly, so ids {"7","3"} produce a list holding provider 7 and
			// then provider 3 in that order.
			tempProtocolProvider = this.getProtocolProviderWithId( id, currentPSPList );
			pspList.add( tempProtocolProvider );
		}
		
		// we have the new list.  Set the order.
		if ( !pspList.isEmpty() )
		{
			userProvider.reorderProtocolProviders( pspList );
		}
	}
	

	public void moveUserProtocolProviderDown(OrgUserServiceProvider userProvider, String protocolProviderId)
	{
		// Mirror of moveUserProtocolProviderUp: the id is parsed here and the move is made on the
		// in-memory provider only.
		long id = Long.parseLong(protocolProviderId);
		userProvider.moveProtocolProviderDown(id);
	}
	
	public void saveOrUpdate(ProtocolServiceProvider protocolProvider)
	{
		this.getServiceProviderDAO().saveOrUpdate(protocolProvider);
	}

	public void setServiceProviderDAO(ServiceProviderDAO dao)
	{
		this.serviceProviderDAO = dao;
	}
	
	public ServiceProviderDAO getServiceProviderDAO()
	{
		return this.serviceProviderDAO;
	}

	public OrganizationDAO getOrganizationDAO()
	{
		return organizationDAO;
	}

	public void setOrganizationDAO(OrganizationDAO organizationDAO)
	{
		this.organizationDAO = organizationDAO;
	}
	
	/**
	 * This and the next three checks pass their arguments, including nullable Long ids, to the DAO
	 * unchanged.
	 */
	public boolean checkIfUserLevelProviderNameExists(String providerName, Long providerid, Long companyId)
	{
		return getServiceProviderDAO().checkIfUserLevelProviderNameExists(providerName, providerid, companyId);
	}

	public boolean checkIfProtocolProviderNameExists(String providerName, Long providerid) {
		return getServiceProviderDAO().checkIfProtocolProviderNameExists(providerName,providerid);
	}

	public boolean checkIfDeviceServiceProviderExists(String serviceProviderName, Long orgId) {
		return getServiceProviderDAO().checkIfDeviceServiceProviderExists(serviceProviderName, orgId);
	}

	public boolean checkIfProtocolCategoryIsInUse(MessageProtocol category)
	{
		return getServiceProviderDAO().checkIfProtocolCategoryIsInUse(category);
	}

	public List<ProtocolServiceProvider> getFailedProtocolProviders(long period, long failuresThreshold)
	{
		// The period and threshold go to the DAO as given; their units and comparison are set by
		// the DAO query.
		return getServiceProviderDAO().getFailedProtocolProviders(period, failuresThreshold);
	}
	
	public List<UserServiceProvider> getFailedUserServiceProviders( long period, long failuresThreshold) {
		return getServiceProviderDAO().getFailedUserServiceProviders(period, failuresThreshold);
	}

	public ProtocolServiceProvider nextProtocolProvider(UserServiceProvider userServiceProvider, ProtocolServiceProvider lastProviderAttempted, Device device)
	{
		// Failover step over the enabled protocol providers in their configured order. With
		// providers [A,B,C], a null last attempt returns A, last B returns C, and last C records
		// an exhausted audit event and returns null. If the last attempt is no longer in the list,
		// indexOf gives -1, which falls to the final branch and returns A. An empty list records
		// an empty-provider audit event and returns null.
		ProtocolServiceProvider protocol=null;

		List<ProtocolServiceProvider> providers = userServiceProvider.getEnabledProtocolProviders();
		// Read before any branch, so the device and its organisation must be non-null even when a
		// provider is returned.
		long orgId = device.getOrganization().getId();

		// there are no protocols configured for this provider
		if (providers.isEmpty())
		{
			UserServiceProviderAuditEvent auditEvent = new UserServiceProviderAuditEvent(orgId);

			auditEvent.setApAuditEventType(TelviRoAuditEventType.USER_SERVICE_PROVIDER_EMPTY);
			auditEvent.setUserServiceProviderId(userServiceProvider.getId());
			auditEvent.setDeviceId(device.getId());

			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		} 
		else if (lastProviderAttempted == null)
		{
			protocol = providers.get(0);
		} 
		else if (providers.indexOf(lastProviderAttempted) == (providers.size() - 1))
		{
			UserServiceProviderAuditEvent auditEvent = new UserServiceProviderAuditEvent(orgId);

			auditEvent.setApAuditEventType(TelviRoAuditEventType.USER_SERVICE_PROVIDER_EXHAUSTED);
			auditEvent.setUserServiceProviderId(userServiceProvider.getId());
			auditEvent.setDeviceId(device.getId());
			// Only the exhausted event carries the provider name as its message.
			auditEvent.setAuditMessage(userServiceProvider.getName());

			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		} 
		else
		{
			int lastProviderPosition = providers.indexOf(lastProviderAttempted);
			protocol = providers.get(lastProviderPosition + 1);
		}

		return protocol;
	}

	public OrgUserServiceProvider getUserServiceProviderByNameAndOrg(String userServiceProviderName, Long companyId)
	{
		return getServiceProviderDAO().getUserServiceProvider(userServiceProviderName, companyId);
	}
	
	public String getShortCodeCompliance(Device device)
	{
		// Non-text-phone devices never change this value, so they always get "NONE".
		String shortCodeCompliant = "NONE";
		// Stops at the first enabled protocol that yields a compliance other than NONE
		for (ProtocolServiceProvider proxy : device.getProvider().getEnabledProtocolProviders())
		{
			// Unwraps Hibernate proxies so the instanceof checks below see the concrete subclass;
			// a proxy of the base type would match neither SMPP nor XM SMS.
			ProtocolServiceProvider protocol = getProxiedObject(proxy);
			if (device instanceof TextPhoneDevice)
			{
				TextPhoneDevice textPhoneDevice = (TextPhoneDevice) device;
				String countryCode = textPhoneDevice.getCountry();
				String countryCompliance = null;
				if (protocol instanceof SmppServiceProvider)
				{
					SmppServiceProvider smppProtocol = (SmppServiceProvider) protocol;
					List<SmppRouteOverride> routeOverrides = smppProtocol.getRouteOverrides();
					for(SmppRouteOverride override : routeOverrides)
					{
						// Override country codes must be non-null here; a device with no country
						// matches no override and falls back to the protocol-wide value.
						if(override.getCountryCode().equals(countryCode))
						{
							countryCompliance = override.getShortCodeCompliance();
							break;
						}
					}
					//If for this particular protocol there is no overridden compliance for a particular countrycode then it will set protocol's compliance as global one.
					shortCodeCompliant = countryCompliance == null ? smppProtocol.getShortCodeCompliance() : countryCompliance;
				}
				else if (protocol instanceof HttpClientXMSmsServiceProvider)
				{
					HttpClientXMSmsServiceProvider protocolHttpClientXM = (HttpClientXMSmsServiceProvider) protocol;
					List<HttpSmsRouteOverride> routeOverrides = protocolHttpClientXM.getRouteOverrides();
					for(HttpSmsRouteOverride override : routeOverrides)
					{
						if(override.getCountryCode().equals(countryCode))
						{
							countryCompliance = override.getShortCodeCompliance();
							break;
						}
					}
					//If for this particular protocol there is no overridden compliance for particular countrycode then it will set protocol's compliance as global one.
					shortCodeCompliant = countryCompliance == null ? protocolHttpClientXM.getShortCodeCompliance() : countryCompliance;
				}
			}
			// The first enabled protocol that gives anything other than "NONE" wins, and later
			// protocols cannot overwrite it. A protocol giving "NONE", or one that is neither SMPP
			// nor XM SMS, lets the loop move on to the next.
			if (!shortCodeCompliant.equals("NONE"))
			{
				break;
			}
		}
		return shortCodeCompliant;
	}

	/**
	 * Returns the underlying implementation if the given object is a Hibernate lazy-loading proxy,
	 * otherwise returns the object itself.
	 * 
	 * @param <T>
	 * @param hibernateProxy
	 * @return the unproxied object
	 */
	@SuppressWarnings({ "unchecked"})
	private <T> T getProxiedObject(T hibernateProxy)
	{
		if(hibernateProxy instanceof HibernateProxy)
		{
			// getImplementation loads the target object from the session if the proxy has not been
			// loaded yet.
			LazyInitializer initializer = ((HibernateProxy)hibernateProxy).getHibernateLazyInitializer();
			
			return (T) initializer.getImplementation();
		}
		else
		{
			return hibernateProxy;
		}
	}	

	public LicenseService getLicenseService()
	{
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService)
	{
		this.licenseService = licenseService;
	}

	/**
	 * 
	 * helper method used to handle service provider exceptions. Currently, deactivates Textphone devices 
	 * that match the Textphone device from which the SMS has been sent.
	 */	
	public void handleServiceProviderFailure(ProtocolServiceProvider serviceProvider, String errorCode, Notification targetNotification, Long deviceId)
	{
		// Acts only for SMPP providers whose configuration marks this error code as deactivating;
		// any other failure leaves devices and the notification untouched. The provider is
		// unwrapped before being cast because the category check alone does not make a proxy an
		// SmppServiceProvider.
		if ((serviceProvider.getProtocolCategory() == MessageProtocol.SMPP) && (serviceProvider.shouldDeactivateDevice(errorCode)))
		{
			// The owners of the disabled devices are kept so the deactivation event can be sent to
			// them.
			Set<Person> deviceOwners = this.deviceService.disableMatchingTextPhoneDevices(deviceId);

			// A notify setting of "NONE", compared without regard to case, suppresses the event,
			// and its value is otherwise passed on as the notify mode. The event must be inserted
			// before the termination below, because once the notification is terminated this check
			// fails.
			if (!"NONE".equalsIgnoreCase(((SmppServiceProvider)getProxiedObject(serviceProvider)).getNotifyOnDeactivation()) && (!targetNotification.isTerminated()))
			{
				notificationService.insertSMSDeactivationResponseEvent(targetNotification.getEventId(), this.deviceService.getDevice(deviceId), deviceOwners,((SmppServiceProvider)getProxiedObject(serviceProvider)).getNotifyOnDeactivation(), "sms_deactivation");
			}

			if (!targetNotification.isTerminated())
			{
				// Termination happens at most once, since a notification that is already
				// terminated is skipped.
				targetNotification.terminate();
			}
		}
	}
	
}
