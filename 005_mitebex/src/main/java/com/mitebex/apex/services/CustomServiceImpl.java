package com.mitebex.apex.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomPage;
import com.mitebex.apex.model.CustomValue;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.CustomMessagingPanel;
import com.mitebex.apex.model.messaging.CustomMessagingPanelImpl;
import com.mitebex.apex.services.view.CustomService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Service layer over CustomDAO for custom attributes, fields, pages and messaging panels. Most
 * methods pass straight through to the DAO. The logic that lives here is the admin branching for
 * panels and pages and the ranking order of messaging panels.
 */
public class CustomServiceImpl implements CustomService {

	private CustomDAO customDao;

	/**
	 * Returns an attribute from a custom attribute ID.
	 * @param attributeId
	 * @return
	 */
	public Attribute getCustomAttribute(String attributeId)
	{
		return getCustomDao().getCustomAttribute(attributeId);
	}
	
	/**
	 * Returns a collection of CustomField objects that are in the organization.
	 * @param orgId
	 * @return
	 */
	public Collection<CustomField> getAllCustomFieldsInOrg(long orgId)
	{
		return getCustomDao().getAllCustomFieldsInOrg(orgId);
	}
	
	/**
	 * Returns a collection CustomAttributeCategory objects that are in the organization.
	 * @param orgId
	 * @return
	 */
	public Collection<CustomAttributeCategory> getAllCustomAttributeCategoriesInOrg(long orgId)
	{
		return getCustomDao().getAllCustomAttributeCategoriesInOrg(orgId);
	}
	
	/**
	 * Returns a collection Attribute objects that are in the organization.
	 * @param orgId
	 * @return
	 */
	public Collection<Attribute> getAllCustomAttributesInOrg(long orgId)
	{
		return getCustomDao().getAllCustomAttributesInOrg(orgId);
	}
	
	/**
	 * Returns a collection of custom field IDs in the given company.
	 * @param orgId
	 * @return
	 */
	public Collection<Long> getAllCustomFieldIDsInOrg(long orgId)
	{
		return getCustomDao().getAllCustomFieldIDsInOrg(orgId);
	}
	
	/**
	 * Returns a collection CustomAttributeCategory IDs that are in the organization.
	 * @param orgId
	 * @return
	 */
	public Collection<Long> getAllCustomAttributeCategoryIDsInOrg(long orgId)
	{
		return getCustomDao().getAllCustomAttributeCategoryIDsInOrg(orgId);
	}
	
	/**
	 * Returns a collection of Attribute IDs that are defined for the organization.
	 * @param orgId
	 * @return
	 */
	public Collection<Long> getAllCustomAttributeIDsInOrg(long orgId)
	{
		return getCustomDao().getAllCustomAttributeIDsInOrg(orgId);
	}
	
	/**
	 * Returns a collection of selected custom attributes based on a collection of custom attributes categories.
	 * @param selectedCategoryIds
	 * @return
	 */
	public List<Attribute> getSelectedCustomAttributes(Collection<String> selectedCategoryIds)
	{
		return getCustomDao().getAttributesForSelectedCategories(selectedCategoryIds);
	}  
	
	/**
	 * Returns a collection of custom attributes based on a collection of custom attribute IDs.
	 * @param attributeIds
	 * @return
	 */
	public Collection<Attribute> getCustomAttributes(Collection<String> attributeIds)
	{
		return getCustomDao().getCustomAttributes(attributeIds);
	}
	
	/**
	 * Returns a custom attribute category based on a custom attribute category ID.
	 * @param categoryId
	 * @return
	 */
	public CustomAttributeCategory getCustomAttributeCategory(String categoryId)
	{
		return getCustomDao().getCustomAttributeCategory(categoryId);		
	}
	
	/**
	 * Adds a value to the custom attribute category
	 * @param categoryId
	 * @param attribute
	 */		
	public void addCustomAttribute(String categoryId, String attribute)
	{
		getCustomDao().addCustomAttribute(categoryId,  attribute);
	}
	
	/**
	 * Removes an custom attribute object from the given custom attribute category and 
	 * then returns a collection of people who contain the same custom atrribute category 
	 * value.
	 * @param categoryId
	 * @param customAttribute
	 * @return
	 */
	public Collection<Person> removeCustomAttribute(String categoryId, Attribute customAttribute)
	{
		return getCustomDao().removeCustomAttribute(categoryId, customAttribute);
	}
	
	/**
	 * Adds a collection of new custom attributes to the given custom attribute category.
	 * @param categoryId
	 * @param attributes
	 */

	public void addCustomAttributes(String categoryId, Collection<Attribute> attributes)
	{
		getCustomDao().addCustomAttributes(categoryId, attributes);
		
	}
	
	/**
	 * Removes a particular custom attribute by ID from the given category and returns a
	 * collection of people that were associated with the custom attribute.
	 * @param categoryId
	 * @param attributeId
	 * @return
	 */
	public Collection<Person> removeCustomAttribute(String categoryId, String attributeId)
	{
		return getCustomDao().removeCustomAttribute(categoryId, attributeId);
	}

	/**
	 * Removes all custom attributes from the given custom attribute category.
	 * @param categoryId
	 * @return
	 */
	public Map<String, String> removeCustomAttributes(String categoryId)
	{
		return getCustomDao().removeCustomAttributes(categoryId);
	}

	/**
	 * Removes a given collection of custom attributes from a given custom attribute category.
	 * @param categoryId
	 * @param attributeIds
	 */
	public Map<String, String> removeCustomAttributes(String categoryId, Collection<String> attributeIds)
	{
		return getCustomDao().removeCustomAttributes(categoryId, attributeIds);
	}

	/**
	 * Finds people with values set to the given collection of custom field IDs.
	 * @param customFieldIds
	 * @return
	 */
 	public Map<CustomField, Collection<Person>> findPeopleWithCustomFields(Collection<String> customFieldIds)
	{
		return getCustomDao().findPeopleWithCustomFields(customFieldIds);
	}
	
	/**
	 * Save/Updates a custom attribute and custom attribute category.
	 * @param category
	 */
	
	public void saveOrUpdateCustomAttributeCategory(CustomAttributeCategory category) {
		getCustomDao().saveOrUpdateCustomAttributeCategory(category);		
	}
	
	/**
	 * Updates the name of a given custom attribute category by ID.
	 * @param customAttributeCategoryId
	 * @param name
	 */
	
	public void updateCustomAttributeName(String customAttributeCategoryId, String name) {
		 getCustomDao().updateCustomAttributeName(customAttributeCategoryId, name);	
	}
	
	/**
	 * Saves/Update a custom attribute object.
	 * @param customAttribute
	 */
	
	public void saveOrUpdateCustomAttribute(Attribute customAttribute) {
		getCustomDao().saveOrUpdateCustomAttribute(customAttribute);		
	}

	/**
	 * Save or Update a custom field object.
	 * @param customField
	 */
	public void saveOrUpdateCustomField(CustomField customField)
	{
		customDao.saveOrUpdateCustomField(customField);
	}
	
	/**
	 * Get a custom field by name.
	 * @param customFieldName
	 * @return
	 */
	@Override
	public CustomField getCustomFieldByName(String customFieldName) {
		return customDao.getCustomFieldByName(customFieldName);
	}
	
	/**
	 * Retrieves a collection of customized messaging panels.
	 *
	 * @param organization the organization to get the custom messaging panels of
	 * @param loggedInUser the user to get the panels for
	 * @return the collection of customized messaging panels
	 */
	public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization organization, Person loggedInUser)
	{
		// Company admins and super admins get every panel in the organization. Everyone else gets
		// the user-filtered DAO query. loggedInUser is dereferenced, so it must not be null.
		if(loggedInUser.isCompanyAdmin() || loggedInUser.isSuperAdmin())
		{
			return getCustomDao().getCustomMessagingPanels(organization);
		}
		return getCustomDao().getCustomMessagingPanels(organization, loggedInUser);
	}
	
	/**
	 * Returns a custom messaging panel based on name and the logged in user.
	 *
	 * @param panelName the panel name, corresponding to a message
	 * @param organization the organization that is managing the panel
	 * @param loggedInUser the user to get the panel for
	 * @return the custom messaging panel if it exists, null otherwise
	 */
	public CustomMessagingPanel getCustomMessagingPanel(String panelName, Organization organization, Person loggedInUser)
	{
		// Same admin rule as getCustomMessagingPanels. Admins look the name up across the whole
		// organization, and others only among panels filtered by user.
		if(loggedInUser.isCompanyAdmin() || loggedInUser.isSuperAdmin())
		{
			return getCustomDao().getCustomMessagingPanel(panelName, organization);
		}
		return getCustomDao().getCustomMessagingPanel(panelName, organization, loggedInUser);
	}

	/**
	 * Creates a custom messaging panel based on the creator and the EventDomain.
	 *
	 * @param creator the creator of the custom messaging panel
	 * @param eventDomain the event domain
	 * @return the new custom messaging panel
	 */
	public CustomMessagingPanel createCustomMessagingPanel(Person creator, EventDomain eventDomain)
	{
		// The panel is built in memory only. Storing it is left to the caller through
		// persistCustomMessagingPanel.
		CustomMessagingPanel customMessagingPanel = new CustomMessagingPanelImpl();
		customMessagingPanel.setOrganization(creator.getOrganization());
		customMessagingPanel.setEventDomain(eventDomain);
		// New panels go to the end of the order. If the creator can see panels ranked 1, 2 and 5,
		// the new one gets 6, and with none visible it gets 1. The highest rank is taken over the
		// creator's own view of the panels.
		customMessagingPanel.setRankingNumber(this.getHighestRankingNumber(creator.getOrganization(), creator) + 1);
		return customMessagingPanel;
	}
	
	/**
	 * Returns the highest ranking number in the company.
	 * @param org
	 * @param loggedInUser
	 * @return
	 */
	private int getHighestRankingNumber(Organization org, Person loggedInUser)
	{
		// Starting at 0 means the result is never negative. With no panels, or only panels ranked
		// below zero, this returns 0.
		int highest = 0;
		
		// Reads every visible panel. The sorted order plays no part in finding the maximum.
		for(CustomMessagingPanel cmp : getOrderedCustomMessagingPanels(org, loggedInUser))
		{
			if(cmp.getRankingNumber() >= highest)
			{
				highest = cmp.getRankingNumber();
			}
		}
		return highest;
	}
	
	/**
	 * Retrieves a custom messaging panel by ID.
	 *
	 * @param id the ID of the panel to pull
	 * @return the custom messaging panel
	 */
	public CustomMessagingPanel getCustomMessagingPanel(long id)
	{
		return getCustomDao().getCustomMessagingPanel(id);
	}
	
	/**
	 * Attaches the custom messaging panel to the session object.
	 *
	 * @param customMessagingPanel the panel to attach to the session object
	 * @return the session-aware attached object
	 */
	public CustomMessagingPanel attachCustomMessagingPanel(CustomMessagingPanel customMessagingPanel)
	{
		return getCustomDao().attachCustomMessagingPanel(customMessagingPanel);
	}
	
	/**
	 * Persists the custom messaging panel object to the database.
	 *
	 * @param customMessagingPanel the detached object to persist
	 */
	public void persistCustomMessagingPanel(CustomMessagingPanel customMessagingPanel)
	{
		getCustomDao().persistCustomMessagingPanel(customMessagingPanel);
	}
	
	/**
	 * Deletes a custom messaging panel from the database.
	 *
	 * @param customMessagingPanel the detached object to delete from the database
	 */
	public void deleteCustomMessagingPanel(CustomMessagingPanel customMessagingPanel)
	{
		getCustomDao().deleteCustomMessagingPanel(customMessagingPanel);
	}
	
	public CustomDAO getCustomDao() {
		return customDao;
	}

	/**
	 * The DAO is injected through this setter. No method checks it for null, so it must be set
	 * before any other call.
	 */
	public void setCustomDao(CustomDAO customDao) {
		this.customDao = customDao;
	}

	public CustomField getCustomField(String customFieldId) {
		return customDao.getCustomField(customFieldId);
	}
	
	public boolean checkIfCustomFieldNameExists(String name, Long customFieldId, Organization company) {
		return customDao.checkIfCustomFieldNameExists(name, customFieldId, company);
	}
	
	public boolean checkIfCustomAttributeCategoryNameExists(String name, Long customAttributeId, Long companyId){
		return customDao.checkIfCustomAttributeCategoryNameExists(name, customAttributeId, companyId);
	}
	
	public boolean checkIfCustomMessagingPanelNameExists(String name, Long customMessagingPanelId, Organization org){
		return customDao.checkIfCustomMessagingPanelNameExists(name, customMessagingPanelId, org);
	}

	/**
	 * Returns a collection custom pages based on a collection of custom page IDs.
	 * @param pageIds
	 * @return
	 */
 	public Collection<CustomPage> getCustomPages(Collection<String> pageIds)
	{
		return getCustomDao().getCustomPages(pageIds);
	}

	/**
	 * Returns a custom page based on the custom page ID.
	 * @param pageId
	 * @return
	 */
	public CustomPage getCustomPage(String pageId)
	{
		return getCustomDao().getCustomPage(pageId);
	}

	/**
	 * Attaches a page. Used to reattach a page to the current session.
	 * @param page
	 * @return
	 */
	public CustomPage attachCustomPage(CustomPage page)
	{
		return getCustomDao().attachCustomPage(page);
	}

	/**
	 * Persists a custom page.
	 * @param page
	 */
	public void persistCustomPage(CustomPage page)
	{
		getCustomDao().persistCustomPage(page);
	}

	/**
	 * Saves or updates a custom page.
	 * @param customPage
	 */
	public void saveOrUpdateCustomPage(CustomPage customPage)
	{
		getCustomDao().saveOrUpdateCustomPage(customPage);
	}

	/**
	 * Deletes a page.
	 * @param customPage
	 */
	public void deleteCustomPage(CustomPage customPage)
	{
		getCustomDao().deleteCustomPage(customPage);
	}

	public List<CustomPage> getCustomPagesInOrg(Organization org)
	{
		return getCustomDao().getCustomPagesInOrg(org);
	}

	/**
	 * Method returns a set of custom pages that are visible to the administrative 
	 * groups that get passed in. 
	 * @param roles
	 * @return
	 */
	public Collection<CustomPage> getCustomPagesForRoles(Collection<AdministrativeGroup> roles)
	{
		return getCustomDao().getCustomPagesForRoles(roles);
	}
	
	/**
	 * Method returns a set of custom pages that are visible to the user that doing the login
	 * taking into account that if the user is a company admin they should see ALL custom pages
	 * regardless of role assignment
	 * @param user
	 * @return
	 */
	public Collection<CustomPage> getCustomPagesForUser(Person user)
	{
		// Only company admins see every page in the organization here. Super admins, unlike in the
		// messaging panel methods, get pages through their administrative groups.
		if (user.isCompanyAdmin()) {
			return getCustomDao().getCustomPagesInOrg(user.getOrganization());
		} else {
			return getCustomDao().getCustomPagesForRoles(user.getAdministrativeGroups());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.CustomService#getCustomValueByExternalKey(java.lang.String, long)
	 */
	@Override
	public CustomValue getCustomValueByExternalKey(String externalKey, long orgId) {
		return getCustomDao().getCustomValueByExternalKey(externalKey, orgId);
	}

	/**
	 * Takes an attribute category name and value and finds the corresponding attribute object.
	 * @param category
	 * @param value
	 * @return
	 */
	public Attribute getAttributeByCategoryAndValue(String category, String value)
	{
		return getCustomDao().getAttributeByCategoryAndValue(category, value);
	}
	

	/**
	 * Takes an organization and person and returns a list of customer messaging panels in order they should be displayed.
	 * @param org
	 * @param loggedInUser
	 * @return
	 */
	public List<CustomMessagingPanel> getOrderedCustomMessagingPanels(Organization org, Person loggedInUser)
	{
		List<CustomMessagingPanel> panelsInOrder;
		// Copied into a new ArrayList so sorting never reorders the collection the DAO returned.
		// The copy also supports the indexed get used by setOrderForMessagingPanels.
		List<CustomMessagingPanel> panels = new ArrayList<CustomMessagingPanel>(getCustomMessagingPanels(org, loggedInUser));

		// Sorts ascending by ranking number, so rank 1 comes first. Collections.sort is stable, so
		// panels with equal numbers keep the order the DAO returned them in.
		Collections.sort(panels, new Comparator<CustomMessagingPanel>()
		{
			public int compare(CustomMessagingPanel cp1, CustomMessagingPanel cp2)
			{
				// Only the sign of the difference matters. Dividing by its absolute value maps 3 -
				// 7 = -4 to -1 and 7 - 3 = 4 to 1.
				int difference = (cp1.getRankingNumber() - cp2.getRankingNumber());

				//equal ranking numbers
				if(difference == 0)
				{
					return 0;
				}

				//normalize the difference to -1 or 1
				return difference / Math.abs(difference);
			}
		});

		panelsInOrder = panels;

		return panelsInOrder;
	}

	/**
	 * Takes a list of pages ranks and saves them in that order against a particular organization and person.
	 * @param org
	 * @param loggedInUser
	 * @param pageRanks
	 */
	public void setOrderForMessagingPanels(Organization org, Person loggedInUser, String[] pageRanks)
	{
		// pageRanks holds 1-based positions in this current order, one entry per new slot. For
		// {"3", "1", "2"}, the panel now third becomes rank 1, the first becomes 2 and the second
		// becomes 3.
		List<CustomMessagingPanel> pagesByRank = getOrderedCustomMessagingPanels(org, loggedInUser);

		// Panels whose positions are not listed keep their old ranking numbers. If a position
		// appears twice, that panel ends with the later slot.
		for(int i = 0; i < pageRanks.length; ++i)
		{
			// Integer.valueOf throws NumberFormatException for a non-numeric entry. A position of
			// 0 or above the list size throws IndexOutOfBoundsException. Panels changed before the
			// failure keep their new numbers in memory.
			CustomMessagingPanel p = pagesByRank.get(Integer.valueOf(pageRanks[i]) - 1);
			p.setRankingNumber(i + 1);
			// Reattaches each changed panel to the session. This method makes no separate persist
			// call.
			attachCustomMessagingPanel(p);
		}
	}
	
}
