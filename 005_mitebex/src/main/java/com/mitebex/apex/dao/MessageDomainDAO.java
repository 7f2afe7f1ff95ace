/*
 * Declares persistence and lookup for message domains: fetch all of them, or filter by
 * organization, event domain or person, or find one by id or by name within an organization. It
 * offers three write paths (attach, persist and saveOrUpdate) plus delete. It also exposes
 * predicate queries: an organization's predicates, a message domain predicate by id, whether such
 * a predicate is in use, and the domains that use a given event predicate.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.MessageDomainPredicate;
import java.util.Collection;
import java.util.List;

public interface MessageDomainDAO {

    MessageDomain attachMessageDomain(MessageDomain a_MessageDomain);

    void deleteMessageDomain(MessageDomain messageDomain);

    List<MessageDomain> getAllMessageDomains();

    List<MessageDomain> getMessageDomainsByOrganization(Organization org);

    List<MessageDomain> getMessageDomainsByEventDomain(EventDomain eventDomain);

    List<MessageDomain> getMessageDomainsByPerson(Person per);

    MessageDomain getMessageDomainById(long idNum);

    MessageDomain getMessageDomainByName(Organization org, String name);

    boolean isMessageDomainPredicateInUse(MessageDomainPredicate msgDmnPref);

    Collection<Predicate> getPredicatesByOrganization(Organization org);

    MessageDomainPredicate getPredicateById(long predId);

    void persistMessageDomain(MessageDomain messageDomain);

    List<MessageDomain> getMessageDomainsWithEventPredicate(Predicate predicate);

    void saveOrUpdateMessageDomain(MessageDomain msgDmn);
}
