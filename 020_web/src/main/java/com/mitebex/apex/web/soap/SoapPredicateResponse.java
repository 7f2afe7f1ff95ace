/*
 * Converts a subscription's predicate values into the SOAP predicate parameters this class
 * inherits. Each list-type value becomes a list predicate parameter and each string-type value
 * becomes a text predicate; the two groups are then stored as arrays.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.Subscription;

import java.util.ArrayList;
import java.util.Collection;

public class SoapPredicateResponse extends SoapPredicatesParameter {

	public SoapPredicateResponse(Subscription sub) {
		Collection<SoapListPredicateParameter> listPreds = new ArrayList<SoapListPredicateParameter>();
		Collection<SoapTextPredicate> textPreds = new ArrayList<SoapTextPredicate>();

		for (PredicateValue predValue : sub.getPredicateValues()) {
			// List Predicate.
			if (predValue.isListPredicate()) {
				SoapListPredicateParameter listPred = new SoapListPredicateParameter();
				listPred.setName(predValue.getPredicateName());
				listPred.setAnyValue(predValue.isAnyPredicateValue());
				SoapListPredicateValue soapPreValue = new SoapListPredicateValue();
				// Copies the value collection into a String array of matching size, so an empty
				// collection gives an empty array.
				String[] values = predValue.getValues().toArray(new String[predValue.getValues().size()]);
				soapPreValue.setValue(values);
				listPred.setValues(soapPreValue);
				listPreds.add(listPred);
			} else if (predValue.isStringPredicate()) {
				// Text Predicate.
				SoapTextPredicate textPred = new SoapTextPredicate();
				textPred.setName(predValue.getPredicateName());
				// The operator goes out as whatever its toString returns.
				textPred.setOperator(predValue.getOperatorType().toString());
				textPred.setValue(predValue.getValue());
				textPreds.add(textPred);
			}
		}

		// Values that are neither list nor string predicates were skipped, so either array may be
		// empty but is never null.
		SoapListPredicateParameter[] soapListPred = new SoapListPredicateParameter[listPreds.size()];
		listPreds.toArray(soapListPred);
		setListPredicate(soapListPred);

		SoapTextPredicate[] soapTextPred = new SoapTextPredicate[textPreds.size()];
		textPreds.toArray(soapTextPred);
		setTextPredicate(soapTextPred);
	}
}
