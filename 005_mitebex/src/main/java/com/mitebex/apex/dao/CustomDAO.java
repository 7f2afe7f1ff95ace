package com.mitebex.apex.dao;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomPage;
import com.mitebex.apex.model.CustomValue;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.CustomMessagingPanel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data access for custom attributes, attribute categories, custom fields, messaging panels, pages
 * and values. Several overloads differ only in a parameter's reference type.
 * removeCustomAttribute(String, Attribute) and removeCustomAttribute(String, String) make a call
 * with a literal null second argument ambiguous, so it will not compile without a cast.
 * getCustomField(String) and getCustomField(long) are told apart by primitive versus reference
 * type. getCustomMessagingPanel(long) is separate from the name and Organization lookups. The
 * check*NameExists methods take a boxed Long id that may be null, while the getAll*InOrg methods
 * take a primitive long orgId. checkIfCustomAttributeCategoryNameExists scopes by a Long orgId,
 * but the field and panel checks take an Organization. Callers building a duplicate check for a
 * new, unsaved object pass null as the id.
 */
public interface CustomDAO {

    /**
     * Get a single attribute based on name. 
     * @param name of the attribute
     * @return the attribute.
     */
    public Attribute getCustomAttribute(String name);
    
    /**
     * Get all the custom field objects in an org.
     * @param orgId 
     * @return A collection of custom field objects.
     */
    public Collection<CustomField> getAllCustomFieldsInOrg(long orgId);    
    
    /**
     * Get all the attribute category objects in an org. 
     * @param orgId
     * @return A collection of attribute category objects.
     */
    public Collection<CustomAttributeCategory> getAllCustomAttributeCategoriesInOrg(long orgId);

    /**
     * Get custom attributes by orgId
     * @param orgId
     * @return
     */
    public Collection<Attribute> getAllCustomAttributesInOrg(long orgId);

    /**
     * Get IDs by orgId
     * @param orgId
     * @return
     */
    public Collection<Long> getAllCustomFieldIDsInOrg(long orgId);
    
    /**
     * Get attribute category IDs by orgId
     * @param orgId
     * @return
     */
    public Collection<Long> getAllCustomAttributeCategoryIDsInOrg(long orgId);

    /**
     * Get attribute IDs by orgId
     * @param orgId
     * @return
     */
    public Collection<Long> getAllCustomAttributeIDsInOrg(long orgId);
 
    /**
     * A specific method or getting a list of attributes based on category strings
     * @param categoryNames A collection of Strings.
     * @return A collection of Attribute Objects
     */
    public Collection<Attribute> getCustomAttributes(Collection<String> categoryNames);
    
    /**
     * Used for getting a customAttributeCategory without constructing a new object
     * @param name the name of the category being searched for
     * @return the CustomAttributeCategory associated with the categoryName, null if one could not be found with that name
     */
    public CustomAttributeCategory getCustomAttributeCategory(String name);
    
    /**
     * Method that takes a string namespace and a string category, builds an instance of the CustomAttributeCategory that they can 
     * pass that in as a category.
     * @param attributeCategoryNamespace - key for and / or namespace for the associated category string that's passed in.
     * @param attributeCategory - the category name
     * 
     */
    public void addCustomAttribute(String attributeCategoryNamespace, String attributeCategory);    

    /**
     * This will remove an attribute instance from the list of custom attributes on the passed in string key (cc num, personkey, etc) 
     * and return us back a collection of Person Objects with the removed attribute.
     * @param  personKey - possible person key to remove orphaned attributes for the CC Num, Personal Key, etc..
     * @param  customAttribute - the CustomAttribute to be removed
     * @return - A collection of person objects (what was modified).
     */
    public Collection<Person> removeCustomAttribute(String personKey, Attribute customAttribute);
    
    /**
     * This will remove attributes from the list of custom attributes on the passed in string key (cc num, personkey, etc).
     *    
     * @param  personKey - possible person key to remove orphaned attributes for the CC Num, Personal Key, etc..
     * @return - a map of attributes that were actually removed and the person keys that they were removed from. 
     */
    public Map<String, String> removeCustomAttributes(String personKey);

    /**
     * Adds custom attributes 
     *    
     * @param  personKeys 
     * @param  attribute the attributes to be added
     */
    public void addCustomAttributes(String personKeys, Collection<Attribute> attribute);
    
    /**
     * This will remove a custom attribute from the list of custom attributes on the passed in string key (cc num, personkey, etc) 
     * and return us back a collection of Person Objects with the removed attribute.
     *    Example:
     *       removeCustomAttribute("YYY", "ALL" || "Custom Groups");
     *    
     *       So "YYY" can be the CC whereas "ALL" could be the attribute category, 
     *       so in this case removeCustomAttribute("YYY", "ALL"); would remove all custom attributes for the "YYY" personKey.
     * @param  personKey - Person Key to remove an orphaned attributes for the CC Num, Personal Key, etc..
     * @param  attributeName - the customAttribute name to be removed
     * @return - A collection of person objects (what was modified).
     */    
    public Collection<Person> removeCustomAttribute(String personKey, String attributeName);

    /**
     * This will remove attributes from the list of custom attributes on the passed in string key (cc num, personkey, etc).
     * @param  personKey - possible person key to remove orphaned attributes for the CC Num, Personal Key, etc..
     * @param  attributeValues - the attributes to be removed from the list of custom attributes present.
     * @return - a map of attributes that were actually removed and the person keys that they were removed from. 
     */
    public Map<String, String> removeCustomAttributes(String personKey, Collection<String> attributeValues);    
    
    /**
     * This method will take in a Collection of Strings and return a map of custom fields to the people that have them.
     * @param fakeObjects - a Collection of Strings that should point to the list of CC's to check for custom fields to.
     * @return - A map of CustomField to the Person objects that have it
     */    
    public Map<CustomField, Collection<Person>> findPeopleWithCustomFields(Collection<String> fakeObjects);    
    
    /**
     * A method to save or update a custom init attribute category
     * 
     * @param category - The attribute category to be used in the save / update
     */
    public void saveOrUpdateCustomAttributeCategory(CustomAttributeCategory category);    

    /**
     * A method to update all attribute category names where the attribute is referenced by its name
     * 
     * @param oldName - The old name of the attribute, to be used in the query
     * @param newName - The attribute category to be used in the set statement
     */
    public void updateCustomAttributeName(String oldName, String newName);   
    
    /**
     * A method to save or update a custom init attribute
     * 
     * @param attribute - The attribute to be saved or updated
     */
    public void saveOrUpdateCustomAttribute(Attribute attribute);
    
    /**
     * Get a single custom Field based on name.
     * @param customFieldName
     * @return CustomField
     */
    public CustomField getCustomField(String customFieldName);

    /**
     * Get a single custom Field based on id.
     * @param id
     * @return CustomField
     */
    public CustomField getCustomField(long id);

    
    /**
     * Get a single custom fields based on field name.
     * @param name of the field that is being obtained from the database.
     * @return the CustomField with the name passed in.
    */
    public CustomField getCustomFieldByName(String name);

    /**
     * @return the custom field of the organization with the given name, ignoring case, or null
     */
    public CustomField getCustomFieldByName(String name, Long orgId);

    
    /**
     * Save or update a custom field.
     * @param customFields
     */
    public void saveOrUpdateCustomField(CustomField customFields);
    

    /**
     * This method will take in a list of strings that are custom attribute category names and will return us 
     * a collection of custom attribute categories. The calling code will have to iterate through these.
     *    
     * @param  - attributeNames are the list of custom attribute categories used by the keying system.
     * @return - Collection of CustomAttributeCategory objects. 
     */      
    public Collection<CustomAttributeCategory> getAttributeCategories(Collection<String> attributeNames);
    
    /**
     * This method will take in a list of Strings as an parameter and return out a list of the attributes of the selected categories.
     * 
     * @param  attributeCategories are the list of categories.
     * 
     * @return List of attributes 
     */
    public List<Attribute> getAttributesForSelectedCategories(Collection<String> attributeCategories);
    

    /**
     * This method will get a custom messaging panel that will have its values replaced for a given person / alarm.
     * 
     * @param  messagingPanelName - the name of the messaging panel
     * @param  org - the org that the panel belongs to
     * @return the requested CustomMessagingPanel
     */
	public CustomMessagingPanel getCustomMessagingPanel(String messagingPanelName, Organization org);

    /**
     * This method will get a custom messaging panel that will have its values replaced for a given person / alarm.
     * 
     * @param  messagingPanelName - the name of the messaging panel
     * @param  org - the org that the panel belongs to
     * @param  personToFilterBy - the user that the panel is filtered for
     * @return the requested CustomMessagingPanel
     */
	public CustomMessagingPanel getCustomMessagingPanel(String messagingPanelName, Organization org, Person personToFilterBy);

	/**
     * This method will get a collection of custom messaging panels that will have its values replaced for a given person.
     * 
     * @param  org - the org that the panel belongs to
     * @param  person - the person that will be used to filter the custom messaging panel
     * @return a collection of CustomMessagingPanel
     */
	public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization org, Person person);

	/**
	 * This method will get a collection of custom messaging panels belonging to a particular organization
	 * @param org - the org we would like to grab all CustomMessagingPanels for
	 * @return a collection of CustomMessagingPanel for the org. If none present, an empty collection is returned
	 */
	public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization org);
	
	/**
	 * This method gets a custom messaging panel from the database with the given id. If not found, null is returned
	 * @param id - the id of the custom messaging panel
	 * @return a CustomMessagingPanel
	 */
	public CustomMessagingPanel getCustomMessagingPanel(long id);

	/**
	 * This method attaches the custom messaging panel to the current hibernate session
	 * @param panel - the custom messaging panel we would like to attach
	 * @return the attached CustomMessagingPanel
	 */
	public CustomMessagingPanel attachCustomMessagingPanel(CustomMessagingPanel panel);
	
	/**
	 * This method persists a CustomMessagingPanel and calls save or update as needed
	 * @param panel - the CustomMessagingPanel we would like to persist
	 */
	public void persistCustomMessagingPanel(CustomMessagingPanel panel);
	
	/**
	 * This method deletes a custom messaging panel
	 * @param panel - the custom messaging panel we would like to delete
	 */
	public void deleteCustomMessagingPanel(CustomMessagingPanel panel);
    
	/**
	 * This method checks if there is a custom field with the given name and organization, but with a different id, exists
	 * @param customFieldName - the name of the custom field being checked for
	 * @param customFieldId - the id of the custom field we would like to check for. It could be null in which case if there is a custom field
	 * with the same name in the db, this method will return false
	 * @param org - the organization the CustomField belongs to
	 * @return true if a CustomField exists with the same name and organization but different id
	 */
    public boolean checkIfCustomFieldNameExists(String customFieldName, Long customFieldId, Organization org);
    
    /**
     * This method checks if there is a custom attribute category with the given name that belongs to the selected organization. This is used to prevent
     * duplicate category names
     * @param groupName - the name of the category that will be compared against
     * @param groupId - the id of the category we would like to check for. It could be null in which case if there is a category with the same name in the db 
     * this method will return false 
     * @param orgId - the id of the Organization the category belongs to
     * @return true if there is already another category with the same name belonging to the same organization
     */
    public boolean checkIfCustomAttributeCategoryNameExists(String groupName, Long groupId, Long orgId);
    
    /**
     * This method will check if a CustomMessagingPanel exists with the given name and organization, but with a different id
     * @param panelName - the name of the panel
     * @param panelId - the id of the panel. It could be null in which case if there is an panel with the same name
     * in the org in the db this method will return false
     * @param org - the organization the panel belongs to
     * @return true if a panel already exists with the given name in the Organization, but with a different id
     */
    public boolean checkIfCustomMessagingPanelNameExists(String panelName, Long panelId, Organization org);
    
    /**
     * Used for getting a CustomPage without constructing a new object
     * @param customPageNames
     * @return
     */
    public Collection<CustomPage> getCustomPages(Collection<String> customPageNames);
    
    
    /**
     * Looks a page up by name alone, with no Organization, unlike getCustomPagesInOrg.
     */
    public CustomPage getCustomPage(String customPageName);
    
    /**
     * Returns a page. Keep the returned reference rather than assuming it is the argument, as with
     * attachCustomMessagingPanel.
     */
    public CustomPage attachCustomPage(CustomPage customPage);    
    
    /**
     * persistCustomPage and saveOrUpdateCustomPage are separate operations on the same type, and
     * neither returns a page.
     */
    public void persistCustomPage(CustomPage customPage);   
    
    public void saveOrUpdateCustomPage (CustomPage customPage);    
    
    /**
     * Takes the entity. No delete by id is declared for pages.
     */
    public void deleteCustomPage(CustomPage customPage);
    
	/**
	 * This method gets the CustomPages belonging to an organization. If no CustomPages belong to that organization
	 * this method returns back an empty list
	 * 
	 * @param inOrg - the organization that the CustomPages are retrieved for
	 * @return a List of CustomPages belonging to the organization
	 */    
    public List<CustomPage> getCustomPagesInOrg(Organization inOrg);

    
	/**
	 * This method gets all of the pages for a person that are associated to a collection of roles.
	 * @param userAdminGroups - a collection of AdministrativeGroups that the user belongs to.
	 * @return a Collection of Pages associated with the person based on their roles.
	 */    
	public Collection<CustomPage> getCustomPagesForRoles(Collection<AdministrativeGroup> userAdminGroups);
    
    /**
     * This method is used to get a CustomValue by external key and Custom Field Id
     * @param externalKey - the external key of the CustomValue we are loading.
     * @param customFieldId - the id of the custom field the value belongs to.
     * @return a Custom Value object.
     */
    public CustomValue getCustomValueByExternalKey(String externalKey, long customFieldId);
    
    /**
     * This will get a single attribute based on the category and value of the attribute.  If
     * no attribute is associated to the category and value, a null object is returned.
     * @param category of the attribute we are looking for
     * @param value key of the attribute we are looking for
     * @return the attribute if it exists otherwise null
     */
		public Attribute getAttributeByCategoryAndValue(String category, String value);
}
