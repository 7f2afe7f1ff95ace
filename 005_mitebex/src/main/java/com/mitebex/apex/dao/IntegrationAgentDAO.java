package com.mitebex.apex.dao;

import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;

import java.util.Collection;
import java.util.List;

/**
 * IntegrationAgentDAO.java
 *
 * Interface to interact with the backing database for integration agents. Extends from
 * GenericDAO for primary persistence operations.
 */
public interface IntegrationAgentDAO extends GenericDAO<IntegrationAgent, Long> {

  /**
   * Updates a registration ID on an integration agent.
   *
   * @param serialNumber The serial number of the agent.
   * @param registrationId The registration ID to update the agent with.
   */
  public void updateRegistration(final String serialNumber, final String registrationId);

  /**
   * Retrieves the integration agent with the specified agent ID.
   *
   * @param identifier The ID of the agent to retrieve.
   * @return IntegrationAgent The agent with the specified ID.
   */
  public IntegrationAgent get(final String identifier);

  /**
   * Deletes the selected integration agents.
   *
   * @param agentIds The collection of agent IDs to delete.
   */
  public void deleteAll(final Collection<Long> agentIds);

  /**
   * Retrieves all integration agents.
   *
   * @return List A list of all the integration agents available.
   */
  public List<IntegrationAgent> getAll();

  /**
   * Retrieves the IDs of all the integration agents.
   *
   * @return List A list of all the IDs of all available integration agents.
   */
  public List<String> getAllIds();

  /**
   * Retrieves the integration agent access control values for the specified organization.
   *
   * @param organizationId The ID of the organization to return access control values for.
   * @return IntegrationAgentAccessControl The integration agent access control values.
   */
  public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl(final long organizationId);

  /**
   * Retrieves the access control values associated with the first integration agent in the record.
   *
   * @return IntegrationAgentAccessControl The integration agent access control values.
   */
  public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl();

  /**
   * Saves or updates an access control object for integration agents.
   *
   * @param iaAcl The access control class to save or update.
   */
  public void saveOrUpdateIntegrationAgentAcssCtrl(final IntegrationAgentAccessControl iaAcl);


}
