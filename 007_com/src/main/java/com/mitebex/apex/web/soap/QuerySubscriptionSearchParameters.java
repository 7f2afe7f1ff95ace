/*
 * Holds the supervisor, recipient and predicate filters for a subscription search. It can also
 * flatten the predicate list into a map from each predicate name to its non-empty values.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuerySubscriptionSearchParameters {
	SoapSupervisorList supervisors;
	
	SoapRecipientList recipients;
	
	SoapPredicateList predicates;

	public SoapPredicateList getPredicates() {
		return predicates;
	}

	public void setPredicates(SoapPredicateList predicates) {
		this.predicates = predicates;
	}

	public SoapRecipientList getRecipients() {
		return recipients;
	}

	public void setRecipients(SoapRecipientList recipients) {
		this.recipients = recipients;
	}

	public SoapSupervisorList getSupervisors() {
		return supervisors;
	}

	public void setSupervisors(SoapSupervisorList supervisors) {
		this.supervisors = supervisors;
	}
	
	/**
	 * Predicates that share a name are merged, so ("site", ["A", ""]) followed by ("site", ["B"])
	 * gives {site=[A, B]}. A predicate whose values are all empty adds no key, and a missing
	 * predicate list gives an empty map.
	 */
	public HashMap<String, List<String>> predicatesAsHashMap() {
		HashMap<String, List<String>> predicatesMap = new HashMap<String, List<String>>();
		if (getPredicates() == null || getPredicates().getPredicate() == null) {
			return predicatesMap; 
		}
		for (SoapSearchPredicate pred : getPredicates().getPredicate()  ) {
			String name = pred.getName();
			List<String> values = new ArrayList<String>();
			for (SoapValues value : pred.getValues()) {
				if (!StringUtility.isEmptyString(value.getValue()))
					values.add(value.getValue());
			}
			if (!values.isEmpty()) {
				if (predicatesMap.get(name) == null) {
					predicatesMap.put(name, values);
				} else {
					// The map holds the list object itself, so adding to it here updates the
					// stored entry without a new put.
					predicatesMap.get(name).addAll(values);
				}
			}
		}
		return predicatesMap;
	}
	
}
