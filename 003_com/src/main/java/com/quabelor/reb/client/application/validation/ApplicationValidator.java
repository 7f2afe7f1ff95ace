/*
 * Checks an Application's name and description against length rules, and the name also against
 * being empty. Each method returns its own ValidationResult keyed by a field id and adds at most
 * one error message to it.
 */
package com.quabelor.reb.client.application.validation;

import com.quabelor.reb.client.application.Application;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Provide Application validation
 */
public class ApplicationValidator implements Serializable {

	/**
	 * Validate application name, 
	 * 		Cannot be empty
	 * 		Cannot exceed maximum characters limit
	 * 
	 * @param application
	 * @return
	 */
	public ValidationResult validateName(Application application) {
		final String name = application.getName();
		final ValidationResult result = new ValidationResult("appNameId");
		// The empty check runs first, so an empty name reports only the required-field error and
		// the length check is skipped.
		if (ValidationHelper.isEmpty(name)) {
			result.addErrorMessage("isRequiredField");
		} else if (ValidationHelper.isExceedMaxChars(name, 100)) {
			// The limit is passed as a message argument, so the error text can show the same
			// number that was checked.
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(100));
			result.addErrorMessage("exceededMaxCharsLength", args);
		}
		return result;
	}

	/**
	 * Validate application description, 
	 * 		Cannot exceed maximum characters limit
	 * 
	 * @param application
	 * @return
	 */
	public ValidationResult validateDescription(Application application) {
		final String description = application.getDescription();
		final ValidationResult result = new ValidationResult("appDescriptionId");
		// The description has no required check; only the 2000-character limit is enforced.
		if (ValidationHelper.isExceedMaxChars(description, 2000)) {
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(2000));
			result.addErrorMessage("exceededMaxCharsLength", args);
		}
		return result;
	}

}
