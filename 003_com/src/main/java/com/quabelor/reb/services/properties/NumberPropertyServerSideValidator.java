/*
 * Wraps the client-side NumberPropertyValidator with checks that need the PropertyService.
 * validateProperty collects the base checks and each number check into one ValidationResults, and
 * validateMinimumValue compares against the persisted property when profiles depend on it.
 * validateValue checks a single value on its own.
 */
package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.properties.NumberProperty;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.validation.NumberPropertyValidator;
import com.quabelor.reb.client.properties.value.NumberPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

/**
 * Determines whether a number property and its values are valid. The minimum of a stored property
 * that person profiles use may not be raised.
 */
public class NumberPropertyServerSideValidator extends PropertyServerSideValidator {

    /**
     * Hands the base class the service and a new NumberPropertyValidator, which getValidator later
     * casts back.
     */
    public NumberPropertyServerSideValidator(PropertyService service) {
        super(service, new NumberPropertyValidator());
    }

    @Override
    protected NumberPropertyValidator getValidator() {
        // The cast relies on the validator supplied in the constructor being a
        // NumberPropertyValidator.
        return (NumberPropertyValidator) super.getValidator();
    }

    /**
     * Every check is added even when an earlier one fails, so the caller sees all errors together.
     */
    @Override
    public ValidationResults validateProperty(Property property) {
        // Throws ClassCastException for any Property that is not a NumberProperty.
        NumberProperty numberProperty = (NumberProperty) property;

        // The base class checks run first, and their results object is the one that the number
        // checks are added to.
        ValidationResults results = super.validateProperty(numberProperty);

        results.addResult(validateMinimumValue(numberProperty));
        results.addResult(getValidator().validateMaximumValue(numberProperty));
        results.addResult(getValidator().validateDefaultValue(numberProperty));
        results.addResult(getValidator().validateUnits(numberProperty));

        return results;
    }

    /**
     * The in-use check runs only when the basic check passed and the property is stored and used
     * by a person profile.
     */
    public ValidationResult validateMinimumValue(NumberProperty property) {
        ValidationResult result = getValidator().validateMinimumValue(property);
        // The cheap tests come first, so the service query only runs for stored properties.
        // Example: a stored, profile-used property whose minimum goes from 0 to 5 proceeds to the
        // in-use comparison with its persisted copy.
        if (result.isSuccess() && !property.isNew() && getService().isInUseByPersonProfile(property)) {
            NumberProperty persistedProperty = getPersistedProperty(property);
            // If no persisted copy is found, the result of the basic check stands.
            if (persistedProperty != null) {
                result = getValidator().validateInUseMinimumValue(property, persistedProperty);
            }
        }
        return result;
    }

    @Override
    public ValidationResults validateValue(PropertyValue propertyValue) {
        // Casts to NumberPropertyValue and wraps the single result in a new ValidationResults.
        return new ValidationResults().addResult(getValidator().validateValue((NumberPropertyValue) propertyValue));
    }
}
