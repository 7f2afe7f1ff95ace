/*
 * Reads, writes and checks event domain constants through the Hibernate session that Spring's DAO
 * support supplies. The list and lookup queries are marked cacheable in a query cache region named
 * after EventDomainConstantImpl, so repeated reads with the same parameters can be served from
 * that region when the query cache is enabled. Saves and deletes go through the Hibernate
 * template, and a null entity is rejected first with TelviRoInvalidArgumentException. The
 * checkIfConstantExist overloads that take an EventDomain pass its id on to the long-id overloads,
 * which run count queries and turn the count into a boolean.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.EventDomainConstantDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.EventDomainConstantImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class EventDomainConstantDAOImpl extends HibernateDaoSupport implements EventDomainConstantDAO {

	/**
	 * Names the EventDomainConstant interface rather than the Impl class and has no where clause,
	 * so HQL returns every persisted constant of any mapped implementing type.
	 */
	private static final String QUERY_ALL_NOT_DELETED_CONSTANTS = "from com.mitebex.apex.model."
			+ "EventDomainConstant";

	/**
	 * Positional parameter 0 is the constant name and 1 is the domain id; only the row count is
	 * read, as an existence test.
	 */
	private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS = "select count(constant) from com.mitebex.apex.model."
			+ "EventDomainConstantImpl as constant "
			+ "where constant.name = ? and constant.eventDomain.id = ? ";

	/**
	 * Adds parameter 2, the constant id, so it counts only the row with that exact id whose name
	 * and domain also match.
	 */
	private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID = "select count(constant) from com.mitebex.apex.model."
			+ "EventDomainConstantImpl as constant "
			+ "where constant.name = ? and constant.eventDomain.id = ? and constant.id = ? ";

	private static final String QUERY_CONSTANTS_BY_DOMAIN_ID = "from com.mitebex.apex.model."
			+ "EventDomainConstantImpl as constant "
			+ "where constant.eventDomain.id = ? ";

	private LogProxy logProxy = new LogProxy(this.getClass());

	@Override
	public List<EventDomainConstant> getEventDomainConstants() {
		Query query = getSession().createQuery(QUERY_ALL_NOT_DELETED_CONSTANTS);
		query.setCacheable(true);
		query.setCacheRegion(EventDomainConstantImpl.class.getName());
		return (List<EventDomainConstant>) query.list();
	}

	@Override
	public EventDomainConstant getEventDomainConstantById(long id) {
		// load may return an uninitialised proxy without querying; a missing id surfaces as
		// ObjectNotFoundException only when the proxy is first used.
		return (EventDomainConstant) this.getSession().load(
				EventDomainConstantImpl.class, new Long(id));
	}
	
	@Override
	public EventDomainConstant getEventDomainConstantByName(String constantName) 
	{
		// Uses the factory's current session, so a session must already be bound to the running
		// context.
		Criteria crit = getSessionFactory().getCurrentSession().createCriteria(EventDomainConstantImpl.class);
		crit.add(Restrictions.eq("name",constantName));
		crit.setCacheable(true);
		crit.setCacheRegion(EventDomainConstantImpl.class.getName());

		// Returns null when no constant has the name; the name is not scoped to a domain, so two
		// domains sharing a name make uniqueResult throw NonUniqueResultException.
		return (EventDomainConstant)crit.uniqueResult();
	}
	
	@Override
	public List<EventDomainConstant> getEventDomainConstantsByEventDomain(EventDomain eventDomain) 
	{
		Query query = getSession().createQuery(QUERY_CONSTANTS_BY_DOMAIN_ID);
		// eventDomain must be non-null, or getId throws NullPointerException before any query
		// runs.
		query.setParameter(0, eventDomain.getId());
		query.setCacheable(true);
		query.setCacheRegion(EventDomainConstantImpl.class.getName());

		return query.list();
	}

	@Override
	public void saveOrUpdateEventDomainConstant(EventDomainConstant eventDomainConstant) {
		if (eventDomainConstant == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_EVENT_DOMAIN_CONSTANT));
		}
		getHibernateTemplate().saveOrUpdate(eventDomainConstant);
	}

	@Override
	public EventDomainConstant getEventDomainConstant(String constantName, EventDomain eventDomain) {
		
		Criteria crit = getSessionFactory().getCurrentSession().createCriteria(EventDomainConstantImpl.class);
		crit.add(Restrictions.eq("name",constantName));
		crit.add(Restrictions.eq("eventDomain.id", eventDomain.getId()));
		crit.setCacheable(true);
		crit.setCacheRegion(EventDomainConstantImpl.class.getName());

		return (EventDomainConstant)crit.uniqueResult();
	}
	
	@Override
	public EventDomainConstant getEventDomainConstant( String constantName,long id, EventDomain eventDomain ) 
	{
		Criteria crit = getSessionFactory().getCurrentSession().createCriteria(EventDomainConstantImpl.class);
		crit.add(Restrictions.eq("name",constantName));
		crit.add(Restrictions.eq("id", id));
		// Restricts on the association itself; Hibernate binds the domain entity's identifier, so
		// the domain must have an id.
		crit.add(Restrictions.eq("eventDomain", eventDomain));
		crit.setCacheable(true);
		crit.setCacheRegion(EventDomainConstantImpl.class.getName());

		return (EventDomainConstant)crit.uniqueResult();
	}

	@Override
	public void removeEventDomainConstant(EventDomainConstant eventDomainConstant) {
		if (eventDomainConstant == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_REMOVE_EVENT_DOMAIN_CONSTANT));
		}
		getHibernateTemplate().delete(eventDomainConstant);

	}

	@Override
	public boolean checkIfConstantExist(String constantName, EventDomain eventDomain) 
	{
		return this.checkIfConstantExist(constantName, eventDomain.getId());
	}
	
	@Override
	public boolean checkIfConstantExist(String constantName, long eventDomainId) 
	{
		// Null or empty names are rejected before the session is touched.
		if (StringUtility.isEmptyString(constantName)) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_EVENT_DOMAIN_CONSTANT_NAME));
		}
		Query query = getSession().createQuery(QUERY_CHECK_IF_CONSTANT_NAME_EXISTS);
		query.setParameter(0, constantName);
		query.setParameter(1, eventDomainId);
		Long result = (Long) query.uniqueResult();

		// Maps a null or zero count to false; a count of 1 or 2 gives true.
		if (result == null) {
			return false;
		} else if (result.longValue() >= 1) {
			return true;
		}
		return false;
	}


	@Override
	public boolean checkIfConstantExist(String constantName, long id,EventDomain eventDomain )
	{
		return this.checkIfConstantExist(constantName, id, eventDomain.getId());
	}
	
	@Override
	public boolean checkIfConstantExist(String constantName, long id, long eventDomainId )
	{
		if (StringUtility.isEmptyString(constantName)) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_EVENT_DOMAIN_CONSTANT_NAME));
		}
		Query query = getSession().createQuery(QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID);
		query.setParameter(0, constantName);
		query.setParameter(1, eventDomainId);
		// Example: id 7 named "X" in domain 3 gives true only for ("X", 7, 3); ("X", 8, 3) gives
		// false even though the name exists in that domain.
		query.setParameter(2, id);
		Long result = (Long) query.uniqueResult();

		if (result == null) {
			return false;
		} else if (result.longValue() >= 1) {
			return true;
		}
		return false;
	}

	private LogProxy getLogProxy() {
		return this.logProxy;
	}

}
