/*
 * Removes the subscription domains selected on a form, together with their subscriptions, when the
 * remove button was pressed. deleteSubscriptionDomain walks the domain ids and calls
 * deleteSubscriptions for each. That call deletes the domain's subscriptions only if none is tied
 * to a source notification, and returns the ids of those that are. A domain with an empty result
 * is collected and removed in one batch at the end. Otherwise its name goes into a sorted set
 * stored as the request attribute "undeletableSubscriptionDomains".
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.SubscriptionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Deletes subscription domains based on the form data.
 */
public class SubscriptionDomainsAction extends ApplicationContextAwareAction {

    /* (non-Javadoc)
     * @see org.apache.cocoon.acting.AbstractAction#act(org.apache.cocoon.environment.Redirector, org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
     */
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception {
        Request request =
            ObjectModelHelper.getRequest(objectModel);

        if (isActionSubmitted(objectModel, "removeButton")) {
            deleteSubscriptionDomain(getWebuiUtil().getActionIds(request), request);
        }
        return null;
    }
    
    /**
     * Deletes all subscriptions under the given Subscription Domain, unless 
     * any of them is connected to a source notification, in which case none are deleted.
     * @param domain
     * @return a collection of un-deletable subscriptions, which are represented by the subscriptions ID
     */
    private Collection<String> deleteSubscriptions( SubscriptionDomain domain) {
        NotificationService notificationService = getWebuiUtil().getNotificationService(); 
        SubscriptionService subscriptionService = getWebuiUtil().getSubscriptionService();
        // Tracks whether every subscription passed; one blocked subscription keeps the domain's
        // deletable ones in place too.
        boolean allCanDelete = true;
        
        Collection<String> canDelete = new ArrayList<String>();
        Collection<String> undeleteable = new ArrayList<String>();
        for (Subscription sub : domain.getSubscriptions()) {
            // A subscription counts as blocked when any source notification refers to its id.
            if( !notificationService.getSourceNotificationBySubscriptionId(sub.getId()).isEmpty() ){
                //an un-deletable subscription
                undeleteable.add(Long.toString(sub.getId()));
                allCanDelete = false;
            }else{
                //a deletable subscription
                canDelete.add(String.valueOf(sub.getId()));
            }
        }
        // Nothing is sent to the service for a domain with no subscriptions, yet its empty result
        // still marks the domain as removable.
        if(allCanDelete && !canDelete.isEmpty()){
            subscriptionService.removeSubscriptions(canDelete);
        }
        return undeleteable;
       
    }

    /**
     * Deletes the Subscription Domains that match the given IDs. The Subscriptions of each
     * domain are deleted first; a domain whose Subscriptions cannot all be deleted is kept
     * and its name is stored in the request attribute "undeletableSubscriptionDomains".
     * @param subscriptionDomainIds
     * @param request
     */
    private void deleteSubscriptionDomain(Collection<String> subscriptionDomainIds, Request request) {
        SubscriptionService subscriptionService = getWebuiUtil().getSubscriptionService(); 
        
        
        // The TreeSet sorts the names and merges duplicates, so two kept domains with the same
        // name are listed once.
        Collection<String> undeletableSubscriptionDomains = new TreeSet<String>();
        SubscriptionDomain domain;
        ArrayList<String> canDelete = new ArrayList<String>();

        for(String domainId: subscriptionDomainIds ){
            
            domain = subscriptionService.getSubscriptionDomain(Long.parseLong(domainId));
            // This call already deletes the domain's subscriptions, before the domain itself is
            // removed in the batch below.
            if(deleteSubscriptions(domain).size() == 0){
                //a deletable sub domain
                canDelete.add(domainId);
            }else{
                //an undeletable one
                undeletableSubscriptionDomains.add(domain.getName());
            }
        }
        
        if( canDelete.size() > 0){
            // All removable domains go to the service in one call after the loop, so domains are
            // removed only after every id has been checked.
            subscriptionService.removeSubscriptionDomains(canDelete);
        }

        if(!undeletableSubscriptionDomains.isEmpty()){
            request.setAttribute("undeletableSubscriptionDomains", undeletableSubscriptionDomains);
        }
    }
}
