/*
 * Holds text predicates and list predicate parameters as plain arrays. SoapPredicateResponse
 * extends it and fills both arrays through the setters.
 */
package com.mitebex.apex.web.soap;

public class SoapPredicatesParameter {
	/**
	 * Package-private, so subclasses in the same package can also reach the arrays directly.
	 */
	SoapTextPredicate[] textPredicate;
	SoapListPredicateParameter[] listPredicate;
	
	public SoapTextPredicate[] getTextPredicate() {
		return textPredicate;
	}
	
	public void setTextPredicate(SoapTextPredicate[] textPredicate) {
		this.textPredicate = textPredicate;
	}
	
	public SoapListPredicateParameter[] getListPredicate() {
		return listPredicate;
	}
	
	public void setListPredicate(SoapListPredicateParameter[] listPredicate) {
		this.listPredicate = listPredicate;
	}
}
