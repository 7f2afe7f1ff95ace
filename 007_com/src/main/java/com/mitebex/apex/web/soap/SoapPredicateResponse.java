/*
 * Builds the SOAP reply that describes a subscription's predicate values, filling the text and
 * list arrays inherited from SoapPredicatesParameter. The constructor walks the subscription's
 * values once and sorts each one into a list collection or a text collection. It then copies each
 * collection into a typed array and stores it through the inherited setters. Both arrays are set
 * even when they are empty, so readers get zero-length arrays rather than null.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.Subscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SoapPredicateResponse extends SoapPredicatesParameter {

	// Only string and list predicates are converted; other predicate types are skipped.
	@SuppressWarnings("unchecked")
	public SoapPredicateResponse(Subscription sub) {
		
		Collection listPreds = new ArrayList<SoapListPredicateParameter>();
		Collection textPreds = new ArrayList<SoapTextPredicate>();
		
				
		// first iterate through subscription object and construct the response
		Iterator iter = sub.getPredicateValues().iterator();
		while (iter.hasNext()) {
			PredicateValue predValue = (PredicateValue) iter.next();
			// List is tested before string, so a value that reports both becomes a list predicate
			// only.
			if (predValue.isListPredicate()) {
				SoapListPredicateParameter listPred = new SoapListPredicateParameter();
				listPred.setName(predValue.getPredicateName());
				listPred.setAnyValue(predValue.isAnyPredicateValue());
				
				Collection listPredValues = new ArrayList<SoapListPredicateValue>();
				
				Iterator iterLPV = predValue.getValues().iterator();
				while (iterLPV.hasNext()) {
					// Each list value is cast to String, so an element of any other type throws
					// ClassCastException here.
					String value = (String) iterLPV.next();
					SoapListPredicateValue soapPreValue = new SoapListPredicateValue();
					soapPreValue.setValue(value);
					listPredValues.add(soapPreValue);
				}
				
				// Because the array is sized exactly, toArray fills it in place, and setValues
				// receives the filled array.
				SoapListPredicateValue[] arrListPreValue = new SoapListPredicateValue[listPredValues.size()];
				listPredValues.toArray(arrListPreValue);
				
				listPred.setValues(arrListPreValue);
				
				listPreds.add(listPred);
				
			}
			else if (predValue.isStringPredicate()) {
				
				SoapTextPredicate textPred = new SoapTextPredicate();
				textPred.setName(predValue.getPredicateName());
				// The operator is sent as its toString text.
				textPred.setOperator(predValue.getOperatorType().toString());
				textPred.setValue(predValue.getValue());
				textPreds.add(textPred);
			}
		}
		
		// Now set the Lists correctly
		SoapListPredicateParameter[] soapListPred = new SoapListPredicateParameter[listPreds.size()];
		listPreds.toArray(soapListPred);
		setListPredicate(soapListPred);
		
		SoapTextPredicate[] soapTextPred = new SoapTextPredicate[textPreds.size()];
		textPreds.toArray(soapTextPred);
		setTextPredicate(soapTextPred);
		
	}
}
