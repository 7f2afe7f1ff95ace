/*
 * Declares storage access for three kinds of service provider: protocol-level providers,
 * user-level providers and organization-bound user providers. Each kind has id lookups and a merge
 * method, and the organization-bound and protocol kinds also have saveOrUpdate and delete. Other
 * queries list the devices using a provider, the organization providers built on a protocol
 * provider and the failed providers for an organization and device. Name checks guard against
 * duplicate names.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.List;

public interface ServiceProviderDAO {

    /**
     * getUserServiceProvider has three overloads: this one takes a primitive id and returns a
     * UserServiceProvider, while the String key and the String name with Long orgId forms return
     * an OrgUserServiceProvider.
     */
    public UserServiceProvider getUserServiceProvider(long userServiceProviderId);

    public OrgUserServiceProvider getUserServiceProvider(String key);

    public Collection<ProtocolServiceProvider> getProtocolServiceProviders();

    public Collection<Device> getDevicesInUseBy(OrgUserServiceProvider userProv);

    public OrgUserServiceProvider getOrgUserServiceProvider(long orgUserServiceProviderId);

    public OrgUserServiceProvider getOrgUserServiceProviderByOrgName(long orgId, String name);

    public void saveOrUpdate(OrgUserServiceProvider detachedProvider);

    public ProtocolServiceProvider getProtocolServiceProvider(long protocolServiceProviderId);

    public void deleteProtocolLevelProvider(ProtocolServiceProvider protocolProv);

    public void deleteOrgUserServiceProvider(OrgUserServiceProvider serviceProviderToDelete);

    public Collection<OrgUserServiceProvider> getServiceProvidersOfProtocolProvider(Organization org, ProtocolServiceProvider protocolProv);

    public void saveOrUpdate(ProtocolServiceProvider protocolProv);

    public ProtocolServiceProvider mergeProtocolServiceProvider(ProtocolServiceProvider protocolProv);

    public UserServiceProvider mergeUserServiceProvider(UserServiceProvider userProv);

    public OrgUserServiceProvider mergeOrgUserServiceProvider(OrgUserServiceProvider userProv);

    /**
     * The ids are boxed Long, unlike the primitive ids of the getters, so the signature lets
     * callers pass null.
     */
    public boolean checkIfUserLevelProviderNameExists(String name, Long userProviderId, Long orgId);

    public boolean checkIfProtocolProviderNameExists(String name, Long protocolProviderId);

    public boolean checkIfProtocolCategoryIsInUse(MessageProtocol protocol);

	public List<ProtocolServiceProvider> getFailedProtocolProviders(long orgId, long deviceId);

	public List<UserServiceProvider> getFailedUserServiceProviders(long orgId, long deviceId);

    /**
     * A name with a boxed orgId; it differs from the single-String overload only by this extra
     * argument.
     */
    public OrgUserServiceProvider getUserServiceProvider(String name, Long orgId);
}
