package com.mitebex.apex.web.cocoon.jsp;

import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.PredicateValueImpl;
import com.mitebex.apex.model.Subscription;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class PredicateBeanImpl implements PredicateBean 
{
	private String predicateName;
	private List<String> predicateValues;
    private String predicateType;
	private List<String> selectedValues;
	private String selectedOperatorType;

	
	/**
	 * Compares two Predicates based on Predicate Name.
	 * 
     */
	public static class DefaultPredicateComparator implements Comparator<PredicateBean> 
    {
		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(PredicateBean predicate1, PredicateBean predicate2) 
        {
			// Null beans are rejected with a ClassCastException carrying the INVALID_COMPARE log
			// text. Names are compared case-insensitively.
			if (predicate1 == null || predicate2 == null) {
				LogProxy logger = new LogProxy(DefaultPredicateComparator.class);
				throw new ClassCastException(logger.logString(LogMessages.INVALID_COMPARE));
			}
			
			return predicate1.getPredicateName().compareToIgnoreCase(predicate2.getPredicateName());
		}
	}
    
    /**
	 * Default Constructor
	 */
    public PredicateBeanImpl()
    {
        // These are the defaults; the model-based constructors override them when given a non-null
        // model.
        setPredicateType(CustomType.STRING.getName());
        setSelectedOperatorType(PredicateOperatorType.CONTAINS.getName());
    }
    
    /**
	 * Constructor that loads the values from the Predicate instance.
	 */
    public PredicateBeanImpl(Predicate customTypeValue)
    {
        this();
        if (customTypeValue != null) {
            setPredicateName(customTypeValue.getName());
            // The values are copied, so later sorting or clearing in this bean leaves the
            // Predicate's collection untouched.
            setPredicateValues(new ArrayList<String>(customTypeValue.getValues()));
            setPredicateType(customTypeValue.getType().getName());
            // CONTAINS is the operator for every type except LIST, which takes MATCHES below.
            setSelectedOperatorType(PredicateOperatorType.CONTAINS.getName());
            if (customTypeValue.getType() == CustomType.LIST) {
                setSelectedOperatorType(PredicateOperatorType.MATCHES.getName());
            }
        }
    }
    
    /**
	 * Constructor that loads the values from the PredicateValue instance.
	 */
    public PredicateBeanImpl(PredicateValue predicateValueModel)
    {
        this();
        if (predicateValueModel != null) {
            setPredicateName(predicateValueModel.getPredicateName());
            setPredicateValues(new ArrayList<String>(predicateValueModel.getPredicateValues()));
            setPredicateType(predicateValueModel.getPredicateType().name());
            // If the stored values contain "%", setSelectedValues collapses them and sets MATCHES.
            // The next line then replaces that operator with the stored one, and
            // getSelectedOperatorType forces MATCHES again while "%" is selected.
            setSelectedValues(new ArrayList<String>(predicateValueModel.getValues()));
            setSelectedOperatorType(predicateValueModel.getOperatorType().getName());
        }
    }
    
	/**
	 * gets Predicate name for this PredicateBeanImpl
	 * @return name
	 */
	public String getPredicateName() 
	{
		return predicateName;
	}
	
	/**
     * This method converts the PredicateName to an XML friendly ID for HTML
     * control
     * 
     * @return the converted ID (like PREDICATE_OPERATOR_[predicate_name])
     */
	public String getOperatorWidgetId()
	{
		// The id uses the XML-escaped name, e.g. "A&B" gives "PREDICATE_OPERATOR_A&amp;B".
		return "PREDICATE_OPERATOR_" + getPredicateNameEscapedForXml();
	}

	/**
     * This method converts the PredicateName to an XML friendly ID for HTML
     * control
     * 
     * @return the converted ID (like PREDICATE_VALUE_[predicate_name])
     */
	public String getPredicateValueWidgetId()
	{
		return "PREDICATE_VALUE_" + getPredicateNameEscapedForXml();
	}

    /**
     * This method converts the PredicateName to an XML friendly ID for HTML
     * control
     * 
     * @return the converted ID (like predicateValues[predicate_name])
     */
	public String getLabelWidgetId()
	{
        return "predicateValues" + getPredicateNameEscapedForXml();
	}
	
	/**
	* gets the selected operator (Matches or Contains) for this
    * Predicate.
	* @return predicate operator
	*/
	public String getSelectedOperatorType()
	{
        // This getter has side effects: while "%" is selected it shrinks the selected values to
        // just "%" and forces MATCHES.
        if (hasAnySelectedValue()) {
            this.setAnyValue();
        }
		return this.selectedOperatorType;
	}

    private void setAnyValue() {
        // The list is cleared in place. Since setSelectedValues keeps the caller's list, the
        // caller sees this change too.
        this.getSelectedValues().clear();
        this.getSelectedValues().add("%");
        this.setSelectedOperatorType(PredicateOperatorType.MATCHES.getName());
    }

    /**
	 * Gets the selected PredicateValue for this Predicate. May be returned
     * as an empty string for Predicates with no values.
	 * @return A predicate value from a choice list (not case-sensitive)
	 */
	public String getSelectedValue()
	{
        // Returns the empty string when nothing is selected.
        if( getSelectedValues().isEmpty() )
        {
            return "";
        }
		return this.getSelectedValues().get(0);
	}
	
    
	/**
	 * Gets the list of selected values for this Predicate
	 * @return A list of selected Predicate Values
	 */
	public List<String> getSelectedValues()
	{
        // After this lazy initialisation the field is non-null until resetInputs sets it back to
        // null.
        if( null == this.selectedValues )
        {
            this.setSelectedValues(new ArrayList<String>());
        }
		return this.selectedValues;
	}

    
	
	/**
	 * Gets the list of possible Values for this Predicate
	 * @return A list of possible predicate values, sorted case-insensitively
	 */
	public List<String> getPredicateValues()
	{
        if( null == this.predicateValues )
        {
            this.setPredicateValues(new ArrayList<String>());
        }
        // The list is re-sorted in place on every call, so a list given to setPredicateValues is
        // reordered as well.
        Collections.sort(this.predicateValues, String.CASE_INSENSITIVE_ORDER);
		return this.predicateValues;
	}

	public Iterator<String> getPredicateValueIterator()
	{
		return getPredicateValues().iterator();
	}
	
	/**
	 * Returns whether or not the Predicate has at least one non-empty
	 * predicate value assigned to it.
	 * @return True if the Predicate has at least one nontrivial value assigned to it, false otherwise.
	 */
    public boolean hasAtLeastOnePredicateValue()
    {
        boolean atLeastOne = false;
        Iterator<String> iterator = getSelectedValues().iterator();
        
        while (iterator.hasNext()) {
            // Values that StringUtility counts as empty do not count as a supplied value.
            if (!StringUtility.isEmptyString(iterator.next())) {
                atLeastOne = true;
                break;
            }
        }
        return atLeastOne;
    }
	
	/**
	 * Returns a single PredicateValue that can be used to match a PredicateValue
	 * stored in the database.  May also be represented as an empty string if the
	 * Predicate has no values.
	 * @return potential PredicateValue to be matched against.
	 */
	public String getPredicateValue()
	{
        if( getPredicateValues().isEmpty() )
        {
            return "";
        }
		// This is the first value in case-insensitive order, because getPredicateValues has just
		// sorted the list.
		return getPredicateValues().get(0);
	}	
	
	/**
	 * sets the Predicate name for this PredicateBeanImpl
	 * @param s name for this PredicateBeanImpl
	 */
	public void setPredicateName(String s)
	{
		this.predicateName = s;
	}
    
    /**
	 * gets Predicate type for this PredicateBeanImpl (String, Integer, etc)
	 * @return predicate type
	 */
	public String getPredicateType() 
	{
		return predicateType;
	}
    
    /**
	 * Indicates whether the Predicate type is text or not.
	 * @return true if the Predicate value represents a string type of data.
	 */
    public boolean isTextPredicate()
    {
        // The stored type is compared against the enum constant's name().
        return getPredicateType().equals(CustomType.STRING.name());
    }
    

    /**
	 * Indicates whether the Predicate type is boolean or not.
	 * @return true if the Predicate value represents a boolean type of data.
	 */
    public boolean isBooleanPredicate()
    {
        return getPredicateType().equals(CustomType.BOOLEAN.name());
    }
    
    /**
	 * Returns a booleanValue for the first PredicateValue of this Predicate.
     * If empty string is passed in, false is assumed (as per Java spec).
     * @return a boolean value of the current PredicateValue.
     */
    public boolean booleanValue()
    {
        return booleanValue(getPredicateValue());
    }
    
    /**
	 * Returns a booleanValue for the current PredicateValue submitted.
     * If empty string is passed in, false is assumed (as per Java spec).
     * @return a boolean value of the current PredicateValue.
     */
    private boolean booleanValue(String strValue)
    {
        // The result is true only for "true" in any case; the empty string and every other value
        // give false.
        return Boolean.parseBoolean(strValue);
    }
    
    /**
	 * Returns a boolean value for each of the PredicateValues stored for this
     * Predicate.
     * @return a list of boolean values of the possible PredicateValues.
     */
    public List<Boolean> booleanValues()
    {
        List<Boolean> boolValues = new ArrayList<Boolean>();
        
        for (String strValue : getPredicateValues()) {
            boolValues.add(booleanValue(strValue));
        }
        
        return boolValues;
    }
    
    /**
	 * Indicates whether the Predicate type is List or not.
	 * @return true if the Predicate value represents a List data type.
	 */
    public boolean isListPredicate()
    {
        return getPredicateType().equals(CustomType.LIST.name());
    }

    /**
	 * sets Predicate type for this PredicateBeanImpl (String, Integer, etc)
	 * @param s type for this PredicateBeanImpl
	 */
	public void setPredicateType(String s) 
	{
		this.predicateType = s;
	}
	
	/**
	 * Sets the Predicate Values for this PredicateBeanImpl
	 * @param values possible values for this PredicateBeanImpl
	 */
	public void setPredicateValues(List<String> values)
	{
        this.predicateValues = values;
	}
	
	/**
	 * Sets the subscriptions selected value for this PredicateValue
	 * @param values Selected values for the given PredicateValue
	 */
	public void setSelectedValues(List<String> values)
	{
		this.selectedValues = values;
        // Selecting "%" alongside anything else keeps only "%", e.g. ["a", "%", "b"] becomes
        // ["%"], and the operator becomes MATCHES.
        if (hasAnySelectedValue()) {
            this.setAnyValue();
        }
	}
    
    /**
     * Returns the status of the PredicateBean. If the bean
     * has been set to All, then ALL will return true. Otherwise,
     * false will be returned.
     * 
     * @return boolean indicating whether or not '%' is in the set
     */
    public boolean hasAnySelectedValue() {
        boolean hasAnyValue = false;
        // The field is read directly here, so this check never creates the list.
        if (selectedValues != null &&
                !selectedValues.isEmpty() &&
                selectedValues.contains("%")) {
            hasAnyValue = true;
        }
        return hasAnyValue;
    }
	
	/**
	 * sets the operator (Matches or Contains) PredicateBeanImpl
	 * @param operatorType operator for this PredicateBeanImpl
	 */
	public void setSelectedOperatorType(String operatorType)
	{
		this.selectedOperatorType = operatorType;
	}
    
    /**
     * Removes any submitted values and other local variables for this
     * PredicateBean.
     */
    public void resetInputs()
    {
        // The next getSelectedValues call starts a fresh empty list.
        selectedValues = null;
    }
	
	
	/**
	 * This is a method to check if value already exists on object
	 * value properties of this object.
	 * @param value to be inspected
	 * 
	 * @return true if the value has been found
	 */
	public boolean containsValue(String value)
	{
		boolean exists = false;
		Iterator<String> iterator = getSelectedValues().iterator();
		while (iterator.hasNext()) 
		{
			String propertyValue = iterator.next();
			// Both the raw and the XML-unescaped argument are tried, so "a &amp; b" matches a
			// stored "a & b". Both comparisons ignore case.
			if (propertyValue.equalsIgnoreCase(value) ||
				propertyValue.equalsIgnoreCase(unescapeXml(value))) {
				exists = true;
				break;
			}
		}
		return exists;
	}

    /**
     * Updates the subscription's predicate values for the predicate.
     * 
     * @param subscription
     *         Updates the predicate bean into the subscription
     */
    public void applyPredicateBean(Subscription subscription, HashMap<String, Predicate> reportExcludedPredicates) {
        PredicateValue subscriptionCustomTypeValue = null;

        // The Predicate is looked up by this bean's name in the excluded-predicates map.
        Predicate customTypeValue = reportExcludedPredicates.get(predicateName);
        subscriptionCustomTypeValue = subscription.getPredicateValue(customTypeValue);
        
        if (hasAtLeastOnePredicateValue()) {
            // They've supplied a value for the custom type
            if (subscriptionCustomTypeValue == null) {
                subscriptionCustomTypeValue = new PredicateValueImpl();
                subscriptionCustomTypeValue.setPredicate(customTypeValue);
                subscription.addPredicateValue(subscriptionCustomTypeValue);
            }
            // The operator is read before the values are copied, so any "%" collapse has already
            // changed selectedValues. The operator is stored upper-cased.
            subscriptionCustomTypeValue.setOperatorType(this.getSelectedOperatorType().toUpperCase());
            // The subscription's values are replaced, not merged.
            subscriptionCustomTypeValue.getValues().clear();
            
            if (selectedValues != null) {
                subscriptionCustomTypeValue.getValues().addAll(selectedValues);
            }
        }
        else if (subscriptionCustomTypeValue != null) {
            // They've removed the custom type value, remove it from the
            // subscription
            subscription.getPredicateValues().remove(subscriptionCustomTypeValue);
        }
    }

    /**
     * This method converts the PredicateName to an XML friendly ID for HTML
     * control
     * 
     * @return the converted ID
     */
    public String getPredicateNameEscapedForXml() {
        return escapeXml(getPredicateName());
    }

    /**
     * This method escapes the Selected Value for use in XML.
     * 
     * @return the xml escaped value (for sending to webpage).
     */
    public String getSelectedValueEscapedForXml() {
        return escapeXml(getSelectedValue());
    }

    /**
     * This method escapes the Selected Values for use in XML. This allows the
     * values to appear correctly on the HTML page as special characters should
     * not change the way the page appears.
     * 
     * @return the xml escaped values (for sending to webpage).
     */
    public List<String> getSelectedValuesEscapedForXml() {
        List<String> escapedSelectedValues = new ArrayList<String>();
        
        for (String selectedValue : getSelectedValues()) {
            escapedSelectedValues.add(escapeXml(selectedValue));
        }
        
        return escapedSelectedValues;
    }

    /**
     * This method escapes the Predicate Values for use in XML. This allows the
     * values to appear correctly on the HTML page as special characters should
     * not change the way the page appears.
     * 
     * @return the xml escaped values (for sending to webpage).
     */
    public List<String> getPredicateValuesEscapedForXml() {
        List<String> escapedSelectedValues = new ArrayList<String>();
        
        for (String selectedValue : getPredicateValues()) {
            escapedSelectedValues.add(escapeXml(selectedValue));
        }
        
        return escapedSelectedValues;
    }

    /**
     * This method escapes the first Predicate Value for use in XML. This allows
     * the value to appear correctly on the HTML page as special characters
     * should not change the way the page appears.
     * 
     * @return the xml escaped value (for sending to webpage).
     */
    public String getPredicateValueEscapedForXml() {
        return escapeXml(getPredicateValue());
    }

    /**
     * This method returns the default predicate bean comparator.
     * 
     * @return the comparator for the predicate bean.
     */
    public static Comparator<PredicateBean> getDefaultPredicateComparator() {
        return new DefaultPredicateComparator();
    }
    
    /**
     * This method escapes the value that is passed in XML.
     * 
     * @param value xml value.
     * 
     * @return the escaped XML string.
     */
    public static String escapeXml(String value) {
        // Uses the commons-lang escaper: &, <, >, " and ' become entities, and null stays null.
        return StringEscapeUtils.escapeXml(value);
    }
    
    /**
     * This method unescapes the value passed in XML.
     * 
     * @param value xml value.
     * 
     * @return the unescaped XML string.
     */
    public static String unescapeXml(String value) {
        return StringEscapeUtils.unescapeXml(value);
    }
}
