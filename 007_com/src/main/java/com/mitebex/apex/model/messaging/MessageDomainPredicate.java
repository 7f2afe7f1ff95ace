/*
 * Describes a predicate of a message domain that wraps another Predicate, reached through
 * getPredicate and setPredicate, and links back to its MessageDomain through a setter and getter
 * pair. A predicate holds either free text or a list, which isTextPredicate and isListPredicate
 * tell apart. It carries both plain string values and PredicateListValue objects, each with add,
 * remove and whole-set setters. A ranking number, the isRanked check and the important flag let a
 * domain order and mark its predicates.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateListValue;
import java.util.Collection;
import java.util.Set;

public interface MessageDomainPredicate extends Predicate {
    void setMessageDomain(MessageDomain messageDomain);
    Predicate getPredicate();
    boolean isTextPredicate();
    boolean isListPredicate();
    String getName();
    void addValue(String value);
    long getId();
    int getRankingNumber();
    CustomType getType();
    String getTypeDescription();
    Collection<String> getValues();
    boolean isImportant();
    boolean isNew();
    boolean isRanked();
    void removeValue(String value);
    void setImportant(boolean important);
    void setName(String name);
    void setRankingNumber(int rankingNumber);
    void setType(CustomType type);
    void setValues(Collection<String> values);
    void addListValue(PredicateListValue listValue);
    Set<PredicateListValue> getListValues();
    MessageDomain getMessageDomain();
    void removeListValue(PredicateListValue listValue);
    void setListValues(Set<PredicateListValue> listValues);
    void setModifiedListValues(Set<PredicateListValue> listValues);
    void setPredicate(Predicate predicate);
}
