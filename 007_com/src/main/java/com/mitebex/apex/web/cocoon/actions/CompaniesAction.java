/*
 * Deletes the organizations selected on the companies page when removeButton is submitted, never
 * deleting the default organization. Refusals and failed deletions are recorded in the request
 * attribute "undeletableCompanies", a map from message text to company name. deleteCompanies is
 * public and returns that map, so it can be called outside act. The second constructor supplies
 * the WebUIUtility directly, so the action can work without a Spring context.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

public class CompaniesAction extends ApplicationContextAwareAction {

    public CompaniesAction() {}

    /**
     * Setting the utility here means getWebuiUtil never looks up the Spring bean.
     */
    public CompaniesAction(WebUIUtility webUIUtility) {
        setWebuiUtil(webUIUtility);
    }
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.cocoon.acting.Action#act(org.apache.cocoon.environment.Redirector, org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
	 */
	@Override
	public Map<String, String> act(Redirector redirector, SourceResolver resolver, Map objectModel, String source,
			Parameters parameters) throws Exception {
		Request request = ObjectModelHelper.getRequest(objectModel);
		if (isActionSubmitted(objectModel, "removeButton")) {
		    deleteCompanies( this.getWebuiUtil().getActionIds( request), request);
		}

		return null;
	}
	
    /****************************************************************
     * Do the work of deleting companies checks for 
     * exceptions, and in the case of an exception sets 
     * and attribute that the display uses to show the user what
     * happened
     *  
     * @param companyIds collection of company ids to delete
     *  
     * @param request Will be loaded with undeletableCompanies if a
     * company cannot be deleted. This will be used on the screen 
     * to show the user what happened
     *  
     * @return the undeletable companies, keyed by message
     ****************************************************************/	
    @SuppressWarnings("unchecked")
	public Map<String, String> deleteCompanies(Collection<String> companyIds, Request request) {
        // The map starts from any existing attribute, so entries recorded earlier in the same
        // request are kept and added to; it stays null until something is undeletable.
        Map<String, String> uCompanies = (Map<String, String>) request.getAttribute("undeletableCompanies");
        OrganizationService organizationService = getWebuiUtil().getOrgService();

        for (String idStr : companyIds) {
	        Organization company = organizationService.getOrganization(Long.parseLong(idStr));
            // The default organization is skipped before deleteOrganization, so it is never
            // attempted.
            if (organizationService.isDefaultOrganization(company)) {
                if (uCompanies == null)
                    uCompanies = new HashMap<String, String>();
                // Because this key is a fixed message, several default companies would overwrite
                // one entry; the in-use messages include the name, so "Acme" and "Beta" would get
                // separate keys.
                uCompanies.put("Deleting the Default Company is not permitted.", company.getName());
                // The attribute is set again after every entry, but it always holds the same map,
                // so the request sees the latest contents.
                request.setAttribute("undeletableCompanies", uCompanies);
                continue;
            }
            try {
	            organizationService.deleteOrganization( company);
            } catch (Exception e) {
                if (uCompanies == null)
                    uCompanies = new HashMap<String, String>();
                uCompanies.put("Deleting '" + company.getName() + "' is not permitted because it is currently in use.", company.getName());
                request.setAttribute("undeletableCompanies", uCompanies);
            }
        }

        // Returns null when every deletion succeeded and the request had no earlier attribute.
        return uCompanies;
	}
}
