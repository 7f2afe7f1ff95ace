package com.mitebex.apex.web.cocoon.jsp;

import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Subscription;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One predicate of a subscription or message form as the JSP pages show it: its name, type, offered values and the values and operator the user selected.
 */
public interface PredicateBean {

	String getPredicateName();

	String getOperatorWidgetId();

	String getPredicateValueWidgetId();

	String getLabelWidgetId();

	String getSelectedOperatorType();

	String getSelectedValue();

	List<String> getSelectedValues();

	List<String> getPredicateValues();

	Iterator<String> getPredicateValueIterator();

	boolean hasAtLeastOnePredicateValue();

	String getPredicateValue();

	void setPredicateName(String s);

	String getPredicateType();

	boolean isTextPredicate();

	boolean isBooleanPredicate();

	boolean booleanValue();

	List<Boolean> booleanValues();

	boolean isListPredicate();

	void setPredicateType(String s);

	void setPredicateValues(List<String> values);

	void setSelectedValues(List<String> values);

	boolean hasAnySelectedValue();

	void setSelectedOperatorType(String operatorType);

	void resetInputs();

	boolean containsValue(String value);

	void applyPredicateBean(Subscription subscription, HashMap<String, Predicate> reportExcludedPredicates);

	String getPredicateNameEscapedForXml();

	String getSelectedValueEscapedForXml();

	List<String> getSelectedValuesEscapedForXml();

	List<String> getPredicateValuesEscapedForXml();

	String getPredicateValueEscapedForXml();
}
