package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.AttributeImpl;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.attributes.CustomAttributeCategoryImpl;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomFieldImpl;
import com.mitebex.apex.model.CustomPage;
import com.mitebex.apex.model.CustomPageImpl;
import com.mitebex.apex.model.CustomValue;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.CustomMessagingPanel;
import com.mitebex.apex.model.messaging.CustomMessagingPanelImpl;
import com.mitebex.apex.model.search.CustomAttributeSearchCriterionImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * A hibernate backed DAO for accessing Custom Fields
 */
public class CustomDAOImpl extends HibernateDaoSupport implements CustomDAO {
    private LogProxy logProxy = new LogProxy(getClass());
    private PersonDAO personDao;
    /**
     * Selects categories by id only, with no organization condition.
     */
    private static final String QUERY_CUSTOM_ATTRIBUTE_CATEGORIES_BY_ID = "from com.mitebex.apex.attributes.CustomAttributeCategoryImpl category "
                                                                          + " where category.id in (:ids) ";

    /**
     * Retrieves all custom fields that belong to the same organization
     */
    private static final String QUERY_ALL_CUSTOM_FIELDS_IN_ORG = " select custom_field from com.mitebex.apex.model.location.Organization org, "
                                                                 + "com.mitebex.apex.model.CustomFieldImpl custom_field "
                                                                 + "where custom_field in elements(org.customFields) "
                                                                 + " and custom_field.organization.id = :orgId";

    /**
     * A field is returned only when it is in some organization's customFields and its own
     * organization has the given id.
     */
    @SuppressWarnings("unchecked")
    public Collection<CustomField> getAllCustomFieldsInOrg(long orgId) {
        Query q = getSession().createQuery(QUERY_ALL_CUSTOM_FIELDS_IN_ORG);
        q.setParameter("orgId", Long.valueOf(orgId));
        return (Collection<CustomField>) q.list();
    }

    /**
     * Attributes are reached through their category. An attribute is in the org when its category
     * is one of the org's customAttributeCategories.
     */
    private static final String QUERY_ORG_ATTRIBUTES_IN_ORG =
            " select attr from com.mitebex.apex.attributes.AttributeImpl attr, "
                    + "      com.mitebex.apex.model.location.Organization org "
                    + " where attr.category in elements(org.customAttributeCategories) "
                    + " and org.id = :orgId ";

    private static final String QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORIES_IN_ORG = " select cat from com.mitebex.apex.model.location.Organization org, "
                                                                               + "com.mitebex.apex.attributes.CustomAttributeCategoryImpl cat "
                                                                               + "where cat in elements(org.customAttributeCategories) "
                                                                               + " and org.id = :orgId";


    @SuppressWarnings("unchecked")
    public Collection<CustomAttributeCategory> getAllCustomAttributeCategoriesInOrg(long orgId) {
        Query q = getSession().createQuery(QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORIES_IN_ORG);
        q.setParameter("orgId", Long.valueOf(orgId));
        return (Collection<CustomAttributeCategory>) q.list();
    }

    /**
     * Retrieves all the custom attributes (user values) that exists within the
     * given org
     * 
     * @param orgId
     *                        The id of the Company
     * @return Collection of Attribute. List of all the custom attribute within
     *         the given company
     */
    @SuppressWarnings("unchecked")
    public Collection<Attribute> getAllCustomAttributesInOrg(long orgId) {
        Query q = getSession().createQuery(QUERY_ORG_ATTRIBUTES_IN_ORG);
        q.setParameter("orgId", Long.valueOf(orgId));
        return (Collection<Attribute>) q.list();
    }

    /**
     * Same conditions as the full custom field query, returning only ids.
     */
    private static final String QUERY_ALL_CUSTOM_FIELD_IDS_IN_ORG = " select custom_field.id from com.mitebex.apex.model.location.Organization org, "
                                                                    + "com.mitebex.apex.model.CustomFieldImpl custom_field "
                                                                    + "where custom_field in elements(org.customFields) "
                                                                    + " and custom_field.organization.id = :orgId";

    @SuppressWarnings("unchecked")
    public Collection<Long> getAllCustomFieldIDsInOrg(long orgId) {
        Query q = getSession().createQuery(QUERY_ALL_CUSTOM_FIELD_IDS_IN_ORG);
        q.setParameter("orgId", Long.valueOf(orgId));
        return (Collection<Long>) q.list();
    }

    /**
     * Same conditions as the attribute query above, returning only ids.
     */
    private static final String QUERY_ORG_ATTRIBUTE_IDS_IN_ORG =
            " select attr.id from com.mitebex.apex.attributes.AttributeImpl attr, "
                    + "      com.mitebex.apex.model.location.Organization org "
                    + " where attr.category in elements(org.customAttributeCategories) "
                    + " and org.id = :orgId ";

    private static final String QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORY_IDS_IN_ORG = " select cat.id from com.mitebex.apex.model.location.Organization org, "
                                                                                 + "com.mitebex.apex.attributes.CustomAttributeCategoryImpl cat "
                                                                                 + "where cat in elements(org.customAttributeCategories) "
                                                                                 + " and org.id = :orgId";

    @SuppressWarnings("unchecked")
    public Collection<Long> getAllCustomAttributeCategoryIDsInOrg(long orgId) {
        Query q = getSession().createQuery(QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORY_IDS_IN_ORG);
        q.setParameter("orgId", Long.valueOf(orgId));
        return (Collection<Long>) q.list();
    }

    @SuppressWarnings("unchecked")
    public Collection<Long> getAllCustomAttributeIDsInOrg(long orgId) {
        Query q = getSession().createQuery(QUERY_ORG_ATTRIBUTE_IDS_IN_ORG);
        q.setParameter("orgId", Long.valueOf(orgId));
        return (Collection<Long>) q.list();
    }

    private static final String QUERY_ALL_CUSTOM_ATTRIBUTES_BY_CATEGORY = "select category.attributes from com.mitebex.apex.attributes.CustomAttributeCategoryImpl category "
                                                                          + " where category.id in (:ids) ";

    /**
     * The match is case-insensitive and leaves out the record with the given id, so keeping a
     * field's own name is not a clash. Only fields of the same organization count.
     */
    private static final String QUERY_CHECK_IF_CUSTOM_FIELD_NAME_EXISTS = " select count(customField) "
                                                                          + " from com.mitebex.apex.model.CustomFieldImpl as customField "
                                                                          + " where lower(customField.name) = lower(?) "
                                                                          + " and customField.id != ? and customField.organization = ?";

    /**
     * The category belongs to the company through the organization's customAttributeCategories.
     * Matching is case-insensitive and excludes the category with the given id.
     */
    private static final String QUERY_CHECK_IF_CUSTOM_ATTRIBUTE_CATEGORY_NAME_EXISTS = " select count(customAttributeCategory) "
                                                                                       + " from com.mitebex.apex.attributes.CustomAttributeCategoryImpl as customAttributeCategory, "
                                                                                       + " com.mitebex.apex.model.location.Organization as org "
                                                                                       + " where org.id = ? "
                                                                                       + " and customAttributeCategory in elements(org.customAttributeCategories) "
                                                                                       + " and lower(customAttributeCategory.name) = lower(?) "
                                                                                       + " and customAttributeCategory.id != ? ";

    private static final String QUERY_CHECK_IF_CUSTOM_MESSAGING_PANEL_NAME_EXISTS = " select count(customMessagingPanel) "
                                                                                    + " from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl as customMessagingPanel "
                                                                                    + " where lower(customMessagingPanel.name) = lower(?) "
                                                                                    + " and customMessagingPanel.id != ? and customMessagingPanel.organization = ?";

    private static final String QUERY_FROM_CUSTOM_MESSAGING_PANEL = "from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl";

    /* panels of the org that are visible to any of the given roles */
    private static final String QUERY_CUSTOM_MESSAGING_PANELS_BY_ROLE = "select distinct panel from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl panel,"
                                                                        + " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
                                                                        + "where ag in elements(panel.roles) "
                                                                        + "and panel.organization = :org "
                                                                        + "and ag in (:personRoles)";

    private static final String QUERY_ALL_CUSTOM_MESSAGING_PANELS = "from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl panel where panel.organization = :org";

    /**
     * The positional parameter is bound to an Organization entity by getCustomPagesInOrg.
     */
    private static final String QUERY_CUSTOM_PAGES_IN_ORG = "from com.mitebex.apex.model.CustomPage as page where page.organization = ? ";

    private static final String QUERY_CUSTOM_PAGES_BY_ID = "from com.mitebex.apex.model.CustomPageImpl as page where page.id in (:ids) ";
    /**
     * Shared role filter for pages: a page matches when any of its roles is in the given
     * collection. No organization condition is applied, so matching pages of every organization
     * are returned. The distinct in the select removes the extra row per matching role.
     */
    private static final String CLAUSE_BY_ROLE = " com.mitebex.apex.model.CustomPageImpl as page, "
                                                 + " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
                                                 + " where ag in elements(page.roles) " + " and ag in (:roles)";
    private static final String QUERY_ALL_CUSTOM_PAGES_BY_ADMIN_GROUP = "select distinct page from "
                                                                        + CLAUSE_BY_ROLE;

    /**
     * Retrieves the Attribute categories whose ids are in the
     * selectedCategoryIds.
     *
     * @param selectedCategoryIds
     *                                The list of category ids used to search
     *                                for the Attribute Categories - which must be parseable as Long
     */
    @SuppressWarnings("unchecked")
    public Collection<CustomAttributeCategory> getAttributeCategories(
            Collection<String> selectedCategoryIds) {
        Collection<CustomAttributeCategory> categories = new ArrayList<CustomAttributeCategory>();
        if (selectedCategoryIds.isEmpty()) {
            return categories;
        }
        List<CustomAttributeCategory> queryResult = getCurrentSession().createQuery(
                QUERY_CUSTOM_ATTRIBUTE_CATEGORIES_BY_ID).setParameterList("ids",
                getLongIds(selectedCategoryIds)).list();

        if (queryResult != null) {
            categories.addAll(queryResult);
        }

        return categories;
    }

    /**
     * Retrieves all Attributes that contained within the Attribute Categories
     * corresponding to the selectedCategoryIds list.
     * 
     * @param selectedCategoryIds
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<Attribute> getAttributesForSelectedCategories(
            Collection<String> selectedCategoryIds) {

        List<Attribute> attributes = new ArrayList<Attribute>();

        // Null or empty input returns early, so no query is built with an empty id list.
        if (selectedCategoryIds == null || selectedCategoryIds.isEmpty()) {
            return attributes;
        }

        List<Attribute> queryResult = getCurrentSession().createQuery(
                QUERY_ALL_CUSTOM_ATTRIBUTES_BY_CATEGORY).setParameterList("ids",
                getLongIds(selectedCategoryIds)).list();
        if (queryResult != null) {
            attributes.addAll(queryResult);
        }

        return attributes;
    }

    /**
     * Converts from a list of String id to a list of Long ids
     * 
     * @param idList
     * @return
     */
    private Collection<Long> getLongIds(Collection<String> idList) {
        // The HashSet collapses duplicates: {"5", "05", "5"} becomes {5}. Null input throws
        // NullPointerException. A null or non-numeric element throws NumberFormatException.
        Collection<Long> ids = new HashSet<Long>();
        for (Iterator<String> i = idList.iterator(); i.hasNext();) {
            ids.add(Long.valueOf(i.next()));
        }

        return ids;
    }

    /**
     * Retrieves a custom attribute specified by the ID
     * 
     * @param attrId
     *                      String id that uniquely identifies the attribute 
     * @return an Attribute object that corresponds to the specified attrId 
     *         or null if the id is not valid
     */
    public Attribute getCustomAttribute(String attrId) {
        if (attrId != null) {
            // A null id gives null. A non-numeric id throws NumberFormatException. An unknown id
            // gives null, because get returns null for a missing row.
            return (Attribute) getHibernateTemplate().get(AttributeImpl.class, Long.valueOf(Long.parseLong(attrId)));
        }
        return null;
    }

    /**
     * Retrieves list of Attributes that is contained by list of selected
     * attributes specified by its id (string)
     * 
     * @param selectedAttributeIds
     *                                   Collection of Attribute ID (String)
     * @return a sorted collection that stores all the Attributes 
     */
    @SuppressWarnings("unchecked")
    public Collection<Attribute> getCustomAttributes(Collection<String> selectedAttributeIds) {
        // An empty selection returns an empty set without querying. A null selection throws
        // NullPointerException.
        if (selectedAttributeIds.isEmpty()) return new HashSet<Attribute>();
        Collection<Long> attributeIds = new HashSet<Long>();
        for (String str : selectedAttributeIds) {
            attributeIds.add(Long.parseLong(str));
        }

        // The TreeSet sorts by Attribute's natural ordering, which gives the sorted result
        // promised above and requires Attribute to be comparable.
        Collection<Attribute> attrs = new TreeSet<Attribute>();
        List<Attribute> result = getCurrentSession().createCriteria(AttributeImpl.class).add(
                Restrictions.in("id", attributeIds)).list();

        if (result.size() > 0) {
            attrs.addAll(result);
        }

        return attrs;
    }

    /**
     * Retrieves a custom attribute category.
     * 
     * @param catId String
     *                    String id that uniquely identifies the attribute category 
     * @return An CustomAttributeCategory object that corresponds to the 
     *         specified catId. If there are no categories with such id, or the
     *         id is null, then a null is returned
     */
    public CustomAttributeCategory getCustomAttributeCategory(String catId) {
        if (catId != null) {
            // Same id rules as getCustomAttribute: null gives null, non-numeric text throws, and
            // an unknown id gives null.
            return (CustomAttributeCategory) getHibernateTemplate().get(CustomAttributeCategoryImpl.class,
                    Long.valueOf(Long.parseLong(catId)));
        }
        return null;
    }

    /**
     * Adds a new User attribute. 
     * 
     * @param categoryId
     * @param attribute
     */
    public void addCustomAttribute(String categoryId, String attribute) {
        CustomAttributeCategory category = getCustomAttributeCategory(categoryId);
        if (category != null) {
            // Only the category is passed to saveOrUpdate. The new attribute reaches the database
            // through the category's attribute collection, so it is linked on both sides first. An
            // unknown category id does nothing.
            Attribute attr = new AttributeImpl();
            attr.setName(attribute);
            attr.setCategory(category);
            category.addAttribute(attr);
            getHibernateTemplate().saveOrUpdate(category);
        }
    }

    /**
     * Removes a single attribute from a category if no person is tied to it.
     * 
     * @param categoryId
     * @param attribute
     */
    @SuppressWarnings("unchecked")
    public Collection<Person> removeCustomAttribute(String categoryId, Attribute attribute) {
        // find any people that use the attribute
        Collection<Person> people = getPersonDao().findPersonWithCustomAttribute(attribute);
        // Removal happens only when no person holds the attribute. The people are returned either
        // way, so an empty result also covers a null or unknown category where nothing was
        // removed.
        if (people.size() <= 0) {
            if (categoryId != null) {
                CustomAttributeCategory category = getCustomAttributeCategory(categoryId);
                if (category != null) {
                    category.removeAttribute(attribute);
                    getHibernateTemplate().saveOrUpdate(category);
                }
            }
        }
        return people;
    }

    /**
     * Adds a new User attributes.
     * 
     * @param categoryId
     * @param attributes
     */
    public void addCustomAttributes(String categoryId, Collection<Attribute> attributes) {
        CustomAttributeCategory category = getCustomAttributeCategory(categoryId);
        if (category != null) {
            category.addAttributes(attributes);
            getHibernateTemplate().saveOrUpdate(category);
        }
    }

    /**
     * Removes a user attribute.
     * 
     * @param categoryId
     * @param attributeId
     */
    public Collection<Person> removeCustomAttribute(String categoryId, String attributeId) {
        // find any people that use the attribute
        Collection<Person> people = getPersonDao().findPersonWithCustomAttributeId(attributeId);
        // Same rule as above, keyed by id. Both the category and the attribute must resolve,
        // otherwise nothing is removed.
        if (people.size() <= 0) {
            if (categoryId != null) {
                CustomAttributeCategory category = getCustomAttributeCategory(categoryId);
                Attribute attr = getCustomAttribute(attributeId);
                if (category != null && attr != null) {
                    category.getAttributes().remove(attr);
                    getHibernateTemplate().saveOrUpdate(category);
                }
            }
        }
        return people;
    }
    /*
     * Returns a map from the canonical name of each attribute that could not
     * be removed to the display name of a person using it, or to
     * "DYNAMIC_TEAM" if a dynamic team uses it
     */
    public Map<String, String> removeCustomAttributes(String categoryId, Collection<String> attributeIds) {
        // create the map that we will return
        Map<String, String> result = new HashMap<String, String>();
        // A null id collection returns an empty map without loading the category.
        if (attributeIds != null) {
            CustomAttributeCategory category = getCustomAttributeCategory(categoryId);
            // if there are no problems we'll do all of the removes at once
            Collection<Attribute> toBeRemoved = new TreeSet<Attribute>();
            // loop thru the attribute ids and see if they can be removed
            for (Iterator<String> i = attributeIds.iterator(); i.hasNext();) {
                String id = (String) i.next();
                // find the user attribute w/ this id
                Attribute attr = getCustomAttribute(id);
                // is this attribute assigned to any people?
                Collection<Person> people = getPersonDao().findPersonWithCustomAttributeId(id);
                //If the attribute is used in a dynamic team, we should not be able to delete it.
                int customAttCritCount = findDynamicTeamWithCustomAttributeId(attr); 
                // An attribute is blocked when any person holds it or any dynamic-team search
                // criterion refers to it. Entries are keyed by canonical name, so for one
                // attribute only the last person put survives, and a dynamic-team use then
                // replaces that entry with "DYNAMIC_TEAM". Example: an attribute held by two
                // people and used by one team yields a single entry mapped to "DYNAMIC_TEAM".
                if(!people.isEmpty() || customAttCritCount > 0) {
                    for (Person p : people) {
                        result.put(attr.getCanonicalName(), p.getDisplayName());
                    }
                    if(customAttCritCount > 0)
                            result.put(attr.getCanonicalName(), "DYNAMIC_TEAM");
                } else {
                    // otherwise, we'll collect up the ones we can remove
                    toBeRemoved.add(attr);
                }
            }
            // only remove the attributes if we didn't fail anywhere
            if (result.isEmpty()) {
                // All or nothing. If even one id is blocked, no attribute in the batch is removed
                // and the category is not saved, so the caller gets either the full removal or the
                // list of blockers. toBeRemoved is a TreeSet, so Attribute must be comparable, and
                // duplicate ids collapse to one entry.
                category.getAttributes().removeAll(toBeRemoved);
                getHibernateTemplate().saveOrUpdate(category);
            }
        }
        return result;
    }
    
    /**
     * This method find if the custom attribute is tied to any dynamic team
     * @param attr  attribute
     * @return int the dynamic team count that the custom attribute is tied to
     */
    public int findDynamicTeamWithCustomAttributeId(Attribute attr) {
        // Dynamic-team use is detected by counting search criteria that refer to this attribute.
        // The count comes back as a Long and is narrowed to int. The session is the one bound to
        // the current context, so that context must already be open.
        Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
        TelviRoQueryBuilder telviRoQueryUtil = new TelviRoQueryBuilder();
        telviRoQueryUtil.setEntityName("customAttCriterion");
        telviRoQueryUtil.setUseAlias(false);
        telviRoQueryUtil.setIncludeSelect(true);
        telviRoQueryUtil.setEntityClass(CustomAttributeSearchCriterionImpl.class);
        telviRoQueryUtil.setHibernateSession(session);
        telviRoQueryUtil.and("customAttCriterion.customAttribute = :attribute");
        Query query = telviRoQueryUtil.getCountQuery();
        query.setParameter("attribute", attr);
        return ((Long) query.uniqueResult()).intValue();
    }

    /**
     * Removes all attributes for the specified category.
     * 
     * @param categoryId
     * @return A Map of the attributes that could not be removed and what they are tied to.
     */
    public Map<String, String> removeCustomAttributes(String categoryId) {
        Map<String, String> result = new HashMap<String, String>();
        CustomAttributeCategory category = getCustomAttributeCategory(categoryId);
        if (category != null) {
            Collection<Attribute> attrs = category.getAttributes();
            Collection<String> ids = new TreeSet<String>();
            for (Attribute attr : attrs) {
                ids.add(Long.toString(attr.getId()));
            }
            // The ids are rebuilt as strings because the batch remover takes string ids and
            // reloads the category itself. The TreeSet orders them as text ("10" before "9").
            // Order has no effect here because removal is all or nothing. An unknown category
            // yields an empty map.
            result = removeCustomAttributes(categoryId, ids);
        }
        return result;
    }

    /**
     * Removes a custom field. Checks to see if any custom fields attributes are
     * tie to a user
     * 
     * @param customField
     *                        CustomField to remove The custom field to remove
     * @return Collection of Person objects that are still tied to this custom
     *             field
     */
    public Collection<Person> removeCustomField(CustomField customField) {
        // find any people that use the custom field
        Collection<Person> people = getPersonDao().findPersonWithCustomField(customField);
        // The field is deleted only when no person uses it. The people are returned so the caller
        // can report what blocks the removal.
        if (people.isEmpty()) {
            getHibernateTemplate().delete(customField);
        }
        return people;
    }

    /**
     * Removes a custom field by id. Checks to see if any custom fields are tie
     * to a user
     *
     * @param customFieldId
     *                          String ID of custom field to remove
     * @return Collection of Person objects that are still tied to this custom
     *             field
     */
    public Collection<Person> removeCustomField(String customFieldId) {
        Collection<Person> people = getPersonDao().findPersonWithCustomFieldId(customFieldId);
        if (people.isEmpty()) {
            if (customFieldId != null) {
                CustomField field = getCustomField(customFieldId);
                getHibernateTemplate().delete(field);
            }
        }
        return people;
    }

    /**
     * Only ids that resolve to a field used by at least one person appear in the map. Keys are
     * CustomField objects in a HashMap, so lookups rely on CustomField equality.
     */
    public Map<CustomField, Collection<Person>> findPeopleWithCustomFields(Collection<String> customFieldIds) {
        Map<CustomField, Collection<Person>> result = new HashMap<CustomField, Collection<Person>>();

        if (customFieldIds != null) {
            for (Iterator<String> i = customFieldIds.iterator(); i.hasNext();) {
                String fieldId = i.next();
                CustomField field = getCustomField(fieldId);
                if (field != null) {
                    Collection<Person> people = getPersonDao().findPersonWithCustomField(field);
                    if (!people.isEmpty()) {
                        result.put(field, people);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Saves or updates a custom attribute category to the database.
     * 
     * @param category
     */
    public void saveOrUpdateCustomAttributeCategory(CustomAttributeCategory category) {
        // A null category is ignored rather than rejected. The same holds for the attribute and
        // field savers below.
        if (category != null) {
            getHibernateTemplate().saveOrUpdate(category);
        }
    }

    /**
     * Updates just the customAttributeCategory' name.
     * 
     * @param id
     * @param name
     */
    public void updateCustomAttributeName(String id, String name) {
        // A null id or name does nothing, and so does an unknown category.
        if (id != null && name != null) {
            CustomAttributeCategory category = getCustomAttributeCategory(id);
            if (category != null) {
                category.setName(name);
                getHibernateTemplate().saveOrUpdate(category);
            }
        }
    }

    /**
     * Saves or updates a custom attribute to the database.
     * 
     * @param attribute
     */
    public void saveOrUpdateCustomAttribute(Attribute attribute) {
        if (attribute != null) {
            getHibernateTemplate().saveOrUpdate(attribute);
        }
    }

    /**
     * Saves or updates a custom field to the database.
     * 
     * @param customField
     */
    public void saveOrUpdateCustomField(CustomField customField) {
        if (customField != null) {
            getHibernateTemplate().saveOrUpdate(customField);
        }
    }

    /**
     * Retrieves a custom field by id.
     * 
     * @param id
     *                  The id of the custom field to retrieve.
     * @return CustomField
     */
    public CustomField getCustomField(String id) {
        // Null or non-numeric text throws NumberFormatException.
        return getCustomField(Long.parseLong(id));
    }

    private static final String QUERY_CUSTOM_VALUE_BY_EXTERNAL_KEY = "select value from com.mitebex.apex.model.CustomValueImpl as value "
                                                                     + "where value.externalKey = :externalKey and value.customField.organization.id = :orgId";

    public CustomValue getCustomValueByExternalKey(String externalKey, long orgId) {
        Query query = getSession().createQuery(QUERY_CUSTOM_VALUE_BY_EXTERNAL_KEY);
        query.setParameter("externalKey", externalKey);
        query.setParameter("orgId", Long.valueOf(orgId));
        List result = query.list();

        // When several values share the external key within the org, the first row returned is
        // used. The query sets no ordering.
        if (result != null && result.size() > 0) {
            return (CustomValue) result.get(0);
        }

        return null;
    }

    /**
     * Retrieves a custom field by id.
     * 
     * @param id
     *                  The id of the custom field to retrieve.
     * @return CustomField
     */
    public CustomField getCustomField(long id) {
        return (CustomField) getHibernateTemplate().get(CustomFieldImpl.class, new Long(id));
    }

    /**
     * Retrieves the custom field with the specified name.
     * 
     * @param name
     * @return The retrieved custom field.
     */
    public CustomField getCustomFieldByName(String name) {
        // The match is case-insensitive and not limited to an organization. With several matches,
        // the first row returned is used.
        if (name != null) {
            StringBuffer hql = new StringBuffer();
            hql.append("from com.mitebex.apex.model.CustomFieldImpl ");
            hql.append("where lower(name) = lower(?)");
            List list = getHibernateTemplate().find(hql.toString(), name);
            if (list.size() > 0) {
                return (CustomField) list.get(0);
            }
        }
        return null;
    }

    /**
     * Retrieves the custom messaging panel with specified name
     */
    private static final String QUERY_CUSTOM_MESSAGING_PANEL_BY_NAME = "select distinct panel from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl panel "
                                                                       + " where panel.organization = :org "
                                                                       + " and lower(panel.name) = lower(:name) ";
    
    /*
    * Gets the specified panel with role specified
    */
    private static final String QUERY_CUSTOM_MESSAGING_PANEL_NAME_BY_ROLE = "select distinct panel from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl panel, "
                                                                            + "com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
                                                                            + " where ag in elements(panel.roles) "
                                                                            + " and panel.organization = :org "
                                                                            + " and lower(panel.name) = lower(:name) "
                                                                            + " and ag in (:personRoles)";

    @SuppressWarnings("unchecked")
    public CustomMessagingPanel getCustomMessagingPanel(final String name, final Organization org) {
        if (org == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));            
        }
        // The name match is case-insensitive and limited to the given org. A null org is rejected
        // before any query runs.
        Query query = getSession().createQuery(QUERY_CUSTOM_MESSAGING_PANEL_BY_NAME);
        query.setParameter("name", name);
        query.setEntity("org", org);
        List<CustomMessagingPanel> result = query.list();
        if (result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }
    
    /**
     * Retrieves the custom messaging panel with specified name only if it is visible by the person accessing it
     * @param name
     * @param org
     * @param loggedInUser
     * @return    A CustomMessagingPanel
     */
    @SuppressWarnings("unchecked")
    public CustomMessagingPanel getCustomMessagingPanel(String name, Organization org, Person loggedInUser) {
        if (org == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));            
        }
               
        if (loggedInUser == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_PERSON));            
        }
        
        Query query = getSession().createQuery(QUERY_CUSTOM_MESSAGING_PANEL_NAME_BY_ROLE);
        query.setParameter("name", name);
        query.setEntity("org", org);
        // Only panels sharing at least one role with the user are found. A panel with no roles is
        // never returned by this lookup.
        query.setParameterList("personRoles", loggedInUser.getAdministrativeGroups());
        
        List<CustomMessagingPanel> result = query.list();
        if (result.isEmpty()) {
            return null;
        }
        return (CustomMessagingPanel) result.get(0);
    }

    /**
     * Retrieves the list of custom messaging panels in the org that are
     * visible to the roles of the logged in user
     * @param org
     * @param loggedInUser
     * @return Collection list of CustomMessagingPanels 
     */
    @SuppressWarnings("unchecked")
    public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization org, Person loggedInUser) {
        if (org == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));            
        }
        if (loggedInUser == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_PERSON));            
        }
        // The query joins each panel with each matching role. distinct keeps a panel that shares
        // several roles with the user from appearing once per role.
        Query query = getSession().createQuery(QUERY_CUSTOM_MESSAGING_PANELS_BY_ROLE);
        query.setEntity("org", org);
        query.setParameterList("personRoles", loggedInUser.getAdministrativeGroups());
        return query.list();
        
    }

    /**
     * Retrieves all custom messaging panels in the given org
     * @param org
     * @return   Collection of CustomMessagingPanels
     */
    @SuppressWarnings("unchecked")
    public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization org) {
        if (org == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));            
        }
        // Returns every panel of the org regardless of role.
        Query query = getSession().createQuery(QUERY_ALL_CUSTOM_MESSAGING_PANELS);
        query.setEntity("org", org);
        return query.list();
    }
    

    /**
     * Retrieves the custom messaging panel with the specified Id
     *
     * @param customMessagingPanelId
     *                                     The Id of the custom messaging panel to retrieve
     * @return CustomMessagingPanels 
     */
    public CustomMessagingPanel getCustomMessagingPanel(long customMessagingPanelId) {
        return (CustomMessagingPanel) getHibernateTemplate().get(CustomMessagingPanelImpl.class,
                new Long(customMessagingPanelId));
    }

    /**
     * {@inheritDoc}
     */
    public CustomMessagingPanel attachCustomMessagingPanel(CustomMessagingPanel customMessagingPanel) 
        throws TelviRoCouldNotSaveOrUpdateException {

        if (customMessagingPanel == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_PANEL));            
        }
        
        // If saveOrUpdate fails with a DataAccessException, the panel is merged instead. merge
        // returns the session's own instance, so callers must keep using the returned object
        // rather than the argument.
        try {
            getHibernateTemplate().saveOrUpdate(customMessagingPanel);
            return customMessagingPanel;
        } 
        catch (DataAccessException e) {
            // the exception is logged by the ExceptionLogging aspect
            return (CustomMessagingPanel) getHibernateTemplate().merge(customMessagingPanel);
        }
    }

    /** {@inheritDoc} */
    public void persistCustomMessagingPanel(CustomMessagingPanel customMessagingPanel) {
        // The argument is not used. flush writes every pending change in the current session, not
        // only this panel's. It must come before clear, since clear discards unflushed changes.
        // After clear, every entity loaded in this session is detached, so callers must reload
        // before navigating lazy associations.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }
         
    /**
     * Deletes the given CustomMessaging Panel from the system
     */
    public void deleteCustomMessagingPanel(CustomMessagingPanel customMessagingPanel) 
        throws TelviRoNotFoundException {
        
        if (customMessagingPanel == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_PANEL_REMOVE));            
        }
        
        // The panel is taken off its event domain before the delete, so the domain's collection no
        // longer refers to it.
        customMessagingPanel.getEventDomain().removeCustomMessagingPanel(customMessagingPanel);

        // delete the custom panel
        getHibernateTemplate().delete(customMessagingPanel);
    }

    public PersonDAO getPersonDao() {
        return personDao;
    }

    public void setPersonDao(PersonDAO personDao) {
        this.personDao = personDao;
    }

    /**
     * Checks whether the custom field name is unique
     *
     * @param customFieldName
     *                               A String type of name of the custom field.
     * @param id
     *                               The Long id of the field.
     * @param company
     *                               The Organization the field belongs to.
     * @return a Boolean value indicating if the custom field name exists
     */
    public boolean checkIfCustomFieldNameExists(String customFieldName, Long id, Organization company) {
        // Name, id and organization are all required. A record not yet saved still needs a
        // non-null id, and only rows with exactly that id are left out of the count.
        if (StringUtility.isEmptyString(customFieldName)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
        }

        if (id == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_ID));
        }

        if (company == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_FIELD_NAME_EXISTS);

        query.setParameter(0, customFieldName);
        query.setParameter(1, id);
        query.setParameter(2, company);

        Long result = (Long) query.uniqueResult();
        // Null is treated as no match. Any count of 1 or more means another record already uses
        // the name.
        if (result == null) {
            return false;
        } else if (result >= 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the custom attribute category name is unique
     * @param customAttributeCategoryName
     * @param id
     * @param companyId
     * @return a Boolean value with the value of whether
     *         the input customAttributeCategoryName exists in the comapny
     *         specified by companyId
     */
    public boolean checkIfCustomAttributeCategoryNameExists(String customAttributeCategoryName, Long id,
                                                            Long companyId) {

        if (StringUtility.isEmptyString(customAttributeCategoryName)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
        }

        if (id == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ATTRIBUTE));
        }

        if (companyId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_ATTRIBUTE_CATEGORY_NAME_EXISTS);

        // Parameter positions follow the ? placeholders in the query: company id first, then name,
        // then the id to exclude. This order differs from the other name checks, so changing
        // either the query or these bindings alone breaks the match.
        query.setParameter(0, companyId);
        query.setParameter(1, customAttributeCategoryName);
        query.setParameter(2, id);

        Long result = (Long) query.uniqueResult();
        if (result == null) {
            return false;
        } else if (result >= 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the custom messaging panel name is unique
     *
     * @param customMessagingPanelName
     *                                           A String type of name of the 
     *                                           custom messaging panel
     * @param id
     *                                           The Long id of the panel
     * @param org
     *                                           the Organization that the 
     *                                           panel belongs to
     * @return a Boolean value indicating if the custom messaging panel 
     *         name exists
     */
    public boolean checkIfCustomMessagingPanelNameExists(String customMessagingPanelName, 
            Long id, Organization org) {
        if (StringUtility.isEmptyString(customMessagingPanelName)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
        }

        if (id == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_MESSAGING_PANEL_ID));
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_MESSAGING_PANEL_NAME_EXISTS);

        query.setParameter(0, customMessagingPanelName);
        query.setParameter(1, id);
        query.setParameter(2, org);

        Long result = (Long) query.uniqueResult();
        if (result == null) {
            return false;
        } else if (result >= 1) {
            return true;
        } else {
            return false;
        }
    }

    public Collection<CustomPage> getCustomPages(Collection<String> pageIds) {
        Collection<CustomPage> pages = new ArrayList<CustomPage>();
        if (pageIds.isEmpty()) {
            return pages;
        }

        List<CustomPage> queryResult = getCurrentSession().createQuery(QUERY_CUSTOM_PAGES_BY_ID).setParameterList("ids",
                getLongIds(pageIds)).list();
        if (queryResult != null) {
            pages.addAll(queryResult);
        }

        return pages;
    }

    /**
     * Uses the session bound to the current context rather than opening one, so a session context
     * must be active.
     */
    private Session getCurrentSession() {
        return getHibernateTemplate().getSessionFactory().getCurrentSession();
    }

    public CustomPage getCustomPage(String id) {
        if (id == null) {
            return null;
        }
        // A null id gives null. A non-numeric id throws NumberFormatException.
        return (CustomPage) getHibernateTemplate().get(CustomPageImpl.class, Long.valueOf(Long.parseLong(id)));
    }

    /**
     *{@inheritDoc}
     */
    public CustomPage attachCustomPage(CustomPage page) 
        throws TelviRoCouldNotSaveOrUpdateException {
        if (page == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_PAGE));            
        }

        // NonUniqueObjectException means another instance with the same id is already in the
        // session. merge copies this page's state onto that instance and returns it, so callers
        // must use the return value. Other exceptions pass through.
        try {
            getHibernateTemplate().saveOrUpdate(page);
            return page;
        } catch (DataAccessException e) {
            if (!(e.getCause() instanceof NonUniqueObjectException)) {
                throw e;
            }
            // the exception is logged by the ExceptionLogging aspect
            return (CustomPage) getHibernateTemplate().merge(page);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void persistCustomPage(CustomPage page) {
        if (page == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_PAGE_PERSIST));            
        }
        
        // Same whole-session flush then clear as for panels. The page itself is only checked for
        // null.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }
       
    /**
     * Saves or updates a custom page
     */
    public void saveOrUpdateCustomPage(CustomPage customPage) {
        getHibernateTemplate().saveOrUpdate(customPage);
    }    

    /**
     * Deletes a custom page
     */
    public void deleteCustomPage(CustomPage customPage) {
        getHibernateTemplate().delete(customPage);
    }

    /**
     * Gets a list of all Custom Pages in the given org
     *
     * @param org
     *                The organization for the pages
     * @return List of Custom Pages in the given org
     */
    @SuppressWarnings("unchecked")
    public List<CustomPage> getCustomPagesInOrg(Organization org) {
        return getHibernateTemplate().find(QUERY_CUSTOM_PAGES_IN_ORG, org);
    }

    /** {@inheritDoc}*/
    @SuppressWarnings("unchecked")
    public Collection<CustomPage> getCustomPagesForRoles(Collection<AdministrativeGroup> roles) {
        // Null roles are rejected. The collection is bound as a parameter list.
        if (roles == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ROLE));
        }

        Query query = getSession().createQuery(QUERY_ALL_CUSTOM_PAGES_BY_ADMIN_GROUP);
        query.setParameterList("roles", roles);

        return  query.list();
    }

    private static final String QUERY_CUSTOM_ATTRIBUTE_BY_NAME_AND_VALUE = "select attr from com.mitebex.apex.attributes.AttributeImpl as attr "
                                                                           + "where lower(attr.name) = lower(:value) and lower(attr.category.name) = lower(:name)";

    public Attribute getAttributeByCategoryAndValue(String canonicalName, String value) {
        Query query = getSession().createQuery(QUERY_CUSTOM_ATTRIBUTE_BY_NAME_AND_VALUE);
        query.setParameter("name", canonicalName);
        query.setParameter("value", value);
        // uniqueResult returns null when nothing matches and throws when more than one attribute
        // matches. The "name" parameter carries canonicalName and is compared with the category
        // name. The search is case-insensitive and not limited to an organization.
        return (Attribute) query.uniqueResult();
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

}
