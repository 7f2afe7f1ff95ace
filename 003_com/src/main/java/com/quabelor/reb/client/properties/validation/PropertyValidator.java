/*
 * Holds the checks common to every property: that the name is required and at most 80 characters,
 * and that the description and help text are at most 2000 characters. It also has a basic required
 * check for an entered value. Subclasses inherit these and add type-specific checks, and
 * NumberPropertyValidator builds on validateValue through super. Each method returns a new
 * ValidationResult keyed to a field id, or to the property name for values.
 */
package com.quabelor.reb.client.properties.validation;

import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PropertyValidator implements Serializable
{
    public ValidationResult validateName(Property property)
    {
        String name = property.getName();
        ValidationResult result = new ValidationResult("nameId");

        // The name is the only required text here. Its length is checked only once it is
        // non-empty, so an empty name gets one message, not two.
        if (ValidationHelper.isEmpty(name))
        {
            result.addErrorMessage("isRequiredField");
        }
        else
        {
            if (ValidationHelper.isExceedMaxChars(name, 80))
            {
                List<String> args = new ArrayList<String>();
                args.add(String.valueOf(80));
                result.addErrorMessage("exceededMaxCharsLength", args);
            }
        }

        return result;
    }

    public ValidationResult validateDescription(Property property)
    {
        String description = property.getDescription();
        ValidationResult result = new ValidationResult("descriptionId");

        // Description has no required check. Only the 2000-character limit applies, and that limit
        // is passed as the message argument.
        if (ValidationHelper.isExceedMaxChars(description, 2000))
        {
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(2000));
            result.addErrorMessage("exceededMaxCharsLength", args);
        }

        return result;
    }

    public ValidationResult validateHelpText(Property property)
    {
        String helpText = property.getHelpText();
        ValidationResult result = new ValidationResult("helpTextId");

        // Help text follows the same optional, 2000-character rule as the description.
        if (ValidationHelper.isExceedMaxChars(helpText, 2000))
        {
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(2000));
            result.addErrorMessage("exceededMaxCharsLength", args);
        }

        return result;
    }

    public ValidationResult validateValue(PropertyValue propertyValue)
    {
        ValidationResult result = new ValidationResult(propertyValue.getProperty().getName());

        // Here only null counts as missing. The list validators override this so that an empty
        // collection also fails.
        if (propertyValue.isRequired())
        {
            if (propertyValue.getValue() == null)
            {
                result.addErrorMessage("isRequiredField");
            }
        }

        return result;
    }
}
