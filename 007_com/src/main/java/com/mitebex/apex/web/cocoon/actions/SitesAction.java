/*
 * Removes the sites selected on a form when its remove button was pressed, keeping those that must
 * stay. deleteSite first finds the first selected site that still exists and uses its organization
 * to make sure the organization keeps at least one site. Each id is then checked in turn: default
 * sites, sites with persons and sites with groups are kept and get a localized message. The
 * messages are keyed by site name in the request attribute "undeletableSites", which may already
 * hold a map from earlier in the request.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.SiteService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Deletes sites based on the form data.
 */
public class SitesAction extends ApplicationContextAwareAction {

    /* (non-Javadoc)
     * @see org.apache.cocoon.acting.AbstractAction#act(org.apache.cocoon.environment.Redirector, org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
     */
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception {

        // getActionIds is called twice; the ids used for deletion come from the second call.
        if (isActionSubmitted(objectModel, "removeButton") && !getActionIds(objectModel).isEmpty()) {
            deleteSite(getActionIds(objectModel), getRequest(objectModel));
        }
        return null;
    }
    
	/**
	 * Deletes the Sites matching the given IDs, unless a Site is the default
	 * Site, still has persons or groups, or the Organization would be left
	 * without a Site. Error messages for undeletable Sites are stored in the
	 * request attribute "undeletableSites".
	 */
    @SuppressWarnings("unchecked")
	private void deleteSite(List<String> siteIdList, Request request) {
        SiteService siteService = getWebuiUtil().getSiteService();
        PersonService personService = getWebuiUtil().getPersonService();
        GroupService groupService = getWebuiUtil().getGroupService();
        OrganizationService orgService = getWebuiUtil().getOrgService(); 
        
        Locale locale = new Locale((String) request.getSession().getAttribute("locale"));
        ErrorMessageService messageService = getWebuiUtil().getErrorMessageService();
        
        Site site = null;
        // Stops at the first id that resolves to a site, whose organization is then used for the
        // at-least-one-site check.
        for(int i=0; i<siteIdList.size(); i++){
            site = siteService.getSite(Long.parseLong(siteIdList.get(i)));
            
            if( site != null){  //first existing site
                break;
            }
        }
        
        // When no selected id resolves to a site there is nothing to check or delete, and no
        // message is set.
        if (site == null){         
            return;  
        }
        
        //  Give error message if one or more Sites are undeletable
        Map<String, String> undeletableSites = (Map<String, String>) request.getAttribute("undeletableSites");
        
                      
        int sitesInOrg = orgService.getSitesInOrg(site.getOrganization()).size();
        // Compares the organization's site count with the number of submitted ids. With 3 sites
        // and 3 ids, 3 - 3 = 0 < 1, so nothing is deleted. With 2 ids, 3 - 2 = 1, so the per-site
        // checks go on.
        if ( sitesInOrg - siteIdList.size() < 1 ) {   // an organization must have at least one site
            if (undeletableSites == null)
                undeletableSites = new HashMap<String, String>();
            
            String errorMessage = messageService.getMessage(locale, ErrorMessageType.COMPANY_REQUIRES_ONE_SITE);
            // The message is keyed by the first found site's name only, and the method returns
            // before any site is deleted.
            undeletableSites.put(site.getName(), errorMessage);
            request.setAttribute("undeletableSites", undeletableSites);
            return;
        }
        

            for(String id : siteIdList) {
                
                // Each site is fetched again by its id; ids with no site are skipped without a
                // message.
                site = siteService.getSite(Long.parseLong(id));
                if(site == null){
                	//Silently skip this site
                	continue;
                }
                String errorMessage;
                // The three checks run in this order and the first that matches decides the
                // message. A site that is both the default and has persons gets only the
                // default-site message. Because the map is keyed by name, a later site with the
                // same name replaces an earlier entry.
                if ( siteService.isDefaultSite(site) ) {   // default site cannot be removed
                    if (undeletableSites == null)
                        undeletableSites = new HashMap<String, String>();
                    
                    errorMessage = messageService.getMessage(locale, ErrorMessageType.REMOVE_DEFAULT_SITE, site.getName());
                    undeletableSites.put(site.getName(), errorMessage);
                    request.setAttribute("undeletableSites", undeletableSites);
                    continue;
                }
                
                if(!personService.getPersonsInSite(site).isEmpty()) {
                    // if a site has persons, it cannot be removed
                    if (undeletableSites == null)
                      undeletableSites = new HashMap<String, String>();
                    
                    errorMessage = messageService.getMessage(locale, ErrorMessageType.REMOVE_SITE_WITH_PERSONS, site.getName());
                    undeletableSites.put(site.getName(), errorMessage);
                    request.setAttribute("undeletableSites", undeletableSites);
                    continue;
                }
                
                if(!groupService.getGroupsInSite(site).isEmpty()){
                    // if a site has groups, it cannot be removed
                    if (undeletableSites == null)
                        undeletableSites = new HashMap<String, String>();
                    
                    errorMessage = messageService.getMessage(locale, ErrorMessageType.REMOVE_SITE_WITH_GROUPS, site.getName());
                    undeletableSites.put(site.getName(), errorMessage);
                    request.setAttribute("undeletableSites", undeletableSites);
                    continue;
                }
                
                // Reached only when all three checks pass. Each deletion is made on its own, so
                // earlier deletions stand if a later id fails to parse.
                siteService.deleteSite(site);
            }
    }
}
