/*
 * Acts as the service layer for message domains. Nearly every method forwards to the
 * MessageDomainDAO, while message number allocation goes to the separate MessageDomainSequenceDAO.
 * Both DAOs are supplied through setters and must be set before any method that uses them is
 * called. Only attachMessageDomain and persistMessageDomain add steps of their own, around when
 * the DAO attach runs.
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

public class MessageDomainServiceImpl extends TelviRoObject implements
		MessageDomainService {

	/**
	 * Serves lookups, attach, persist, delete and predicate queries; it stays null until
	 * setMessageDomainDAO is called.
	 */
	private MessageDomainDAO messageDomainDAO;
	/**
	 * Used only by nextMessageNumber and set by its own setter, independently of messageDomainDAO.
	 */
	private MessageDomainSequenceDAO messageDomainSequenceDAO;

	public MessageDomainDAO getMessageDomainDAO() {
		return messageDomainDAO;
	}

	public void setMessageDomainDAO(MessageDomainDAO messageDomainDAO) {
		this.messageDomainDAO = messageDomainDAO;
	}

	@Override
	public MessageDomain createMessageDomain() {
		// Builds an in-memory instance without calling either DAO; it reaches storage only when
		// passed to a persist or save method.
		return new MessageDomainImpl();
	}

	@Override
	public MessageDomain attachMessageDomain(MessageDomain messageDomain) {
		// A domain whose isNew reports true is returned unchanged, with no DAO call. Any other
		// domain goes to the DAO, and the caller gets the instance the DAO returns, which may be a
		// different object from the argument.
		if (messageDomain.isNew())
			return messageDomain;
		else
			return getMessageDomainDAO().attachMessageDomain(messageDomain);
	}

	@Override
	public void deleteMessageDomain(MessageDomain messageDomain) {
		getMessageDomainDAO().deleteMessageDomain(messageDomain);
	}

	@Override
	public List<MessageDomain> getAllMessageDomains() {
		return getMessageDomainDAO().getAllMessageDomains();
	}

	@Override
	public MessageDomain getMessageDomainById(long id) {
		return getMessageDomainDAO().getMessageDomainById(id);
	}

	@Override
	public MessageDomain getMessageDomainByName(Organization org, String name) {
		return getMessageDomainDAO().getMessageDomainByName(org, name);
	}

	@Override
	public List<MessageDomain> getMessageDomainsByOrganization(Organization org) {
		return getMessageDomainDAO().getMessageDomainsByOrganization(org);
	}

	@Override
	public List<MessageDomain> getMessageDomainsByEventDomain(EventDomain ed) {
		return getMessageDomainDAO().getMessageDomainsByEventDomain(ed);
	}

	@Override
	public List<MessageDomain> getMessageDomainsByPerson(Person p) {
		return getMessageDomainDAO().getMessageDomainsByPerson(p);
	}

	@Override
	public void persistMessageDomain(MessageDomain messageDomain) {
		// The DAO attach runs before persist on every call, and the instance it returns is
		// discarded; persist receives the same object the caller passed in.
		getMessageDomainDAO().attachMessageDomain(messageDomain);
		getMessageDomainDAO().persistMessageDomain(messageDomain);
	}

	@Override
	public void saveOrUpdateMessageDomain(MessageDomain messageDomain) {
		getMessageDomainDAO().saveOrUpdateMessageDomain(messageDomain);
	}

	@Override
	public Collection<Predicate> getPredicatesByOrganization(Organization org) {
		return getMessageDomainDAO().getPredicatesByOrganization(org);
	}

	@Override
	public Predicate getPredicateById(long predicateId) {
		return getMessageDomainDAO().getPredicateById(predicateId);
	}

	@Override
	public long nextMessageNumber(MessageDomain domain) {
		// Numbering is delegated per domain to the sequence DAO, so a NullPointerException follows
		// if setMessageDomainSequenceDAO was never called.
		return getMessageDomainSequenceDAO().nextMessageNumber(domain);
	}

	public MessageDomainSequenceDAO getMessageDomainSequenceDAO() {
		return messageDomainSequenceDAO;
	}

	public void setMessageDomainSequenceDAO(
			MessageDomainSequenceDAO messageDomainSequenceDAO) {
		this.messageDomainSequenceDAO = messageDomainSequenceDAO;
	}

	@Override
	public boolean isMessageDomainPredicateInUse(
			MessageDomainPredicate predicate) {
		// The answer comes straight from the DAO; the service keeps no cache, so each call goes to
		// the DAO again.
		return getMessageDomainDAO().isMessageDomainPredicateInUse(predicate);

	}

	@Override
	public List<MessageDomain> getMessageDomainsWithEventPredicate(
			Predicate predicate) {
		return getMessageDomainDAO()
				.getMessageDomainsWithEventPredicate(predicate);
	}

}
