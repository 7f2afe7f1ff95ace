/*
 * Deletes the selected protocol-level service providers for the organization named by the request,
 * skipping any that the service reports as in use. Skipped providers go back to the page in the
 * "undeletableProviders" request attribute. When deleting a provider in the generic protocol
 * category leaves that category unused, the generic device type is also removed from the company
 * and the company is saved. The second constructor lets a caller supply the utility directly.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.location.Organization;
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
 * This action removes the selected protocol level providers.
 */
public class ProtocolLevelProvidersAction extends ApplicationContextAwareAction {

    public ProtocolLevelProvidersAction() {
        super();
    }

    public ProtocolLevelProvidersAction(WebUIUtility webUIUtility) {
        setWebuiUtil(webUIUtility);
    }

    /**
     * Method act. This is a standard Cocoon action method overridden to customize the action event
     * functionality
     *
     * @param redirector Redirector
     * @param resolver SourceResolver
     * @param objectModel Map
     * @param source String
     * @param parameters Parameters
     * @return Map
     * @throws Exception
     */
    public Map act(final Redirector redirector, final SourceResolver resolver, final Map objectModel,
                   final String source, final Parameters parameters) throws Exception {

        if (isActionSubmitted(objectModel, "removeButton")) {
            deleteProtocolLevelProvider(getRequest(objectModel), getActionIds(objectModel));
        }
        return null;
    }

    
    /**
     * This method will delete the providers.  A provider that is in use cannot be deleted; such providers
     * are collected and stored in the request as "undeletableProviders".
     * 
     * @param request
     * @param idList
     */
    public void deleteProtocolLevelProvider(Request request, List<String> idList) {
        if (idList.size() > 0) {
            ServiceProviderService service = getWebuiUtil().getServiceProviderService();
            // A HashSet drops duplicates, as the providers' own equality defines them.
            Collection<ProtocolServiceProvider> undeletableProviders = new HashSet<ProtocolServiceProvider>(); 
            // The company is resolved once and used both for the in-use check and for the
            // device-type update below.
            Organization company = getRequestedOrganization(request);
            
            ProtocolServiceProvider protocolProvider = null;
            
            for (String id : idList) {
                // A non-numeric id makes Long.parseLong throw, which ends the loop with earlier
                // deletions already done.
                protocolProvider = service.getProtocolServiceProvider(Long.parseLong(id));
                if (service.isProtocolProviderInUse(company, protocolProvider)){
                    undeletableProviders.add(protocolProvider);
                } else {
                    service.deleteProtocolLevelProvider(protocolProvider);
                    // Check to see if any Generic Protocol Service Providers exist.  If not then the generic
                    // device type is removed from the company.
                    if (protocolProvider.getProtocolCategory().getName().equals(MessageProtocol.GEN.getName())) {
                        // This check runs after the delete, so it sees only the remaining
                        // providers. Only when none is left is GENERIC dropped from the company's
                        // valid device types and the company persisted.
                        if (!service.checkIfProtocolCategoryIsInUse(MessageProtocol.GEN)) {
                            company.getValidDeviceTypes().remove(DeviceType.GENERIC);
                            getWebuiUtil().getOrgService().persistOrganization(company);
                        }
                    }
                }
            }
            
            // The attribute is set only when some provider was skipped.
            if (!undeletableProviders.isEmpty()) {
                request.setAttribute("undeletableProviders", undeletableProviders);
            }
        }
    }
}
