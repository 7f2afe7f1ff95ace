package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.validation.PropertyValidator;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

/**
 * Server side validator for properties.
 *
 *
 */
public class PropertyServerSideValidator {

	private PropertyValidator validator;

	private PropertyService service;

	public PropertyServerSideValidator(final PropertyService service) {
		// Uses a new default PropertyValidator.
		this(service, new PropertyValidator());
	}

	/**
	 * Lets a different validator be supplied in place of the default.
	 */
	protected PropertyServerSideValidator(final PropertyService service,
			final PropertyValidator validator) {
		this.service = service;
		this.validator = validator;
	}

	/**
	 * All three checks always run, and every result is collected, not only the first failure.
	 */
	public ValidationResults validateProperty(final Property property) {
		final ValidationResults results = new ValidationResults();

		results.addResult(validateName(property));
		results.addResult(validateDescription(property));
		results.addResult(validateHelpText(property));

		return results;

	}

	public ValidationResult validateName(final Property property) {
		final ValidationResult result = validator.validateName(property);
		// The uniqueness query runs only after the basic name checks pass, so an invalid name
		// never reaches the database. The added error is the message key "nameAlreadyInUse".
		if (result.isSuccess() && !service.isPropertyNameUnique(property)) {
			result.addErrorMessage("nameAlreadyInUse");
		}

		return result;
	}

	public ValidationResult validateDescription(final Property property) {
		return validator.validateDescription(property);
	}

	public ValidationResult validateHelpText(final Property property) {
		return validator.validateHelpText(property);
	}

	protected PropertyValidator getValidator() {
		return this.validator;
	}

	protected PropertyService getService() {
		return service;
	}

	protected void setService(final PropertyService service) {
		this.service = service;
	}

	public ValidationResults validateValue(final PropertyValue propertyValue) {
		return new ValidationResults().addResult(validator.validateValue(propertyValue));
	}

	/**
	 * Will retrieve an uncached copy of the property from the db for performing validations that require removing an existing copy of the property
	 *
	 * @param <T> type of property
	 * @param property the property to get the uncached copy of
	 * @return
	 * 		An uncached copy of the property from the db for performing validations.  Null if none was found
	 */
	protected <T extends Property> T getPersistedProperty(final T property) {
		// Reads through a new session, so the result is the stored state even if the same property
		// is already loaded. The cast is unchecked.
		return (T) service.getByIdNoCache(property.getId());
	}
}
