/*
 * Reads and writes integration agents and the single access-control record through Hibernate on
 * the current session. Each read that returns agents also selects the database's getutcdate()
 * value and passes it to the agent through setCurrentTimestamp, so callers get the database clock
 * rather than the JVM clock. Identifier lookups, the keep-alive update and bulk deletion run as
 * HQL statements. The access-control record is read by id through the Hibernate template or as the
 * one stored row, and is written back with saveOrUpdate.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.IntegrationAgentDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;
import com.mitebex.foundation.log.LogProxy;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;

/**
 * @see IntegrationAgentDAO
 */
public class IntegrationAgentDAOImpl extends GenericDAOImpl<IntegrationAgent, Long> 
	implements IntegrationAgentDAO {
	
	/**
	 * Each row is an Object[] holding the agent at index 0 and the database's current UTC time at
	 * index 1, and get(long) reads them in that order.
	 */
	private static final String QUERY_IA_BY_ID = "select integrationAgent, getutcdate() from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent where " +
			"integrationAgent.id = :integrationAgentId ";
	private static final String QUERY_IA_BY_NAME = "select integrationAgent, getutcdate() from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent where " +
			"externalIdentifier = :externalIdentifier";
	private static final String QUERY_ALL_IAS = "select integrationAgent, getutcdate()" +
			"from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent  " +
			"order by integrationAgent.externalIdentifier";
	/**
	 * Selects only the externalIdentifier column, so getAllIds receives plain strings instead of
	 * Object[] rows.
	 */
	private static final String QUERY_ALL_IA_IDS = "select integrationAgent.externalIdentifier from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent ";
	
	/**
	 * Bulk HQL update that stamps lastAlive with database time and replaces url in one statement
	 * without loading the agent, so agents already loaded in the session keep their old values.
	 */
	private static final String KEEP_ALIVE = "update com.mitebex.apex.model.agent.integration.IntegrationAgentImpl integrationAgent " +
		"set lastAlive = getutcdate() , url = :url " +
		"where externalIdentifier = :externalIdentifier";
	
	/**
	 * Excluding the caller's own id lets an agent being edited keep its current name without
	 * counting itself.
	 */
	private static final String QUERY_CHECK_IF_IA_NAME_EXISTS = " select count(integrationAgent) as cnt "
		 + " from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl as integrationAgent "
         + " where integrationAgent.externalIdentifier = :externalIdentifier "
         + " and integrationAgent.id != :id ";
	private static final String QUERY_DELETE_ALL_BY_ID = "delete "
		 + " from com.mitebex.apex.model.agent.integration.IntegrationAgentImpl as integrationAgent "
         + " where integrationAgent.id in (:ids) ";
	
	/**
	 * Has no where clause, so the access-control record is read as the whole table, and
	 * uniqueResult fails if more than one row exists.
	 */
	private static final String QUERY_INTR_AGNT_ACSS_CTRL = "select integrationAgentAcssCtrl from com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl integrationAgentAcssCtrl ";

	LogProxy logProxy;
	

	/**
	 * Constructor 
	 */
	public IntegrationAgentDAOImpl() {
		// Built from the runtime class, so a subclass logs under its own name; it is used only
		// when saving access control fails.
		logProxy = new LogProxy(getClass());
	}
	
	/**
	 * Loads one agent by primary key and returns null when nothing matches instead of throwing.
	 */
	public IntegrationAgent get(long id) {				
		Query query = getSession().createQuery(QUERY_IA_BY_ID);
		query.setLong("integrationAgentId", id);
		@SuppressWarnings("unchecked")
		List<Object[]> results = (List<Object[]>)query.list();
		
		if (results != null && !results.isEmpty()) {
			Object[] result = results.get(0);
			IntegrationAgent integrationAgent = (IntegrationAgent)result[0];
			Timestamp currentTimestamp = (Timestamp)result[1];
			// The mapped columns do not supply the database time, so each method here that returns
			// agents repeats this step.
			integrationAgent.setCurrentTimestamp(currentTimestamp, true);
			return (IntegrationAgent)integrationAgent;
		}
		
		return null;
	}

	@Override
	public IntegrationAgent get(String externalIdentifier) {
		Query query = getSession().createQuery(QUERY_IA_BY_NAME);
		query.setString("externalIdentifier", externalIdentifier);
		@SuppressWarnings("unchecked")
		List<Object[]> results = (List<Object[]>)query.list();
		
		if (results != null && !results.isEmpty()) {
			Object[] result = results.get(0);
			IntegrationAgent integrationAgent = (IntegrationAgent)result[0];
			Timestamp currentTimestamp = (Timestamp)result[1];
			integrationAgent.setCurrentTimestamp(currentTimestamp, true);
			return (IntegrationAgent)integrationAgent;
		}
		
		return null;
	}

	/**
	 * This is not a paged result set.
	 * 
	 * @see IntegrationAgentDAO#getAll()
	 */
	@Override
	public List<IntegrationAgent> getAll() {
		// Rows arrive sorted by externalIdentifier and the list keeps that order; an empty table
		// gives an empty list, never null.
		List<IntegrationAgent> integrationAgents = new ArrayList<IntegrationAgent>();
		Query query = getSession().createQuery(QUERY_ALL_IAS);
		@SuppressWarnings("unchecked")
		List<Object[]> rows = query.list();
		for (Object[] row : rows) {
			IntegrationAgent integrationAgent = (IntegrationAgent) row[0];
			Timestamp currentTimestamp = (Timestamp) row[1];
			integrationAgent.setCurrentTimestamp(currentTimestamp, true);
			integrationAgents.add(integrationAgent);
		}
		return integrationAgents;
	}
	
	/**
	 * @see IntegrationAgentDAO#getAllIds()
	 */
	@Override
	public List<String> getAllIds() {
		// Normalises each identifier for comparison, so " AgentA " becomes "agenta"; null
		// identifiers are dropped, so this list can be shorter than the number of agents.
		List<String> integrationAgentIds = new ArrayList<String>();
		Query query = getSession().createQuery(QUERY_ALL_IA_IDS);
		@SuppressWarnings("unchecked")
		List<String> ids = query.list();
		for (String id : ids) {
			if (id != null) {
				integrationAgentIds.add(id.toLowerCase().trim());
			}
		}
		return integrationAgentIds;
	}

	/**
	 * @see IntegrationAgentDAO#updateRegistration(String, String)
	 */
	@Override
	public void updateRegistration(String externalIdentifier, String url) {		
		Query query = getSession().createQuery(KEEP_ALIVE);
		
		query.setParameter("externalIdentifier", externalIdentifier);
		query.setParameter("url", url);
		// The updated row count is ignored, so an unknown externalIdentifier updates nothing and
		// raises no error.
		query.executeUpdate();
	}
	
	/**
	 * {@inheritDoc}
	 */
    public boolean checkIfIntegrationAgentNameExists(String externalIdentifier, Long id) {
		boolean retval = true;
		
		Query query = getSession().createQuery(QUERY_CHECK_IF_IA_NAME_EXISTS);
		query.setParameter("externalIdentifier", externalIdentifier);
		query.setParameter("id", id);
		// count() comes back as a Long, and a null result is treated as no match.
		Long result = (Long)query.uniqueResult();
		
		if(result != null && result == 1) {
			retval = true;
		} else {
			retval = false;
		}
		return retval;
	}
	
	@Override
	public void deleteAll(Collection<Long> ids) {
		// Null or empty input returns without running anything, so no statement with an empty in
		// list is built.
		if ((ids != null) && (ids.size() > 0)) {
			Query query = getSession().createQuery(QUERY_DELETE_ALL_BY_ID);
			query.setParameterList("ids", ids);
			// The bulk delete runs directly in the database, so it skips cascades and leaves
			// agents already loaded in the session unchanged.
			query.executeUpdate();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl(long id) {
		// Primary-key lookup through the Hibernate template; unlike the agent reads, no database
		// timestamp is attached.
		return (IntegrationAgentAccessControl) getHibernateTemplate().get(IntegrationAgentAccessControl.class, Long.valueOf(id));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl() {
		Query query = getSession().createQuery(QUERY_INTR_AGNT_ACSS_CTRL);
		IntegrationAgentAccessControl integrationAgentAcssCtrl = (IntegrationAgentAccessControl) query.uniqueResult();
		if (integrationAgentAcssCtrl == null) {
			// When no record is stored, a new unsaved instance is returned, and it reaches the
			// database only if it is later passed to saveOrUpdateIntegrationAgentAcssCtrl.
			return new IntegrationAgentAccessControl();
		} else {
			return integrationAgentAcssCtrl;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void saveOrUpdateIntegrationAgentAcssCtrl(
    		IntegrationAgentAccessControl integrationAgentAcssCtrl) {
		if (integrationAgentAcssCtrl == null) {
			// A null record is rejected before Hibernate is called, and the exception message is
			// built from LogMessages through the log proxy.
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_INTR_AGNT_ACSS_CTRL));
		}
		getHibernateTemplate().saveOrUpdate(integrationAgentAcssCtrl);
    }

	/**
	 * Getter for the 'LogProxy'
	 * 
	 * @return The LogProxy
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}
}
