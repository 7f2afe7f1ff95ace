/*
 * Validates hierarchy properties and their values on the server. It combines the shared hierarchy
 * validator's checks with a lookup in the stored hierarchy tree. Property validation adds a
 * category check to the superclass results. Value validation runs the basic value check, then
 * walks the tree from the root one selected value per level.
 */
package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.properties.HierarchyProperty;
import com.quabelor.reb.client.properties.HierarchyTreeNode;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.value.HierarchyPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.services.properties.validator.HierarchyPropertyValidator;

public class HierarchyPropertyServerSideValidator extends
		PropertyServerSideValidator {
	public HierarchyPropertyServerSideValidator(PropertyService propertyService) {
		super(propertyService, new HierarchyPropertyValidator());
	}

	@Override
	protected HierarchyPropertyValidator getValidator() {
		// The cast holds because the constructor hands a HierarchyPropertyValidator to the
		// superclass.
		return (HierarchyPropertyValidator) super.getValidator();
	}

	@Override
	public ValidationResults validateProperty(Property property) {
		HierarchyProperty hierarchyProperty = (HierarchyProperty) property;
		ValidationResults results = super.validateProperty(hierarchyProperty);
		results.addResult(validateCategories(hierarchyProperty));
		return results;
	}

	public ValidationResult validateCategories(HierarchyProperty property) {
		return getValidator().validateCategories(property);
	}

	@Override
	public ValidationResults validateValue(PropertyValue value) {
		HierarchyPropertyValue hierarchyPropertyValue = (HierarchyPropertyValue) value;

		ValidationResult result = getValidator().validateValue(
				hierarchyPropertyValue);

		// The tree is fetched only when the basic check passed and at least one value was
		// selected; a null or empty selection returns the basic result unchanged.
		if (result.isSuccess()
				&& hierarchyPropertyValue.getValue() != null
				&& hierarchyPropertyValue.getValue().size() > 0) {
			HierarchyTreeNode node = getService().retrieveHierarchyTree(
					value.getProperty().getId());
			// Each selected value must match a child of the previously matched node
			for (String selectedValue : hierarchyPropertyValue.getValue()) {
				// Example: selections A then B succeed only if A is a child of the root and B is a
				// child of A; stopping at the first miss yields a single error.
				node = findNodeWithMatchingValue(node, selectedValue);
				if (node == null) {
					result.addErrorMessage("valueSelectedNotFound");
					break;
				}
			}
		}
		return new ValidationResults().addResult(result);
	}

	private HierarchyTreeNode findNodeWithMatchingValue(HierarchyTreeNode node,
			String selectedValue) {
		for (HierarchyTreeNode childNode : node.getChildNodes()) {
			// Both sides are trimmed, so a stored " A " matches a selected "A"; when children
			// repeat a value, the first one found wins.
			if (childNode.getValue().trim().equals(selectedValue.trim())) {
				return childNode;
			}
		}
		return null;
	}
}
