/*
 * Checks an entered list value for a required property: unlike the base null-only check, a
 * required value also fails with isRequiredField when its collection is empty.
 */
package com.quabelor.reb.client.properties.validation;

import com.quabelor.reb.client.properties.value.ListTextPropertyValue;
import com.quabelor.reb.client.validation.ValidationResult;

public class MultiSelectListTextPropertyValidator extends PropertyValidator
{

	private static final long serialVersionUID = 7472180260844289095L;
	
	public ValidationResult validateValue(ListTextPropertyValue propertyValue)
    {
        ValidationResult result = new ValidationResult(propertyValue.getProperty().getName());

        if (propertyValue.isRequired())
        {
            if (propertyValue.getValue() == null || propertyValue.getValue().size() == 0)
            {
                result.addErrorMessage("isRequiredField");
            }
        }

        return result;
    }

}
