/*
 * Reads and writes integration agent rows, their access-control record and per-organization
 * injection counters through the current Hibernate session. Every agent read selects a second
 * column from getutcdate() alongside the entity and hands that Timestamp to the agent through
 * setCurrentTimestamp, so each returned agent carries a time taken from the database in the same
 * query. Updates and deletes run as bulk HQL statements, so entities already loaded in the session
 * do not see their effects. Throttling works as a pair: getAllowedInjectionsInWindow reads what an
 * organization may still inject, and recordInjectionCount stores what was actually injected.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.IntegrationAgentDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;
import com.mitebex.apex.model.agent.integration.IntegrationAgentInjection;
import com.mitebex.apex.model.agent.integration.IntegrationAgentStatus;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.LockOptions;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

public class IntegrationAgentDAOImpl extends GenericDAOImpl implements IntegrationAgentDAO {

	private static final String QUERY_IA_BY_ID = 
		"select integrationAgent, getutcdate() from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent " +
		"where integrationAgent.id = :integrationAgentId ";
	
	private static final String QUERY_IA_BY_NAME = 
		"select integrationAgent, getutcdate() from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent " +
		"where externalIdentifier = :externalIdentifier";
    
    /**
     * Matches either the organization's name or its temporaryName, so an agent is found under both
     * names of its company.
     */
    private static final String QUERY_ALL_IAS_FOR_COMPANY = 
		"select integrationAgent, getutcdate()" +
		"from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent " +
		"where  integrationAgent.organization.name = :companyName or integrationAgent.organization.temporaryName = :companyName " +
		"order by integrationAgent.externalIdentifier";
    
    private static final String QUERY_ALL_IAS = 
    		"select integrationAgent, getutcdate()" +
    		"from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent  order by integrationAgent.externalIdentifier";
    
    private static final String QUERY_ALL_IA_IDS = 
    		"select integrationAgent.externalIdentifier " + 
    		"from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent ";
	
	/**
	 * The status list is bound as a collection for the IN clause; agents come back ordered by
	 * externalIdentifier.
	 */
	private static final String QUERY_ALL_IAS_BY_COMPANY_ID_STATUS =
		"select integrationAgent, getutcdate()" +
				 "from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent " +
				 "where integrationAgent.organization.id = :orgId and status in (:statuslist) " +
				 "order by integrationAgent.externalIdentifier";	
	
    /**
     * Stamps lastAlive from getcurrentdate() and replaces the url in one statement, keyed by
     * externalIdentifier rather than id.
     */
    private static final String KEEP_ALIVE = 
            "update com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent " +
            "set lastAlive = getcurrentdate(), url = :url where externalIdentifier = :externalIdentifier";
    
    private static final String QUERY_DELETE_ALL_BY_ID = "delete  " + 
		"from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl as integrationAgent  " + 
		"where integrationAgent.id in (:ids) ";
    
    private static final String QUERY_INTR_AGNT_ACSS_CTRL =
		"select integrationAgentAcssCtrl " +
		"from com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl integrationAgentAcssCtrl ";
    
    private static final String QUERY_DELETE_ALL = "delete  " + 
		"from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl as integrationAgent ";
    
    private static final String COUNT_ALL_IAS = 
    		" select count(integrationAgent) as cnt  " + 
    		"from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl as integrationAgent ";

    private static final String UPDATE_INTEGRATION_AGENT_NAME = 
    		" update com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent " + 
    		" set integrationAgent.friendlyName = :friendlyName where integrationAgent.id = :id ";

    /**
     * Formats the message carried by the exception thrown when an access-control record to save is
     * null.
     */
    private final LogProxy logProxy;
    
    public IntegrationAgentDAOImpl() {
        logProxy = new LogProxy(getClass());
    }
    
    /**
     * Looks an agent up by its numeric id and returns null when no row matches.
     */
    public IntegrationAgent get(long id) {
		
		Query query = getSession().createQuery(QUERY_IA_BY_ID);
		query.setParameter("integrationAgentId", id);

		// Make sure we are optimized to return single object
		query = query.setFetchSize(1).setMaxResults(1);
		List<Object[]> results = HibernateCastUtil.list(query);
		if (results.isEmpty()) {
			return null;
		}

		Object[] result = results.get(0);
		// Column 0 is the entity and column 1 is the Timestamp from getutcdate(), in the order the
		// select lists them.
		IntegrationAgent integrationAgent = (IntegrationAgent) result[0];
		Timestamp currentTimestamp = (Timestamp) result[1];
		integrationAgent.setCurrentTimestamp(currentTimestamp, true);
		return integrationAgent;
	}
    
    /**
     * Same lookup as get(long), keyed by externalIdentifier; only the first match is returned.
     */
    @Override
    public IntegrationAgent get(String externalIdentifier) {
      
    	Query query = getSession().createQuery(QUERY_IA_BY_NAME);
		query.setParameter("externalIdentifier", externalIdentifier);

		// Make sure we are optimized to return single object
		query = query.setFetchSize(1).setMaxResults(1);
		List<Object[]> results = HibernateCastUtil.list(query);
		if (results.isEmpty()) {
			return null;
		}
		
		Object[] result = results.get(0);
		IntegrationAgent integrationAgent = (IntegrationAgent) result[0];
		Timestamp currentTimestamp = (Timestamp) result[1];
		integrationAgent.setCurrentTimestamp(currentTimestamp, true);
		return integrationAgent;
    }
    
    @Override
    @SuppressWarnings("unchecked")
	public List<IntegrationAgent> getAllForCompany(String companyName) {
    	List<IntegrationAgent> integrationAgents = new ArrayList<IntegrationAgent>();
		Query query = getSession().createQuery(QUERY_ALL_IAS_FOR_COMPANY);
		query.setParameter("companyName", companyName);
		List<Object[]> rows = HibernateCastUtil.list(query);
		for (Object[] row : rows) {
			IntegrationAgent integrationAgent = (IntegrationAgent) row[0];
			Timestamp currentTimestamp = (Timestamp) row[1];
			integrationAgent.setCurrentTimestamp(currentTimestamp, true);
			integrationAgents.add(integrationAgent);
		}
		return integrationAgents;
	}
    
    @Override
    @SuppressWarnings("unchecked")
	public List<IntegrationAgent> getAll() {
   	
    	List<IntegrationAgent> integrationAgents = new ArrayList<IntegrationAgent>();
		Query query = getSession().createQuery(QUERY_ALL_IAS);
		List<Object[]> rows = HibernateCastUtil.list(query);
		for (Object[] row : rows) {
			IntegrationAgent integrationAgent = (IntegrationAgent) row[0];
			Timestamp currentTimestamp = (Timestamp) row[1];
			integrationAgent.setCurrentTimestamp(currentTimestamp, true);
			integrationAgents.add(integrationAgent);
		}
		return integrationAgents;
   }
   
	@Override
	public List<String> getAllIds() {
		
		List<String> integrationAgentIds = new ArrayList<String>();
		Query query = getSession().createQuery(QUERY_ALL_IA_IDS);
		List<String> ids = HibernateCastUtil.list(query);
		for (String id : ids) {
			if (id != null) {
				integrationAgentIds.add(id.toLowerCase().trim());
			}
		}
		return integrationAgentIds;
	}


	/**
	 * Get integration agent specific results for a specific company
	 */
    @Override
    public List<IntegrationAgent> getIntegrationAgents(long orgId, List<IntegrationAgentStatus> status) {
		
		List<IntegrationAgent> integrationAgents = new ArrayList<IntegrationAgent>();
		
		Query query = getSession().createQuery(QUERY_ALL_IAS_BY_COMPANY_ID_STATUS);
		query.setParameter("orgId",orgId);
		query.setParameterList("statuslist", status);
		
		List<Object[]> rows = HibernateCastUtil.list(query);
		for (Object[] row : rows) {
			IntegrationAgent integrationAgent = (IntegrationAgent) row[0];
			Timestamp currentTimestamp = (Timestamp) row[1];
			integrationAgent.setCurrentTimestamp(currentTimestamp, true);
			integrationAgents.add(integrationAgent);
		}
		return integrationAgents;
	}
	
	@Override
	public void updateIntegrationAgentFriendlyName(long agentId, String friendlyName) {
    	Query query = getSession().createQuery(UPDATE_INTEGRATION_AGENT_NAME);
    	query.setParameter("friendlyName", friendlyName);
    	query.setParameter("id", agentId);
		query.executeUpdate();
	}
	

	/**
	 * Updates the registration of an Integration agent when an Agent calls Register
	 * This method will update the last alive date/time and the url, called as a result of an Agent.register call
	 */
	@Override
	public void updateRegistration(String externalIdentifier, String url) {

		Query query = getSession().createQuery(KEEP_ALIVE);
		query.setParameter("externalIdentifier", externalIdentifier);
		query.setParameter("url", url);
		query.executeUpdate();
	}
		
	/**
	 * Delete by unique ids
	 * ids - list of ids
	 * 
	 */
	@Override
	public void deleteAll(Collection<Long> ids) {
		
		Query query = getSession().createQuery(QUERY_DELETE_ALL_BY_ID);
		query.setParameterList("ids",ids);
		query.executeUpdate();
	}
	
	/** 
	 * cleanup DB data
	 * cleanup the database
	 */
	@Override
	public void deleteAll() {
		
		Query query = getSession().createQuery(QUERY_DELETE_ALL);
		query.executeUpdate();
	}
	
	/**
	 * Get the integration agent access control by id
	 * id is a unique key
	 * 
	 */
	@Override
	public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl(long id) {
		// Loads the access-control record by primary key through the inherited generic lookup.
		return get(IntegrationAgentAccessControl.class, Long.valueOf(id));
		
	}

	/**
	 * Get the integration agent access control
	 * 
	 */
	@Override
	public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl() {
		
		Query query = getSession().createQuery(QUERY_INTR_AGNT_ACSS_CTRL);
		IntegrationAgentAccessControl integrationAgentAcssCtrl = (IntegrationAgentAccessControl) query.uniqueResult();
		// With no stored record, a new unsaved instance is returned, so callers always get an
		// object they can fill in and pass to saveOrUpdateIntegrationAgentAcssCtrl.
		if (integrationAgentAcssCtrl == null) {
			return new IntegrationAgentAccessControl();
		}
		return integrationAgentAcssCtrl;
    	
	}

	/**
	 * Save or update integration agent access control
	 * integrationAgentAcssCtrl - domain object to be saved or updated to the database
	 * 
	 */
	@Override
	public void saveOrUpdateIntegrationAgentAcssCtrl(IntegrationAgentAccessControl integrationAgentAcssCtrl) {
		
		// Rejects null before touching the session, raising the save-or-update exception with a
		// formatted log message.
		if (integrationAgentAcssCtrl == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(
					logProxy.format(LogMessages.INVALID_INTR_AGNT_ACSS_CTRL));
		}
		
		getSession().saveOrUpdate(integrationAgentAcssCtrl);
	}
	
	/**
	 * Get the number of integration agents
	 * 
	 */
	@Override
	public int getNumberIntegrationAgents() {

		Query query = getSession().createQuery(COUNT_ALL_IAS);
    	// The count arrives as a Long and is narrowed to int.
    	Long result = (Long) query.uniqueResult();
    	
    	if (result == null) {
    		return 0;
    	}
    	
    	return result.intValue();
	}

	@Override
	public int getAllowedInjectionsInWindow(Organization org) {
		
		Long iaThrottleCount =  org.getNumberOfEvents();
		
		if(org.getIaThrottle() && null != iaThrottleCount){
			int max = iaThrottleCount.intValue();
			// Purges injection records older than 60 seconds for all organizations, not just this
			// one, before summing, so the sum below only covers the last minute.
			getSession().createQuery("delete from IntegrationAgentInjection where secondsbetween(when_created) > 60").executeUpdate();
			// Native SQL sums this organization's remaining counts; with a limit of 100 and
			// records of 30 and 50 inside the window, the result is 100 - 80 = 20, and the result
			// goes negative once recorded counts exceed the limit.
			Integer count =  (Integer) getSession().createNativeQuery("select sum(count) total from intr_agnt_injection where org_id = :orgId")
					.addScalar("total", StandardBasicTypes.INTEGER)
					.setParameter("orgId", org.getId()).uniqueResult();
			// A null sum means no records are left in the window, so the full limit is available.
			if (count == null) {
				return max;
			}
			return max - count;
		}
		
		return Integer.MAX_VALUE;
	}

	@Override
	public void recordInjectionCount(Organization org, int count) {
		if (org.getIaThrottle()) {
			IntegrationAgentInjection inj = new IntegrationAgentInjection();
			inj.setOrgId(org.getId());
			inj.setCount(count);
			getSession().saveOrUpdate(inj);
		}
	}
	

	/**
	 * Updates the services provided by an IntegrationAgent
	 * 
	 * @param integrationAgent - IntegrationAgent to be updated
	 * @param newServices - the new set of services for the IntegrationAgent
	 */
    @Override
    public void updateServices(IntegrationAgent integrationAgent, Set<IntegrationService> newServices) {
		// Takes an UPGRADE (pessimistic write) lock on the agent's row before replacing its
		// services, so concurrent updates to the same agent wait rather than interleave.
		getSession().buildLockRequest(LockOptions.UPGRADE).lock(integrationAgent);

		Set<IntegrationService> services = integrationAgent.getServices();
		// The existing services set is cleared and refilled in place rather than replaced, so the
		// collection instance held by the entity is the one whose changes get persisted.
		services.clear();
		services.addAll(newServices);
		getSession().saveOrUpdate(integrationAgent);
	}
}
