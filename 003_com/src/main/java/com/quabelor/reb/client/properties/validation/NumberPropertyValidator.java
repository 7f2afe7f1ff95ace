/*
 * Validates a number property's settings (minimum, maximum, default and units) and values entered
 * against it. A null bound means that side has no limit, so each cross-bound check runs only when
 * both values are present. Each method builds its own ValidationResult keyed to a form field id,
 * and validateValue extends the inherited required check with a range check.
 */
package com.quabelor.reb.client.properties.validation;

import com.quabelor.reb.client.properties.NumberProperty;
import com.quabelor.reb.client.properties.value.NumberPropertyValue;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;

import java.util.ArrayList;
import java.util.List;

public class NumberPropertyValidator extends PropertyValidator
{
    public ValidationResult validateMinimumValue(NumberProperty property)
    {
        ValidationResult result = new ValidationResult("minimumValueId");
        Long minValue = property.getMinValue();

        if (minValue != null)
        {
            if (minValue < Long.MIN_VALUE)
            {
                List<String> args = new ArrayList<String>();
                args.add(String.valueOf(Long.MIN_VALUE));
                result.addErrorMessage("exceededMinimumLimit", args);
            }
            else
            {
                // The minimum is compared with the maximum only when a maximum is set. For
                // example, min 10 and max 5 gives cannotBeGreaterThanMaxValue, while min 5 and max
                // 5 passes.
                Long maxValue = property.getMaxValue();
                if (maxValue != null)
                {
                    if (minValue > maxValue)
                    {
                        result.addErrorMessage("cannotBeGreaterThanMaxValue");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Compares an edited property with its stored original. Raising the minimum is refused, so 0
     * to 5 is an error, while lowering it or keeping it is allowed. Both minimums are unboxed
     * here, so both must be non-null.
     */
    public ValidationResult validateInUseMinimumValue(NumberProperty property, NumberProperty origProperty)
    {
        ValidationResult result = new ValidationResult("minimumValueId");
        if (property.getMinValue() > origProperty.getMinValue())
        {
            result.addErrorMessage("cannotBeIncreasedWhileInUse");
        }
        return result;
    }

    public ValidationResult validateMaximumValue(NumberProperty property)
    {
        ValidationResult result = new ValidationResult("maximumValueId");

        Long maxValue = property.getMaxValue();
        if (maxValue != null)
        {
            if (maxValue > Long.MAX_VALUE)
            {
                List<String> args = new ArrayList<String>();
                args.add(String.valueOf(Long.MAX_VALUE));
                result.addErrorMessage("exceededMaximumLimit", args);
            }
            else
            {
                // This mirrors the minimum check. The maximum is compared only when a minimum
                // exists, and equal bounds pass.
                Long minValue = property.getMinValue();
                if (minValue != null)
                {
                    if (maxValue < minValue)
                    {
                        result.addErrorMessage("cannotBeLessThanMinValue");
                    }
                }
            }
        }
        return result;
    }

    public ValidationResult validateDefaultValue(NumberProperty property)
    {
        ValidationResult result = new ValidationResult("defaultValueId");
        Long defaultValue = property.getDefaultValue();
        if (defaultValue != null)
        {
            Long minValue = property.getMinValue();
            Long maxValue = property.getMaxValue();
            // Bounds are inclusive, so a default equal to min or max passes. The else-if reports
            // at most one message. For example, with min 1 and max 10, a default of 0 gives
            // cannotBeLessThanMinValue and 11 gives exceededMaximumValue.
            if (minValue != null && defaultValue < minValue)
            {
                result.addErrorMessage("cannotBeLessThanMinValue");
            }
            else if (maxValue != null && defaultValue > maxValue)
            {
                result.addErrorMessage("exceededMaximumValue");
            }
        }

        return result;
    }

    public ValidationResult validateUnits(NumberProperty property)
    {
        String units = property.getUnits();
        ValidationResult result = new ValidationResult("unitsId");

        // Units are optional. Only non-empty units are held to the 20-character limit, and that
        // limit is passed as the message argument.
        if (!ValidationHelper.isEmpty(units))
        {
            if (ValidationHelper.isExceedMaxChars(units, 20))
            {
                List<String> args = new ArrayList<String>();
                args.add(String.valueOf(20));
                result.addErrorMessage("exceededMaxCharsLength", args);
            }
        }
        return result;
    }

    public ValidationResult validateValue(NumberPropertyValue propertyValue)
    {
        // Starts from the inherited result, so a required but null value already carries
        // isRequiredField. The range check below then runs only for a non-null value.
        ValidationResult result = super.validateValue(propertyValue);

        Long value = propertyValue.getValue();

        if (value != null)
        {
            Long minValue = propertyValue.getProperty().getMinValue();
            Long maxValue = propertyValue.getProperty().getMaxValue();

            // The same inclusive rule as the default check applies. With min 1 and max 10, an
            // entered 0 fails low, 10 passes and 11 fails high.
            if (minValue != null && value < minValue)
            {
                result.addErrorMessage("cannotBeLessThanMinValue");
            }
            else if (maxValue != null && value > maxValue)
            {
                result.addErrorMessage("exceededMaximumValue");
            }
        }

        return result;
    }
}
