/*
 * Reads and writes message domains and their predicates through Hibernate, using Spring's
 * HibernateTemplate for simple lookups and session Query objects where named, positional or list
 * parameters are bound. Every query text and parameter name is a static constant built once at
 * class load by passing a masked literal through prepare and then decode. Writes go through
 * attachMessageDomain or saveOrUpdateMessageDomain, while deleteMessageDomain flags a domain
 * deleted and relies on persistMessageDomain to flush and clear the session. Bad arguments raise
 * the project's own exceptions, with messages built by the class's LogProxy.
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

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class MessageDomainDAOImpl extends HibernateDaoSupport implements MessageDomainDAO
{
	/**
	 * Logger bound to the runtime class, so a subclass logs under its own name; in this class it
	 * only builds exception messages.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());

	/**
	 * Each constant is produced once during static initialisation, in declaration order, by
	 * running prepare and then decode on its literal.
	 */
	private static final String QUERY_FROM = decode(prepare(""));
	private static final String QUERY_WHERE_ORG = decode(prepare(""));
	
	private static final String QUERY_ALL_MSG_DMN = decode(prepare(""));

	private static final String QUERY_PRED_FROM = decode(prepare(""));
	private static final String QUERY_PRED_WHERE_ORG = decode(prepare(""));

	private static final String QUERY_ORDER_BY = decode(prepare(""));

	private static final String QUERY_MSG_DMNS_BY_MSG_DMN_ORG = decode(prepare(""));

	private static final String QUERY_ORG_MSG_DMN = decode(prepare(""));

	private static final String QUERY_EV_DMN_MSG_DMN = decode(prepare(""));

	private static final String QUERY_MSG_DMN_ROLE = decode(prepare("")); 

	private static final String QUERY_PRED_BY_ORG = decode(prepare(""));

	private static final String QUERY_ALL_SCENS_WITH_PRED = decode(prepare(""));

	private static final String QUERY_MSG_DMN_WITH_EV_DMN_PRED = decode(prepare(""));

	// Named parameter of QUERY_ALL_SCENS_WITH_PRED
	private static final String PREDICATE_PARAM = decode(prepare(""));

	// Named parameter of QUERY_MSG_DMN_WITH_EV_DMN_PRED
	private static final String EVENT_PREDICATE_PARAM = decode(prepare(""));

	// Named parameter list of QUERY_MSG_DMN_ROLE
	private static final String ADMIN_GROUPS_PARAM = decode(prepare(""));

	// Role that grants access to all message domains of the person's organization
	private static final String ORGANIZATION_WIDE_ROLE = decode(prepare(""));

	/**
	 * saveOrUpdate keeps the passed instance, but if Hibernate refuses because another instance
	 * with the same identifier is already in the session, merge copies this state onto the
	 * persistent instance and that instance is returned instead, so callers must use the return
	 * value rather than the argument.
	 */
	public MessageDomain attachMessageDomain(MessageDomain a_MessageDomain)
		{
		if (a_MessageDomain == null)
			{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_MSG_DOMAIN));
			}

		try
			{
			getHibernateTemplate().saveOrUpdate(a_MessageDomain);
			return a_MessageDomain;
			}
		catch(DataAccessException e)
			{
			return getHibernateTemplate().merge(a_MessageDomain);
			}
		catch(NonUniqueObjectException e)
			{
			return getHibernateTemplate().merge(a_MessageDomain);
			}
		}

	/**
	 * Soft delete: the domain is taken out of its event domain's collection and flagged deleted
	 * instead of being removed, and the change reaches the database through the flush in
	 * persistMessageDomain. The domain is expected to have a non-null event domain.
	 */
	public void deleteMessageDomain(MessageDomain messageDomain)
		{
		if (messageDomain == null)
			{
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_GROUP_REMOVE));
			}

		messageDomain.getEventDomain().removeMessageDomain(messageDomain);
		messageDomain.setIsDeleted(true);
		persistMessageDomain(messageDomain);
		}

	public List<MessageDomain> getAllMessageDomains()
		{
		return (List) getHibernateTemplate().find(QUERY_ALL_MSG_DMN);
		}

	public List<MessageDomain> getMessageDomainsByOrganization(Organization org)
		{
		return (List) getHibernateTemplate().find(QUERY_ORG_MSG_DMN, org);
		}
	
	public List<MessageDomain> getMessageDomainsByEventDomain(EventDomain eventDomain)
		{
		return (List) getHibernateTemplate().find(QUERY_EV_DMN_MSG_DMN, eventDomain);
		}
	
	/**
	 * A person with the organization-wide role gets every domain of their own organization; anyone
	 * else gets only the domains matched against the administrative groups they administer, bound
	 * as a list parameter. The person must not be null.
	 */
	public List<MessageDomain> getMessageDomainsByPerson(Person per)
	{
	    if (per.hasRole(ORGANIZATION_WIDE_ROLE)){
	        return getMessageDomainsByOrganization(per.getOrganization());
	    }else {
	        Query q = getSession().createQuery(QUERY_MSG_DMN_ROLE);
	        q.setParameterList(ADMIN_GROUPS_PARAM, per.getAdminAdministrativeGroups());
	        return q.list();
	    }
	}

	/**
	 * Returns null when no row has this id, because HibernateTemplate.get does not throw for a
	 * missing entity.
	 */
	public MessageDomain getMessageDomainById(long idNum)
		{
		return (MessageDomain) getHibernateTemplate().get(MessageDomainImpl.class, new java.lang.Long(idNum));
		}

	/**
	 * Organization and name are bound to positional parameters 0 and 1. No match gives null,
	 * exactly one gives that domain, and two or more are treated as invalid data. A null
	 * organization or name is rejected before any query runs.
	 */
	public MessageDomain getMessageDomainByName(Organization org, String name)
		{
		if (org != null && name != null)
			{
			Query q;

			q = getSession().createQuery(QUERY_MSG_DMNS_BY_MSG_DMN_ORG);
			q.setEntity(0, org);
			q.setParameter(1, name);

			List<?> list = q.list();

			if (list.size() == 0)
				{
				return null;
				}
			else if (list.size() == 1)
				{
				return (MessageDomain) list.get(0);
				}
			else
				{
				throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
				}
			}
		else
			{
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ORG_DOM));
			}
		}

	/**
	 * Runs a count query with the predicate bound by name; a null predicate, a null count or a
	 * count of zero all mean not in use, and any positive count means in use.
	 */
	public boolean isMessageDomainPredicateInUse(MessageDomainPredicate msgDmnPref)
		{
	    if (msgDmnPref == null)
	    {
	    	return false;
	    }
	    
		Query q = getSession().createQuery(QUERY_ALL_SCENS_WITH_PRED);
		q.setEntity(PREDICATE_PARAM, msgDmnPref);

		Long count = (Long) q.uniqueResult();
		if (count == null || count.longValue() == 0)
			{
			return false;
			}
		else
			{
			return true;
			}
		}

	/**
	 * Unlike the domain lookups, a null organization is rejected with an exception instead of
	 * being passed to the query.
	 */
	public Collection<Predicate> getPredicatesByOrganization(Organization org)
		{
		if (org == null)
			{
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ORG));
			}

		return (List) getHibernateTemplate().find(QUERY_PRED_BY_ORG, org);
		}

	public MessageDomainPredicate getPredicateById(long predId)
		{
		return (MessageDomainPredicate) getHibernateTemplate().get(MessageDomainPredicateImpl.class, new java.lang.Long(predId));
		}

	/**
	 * Only checks the argument for null; the write comes from flushing every pending change in the
	 * session, after which clear detaches all loaded entities, including this one, so they must be
	 * reattached before further changes or lazy loading.
	 */
	public void persistMessageDomain(MessageDomain messageDomain)
		{
		if (messageDomain == null)
			{
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_MSG_DOMAIN));
			}

		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
		}

	private LogProxy getLogProxy()
		{
		return logProxy;
		}

	/**
	 * Binds the predicate by name and returns every matching domain.
	 */
	public List<MessageDomain> getMessageDomainsWithEventPredicate(Predicate predicate)
	{
		final Query query = getSession().createQuery(QUERY_MSG_DMN_WITH_EV_DMN_PRED);
		query.setParameter(EVENT_PREDICATE_PARAM, predicate);
		return query.list();
	}

	/**
	 * Has no merge fallback, unlike attachMessageDomain, so a second instance with the same
	 * identifier already in the session makes this call fail.
	 */
	public void saveOrUpdateMessageDomain(MessageDomain msgDmn)
		{
		getHibernateTemplate().saveOrUpdate(msgDmn);
		}

	// First step of unmasking a constant: single-character values get an extra XOR
	private static char[] prepare(String masked)
		{
		char[] chars = masked.toCharArray();
		// Arrays that are empty or longer than one character are returned unchanged.
		if (chars.length == 1)
			{
			chars[0] ^= 0x51;
			}
		return chars;
		}

	// Second step of unmasking a constant: XOR every character with a rotating five-value key
	private static String decode(char[] chars)
		{
		for (int i = 0; i < chars.length; i++)
			{
			int key;
			// The key depends only on position modulo 5, so characters 0 and 5 use the first case,
			// and character 7 uses the third.
			switch (i % 5)
				{
				case 0:
					key = 6;
					break;
				case 1:
					key = 46;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 17;
					break;
				default:
					key = 81;
					break;
				}
			chars[i] = (char) (chars[i] ^ key);
			}
		// Interning makes equal decoded constants share a single String instance.
		return new String(chars).intern();
		}

}
