/*
 * Service layer for user-level providers (OrgUserServiceProvider, UserServiceProvider) and
 * protocol-level providers. Most methods pass straight to ServiceProviderDAO. The rest build new
 * unsaved providers, resolve and reorder a user-level provider's protocol providers from id
 * strings, and choose the next enabled protocol provider to try for a device. When no provider is
 * left, that choice records an audit event through AuditService. The DAO and the audit service are
 * injected through setters and must be set before use; organizationDAO is stored but no method
 * here reads it.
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
import com.mitebex.apex.model.engines.providers.ProtocolServiceProviderImpl;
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
import java.util.List;
import java.util.Set;

public class ServiceProviderServiceImpl extends TelviRoObject implements ServiceProviderService
{
    /**
     * Backs nearly every lookup and write in this class; until setServiceProviderDAO runs, any
     * delegating method throws NullPointerException.
     */
    private ServiceProviderDAO serviceProviderDAO = null;
    private OrganizationDAO organizationDAO = null;
    /**
     * Read only by nextProtocolProvider, to record empty and exhausted provider lists.
     */
    private AuditService auditService;

    public AuditService getAuditService()
    {
        return auditService;
    }
    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }

    public UserServiceProvider getUserServiceProvider(long id)
    {
        return getServiceProviderDAO().getUserServiceProvider(id);
    }

    @Override
    public OrgUserServiceProvider getUserServiceProviderByName(String name)
    {
        return getServiceProviderDAO().getUserServiceProvider(name);
    }

    @Override
    public OrgUserServiceProvider getOrgUserServiceProvider(long id)
    {
        return getServiceProviderDAO().getOrgUserServiceProvider(id);
    }

    @Override
    public OrgUserServiceProvider getOrgUserServiceProviderByOrgName(long organizationId, String providerName)
    {
        return getServiceProviderDAO().getOrgUserServiceProviderByOrgName(organizationId, providerName);
    }
    
    @Override
    public void deleteOrgUserServiceProvider(final OrgUserServiceProvider orgUserServiceProvider)
    {
        // The provider is merged first, and the instance the merge returns is the one deleted, not
        // the argument itself.
        OrgUserServiceProvider attached = getServiceProviderDAO().mergeOrgUserServiceProvider(orgUserServiceProvider);
        getServiceProviderDAO().deleteOrgUserServiceProvider(attached);
    }

    @Override
    public Collection<Device> getDevicesInUseBy(OrgUserServiceProvider orgUserServiceProvider)
    {
        return getServiceProviderDAO().getDevicesInUseBy(orgUserServiceProvider);
    }

    @Override
    public OrgUserServiceProvider createOrgUserServiceProvider(Organization org)
    {
        // Only builds an unsaved provider bound to org; nothing is stored until saveOrUpdate is
        // called.
        OrgUserServiceProvider orgUserServiceProvider = new OrgUserServiceProvider();
        orgUserServiceProvider.setOrganization(org);
        return orgUserServiceProvider;
    }

    @Override
    public void saveOrUpdate(final OrgUserServiceProvider orgUserServiceProvider)
    {
        getServiceProviderDAO().saveOrUpdate(orgUserServiceProvider);
    }

    @Override
    public ProtocolServiceProvider getProtocolServiceProvider(long id)
    {
        return getServiceProviderDAO().getProtocolServiceProvider(id);
    }

    @Override
    public Collection<ProtocolServiceProvider> getProtocolServiceProviders()
    {
        return getServiceProviderDAO().getProtocolServiceProviders();
    }

    @Override
    public void deleteProtocolLevelProvider(long id)
    {
        // Loads the provider by id and reuses the object overload, so both paths delete through
        // the same DAO call.
        deleteProtocolLevelProvider(getProtocolServiceProvider(id));
    }

    @Override
    public void deleteProtocolLevelProvider(ProtocolServiceProvider protocolServiceProvider)
    {
        getServiceProviderDAO().deleteProtocolLevelProvider(protocolServiceProvider);
    }

    @Override
    public boolean isProtocolProviderInUse(final Organization organization, final ProtocolServiceProvider protocol)
    {
        // A protocol provider counts as in use when the DAO finds at least one provider in the
        // organization that refers to it.
        return (!getServiceProviderDAO().getServiceProvidersOfProtocolProvider(organization, protocol).isEmpty());
    }

    /**
     * Each MessageProtocol must have its own branch here. A null protocol, or one without a
     * branch, throws TelviRoInvalidArgumentException, and the unmatched case names the protocol
     * in the message.
     */
    @Override
    public ProtocolServiceProvider createProtocolServiceProvider(MessageProtocol protocol)
    {
        // Typed as the implementation class, so every branch must build a subclass of
        // ProtocolServiceProviderImpl; the return widens it to the interface.
        ProtocolServiceProviderImpl protocolServiceProvider;
        if (protocol == null)
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_PROTOCOL));
        }
        if (protocol == MessageProtocol.SMTP)
        {
            protocolServiceProvider = new SmtpServiceProvider();
        }
        else if (protocol == MessageProtocol.MAPI)
        {
            protocolServiceProvider = new MapiServiceProvider();
        }
        else if (protocol == MessageProtocol.SNPP)
        {
            protocolServiceProvider = new SnppServiceProvider();
        }
        else if (protocol == MessageProtocol.TAP)
        {
            protocolServiceProvider = new TapServiceProvider();
        }
        else if (protocol == MessageProtocol.WCTP)
        {
            protocolServiceProvider = new WctpServiceProvider();
        }
        else if (protocol == MessageProtocol.DTMF)
        {
            protocolServiceProvider = new DtmfServiceProvider();
        }
        else if (protocol == MessageProtocol.GEN)
        {
            protocolServiceProvider = new GenericServiceProvider();
        }
        else if (protocol == MessageProtocol.GSM)
        {
            protocolServiceProvider = new GsmServiceProvider();
        }
        else if (protocol == MessageProtocol.JABBER)
        {
            protocolServiceProvider = new JabberServiceProvider();
        }
        else if (protocol == MessageProtocol.PSTN)
        {
            protocolServiceProvider = new PhoneServiceProvider();
        }
        else if (protocol == MessageProtocol.PUCP)
        {
            protocolServiceProvider = new UcpSerialPortServiceProvider();
        }
        else if (protocol == MessageProtocol.SIP)
        {
            protocolServiceProvider = new SipServiceProvider();
        }
        else if (protocol == MessageProtocol.SMPP)
        {
            protocolServiceProvider = new SmppServiceProvider();
        }
        else if (protocol == MessageProtocol.SUCP)
        {
            protocolServiceProvider = new UcpSocketServiceProvider();
        }
        else if (protocol == MessageProtocol.TAPL)
        {
            protocolServiceProvider = new TaplServiceProvider();
        }
        else if (protocol == MessageProtocol.VDEVICE)
        {
            protocolServiceProvider = new VDeviceServiceProvider();
        }
        else if (protocol == MessageProtocol.NOTES)
        {
            protocolServiceProvider = new NotesServiceProvider();
        }
        else if (protocol == MessageProtocol.BES)
        {
            protocolServiceProvider = new BesServiceProvider();
        }
        else
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_PRO_TYPE, protocol.getName()));
        }
        // The new provider has not been persisted; callers store it through
        // saveOrUpdate(ProtocolServiceProvider).
        return protocolServiceProvider;
    }

    @Override
    public Collection<ProtocolServiceProvider> getAvailableProtocolProviders(List<ProtocolServiceProvider> protocolProvidersToExclude)
    {
        Collection<ProtocolServiceProvider> availableServiceProviders = getProtocolServiceProviders();
        // removeAll runs directly on the collection the DAO returned and matches by equals. For
        // example, providers A, B and C with [B] excluded leave A and C.
        availableServiceProviders.removeAll(protocolProvidersToExclude);
        // Copying into a HashSet drops any duplicates and any order the DAO gave.
        return new HashSet<ProtocolServiceProvider>(availableServiceProviders);
    }

    /**
     * Linear search by numeric id. An empty id or a null set throws
     * TelviRoInvalidArgumentException, and no match returns null.
     */
    @Override
    public ProtocolServiceProvider getProtocolProviderWithId(String id, Set<ProtocolServiceProvider> protocolServiceProviders)
    {
        if (!StringUtility.isEmptyString(id) && protocolServiceProviders != null)
        {
            for (ProtocolServiceProvider tmpProtocolService : protocolServiceProviders)
            {
                // The id is parsed on every pass, so a non-numeric id throws NumberFormatException
                // as soon as the set has an element. With an empty set it returns null without
                // ever being parsed.
                if (tmpProtocolService.getId() == Long.parseLong(id))
                {
                    return tmpProtocolService;
                }
            }
        }
        else
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_PRO_PULL));
        }
        return null;
    }

    @Override
    public ProtocolServiceProvider getProtocolProviderWithId(String id, ArrayList<ProtocolServiceProvider> protocolServiceProviders)
    {
        if (!StringUtility.isEmptyString(id) && protocolServiceProviders != null)
        {
            for (ProtocolServiceProvider tmpProtocolService : protocolServiceProviders)
            {
                if (tmpProtocolService.getId() == Long.parseLong(id))
                {
                    return tmpProtocolService;
                }
            }
        }
        else
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_PRO_PULL));
        }
        return null;
    }
    
    @Override
    public void moveUserProtocolProviderUp(OrgUserServiceProvider orgUserServiceProvider, String orgProtocolId)
    {
        // A non-numeric id throws NumberFormatException before the provider list is changed.
        orgUserServiceProvider.moveProtocolProviderUp(Long.parseLong(orgProtocolId));
    }

    @Override
    public void setOrderForUserProtocolProvider(OrgUserServiceProvider orgUserServiceProvider, String[] items)
    {
        // Builds the new order by resolving each id in items against a copy of the current
        // protocol providers. For example, items {"7", "3"} gives [provider 7, provider 3].
        List<ProtocolServiceProvider> reorderedProviders = new ArrayList<ProtocolServiceProvider>();
        ArrayList<ProtocolServiceProvider> existingProviders = new ArrayList<ProtocolServiceProvider>(orgUserServiceProvider.getProtocolProviders());
        for (String item : items)
        {
            // An id not found among the current providers adds null at its position, and an empty
            // id throws TelviRoInvalidArgumentException.
            reorderedProviders.add(getProtocolProviderWithId(item, existingProviders));
        }
        // Each item adds exactly one entry, so reordering is skipped only when items is empty.
        if (!reorderedProviders.isEmpty())
        {
            orgUserServiceProvider.reorderProtocolProviders(reorderedProviders);
        }
    }

    @Override
    public void moveUserProtocolProviderDown(OrgUserServiceProvider orgUserServiceProvider, String orgProtocolId)
    {
        // As with moving up, the id must parse as a long or NumberFormatException is thrown first.
        orgUserServiceProvider.moveProtocolProviderDown(Long.parseLong(orgProtocolId));
    }

    @Override
    public void saveOrUpdate(ProtocolServiceProvider serviceProvider)
    {
        getServiceProviderDAO().saveOrUpdate(serviceProvider);
    }

    public void setServiceProviderDAO(ServiceProviderDAO serviceProviderDAO)
    {
        this.serviceProviderDAO = serviceProviderDAO;
    }

    public ServiceProviderDAO getServiceProviderDAO()
    {
        return serviceProviderDAO;
    }

    public OrganizationDAO getOrganizationDAO()
    {
        return organizationDAO;
    }

    public void setOrganizationDAO(OrganizationDAO organizationDAO)
    {
        this.organizationDAO = organizationDAO;
    }
    
    @Override
    public boolean checkIfUserLevelProviderNameExists(String providerName, Long orgId, Long id)
    {
        return getServiceProviderDAO().checkIfUserLevelProviderNameExists(providerName, orgId, id);
    }

    @Override
    public boolean checkIfProtocolProviderNameExists(String providerName, Long id)
    {
        return getServiceProviderDAO().checkIfProtocolProviderNameExists(providerName, id);
    }

    @Override
    public boolean checkIfProtocolCategoryIsInUse(MessageProtocol protocolCategory)
    {
        return getServiceProviderDAO().checkIfProtocolCategoryIsInUse(protocolCategory);
    }

    @Override
    public List<ProtocolServiceProvider> getFailedProtocolProviders(long orgUserProviderId, long notificationId)
    {
        return getServiceProviderDAO().getFailedProtocolProviders(orgUserProviderId, notificationId);
    }

    @Override
    public List<UserServiceProvider> getFailedUserServiceProviders(long userId, long notificationId)
    {
        return getServiceProviderDAO().getFailedUserServiceProviders(userId, notificationId);
    }

    @Override
    public ProtocolServiceProvider nextProtocolProvider(UserServiceProvider userServiceProvider,
            ProtocolServiceProvider currentProtocolProvider, Device device)
    {
        // Only enabled providers are candidates, in the order the user-level provider lists them;
        // the position of the current provider in this list decides the result.
        List<ProtocolServiceProvider> values = userServiceProvider.getEnabledProtocolProviders();

        // With no enabled provider, this records USER_SERVICE_PROVIDER_EMPTY with the user-level
        // provider and device ids and returns null. device must be non-null here.
        if(values.isEmpty())
        {
            UserServiceProviderAuditEvent event = new UserServiceProviderAuditEvent();
            event.setApAuditEventType(TelviRoAuditEventType.USER_SERVICE_PROVIDER_EMPTY);
            event.setUserServiceProviderId(userServiceProvider.getId());
            event.setDeviceId(device.getId());
            getAuditService().saveOrUpdateAuditEvent(event);
            return null;
        }
        else if (currentProtocolProvider ==null)
        {
            // No current provider means a first attempt, so the first enabled provider is chosen.
            return values.get(0);
        }
        else if (values.indexOf(currentProtocolProvider)==(values.size()-1))
        {
            UserServiceProviderAuditEvent event = new UserServiceProviderAuditEvent();
            event.setApAuditEventType(TelviRoAuditEventType.USER_SERVICE_PROVIDER_EXHAUSTED);
            event.setUserServiceProviderId(userServiceProvider.getId());
            event.setDeviceId(device.getId());
            getAuditService().saveOrUpdateAuditEvent(event);
            return null;
        }
        else
        {
            // A current provider that is not in the enabled list gives indexOf -1, so this returns
            // element 0 and starts from the first provider again.
            return values.get(values.indexOf(currentProtocolProvider)+1);
        }
    }
    
    @Override
    public OrgUserServiceProvider getUserServiceProviderByNameAndOrg(String name, Long orgId)
    {
        return getServiceProviderDAO().getUserServiceProvider(name, orgId);
    }
}
