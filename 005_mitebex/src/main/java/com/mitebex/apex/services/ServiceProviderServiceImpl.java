/*
 * Manages user-level and protocol-level service providers. Most methods pass straight through to
 * ServiceProviderDAO. The rest build unsaved provider objects, map string ids to providers in
 * collections the caller supplies, reorder a user provider's protocol providers, and choose the
 * next protocol provider to try for a device. When no provider is left to try, an audit event is
 * written through AuditService. The DAO and the audit service are set through setters and returned
 * unchecked by their getters, so they must be injected before use.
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
import com.mitebex.apex.model.engines.providers.BesServiceProvider;
import com.mitebex.apex.model.engines.providers.DtmfServiceProvider;
import com.mitebex.apex.model.engines.providers.GenericServiceProvider;
import com.mitebex.apex.model.engines.providers.GsmServiceProvider;
import com.mitebex.apex.model.engines.providers.JabberServiceProvider;
import com.mitebex.apex.model.engines.providers.MapiServiceProvider;
import com.mitebex.apex.model.engines.providers.NotesServiceProvider;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.PhoneServiceProvider;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.SipServiceProvider;
import com.mitebex.apex.model.engines.providers.SmppServiceProvider;
import com.mitebex.apex.model.engines.providers.SmtpServiceProvider;
import com.mitebex.apex.model.engines.providers.SnppServiceProvider;
import com.mitebex.apex.model.engines.providers.TapServiceProvider;
import com.mitebex.apex.model.engines.providers.TaplServiceProvider;
import com.mitebex.apex.model.engines.providers.UcpSerialPortServiceProvider;
import com.mitebex.apex.model.engines.providers.UcpSocketServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.engines.providers.VDeviceServiceProvider;
import com.mitebex.apex.model.engines.providers.WctpServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ServiceProviderServiceImpl extends TelviRoObject implements ServiceProviderService {
    /**
     * Stays null until setServiceProviderDAO is called; every method that goes through
     * getServiceProviderDAO throws NullPointerException before then.
     */
    private ServiceProviderDAO serviceProviderDAO = null;
    private OrganizationDAO organizationDAO = null;

	/**
	 * Used only by nextProtocolProvider, when it writes the empty-list and exhausted-list audit
	 * events.
	 */
	private AuditService auditService;

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public ServiceProviderServiceImpl() {
        // Do nothing
    }

    public UserServiceProvider getUserServiceProvider(long id) {
        return getServiceProviderDAO().getUserServiceProvider(id);
    }
    
    /* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.ServiceProviderService#getUserServiceProviderByName(java.lang.String)
	 */
	public OrgUserServiceProvider getUserServiceProviderByName(String name) {
		return getServiceProviderDAO().getUserServiceProvider(name);
	}
	
    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#getOrgUserServiceProvider(long)
     */
    public OrgUserServiceProvider getOrgUserServiceProvider(long id) {
        return getServiceProviderDAO().getOrgUserServiceProvider(id);
    }
    
    /* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.ServiceProviderService#getOrgUserServiceProviderByOrgName(long, java.lang.String)
	 */
	public OrgUserServiceProvider getOrgUserServiceProviderByOrgName(long orgId, String name) {
		return getServiceProviderDAO().getOrgUserServiceProviderByOrgName(orgId, name);
	}

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#deleteOrgUserServiceProvider(com.mitebex.apex.model.engines.providers.OrgUserServiceProvider)
     */
    public void deleteOrgUserServiceProvider(OrgUserServiceProvider serviceProvider) {
        // The merged instance returned by the DAO, not the caller's argument, is the one handed to
        // delete.
        OrgUserServiceProvider persistedServiceProvider = getServiceProviderDAO().mergeOrgUserServiceProvider(serviceProvider);
        getServiceProviderDAO().deleteOrgUserServiceProvider(persistedServiceProvider);
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#getDevicesInUseBy(com.mitebex.apex.model.engines.providers.OrgUserServiceProvider)
     */
    public Collection<Device> getDevicesInUseBy(OrgUserServiceProvider serviceProvider) {
        return getServiceProviderDAO().getDevicesInUseBy(serviceProvider);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#createOrgUserServiceProvider(com.mitebex.apex.model.location.Organization)
     */
    public OrgUserServiceProvider createOrgUserServiceProvider(Organization organization) {

        // Returns a new provider linked to the organization; nothing is persisted until
        // saveOrUpdate is called with it.
        OrgUserServiceProvider orgServiceProvider = new OrgUserServiceProvider();
        orgServiceProvider.setOrganization(organization);

        return orgServiceProvider;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#saveOrUpdate(com.mitebex.apex.model.engines.providers.OrgUserServiceProvider)
     */
    public void saveOrUpdate(OrgUserServiceProvider userProvider) {
        getServiceProviderDAO().saveOrUpdate(userProvider);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#getProtocolServiceProvider(long)
     */
    public ProtocolServiceProvider getProtocolServiceProvider(long id) {
        return getServiceProviderDAO().getProtocolServiceProvider(id);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#getProtocolServiceProviders()
     */
    public Collection<ProtocolServiceProvider> getProtocolServiceProviders() {
        return getServiceProviderDAO().getProtocolServiceProviders();
    }

    /**
     * @see com.mitebex.apex.services.view.ServiceProviderService#deleteProtocolLevelProvider(long)
     */
    public void deleteProtocolLevelProvider(long plpId) {
        // Looks up the provider by id and then reuses the object overload; whatever the lookup
        // returns, including null, is passed on to the DAO.
        ProtocolServiceProvider protocolProvider = getProtocolServiceProvider(plpId);
        deleteProtocolLevelProvider(protocolProvider);
    }

    /**
     * @see com.mitebex.apex.services.view.ServiceProviderService#deleteProtocolLevelProvider(ProtocolServiceProvider)
     */
    public void deleteProtocolLevelProvider(ProtocolServiceProvider protocolProvider) {
        getServiceProviderDAO().deleteProtocolLevelProvider(protocolProvider);
    }

    /**
     * @see com.mitebex.apex.services.view.ServiceProviderService#isProtocolProviderInUse(Organization org,
     *          ProtocolServiceProvider)
     */
    public boolean isProtocolProviderInUse(Organization org, ProtocolServiceProvider protocolProvider) {

        // The protocol provider counts as in use when at least one user-level provider of the
        // organization references it.
        Collection<OrgUserServiceProvider> serviceProviders = getServiceProviderDAO().getServiceProvidersOfProtocolProvider(org,
            protocolProvider);
        return !serviceProviders.isEmpty();
    }

    /**
     * @see com.mitebex.apex.services.view.ServiceProviderService#createProtocolServiceProvider(MessageProtocol)
     */
    public ProtocolServiceProvider createProtocolServiceProvider(MessageProtocol protocol) {
        // Checked before the chain because the final else calls protocol.getName() to build its
        // message.
        if (protocol == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_PROTOCOL));
        }

        ProtocolServiceProvider provider = null;

        // Each constant is compared by identity and maps to exactly one concrete class, for
        // example PUCP to the serial-port UCP provider, SUCP to the socket UCP provider and PSTN
        // to PhoneServiceProvider. Any constant without a branch falls into the else and throws,
        // so a new protocol needs its own branch here.
        if (protocol == MessageProtocol.SMTP) {
            provider = new SmtpServiceProvider();
        }
        else if (protocol == MessageProtocol.MAPI) {
            provider = new MapiServiceProvider();
        }
        else if (protocol == MessageProtocol.SNPP) {
            provider = new SnppServiceProvider();
        }
        else if (protocol == MessageProtocol.TAP) {
            provider = new TapServiceProvider();
        }
        else if (protocol == MessageProtocol.WCTP) {
            provider = new WctpServiceProvider();
        }
        else if (protocol == MessageProtocol.DTMF) {
            provider = new DtmfServiceProvider();
        }
        else if (protocol == MessageProtocol.GEN) {
            provider = new GenericServiceProvider();
        }
        else if (protocol == MessageProtocol.GSM) {
            provider = new GsmServiceProvider();
        }
        else if (protocol == MessageProtocol.JABBER) {
            provider = new JabberServiceProvider();
        }
        else if (protocol == MessageProtocol.PSTN) {
            provider = new PhoneServiceProvider();
        }
        else if (protocol == MessageProtocol.PUCP) {
            provider = new UcpSerialPortServiceProvider();
        }
        else if (protocol == MessageProtocol.SIP) {
            provider = new SipServiceProvider();
        }
        else if (protocol == MessageProtocol.SMPP) {
            provider = new SmppServiceProvider();
        }
        else if (protocol == MessageProtocol.SUCP) {
            provider = new UcpSocketServiceProvider();
        }
        else if (protocol == MessageProtocol.TAPL) {
            provider = new TaplServiceProvider();
        }
        else if (protocol == MessageProtocol.VDEVICE) {
            provider = new VDeviceServiceProvider();
        }
        else if (protocol == MessageProtocol.NOTES) {
            provider = new NotesServiceProvider();
        }
        else if (protocol == MessageProtocol.BES) {
            provider = new BesServiceProvider();
        }
        else {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_PRO_TYPE, protocol.getName()));
        }

        return provider;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#getAvailableProtocolProviders(java.util.List)
     */
    public Collection<ProtocolServiceProvider> getAvailableProtocolProviders(List<ProtocolServiceProvider> currentProtocolProviders) {
        // Subtracts the caller's current providers from all protocol providers, relying on
        // ProtocolServiceProvider equality. For example, all {A, B, C} with current [B] gives {A,
        // C}. removeAll changes the collection returned by getProtocolServiceProviders, so that
        // collection must be modifiable. The HashSet copy collapses duplicates and drops the
        // order.
        Collection<ProtocolServiceProvider> protocolServiceProviders = getProtocolServiceProviders();
        protocolServiceProviders.removeAll(currentProtocolProviders);
        return  new HashSet<ProtocolServiceProvider>(protocolServiceProviders);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#getProtocolProviderWithId(java.lang.String, java.util.Set)
     */
    public ProtocolServiceProvider getProtocolProviderWithId(String protocolProviderId, Set<ProtocolServiceProvider> currentProtocolProviders) {
        ProtocolServiceProvider protocolProvider;

        // An empty id or a null collection throws. Null is returned only when no element matches.
        if (StringUtility.isEmptyString(protocolProviderId) || (currentProtocolProviders == null)) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_PRO_PULL));
        }

        Iterator iterator = currentProtocolProviders.iterator();
        while (iterator.hasNext()) {
            protocolProvider = (ProtocolServiceProvider) iterator.next();
            // The id is re-parsed for each element. A non-numeric id such as "abc" throws
            // NumberFormatException, but only when the collection has at least one element; an
            // empty collection returns null without parsing.
            if (protocolProvider.getId() == Long.parseLong(protocolProviderId)) {
                return protocolProvider;
            }
        }

        return null;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#getProtocolProviderWithId(java.lang.String, java.util.ArrayList)
     */
    public ProtocolServiceProvider getProtocolProviderWithId(String protocolProviderId, ArrayList<ProtocolServiceProvider> currentProtocolProviders) {
        // Same lookup as the Set overload. Over a list, the first matching element in list order
        // is the one returned.
        ProtocolServiceProvider protocolProvider;

        if (StringUtility.isEmptyString(protocolProviderId) || (currentProtocolProviders == null)) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_PRO_PULL));
        }

        Iterator iterator = currentProtocolProviders.iterator();
        while (iterator.hasNext()) {
            protocolProvider = (ProtocolServiceProvider) iterator.next();
            if (protocolProvider.getId() == Long.parseLong(protocolProviderId)) {
                return protocolProvider;
            }
        }

        return null;
    }

    /**
     * @see com.mitebex.apex.services.view.ServiceProviderService#moveUserProtocolProviderUp(
     *     com.mitebex.apex.model.engines.providers.OrgUserServiceProvider, String)
     */
    public void moveUserProtocolProviderUp(OrgUserServiceProvider userProvider, String protocolProviderId) {
        // A non-numeric id throws NumberFormatException; the actual move is done by the provider
        // entity.
        long id = Long.parseLong(protocolProviderId);
        userProvider.moveProtocolProviderUp(id);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#setOrderForUserProtocolProvider(com.mitebex.apex.model.engines.providers.OrgUserServiceProvider, java.lang.String[])
     */
    public void setOrderForUserProtocolProvider(OrgUserServiceProvider userProvider, String protocolProviderIds[]) {
        // Builds the new order by resolving each id, in the order given, against the provider's
        // current protocol providers. For example, ids ["7", "3"] with current [p3, p7] give [p7,
        // p3]. An id that matches nothing adds null to the list. An empty id string throws.
        List<ProtocolServiceProvider> pspList = new ArrayList<ProtocolServiceProvider>();
        // Declared as ArrayList so that the ArrayList overload of getProtocolProviderWithId is
        // selected.
        ArrayList<ProtocolServiceProvider> currentPSPList = new ArrayList<ProtocolServiceProvider>(userProvider.getProtocolProviders());

        for (String id : protocolProviderIds) {
        	pspList.add(getProtocolProviderWithId(id, currentPSPList));
        }

        // An empty id array leaves the existing order untouched instead of reordering to an empty
        // list.
        if (!pspList.isEmpty()) {
        	userProvider.reorderProtocolProviders(pspList);
        }
    }

    /**
     * @see com.mitebex.apex.services.view.ServiceProviderService#moveUserProtocolProviderDown(
     *     com.mitebex.apex.model.engines.providers.OrgUserServiceProvider, String)
     */
    public void moveUserProtocolProviderDown(OrgUserServiceProvider userProvider, String protocolProviderId) {
        long id = Long.parseLong(protocolProviderId);
        userProvider.moveProtocolProviderDown(id);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.ServiceProviderService#saveOrUpdate(com.mitebex.apex.model.engines.providers.ProtocolServiceProvider)
     */
    public void saveOrUpdate(ProtocolServiceProvider protocolProvider) {
        getServiceProviderDAO().saveOrUpdate(protocolProvider);
    }

    public void setServiceProviderDAO(ServiceProviderDAO dao) {
        this.serviceProviderDAO = dao;
    }

    /**
     *
     * @return the ServiceProviderDAO
     */
    public ServiceProviderDAO getServiceProviderDAO() {
        return this.serviceProviderDAO;
    }

    public OrganizationDAO getOrganizationDAO() {
        return organizationDAO;
    }

    public void setOrganizationDAO(OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }

	@Override
	public boolean checkIfUserLevelProviderNameExists(String providerName,
			Long providerid, Long companyId) {
		return getServiceProviderDAO().checkIfUserLevelProviderNameExists(providerName, providerid, companyId);
	}

	@Override
	public boolean checkIfProtocolProviderNameExists(String providerName,
			Long providerid) {
		return getServiceProviderDAO().checkIfProtocolProviderNameExists(providerName, providerid);
	}

	@Override
	public boolean checkIfProtocolCategoryIsInUse(MessageProtocol category) {
		return getServiceProviderDAO().checkIfProtocolCategoryIsInUse(category);
	}
	
	public List<ProtocolServiceProvider> getFailedProtocolProviders(long period, long failuresThreshold){
		return getServiceProviderDAO().getFailedProtocolProviders(period, failuresThreshold);
	}
	
	public List<UserServiceProvider> getFailedUserServiceProviders(long period, long failuresThreshold){
		return getServiceProviderDAO().getFailedUserServiceProviders(period, failuresThreshold);		
	}
	
	/**
	 * Walks the enabled protocol providers in list order, one provider per call, to pick the next
	 * one to try for the device. For example, with [A, B, C], last B gives C, and last C gives
	 * null and writes an exhausted audit event.
	 */
	public ProtocolServiceProvider nextProtocolProvider(UserServiceProvider userServiceProvider, ProtocolServiceProvider lastProviderAttempted, Device device) {
		List<ProtocolServiceProvider> providers;
		providers = userServiceProvider.getEnabledProtocolProviders();
		// No enabled providers: writes an empty-list audit event and returns null. The device must
		// not be null here, because its id is read.
		if(providers.isEmpty()) {
			UserServiceProviderAuditEvent auditEvent = new UserServiceProviderAuditEvent();
			auditEvent.setApAuditEventType(TelviRoAuditEventType.USER_SERVICE_PROVIDER_EMPTY);
			auditEvent.setUserServiceProviderId(userServiceProvider.getId());
			auditEvent.setDeviceId(device.getId());
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			return null;
		}
		// No previous attempt starts at the first enabled provider.
		if(lastProviderAttempted == null){
			return providers.get(0);
		} else if (providers.indexOf(lastProviderAttempted) == providers.size() - 1){
			UserServiceProviderAuditEvent auditEvent = new UserServiceProviderAuditEvent();
			auditEvent.setApAuditEventType(TelviRoAuditEventType.USER_SERVICE_PROVIDER_EXHAUSTED);
			auditEvent.setUserServiceProviderId(userServiceProvider.getId());
			auditEvent.setDeviceId(device.getId());
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			return null;
		} else {
			// If the last attempted provider is no longer in the enabled list, indexOf returns -1
			// and this returns element 0, which restarts at the first provider.
			return providers.get(providers.indexOf(lastProviderAttempted)+1);
		}
	}

	@Override
	public OrgUserServiceProvider getUserServiceProviderByNameAndOrg(String name, Long orgId) {
		return getServiceProviderDAO().getUserServiceProvider(name, orgId);
	}	
}
