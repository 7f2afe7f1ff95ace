/*
 * Declares create, attach, lookup, persist, save-or-update and delete operations for message
 * domains. It also declares predicate lookups, an in-use check for a domain predicate and a
 * per-domain message number sequence.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.MessageDomainPredicate;

import java.util.Collection;
import java.util.List;

public interface MessageDomainService
{

	public MessageDomain createMessageDomain();

	public MessageDomain attachMessageDomain(MessageDomain messageDomain);

	public List<MessageDomain> getAllMessageDomains();

	public MessageDomain getMessageDomainById(long messageDomainID);

	public List<MessageDomain> getMessageDomainsByOrganization(Organization org);

	public void persistMessageDomain(MessageDomain messageDomain);

	public Collection<Predicate> getPredicatesByOrganization(Organization organization);

	public Predicate getPredicateById(long id);

	/**
	 * Deletes a MessageDomain.
	 *
	 * @param messageDomain
	 *            delete the specified MessageDomain.
	 */
	void deleteMessageDomain(MessageDomain messageDomain);

	MessageDomain getMessageDomainByName(Organization organization, String name);

	/**
	 * Returns a long for the given domain; MessageDomainServiceImpl answers it from a separate
	 * sequence DAO.
	 */
	long nextMessageNumber(MessageDomain messageDomain);
	
	/**
	 * Takes a MessageDomainPredicate, unlike the predicate lookups above, which return the general
	 * Predicate type.
	 */
	boolean isMessageDomainPredicateInUse(MessageDomainPredicate msgPred);

	List<MessageDomain> getMessageDomainsByEventDomain(EventDomain eventDomain);

	List<MessageDomain> getMessageDomainsByPerson(Person person);
	
	/**
	 * Looks domains up by a general Predicate rather than by a MessageDomainPredicate.
	 */
	public List<MessageDomain> getMessageDomainsWithEventPredicate(Predicate pred);

	public void saveOrUpdateMessageDomain(MessageDomain messageDomain);
}
