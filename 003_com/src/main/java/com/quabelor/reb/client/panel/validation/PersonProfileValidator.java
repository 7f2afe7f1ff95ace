/*
 * Checks a person profile's name and description and can gather both checks into one
 * ValidationResults. The name is required and limited to 100 characters, and the description is
 * limited to 2000. validatePersonProfile always runs both checks, so both errors can be reported
 * together.
 */
package com.quabelor.reb.client.panel.validation;

import com.quabelor.reb.client.personprofile.PersonProfile;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PersonProfileValidator implements Serializable {
	
	/**
	 * Empty and too-long are exclusive errors, checked in that order.
	 */
	public ValidationResult validateName(PersonProfile personProfile){
		String name = personProfile.getName();
		ValidationResult result = new ValidationResult("panelNameId");
		if(ValidationHelper.isEmpty(name)){
			result.addErrorMessage("isRequiredField");
		}else if(ValidationHelper.isExceedMaxChars(name, 100)){
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(100));
			result.addErrorMessage("exceededMaxCharsLength", args);
		}
		return  result;
	}
	
	public ValidationResult validateDescription(PersonProfile personProfile){
		String description = personProfile.getDescription();
		ValidationResult result = new ValidationResult("personProfileDescriptionId");
		if(ValidationHelper.isExceedMaxChars(description, 2000)){
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(2000));
			result.addErrorMessage("exceededMaxCharsLength", args);
		}
		return  result;
	}
	
	
	/**
	 * Only results holding an error are added, so an empty ValidationResults means the profile is
	 * valid.
	 */
	public ValidationResults validatePersonProfile(PersonProfile personProfile) {
		ValidationResult nameValidationResult = validateName(personProfile);
		ValidationResult descriptionValidationResult = validateDescription(personProfile);
		ValidationResults results = new ValidationResults();
		if (nameValidationResult.isError()) {
			results.addResult(nameValidationResult);
		}
		if (descriptionValidationResult.isError()) {
			results.addResult(descriptionValidationResult);
		}
		return results;
	}

}
