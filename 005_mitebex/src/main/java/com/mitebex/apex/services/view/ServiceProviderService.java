/*
 * Declares the operations for message service providers at two levels: organization-scoped user
 * providers and global protocol providers. These cover lookup, creation, saving, deletion and
 * in-use checks. The interface also exposes the order of protocol providers inside a user
 * provider, which can be moved up, moved down or set in full. Delivery code can ask for failed
 * providers per device and message, and for the next protocol provider to try.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ServiceProviderService {

    public OrgUserServiceProvider getOrgUserServiceProvider(long providerId);

    public OrgUserServiceProvider getOrgUserServiceProviderByOrgName(long orgId, final String name);

    public OrgUserServiceProvider getUserServiceProviderByName(String name);

    public void deleteOrgUserServiceProvider(OrgUserServiceProvider orgUserServiceProvider);

    public Collection<Device> getDevicesInUseBy(final OrgUserServiceProvider orgUserServiceProvider);

    public OrgUserServiceProvider createOrgUserServiceProvider(Organization org);

    public void saveOrUpdate(OrgUserServiceProvider orgUserServiceProvider);

    public ProtocolServiceProvider getProtocolServiceProvider(long providerId);

    /**
     * The two delete overloads take either the provider's primitive long id or the
     * ProtocolServiceProvider object.
     */
    public void deleteProtocolLevelProvider(long serviceProviderId);

    public void deleteProtocolLevelProvider(ProtocolServiceProvider provider);

    public boolean isProtocolProviderInUse(Organization currentUserOrganization, ProtocolServiceProvider provider);

    public Collection<ProtocolServiceProvider> getProtocolServiceProviders();

    public ProtocolServiceProvider createProtocolServiceProvider(MessageProtocol protocolCategory);

    public Collection<ProtocolServiceProvider> getAvailableProtocolProviders(List<ProtocolServiceProvider> displayedProviders);

    /**
     * One overload takes a Set and the other an ArrayList. A variable typed only as List or
     * Collection fits neither and will not compile without conversion.
     */
    public ProtocolServiceProvider getProtocolProviderWithId(String protocolProviderId, Set<ProtocolServiceProvider> availableProtocolProviders);

    public ProtocolServiceProvider getProtocolProviderWithId(String id, ArrayList<ProtocolServiceProvider> providers);

    /**
     * Overloads saveOrUpdate at 587 by parameter type, so the static type of the argument decides
     * which one runs.
     */
    public void saveOrUpdate(ProtocolServiceProvider protocolServiceProvider);

    /**
     * Provider ids are passed as Strings here and in setOrderForUserProtocolProvider, which takes
     * the complete order as an array.
     */
    public void moveUserProtocolProviderUp(OrgUserServiceProvider userServiceProvider, String id);

    public void setOrderForUserProtocolProvider(OrgUserServiceProvider userServiceProvider, String[] order);

    public void moveUserProtocolProviderDown(OrgUserServiceProvider userServiceProvider, String id);

    public boolean checkIfUserLevelProviderNameExists(String providerName, Long orgId, Long userServiceProviderId);

    public boolean checkIfProtocolProviderNameExists(String name, Long userServiceProviderId);

    public boolean checkIfProtocolCategoryIsInUse(MessageProtocol messageProtocolCategory);

    public List<ProtocolServiceProvider> getFailedProtocolProviders(final long deviceId, final long messageId);

    public List<UserServiceProvider> getFailedUserServiceProviders(final long deviceId, final long messageId);

    /**
     * Takes the user provider, the current protocol provider and the device, and returns a single
     * ProtocolServiceProvider.
     */
    public ProtocolServiceProvider nextProtocolProvider(final UserServiceProvider userServiceProvider,
                                                         final ProtocolServiceProvider protocolServiceProvider,
                                                         final Device device);

    public OrgUserServiceProvider getUserServiceProviderByNameAndOrg(String name, Long orgId);
}
