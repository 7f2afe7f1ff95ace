/*
 * Stores one device filter per subscription domain id and finds or deletes it by that id. Deletion
 * looks the filter up first and removes it only when found.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SubscriptionFormDeviceFilterDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.SubscriptionFormDeviceFilter;

import org.hibernate.Query;

public class SubscriptionFormDeviceFilterDAOImpl extends GenericDAOImpl
    implements SubscriptionFormDeviceFilterDAO {

  /**
   * The HQL names the entity by its fully qualified class name.
   */
  private static final String HQL_RETRIEVE_DEVICE_FILTER_BY_SUBSCRIPTION_DOMAIN_ID =
      "FROM " + SubscriptionFormDeviceFilter.class.getName()
      + " WHERE subscriptionDomainId = :subscriptionDomainId";

  @Override
  public void createOrUpdateSubscriptionFormDeviceFilter(SubscriptionFormDeviceFilter subscriptionFormDeviceFilter) {
    getSession().saveOrUpdate(subscriptionFormDeviceFilter);
  }

  @Override
  public SubscriptionFormDeviceFilter retrieveDeviceFilterBySubscriptionDomainId(long subscriptionDomainId) {
    // Only the first matching row is read, with one filter expected per domain id.
    Query query = getSession().createQuery(HQL_RETRIEVE_DEVICE_FILTER_BY_SUBSCRIPTION_DOMAIN_ID)
        .setParameter("subscriptionDomainId", subscriptionDomainId)
        .setFetchSize(1)
        .setMaxResults(1);
    return HibernateCastUtil.listFirst(query, null);
  }

  @Override
  public void deleteDeviceFilterBySubscriptionDomainId(long subscriptionDomainId) {
    SubscriptionFormDeviceFilter deviceFilter = retrieveDeviceFilterBySubscriptionDomainId(subscriptionDomainId);
    // A missing filter makes deletion a no-op.
    if (deviceFilter != null) {
      getSession().delete(deviceFilter);
    }
  }


}
