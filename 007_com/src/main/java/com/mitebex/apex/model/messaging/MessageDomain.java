package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.location.Organization;
import java.util.Collection;
import java.util.Set;

import com.mitebex.apex.model.PredicateContainer;

public interface MessageDomain extends PredicateContainer {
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
}
