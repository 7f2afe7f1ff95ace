/*
 * Declares integration service storage on top of GenericDAO keyed by Long. It adds lookups by name
 * within an EventDomain, or by agent id, instance id and name. It also lists services by
 * organization or by domain, and offers bulk delete by ids, a name-uniqueness check and a total
 * count.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.List;

public interface IntegrationServiceDAO extends GenericDAO<IntegrationService, Long> {

  public IntegrationService get(final String name, final EventDomain eventDomain);

  /**
   * Finds a service by three strings: agent id, instance id and name.
   */
  public IntegrationService get(final String agentId, final String instanceId, final String name);

  public List<IntegrationService> getIntegrationServices(final Organization organization);

  public List<IntegrationService> getIntegrationServices();

  public List<IntegrationService> getIntegrationServicesForDomain(final EventDomain eventDomain);

  /**
   * Takes a boxed Long id, beside the String-keyed get overloads.
   */
  public IntegrationService get(final Long id);

  public void deleteAll(final Collection<Long> integrationServiceIds);

  /**
   * The organization and service ids are boxed, so either may be passed as null.
   */
  public boolean isIntegrationServiceNameUnique(final String name, final Long organizationId,
      final Long integrationServiceId);

  public int getNumberOfIntegrationServices();

}
