package com.mitebex.apex.model.agent.integration;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

/**
 * Provides a representation of an integration service interface provided by an
 * integration agent that reports to the apex server.
 * @apex.hibernate.class table="apx_integration" loader="integrationServiceLoader"
 */
public interface IntegrationService {

    /**
     * @apex.hibernate.id generator="native" column="integration_id"
     * @return a private database ID associated with this object. This value
     * is only used for Hibernate internals and is never displayed to users.
     */
    public long getId();
    /**
     * Filled by the native generator on insert and mapped to integration_id, the same column that
     * keys the agent and role sets.
     */
    public void setId(long id);

    /**
     * @apex.hibernate.property column="description"
     * @return the arbitrary long form description of this object.
     */
    public String getDescription();
    public void setDescription(String description);

    /**
     * Url associated with this integration service where more informaiton may
     * be found.
     * @apex.hibernate.property column="urlLink"
     */
    public String getHomePage();
    public void setHomePage(String homePage);

    /**
     * @apex.hibernate.many-to-one column="domain_id" class="com.mitebex.apex.model.EventDomain"
     * @return the domain that this object is associated with. This is a non-cascading
     * relationship i.e. there is no action on this domain relationship based on
     * changes to this object.
     */
    public EventDomain getEventDomain();
    public void setEventDomain(EventDomain eventDomain);

    /**
     * @apex.hibernate.property column="name"
     * @return the short form name that identifies this object.
     */
    public String getName();
    public void setName(String name);

    /**
     * @return the status for this integration service. The status is calculated based on the status
     * reported in the integration agent(s) with the highest precedence.
     */
    public IntegrationServiceStatus getStatus();
    /**
     * Text form of getStatus(), so it triggers the same lazy status calculation.
     */
    public String getStatusString();
    
    /**
     * Set of integration agents associated with this integration service.
     * @apex.hibernate.set cascade="none" role="com.mitebex.apex.model.agent.integration.IntegrationService.integrationAgents"
     * @apex.hibernate.collection-key column="integration_id"
     * @apex.hibernate.collection-one-to-many class="com.mitebex.apex.model.agent.integration.IntegrationAgent"
     */
    public Set<IntegrationAgent> getAgents();
    public void setAgents(Set<IntegrationAgent> agents);
    /**
     * Ids are matched against each agent's id written as decimal text, so "42" matches but "042"
     * does not. Ids with no matching agent are ignored.
     */
    public void removeAgentsById(List<String> ids);
    
    /**
     * This field is used in the display so that the status field can display
     * the status of each service tied to these agents correctly.
     */
    public Timestamp getCurrentTimestamp();
    public void setCurrentTimestamp(Timestamp currentTimestamp);
    /**
     * With updateAgents true, the timestamp is also copied to every agent already loaded, so all
     * agent statuses are judged against the same time.
     */
    public void setCurrentTimestamp(Timestamp currentTimestamp, boolean updateAgents);
    
    /**
     * @apex.hibernate.property column="role_all_access"
     */
    public Boolean getAnyRoleAccess();
    /**
     * When true, every administrative group may access this service and the role set is not
     * consulted.
     */
    public void setAnyRoleAccess(Boolean anyRoleAccess);

    /**
     * @apex.hibernate.set optimistic-lock="false" table="apx_integration_role"
     * @apex.hibernate.collection-key column="integration_id"
     * @apex.hibernate.collection-element formula="group_id" type="long"
     * @apex.hibernate.collection-many-to-many class="com.mitebex.apex.access.AdministrativeGroup" formula="group_id"
     */
    public Set<AdministrativeGroup> getRoles();
    public void setRoles(Set<AdministrativeGroup> administrativeGroups);
    public void addRole(AdministrativeGroup administrativeGroup);
    public void removeRole(AdministrativeGroup administrativeGroup);
    public boolean hasRole(AdministrativeGroup administrativeGroup);
    /**
     * True when any-role access is on, when the person is a company or super admin, or when the
     * person shares at least one administrative group with this service.
     */
    public boolean isAccessibleBy(Person person);
    
    /**
     * True if any agent has failed outright or reports ERROR_ACTIVE for this service.
     */
    public boolean hasAgentInFailureState();
    /**
     * True only if some agent is itself ACTIVE with a fresh heartbeat and also reports this
     * service as ACTIVE.
     */
    public boolean hasAgentProvidingService();
}
