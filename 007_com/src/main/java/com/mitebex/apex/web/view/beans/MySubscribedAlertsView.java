/*
 * Supplies a subscriptions page of alerts the logged-in user subscribed to themselves, filtered by
 * the selected domain and paginated by SubscriptionView settings. The domain choices are the
 * user's self-managed domains.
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
public class MySubscribedAlertsView extends SubscriptionView
{

    public MySubscribedAlertsView(Person loggedInUser){
        super(loggedInUser);
    }

    public SubscriptionsPage getSubscriptions(){
        return getSubscriptionService().getSelfSubscriptions(getLoggedInUser(), getSubscriptionDomain(), getPaginationSettings());
    }

    @Override
    public Collection<SubscriptionDomain> getSubscriptionDomains(){
        // Copies before sorting with the domain comparator, so the service result stays
        // unmodified.
        ArrayList<SubscriptionDomain> domains = new ArrayList<SubscriptionDomain>(getSubscriptionService().getSelfManagedSubscriptionDomains(getLoggedInUser()));
        Collections.sort(domains, SubscriptionDomainImpl.getDefaultComparator());
        return domains;
    }
}
