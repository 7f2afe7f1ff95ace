package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Implementation for data model representation of communication predicate value supported by the Apex Alarm Point API.
 *
 */
public class PredicateValueImpl extends TelviRoObject implements PredicateValue, AuditableModelObject {

    /**
     * Orders important predicates first, each group by ascending ranking number. Example:
     * important ranks 2 and 1 sort as 1, 2, and any unimportant predicate follows both. Two values
     * in the same group with the same ranking number compare as 0. Null arguments throw ClassCastException.
     */
    public static class DefaultPredicateValueComparator implements Comparator<PredicateValue>{
        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(PredicateValue pred1, PredicateValue pred2) {
            if ( pred1 ==null || pred2 == null )
                throw new ClassCastException(new LogProxy(DefaultPredicateValueComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
            if ( pred1.getPredicate().isImportant() && pred2.getPredicate().isImportant()){
                if ( pred1.getPredicate().getRankingNumber() > pred2.getPredicate().getRankingNumber())
                    return 1;
                else if ( pred1.getPredicate().getRankingNumber() < pred2.getPredicate().getRankingNumber())
                    return -1;
                else
                    return 0;
            }
            // Important predicates go first and then sort based on ranking number
            if ( pred1.getPredicate().isImportant())
                return -1;
            if ( pred2.getPredicate().isImportant())
                return 1;
            if ( pred1.getPredicate().getRankingNumber() > pred2.getPredicate().getRankingNumber())
                return 1;
            else if ( pred1.getPredicate().getRankingNumber() < pred2.getPredicate().getRankingNumber())
                return -1;
            else
                return 0;
            
            
        }        
    }

    private long id;
	private Predicate predicate;
	private Collection<String> values;
	private PredicateOperatorType operatorType;
	private Long webUpdated;
    private Subscription subscription;
    private Collection<String> upperValues;

	public PredicateValueImpl() {
		super();
	}
	/**
	 * Constructor with only values
	 */
	public PredicateValueImpl( Collection<String> values) {
	    // Sets only the values, leaving the predicate and operator type null.
	    this.values = values;
	}

	/**
	 * Constructor
	 * 
	 * @param predicate
	 *            reference to predicate from which the value is associated
	 */
	public PredicateValueImpl(Predicate predicate) {
		super();
		setPredicate(predicate);
		setValues(new HashSet<String>());
		setOperatorType(PredicateOperatorType.CONTAINS);
		// if predicate is of type LIST, make operator type MATCHES for list type behavior
		if(predicate.getType() == CustomType.LIST){
			setOperatorType(PredicateOperatorType.MATCHES);
		}
	}

	/**
	 * Copy Constructor
	 * 
	 * @param predicateValue
	 *            ref to copy
	 */
	public PredicateValueImpl(PredicateValue predicateValue) {
		super();
		setPredicate(predicateValue.getPredicate());
		// Values are copied into a new HashSet so the copy and the source do not share one
		// collection. Id and webUpdated are not copied, so the copy's id stays 0.
		setValues(new HashSet<String>(predicateValue.getValues()));
		setOperatorType(predicateValue.getOperatorType());
		setSubscription(predicateValue.getSubscription());
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.PredicateValue#getId()
	 */
	@Override
    public long getId() {
        return this.id;
    }
	
    public void setId(long id) {
        this.id = id;
    }
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.PredicateValue#setValues(java.util.Collection)
	 */
	@Override
	public void setValues(Collection<String> values) {
		this.values = values;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.PredicateValue#getValues()
	 */
	@Override
	public Collection<String> getValues() {
        // Lazily creates an empty HashSet, so this getter never returns null.
        if (this.values == null) {
            setValues(new HashSet<String>());
        }
		return this.values;
	}

	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.PredicateValue#getValue()
	 */
	@Override
	public String getValue() {
		if (getValues().isEmpty()) {
			return "";
		} else {
			// Returns the first element in iteration order. For a HashSet that order is
			// unspecified, so with several values any one of them may come back. Empty values give
			// "".
			return (String) getValues().toArray()[0];
		}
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
	@Override
	public PredicateOperatorType getOperatorType() {
		return this.operatorType;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.PredicateValue#setOperatorType(com.mitebex.apex.model.PredicateOperatorType)
	 */
	@Override
	public void setOperatorType(PredicateOperatorType operatorType) {
		this.operatorType = operatorType;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.PredicateValue#setOperatorType(java.lang.String)
	 */
	@Override
	public void setOperatorType(String operatorType) {
		// Enum.valueOf needs the exact constant name. An unknown name throws
		// IllegalArgumentException and null throws NullPointerException.
		setOperatorType(PredicateOperatorType.valueOf(operatorType));
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.PredicateValue#getPredicate()
	 */
	@Override
	public Predicate getPredicate() {
		return this.predicate;
	}
	
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getPredicateValues()
     */
    @Override
    public Collection<String> getPredicateValues() {
        // Without a predicate a new empty list is returned each time.
        if (getPredicate() == null) return new ArrayList<String>(); // return an empty collection
        return getPredicate().getValues();
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getPredicateName()
     */
    @Override
    public String getPredicateName(){
    	if ( getPredicate()!= null )
    		return getPredicate().getName();
    	return null;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getPredicateType()
     */
    @Override
    public CustomType getPredicateType(){
        if ( getPredicate() != null )
            return getPredicate().getType();
        return null;
    }    
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#isAnyPredicateValue()
     */
    @Override
    public boolean isAnyPredicateValue(){
    	// A LIST predicate with the MATCHES operator whose values include "%" counts as matching
    	// any value.
    	if (isListPredicate() &&
    		getOperatorType().equals(PredicateOperatorType.MATCHES) &&
    	    getValues()!=null &&
    	    !getValues().isEmpty() &&
    	    getValues().contains("%")
    	   ){
    		return true;
    	}
    	return false;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#isListPredicate()
     */
    @Override
    public boolean isListPredicate(){
    	// getPredicateType returns null without a predicate, so this check and the other type
    	// checks throw NullPointerException unless a predicate is set.
    	return getPredicateType().equals(CustomType.LIST);
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#isStringPredicate()
     */
    @Override
    public boolean isStringPredicate(){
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
        return booleanValue(getValue());
    }
    
    private boolean booleanValue(String strValue) {
        // Boolean.parseBoolean is true only for "true" in any case; anything else, including "",
        // is false.
        return Boolean.parseBoolean(strValue);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#booleanValues()
     */
    @Override
    public Collection<Boolean> booleanValues() {
        // Holds one Boolean per stored value, in the values' iteration order.
        Collection<Boolean> boolValues = new ArrayList<Boolean>();
        
        for (String strValue: getValues()) {
            boolValues.add(booleanValue(strValue));
        }
        return boolValues;
    }
    
    @Override
    public boolean isFloatPredicate() {
        return getPredicateType().equals(CustomType.FLOAT);
    }

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.PredicateValue#setPredicate(com.mitebex.apex.model.Predicate)
	 */
	@Override
	public void setPredicate(Predicate predicate) {
		this.predicate = predicate;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.AuditableStaticModelObject#registerMyEquates()
	 */
	@Override
	public List<Object> registerMyEquates() {
		// Value objects are equated on predicate, values and operator type together.
		return createEquatesList(new Object[] { getPredicate(), getValues(), getOperatorType() });
	}
	
	public List<Object> registerRequired() {
		return createRequiredList(new Object[] { getValues(), getOperatorType(), getPredicate() });
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.AuditableModelObject#getWebUpdated()
	 */
	@Override
	public Long getWebUpdated() {
		return this.webUpdated;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.AuditableModelObject#setWebUpdated(java.lang.Long)
	 */
	@Override
	public void setWebUpdated(Long webUpdated) {
        this.webUpdated = webUpdated;
    }
	
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#getSubscription()
     */
    @Override
    public Subscription getSubscription() {
        return subscription;
    }
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.PredicateValue#setSubscription(com.mitebex.apex.model.Subscription)
     */
    @Override
    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    /**
     * Returns a new comparator instance on each call.
     */
    public static Comparator<PredicateValue> getDefaultComparator() {
        return new DefaultPredicateValueComparator();
    }
	
}
