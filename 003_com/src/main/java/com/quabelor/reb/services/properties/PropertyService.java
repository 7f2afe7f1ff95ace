/*
 * Declares lookups of properties by application, by person profile UUID, and by id with or without
 * a cache. It also covers deletion that can throw PropertyInUseException and persisting that can
 * throw ValidationException. Checks of values and names, regular expression helpers, and reads of
 * hierarchy categories, values and trees complete the set.
 */
package com.quabelor.reb.services.properties;

import com.mitebex.apex.exceptions.PropertyInUseException;
import com.quabelor.reb.client.properties.HierarchyListItemDTO;
import com.quabelor.reb.client.properties.HierarchyTreeNode;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import java.util.List;
import java.util.Set;

/**
 * The properties of applications and person profiles: lookup, validation, saving and use.
 */
public interface PropertyService
{
    List<Property> retrievePropertiesByApplicationId(long applicationId);

    List<Property> retrieveFullPropertiesByApplicationId(long applicationId);

    List<Property> retrievePropertiesByProfileId(GwtFriendlyUuid personProfileUuid);

    Property getById(long propertyId);

    void deleteById(long propertyId) throws PropertyInUseException;

    void persist(Property property) throws ValidationException;

    /**
     * Returns every result in one ValidationResults rather than throwing. The overload also takes
     * a set of language Strings.
     */
    ValidationResults validateProperties(List<PropertyValue> propertyValues);

    ValidationResults validateProperties(List<PropertyValue> propertyValues, Set<String> languages);

    boolean isPropertyNameUnique(Property property);

    boolean isValidRegularExpression(String regex);

    /**
     * Takes a list of values and one regex, and gives a single boolean for the whole list.
     */
    boolean isMatchRegularExpression(List<String> values, String regex);

    void setPropertyName(long propertyId, String newName) throws ValidationException;

    List<String> retrieveHierarchyCategories(long propertyId);

    /**
     * parentNodeId is a boxed Long, matching HierarchyPossibleValue, where a null parent marks a
     * top-level node.
     */
    List<HierarchyListItemDTO> retrieveHierarchyValues(Long parentNodeId, long propertyId, long messagePanelId, GwtFriendlyUuid scenarioId);

    HierarchyTreeNode retrieveHierarchyTree(long propertyId);

    /**
     * NumberPropertyServerSideValidator calls this before comparing a changed minimum with the
     * persisted property.
     */
    boolean isInUseByPersonProfile(Property property);

    Property getByIdNoCache(long propertyId);
}
