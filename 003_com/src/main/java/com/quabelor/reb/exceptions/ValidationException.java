package com.quabelor.reb.exceptions;

import com.quabelor.reb.client.validation.ValidationResults;

import java.io.Serializable;

/**
 * A ValidationException is thrown when a validation rule fails.  It carries
 * the validation results describing the failure.
 */
public class ValidationException extends Exception implements Serializable {
	
	/**
	 * Validation results carried by this exception.
	 */
	private ValidationResults results = null;
	
	/**
	 * Default Constructor
	 */
	public ValidationException() {		
	}
	
	public ValidationException(ValidationResults results) {
		setValidationResults(results);
	}
	
	/**
	 * Returns the validation results for this exception.
	 * @return the validation results
	 */
	public ValidationResults getValidationResults() {
		// This is null for an exception built with the no-argument constructor until a value is
		// set.
		return this.results;
	}
	
	public void setValidationResults(ValidationResults results) {
		// Null is replaced by an empty container, so a reader after any set never gets null.
		if (results == null) {
			results = new ValidationResults();
		}
		this.results = results;
	}
	
}
