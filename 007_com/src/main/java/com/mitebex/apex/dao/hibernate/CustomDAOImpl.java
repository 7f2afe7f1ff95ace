/*
 * Stores and looks up the organization-scoped customization data of the application through
 * Hibernate: custom fields, custom attribute categories and their attributes, custom values,
 * custom messaging panels and custom pages. Read methods bind an organization, an ID list, a name
 * or a group list into a query. The query text and parameter names come from the static constants,
 * which decode restores once when the class loads. Every remove method first asks the PersonDAO
 * who still uses an item, deletes only when nobody does, and returns those users so callers can
 * report them. The attach methods reattach panels or pages, and the persist methods then flush and
 * clear the whole session, so personDao must be injected before any removal runs.
 */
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
 * Implementation of <code>CustomDAO</code> using Hibernate
 */
public class CustomDAOImpl extends HibernateDaoSupport implements CustomDAO {
    /**
     * Logger wrapper whose logString output becomes the message of every exception this class
     * throws itself; it is built per instance from the runtime class.
     */
    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Each query constant is computed once, at class load, by passing its stored text through
     * decode. The queries are bound through the parameter names held in STRINGS, or by position in
     * the checkIf methods.
     */
    private static final String QUERY_CUSTOM_ATTRIBUTE_CATEGORIES_BY_ID = decode("");

    private static final String QUERY_ALL_CUSTOM_FIELDS_IN_ORG = decode("");

    private static final String QUERY_ORG_ATTRIBUTES_IN_ORG = decode("");

    private static final String QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORIES_IN_ORG = decode("");

    private static final String QUERY_ALL_CUSTOM_FIELD_IDS_IN_ORG = decode("");

    private static final String QUERY_ORG_ATTRIBUTE_IDS_IN_ORG = decode("");

    private static final String QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORY_IDS_IN_ORG = decode("");

    /**
     * Run by getAttributesForSelectedCategories with the deduplicated ID list from getLongIds
     * bound at STRINGS[12].
     */
    private static final String QUERY_ALL_CUSTOM_ATTRIBUTES_BY_CATEGORY = decode("");

    private static final String QUERY_CHECK_IF_CUSTOM_FIELD_NAME_EXISTS = decode("");

    private static final String QUERY_CHECK_IF_CUSTOM_ATTRIBUTE_CATEGORY_NAME_EXISTS = decode("");

    private static final String QUERY_CHECK_IF_CUSTOM_MESSAGING_PANEL_NAME_EXISTS = decode("");

    private static final String QUERY_FROM_CUSTOM_MESSAGING_PANEL = decode("");

    /**
     * Run by getCustomMessagingPanels(Organization, Person), with the organization bound at
     * STRINGS[2] and the person's administrative groups bound at STRINGS[13].
     */
    private static final String QUERY_CUSTOM_MESSAGING_PANELS_BY_ROLE = decode("");

    private static final String QUERY_ALL_CUSTOM_MESSAGING_PANELS = decode("");

    private static final String QUERY_CUSTOM_PAGES_IN_ORG = decode("");

    private static final String QUERY_CUSTOM_PAGES_BY_ID = decode("");

    private static final String CLAUSE_BY_ROLE = decode("");

    /**
     * Run by getCustomPagesForRoles, with the role collection bound as a list at STRINGS[7].
     */
    private static final String QUERY_ALL_CUSTOM_PAGES_BY_ADMIN_GROUP = decode("");

    private static final String QUERY_CUSTOM_VALUE_BY_EXTERNAL_KEY = decode("");

    private static final String QUERY_CUSTOM_ATTRIBUTE_BY_NAME_AND_VALUE = decode("");

    private static final String QUERY_CUSTOM_MESSAGING_PANEL_BY_NAME = decode("");

    private static final String QUERY_CUSTOM_MESSAGING_PANEL_NAME_BY_ROLE = decode("");

    /**
     * parameter names and other text used by the queries, stored in scrambled form
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("") };

    /**
     * Injected through setPersonDao. Every remove method calls it to find persons still using a
     * field or attribute, so it must be set before any of them runs.
     */
    private PersonDAO personDao;

    /**
     * @return the current Session
     */
    private Session getCurrentSession() {
        // Takes the session bound to the current context from the factory, not
        // HibernateDaoSupport.getSession. The ID-list queries, the criteria query and the dynamic
        // team count run on this contextual session.
        return getHibernateTemplate().getSessionFactory().getCurrentSession();
    }

    /**
     * @see CustomDAO#getAllCustomFieldsInOrg(long)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<CustomField> getAllCustomFieldsInOrg(long organizationID) {
        // Binds the organization ID to the parameter name at STRINGS[0], which all the org-scoped
        // lookups here share. The list Hibernate builds is returned as it is.
        Query query = getSession().createQuery(QUERY_ALL_CUSTOM_FIELDS_IN_ORG);
        query.setParameter(STRINGS[0], organizationID);
        return query.list();
    }

    /**
     * @see CustomDAO#getAllCustomAttributeCategoriesInOrg(long)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<CustomAttributeCategory> getAllCustomAttributeCategoriesInOrg(long organizationID) {
        Query query = getSession().createQuery(QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORIES_IN_ORG);
        query.setParameter(STRINGS[0], organizationID);
        return query.list();
    }

    /**
     * @see CustomDAO#getAllCustomAttributesInOrg(long)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<Attribute> getAllCustomAttributesInOrg(long organizationID) {
        // Same organization binding as the field lookup, applied to the attribute query, so the
        // elements are whatever that query selects, cast unchecked to Attribute.
        Query query = getSession().createQuery(QUERY_ORG_ATTRIBUTES_IN_ORG);
        query.setParameter(STRINGS[0], organizationID);
        return query.list();
    }

    /**
     * @see CustomDAO#getAllCustomFieldIDsInOrg(long)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<Long> getAllCustomFieldIDsInOrg(long organizationID) {
        // Returns IDs only, so no field entities are loaded. The element type Long is assumed by
        // the unchecked cast and is not checked here.
        Query query = getSession().createQuery(QUERY_ALL_CUSTOM_FIELD_IDS_IN_ORG);
        query.setParameter(STRINGS[0], organizationID);
        return query.list();
    }

    /**
     * @see CustomDAO#getAllCustomAttributeCategoryIDsInOrg(long)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<Long> getAllCustomAttributeCategoryIDsInOrg(long organizationID) {
        // Same ID-only pattern as getAllCustomFieldIDsInOrg, for categories.
        Query query = getSession().createQuery(QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORY_IDS_IN_ORG);
        query.setParameter(STRINGS[0], organizationID);
        return query.list();
    }

    /**
     * @see CustomDAO#getAllCustomAttributeIDsInOrg(long)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<Long> getAllCustomAttributeIDsInOrg(long organizationID) {
        // Same ID-only pattern, for attributes; STRINGS[0] again carries the organization ID.
        Query query = getSession().createQuery(QUERY_ORG_ATTRIBUTE_IDS_IN_ORG);
        query.setParameter(STRINGS[0], organizationID);
        return query.list();
    }

    /**
     * @see CustomDAO#getAttributeCategories(java.util.Collection)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<CustomAttributeCategory> getAttributeCategories(Collection<String> CAIDs) {
        Collection<CustomAttributeCategory> CACs = new ArrayList<CustomAttributeCategory>();
        // Empty input returns a new empty list before any query is built.
        if (CAIDs.isEmpty()) {
            return CACs;
        }
        // The String IDs are converted and deduplicated by getLongIds and bound as a list to
        // STRINGS[12]. Results are added to a new ArrayList, so the caller gets its own modifiable
        // collection.
        List<CustomAttributeCategory> list = getCurrentSession().createQuery(QUERY_CUSTOM_ATTRIBUTE_CATEGORIES_BY_ID)
                .setParameterList(STRINGS[12], getLongIds(CAIDs)).list();
        if (list != null) {
            CACs.addAll(list);
        }
        return CACs;
    }

    /**
     * @see CustomDAO#getAttributesForSelectedCategories(java.util.Collection)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Attribute> getAttributesForSelectedCategories(Collection<String> CAIDs) {
        List<Attribute> attributes = new ArrayList<Attribute>();

        // Unlike getAttributeCategories, a null ID collection is accepted here and yields an empty
        // list, as does an empty one.
        if (CAIDs != null && !CAIDs.isEmpty()) {
            List<Attribute> list = getCurrentSession().createQuery(QUERY_ALL_CUSTOM_ATTRIBUTES_BY_CATEGORY)
                    .setParameterList(STRINGS[12], getLongIds(CAIDs)).list();
            if (list != null) {
                attributes.addAll(list);
            }
        }

        return attributes;
    }

    /**
     * Helper for converting list of String IDs to list of long
     * 
     * @param aIDs the collection of String IDs
     * @return collection of long IDs
     */
    private Collection<Long> getLongIds(Collection<String> aIDs) {
        // A HashSet drops duplicates, so {"3", "3", "8"} becomes {3, 8}. Long.valueOf throws
        // NumberFormatException on any non-numeric or null entry, which aborts the whole
        // conversion and the query that needs it.
        Collection<Long> longIDs = new HashSet<Long>();
        for (String id : aIDs) {
            longIDs.add(Long.valueOf(id));
        }
        return longIDs;
    }

    /**
     * @see CustomDAO#getCustomAttribute(String)
     */
    @Override
    public Attribute getCustomAttribute(String attributeID) {

        // A null ID yields null and a non-numeric ID throws NumberFormatException. An ID with no
        // row yields null from HibernateTemplate.get.
        if (attributeID != null) {
            return (Attribute) getHibernateTemplate().get(AttributeImpl.class, Long.valueOf(attributeID));

        }
        return null;
    }

    /**
     * @see CustomDAO#getCustomAttributes(java.util.Collection)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<Attribute> getCustomAttributes(Collection<String> attributeIDs) {

        // Empty input returns an empty HashSet, while non-empty input returns a TreeSet, so the
        // collection type differs between the two cases.
        if (attributeIDs.isEmpty()) {
            return new HashSet<Attribute>();
        }
        Collection<Long> longIDs = new HashSet<Long>();
        for (String id : attributeIDs) {
            longIDs.add(Long.parseLong(id));
        }

        // A TreeSet orders attributes by their natural ordering. Attribute implementations must
        // therefore be Comparable, and two attributes that compare as equal keep only one entry.
        Collection<Attribute> customAttributes = new TreeSet<Attribute>();
        // Criteria query that restricts the property named at STRINGS[14] to the parsed IDs, run
        // on the contextual session.
        List<Attribute> list = getCurrentSession().createCriteria(AttributeImpl.class).add(
                Restrictions.in(STRINGS[14], longIDs)).list();
        if (list.size() > 0) {
            customAttributes.addAll(list);
        }
        return customAttributes;

    }

    /**
     * @see CustomDAO#getCustomAttributeCategory(String)
     */
    @Override
    public CustomAttributeCategory getCustomAttributeCategory(String categoryID) {
        // Same contract as getCustomAttribute: null gives null, a non-numeric ID throws, and an
        // unknown ID gives null.
        if (categoryID != null) {
            return (CustomAttributeCategory) getHibernateTemplate().get(CustomAttributeCategoryImpl.class,
                    Long.valueOf(categoryID));
        }
        return null;
    }

    /**
     * @see CustomDAO#addCustomAttribute(String, String)
     */
    @Override
    public void addCustomAttribute(String categoryID, String name) {
        // A null or unknown category ID makes this a silent no-op.
        CustomAttributeCategory category = getCustomAttributeCategory(categoryID);
        if (category != null) {
            Attribute attribute = new AttributeImpl();
            attribute.setName(name);
            attribute.setCategory(category);
            // Both sides of the link are set: the category on the attribute and the attribute in
            // the category. The new attribute is not saved directly here; only the category is
            // passed to saveOrUpdate.
            category.addAttribute(attribute);
            getHibernateTemplate().saveOrUpdate(category);
        }
    }

    /**
     * @see CustomDAO#removeCustomAttribute(String, Attribute)
     */
    @Override
    public Collection<Person> removeCustomAttribute(String categoryID, Attribute aAttribute) {
        // Owners are looked up before anything changes. A non-empty result leaves the category
        // untouched and is returned so the caller can report who still uses the attribute.
        Collection<Person> owners = getPersonDao().findPersonWithCustomAttribute(aAttribute);

        // size() <= 0 is the same as empty. With a null categoryID nothing is removed, yet the
        // empty owner list still comes back, so an empty result does not by itself prove removal.
        if (owners.size() <= 0) {
            if (categoryID != null) {
                CustomAttributeCategory aCategory = getCustomAttributeCategory(categoryID);
                if (aCategory != null) {
                    aCategory.removeAttribute(aAttribute);
                    getHibernateTemplate().saveOrUpdate(aCategory);
                }
            }
        }

        return owners;
    }

    /**
     * @see CustomDAO#addCustomAttributes(String, Collection)
     */
    @Override
    public void addCustomAttributes(String categoryID, Collection<Attribute> attributes) {
        // Adds the whole collection through the category and saves once; a null or unknown
        // category ID does nothing.
        CustomAttributeCategory category = getCustomAttributeCategory(categoryID);
        if (category != null) {
            category.addAttributes(attributes);
            getHibernateTemplate().saveOrUpdate(category);
        }
    }

    /**
     * @see CustomDAO#removeCustomAttribute(String, String)
     */
    @Override
    public Collection<Person> removeCustomAttribute(String categoryID, String attributeID) {

        // Same flow as the Attribute overload, but owners are looked up by ID and both category
        // and attribute are loaded. Removal edits the category's attribute collection directly and
        // needs both to exist.
        Collection<Person> owners = getPersonDao().findPersonWithCustomAttributeId(attributeID);

        // As in the other overload, an empty owner list is returned even when a null ID or a
        // missing category or attribute meant nothing was removed.
        if (owners.size() <= 0) {
            if (categoryID != null) {
                CustomAttributeCategory aCategory = getCustomAttributeCategory(categoryID);
                Attribute aAttribute = getCustomAttribute(attributeID);
                if ((aCategory != null) && (aAttribute != null)) {
                    aCategory.getAttributes().remove(aAttribute);
                    getHibernateTemplate().saveOrUpdate(aCategory);
                }
            }
        }

        return owners;
    }

    /**
     * @see CustomDAO#removeCustomAttributes(String, java.util.Collection)
     */
    @Override
    public Map<String, String> removeCustomAttributes(String categoryID, Collection<String> attributeIDs) {
        // Maps each blocked attribute's canonical name to the display name of a person using it,
        // or to the marker text at STRINGS[11] when dynamic teams use it. An empty map means the
        // removal was carried out, or that attributeIDs was null.
        Map<String, String> ownerNames = new HashMap<String, String>();

        if (attributeIDs != null) {

            CustomAttributeCategory category = getCustomAttributeCategory(categoryID);

            // Collects removable attributes while the loop checks every ID, so nothing is removed
            // until the owners of all IDs are known.
            Collection<Attribute> attributesToRemove = new TreeSet<Attribute>();
            for (String attributeID : attributeIDs) {

                Attribute customAttribute = getCustomAttribute(attributeID);

                // Each ID is checked twice: persons through PersonDAO, and dynamic search criteria
                // through findDynamicTeamWithCustomAttributeId.
                Collection<Person> owners = getPersonDao().findPersonWithCustomAttributeId(attributeID);

                // number of dynamic teams using the attribute
                int numberOfDymamicTeamOwners = findDynamicTeamWithCustomAttributeId(customAttribute);

                // If any ID has owners, no attribute is removed at all. With IDs 5 and 7, where
                // only 5 has a person owner, the map gets an entry for 5 and 7 stays in the
                // category as well.
                if (owners.isEmpty() == false || numberOfDymamicTeamOwners > 0) {
                    for (Person person : owners) {
                        ownerNames.put(customAttribute.getCanonicalName(), person.getDisplayName());
                    }
                    // For the same canonical name, the dynamic-team marker is put after any person
                    // name, so the marker is the value left in the map.
                    if (numberOfDymamicTeamOwners > 0) {
                        // record that dynamic teams own the custom Attribute to delete
                        ownerNames
                                .put(customAttribute.getCanonicalName(), STRINGS[11]);
                    }
                }
                else {
                    attributesToRemove.add(customAttribute);
                }
            }

            // All-or-nothing removal: the category's attributes change, and the category is saved,
            // only when no ID was blocked.
            if (ownerNames.isEmpty()) {
                category.getAttributes().removeAll(attributesToRemove);
                getHibernateTemplate().saveOrUpdate(category);
            }

        }

        return ownerNames;
    }

    /**
     * Finds number of dynamic team owners having the same custom Attributes to remove
     * 
     * @param customAttributes the Attributes which the dynamicTeams are using
     * @return the number of dynamic team(s) owning the given custom Attributes
     */
    public int findDynamicTeamWithCustomAttributeId(Attribute customAttributes) {

        // The same contextual session that getCurrentSession returns, handed to the query builder.
        Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();

        // Configures the builder with the entity name at STRINGS[9] and the search criterion
        // class, adds the condition text at STRINGS[8], and asks it for a count query.
        TelviRoQueryBuilder queryBuilder = new TelviRoQueryBuilder();
        queryBuilder.setEntityName(STRINGS[9]);
        queryBuilder.setUseAlias(false);
        queryBuilder.setIncludeSelect(true);
        queryBuilder.setEntityClass(CustomAttributeSearchCriterionImpl.class);
        queryBuilder.setHibernateSession(session);
        queryBuilder
                .and(STRINGS[8]);
        Query query = queryBuilder.getCountQuery();

        // The attribute entity itself is bound to the parameter at STRINGS[10], not its ID.
        query.setParameter(STRINGS[10], customAttributes);

        // The count arrives as a Long and is narrowed to int. removeCustomAttributes treats any
        // count above zero as blocking removal.
        int numberOfDymamicTeamOwners = ((Long) query.uniqueResult()).intValue();

        return numberOfDymamicTeamOwners;

    }

    /**
     * @see CustomDAO#removeCustomAttributes(String)
     */
    @Override
    public Map<String, String> removeCustomAttributes(String categoryID) {
        // Returns an empty map when the category is not found, the same result as when nothing is
        // blocked.
        Map<String, String> customAttributeOwners = new HashMap<String, String>();

        CustomAttributeCategory customAttributeCat = getCustomAttributeCategory(categoryID);
        if (customAttributeCat != null) {

            Collection<Attribute> attributes = customAttributeCat.getAttributes();
            // IDs are turned back into strings for the ID-based overload. The TreeSet orders them
            // as text, so "10" comes before "9", which only changes the order in which they are
            // checked.
            Collection<String> customAttributeIDs = new TreeSet<String>();
            for (Attribute attribute : attributes) {
                customAttributeIDs.add(Long.toString(attribute.getId()));
            }
            // Delegating means the all-or-nothing rule covers the whole category: one used
            // attribute keeps every attribute of the category in place.
            customAttributeOwners = removeCustomAttributes(categoryID, customAttributeIDs);
        }
        return customAttributeOwners;
    }

    /**
     * Deletes the given custom field unless a person uses it.
     * 
     * @param customField the custom field to delete
     * @return the persons using the custom field
     */
    public Collection<Person> removeCustomField(CustomField customField) {
        // Checks persons against the entity itself. Deletion goes straight through
        // HibernateTemplate.delete, not through any parent collection.
        Collection<Person> owners = getPersonDao().findPersonWithCustomField(customField);

        if (owners.isEmpty()) {
            getHibernateTemplate().delete(customField);
        }

        return owners;
    }

    /**
     * Deletes the custom field with the given ID unless a person uses it.
     * 
     * @param customFieldID the ID of the custom field to delete
     * @return the persons using the custom field
     */
    public Collection<Person> removeCustomField(String customFieldID) {
        // Owners are looked up with the raw ID before the null check, so a null ID still runs the
        // lookup but never reaches deletion.
        Collection<Person> owners = getPersonDao().findPersonWithCustomFieldId(customFieldID);
        if (owners.isEmpty() && customFieldID != null) {
            // getCustomField(String) parses the ID, so a non-numeric ID throws
            // NumberFormatException here.
            CustomField customField = getCustomField(customFieldID);
            getHibernateTemplate().delete(customField);
        }

        return owners;
    }

    /**
     * @see CustomDAO#findPeopleWithCustomFields(java.util.Collection)
     */
    @Override
    public Map<CustomField, Collection<Person>> findPeopleWithCustomFields(Collection<String> customFieldIDs) {
        // Only fields that exist and have at least one person appear as keys; unused fields and
        // unknown numeric IDs are left out. An empty map therefore means none of the given fields
        // is in use.
        Map<CustomField, Collection<Person>> owners = new HashMap<CustomField, Collection<Person>>();

        if (customFieldIDs != null) {
            for (String customFieldID : customFieldIDs) {
                CustomField customField = getCustomField(customFieldID);
                if (customField != null) {
                    Collection<Person> owner = getPersonDao().findPersonWithCustomField(customField);
                    if (owner.isEmpty() == false) {
                        owners.put(customField, owner);
                    }
                }
            }
        }

        return owners;
    }

    /**
     * @see CustomDAO#saveOrUpdateCustomAttributeCategory(CustomAttributeCategory)
     */
    @Override
    public void saveOrUpdateCustomAttributeCategory(CustomAttributeCategory customAttributeCategory) {
        // A null argument is ignored, not rejected; the same holds for the two saveOrUpdate
        // methods below.
        if (customAttributeCategory != null) {
            getHibernateTemplate().saveOrUpdate(customAttributeCategory);
        }
    }

    /**
     * @see CustomDAO#updateCustomAttributeName(String, String)
     */
    @Override
    public void updateCustomAttributeName(String categoryID, String name) {
        // The new name is set on the attribute category found by categoryID, not on an attribute.
        // Null arguments or an unknown category make this a no-op.
        if ((categoryID != null) && (name != null)) {
            CustomAttributeCategory category = getCustomAttributeCategory(categoryID);
            if (category != null) {
                category.setName(name);
                getHibernateTemplate().saveOrUpdate(category);
            }
        }
    }

    /**
     * @see CustomDAO#saveOrUpdateCustomAttribute(Attribute)
     */
    @Override
    public void saveOrUpdateCustomAttribute(Attribute customAttribute) {
        if (customAttribute != null) {
            getHibernateTemplate().saveOrUpdate(customAttribute);
        }
    }

    /**
     * @see CustomDAO#saveOrUpdateCustomField(CustomField)
     */
    @Override
    public void saveOrUpdateCustomField(CustomField customField) {
        if (customField != null) {
            getHibernateTemplate().saveOrUpdate(customField);
        }
    }

    /**
     * @see CustomDAO#getCustomField(String)
     */
    @Override
    public CustomField getCustomField(String customFieldID) {
        // Long.parseLong throws NumberFormatException for a null or non-numeric ID, so callers
        // must pass a numeric string.
        return getCustomField(Long.parseLong(customFieldID));
    }

    /**
     * @see CustomDAO#getCustomValueByExternalKey(String, long)
     */
    @Override
    public CustomValue getCustomValueByExternalKey(String externalKey, long organizationID) {
        // Binds the external key to STRINGS[1] and the organization ID to STRINGS[0]. If several
        // values match, the first in list order is returned; no match yields null.
        Query query = getSession().createQuery(QUERY_CUSTOM_VALUE_BY_EXTERNAL_KEY);
        query.setParameter(STRINGS[1], externalKey);
        query.setParameter(STRINGS[0], organizationID);
        @SuppressWarnings("unchecked")
        List<CustomValue> customFields = query.list();
        if (customFields != null && customFields.size() > 0) {
            return customFields.get(0);
        }

        return null;
    }

    /**
     * @see CustomDAO#getCustomField(long)
     */
    @Override
    public CustomField getCustomField(long customFieldID) {
        // Boxes the ID for HibernateTemplate.get, which returns null when no row has it.
        return (CustomField) getHibernateTemplate().get(CustomFieldImpl.class, new Long(customFieldID));
    }

    /**
     * @see CustomDAO#getCustomFieldByName(String)
     */
    @Override
    public CustomField getCustomFieldByName(String customFieldName) {
        if (customFieldName != null) {
            // The query text is STRINGS[5] followed by STRINGS[6], with the name bound as the only
            // positional argument. The first result in list order wins.
            StringBuffer query = new StringBuffer();
            query.append(STRINGS[5]);
            query.append(STRINGS[6]);

            @SuppressWarnings("unchecked")
            List<CustomField> objects = (List) getHibernateTemplate().find(query.toString(), customFieldName);
            if (objects.size() > 0) {
                return objects.get(0);
            }
        }

        return null;
    }

    /**
     * @see CustomDAO#getCustomFieldByName(String, Long)
     */
    @Override
    public CustomField getCustomFieldByName(String customFieldName, Long orgId) {
        if (customFieldName != null) {
            // lower() on both sides makes the name match case-insensitive, so "Region" finds a
            // field stored as "REGION". The name and orgId are bound by position, in that order.
            final String query = "from CustomFieldImpl where lower(name) = lower(?) and organization.id = ?";
            List list = getHibernateTemplate().find(query, new Object[] { customFieldName, orgId });

            if (list.size() > 0) {
                return (CustomField) list.get(0);
            }
        }
        return null;
    }

    /**
     * @see CustomDAO#getCustomMessagingPanel(String, Organization)
     */
    @Override
    public CustomMessagingPanel getCustomMessagingPanel(String customMessagingPanelName, Organization organization) {
        // A missing organization is an error here, not an empty result, while an unknown panel
        // name gives null.
        if (organization == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }
        Query query = getSession().createQuery(QUERY_CUSTOM_MESSAGING_PANEL_BY_NAME);
        // The panel name goes to STRINGS[4] and the organization is bound as an entity to
        // STRINGS[2]; only the first match is returned.
        query.setParameter(STRINGS[4], customMessagingPanelName);
        query.setEntity(STRINGS[2], organization);
        @SuppressWarnings("unchecked")
        List<CustomMessagingPanel> aPanel = query.list();

        return aPanel.isEmpty() ? null : aPanel.get(0);

    }

    /**
     * @see CustomDAO#getCustomMessagingPanel(String, Organization, Person)
     */
    @Override
    public CustomMessagingPanel getCustomMessagingPanel(String customMessagingPanelName, Organization organization,
            Person person) {
        if (organization == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }

        if (person == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_PERSON));
        }

        // A person without administrative groups gets null before any query is built, so the group
        // list bound below is never empty.
        if (person.getAdministrativeGroups().isEmpty()) {
            return null;
        }

        Query query = getSession().createQuery(QUERY_CUSTOM_MESSAGING_PANEL_NAME_BY_ROLE);
        query.setParameter(STRINGS[4], customMessagingPanelName);
        query.setEntity(STRINGS[2], organization);
        // The person's administrative groups are bound as a list parameter at STRINGS[13],
        // alongside the name and organization.
        query.setParameterList(STRINGS[13], person.getAdministrativeGroups());
        List<?> aPanel = query.list();
        return aPanel.isEmpty() ? null : (CustomMessagingPanel) aPanel.get(0);
    }

    /**
     * @see CustomDAO#getCustomMessagingPanels(Organization, Person)
     */
    @Override
    public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization organization, Person person) {

        if (organization == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }

        if (person == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_PERSON));
        }

        // Returns a new empty list for a person with no groups, so callers get an empty collection
        // here, not null.
        if (person.getAdministrativeGroups().isEmpty()) {
            return new ArrayList<CustomMessagingPanel>();
        }

        Query query = getSession().createQuery(QUERY_CUSTOM_MESSAGING_PANELS_BY_ROLE);
        query.setEntity(STRINGS[2], organization);
        query.setParameterList(STRINGS[13], person.getAdministrativeGroups());
        @SuppressWarnings("unchecked")
        Collection<CustomMessagingPanel> list = query.list();
        return list;

    }

    /**
     * @see CustomDAO#getCustomMessagingPanels(Organization)
     */
    @Override
    public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization organization) {

        if (organization == null) {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }

        // Only the organization is bound, with no group list, unlike the overload that takes a
        // Person.
        Query query = getSession().createQuery(QUERY_ALL_CUSTOM_MESSAGING_PANELS);
        query.setEntity(STRINGS[2], organization);
        @SuppressWarnings("unchecked")
        Collection<CustomMessagingPanel> list = query.list();
        return list;
    }

    /**
     * @see CustomDAO#getCustomMessagingPanel(long)
     */
    @Override
    public CustomMessagingPanel getCustomMessagingPanel(long customMessagingPanelID) {
        // Boxes the ID for HibernateTemplate.get; an unknown ID yields null.
        return (CustomMessagingPanel) getHibernateTemplate().get(CustomMessagingPanelImpl.class,
                new Long(customMessagingPanelID));
    }

    /**
     * @see CustomDAO#attachCustomMessagingPanel(CustomMessagingPanel)
     */
    @Override
    public CustomMessagingPanel attachCustomMessagingPanel(CustomMessagingPanel customMessagingPanel) {
        // A null panel is rejected with TelviRoInvalidArgumentException, not ignored.
        if (customMessagingPanel == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_PANEL));
        }
        try {
            // saveOrUpdate reattaches the given instance. If that throws any DataAccessException,
            // merge copies the panel's state onto the session's instance, and that instance
            // replaces the argument, so callers must use the return value.
            getHibernateTemplate().saveOrUpdate(customMessagingPanel);
        } catch (DataAccessException e) {
            // the ExceptionLogging aspect logs this handler
            customMessagingPanel = getHibernateTemplate().merge(customMessagingPanel);
        }
        return customMessagingPanel;
    }

    /**
     * @see CustomDAO#persistCustomMessagingPanel(CustomMessagingPanel)
     */
    @Override
    public void persistCustomMessagingPanel(CustomMessagingPanel customMessagingPanel) {
        // The argument is not used. The whole session is flushed, writing all pending changes,
        // then cleared, which detaches every loaded object, so callers must reattach before
        // further edits.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /**
     * @see CustomDAO#deleteCustomMessagingPanel(CustomMessagingPanel)
     */
    @Override
    public void deleteCustomMessagingPanel(CustomMessagingPanel customMessagingPanel) {
        if (customMessagingPanel == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                    LogMessages.INVALID_CUSTOM_PANEL_REMOVE));
        }
        // The panel is first removed from its event domain so the in-memory parent no longer
        // refers to it, then deleted. getEventDomain must be non-null for this to work.
        customMessagingPanel.getEventDomain().removeCustomMessagingPanel(customMessagingPanel);
        getHibernateTemplate().delete(customMessagingPanel);
    }

    /**
     * @return the PersonDAO
     */
    public PersonDAO getPersonDao() {
        return personDao;
    }

    /**
     * @param aPersonDao the PersonDAO to set
     */
    public void setPersonDao(PersonDAO aPersonDao) {
        personDao = aPersonDao;
    }

    /**
     * @see CustomDAO#checkIfCustomFieldNameExists(String, Long, Organization)
     */
    @Override
    public boolean checkIfCustomFieldNameExists(String aName, Long aId, Organization aOrg) {
        // All three checkIf methods share one shape: validate the inputs, run a count query with
        // positional parameters, and treat null or 0 as false and 1 or more as true. A count of 2,
        // for example, gives true.
        boolean result = false;
        if (StringUtility.isEmptyString(aName)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
        }

        if (aId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_ID));
        }

        if (aOrg == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
        }
        final Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_FIELD_NAME_EXISTS);

        // The positional order is name, ID, organization. The category check below uses
        // organization ID, name, ID instead, so each order must match its own query text.
        query.setParameter(0, aName);
        query.setParameter(1, aId);
        query.setParameter(2, aOrg);

        Long nameCount = (Long) query.uniqueResult();

        if (nameCount == null) {
            result = false;
        }
        else if (nameCount >= 1) {
            result = true;
        }

        return result;
    }

    /**
     * @see CustomDAO#checkIfCustomAttributeCategoryNameExists(String, Long, Long)
     */
    @Override
    public boolean checkIfCustomAttributeCategoryNameExists(String customAttributeCategoryName,
            Long customAttributeCategoryId, Long organizationId) {

        boolean result = false;
        if (StringUtility.isEmptyString(customAttributeCategoryName)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
        }

        if (customAttributeCategoryId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ATTRIBUTE));
        }

        if (organizationId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
        }
        final Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_ATTRIBUTE_CATEGORY_NAME_EXISTS);

        // The order differs from the other two checks: the organization ID comes first here.
        query.setParameter(0, organizationId);
        query.setParameter(1, customAttributeCategoryName);
        query.setParameter(2, customAttributeCategoryId);

        Long nameCount = (Long) query.uniqueResult();

        if (nameCount == null) {
            result = false;
        }
        else if (nameCount >= 1) {
            result = true;
        }

        return result;
    }

    /**
     * @see CustomDAO#checkIfCustomMessagingPanelNameExists(String, Long, Organization)
     */
    @Override
    public boolean checkIfCustomMessagingPanelNameExists(String customMessagingPanelName,
            Long customMessagingPanelId, Organization organization) {
        boolean result = false;
        if (StringUtility.isEmptyString(customMessagingPanelName)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
        }

        // Only the name and the ID are validated in this check; the organization is bound to
        // position 2 as given.
        if (customMessagingPanelId == null) {
            throw new TelviRoInvalidDataException(getLogProxy()
                    .logString(LogMessages.INVALID_CUSTOM_MESSAGING_PANEL_ID));
        }
        final Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_MESSAGING_PANEL_NAME_EXISTS);

        query.setParameter(0, customMessagingPanelName);
        query.setParameter(1, customMessagingPanelId);
        query.setParameter(2, organization);

        Long nameCount = (Long) query.uniqueResult();

        if (nameCount == null) {
            result = false;
        }
        else if (nameCount >= 1) {
            result = true;
        }

        return result;
    }

    /**
     * @see com.mitebex.apex.dao.CustomDAO#getCustomPages(java.util.Collection)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<CustomPage> getCustomPages(Collection<String> aCPIDs) {
        Collection<CustomPage> cps = new ArrayList<CustomPage>();
        // Same shape as getAttributeCategories: empty input returns an empty list, and the
        // deduplicated IDs are bound as a list to STRINGS[12].
        if (aCPIDs.isEmpty()) {
            return cps;
        }
        List<CustomPage> list = getCurrentSession().createQuery(QUERY_CUSTOM_PAGES_BY_ID).setParameterList(
                STRINGS[12], getLongIds(aCPIDs)).list();
        if (list != null) {
            cps.addAll(list);
        }
        return cps;
    }

    /**
     * @see com.mitebex.apex.dao.CustomDAO#getCustomPage(String)
     */
    @Override
    public CustomPage getCustomPage(String customPageID) {
        // null gives null; a non-numeric ID throws NumberFormatException from Long.valueOf, and an
        // unknown ID gives null.
        if (customPageID == null) {
            return null;
        }
        return (CustomPage) getHibernateTemplate().get(CustomPageImpl.class, Long.valueOf(customPageID));
    }

    /**
     * @see CustomDAO#attachCustomPage(CustomPage)
     */
    @Override
    public CustomPage attachCustomPage(CustomPage customPage) {
        // Rejects null with TelviRoCouldNotSaveOrUpdateException.
        if (customPage == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                    LogMessages.INVALID_CUSTOM_PAGE));
        }
        try {
            getHibernateTemplate().saveOrUpdate(customPage);
        } catch (DataAccessException e) {
            // Only a NonUniqueObjectException cause falls back to merge; that is the case where
            // the session already holds another instance with the same identifier. Any other data
            // access failure is rethrown, unlike in attachCustomMessagingPanel.
            if (!(e.getCause() instanceof NonUniqueObjectException)) {
                throw e;
            }
            // the ExceptionLogging aspect logs this handler
            customPage = getHibernateTemplate().merge(customPage);
        }
        // Callers must keep the returned page, which is the merged session instance when the
        // fallback ran.
        return customPage;
    }

    /**
     * @see CustomDAO#persistCustomPage(CustomPage)
     */
    @Override
    public void persistCustomPage(CustomPage customPage) {
        if (customPage == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                    LogMessages.INVALID_CUSTOM_PAGE_PERSIST));
        }
        // Like persistCustomMessagingPanel, this flushes and clears the entire session; the page
        // is only checked for null.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /**
     * @see CustomDAO#saveOrUpdateCustomPage(CustomPage)
     */
    @Override
    public void saveOrUpdateCustomPage(CustomPage customPage) {
        // No null check here, unlike saveOrUpdateCustomField; the argument goes straight to
        // HibernateTemplate.
        getHibernateTemplate().saveOrUpdate(customPage);
    }

    /**
     * @see CustomDAO#deleteCustomPage(CustomPage)
     */
    @Override
    public void deleteCustomPage(CustomPage customPage) {
        // Deletes directly, without the parent bookkeeping that deleteCustomMessagingPanel does.
        getHibernateTemplate().delete(customPage);
    }

    /**
     * @see CustomDAO#getCustomPagesInOrg(Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<CustomPage> getCustomPagesInOrg(Organization organization) {
        // The organization is passed as the single positional argument of the query.
        return (List) getHibernateTemplate().find(QUERY_CUSTOM_PAGES_IN_ORG, organization);
    }

    /**
     * @see CustomDAO#getCustomPagesForRoles(java.util.Collection)
     */
    @Override
    public Collection<CustomPage> getCustomPagesForRoles(Collection<AdministrativeGroup> roles) {
        // A null role collection is rejected. An empty one is not short-circuited as in the
        // messaging panel lookups and is bound to STRINGS[7] as it is.
        if (roles == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ROLE));
        }
        Query query = getSession().createQuery(QUERY_ALL_CUSTOM_PAGES_BY_ADMIN_GROUP);
        query.setParameterList(STRINGS[7], roles);
        @SuppressWarnings("unchecked")
        Collection<CustomPage> list = query.list();
        return list;
    }

    /**
     * @see CustomDAO#getAttributeByCategoryAndValue(String, String)
     */
    @Override
    public Attribute getAttributeByCategoryAndValue(String categoryName, String customAttributeValue) {
        // The category name goes to STRINGS[4] and the value to STRINGS[3]. uniqueResult returns
        // null when nothing matches and throws NonUniqueResultException when more than one row
        // matches.
        Query selectAttributeQuery = getSession().createQuery(QUERY_CUSTOM_ATTRIBUTE_BY_NAME_AND_VALUE);
        selectAttributeQuery.setParameter(STRINGS[4], categoryName);
        selectAttributeQuery.setParameter(STRINGS[3], customAttributeValue);
        return (Attribute) selectAttributeQuery.uniqueResult();
    }

    /**
     * @return the logProxy
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * Restores a string that is stored in scrambled form.
     * 
     * @param scrambled the scrambled text
     * @return the restored, interned text
     */
    private static String decode(String scrambled) {
        // Works on a copy of the characters. Each character is XORed with one of five masks chosen
        // by its position modulo 5, so positions 0, 5 and 10 share the first mask and position 7
        // uses the third.
        char[] chars = scrambled.toCharArray();
        // A one-character string is XORed with 0x4c first, and then again with the position-0 mask
        // in the loop.
        if (chars.length == 1) {
            chars[0] ^= 0x4c;
        }
        // XOR is its own inverse, so running the same masks over the result gives the stored text
        // back.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[i] ^= mask;
        }
        // Interning returns the pooled instance, so equal restored texts share one String object.
        return new String(chars).intern();
    }

}
