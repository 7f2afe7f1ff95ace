/*
 * Pairs text predicates with list predicates for a SOAP message. The constructor stores both
 * arrays, and the setters can replace them later.
 */
package com.mitebex.apex.web.soap;

public class SoapPredicates {
	
	private SoapTextPredicate[] textPredicate;
	private SoapListPredicate[] listPredicate;
	
	/**
	 * Neither argument is checked or copied, so null is stored as given and the caller's arrays
	 * are shared.
	 */
	public SoapPredicates(SoapTextPredicate[] textPredicate , SoapListPredicate[] listPredicate) {		
		this.textPredicate = textPredicate;
		this.listPredicate = listPredicate;
	}

	public SoapListPredicate[] getListPredicate() {
		return listPredicate;
	}

	public void setListPredicate(SoapListPredicate[] listPredicate) {
		this.listPredicate = listPredicate;
	}

	public SoapTextPredicate[] getTextPredicate() {
		return textPredicate;
	}

	public void setTextPredicate(SoapTextPredicate[] textPredicate) {
		this.textPredicate = textPredicate;
	}
}
