package com.mitebex.apex.services.view;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomPage;
import com.mitebex.apex.model.CustomValue;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.CustomMessagingPanel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Custom Service is used for operations involving custom fields, attributes, and messaging panels.
 */
public interface CustomService {

    /**
     * Gets a CustomAttribute by its name.
     *
     * @param name Name of the CustomAttribute we are looking for.
     * @return CustomAttribute with the given name.
     */
    public abstract Attribute getCustomAttribute(String name);

    /**
     * Gets all the custom fields in the given organization.
     *
     * @param organizationId Unique ID of the organization that is going to be searched.
     * @return Custom fields in the given organization.
     */
    public abstract Collection<CustomField> getAllCustomFieldsInOrg(long organizationId);

    public abstract Collection<CustomAttributeCategory> getAllCustomAttributeCategoriesInOrg(long organizationId);

    public abstract Collection<Attribute> getAllCustomAttributesInOrg(long organizationId);

    /**
     * These ID variants return Long ids only, not the entities.
     */
    public abstract Collection<Long> getAllCustomFieldIDsInOrg(long organizationId);

    public abstract Collection<Long> getAllCustomAttributeCategoryIDsInOrg(long organizationId);

    public abstract Collection<Long> getAllCustomAttributeIDsInOrg(long organizationId);

    /**
     * Takes attribute names and returns Attribute objects for them.
     */
    public abstract Collection<Attribute> getCustomAttributes(Collection<String> attributeNames);

    public abstract CustomAttributeCategory getCustomAttributeCategory(String name);

    /**
     * Person ids in this group are Strings, not the long ids used by the org-level lookups.
     */
    public abstract void addCustomAttribute(String personId, String attributeName);

    /**
     * Overloaded with removeCustomAttribute(String, String), whose first argument is a custom
     * field id. A literal null second argument matches both forms and does not compile.
     */
    public abstract Collection<Person> removeCustomAttribute(String personId, Attribute attr);

    /**
     * The one-argument form takes a person id. The two-argument overload below takes an attribute
     * value and a collection of authorized names instead.
     */
    public abstract Map<String, String> removeCustomAttributes(String personId);

    public abstract Map<CustomField, Collection<Person>> findPeopleWithCustomFields(Collection<String> fieldNames);

    public abstract void addCustomAttributes(String personId, Collection<Attribute> attributes);

    public abstract Collection<Person> removeCustomAttribute(String customFieldId, String value);

    public abstract Map<String, String> removeCustomAttributes(String attributeValue, Collection<String> authorizedNames);

    public abstract void saveOrUpdateCustomAttributeCategory(CustomAttributeCategory category);

    public abstract void updateCustomAttributeName(String oldName, String newName);

    public abstract void saveOrUpdateCustomAttribute(Attribute attribute);

    public abstract void saveOrUpdateCustomField(CustomField customField);

    /**
     * Gets the CustomField that has the given name.
     *
     * @param name Name of the CustomField that is going to be searched.
     * @return CustomField that has the given name.
     */
    public abstract CustomField getCustomField(String name);

    /**
     * Gets the CustomField that has the given name.
     *
     * @param fieldName Name of the CustomField that is going to be searched.
     * @return CustomField that has the given name.
     */
    public abstract CustomField getCustomFieldByName(String fieldName);

    /**
     * Organization ids are passed as Strings here.
     */
    public abstract List<Attribute> getSelectedCustomAttributes(Collection<String> orgIDs);

    /**
     * Looks the panel up by name within an organization and person; the long overload looks it up
     * by panel id.
     */
    public abstract CustomMessagingPanel getCustomMessagingPanel(String oldName, Organization organization, Person person);

    public abstract CustomMessagingPanel createCustomMessagingPanel(Person requestingPerson, EventDomain eventDomain);

    public abstract Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization organization, Person person);

    public abstract CustomMessagingPanel getCustomMessagingPanel(long panelId);

    public abstract CustomMessagingPanel attachCustomMessagingPanel(CustomMessagingPanel customMessagingPanel);

    public abstract void persistCustomMessagingPanel(CustomMessagingPanel newCustomMessagingPanel);

    public abstract void deleteCustomMessagingPanel(CustomMessagingPanel customMessagingPanel);

    /**
     * Takes both a boxed org id and an Organization, so either can be null at compile time.
     */
    public abstract boolean checkIfCustomFieldNameExists(String customField, Long orgId, Organization organization);

    /**
     * categoryId and organizationId are boxed Longs, so null is a legal argument.
     */
    public abstract boolean checkIfCustomAttributeCategoryNameExists(String categoryName, Long categoryId,
            Long organizationId);

    /**
     * panelId is a boxed Long, so null compiles here.
     */
    public abstract boolean checkIfCustomMessagingPanelNameExists(String panelName, Long panelId, Organization organization);

    public abstract Collection<CustomPage> getCustomPages(Collection<String> filteredCustomPages);

    public abstract CustomPage getCustomPage(String usersCustomPage);

    public abstract CustomPage attachCustomPage(CustomPage customPage);

    public abstract void persistCustomPage(CustomPage customPage);

    public abstract void saveOrUpdateCustomPage(CustomPage customPage);

    public abstract void deleteCustomPage(CustomPage customPage);

    public abstract List<CustomPage> getCustomPagesInOrg(Organization organization);

    public abstract Collection<CustomPage> getCustomPagesForRoles(Collection<AdministrativeGroup> memberships);

    public abstract Collection<CustomPage> getCustomPagesForUser(Person person);

    /**
     * The external key is looked up within one custom field, given by its primitive id.
     */
    public abstract CustomValue getCustomValueByExternalKey(String externalKey, long customFieldId);

    public abstract Attribute getAttributeByCategoryAndValue(String category, String value);

    public abstract void setOrderForMessagingPanels(Organization organization, Person person, String[] tabOrder);

    public abstract List<CustomMessagingPanel> getOrderedCustomMessagingPanels(Organization organization, Person person);
}
