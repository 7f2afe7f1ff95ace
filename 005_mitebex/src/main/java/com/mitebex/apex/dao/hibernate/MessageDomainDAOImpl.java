/*
 * Stores and queries message domains and their predicates through Hibernate, throwing TelviRo
 * exceptions built from LogMessages text on null or ambiguous input. Lookups use HQL assembled
 * from shared fragments. The by-person lookup uses organisation scope for COMPANY users and
 * administrative-group scope for everyone else. Deletion is soft: the domain is unlinked from its
 * event domain and flagged deleted. persistMessageDomain then flushes pending changes and clears
 * the session, which detaches every object loaded before that call.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.MessageDomainDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.MessageDomainImpl;
import com.mitebex.apex.model.messaging.MessageDomainPredicate;
import com.mitebex.apex.model.messaging.MessageDomainPredicateImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class MessageDomainDAOImpl extends HibernateDaoSupport implements MessageDomainDAO {
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	private static final String QUERY_FROM = "from com.mitebex.apex.model.messaging.MessageDomainImpl msg_dmn";
	private static final String QUERY_WHERE_ORG = " where msg_dmn.organization = ?";
	private static final String QUERY_ORDER_BY = " order by lower(msg_dmn.name)";
	
	/**
	 * Name match is case-insensitive because both sides are upper-cased, so "Alerts" and "ALERTS"
	 * are equal.
	 */
	private static final String QUERY_MSG_DMNS_BY_MSG_DMN_ORG = QUERY_FROM + QUERY_WHERE_ORG +"   and UPPER(msg_dmn.name) = UPPER(?)";
	private static final String QUERY_ALL_MSG_DMN = QUERY_FROM;
	private static final String QUERY_ORG_MSG_DMN = QUERY_FROM + QUERY_WHERE_ORG + QUERY_ORDER_BY;
	private static final String QUERY_EV_DMN_MSG_DMN = QUERY_FROM + " where msg_dmn.eventDomain = ?";
	
	/**
	 * distinct returns each domain once even when several of the person's groups appear in its
	 * roles.
	 */
	private static final String QUERY_MSG_DMN_ROLE = "select distinct msg_dmn from com.mitebex.apex.model.messaging.MessageDomainImpl msg_dmn, com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ag in elements(msg_dmn.roles) and ag in (:roles)";

	private static final String QUERY_PRED_FROM = "from com.mitebex.apex.model.messaging.MessageDomainPredicateImpl msg_pred ";
	private static final String QUERY_PRED_WHERE_ORG = " where msg_pred.messageDomain.organization = ?";
	private static final String QUERY_PRED_BY_ORG = QUERY_PRED_FROM + QUERY_PRED_WHERE_ORG;

	/**
	 * Counts scenario predicates that reference the given message-domain predicate.
	 */
	private static final String QUERY_ALL_SCENS_WITH_PRED = "select count(senPred) from com.mitebex.apex.model.messaging.ScenarioPredicateImpl senPred where :msgPred = senPred.messageDomainPredicate";
	/**
	 * Finds domains that own at least one message-domain predicate wrapping the given predicate.
	 */
	private static final String QUERY_MSG_DMN_WITH_EV_DMN_PRED = QUERY_FROM + " where msg_dmn.id in (select msgPred.messageDomain.id  from com.mitebex.apex.model.messaging.MessageDomainPredicateImpl msgPred  where msgPred.predicate = :predicate)";
	
	@Override
	public MessageDomain attachMessageDomain(MessageDomain messageDomain) {
		if (messageDomain == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_MSG_DOMAIN));
		}
		// If saveOrUpdate fails, for example because the session already holds another object with
		// the same id, merge copies the state onto the session's instance and returns that
		// instance. Callers must use the return value, not their argument.
		try {
			getHibernateTemplate().saveOrUpdate(messageDomain);
		} catch(DataAccessException dataAccessEx) {
			return (MessageDomain) getHibernateTemplate().merge(messageDomain);
		} catch(org.hibernate.NonUniqueObjectException e) {
			return (MessageDomain) getHibernateTemplate().merge(messageDomain);
		}
		return messageDomain;
	}
	
	@Override
	public void deleteMessageDomain(MessageDomain messageDomain) {
		if (messageDomain == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_GROUP_REMOVE));
		}

		// Requires an event domain to be set. Unlinking happens before the flag is set so the
		// flush in persistMessageDomain writes both changes.
		messageDomain.getEventDomain().removeMessageDomain(messageDomain);
		// Mark as deleted instead of removing the row.
		messageDomain.setIsDeleted(true);
		persistMessageDomain(messageDomain);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<MessageDomain> getAllMessageDomains() {
		return getHibernateTemplate().find(QUERY_ALL_MSG_DMN);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<MessageDomain> getMessageDomainsByOrganization(Organization organization) {
		return getHibernateTemplate().find(QUERY_ORG_MSG_DMN, organization);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<MessageDomain> getMessageDomainsByEventDomain(EventDomain eventDomain) {
		return getHibernateTemplate().find(QUERY_EV_DMN_MSG_DMN, eventDomain);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<MessageDomain> getMessageDomainsByPerson(Person person) {
		// COMPANY users see every domain of their organisation, ordered by lower-cased name; other
		// users see only domains whose roles include one of their administrative groups.
		if (person.hasRole("COMPANY")) {
			Organization organization = person.getOrganization();
			return getMessageDomainsByOrganization(organization);
		} else {
			Query query = getSession().createQuery(QUERY_MSG_DMN_ROLE);
			query.setParameterList("roles", person.getAdminAdministrativeGroups());
			return (List<MessageDomain>) query.list();
		}
	}
	
	@Override
	public MessageDomain getMessageDomainById(long messageDomainId) {
		return (MessageDomain) getHibernateTemplate().get(MessageDomainImpl.class, messageDomainId);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public MessageDomain getMessageDomainByName(Organization organization, String name) {
		if (organization == null || name == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ORG_DOM));
		}

		Query query = getSession().createQuery(QUERY_MSG_DMNS_BY_MSG_DMN_ORG);
		// Positional parameters: index 0 is the organisation and index 1 is the name.
		query.setEntity(0, organization);
		query.setParameter(1, name);
		List<MessageDomain> results = query.list();
		// Zero matches returns null and one match returns it. Two or more, such as "Ops" and "OPS"
		// in one organisation, throw TelviRoInvalidDataException.
		if (results.size() == 0) {
			return null;	// No message domain found for search criteria.
		} else if (results.size() == 1) {
			return results.get(0);
		} else {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
		}
	}
	
	@Override
	public boolean isMessageDomainPredicateInUse(MessageDomainPredicate msgPred) {
		// A null predicate is reported as not in use rather than rejected.
		if (msgPred == null) return false;
			Query query = getSession().createQuery(QUERY_ALL_SCENS_WITH_PRED);
		query.setEntity("msgPred", msgPred);
		
		Long result = (Long) query.uniqueResult();
		// Any positive count means at least one scenario still refers to the predicate.
		if(result == null || result.longValue() == 0) {
			// not in use
			return false;
		} else {
			// in use
			return true;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Collection<Predicate> getPredicatesByOrganization(Organization organization) {
		if (organization == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ORG));
		}
		// The rows are MessageDomainPredicateImpl entities whose message domain belongs to the
		// organisation.
		return getHibernateTemplate().find(QUERY_PRED_BY_ORG, organization);
	}

	@Override
	public MessageDomainPredicate getPredicateById(long id) {
		return (MessageDomainPredicate) getHibernateTemplate().get(MessageDomainPredicateImpl.class, id);
	}

	@Override
	public void persistMessageDomain(MessageDomain messageDomain) {
		if (messageDomain == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_MSG_DOMAIN));
		}
		
		// Saves nothing for the argument itself, which is only checked for null. flush sends all
		// pending changes in the current session, then clear detaches every loaded object, so
		// later reads fetch fresh state.
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}

	@Override
	public List<MessageDomain> getMessageDomainsWithEventPredicate(Predicate pred) {
		Query q = getSession().createQuery(QUERY_MSG_DMN_WITH_EV_DMN_PRED);
		q.setParameter("predicate", pred);
		return q.list();
	}

	@Override
	public void saveOrUpdateMessageDomain(MessageDomain messageDomain) {
		// Plain saveOrUpdate, with no null check and no merge fallback, unlike
		// attachMessageDomain.
		getHibernateTemplate().saveOrUpdate(messageDomain);
		
	}
	

}
