/*
 * Supplies a subscriptions page of alerts that the logged-in user manages, narrowed by the
 * selected subscription domain and paginated by the settings held in SubscriptionView.
 * getSubscriptionDomains lists the domains for that filter.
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
public class AssignAlertsView extends SubscriptionView
{

    public AssignAlertsView(Person loggedInUser)
    {
        super(loggedInUser);
    }

    public SubscriptionsPage getSubscriptions()
    {
        return getSubscriptionService().getManagedSubscriptionsForManager(getLoggedInUser(),
                                                                          getSubscriptionDomain(),
                                                                          getPaginationSettings());
    }

    @Override
    public Collection<SubscriptionDomain> getSubscriptionDomains()
    {
        // The service result is copied into a new list before sorting, so the collection the
        // service returned is never reordered.
        ArrayList<SubscriptionDomain> domains = new ArrayList<SubscriptionDomain>(getSubscriptionService()
                                                                                          .getManagedSubscriptionDomains(getLoggedInUser()));
        Collections.sort(domains, SubscriptionDomainImpl.getDefaultComparator());
        return domains;
    }
}
