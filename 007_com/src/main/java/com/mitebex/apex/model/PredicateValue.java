/*
 * Contract for a subscription's value of one predicate: value text or list, operator type settable
 * from the enum or from text, the predicate and its type, type tests such as isListPredicate, and
 * booleanValue and booleanValues conversions.
 */
package com.mitebex.apex.model;

import java.util.Collection;

public interface PredicateValue {
    long getId();
    void setValues(Collection<String> values);
    Collection<String> getValues();
    String getValue();
    boolean hasEmptyValues();
    PredicateOperatorType getOperatorType();
    void setOperatorType(PredicateOperatorType operatorType);
    void setOperatorType(String operatorType);
    Predicate getPredicate();
    Collection<String> getPredicateValues();
    String getPredicateName();
    CustomType getPredicateType();
    boolean isAnyPredicateValue();
    boolean isListPredicate();
    boolean isStringPredicate();
    boolean isIntegerPredicate();
    boolean isBooleanPredicate();
    boolean booleanValue();
    Collection<Boolean> booleanValues();
    boolean isFloatPredicate();
    void setPredicate(Predicate predicate);
    Subscription getSubscription();
    void setSubscription(Subscription subscription);
}
