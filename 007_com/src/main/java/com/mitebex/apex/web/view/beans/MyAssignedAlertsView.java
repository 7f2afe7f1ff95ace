/*
 * Supplies a subscriptions page of alerts assigned to the logged-in user, narrowed by the selected
 * domain and paginated by the SubscriptionView settings. The domain choices come from the domains
 * tied to that person.
 */
package com.mitebex.apex.web.view.beans;

import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionDomainImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class MyAssignedAlertsView extends SubscriptionView
{

    public MyAssignedAlertsView(Person loggedInUser){
        super(loggedInUser);
    }

    public SubscriptionsPage getSubscriptions(){
        return getSubscriptionService().getAssignedSubscriptions(getLoggedInUser(), getSubscriptionDomain(), getPaginationSettings());
    }

    @Override
    public Collection<SubscriptionDomain> getSubscriptionDomains(){
        // The copy is sorted so the service collection keeps its order.
        ArrayList<SubscriptionDomain> domains = new ArrayList<SubscriptionDomain>(getSubscriptionService().getSubscriptionDomainsByPerson(getLoggedInUser()));
        Collections.sort(domains, SubscriptionDomainImpl.getDefaultComparator());
        return domains;
    }
}
