/*
 * Validates single-select list properties in two ways. When the property is set up, at most one
 * possible value may be marked as the default. When a value is entered for a required property, it
 * must be neither null nor an empty collection.
 */
package com.quabelor.reb.client.properties.validation;

import com.quabelor.reb.client.properties.ListPossibleValue;
import com.quabelor.reb.client.properties.ListTextProperty;
import com.quabelor.reb.client.properties.value.SingleSelectListTextPropertyValue;
import com.quabelor.reb.client.validation.ValidationResult;

import java.util.List;

public class SingleSelectListTextPropertyValidator extends PropertyValidator
{
    public ValidationResult validatePossibleValues(ListTextProperty property)
    {
        ValidationResult result = new ValidationResult("possibleValuesId");

        List<ListPossibleValue> possibleValues = property.getPossibleValues();
        long defaultCount = 0;

        // A null list of possible values leaves the count at zero, so no error is reported.
        if (possibleValues != null)
        {
            for (ListPossibleValue value : possibleValues)
            {
                if (value.isDefault())
                {
                    defaultCount++;
                    // Counting stops at the second default because more defaults don't change the
                    // outcome. If items 1, 3 and 4 are defaults, the loop breaks at item 3 with a
                    // count of 2 and adds one message.
                    if (defaultCount > 1)
                    {
                        break;
                    }
                }
            }
        }

        if (defaultCount > 1)
        {
            result.addErrorMessage("cannotHaveMoreThanOneDefaultItem");
        }

        return result;
    }

    public ValidationResult validateValue(SingleSelectListTextPropertyValue propertyValue)
    {
        ValidationResult result = new ValidationResult(propertyValue.getProperty().getName());

        if (propertyValue.isRequired())
        {
            // A required selection fails when the value is null or an empty collection.
            if (propertyValue.getValue() == null || propertyValue.getValue().size() == 0)
            {
                result.addErrorMessage("isRequiredField");
            }
        }

        return result;
    }
}
