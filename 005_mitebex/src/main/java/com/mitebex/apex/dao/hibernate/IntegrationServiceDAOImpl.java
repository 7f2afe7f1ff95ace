/*
 * Reads integration services through HQL on the current session, filtered by id, by name and event
 * domain, by organization, or not at all, and deletes and counts them in bulk. Each read that
 * returns services selects the database's getutcdate() alongside every service and passes it to
 * setCurrentTimestamp, so each service carries database time. Name matching lowers both sides, so
 * the lookups and the uniqueness check ignore case. The count turns on the ExcludeCompanyTemplate
 * session filter only if it was off and turns it off again afterwards, so the session's filter
 * state is unchanged.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.IntegrationServiceDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.location.Organization;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.classic.Session;

/**
 * DAO for {@link IntegrationService}s. 
 */
public class IntegrationServiceDAOImpl extends 
		GenericDAOImpl<IntegrationService, Long> implements IntegrationServiceDAO {
	

	/** Query to get all integration services */
	private static final String QUERY_INTEGRATION_SERVICES = "select integrationService, getutcdate() " +
			" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService";
	/** Query to get all integration services for a organization*/
	private static final String QUERY_INTEGRATION_SERVICES_BY_ORGANIZATION = "select integrationService, getutcdate() " +
			" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
			" where integrationService.eventDomain.organization = :org";
	
	/** Query to get integration services by name and domain. Case insensitive */
	private static final String QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN = "select integrationService, getutcdate() " +
			" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
			" where lower(name) = lower(:name) " +
			" and eventDomain = :domain ";
	
	/** 
	 * Query to get integration services by name, domain name and company name.
	 * Case insensitive.
	 */
	private static final String QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_NAME = "select " +
			"integrationService, getutcdate() " +
			" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
			" where lower(name) = lower(:name) " +
			" and lower(eventDomain.name) = lower(:domain) " +
			" and lower(eventDomain.organization.name) = lower(:companyName) ";
	
	/** Query to get integration services by name and domain excluding id */
	private static final String QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_EXCLUDING_ID = "select integrationService " +
			" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
			" where lower(name) = lower(:name) " +
			" and eventDomain.id = :domainId " +
			" and id != :id ";
	
	/** Query to get integration services for a given domain. */
	private static final String QUERY_INTEGRATION_SERVICE_BY_DOMAIN = "select integrationService, getutcdate() " +
			" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
			" where eventDomain = :domain ";
	
	/** Query to get an integration service by id */
	private static final String QUERY_INTEGRATION_SERVICE_BY_ID = "select integrationService, getutcdate() " +
			" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
			" where id = :id ";
	
	/** Query to delete all integration services with the given ids */
	private static final String QUERY_DELETE_ALL_BY_ID = "delete " +
			" from com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
			" where integrationService.id in (:ids) ";
	
	/**
	 * Cross join of Organization and services, narrowed to services whose event domain belongs to
	 * that organization, so services whose domain has no organization are left out of the count.
	 */
	private static final String QUERY_COUNT_INTEGRATION_SERVICES = "select count(integrationService) " +
			" from com.mitebex.apex.model.location.Organization organization," +
			" com.mitebex.apex.model.agent.integration.IntegrationServiceImpl integrationService " +
			" where integrationService.eventDomain.organization = organization";
	
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IntegrationService get(String name, EventDomain domain) {
		// Matches the name without regard to case inside the given domain entity; when several
		// rows match, the first is returned, and when none match, null is returned.
		Query query = 
				getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN);
		query.setString("name", name);
		query.setParameter("domain", domain);
		IntegrationService integrationService = null;
		List<Object[]> results = (List<Object[]>)query.list();
		if (results != null && !results.isEmpty()) {
			integrationService = (IntegrationService)(results.get(0)[0]);
			Timestamp timestamp = (Timestamp)(results.get(0)[1]);
			// Each row is a service followed by the database's UTC time, and the time is applied
			// before the service is returned.
			integrationService.setCurrentTimestamp(timestamp, true);
		}
		
		return integrationService;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
    public IntegrationService get(String companyName, String name, String domain) {
		// runs in the current session
		Query query = 
				getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_NAME);
		// The returned service belongs to the current session. Its lazy associations load
		// through the caller's session.
		query.setString("name", name);
		// The signature takes companyName first, but it is bound last; all three values are
		// compared without regard to case.
		query.setString("domain", domain);
		query.setString("companyName", companyName);
		IntegrationService integrationService = null;
		List<Object[]> results = (List<Object[]>)query.list();
		if (results != null && !results.isEmpty()) {
			integrationService = (IntegrationService)(results.get(0)[0]);
			Timestamp timestamp = (Timestamp)(results.get(0)[1]);
			integrationService.setCurrentTimestamp(timestamp, true);
		}
		
		return integrationService;
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IntegrationService> getIntegrationServices() {
		// Passing a null organization makes the overload below use the unfiltered query.
		return getIntegrationServices(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<IntegrationService> getIntegrationServices(Organization org) {
		Query query = null;
		// The two queries differ only in the organization condition, and both yield the same
		// service-and-timestamp rows that the loop below reads.
		if (org == null) {
			query = 
					getSession().createQuery(QUERY_INTEGRATION_SERVICES);
		} else {
			query = 
					getSession().createQuery(QUERY_INTEGRATION_SERVICES_BY_ORGANIZATION);
			// Bound as an entity, so Hibernate compares by the organization's identifier.
			query.setParameter("org", org);
		}
		// An empty result gives an empty list, never null.
		List<IntegrationService> integrationServices = new ArrayList<IntegrationService>();
		List<Object[]> results = (List<Object[]>)query.list();
		for (Object[] result : results) {
			IntegrationService service = (IntegrationService)result[0];
			Timestamp timestamp = (Timestamp)result[1];
			service.setCurrentTimestamp(timestamp, true);
			
			integrationServices.add(service);
		}
		
		return integrationServices;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<IntegrationService> getIntegrationServicesForDomain(EventDomain domain) {
		Query query = 
				getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_DOMAIN);
		// Bound to the domain entity itself; get(String, String, String) covers callers that know
		// only names.
		query.setParameter("domain", domain);
		List<Object[]> results = (List<Object[]>)query.list();
		
		List<IntegrationService> integrationServices = new ArrayList<IntegrationService>();
		for (Object[] result : results) {
			IntegrationService service = (IntegrationService)result[0];
			Timestamp timestamp = (Timestamp)result[1];
			service.setCurrentTimestamp(timestamp, true);
			
			integrationServices.add(service);
		}
		
		return integrationServices;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IntegrationService get(Long id) {
		Query query = 
				getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_ID);
		// setLong unboxes id, so a null id throws NullPointerException before any query runs.
		query.setLong("id", id);
		IntegrationService integrationService = null;
		List<Object[]> results = (List<Object[]>)query.list();
		if (results != null && !results.isEmpty()) {
			integrationService = (IntegrationService)(results.get(0)[0]);
			Timestamp timestamp = (Timestamp)(results.get(0)[1]);
			integrationService.setCurrentTimestamp(timestamp, true);
		}

		// Null when no service has this id.
		return integrationService;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteAll(Collection<Long> ids) {
		// Null or empty ids return without a query, which avoids a statement with an empty in
		// list.
		if ((ids != null) && (ids.size() > 0)) {
			Query query = getSession().createQuery(QUERY_DELETE_ALL_BY_ID);
			query.setParameterList("ids", ids);
			// The bulk delete runs in the database without cascades, and services already loaded
			// in the session stay as they were.
			query.executeUpdate();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isIntegrationServiceNameUnique(String name, Long integrationServiceId,
			Long eventDomainId) {
		// Looks for another service in the same domain with the same name, ignoring case;
		// excluding integrationServiceId lets a service being edited keep its own name.
		Query query = 
				getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_EXCLUDING_ID);
		query.setString("name", name);
		query.setParameter("domainId", eventDomainId);
		query.setParameter("id", integrationServiceId);
		IntegrationService integrationService = 
				(IntegrationService)query.uniqueResult();
		
		// Finding no other service means the name is free: renaming service 7 to "Orders" when
		// only service 7 already has that name still returns true.
		if (integrationService == null) {
			return true;
		}
		
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNumberOfIntegrationServices() {
		Session session = 
				(Session)getSession();
		// True when the filter is not yet on; this one flag decides both enabling the filter here
		// and disabling it in finally, so a filter the caller already enabled stays enabled.
		boolean enableFilter = 
				(session.getEnabledFilter("ExcludeCompanyTemplate") == null);
		if (enableFilter) {
			// exclude company templates from the count while it runs
			session.enableFilter("ExcludeCompanyTemplate");
		}
		
		try {
			Query query = 
					session.createQuery(QUERY_COUNT_INTEGRATION_SERVICES);
			
			// The count arrives as a Long and is narrowed with intValue, which wraps for counts
			// above Integer.MAX_VALUE.
			return ((Long)query.uniqueResult()).intValue();
		} finally {
			// Runs even when the query throws, so the session never keeps a filter that this
			// method turned on.
			if (enableFilter) {
				session.disableFilter("ExcludeCompanyTemplate");
			}
		}
	}

	

}
