package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.panel.PanelSection;
import com.quabelor.reb.client.panel.PanelSectionItem;
import com.quabelor.reb.client.properties.HierarchyProperty;
import com.quabelor.reb.client.properties.HierarchyPropertyDTO;
import com.quabelor.reb.client.properties.ListTextProperty;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.PropertyThinDTO;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.HierarchyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for coverting property models to DTOs.
 * @see com.quabelor.reb.client.properties.Property
 * @see com.quabelor.reb.client.properties.PropertyThinDTO
 * @see com.quabelor.reb.client.properties.HierarchyProperty
 *
 *
 */
public class PropertyDTOUtil {

	/**
	 * Used to reload stored properties when a thin DTO is converted back to a model.
	 */
	private final PropertyService propertyService;

	public PropertyDTOUtil(final PropertyService propertyService) {
		super();
		this.propertyService = propertyService;
	}

    /**
     * A hierarchy DTO becomes a new model built from the DTO. A thin DTO is applied to the stored
     * property with the same id, which must exist. Any other property is returned as is.
     */
    public Property convertDtoToModel(Property property) throws ValidationException {


		Property propertyToPersist;
		if (property instanceof HierarchyPropertyDTO) {
			propertyToPersist = new HierarchyProperty((HierarchyPropertyDTO) property);
		} else if (property instanceof PropertyThinDTO) {
			propertyToPersist = propertyService.getById(property.getId());
			mergePropertyValues((PropertyThinDTO) property, propertyToPersist);
		} else {	// no dto
			propertyToPersist = property;
		}
		return propertyToPersist;
	}

	/**
	 * Only description, help text and the validate flag are taken from the DTO. All other fields
	 * keep their stored values.
	 */
	private static void mergePropertyValues(final PropertyThinDTO propertyThinDto, final Property retrievedProperty) {
		retrievedProperty.setDescription(propertyThinDto.getDescription());
		retrievedProperty.setHelpText(propertyThinDto.getHelpText());
		retrievedProperty.setValidate(propertyThinDto.getValidate());
	}

	/**
	 * Replaces the property DTOs of the section items with full property objects
	 *
	 * @param section the section for which to replace DTOs.
	 * @throws ValidationException
	 */
	public void convertDtoToModelPanelSection(
			final PanelSection section) throws ValidationException {

		// Items are changed in place; nothing is returned.
		for (final PanelSectionItem item : section.getItems()) {
			final Property retrievedProperty = convertDtoToModel(item.getProperty());
			item.setProperty(retrievedProperty);
		}
	}

	/**
	 * Replaces the properties of the section items with thin DTO versions
	 *
	 * @param items items to convert
	 * @return converted items
	 */
	public static List<PanelSectionItem> convertSectionItemListToThinDto(final List<PanelSectionItem> items) {
		// The returned list holds the same item objects, which are modified in place. Each item's
		// panel section also has cleanCollections called on it.
		final List<PanelSectionItem> result = new ArrayList<PanelSectionItem>();
		for (final PanelSectionItem item : items) {
			final Property retrievedProperty = convertModelToThinDto(item.getProperty());
			item.setProperty(retrievedProperty);
			item.getPanelSection().cleanCollections();
			result.add(item);
		}

		return result;
	}

	/**
	 * Converts a list of property models to thinDTO versions
	 *
	 * @param resultFromDb the list of property models
	 * @return thinDTO list
	 */
	public static List<Property> convertModelListToThinDto(final List<Property> resultFromDb) {
		final List<Property> result = new ArrayList<Property>();
		for (final Property property : resultFromDb) {
			final Property propertyToAdd = convertModelToThinDto(property);
			result.add(propertyToAdd);
		}
		return result;
	}

	/**
	 * Converts a property model to a thin DTO
	 *
	 * @param property the property to convert
	 * @return the converted property
	 */
	public static Property convertModelToThinDto(final Property property) {
		// A hierarchy property becomes a thin DTO, so its tree and categories are not carried. A
		// list text property is cleaned and returned as the same object.
		if (property instanceof HierarchyProperty) {
			return new PropertyThinDTO(property);
		} else if (property instanceof ListTextProperty) {
			((ListTextProperty)property).cleanCollections();
			return property;
		}
		return property;
	}

	/**
	 * Converts a property model to a full DTO
	 *
	 * @param property the property to convert
	 * @return the converted property
	 */
	public static Property convertModelToFullDto(final Property property) {
		// The tree is flattened into one string using the property's delimiter character.
		// Categories are copied into a new list.
		if (property instanceof HierarchyProperty) {
			final HierarchyPropertyDTO dto = new HierarchyPropertyDTO(property);
			dto.setDelimiter(((HierarchyProperty)property).getDelimiter());
			dto.setHierarchyValues(HierarchyUtil.convertToString(((HierarchyProperty)property).getRootNode(), ((HierarchyProperty)property).getDelimiterChar()));
			dto.setCategories(new ArrayList<String>(((HierarchyProperty)property).getCategory()));
			return dto;
		} else if (property instanceof ListTextProperty) {
			((ListTextProperty)property).cleanCollections();
			return property;
		}
		return property;
	}


}
