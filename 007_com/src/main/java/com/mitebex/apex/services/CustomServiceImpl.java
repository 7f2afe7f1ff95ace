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
 * Service class for handling Custom Object data.
 */
public class CustomServiceImpl implements CustomService
{

  private CustomDAO customDao;

  public Attribute getCustomAttribute(String name)
  {
    return getCustomDao().getCustomAttribute(name);
  }

  public Collection<CustomField> getAllCustomFieldsInOrg(long orgId)
  {
    return getCustomDao().getAllCustomFieldsInOrg(orgId);
  }

  public Collection<CustomAttributeCategory> getAllCustomAttributeCategoriesInOrg(long orgId)
  {
    return getCustomDao().getAllCustomAttributeCategoriesInOrg(orgId);
  }

  public Collection<Attribute> getAllCustomAttributesInOrg(long orgId)
  {
    return getCustomDao().getAllCustomAttributesInOrg(orgId);
  }

  public Collection<Long> getAllCustomFieldIDsInOrg(long orgId)
  {
    return getCustomDao().getAllCustomFieldIDsInOrg(orgId);
  }

  public Collection<Long> getAllCustomAttributeCategoryIDsInOrg(long orgId)
  {
    return getCustomDao().getAllCustomAttributeCategoryIDsInOrg(orgId);
  }

  public Collection<Long> getAllCustomAttributeIDsInOrg(long orgId)
  {
    return getCustomDao().getAllCustomAttributeIDsInOrg(orgId);
  }

  /**
   * Gets the custom attributes of the selected categories.
   * @param customCategoryNames collection of category names that are user selected
   */
  public List<Attribute> getSelectedCustomAttributes(Collection<String> customCategoryNames)
  {
    return getCustomDao().getAttributesForSelectedCategories(customCategoryNames);
  }

  /**
   * Gets the specified custom attributes in the system
   */
  public Collection<Attribute> getCustomAttributes(Collection<String> customAttributeNames)
  {
    return getCustomDao().getCustomAttributes(customAttributeNames);
  }

  /**
   * Gets the custom attribute category with the given name
   */
  public CustomAttributeCategory getCustomAttributeCategory(String categoryName)
  {
    return getCustomDao().getCustomAttributeCategory(categoryName);
  }

  /**
   * Adds an attribute to an attribute category
   */
  public void addCustomAttribute(String categoryName, String attributeName)
  {
    getCustomDao().addCustomAttribute(categoryName, attributeName);
  }

  /**
   * Removes an attribute from an attribute category 
   */
  public Collection<Person> removeCustomAttribute(String categoryName, Attribute customAttribute)
  {
    return getCustomDao().removeCustomAttribute(categoryName, customAttribute);
  }

  /**
   * Adds attributes to an attribute category
   */
  public void addCustomAttributes(String categoryName, Collection<Attribute> customAttributes)
  {
    getCustomDao().addCustomAttributes(categoryName, customAttributes);
  }

  /**
  * Removes an attribute from an attribute category
  */
  public Collection<Person> removeCustomAttribute(String categoryName, String customAttributeName)
  {
    return getCustomDao().removeCustomAttribute(categoryName, customAttributeName);
  }

  public Map<String, String> removeCustomAttributes(String categoryName)
  {
    return getCustomDao().removeCustomAttributes(categoryName);
  }

  public Map<String, String> removeCustomAttributes(String categoryName, Collection<String> customAttributeNames)
  {
    return getCustomDao().removeCustomAttributes(categoryName, customAttributeNames);
  }

  /**
   * Gets the people with specified custom fields
   */
  public Map<CustomField, Collection<Person>> findPeopleWithCustomFields(Collection<String> customFieldNames)
  {
    return getCustomDao().findPeopleWithCustomFields(customFieldNames);
  }

  /**
   * Saves or updates a custom attribute category
   */
  public void saveOrUpdateCustomAttributeCategory(CustomAttributeCategory customAttributeCategory)
  {
    getCustomDao().saveOrUpdateCustomAttributeCategory(customAttributeCategory);
  }

  /**
   * Update an custom attribute name
   */
  public void updateCustomAttributeName(final String attributeName, final String newAttributeName)
  {
    getCustomDao().updateCustomAttributeName(attributeName, newAttributeName);
  }

  public void saveOrUpdateCustomAttribute(Attribute customAttribute)
  {
    getCustomDao().saveOrUpdateCustomAttribute(customAttribute);
  }

  public void saveOrUpdateCustomField(CustomField customField)
  {
    customDao.saveOrUpdateCustomField(customField);
  }

  public CustomField getCustomFieldByName(String customFieldName)
  {
    return customDao.getCustomFieldByName(customFieldName);
  }


  /**
   * Get the custom messaging panels of the given organization that the person may see.
   * @param org - The organization
   */
  public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization org, Person person)
  {
    //If the person is a company admin or super admin, then we want all the panels.
    //So we don't consider what roles the person has; we bring everything back in this case.
    if (person.isCompanyAdmin() || person.isSuperAdmin())
    {
      return getCustomDao().getCustomMessagingPanels(org);
    }
    return getCustomDao().getCustomMessagingPanels(org, person);
  }


  public CustomMessagingPanel getCustomMessagingPanel(String name, Organization org, Person person)
  {
    //If the person is a company admin or super admin, then we want all the panels.
    //So we don't consider what roles the person has; we bring everything back in this case.
    if (person.isCompanyAdmin() || person.isSuperAdmin())
    {
      return getCustomDao().getCustomMessagingPanel(name, org);
    }

    return getCustomDao().getCustomMessagingPanel(name, org, person);
  }

  public CustomMessagingPanel createCustomMessagingPanel(Person p, EventDomain eventDomain)
  {
    CustomMessagingPanel panel = new CustomMessagingPanelImpl();
    panel.setOrganization(p.getOrganization());
    panel.setEventDomain(eventDomain);
    panel.setRankingNumber(getHighestRankingNumber(p.getOrganization(), p) + 1);
    return panel;
  }
   
  /**
   * Returns the highest ranking number by iterating through the panels for the given admin
   * 
   * @param admin - The person whose panels we're ranking
   * @return The highest ranking number among those panels
   */
  private int getHighestRankingNumber(Organization org, Person admin)
  {
    int highest = 0;
    for (CustomMessagingPanel panel : getOrderedCustomMessagingPanels(org, admin))
    {
      if (panel.getRankingNumber() >= highest)
      {
        highest = panel.getRankingNumber();
      }
    }
    return highest;
  }


  public CustomMessagingPanel getCustomMessagingPanel(long customMessagingPanelId)
  {
    return getCustomDao().getCustomMessagingPanel(customMessagingPanelId);
  }

  public CustomMessagingPanel attachCustomMessagingPanel(CustomMessagingPanel customMessagingPanel)
  {
    return getCustomDao().attachCustomMessagingPanel(customMessagingPanel);
  }

  public void persistCustomMessagingPanel(CustomMessagingPanel customMessagingPanel)
  {
    getCustomDao().persistCustomMessagingPanel(customMessagingPanel);
  }

  public void deleteCustomMessagingPanel(CustomMessagingPanel customMessagingPanel)
  {
    getCustomDao().deleteCustomMessagingPanel(customMessagingPanel);
  }

  public CustomDAO getCustomDao()
  {
    return customDao;
  }

  public void setCustomDao(CustomDAO customDao)
  {
    this.customDao = customDao;
  }
  
  public CustomField getCustomField(String customName)
  {
    return customDao.getCustomField(customName);
  }

  public boolean checkIfCustomFieldNameExists(String fieldName, Long fieldId, Organization organization)
  {
    return customDao.checkIfCustomFieldNameExists(fieldName, fieldId, organization);
  }

  public boolean checkIfCustomAttributeCategoryNameExists(String categoryName, final Long categoryId, final Long orgId)
  {
    return customDao.checkIfCustomAttributeCategoryNameExists(categoryName, categoryId, orgId);
  }

  public boolean checkIfCustomMessagingPanelNameExists(String name, Long customMessagingPanelId, Organization org)
  {
    return customDao.checkIfCustomMessagingPanelNameExists(name, customMessagingPanelId, org);
  }

  public Collection<CustomPage> getCustomPages(Collection<String> orgPageNames)
  {
    return getCustomDao().getCustomPages(orgPageNames);
  }

  public CustomPage getCustomPage(String pageName)
  {
    return getCustomDao().getCustomPage(pageName);
  }

  public CustomPage attachCustomPage(CustomPage customPage)
  {
    return getCustomDao().attachCustomPage(customPage);
  }

  public void persistCustomPage(CustomPage customPage)
  {
    getCustomDao().persistCustomPage(customPage);
  }

  public void saveOrUpdateCustomPage(CustomPage customPage)
  {
    getCustomDao().saveOrUpdateCustomPage(customPage);
  }

  public void deleteCustomPage(final CustomPage customPage)
  {
    getCustomDao().deleteCustomPage(customPage);
  }

  public List<CustomPage> getCustomPagesInOrg(Organization org)
  {
    return getCustomDao().getCustomPagesInOrg(org);
  }

  public Collection<CustomPage> getCustomPagesForRoles(Collection<AdministrativeGroup> roles)
  {
    return getCustomDao().getCustomPagesForRoles(roles);
  }

  public Collection<CustomPage> getCustomPagesForUser(Person person)
  {
    if (person.isCompanyAdmin())
    {
      return getCustomDao().getCustomPagesInOrg(person.getOrganization());
    }
    else
    {
      return getCustomDao().getCustomPagesForRoles(person.getAdministrativeGroups());
    }
  }


  public CustomValue getCustomValueByExternalKey(String externalKey, long organizationId)
  {
    return getCustomDao().getCustomValueByExternalKey(externalKey, organizationId);
  }

  public Attribute getAttributeByCategoryAndValue(String customAttributeCategoryName, String customAttributeValue)
  {
    return getCustomDao().getAttributeByCategoryAndValue(customAttributeCategoryName, customAttributeValue);
  }


  /**
   * Returns an Ordered (by ranking number) list of all custom messaging panels visible to a person in a given
   * organization
   */
  public List<CustomMessagingPanel> getOrderedCustomMessagingPanels(Organization org, final Person p)
  {
    List<CustomMessagingPanel> customMessagingPanels = new ArrayList<CustomMessagingPanel>(
            getCustomMessagingPanels(org, p));

    // Sort ascending by ranking number
    Collections.sort(customMessagingPanels, new Comparator<CustomMessagingPanel>()
    {
      public int compare(final CustomMessagingPanel one, final CustomMessagingPanel another)
      {
        int result = one.getRankingNumber() - another.getRankingNumber();
        return result == 0 ? 0 : result / Math.abs(result);
      }
    });

    return customMessagingPanels;
  }

  /**
   * Sets the order of Panels for the given order
   *
   * @param panelOrderingArray - an array - where each element index represents a new ranking position and the value of
   * that array element represents the old ranking number for the corresponding messaging panel.
   * <p/>
   * e.g. If the array was {2,1} then the new order would be New Ranking of 1 = Old Ranking 2 ; New Ranking of 2 = Old Ranking 1.
   */
  public void setOrderForMessagingPanels(final Organization organization,
          final Person p,
          final String[] panelOrderingArray
  )
  {
    List<CustomMessagingPanel> panels = getOrderedCustomMessagingPanels(organization, p);

    for (int idx_new = 0; idx_new < panelOrderingArray.length; idx_new++)
    {
      int idx_old = Integer.valueOf(panelOrderingArray[idx_new]) - 1;
      CustomMessagingPanel panel = panels.get(idx_old);
      panel.setRankingNumber(idx_new + 1);
      attachCustomMessagingPanel(panel);
    }

  }

}
