package com.quabelor.reb.client.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ValidationResults is a class used to return the status of a validation 
 * performed on a component of an Object or Bean by aggregating multiple ValidationResult 
 * objects into a single bean for processing on a server or client side. Results
 * are kept separate from any context and can be retrieved by type if need be.  
 * @ClientSide
 * @see ValidationResult 
 */
public class ValidationResults implements Serializable{

	private static final long serialVersionUID = 7917083510182951166L;
	
	public static ValidationResults singleResult(ValidationResult result) {
		ValidationResults results = new ValidationResults();
		results.addResult(result);
		return results;
	}

	List<ValidationResult> successList = null;
	List<ValidationResult> warningList = null;
	List<ValidationResult> errorList = null;
        List<ValidationResult> infoList = null;
	
	public ValidationResults() {
		successList = new ArrayList<ValidationResult>();
		warningList = new ArrayList<ValidationResult>();
		errorList = new ArrayList<ValidationResult>();
                infoList = new ArrayList<ValidationResult>();
	}
	
	/**
	 * adds a single result to the list of existing results.
	 * @return a reference to itself.
	 */
	public ValidationResults addResult(ValidationResult result) {
		// The list is chosen from the status at the time of adding, and a later status change does
		// not move the result. A null result, or one whose status matches no branch, is not
		// stored.
		if (result != null) {
			if (result.isSuccess()) {
				successList.add(result);
			} else if (result.isWarning()) {
				warningList.add(result);
			} else if (result.isError()) {
				errorList.add(result);
			} else if (result.isInfo()) {
			    infoList.add(result);
			}
		}
		return this;
	}
	
	/**
	 * adds a multiple results to the list of existing results.
	 * @return a reference to itself.
	 */
	public ValidationResults addResults(ValidationResults results) {
		if (results != null) {
			// The results are shared between the two containers, not copied.
			successList.addAll(results.getSuccessResults());
			warningList.addAll(results.getWarningResults());
			errorList.addAll(results.getErrorResults());
			infoList.addAll(results.getInfoResults());
		}
		return this;
	}
	
	/**
	 * These getters return the live lists, so a caller's changes alter this container.
	 */
	public List<ValidationResult> getSuccessResults() {
		return successList;
	}

	public List<ValidationResult> getWarningResults() {
		return warningList;
	}

	public List<ValidationResult> getErrorResults() {
		return errorList;
	}
	
	public List<ValidationResult> getInfoResults() {
            return infoList;
        }

	public boolean hasWarnings() {
		return (warningList.size() > 0);
	}
	
	public boolean hasErrors() {
		return (errorList.size() > 0);
	}
	
	public boolean hasWarning(String key) {
		for (ValidationResult vr: warningList) {
			// Every stored warning needs a non-null key, because the stored key is the receiver of
			// equals.
			if (vr.getKey().equals(key)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasError(String key) {
		for (ValidationResult vr: errorList) {
			// Every stored error needs a non-null key, for the same reason.
			if (vr.getKey().equals(key)) {
				return true;
			}
		}		
		return false;
	}
	
	public boolean hasNoWarningsOrErrors() {
		return !hasWarnings() && !hasErrors();
	}
	
	public boolean hasNoErrors() {
		return !hasErrors();
	}
	
	/**
	 * sets the context on the success and error validation results
	 * 
	 * @param context  the context to set for the validation results
	 */
	public void setContext(String context) {
		// Only success and error results are updated; warning and info results keep their own
		// context.
		setContext(successList, context);
		setContext(errorList, context);
		
	}
	
	private void setContext(List<ValidationResult> results, String context) {
		if (results != null) {
			for (ValidationResult result : results) {
				result.setContext(context);
			}
		}
	}

	/**
	 * Returns all results with the keys NOT being searched for.
	 * @param filterKeys Search terms to filter by 
	 * @return New ValidationResults object with only results not matching the keys specified.
	 */
	public ValidationResults filterOutResults(String... filterKeys) {
		return filterResults(false, filterKeys); 
	}
	
	/**
	 * Returns all results with the keys being searched for.
	 * @param filterKeys Search terms to filter by 
	 * @return New ValidationResults object with only results matching the keys specified.
	 */
	public ValidationResults retainResults(String... filterKeys) {
		return filterResults(true, filterKeys); 
	}
	
	public ValidationResults filterResults(boolean include, String... filterKeys) {
		// With no filter keys, the returned container is empty. The results in it are shared with
		// this container, not copied.
		ValidationResults filteredList = new ValidationResults();
		for (String key :filterKeys) {
			for (ValidationResult error : this.getSuccessResults()) {
				// Filter keys must not be null, since each key is the receiver of equals.
				boolean shouldInclude = include ? key.equals(error.getKey()) : !matchesAny(error.getKey(), filterKeys);
				if (shouldInclude) {
					filteredList.successList.add(error);
				}
			}
			for (ValidationResult error : this.getWarningResults()) {
				boolean shouldInclude = include ? key.equals(error.getKey()) : !matchesAny(error.getKey(), filterKeys);
				if (shouldInclude) {
					filteredList.warningList.add(error);
				}
			}
			for (ValidationResult error : this.getErrorResults()) {
				boolean shouldInclude = include ? key.equals(error.getKey()) : !matchesAny(error.getKey(), filterKeys);
				if (shouldInclude) {
					filteredList.errorList.add(error);
				}
			}
			for (ValidationResult error : this.getInfoResults()) {
				boolean shouldInclude = include ? key.equals(error.getKey()) : !matchesAny(error.getKey(), filterKeys);
				if (shouldInclude) {
					filteredList.infoList.add(error);
				}
			}
			// When excluding, a single pass checks every key at once.
			if (!include) {
				break;
			}
		}
		return filteredList;
	}
	
	private static boolean matchesAny(String resultKey, String[] keys) {
		for (String k : keys) {
			if (k.equals(resultKey)) {
				return true;
			}
		}
		return false;
	}
	
	
}
