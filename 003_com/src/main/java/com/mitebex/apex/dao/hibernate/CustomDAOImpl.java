/*
 * Provides Hibernate-backed lookup and maintenance of an organization's custom fields, custom
 * attribute categories and their attributes, custom messaging panels, custom pages and custom
 * values. Reads run HQL held in the constants below, through getSession(), getCurrentSession() or
 * the inherited HibernateTemplate. Writes go through HibernateTemplate, and attribute changes are
 * written by saving the owning category. Before removing attributes, the removal methods ask the
 * injected PersonDAO for people still holding them, and some also count search criteria that
 * reference them. Ids arriving as strings are parsed to longs, so non-numeric input fails with
 * NumberFormatException.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Inherits its session access from HibernateDaoSupport, so a SessionFactory or HibernateTemplate
 * must be configured before any method runs; personDao is the only other collaborator and must be
 * set through setPersonDao.
 */
public class CustomDAOImpl extends HibernateDaoSupport implements CustomDAO
{

	/**
	 * Used only to build the message text of the exceptions thrown by the argument checks, through
	 * getLogProxy().logString.
	 */
	private final LogProxy logProxy = new LogProxy(getClass());
	/**
	 * The named list parameter "ids" takes Long values, which getLongIds produces from the
	 * caller's strings.
	 */
	private final static String QUERY_CUSTOM_ATTRIBUTE_CATEGORIES_BY_ID = "from com.mitebex.apex.attributes.CustomAttributeCategoryImpl category where category.id in (:ids) ";
	/**
	 * The organization alias is not restricted by id here; a field qualifies when its own
	 * organization id equals orgId and it also appears in an organization's customFields
	 * collection.
	 */
	private final static String QUERY_ALL_CUSTOM_FIELDS_IN_ORG = " " +
																 "select custom_field "+
																 "from com.mitebex.apex.model.location.Organization org, com.mitebex.apex.model.CustomFieldImpl custom_field "+
																 "where custom_field in elements(org.customFields) "+
																 " and custom_field.organization.id = :orgId";

	/**
	 * Selects attributes whose category belongs to the customAttributeCategories of the
	 * organization with the given id.
	 */
	private final static String QUERY_ORG_ATTRIBUTES_IN_ORG = " " +
		 	                                                 "select attr "+
		 	                                                 "from com.mitebex.apex.attributes.AttributeImpl attr, " +
		 	                                                 "      com.mitebex.apex.model.location.Organization org " +
		 	                                                 " where attr.category in elements(org.customAttributeCategories) " +
		 	                                                 " and org.id = :orgId ";

	/**
	 * Returns the category entities themselves, limited to those in the given organization's
	 * category collection.
	 */
	private final static String QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORIES_IN_ORG = " " +
																				"select cat "+
																				"from com.mitebex.apex.model.location.Organization org, com.mitebex.apex.attributes.CustomAttributeCategoryImpl cat "+
																				"where cat in elements(org.customAttributeCategories) "+
																				" and org.id = :orgId";


	/**
	 * Same join and filters as QUERY_ALL_CUSTOM_FIELDS_IN_ORG but selects only the ids, avoiding
	 * loading whole entities.
	 */
	private final static String QUERY_ALL_CUSTOM_FIELD_IDS_IN_ORG = " " +
																	"select custom_field.id "+
																	"from com.mitebex.apex.model.location.Organization org, com.mitebex.apex.model.CustomFieldImpl custom_field "+
																	"where custom_field in elements(org.customFields) "+
																	" and custom_field.organization.id = :orgId";

	/**
	 * Id-only counterpart of QUERY_ORG_ATTRIBUTES_IN_ORG.
	 */
	private final static String QUERY_ORG_ATTRIBUTE_IDS_IN_ORG = " " +
				 	                                             "select attr.id "+
				 	                                             "from com.mitebex.apex.attributes.AttributeImpl attr, " +
				 	                                             "      com.mitebex.apex.model.location.Organization org " +
				 	                                             " where attr.category in elements(org.customAttributeCategories) " +
				 	                                             " and org.id = :orgId ";

	/**
	 * Id-only counterpart of QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORIES_IN_ORG.
	 */
	private final static String QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORY_IDS_IN_ORG = " " +
																				 "select cat.id "+
																				 "from com.mitebex.apex.model.location.Organization org, com.mitebex.apex.attributes.CustomAttributeCategoryImpl cat "+
																				 "where cat in elements(org.customAttributeCategories) "+
																				 " and org.id = :orgId";


	/**
	 * Selecting the attributes collection yields one attribute per result row, so the attributes
	 * of all the listed categories come back as one flat list.
	 */
	private final static String QUERY_ALL_CUSTOM_ATTRIBUTES_BY_CATEGORY = "select category.attributes from com.mitebex.apex.attributes.CustomAttributeCategoryImpl category where category.id in (:ids) ";

	/**
	 * Positional parameters: 0 is the name, compared case-insensitively; 1 is the field's own id,
	 * excluded so a field being renamed does not collide with itself; 2 is the organization
	 * entity.
	 */
	private final static String QUERY_CHECK_IF_CUSTOM_FIELD_NAME_EXISTS =
		" select count(customField) " +
		" from com.mitebex.apex.model.CustomFieldImpl as customField " +
		" where lower(customField.name) = lower(?) " +
		" and customField.id != ?" +
		" and customField.organization = ?";

	/**
	 * The parameter order differs from the other name checks: 0 is the organization id, 1 the
	 * name, 2 the category id to exclude.
	 */
	private final static String QUERY_CHECK_IF_CUSTOM_ATTRIBUTE_CATEGORY_NAME_EXISTS =
		" select count(customAttributeCategory) " +
		" from com.mitebex.apex.attributes.CustomAttributeCategoryImpl as customAttributeCategory, " +
		"   com.mitebex.apex.model.location.Organization as org " +
		" where org.id = ? " +
		"   and customAttributeCategory in elements(org.customAttributeCategories) " +
		"   and lower(customAttributeCategory.name) = lower(?) " +
		"   and customAttributeCategory.id != ? ";


	/**
	 * Same three positional parameters, in the same order, as the custom field name check: name,
	 * own id to exclude, organization entity.
	 */
	private final static String QUERY_CHECK_IF_CUSTOM_MESSAGING_PANEL_NAME_EXISTS =
		" select count(customMessagingPanel) " +
		" from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl as customMessagingPanel " +
		" where lower(customMessagingPanel.name) = lower(?) " +
		" and customMessagingPanel.id != ?" +
		" and customMessagingPanel.organization = ?";
	private final static String QUERY_FROM_CUSTOM_MESSAGING_PANEL = "from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl";
	/**
	 * Joins each panel to its roles; distinct is needed because a panel linked to two of the
	 * person's groups would otherwise appear twice.
	 */
	private final static String QUERY_CUSTOM_MESSAGING_PANELS_BY_ROLE =
		"select distinct panel from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl panel, " +
		"  com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
		"where ag in elements(panel.roles) " +
		"  and panel.organization = :org " +
		"  and ag in (:personRoles)";
	/**
	 * Same as the role query above, but also keeps only panels whose active flag holds the
	 * character 'Y'.
	 */
	private final static String QUERY_ACTIVE_CUSTOM_MESSAGING_PANELS_BY_ROLE =
	    "select distinct panel from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl panel, " +
	    "  com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
	    "where ag in elements(panel.roles) " +
	    "  and panel.organization = :org " +
	    "  and ag in (:personRoles) and panel.active = 'Y'";
	/**
	 * No role filter: every panel owned by the organization bound to :org.
	 */
	private final static String QUERY_ALL_CUSTOM_MESSAGING_PANELS =
		"from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl panel where panel.organization = :org";
	private final static String QUERY_ALL_ACTIVE_CUSTOM_MESSAGING_PANELS =
		"from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl panel where panel.organization = :org and panel.active = 'Y'";
	/**
	 * The single positional parameter is the organization entity.
	 */
	private final static String QUERY_CUSTOM_PAGES_IN_ORG = 
		"from com.mitebex.apex.model.CustomPage as page where page.organization = ? ";
	private static final String QUERY_CUSTOM_PAGES_BY_ID = "from com.mitebex.apex.model.CustomPageImpl as page where page.id in (:ids) ";
	
	/**
	 * Starts without a from keyword because it is appended after "select distinct page from"; it
	 * filters by role only, with no organization condition.
	 */
	private final static String CLAUSE_BY_ROLE = 
	"   com.mitebex.apex.model.CustomPageImpl as page, " + 
	"   com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " + 
	" where ag in elements(page.roles) " +
	"   and ag in (:roles)";
	private final static String QUERY_ALL_CUSTOM_PAGES_BY_ADMIN_GROUP = 
		"select distinct page from " +  CLAUSE_BY_ROLE;
	
	/**
	 * Matches the external key only among values whose custom field belongs to the given
	 * organization id; the query has no order by, so when several match, which one comes first is
	 * not fixed.
	 */
	private final static String QUERY_CUSTOM_VALUE_BY_EXTERNAL_KEY =
		"select value from com.mitebex.apex.model.CustomValueImpl as value where value.externalKey = :externalKey " +
		"  and value.customField.organization.id = :orgId";
	/**
	 * The category name is matched case-insensitively to :name and the attribute name to :value.
	 * The query is run with uniqueResult, so two matching attributes raise an exception instead of
	 * returning one.
	 */
	private final static String QUERY_CUSTOM_ATTRIBUTE_BY_NAME_AND_VALUE =
		"select attr from Organization as org left outer join " +
        "     org.customAttributeCategories as cat left outer join " +
        "    cat.attributes as attr where lower(attr.name) = lower(:value) and " +
        "  lower(cat.name) = lower(:name) and " +
        "  org.id = :orgId";
	
	/**
	 * Case-insensitive panel name lookup within one organization, with no role check.
	 */
	private final static String QUERY_CUSTOM_MESSAGING_PANEL_BY_NAME =
		"select distinct panel from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl panel " +
		" where panel.organization = :org " +
		"   and lower(panel.name) = lower(:name) ";
	
	/**
	 * Like the name lookup above, but also requires the panel to be linked to at least one of the
	 * given person's administrative groups.
	 */
	private final static String QUERY_CUSTOM_MESSAGING_PANEL_NAME_BY_ROLE =
		"select distinct panel from com.mitebex.apex.model.messaging.CustomMessagingPanelImpl panel, com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " +
		" where ag in elements(panel.roles) " +
		" and panel.organization = :org " +
		" and lower(panel.name) = lower(:name) " +
		" and ag in (:personRoles)";
	
	/**
	 * Injected collaborator; both removeCustomAttribute overloads and removeCustomAttributes call
	 * it, so it must be set before they run.
	 */
	private PersonDAO personDao;
	
	public CustomDAOImpl()
	{
		super();
	}

	/**
	 * Takes the session from SessionFactory.getCurrentSession, which depends on a configured
	 * current-session context, whereas most queries here use the inherited getSession().
	 */
	private Session getCurrentSession()
	{
	  return getHibernateTemplate().getSessionFactory().getCurrentSession();		
	}
	
	
	/**
	 * This and the next five org finders bind orgId as a Long and return Hibernate's list
	 * unchecked; an organization with no matches gives an empty list.
	 */
	public Collection<CustomField> getAllCustomFieldsInOrg(long orgId)
	{
		Query q = getSession().createQuery(QUERY_ALL_CUSTOM_FIELDS_IN_ORG);
		q.setParameter("orgId",Long.valueOf(orgId));

		return q.list();
	}

	public Collection<CustomAttributeCategory> getAllCustomAttributeCategoriesInOrg(long orgId)
	{
		Query q = getSession().createQuery(QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORIES_IN_ORG);
		q.setParameter("orgId",Long.valueOf(orgId));

		return q.list();
	}

	public Collection<Attribute> getAllCustomAttributesInOrg(long orgId)
	{
		Query q = getSession().createQuery(QUERY_ORG_ATTRIBUTES_IN_ORG);
		q.setParameter("orgId",Long.valueOf(orgId));

		return q.list();		
	}
	
	public Collection<Long> getAllCustomFieldIDsInOrg(long orgId)
	{
		Query q = getSession().createQuery(QUERY_ALL_CUSTOM_FIELD_IDS_IN_ORG);
		q.setParameter("orgId",Long.valueOf(orgId));

		return q.list();
	}

	public Collection<Long> getAllCustomAttributeCategoryIDsInOrg(long orgId)
	{
		Query q = getSession().createQuery(QUERY_ALL_CUSTOM_ATTRIBUTE_CATEGORY_IDS_IN_ORG);
		q.setParameter("orgId",Long.valueOf(orgId));

		return q.list();
	}

	public Collection<Long> getAllCustomAttributeIDsInOrg(long orgId)
	{
		Query q = getSession().createQuery(QUERY_ORG_ATTRIBUTE_IDS_IN_ORG);
		q.setParameter("orgId",Long.valueOf(orgId));

		return q.list();
	}

	
	/*
	 * Attribute maintenance
	 */
	public Collection<CustomAttributeCategory> getAttributeCategories(Collection<String> selectedCategoryIds)
    {
    	// Results are copied into a new ArrayList, so callers get a list this method created.
    	Collection<CustomAttributeCategory> categories = new ArrayList<CustomAttributeCategory>();
        // No empty guard here: a null collection fails with NullPointerException inside
        // getLongIds.
        List queryResult = getCurrentSession().createQuery(QUERY_CUSTOM_ATTRIBUTE_CATEGORIES_BY_ID)
				.setParameterList("ids", getLongIds(selectedCategoryIds))
				.list();
        
        if (queryResult != null) {
            categories.addAll(queryResult);
        }
        return categories;
    }
	

    /**
     * Returns all of the attributes associated with the selected collection of categories.
     * @return the attribute objects
     */
    public List<Attribute> getAttributesForSelectedCategories(Collection<String> selectedCategoryIds) {
    	List<Attribute> attributes = new ArrayList<Attribute>();
    	
    	// Null or empty input returns an empty list without running the query, which also avoids
    	// binding an empty id list.
    	if (selectedCategoryIds == null || selectedCategoryIds.isEmpty()) {
    		return attributes;
    	}
    	
        List queryResult = getCurrentSession().createQuery(QUERY_ALL_CUSTOM_ATTRIBUTES_BY_CATEGORY)
							.setParameterList("ids", getLongIds(selectedCategoryIds))
							.list();
        if (queryResult != null) {
            attributes.addAll(queryResult);
        }
        return attributes;
    }

    /**
     * Converts string ids to a set of Longs; duplicates collapse, e.g. "7" and "07" both give 7
     * and bind once. Non-numeric or null entries throw NumberFormatException.
     */
    private Collection<Long> getLongIds(Collection<String> idList) {
    	Collection<Long> ids = new HashSet<Long>();
    	for (String id : idList) {
    		ids.add(Long.valueOf(id));
    	}
    	return ids;
    }

	/**
	 * Looks up a custom attribute by its id.
	 *
	 * @param attributeId the attribute id, may be null
	 * @return the attribute, or null if the id is null or not found
	 */
	public Attribute getCustomAttribute (String attributeId)
	{
	  // A null id returns null without a query; a non-numeric id throws NumberFormatException, and
	  // an id with no row gives null from get.
	  if ( attributeId != null) {
        Attribute attr = (Attribute) getHibernateTemplate().get(AttributeImpl.class, Long.valueOf(Long.parseLong(attributeId)));
        return attr;
	  }

	  return null;
	}

	public Collection<Attribute> getCustomAttributes(Collection<String> input_attributeIds)
	{
	  // A null collection throws NullPointerException here; an empty one returns a new empty
	  // HashSet.
	  if (input_attributeIds.isEmpty())
	  {
        return new HashSet<Attribute>();
	  }

	  Collection<Long> attributeIds = new HashSet<Long>();

	  for (String str : input_attributeIds)
	  {
		attributeIds.add(Long.parseLong(str));
	  }

	  // A TreeSet without a comparator requires the attributes to be Comparable; results come back
	  // sorted by that order, and attributes that compare equal collapse to one.
	  Collection<Attribute> attrs = new TreeSet<Attribute>();

	  // A Criteria query with an in-restriction on the parsed ids loads all the attributes in one
	  // round trip.
	  List<Attribute> result = getCurrentSession().
	                                                 createCriteria(AttributeImpl.class).add(Restrictions.in("id",attributeIds)).list();

  	  if (result.size() > 0) attrs.addAll(result);

	  return attrs;
	}

	public CustomAttributeCategory getCustomAttributeCategory(String categoryId)
	{
	  if (categoryId != null) {
		CustomAttributeCategory category = (CustomAttributeCategory) getHibernateTemplate().get(CustomAttributeCategoryImpl.class, Long.valueOf(Long.parseLong(categoryId)));
        return category;
	  }

	  return null;
	}


	/**
	 * The new attribute is linked both ways, to the category and from it, and only the category is
	 * saved; an unknown category id makes the call do nothing.
	 */
	public void addCustomAttribute(String categoryId, String attribute)
	{
		CustomAttributeCategory category = getCustomAttributeCategory(categoryId);
		if (category != null) {
			Attribute attr = new AttributeImpl();
			attr.setName(attribute);
			attr.setCategory(category);
			category.addAttribute(attr);
			getHibernateTemplate().saveOrUpdate(category);
		}
	}


	/**
	 *
	 * @param categoryId
	 * @param attribute
	 * @return a list of the people who are found with the current attribute still
	 * associated with them, an empty list if the attribute is removable
	 */
	public Collection<Person> removeCustomAttribute(String categoryId, Attribute attribute)
	{
		// Removal happens only when no person holds the attribute; otherwise the category is left
		// untouched and the people found are returned so the caller can report them. Unlike
		// removeCustomAttributes, this overload does not count search criteria.
		Collection<Person> people = getPersonDao().findPersonWithCustomAttribute(attribute);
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
	
	public void addCustomAttributes(String categoryId,Collection<Attribute> attributes)
	{
		CustomAttributeCategory category = getCustomAttributeCategory(categoryId);
		if (category != null) {
	    category.addAttributes(attributes);
	    getHibernateTemplate().saveOrUpdate(category);
		}		
	}


	/**
	 * Both the category and the attribute must resolve from their ids before the attribute is
	 * taken out of the category's collection and the category is saved.
	 */
	public Collection<Person> removeCustomAttribute(String categoryId, String attributeId)
	{
		Collection<Person> people = getPersonDao().findPersonWithCustomAttributeId(attributeId);
		if (people.size() <= 0) {
		  if (categoryId != null) {
			CustomAttributeCategory category = getCustomAttributeCategory(categoryId);
			Attribute attr = getCustomAttribute(attributeId);
			if (category != null && attr != null) {
			  category.getAttributes().remove(attr);
			  getHibernateTemplate().saveOrUpdate(category);
			};
		  }
		}

		return people;
	}

	/**
	 *
	 * @param categoryId
	 * @param attributeIds
	 *
	 * @return a hashmap of the attribute names to the single person associated with that removed attribute
	 * or to the string "DYNAMIC_TEAM" (instead of a person).  If no people were found with the attributes
	 * then the hashmap will be empty.
	 */
	public Map<String,String> removeCustomAttributes(String categoryId, Collection<String> attributeIds)
	{
	  // Removal is all-or-nothing: each id is checked for people and for search criteria, and the
	  // category is changed only if no id was found in use.
	  Map<String,String> result = new HashMap<String,String>();

	  if (attributeIds != null) {
		CustomAttributeCategory category = getCustomAttributeCategory(categoryId);

		// Needs Comparable attributes, as in getCustomAttributes.
		Collection<Attribute> toBeRemoved = new TreeSet<Attribute>();

		for(String id : attributeIds) {
		  Attribute attr = getCustomAttribute(id);
		  Collection<Person> people = getPersonDao().findPersonWithCustomAttributeId(id);
		  int customAttCritCount = findDynamicTeamWithCustomAttributeId(attr);
		  // An attribute is removable only when no person holds it and no search criterion refers
		  // to it.
		  if (people.isEmpty() && customAttCritCount <= 0) {
			toBeRemoved.add(attr);
		  }
		  else
		  {
            for(Person p : people)
            {
              // Keyed by canonical name, so with several people only the last display name
              // remains; e.g. people Ann and Bo plus one criterion leave only "DYNAMIC_TEAM" for
              // that attribute.
              result.put(attr.getCanonicalName(),p.getDisplayName());
            }

		    if (customAttCritCount > 0)
		    {
              result.put(attr.getCanonicalName(),"DYNAMIC_TEAM");
            }
		  }
		}

		// A single blocked attribute blocks the whole batch, so the ones collected in toBeRemoved
		// stay in place too.
		if (result.isEmpty())
		{
		  category.getAttributes().removeAll(toBeRemoved);
		  getHibernateTemplate().saveOrUpdate(category);
		}
	 }

	 return result;
	}

  /**
   * Counts CustomAttributeSearchCriterionImpl rows whose customAttribute is the given attribute.
   * The builder's entity name must match the alias used in the and-clause.
   */
  public int findDynamicTeamWithCustomAttributeId (Attribute attr)
  {
	Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
	TelviRoQueryBuilder telviRoQueryUtil = new TelviRoQueryBuilder();
	telviRoQueryUtil.setEntityName("customAttCriterion");
	telviRoQueryUtil.setUseAlias(false);
	telviRoQueryUtil.setIncludeSelect(true);
	telviRoQueryUtil.setEntityClass(CustomAttributeSearchCriterionImpl.class);

	telviRoQueryUtil.setHibernateSession(currentSession);

	telviRoQueryUtil.and("customAttCriterion.customAttribute = :attribute");

	Query query = telviRoQueryUtil.getCountQuery();

	query.setParameter("attribute",attr);

	// The count query yields a Long, which is narrowed to int.
	return ((Long)query.uniqueResult()).intValue();
  }

	/**
	 *
	 * @param categoryId
	 * @return a map of the attribute names to the person (or "DYNAMIC_TEAM") still
	 * associated with them, an empty map if the attributes were removed
	 */
	public Map<String,String> removeCustomAttributes(String categoryId)
	{
	  // Collects the ids of every attribute in the category as strings and delegates to the batch
	  // removal. A missing category also gives an empty map, the same result as a successful
	  // removal.
	  Map<String,String> result = new HashMap<String,String>();

      CustomAttributeCategory category = getCustomAttributeCategory(categoryId);

      if (category != null) {
    	Collection<Attribute> attrs = category.getAttributes();
    	Collection<String> ids = new TreeSet<String>();
    	for(Attribute attr : attrs){
    		ids.add(Long.toString(attr.getId()));
    	}

    	result = removeCustomAttributes(categoryId,ids);
      }

	  return result;
	}

	public void saveOrUpdateCustomAttributeCategory(CustomAttributeCategory category)
	{
		// A null category is ignored rather than rejected.
		if (category != null) {
			getHibernateTemplate().saveOrUpdate(category);
		}
	}

	public void updateCustomAttributeName(String CustomAttributeCategoryId, String name)
	{
      // Does nothing unless both the category id and the new name are non-null and the category
      // exists.
      if (CustomAttributeCategoryId != null && name != null)
      {
      	CustomAttributeCategory category = getCustomAttributeCategory(CustomAttributeCategoryId);

      	if (category != null) {
          category.setName(name);
          getHibernateTemplate().saveOrUpdate(category);
      	}
      }
	}

	public void saveOrUpdateCustomAttribute(Attribute attribute)
	{
		if (attribute != null) {
			getHibernateTemplate().saveOrUpdate(attribute);
		}
	}

	public void saveOrUpdateCustomField(CustomField customField)
	{

	  if (customField != null) {
	    getHibernateTemplate().saveOrUpdate(customField);
	  }
	}

	public CustomField getCustomField(String customFieldId)
	{
		// Non-numeric ids throw NumberFormatException before any lookup.
		return getCustomField(Long.parseLong(customFieldId));
	}

	public CustomValue getCustomValueByExternalKey(String externalKey,long orgId)
	{
		Query query =   getSession().createQuery(QUERY_CUSTOM_VALUE_BY_EXTERNAL_KEY);
		query.setParameter("externalKey",externalKey);
		query.setParameter("orgId",Long.valueOf(orgId));

		List result = query.list();

		// Returns the first matching value, or null when nothing matches.
		if (result != null && result.size() > 0) {
			return (CustomValue) result.get(0);
		}
		else {
			return null;
		}
	}

  public CustomField getCustomField(long customFieldId)
  {
    // Returns null when no field has that id.
    return (CustomField) getHibernateTemplate().get(CustomFieldImpl.class, new Long(customFieldId));
  }


   public CustomField getCustomFieldByName(String customFieldName, Long orgId)
   {
     if (customFieldName != null) {
	   // Matches the name case-insensitively within the organization and returns the first match;
	   // a null name returns null without querying.
	   final String query = "from CustomFieldImpl where lower(name) = lower(?) and organization.id = ?";
	   List<CustomField> list = getHibernateTemplate().find( query,new Object[]{ customFieldName, orgId} );

	   if (list.size() > 0) {
	     return (CustomField)list.get(0);
	   }
	 }
	 return null;
   }


  public CustomMessagingPanel getCustomMessagingPanel(String name,
		Organization org)
  {
	// A null organization is an error here rather than a null result.
	if (org == null)
	{
	  throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));
	}
	
	Query query = getSession().createQuery(QUERY_CUSTOM_MESSAGING_PANEL_BY_NAME);
	query.setParameter("name", name);
	query.setEntity("org",org);
	
	List<CustomMessagingPanel> result = query.list();
	
	if (result.isEmpty())
	{
	  return null;
	}
	else
	{
	  return result.get(0);
	}
  }

  public CustomMessagingPanel getCustomMessagingPanel(String name,
	Organization org, Person loggedInUser)
  {
	if (org == null)
	{
	  throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));
	}
	
	if (loggedInUser == null)
	{
	  throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_PERSON));
	}
	
	// A person with no administrative groups gets null without a query, which also avoids binding
	// an empty list to the in-clause.
	if (loggedInUser.getAdministrativeGroups().isEmpty())
	{
	  return null;
	}
	
	Query query = getSession().createQuery(QUERY_CUSTOM_MESSAGING_PANEL_NAME_BY_ROLE);
	query.setParameter("name", name);
	query.setEntity("org",org);
	query.setParameterList("personRoles", loggedInUser.getAdministrativeGroups());
	
	List<CustomMessagingPanel> result = query.list();
	
	if (result.isEmpty())
	{
	  return null;
	}
	else
	{
	  return result.get(0);
	}
  }
  
  public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization org,Person loggedInUser)
  {
	  // Delegates with activeOnly false, meaning panels are returned whatever their active flag.
	  return getCustomMessagingPanels(org, loggedInUser, false);
  }
  
  public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization org,Person loggedInUser, boolean activeOnly)
  {
	if (org == null)
	{
      throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));
	}
	
	if (loggedInUser == null)
	{
      throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_PERSON));
	}
	
	Set<AdministrativeGroup> ag = loggedInUser.getAdministrativeGroups();
	
	if (ag.isEmpty())
	{
	  // Returns an immutable empty list, so callers must not add to the result in this case.
	  return Collections.emptyList();
	}
	
	// The flag only picks between two queries that differ in the active = 'Y' condition.
	String strSQL = activeOnly ? QUERY_ACTIVE_CUSTOM_MESSAGING_PANELS_BY_ROLE : QUERY_CUSTOM_MESSAGING_PANELS_BY_ROLE; 
	Query query = getSession().createQuery(strSQL);
	
	query.setEntity("org",org);
	query.setParameterList("personRoles", ag);
	
	return (Collection<CustomMessagingPanel>)  query.list();
  }
  
  public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization org)
  {
	  // Delegates with activeOnly false, returning every panel in the organization.
	  return getCustomMessagingPanels(org, false);
  }
  
  
  @SuppressWarnings("unchecked")
  public Collection<CustomMessagingPanel> getCustomMessagingPanels(Organization org, boolean activeOnly)
  {
	if (org == null)
	{
      throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.INVALID_ORG));
	}
	
	String strSQL = activeOnly ? QUERY_ALL_ACTIVE_CUSTOM_MESSAGING_PANELS : QUERY_ALL_CUSTOM_MESSAGING_PANELS;
	Query query = getSession().createQuery(strSQL);
	
	query.setEntity("org",org);
	
	return (Collection<CustomMessagingPanel>) query.list();
  }


  public CustomMessagingPanel getCustomMessagingPanel(long id)
  {
	// Returns null when no panel has that id.
	return (CustomMessagingPanel) getHibernateTemplate().get(CustomMessagingPanelImpl.class, new Long(id));
  }

  /**
   * Tries saveOrUpdate first. On any DataAccessException it falls back to merge, which returns a
   * separate persistent instance, so callers must keep the returned object rather than their
   * argument.
   */
  public CustomMessagingPanel attachCustomMessagingPanel(CustomMessagingPanel customMessagingPanel)
  {
	if (customMessagingPanel == null)
	{
	  throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_PANEL));
	}
	
	try
	{
	  getHibernateTemplate().saveOrUpdate(customMessagingPanel);
	  return customMessagingPanel;
	}
	catch (DataAccessException dae)
	{
	  return (CustomMessagingPanel) getHibernateTemplate().merge(customMessagingPanel);
	}
  }
  
  public void persistCustomMessagingPanel(CustomMessagingPanel customMessagingPanel)
  {
	// Flush writes the pending changes before clear detaches every object in the session; clearing
	// first would discard those pending changes.
	getHibernateTemplate().flush();
	getHibernateTemplate().clear();
  }

  public void deleteCustomMessagingPanel(
	  CustomMessagingPanel customMessagingPanel)
  {
	if (customMessagingPanel == null)
	{
      throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_PANEL_REMOVE));
	}
	// The panel is taken out of its event domain's collection before being deleted, so the domain
	// does not keep a reference to the deleted row.
	customMessagingPanel.getEventDomain().removeCustomMessagingPanel(customMessagingPanel);
	getHibernateTemplate().delete(customMessagingPanel);
  }

  public PersonDAO getPersonDao()
  {
	return personDao;
  }


  public void setPersonDao(PersonDAO personDao)
  {
	this.personDao = personDao;
  }
  
  public boolean checkIfCustomFieldNameExists(String name, Long customFieldId, Organization company)
  {
	// Blank name, missing id and missing organization are each rejected with
	// TelviRoInvalidDataException before the query runs.
	if (StringUtility.isEmptyString(name))
	{
      throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
	}
	if (customFieldId == null)
	{
      throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_ID));
	}
	if (company == null)
	{
      throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
	}
	final Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_FIELD_NAME_EXISTS);
	query.setParameter(0, name);
	query.setParameter(1, customFieldId);
	query.setParameter(2, company);
	final Long result = (Long) query.uniqueResult();
	// True when at least one other field in the organization already has the name, ignoring case.
	return result != null && result >= 1;
  }
  
  public boolean checkIfCustomAttributeCategoryNameExists(String name, Long customAttributeId, Long companyId)
  {
	if (StringUtility.isEmptyString(name))
	{
      throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
	}
	if (customAttributeId == null)
	{
      throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ATTRIBUTE));
	}
	if (companyId == null)
	{
      throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
	}
	final Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_ATTRIBUTE_CATEGORY_NAME_EXISTS);
	// Bound in the order this query expects: organization id, then name, then the category id to
	// exclude.
	query.setParameter(0, companyId);
	query.setParameter(1, name);
	query.setParameter(2, customAttributeId);
	final Long result = (Long) query.uniqueResult();
	return result != null && result >= 1;
  }
  
  public boolean checkIfCustomMessagingPanelNameExists(String name, Long customMessagingPanelId, Organization org)
  {
	if (StringUtility.isEmptyString(name))
	{
      throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
	}
	if (customMessagingPanelId == null)
	{
      throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_MESSAGING_PANEL_ID));
	}
	// Only the name and the panel id are validated before the query; the organization is bound as
	// passed.
	final Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_MESSAGING_PANEL_NAME_EXISTS);
	query.setParameter(0, name);
	query.setParameter(1, customMessagingPanelId);
	query.setParameter(2, org);
	final Long result = (Long) query.uniqueResult();
	return result != null && result >= 1;
  }
  
  public Collection<CustomPage> getCustomPages(Collection<String> pageIds)
  {
    Collection<CustomPage> pages = new ArrayList<CustomPage>();
    // Same pattern as getAttributeCategories: parsed ids bound to an in-list, results copied into
    // a new ArrayList.
    List queryResult = getCurrentSession().createQuery(QUERY_CUSTOM_PAGES_BY_ID)
    .setParameterList("ids",getLongIds(pageIds))
    .list();
    if (queryResult != null) {
        pages.addAll(queryResult);
    }
    
    return pages;
  }
  
  public CustomPage getCustomPage(String pageId)
  {
    // A null id returns null; a non-numeric id throws NumberFormatException.
    if (pageId == null) {
      return null;
    }
    return (CustomPage)getHibernateTemplate().get(CustomPageImpl.class, Long.valueOf(Long.parseLong(pageId)));
  }
  
  public CustomPage attachCustomPage(CustomPage page)
  {
    if( page == null) {throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_PAGE));}
    
    try
    {
      getHibernateTemplate().saveOrUpdate(page);
      return page;
    }
    catch (DataAccessException dups)
    {
      if (!(dups.getCause() instanceof NonUniqueObjectException))
      {
        throw dups;
      }
      return (CustomPage) getHibernateTemplate().merge(page);
    }
  }
  
  public void persistCustomPage(CustomPage page)
  {
    
    // The page is only null-checked; flush and clear then act on the whole session, writing its
    // pending changes and detaching all loaded objects.
    if( page == null) {throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_CUSTOM_PAGE_PERSIST));}
    getHibernateTemplate().flush();
    getHibernateTemplate().clear();
  }
  
  public void saveOrUpdateCustomPage( CustomPage customPage )
  {
    getHibernateTemplate().saveOrUpdate(customPage);
  }
  
  public void deleteCustomPage( CustomPage customPage )
  {
    getHibernateTemplate().delete(customPage);
  }
  
  
  @SuppressWarnings("unchecked")
  public List<CustomPage> getCustomPagesInOrg(Organization org)
  {
    // The organization entity is bound as the single positional parameter.
    return getHibernateTemplate().find(QUERY_CUSTOM_PAGES_IN_ORG, org);
  }
  
  public Collection<CustomPage> getCustomPagesForRoles(Collection<AdministrativeGroup> roles)
  {
    // A null collection is rejected, but an empty one is passed to the in-clause as given.
    if (roles == null)
    {
      throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ROLE));
    }
    Query query = getSession().createQuery(QUERY_ALL_CUSTOM_PAGES_BY_ADMIN_GROUP);
    query.setParameterList("roles", roles);
    
    return (Collection<CustomPage>) query.list();
  }
  
  public Attribute getAttributeByCategoryAndValue(long orgId, String category, String value)
  {
    final Query query = getSession().createQuery(QUERY_CUSTOM_ATTRIBUTE_BY_NAME_AND_VALUE);
    query.setParameter("orgId",Long.valueOf(orgId));
    query.setParameter("name",category);
    query.setParameter("value",value);
    // Returns null when nothing matches; more than one match makes uniqueResult throw.
    return (Attribute) query.uniqueResult();
  }
  
	private LogProxy getLogProxy() { return logProxy; }
  

}
