package com.quabelor.reb.services.properties.validator;

import com.quabelor.reb.client.properties.HierarchyProperty;
import com.quabelor.reb.client.properties.validation.PropertyValidator;
import com.quabelor.reb.client.properties.value.HierarchyPropertyValue;
import com.quabelor.reb.client.validation.ValidationResult;

import java.util.List;

/**
 * This is a validator for HierarchyProperties. We would always need at least one category to be present.
 * Any value is then accepted as long the category size is at least has size of 1.
 */
public class HierarchyPropertyValidator extends PropertyValidator  {
	
	/**
	 * Only an empty category list fails, under the "categoryLabelId" key. getCategory() must not
	 * return null, because isEmpty() is called on it directly.
	 */
	public ValidationResult validateCategories(HierarchyProperty hp) {
		ValidationResult result = new ValidationResult("categoryLabelId");
		List<String> categoryList = hp.getCategory();
		if(categoryList.isEmpty()) 
			result.addErrorMessage("isRequiredField");
		
		return result;
	}
	
	/**
	 * A required HierarchyPropertyValue must have at least one value.
	 */
	public ValidationResult validateValue(HierarchyPropertyValue value){
		ValidationResult result = new ValidationResult(value.getProperty().getName());
		// A value that is not required always passes, even when null or empty. A required one
		// fails on a null or empty collection.
		if(value.isRequired() && (value.getValue() == null || value.getValue().size() == 0))
			result.addErrorMessage("isRequiredField");

		return result;
	}
	
	

}
