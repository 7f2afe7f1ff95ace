/*
 * Describes a message domain, a named and described container of predicates tied to an EventDomain
 * and, through a setter, to an Organization. Allowed predicates come back as
 * MessageDomainPredicate objects, while setModifiedPredicates takes general Predicates and
 * getPredicateById looks one up by a string id. isNew and setIsDeleted carry the persistence state
 * of the domain.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateContainer;
import com.mitebex.apex.model.location.Organization;
import java.util.Collection;
import java.util.Set;

public interface MessageDomain extends PredicateContainer, Comparable {
    EventDomain getEventDomain();
    void setIsDeleted(boolean toDelete);
    long getId();
    String getName();
    Set<MessageDomainPredicate> getAllowedPredicates();
    String getDescription();
    void setOrganization(Organization organization);
    void setModifiedPredicates(Collection<Predicate> modifiedPredicates);
    boolean isNew();
    Predicate getPredicateById(String predicateId);
    void setName(String name);
    void setDescription(String description);
    void setEventDomain(EventDomain eventDomain);
}
