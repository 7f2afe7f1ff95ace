/*
 * Declares create-or-update, lookup and delete of a subscription form's device filter; lookup and
 * delete are keyed by subscription domain id.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.SubscriptionFormDeviceFilter;

public interface SubscriptionFormDeviceFilterDAO {

    void createOrUpdateSubscriptionFormDeviceFilter(SubscriptionFormDeviceFilter subscriptionFormDeviceFilter);

    SubscriptionFormDeviceFilter retrieveDeviceFilterBySubscriptionDomainId(long subscriptionDomainId);

    void deleteDeviceFilterBySubscriptionDomainId(long subscriptionDomainId);
}
