/*
 * Wraps an array of predicate names so that a SOAP message can carry them as a single element.
 */
package com.mitebex.apex.web.soap;

public class SoapPredicateNames {
	private SoapPredicateName[] predicate;

	public SoapPredicateName[] getPredicate() {
		return predicate;
	}

	public void setPredicate(SoapPredicateName[] predicate) {
		this.predicate = predicate;
	}

}
