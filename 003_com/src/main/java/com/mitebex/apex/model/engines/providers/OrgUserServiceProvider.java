/*
 * A user service provider tied to an Organization, with soft deletion tracked through deletedId.
 * deletedId is -1 while the provider is live and holds the provider's own id once it is deleted.
 * The organization is added to the equality list. Ordering is by organization name, then
 * organization status, then provider name. isProtocolProviderDeletable asks a
 * ServiceProviderService whether devices are in use before allowing deletion.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.model.DurableModelObject;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.ServiceProviderService;

import java.util.List;

/**
 * Subclass of the User Service Provider's. Associated to Organizations
 */
public class OrgUserServiceProvider
    extends UserServiceProvider
    implements DurableModelObject
{
    
    private static final long serialVersionUID = 8397891355095363905L;
    private Organization organization;
    /**
     * -1 means not deleted.
     */
    private Long deletedId = -1L;

    public OrgUserServiceProvider() {
        super();
    }

    public OrgUserServiceProvider(OrgUserServiceProvider serviceProvider) {
        // Organization and deletedId are not taken from the argument; they start at null and -1.
        super(serviceProvider);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Getters/Setters
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     *@return Organization
     */
    public Organization getOrganization() {
        return organization;
    }
    
    /**
     * @param organization  Organization to set
     */
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Object> registerMyEquates() {
        // addAll is called on the list returned by the parent, so that list must be modifiable.
        List<Object> myEquates = super.registerMyEquates();
        myEquates.addAll(createEquatesList(new Object[] {
                getOrganization()
        }));
        return myEquates ;
    }

    @Override
    public int compareTo(Object o) {
        // The argument must be an OrgUserServiceProvider. Both organizations and their names must
        // be non-null.
        OrgUserServiceProvider orgRole = (OrgUserServiceProvider) o;

        int comparison = getOrganization().getName().compareTo(orgRole.getOrganization().getName());

        // Ties on organization name fall through to organization status, then to the provider's
        // own name.
        if (comparison == 0) {
            comparison = getOrganization().getStatus().compareTo(orgRole.getOrganization().getStatus());
        }

        if (comparison == 0) {
            comparison = getName().compareTo(orgRole.getName());
        }

        return comparison;
    }

    @Override
    public boolean getIsDeleted() {
        return getDeletedId() != -1;
    }

    @Override
    public void setIsDeleted(boolean isDeleted) {
        if (isDeleted) {
            // The deletion marker is the provider's id, so an id of -1 would still read as not
            // deleted.
            this.setDeletedId(this.getId());
        } else {
            this.setDeletedId(-1L);
        }
    }

    public Long getDeletedId() {
        return deletedId;
    }

    public void setDeletedId(Long deletedId) {
        this.deletedId = deletedId;
    }

    /**
     * Checks if service provider has own devices, which is in use, if is last protocol provider
     * @param providerServiceProxy     providerServiceProxy
     * @return boolean true if service provider is deletable
     */
    public boolean isProtocolProviderDeletable(Object providerServiceProxy){
        // The argument is cast, so the caller must pass a ServiceProviderService.
        ServiceProviderService providerService = (ServiceProviderService) providerServiceProxy;
        int protocolProviderCount = getInternalProtocolProviders().size();
        boolean serviceProviderInUse = false;

        // Devices in use are looked up only when this is the sole internal protocol provider.
        // Example: with two protocol providers the result is true without a lookup. With one
        // provider and a device in use, the result is false.
        if (protocolProviderCount == 1) {
            serviceProviderInUse = !providerService.getDevicesInUseBy(this).isEmpty();
        }
        return !serviceProviderInUse;
    }
}
