/*
 * Looks up, counts and deletes integration services through the current Hibernate session. Most
 * reads select getutcdate() next to each service and pass that Timestamp to setCurrentTimestamp,
 * so returned services carry a time read from the database in the same query. Name lookups compare
 * names case-insensitively within an event domain, and isIntegrationServiceNameUnique applies the
 * same comparison to check a name before it is saved. Deletion is a native SQL statement that only
 * removes services whose event domain belongs to the given organization.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.IntegrationServiceDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.location.Organization;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.query.Query;

/**
 * Makes calls to the underlying hibernate mechanism.
 */
@SuppressWarnings("unchecked")
public class IntegrationServiceDAOImpl extends GenericDAOImpl implements IntegrationServiceDAO{

	private static final String QUERY_INTEGRATION_SERVICES =
		"select integrationService, getutcdate() " +
		" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService";
	
	private static final String QUERY_INTEGRATION_SERVICES_BY_ORGANIZATION = 
		"select integrationService, getutcdate() " +
		" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
		" where integrationService.eventDomain.organization = :org";

	/**
	 * Both name sides are lowercased, so "Billing" and "billing" match the same service.
	 */
	private static final String QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN =
		"select integrationService, getutcdate() " +
		" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
		" where lower(name) = lower(:name) " +
		" and eventDomain = :domain ";

	/**
	 * Identifies a service purely by text: service name, domain name and company name, all
	 * compared case-insensitively.
	 */
	private static final String QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_NAME =
		"select integrationService, getutcdate() " +
		" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
		" where lower(name) = lower(:name) " +
		" and lower(eventDomain.name) = lower(:domain) " +
		" and lower(eventDomain.organization.name) = lower(:companyName) ";

	/**
	 * Selects no timestamp column because its only use is the uniqueness check, which reads the
	 * entity itself.
	 */
	private static final String QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_EXCLUDING_ID =
		"select integrationService " +
		" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
		" where lower(name) = lower(:name) " +
		" and eventDomain.id = :domainId " +
		" and id != :id ";
	
	private static final String QUERY_INTEGRATION_SERVICE_BY_DOMAIN = 
		"select integrationService, getutcdate() " +
		" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
		" where eventDomain = :domain ";

	private static final String QUERY_INTEGRATION_SERVICE_BY_ID = 
		"select integrationService, getutcdate() " +
		" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
		" where id = :id ";
	
	/**
	 * Joins through Organization, so the count includes each service whose event domain has an
	 * organization.
	 */
	private static final String QUERY_COUNT_INTEGRATION_SERVICES = 
		"select count(integrationService) " +
		" from com.mitebex.apex.model.location.Organization organization, com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
		" where integrationService.eventDomain.organization = organization";

	/**
	 * The EXISTS subquery ties each deleted row to an event domain with the given org_id, so ids
	 * belonging to another organization are left untouched.
	 */
	private static final String QUERY_DELETE_ALL_IN_ORG_BY_ID = 
	 		"DELETE FROM intr_svcs WHERE EXISTS ( " +
	 		"    SELECT 1 FROM ev_dmn " +
	 		"    WHERE ev_dmn.ev_dmn_id = intr_svcs.ev_dmn_id " +
	 		"    AND intr_svcs.intr_svc_id IN (:ids) AND ev_dmn.org_id = :orgId)";


	@Override
	public IntegrationService get(String name, EventDomain domain) {
		
		Query query = getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN);
		query.setParameter("name", name);
		query.setParameter("domain", domain);
		
		IntegrationService integrationService = null;
		
		query = query.setFetchSize(1).setMaxResults(1);
		List<Object[]> results = HibernateCastUtil.list(query);
		if (!results.isEmpty()) {
			integrationService = (IntegrationService) results.get(0)[0];
			Timestamp timestamp = (Timestamp) results.get(0)[1];
			integrationService.setCurrentTimestamp(timestamp, true);
		}

		return integrationService;
	}

	@Override
	public IntegrationService get(String companyName, String name, String domain) {
		
		Query query = getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_NAME);
		query.setParameter("name", name);
		query.setParameter("domain", domain);
		query.setParameter("companyName", companyName);
		
		IntegrationService integrationService = null;
		
		query = query.setFetchSize(1).setMaxResults(1);
		List<Object[]> results = HibernateCastUtil.list(query);
		if (!results.isEmpty()) {
			integrationService = (IntegrationService) results.get(0)[0];
			Timestamp timestamp = (Timestamp) results.get(0)[1];
			integrationService.setCurrentTimestamp(timestamp, true);
		}

		return integrationService;
	}
	
	/**
	 * Call to get all of the integration services.
	 * @return List - list of all integration services.
	 */
	@Override
	public List<IntegrationService> getIntegrationServices() {
		// Passing null selects the unfiltered query, so this returns services of every
		// organization.
		return getIntegrationServices(null);
	}
	
	/**
	 * Call to get all of the integration services.
	 * @return List - list of integration services found for the organization.
	 */
	@Override
	public List<IntegrationService> getIntegrationServices(Organization org) {

		Query query;
		// A null organization switches to the query without a where clause; otherwise services are
		// filtered to those whose event domain belongs to org.
		if (org == null) {
			query = getSession().createQuery(QUERY_INTEGRATION_SERVICES);
		} else {
			query = getSession().createQuery(QUERY_INTEGRATION_SERVICES_BY_ORGANIZATION);
			query.setParameter("org", org);
		}
		
		List<IntegrationService> integrationServices = new ArrayList<IntegrationService>();
		
		// Column 0 is the service and column 1 the database Timestamp; an empty result gives an
		// empty list.
		List<Object[]> results = HibernateCastUtil.list(query);
		for (Object[] result : results) {
			IntegrationService service = (IntegrationService) result[0];
			Timestamp timestamp = (Timestamp) result[1];
			service.setCurrentTimestamp(timestamp, true);
			integrationServices.add(service);
		}
		return integrationServices;
	}
	
	/**
	 * Call to get all of the integration services that belong to a domain.
	 * @param domain - domain to retrieve integration services for
	 * @return List - list of integration services
	 */
	@Override
	public List<IntegrationService> getIntegrationServicesForDomain(EventDomain domain) {

		// Returns an empty list, not null, when the domain has no services.
		Query query = getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_DOMAIN);
		query.setParameter("domain", domain);
		
		List<Object[]> results = HibernateCastUtil.list(query);
	
		List<IntegrationService> integrationServices = new ArrayList<IntegrationService>();
		for (Object[] result : results) {
			IntegrationService service = (IntegrationService) result[0];
			Timestamp timestamp = (Timestamp) result[1];
			service.setCurrentTimestamp(timestamp, true);
			integrationServices.add(service);
		}
		return integrationServices;
	}
	
	/**
	 * Call to get an integration service by its id.
	 * @param id
	 * @return IntegrationService
	 */
	@Override
	public IntegrationService get(Long id) {
		
		Query query = getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_ID);
		query.setParameter("id",id);
		
		IntegrationService integrationService = null;
		
		query = query.setFetchSize(1).setMaxResults(1);
		List<Object[]> results = HibernateCastUtil.list(query);
		if (!results.isEmpty()) {
			integrationService = (IntegrationService) results.get(0)[0];
			Timestamp timestamp = (Timestamp) results.get(0)[1];
			integrationService.setCurrentTimestamp(timestamp, true);
		}

		return integrationService;
	}

	/**
	 * Delete integration services by their ids.
	 * @param ids
	 * @param orgId
	 */
	@Override
	public void deleteAll(Collection<Long> ids, long orgId) {
		
		// Skips the statement entirely for a null or empty id collection, so no delete with an
		// empty IN list is ever sent.
		if (ids != null && ids.size() > 0) {
			Query query = getSession().createNativeQuery(QUERY_DELETE_ALL_IN_ORG_BY_ID);
			query.setParameterList("ids", ids);
			query.setParameter("orgId", orgId);
			query.executeUpdate();
		}
		
	}

	/**
	 * This method is used to check if the integration service name is unique in the given domain.
	 * @param name
	 * @param integrationServiceId
	 * @param eventDomainId
	 * @return boolean
	 */
	@Override
	public boolean isIntegrationServiceNameUnique(String name, Long integrationServiceId, Long eventDomainId) {
		
		Query query = getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_EXCLUDING_ID);
		query.setParameter("name", name);
		query.setParameter("domainId", eventDomainId);
		query.setParameter("id", integrationServiceId);
		
		// uniqueResult makes Hibernate throw if several other services share the name.
		IntegrationService tmpService = (IntegrationService)query.uniqueResult();
		
		return (tmpService == null);
	}
	
	/**
	 * This method is used for checking number of integration services
	 * that are in DB
	 * @return number of integration services
	 */
	@Override
	public int getNumberOfIntegrationServices() {
		
		Query query = getSession().createQuery(QUERY_COUNT_INTEGRATION_SERVICES);
		// The count query always yields a single Long, narrowed here to int.
		return ((Long)query.uniqueResult()).intValue();
	}
}
