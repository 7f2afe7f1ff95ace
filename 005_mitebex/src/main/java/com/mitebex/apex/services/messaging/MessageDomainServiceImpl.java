/*
 * Implements the message-domain operations by delegating to two injected DAOs, one for domains and
 * predicates and one for the per-domain message number sequence. Most methods are a single
 * pass-through. The exceptions are createMessageDomain, which builds an object directly,
 * attachMessageDomain, which skips the DAO for new domains, and persistMessageDomain, which
 * attaches before persisting. Both setters must run before use, because the getters return the
 * fields unchecked.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.MessageDomainDAO;
import com.mitebex.apex.dao.MessageDomainSequenceDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.MessageDomainImpl;
import com.mitebex.apex.model.messaging.MessageDomainPredicate;

import java.util.Collection;
import java.util.List;

public class MessageDomainServiceImpl
extends TelviRoObject
implements MessageDomainService
{

	/**
	 * Stays null until setMessageDomainDAO is called; any delegating method then fails with a
	 * NullPointerException.
	 */
	private MessageDomainDAO		messageDomainDAO;
	/**
	 * Used only by nextMessageNumber.
	 */
	private MessageDomainSequenceDAO	messageDomainSequenceDAO;

	public MessageDomainDAO getMessageDomainDAO()
	{
		return messageDomainDAO;
	}

	public void setMessageDomainDAO(MessageDomainDAO messageDomainDAO)
	{
		this.messageDomainDAO = messageDomainDAO;
	}

	/**
	 * Builds an in-memory MessageDomainImpl without calling either DAO.
	 */
	public MessageDomain createMessageDomain()
	{
		return new MessageDomainImpl();
	}

	/**
	 * A domain reporting isNew() is returned unchanged without touching the DAO. Any other domain
	 * goes to the DAO, and the DAO's result is returned, which callers should use in place of the
	 * argument.
	 */
	public MessageDomain attachMessageDomain(MessageDomain messageDomain)
	{
		if (messageDomain.isNew())
		{
			return messageDomain;
		}

		return getMessageDomainDAO().attachMessageDomain(messageDomain);
	}

	public void deleteMessageDomain(MessageDomain messageDomain)
	{
		getMessageDomainDAO().deleteMessageDomain(messageDomain);
	}

	public List<MessageDomain> getAllMessageDomains()
	{
		return getMessageDomainDAO().getAllMessageDomains();
	}

	public MessageDomain getMessageDomainById(long messageDomainId)
	{
		return getMessageDomainDAO().getMessageDomainById(messageDomainId);
	}

	public MessageDomain getMessageDomainByName(Organization org, String name)
	{
		return getMessageDomainDAO().getMessageDomainByName(org, name);
	}

	public List<MessageDomain> getMessageDomainsByOrganization(Organization org)
	{
		return getMessageDomainDAO().getMessageDomainsByOrganization(org);
	}

	public List<MessageDomain> getMessageDomainsByEventDomain(EventDomain eventDomain)
	{
		return getMessageDomainDAO().getMessageDomainsByEventDomain(eventDomain);
	}

	public List<MessageDomain> getMessageDomainsByPerson(Person person)
	{
		return getMessageDomainDAO().getMessageDomainsByPerson(person);
	}

	/**
	 * Unlike attachMessageDomain, this calls the DAO's attach even for new domains. It ignores the
	 * value attach returns, so the persist step acts on the object passed in.
	 */
	public void persistMessageDomain(MessageDomain messageDomain)
	{
		getMessageDomainDAO().attachMessageDomain(messageDomain);
		getMessageDomainDAO().persistMessageDomain(messageDomain);
	}

	/**
	 * Goes straight to the DAO, without the attach step used by persistMessageDomain.
	 */
	public void saveOrUpdateMessageDomain(MessageDomain messageDomain)
	{
		getMessageDomainDAO().saveOrUpdateMessageDomain(messageDomain);
	}

	public Collection<Predicate> getPredicatesByOrganization(Organization org)
	{
		return getMessageDomainDAO().getPredicatesByOrganization(org);
	}

	public Predicate getPredicateById(long id)
	{
		return getMessageDomainDAO().getPredicateById(id);
	}

	/**
	 * Numbers come from the sequence DAO, not the domain DAO, so setMessageDomainSequenceDAO must
	 * have been called first.
	 */
	public long nextMessageNumber(MessageDomain messageDomain)
	{
		return getMessageDomainSequenceDAO().nextMessageNumber(messageDomain);
	}

	public MessageDomainSequenceDAO getMessageDomainSequenceDAO()
	{
		return messageDomainSequenceDAO;
	}

	public void setMessageDomainSequenceDAO(MessageDomainSequenceDAO messageDomainSequenceDAO)
	{
		this.messageDomainSequenceDAO = messageDomainSequenceDAO;
	}

	public boolean isMessageDomainPredicateInUse(MessageDomainPredicate msgPred)
	{
		return getMessageDomainDAO().isMessageDomainPredicateInUse(msgPred);
	}

	public List<MessageDomain> getMessageDomainsWithEventPredicate(Predicate pred)
	{
		return getMessageDomainDAO().getMessageDomainsWithEventPredicate(pred);
	}

}
