/*
 * Removes the organization-level user service providers selected on a form when the remove button
 * was pressed, keeping those a device still uses. deleteOrgUserLevelProvider loads each provider
 * by id and asks the provider service for the devices using it. A provider in use is added to a
 * set, which is stored in the request attribute "undeletableServiceProviders"; any other provider
 * is deleted. The second constructor sets the web UI utility at construction time.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.services.view.ServiceProviderService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Deletes Org. User Level Service Providers based on the form data.
 */
public class UserLevelProvidersAction  extends ApplicationContextAwareAction {
    
    public UserLevelProvidersAction() {
    }

    public UserLevelProvidersAction(WebUIUtility webUIUtility) {
        setWebuiUtil(webUIUtility);
    }
    
    /* (non-Javadoc)
     * @see org.apache.cocoon.acting.AbstractAction#act(org.apache.cocoon.environment.Redirector, org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
     */
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception {
        if (isActionSubmitted(objectModel, "removeButton")) {
            deleteOrgUserLevelProvider(getActionIds(objectModel), getRequest(objectModel));
        }
        return null;
    }

    /**
     * Deletes the OrgUserServiceProviders whose ids are in the list.
     * Providers that are still used by devices are not deleted; they are
     * collected in the request attribute "undeletableServiceProviders".
     */
    public void deleteOrgUserLevelProvider(List<String> idList, Request request) {
        if (idList.size() > 0) {
            ServiceProviderService providerService = getWebuiUtil().getServiceProviderService();
            
            // A HashSet, so a provider selected twice is listed once, going by the provider's
            // equals and hashCode.
            Collection<OrgUserServiceProvider> undeletableServiceProviders = new HashSet<OrgUserServiceProvider>();
            for(String id: idList){
            
                OrgUserServiceProvider serviceProvider = providerService.getOrgUserServiceProvider(Long.parseLong(id));
                // Any device using the provider keeps it. The rest are deleted right away, one id
                // at a time, so an unparsable later id leaves earlier deletions in place.
                boolean serviceProviderInUse = !providerService.getDevicesInUseBy(serviceProvider).isEmpty();
                if (serviceProviderInUse) {
                    undeletableServiceProviders.add(serviceProvider);
                } else {
                    providerService.deleteOrgUserServiceProvider(serviceProvider);
                }
                
                // The attribute always refers to this same set object, so providers added later in
                // the loop show up in it as well.
                if (!undeletableServiceProviders.isEmpty()) {
                    request.setAttribute("undeletableServiceProviders", undeletableServiceProviders);
                }
            }
        }
    }
}
