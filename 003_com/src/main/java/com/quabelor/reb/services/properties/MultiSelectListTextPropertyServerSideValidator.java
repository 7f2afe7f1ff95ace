/*
 * Checks a multi-select list value on the server. The shared client validator runs first; when it
 * passes and items were selected, every selected item must appear among the property's possible
 * values, or one error is added.
 */
package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.properties.ListPossibleValue;
import com.quabelor.reb.client.properties.validation.MultiSelectListTextPropertyValidator;
import com.quabelor.reb.client.properties.value.ListTextPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValueItem;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectListTextPropertyServerSideValidator extends
		PropertyServerSideValidator {
	private MultiSelectListTextPropertyValidator validator = null;

	public MultiSelectListTextPropertyServerSideValidator(
			PropertyService propertyService) {
		super(propertyService, new MultiSelectListTextPropertyValidator());
		// Kept as the subclass type so validateValue can call it without a cast.
		validator = (MultiSelectListTextPropertyValidator) getValidator();
	}

	@Override
	public ValidationResults validateValue(PropertyValue value) {
		ListTextPropertyValue listPropertyValue = (ListTextPropertyValue) value;

		ValidationResult result = validator.validateValue(listPropertyValue);

		if (result.isSuccess() && listPropertyValue.getValue() != null
				&& listPropertyValue.getValue().size() != 0) {
			boolean valueInPossibleValues = false;
			List<ListPossibleValue> possibleValues = listPropertyValue
					.getProperty().getPossibleValues();

			// A null list of possible values leaves the flag false, so any non-empty selection is
			// reported as not found.
			if (possibleValues != null) {
				valueInPossibleValues = true;
				List<String> valueStrings = new ArrayList<String>();
				for (ListPossibleValue pv : possibleValues) {
					valueStrings.add(pv.getValue());
				}

				for (PropertyValueItem propertyValueItem : listPropertyValue
						.getValue()) {
					// Matching is exact, without trimming; with possible values red and blue,
					// selecting red and green fails at green and stops there.
					if (!valueStrings
							.contains(propertyValueItem.getListValue())) {
						valueInPossibleValues = false;
						break;
					}
				}
			}

			if (!valueInPossibleValues) {
				result.addErrorMessage("valueSelectedNotFound");
			}
		}
		return new ValidationResults().addResult(result);
	}
}
