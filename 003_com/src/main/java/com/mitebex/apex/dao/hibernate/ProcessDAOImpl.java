/*
 * Hibernate data access for process records, reading and writing them through the Spring
 * HibernateTemplate inherited from HibernateDaoSupport. Each lookup runs one of the HQL constants
 * below with named parameters bound. Single-result lookups turn an empty result into null or an
 * exception, and reject more than one match with TelviRoInvalidArgumentException. The message for
 * that exception is built through the shared LogProxy.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ProcessDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.apex.model.process.TelviRoProcessImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ProcessDAOImpl extends HibernateDaoSupport implements
		ProcessDAO {
	
	/**
	 * Created with getClass(), so a subclass logs under its own runtime class rather than
	 * ProcessDAOImpl.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	private static final String SELECT_MAIN_PROCESS_FOR_EVENT = "from com.mitebex.apex.model.process.TelviRoProcessImpl as p where p.type = 'MAIN' and p.event.id = :eventId";
	private static final String SELECT_PROCESS_BY_INTERPRETER = "from com.mitebex.apex.model.process.TelviRoProcessImpl as p where p.interpreterId = :interpreterId";
	private static final String SELECT_PROCESSES_BY_EVENT = "from com.mitebex.apex.model.process.TelviRoProcessImpl as p where p.event.id = :eventId";
	/**
	 * Joins a notification to its process only through the event they both reference, keeping
	 * processes whose type is 'MAIN'.
	 */
	private static final String SELECT_MAIN_PROCESS_FOR_NOTIFICATION = "select p from com.mitebex.apex.model.notifications.NotificationBase as n,  com.mitebex.apex.model.event.EventImpl as e,  com.mitebex.apex.model.process.TelviRoProcessImpl as p  where n.event = e    and p.event = e    and p.type = 'MAIN'    and n.id = :notificationId";
	private static final String SELECT_NODE_OWNED_INTERPRETER = "select p.interpreterId from com.mitebex.apex.model.process.TelviRoProcessImpl as p where p.interpreterId in (:interpreterIds) and p.event.node.id = :nodeId";
	
	public TelviRoProcess getProcess(long processId) {
		return (TelviRoProcess)this.getHibernateTemplate().get(TelviRoProcessImpl.class, processId);
	}

	public TelviRoProcess getProcess(String interpreterId) {
		// The id is trimmed before binding, so " abc " matches a stored "abc"; a null id throws
		// NullPointerException here.
		List<TelviRoProcess> processList = this.getHibernateTemplate().findByNamedParam(SELECT_PROCESS_BY_INTERPRETER, "interpreterId", interpreterId.trim());
		if (processList == null || processList.size() == 0) {
			return null;
		}
		// Two processes sharing one interpreter id are treated as invalid data rather than
		// resolved by taking the first.
		if (processList.size() > 1) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.TOO_MANY_NOTI_INT, interpreterId));
		}
		return processList.get(0);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ProcessDAO#getNodeOwnedInterpreters(java.util.List, long)
	 */
	public List<String> getNodeOwnedInterpreters(List<String> interpreterIds, long nodeId) {
	    // Built on the session directly so that setParameterList can expand the id list into the
	    // IN clause.
	    Query query = this.getSession().createQuery(SELECT_NODE_OWNED_INTERPRETER);
	    query.setParameterList("interpreterIds", interpreterIds);
	    query.setParameter("nodeId", nodeId);
	    List<String> result = query.list();
	    // Guarantees callers a list even if the query yields null.
	    if (result == null) {
	        result = new ArrayList<String>();
	    }
	    return result;
	}
	
	public void saveOrUpdateProcess(TelviRoProcess n) {
		this.getHibernateTemplate().saveOrUpdate(n);
	}
	
	public TelviRoProcess getCurrentMainProcessForEvent(long eventId) {
		List<TelviRoProcess> processList = this.getHibernateTemplate().findByNamedParam(SELECT_MAIN_PROCESS_FOR_EVENT, "eventId", eventId);
		if (processList == null || processList.size() == 0) {
			return null;
		}
		// A second MAIN process for the event is rejected here, whereas getMainProcessesForEvent
		// runs the same query and returns every match.
		if (processList.size() > 1) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.TOO_MANY_NOTI_EVE, eventId));
		}
		return processList.get(0);
	}

	public List<TelviRoProcess> getMainProcessesForEvent(long eventId) {
		return this.getHibernateTemplate().findByNamedParam(SELECT_MAIN_PROCESS_FOR_EVENT, "eventId", eventId);
	}

	public List<TelviRoProcess> getProcessesForEvent(Event event) {
		// The event itself must be non-null because its id is read before the query runs.
		List<TelviRoProcess> processList = this.getHibernateTemplate().findByNamedParam(SELECT_PROCESSES_BY_EVENT, "eventId", event.getId());
		return processList;
	}	
	
	public TelviRoProcess getMainProcessForNotification(long notificationId) {
		List<TelviRoProcess> processList = this.getHibernateTemplate().findByNamedParam(SELECT_MAIN_PROCESS_FOR_NOTIFICATION, "notificationId", notificationId);
		// Unlike getProcess and getCurrentMainProcessForEvent, a missing process is an error here,
		// not a null result.
		if (processList == null || processList.size() == 0) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.TOO_FEW_PROC_NOTI, notificationId));
		}
		if (processList.size() > 1) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.TOO_MANY_PROC_NOTI, notificationId));
		}
		return processList.get(0);
	}
	
	public void deleteProcess(TelviRoProcess process) {
		this.getHibernateTemplate().delete(process);
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}
	
}
