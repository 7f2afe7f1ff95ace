/*
 * Holds one filter condition: a predicate, the values chosen for it and the operator that joins
 * them, plus an id, a subscription and a web-update stamp. The constructors either copy another
 * value, start from bare values, or start with an empty value set and an operator picked from the
 * predicate's type. Typed queries such as isListPredicate and booleanValues read through
 * getPredicate and getValues. getValues creates the set on first use, so callers get an empty
 * collection instead of null. A nested comparator orders values by their predicates' importance
 * flag and then by ranking number.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import com.mitebex.foundation.log.LogProxy;

public class PredicateValueImpl extends TelviRoObject 
        implements PredicateValue, AuditableModelObject {
    private long id;
    private Predicate predicate;
    /**
     * Null until set. getValues replaces null with an empty HashSet, so read this field through
     * the getter.
     */
    private Collection<String> values;
    private PredicateOperatorType operatorType;  
    private Long webUpdated;
    private Subscription subscription;
    private Collection<String> upperValues;
    
    public PredicateValueImpl() {
        super();
    }
    
    /**
     * Keeps the caller's collection itself, not a copy. Predicate and operator stay null, so the
     * is...Predicate checks throw until setPredicate is called.
     */
    public PredicateValueImpl(Collection<String> values) {
        this.values = values;
    }
    
    /**
     * Needs a non-null predicate, since its type is read. A LIST predicate ends up with MATCHES
     * and every other type with CONTAINS.
     */
    public PredicateValueImpl(Predicate predicate) {
        setPredicate(predicate);
        setValues(new HashSet<String>());
        
        // Default the operator to contains
        setOperatorType(PredicateOperatorType.CONTAINS);
        
        if (predicate.getType() == CustomType.LIST) {
            // Default the operator to matches for list predicates
            setOperatorType(PredicateOperatorType.MATCHES);
        }
    }
    
    /**
     * Values go into a new HashSet, so later changes to either set leave the other alone. The id
     * and webUpdated are not carried over, so the copy starts with id 0 and a null webUpdated.
     */
    public PredicateValueImpl(PredicateValue predicateValue) {
        setPredicate(predicateValue.getPredicate());
        setValues(new HashSet<String>(predicateValue.getValues()));
        setOperatorType(predicateValue.getOperatorType());
        setSubscription(predicateValue.getSubscription());
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getId()
     */
    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#setValues(java.util.Collection)
     */
    public void setValues(Collection<String> values) {
        this.values = values;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getValues()
     */
    public Collection<String> getValues() {
        // Creating the set here means callers never receive null, even after setValues(null).
        if (values == null) {
            setValues(new HashSet<String>());
        }
        return values;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getValue()
     */
    public String getValue() {
        String value = "";
        
        // Returns the first element in iteration order, or an empty string when there are no
        // values. For a HashSet holding several values, which element comes first is not defined.
        if (!getValues().isEmpty()) {
            Object[] valueArray = getValues().toArray();
            value = (String) valueArray[0];
        }
        
        return value;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#hasEmptyValues()
     */
    @Override
    public boolean hasEmptyValues() {
        return getValues().isEmpty();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getOperatorType()
     */
    public PredicateOperatorType getOperatorType() {
        return operatorType;
    }


    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#setOperatorType(com.mitebex.apex.model.PredicateOperatorType)
     */
    public void setOperatorType(PredicateOperatorType operatorType) {
        this.operatorType = operatorType;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#setOperatorType(java.lang.String)
     */
    @Override
    public void setOperatorType(String operator) {
        // Enum.valueOf needs the exact constant name, e.g. "MATCHES". Any other text throws
        // IllegalArgumentException, and null throws NullPointerException.
        setOperatorType(PredicateOperatorType.valueOf(operator));
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getPredicate()
     */
    public Predicate getPredicate() {
        return predicate;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getPredicateValues()
     */
    @Override
    public Collection<String> getPredicateValues() {
        // Returns the predicate's own value list, or a new empty list when no predicate is set, so
        // callers can iterate without a null check.
        if (getPredicate() == null)
            return new ArrayList<String>();
        return getPredicate().getValues();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getPredicateName()
     */
    @Override
    public String getPredicateName() {
        if (getPredicate() != null) {
            return getPredicate().getName();
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getPredicateType()
     */
    @Override
    public CustomType getPredicateType() {
        if (getPredicate() != null) return getPredicate().getType();
        else return null;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#isAnyPredicateValue()
     */
    @Override
    public boolean isAnyPredicateValue() {
        boolean anyPredicate = false;
        
        // True only for a LIST predicate using MATCHES whose chosen values include the literal "%"
        // entry, e.g. {"%"} or {"a", "%"}. The isListPredicate call first requires a predicate,
        // and the equals call requires an operator.
        if (isListPredicate() && getOperatorType().equals(PredicateOperatorType.MATCHES)
                && getValues() != null && !getValues().isEmpty() && getValues().contains("%")) {
            anyPredicate = true;
        }
        
        return anyPredicate;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#isListPredicate()
     */
    @Override
    public boolean isListPredicate() {
        // The predicate type is null when no predicate is set, so this check and the other
        // is...Predicate checks then throw NullPointerException.
        return getPredicateType().equals(CustomType.LIST);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#isStringPredicate()
     */
    @Override
    public boolean isStringPredicate() {
        return getPredicateType().equals(CustomType.STRING);
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#isIntegerPredicate()
     */
    @Override
    public boolean isIntegerPredicate() {
        return getPredicateType().equals(CustomType.INTEGER);
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#isBooleanPredicate()
     */
    @Override
    public boolean isBooleanPredicate() {
        return getPredicateType().equals(CustomType.BOOLEAN);
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#booleanValue()
     */
    @Override
    public boolean booleanValue() {
        // Parses getValue(), so an empty set gives false. Boolean.parseBoolean returns true only
        // for "true" in any letter case.
        return booleanValue(getValue());
    }

    private boolean booleanValue(String value) {
        return Boolean.parseBoolean(value);
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#booleanValues()
     */
    @Override
    public Collection<Boolean> booleanValues() {
        // Gives one Boolean per stored string, in iteration order; e.g. {"TRUE", "yes"} yields
        // [true, false].
        Collection<Boolean> intValues = new ArrayList<Boolean>();
        for (String oString: getValues()) {
            intValues.add(booleanValue(oString));
        }
        
        return intValues;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#isFloatPredicate()
     */
    @Override
    public boolean isFloatPredicate() {
        return getPredicateType().equals(CustomType.FLOAT);
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#setPredicate(com.mitebex.apex.model.Predicate)
     */
    public void setPredicate(Predicate predicate) {
        this.predicate = predicate;
    }
    
    @Override
    public List<Object> registerMyEquates() {
        // Hands predicate, values and operator, in that order, to createEquatesList. The id,
        // subscription and webUpdated are not among them.
        return createEquatesList(
                getPredicate(), 
                getValues(), 
                getOperatorType());
    }
    
    public List<Object> registerRequired() {
        // Passes the same three fields as registerMyEquates, but in the order values, operator,
        // predicate, to createRequiredList.
        return createRequiredList(
                getValues(),
                getOperatorType(),
                getPredicate());
    }

    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }

    public void setWebUpdated(Long webUpdated) {
        this.webUpdated = webUpdated;
    }

    @Override
    public Subscription getSubscription() {
        return subscription;
    }

    @Override
    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public static Comparator<PredicateValue> getDefaultComparator() {
        return new DefaultPredicateValueComparator();
    }    


/**
 * Default Comparator for sorting.
 *
 */
public static class DefaultPredicateValueComparator implements Comparator<PredicateValue> {
    /**
     * Puts predicates marked important ahead of the rest, then orders by ascending ranking number
     * within each group. Example: important rank 5 against unimportant rank 1 gives -1, so the
     * important one sorts first; two important ranks 3 and 5 also give -1. Equal ranks return -1,
     * not 0. Both predicates must be non-null, and a null argument raises ClassCastException.
     */
    public int compare(PredicateValue pv1, PredicateValue pv2) {
        if (pv1 == null || pv2 == null) {
            throw new ClassCastException(new LogProxy(DefaultPredicateValueComparator.class)
                    .logString(LogMessages.INVALID_PER_NULL_COMPARE));
        }

        // If predicate isimportant() sort by that criteria
        if (pv1.getPredicate().isImportant() && pv2.getPredicate().isImportant()) {
            if (pv1.getPredicate().getRankingNumber() > pv2.getPredicate().getRankingNumber()) {
                return 1;
            } else {
                return -1;
            }
        } else if (pv1.getPredicate().isImportant()) {
            return -1;
        } else if (pv2.getPredicate().isImportant()) {
            return 1;
        }

        // If neither predicate isimportant() sort by rank
        if (pv1.getPredicate().getRankingNumber() > pv2.getPredicate().getRankingNumber()) {
            return 1;
        } else {
            return -1;
        }
    }
}
}
