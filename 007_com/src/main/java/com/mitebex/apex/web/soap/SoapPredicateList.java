/*
 * Carries an array of search predicates and a matching mode string for a SOAP search request.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

public class SoapPredicateList {
	
	private SoapSearchPredicate[] predicate;
	private String matches;

	public SoapPredicateList() {
		
	}
	
	public SoapPredicateList(SoapSearchPredicate[] predicate) {
		this.predicate = predicate;
	}
	
	public SoapSearchPredicate[] getPredicate() {
		return predicate;
	}
	
	public void setPredicate(SoapSearchPredicate[] predicate) {
		this.predicate = predicate;
	}
	
	/**
	 * Whatever StringUtility.isEmptyString counts as empty reads back as "ALL". The stored field
	 * itself is left as it was set.
	 */
	public String getMatches() {
		if(StringUtility.isEmptyString(matches)) {
			return "ALL";
		}
		else
			return matches;
	}
	
	public void setMatches(String matches) {
		this.matches = matches;
	}
}
