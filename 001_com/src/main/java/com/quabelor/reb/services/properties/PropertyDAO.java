package com.quabelor.reb.services.properties;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.panel.PanelSectionItem;
import com.quabelor.reb.client.personprofile.PersonProfile;
import com.quabelor.reb.client.personprofile.PersonProfileSectionItem;
import com.quabelor.reb.client.properties.HierarchyListItemDTO;
import com.quabelor.reb.client.properties.HierarchyProperty;
import com.quabelor.reb.client.properties.HierarchyTreeNode;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.scenario.RebScenarioDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.CacheMode;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

/**
 * Data access for Property entities, including the categories and tree of values of hierarchy
 * properties. These are stored as rows of possible values keyed by property id.
 */
public class PropertyDAO extends GenericDAOImpl {
	
	/**
	 * HQL to find Property entities that are associated with a Person Profile Section Item
	 */
	private static final String HQL_FIND_PERSON_PROPERTIES_BY_NAME = "SELECT p FROM " +
			"com.quabelor.reb.client.properties.Property p, " +
			"com.quabelor.reb.client.personprofile.PersonProfile pp, " +
			"com.quabelor.reb.client.personprofile.PersonProfileSectionItem ppsi " +
			"WHERE p.external = 'N' and p.personProfileId = pp.uuid AND ppsi.property.id = p.id AND pp.orgId = :orgId AND pp.isActive = 'Y' " +
			// case insensitive search
			"AND LOWER(p.name) LIKE CONCAT(CONCAT('%', LOWER(:searchTerm)), '%') ESCAPE '\\' " +
			"ORDER BY LOWER(p.name)";

	/**
	 * The four application queries differ only in whether system and external properties are
	 * filtered out.
	 */
	private static final String HSQL_GET_PROPERTIES_BY_APPLICATION_ID = "FROM " + Property.class.getName() + " property WHERE property.applicationId = :applicationId ORDER BY upper(property.name) ASC";
	private static final String HSQL_GET_PROPERTIES_BY_PERSON_PROFILE_ID = "FROM " + Property.class.getName() + " property WHERE property.external = 'N' and property.personProfileId = :profileId ORDER BY upper(property.name) ASC";
	
	private static final String HSQL_GET_NON_SYSTEM_PROPERTIES_BY_APPLICATION_ID = "FROM " + Property.class.getName() + " property WHERE property.applicationId = :applicationId and property.system = 'N' ORDER BY upper(property.name) ASC";
	private static final String HSQL_GET_NON_EXTERNAL_PROPERTIES_BY_APPLICATION_ID = "FROM " + Property.class.getName() + " property WHERE property.applicationId = :applicationId and property.external = 'N' ORDER BY upper(property.name) ASC";
	private static final String HSQL_GET_NON_SYSTEM_NON_EXTERNAL_PROPERTIES_BY_APPLICATION_ID = "FROM " + Property.class.getName() + " property WHERE property.applicationId = :applicationId and property.system = 'N' and property.external = 'N' ORDER BY upper(property.name) ASC";
	
	private static final String HQL_IS_PROPERTY_NAME_UNIQUE_FOR_APPLICATION = "FROM " + Property.class.getName() + " property WHERE"
			+ " trim(lower(property.name)) = trim(lower(:name)) AND property.applicationId = :applicationId AND property.id != :propertyId";
	private static final String HQL_IS_PROPERTY_NAME_UNIQUE_FOR_PROFILE = "FROM " + Property.class.getName() + " property WHERE"
			+ " trim(lower(property.name)) = trim(lower(:name)) AND property.personProfileId = :profileId AND property.id != :propertyId";
	/**
	 * Only non-category values, ordered by node id, which is parent-before-child order.
	 */
	private static final String HQL_GET_HIERARCHY_PROPERTY_BY_PROPERTY_ID = "FROM " + HierarchyPossibleValue.class.getName() + " hr "
			+ "WHERE hr.isCategory=false AND hr.propertyId=:propertyId order by hr.nodeId";
	
	/**
	 * Category names in the order they were saved, which follows the id sequence.
	 */
	private static final String SQL_GET_HIERARCHY_CATEGORY_NAMES_BY_PROPERTY_ID = 
			"select value from hierarchy_possible_values "
			+ "where property_id = :propertyId and is_category='Y' "
			+ "order by hierarchy_possible_values_id";
	
	private static final String HQL_GET_HIERARCHY_PROPERTY_BY_PARENT_ID = "FROM " + HierarchyPossibleValue.class.getName() + " hr "
			+ "WHERE hr.parentNodeId = :nodeId order by hr.value ";
	private static final String HQL_GET_HIERARCHY_PROPERTY_BY_PARENT_ID_IS_NULL = "from " + HierarchyPossibleValue.class.getName() + " hr "
			+ "where hr.parentNodeId is null and hr.propertyId=:propertyId order by hr.value ";
	
	/**
	 * The entity is named by its simple name, so this relies on PanelSectionItem being mapped
	 * under that name.
	 */
	private static final String HQL_IS_PROPERTY_IN_USE = "SELECT 1 FROM " + PanelSectionItem.class.getSimpleName() + " WHERE " + "property.id = :propertyId";
	
	private static final String HQL_GET_PANELS_BY_PROPERTY = "SELECT distinct mp FROM MessagePanel mp, " + PanelSectionItem.class.getSimpleName() + " psi " +
			"WHERE mp.id = psi.panelSection.messagePanelId and psi.property.id = :propertyId";

	private static final String HQL_GET_PERSON_PROFILES_BY_PROPERTY = "SELECT distinct ppsi.personProfileSection.personProfile " +
			"FROM " + PersonProfileSectionItem.class.getSimpleName() + " ppsi where ppsi.property.id = :propertyId ";
	
	private static final String HQL_GET_PROPERTY_BY_UUID = "FROM Property property where property.uuid = :uuid";
	
	
	/**
	 * Width of the per-property id block used when numbering hierarchy rows.
	 */
	private static final long CATEGORY_ID_MULTIPLICATOR = 100000000L;

	private RebScenarioDAO rebScenarioDAO;

	/**
	 * The method is used to build a list of HierarchyPossibleValue objects to be persisted
	 * into the HierarchyPossibleValue table. The HierarchyPossibleValue objects are built
	 * from a HierarchyTreeNode tree of objects.
	 * Note: The first HierarchyTreeNode (the root with no parent) in the tree is actually
	 * the invisible UI node that represents the category list, so it is not persisted.
	 * @param treeNode HierarchyTreeNode root of a tree of to be persisted the HierarchyPossibleValue table.
	 * @param childId AtomicLong to use for creating the id for the new persisted entity.
	 * @param parentId Long to use as the HibernatePossibleValue entity's parentId.
	 * @param propertyId long to assign to the HiberarchyPossibleValue entity's propertyId.
	 * @return List<HierarchyPossibleValue> the list of HierarchyPossibleValue entities built.
	 */
	private static List<HierarchyPossibleValue> buildHierarchyPossibleValueListForPersist(
			HierarchyTreeNode treeNode,
			AtomicLong childId,
			Long parentId,
			long propertyId) {

		List<HierarchyPossibleValue> hierarchyPossibleValues = new ArrayList<>();

		Long currentNodeId;
		// If this is the "Hidden root node", don't persist it; its children get no parent id.
		if (treeNode.getParent() == null) {
			// The hidden root takes no id. Its children are stored with a null parent, which is
			// how top-level values are read back.
			currentNodeId = null;
		} else {
			// Ids are handed out in pre-order, so a node always gets a lower id than any of its
			// descendants. The shared counter keeps ids unique across the whole recursion.
			currentNodeId = childId.getAndIncrement();
			HierarchyPossibleValue newPossibleValue = new HierarchyPossibleValue(currentNodeId, parentId, false, propertyId,
					treeNode.getValue(), treeNode.isDefault());
			hierarchyPossibleValues.add(newPossibleValue);
		}
		for (HierarchyTreeNode childNode : treeNode.getChildNodes()) {
			hierarchyPossibleValues.addAll(buildHierarchyPossibleValueListForPersist(childNode, childId, currentNodeId, propertyId));
		}
		return hierarchyPossibleValues;
	}

	private static List<HierarchyPossibleValue> buildCategoryList(List<String> categories,
			AtomicLong childId,
			long propertyId) {
		List<HierarchyPossibleValue> hierarchyPossibleValues = new ArrayList<>();

		Long currentNodeId;
		Long parentNodeId = null;
		for (String category : categories) {
			currentNodeId = childId.getAndIncrement();
			hierarchyPossibleValues.add(new HierarchyPossibleValue(currentNodeId, parentNodeId, true, propertyId, category, false));
			// Categories form a chain: the first has a null parent and each later one points to
			// the one before it. For ["A", "B"], B's parent is A's id.
			parentNodeId = currentNodeId;
		}
		return hierarchyPossibleValues;
	}

	/**
	 * @return the rebScenarioDAO
	 */
	public RebScenarioDAO getRebScenarioDAO() {
		return rebScenarioDAO;
	}

	/**
	 * @param rebScenarioDAO the rebScenarioDAO to set
	 */
	public void setRebScenarioDAO(RebScenarioDAO rebScenarioDAO) {
		this.rebScenarioDAO = rebScenarioDAO;
	}

	/**
	 * Pull the Property object from the database by the Property object's persisted id.
	 * If no such object exists with the passed-in id, return null.
	 * 
	 * @param propertyId long - id of the Property object to be pulled from the database.
	 * @return Property object
	 */
	public Property getById(long propertyId) {
		Property property = getSession().get(Property.class, propertyId);
		// Categories and the tree are read from the hierarchy_possible_values rows and set on the
		// loaded property.
		if (property instanceof HierarchyProperty) {
		 	HierarchyProperty hierarchyProperty = (HierarchyProperty) property;
		    hierarchyProperty.setCategories(retrieveHierarchyCategories(propertyId));
			hierarchyProperty.setRootNode(retrieveHierarchyTree(propertyId));
		}
		return property;
	}

	/**
	 * Note the session-wide side effect of the cache mode set below.
	 */
	public Property getByIdNoCache( long propertyId) {
		// REFRESH bypasses reads from the second-level cache and refreshes it from the database.
		// The mode stays set on the session for later calls. Unlike getById, hierarchy categories
		// and tree are not filled in here.
		getSession().setCacheMode(CacheMode.REFRESH);
		return getSession().get(Property.class, propertyId);
	}

	/**
	 * Delete the Property object passed-in.
	 * 
	 * @param Property object
	 */
	public void delete(Property property) {
		getSession().delete(property);
	}

	/**
	 * Delete the Property object with the passed-in persisted id.
	 * The method does not throw if the object does not exist.
	 * 
	 * @param propertyId long
	 */
	public void deleteById(long propertyId) {
		// getById is used here, so a hierarchy property also has its categories and tree loaded
		// before deletion.
		Property property = getById(propertyId);
		if (property != null) {
			getSession().delete(property);
		}
	}

	/**
	 * Find and return all panels that reference the property with the given persisted id.
	 * 
	 * @param propertyId long
	 * @return List of MessagePanel objects
	 */
	@SuppressWarnings("unchecked")
	public List<MessagePanel> getPanelsByProperty(long propertyId) {
		Query query = getSession().createQuery(HQL_GET_PANELS_BY_PROPERTY);
		query.setParameter("propertyId", propertyId);
		return HibernateCastUtil.list(query);
	}
	
	/**
	 * Find and return all Person Profiles that reference the property with the given persisted id.
	 * 
	 * @param propertyId long
	 * @return List of PersonProfile objects
	 */
	@SuppressWarnings("unchecked")
	public List<PersonProfile> getPersonProfilesByProperty(long propertyId) {
		Query query = getSession().createQuery(HQL_GET_PERSON_PROFILES_BY_PROPERTY);
		query.setParameter("propertyId", propertyId);
		return HibernateCastUtil.list(query);
	}

	/**
	 * Return true if a PanelSectionItem exists referencing a given property, else return false.
	 * 
	 * @param propertyId long - id of the Property object in question.
	 * @return boolean - true if a reference is found, else false.
	 */
	public boolean isPropertyInUse(long propertyId) {
		// Any matching row means the property is referenced by a panel section item.
		return getSession().createQuery(HQL_IS_PROPERTY_IN_USE).setParameter("propertyId",
				propertyId).list().iterator().hasNext();
	}

	/**
	 * Return a List of Property objects that are associated with a given application,
	 * excluding system and external properties.
	 * 
	 * @param applicationId long - id of the application in question.
	 * @return List<Property> to be iterated over.
	 */
	@SuppressWarnings("unchecked")
	public List<Property> retrievePropertiesByApplicationId(long applicationId) {
		return retrievePropertiesByApplicationId(applicationId, true, true);
	}
	
	/**
	 * Return the Property objects of a given application, optionally excluding system
	 * and/or external properties.
	 * 
	 * @param applicationId id of the application in question.
	 * @param excludeSystemProperties whether system properties are left out.
	 * @param excludeExternalProperties whether external properties are left out.
	 * @return List<Property> ordered by name.
	 */
	@SuppressWarnings("unchecked")
	public List<Property> retrievePropertiesByApplicationId(long applicationId, boolean excludeSystemProperties, boolean excludeExternalProperties) {
		String strSQL;
		// Both exclusions together select the most restrictive query. Each single flag selects its
		// own query, and neither flag returns every property of the application.
		if (excludeSystemProperties && excludeExternalProperties) {
			strSQL = HSQL_GET_NON_SYSTEM_NON_EXTERNAL_PROPERTIES_BY_APPLICATION_ID;
		} else if (excludeSystemProperties) {
			strSQL = HSQL_GET_NON_SYSTEM_PROPERTIES_BY_APPLICATION_ID;
		} else if (excludeExternalProperties) {
			strSQL = HSQL_GET_NON_EXTERNAL_PROPERTIES_BY_APPLICATION_ID;
		} else {
			strSQL = HSQL_GET_PROPERTIES_BY_APPLICATION_ID;
		}
		Query query = getSession().createQuery(strSQL).setParameter("applicationId", applicationId);
		return HibernateCastUtil.list(query);
	}


	/**
	 * Return the non-system, non-external Property objects of a given application,
	 * with the categories and trees of hierarchy properties populated.
	 * 
	 * @param applicationId id of the application in question.
	 * @return List<Property> ordered by name.
	 */
	public List<Property> retrieveFullPropertiesByApplicationId(long applicationId) {
		List<Property> properties = retrievePropertiesByApplicationId(applicationId, true, true);
		for (Property property : properties) {
			if (property instanceof HierarchyProperty) {
				HierarchyProperty hierarchyProperty = (HierarchyProperty) property;
				hierarchyProperty.setCategories(retrieveHierarchyCategories(property.getId()));
				hierarchyProperty.setRootNode(retrieveHierarchyTree(property.getId()));
			}
		}
		return properties;
	}

	/**
	 * Get the Property object with the given uuid.
	 * Populate  its HierarchyTree if this Property is a hierarchy property.
	 * 
	 * @param uuid String uuid to search against.
	 * @return Property object
	 */
	public Property getByUuid(String uuid, boolean populateHierarchyTree) {
		Query query = getSession().createQuery(HQL_GET_PROPERTY_BY_UUID);
		query.setParameter("uuid", uuid);
		Property property = (Property) query.uniqueResult();

		// Categories are always loaded for a hierarchy property. The tree is built only when asked
		// for.
		if (property instanceof HierarchyProperty) {
			HierarchyProperty hierarchyProperty = (HierarchyProperty) property;
			hierarchyProperty.setCategories(retrieveHierarchyCategories(property.getId()));
			if (populateHierarchyTree) {
				hierarchyProperty.setRootNode(retrieveHierarchyTree(property.getId()));
			}
		}
		return property;
	}
	
	/**
	 * Save or update the passed-in Property object. If the object is a HierarchyProperty use
	 * persistHierarchyProperty instead.
	 * 
	 * @param property Property
	 * @return Property - The Property saved or updated.
	 */
	public Property persist(Property property) {
		// Hierarchy properties need their possible-value rows written as well, which only
		// persistHierarchyProperty does.
		if (property instanceof HierarchyProperty) {
			throw new IllegalArgumentException("HierarchyProperty is invalid type for this method");
		}
		// Save versus merge is decided by whether a row with this id already exists. Merge returns
		// a managed copy, but this method returns the argument it was given.
		Property existingProperty = getById(property.getId());
		if ( existingProperty == null ) {
			getSession().save(property);			
		} else {
			getSession().merge(property);
		}
		return property;
	}
	
	@Override
	public void clear() {
		this.getSession().clear();
	}

	public boolean isPropertyNameUniqueForApplication(Property property) {

		// The property's own id is excluded, so renaming a property does not clash with itself.
		// Names are compared trimmed and lowercased, so " Name" clashes with "name".
		boolean filterError = getSession().createQuery(HQL_IS_PROPERTY_NAME_UNIQUE_FOR_APPLICATION)
				.setParameter("name", property.getName())
				.setParameter("applicationId", property.getApplicationId())
				.setParameter("propertyId", property.getId())
				.list()
				.iterator()
				.hasNext();
		return !filterError;
	}

	public boolean isPropertyNameUniqueForProfile(Property property) {

		boolean filterError = getSession().createQuery(HQL_IS_PROPERTY_NAME_UNIQUE_FOR_PROFILE)
				.setParameter("name", property.getName())
				.setParameter("profileId", property.getPersonProfileId())
				.setParameter("propertyId", property.getId())
				.list()
				.iterator()
				.hasNext();
		return !filterError;
	}

	/**
	 * Return the root HierarchyTreeNode of a HierarchyTree. The "root node" is a hidden node added
	 * to make the implementation easier and cleaner, but it is not shown on the UI.
	 * 
	 * @param propertyId id of the HierarchyProperty whose HierarchyTree to retrieve.
	 * @return HierarchyTreeNode root node of the retrieved tree.
	 */
	public HierarchyTreeNode retrieveHierarchyTree(long propertyId) {
		// first get HierarchyPossibleValues from DAO
    	//Create an anciliary map to keep track of working objects
		Map<Long, HierarchyTreeNode> workingMap = new HashMap<>();
		Query query = getSession().createQuery(HQL_GET_HIERARCHY_PROPERTY_BY_PROPERTY_ID)
			.setParameter("propertyId", propertyId);
		List<HierarchyPossibleValue> possibleValues = HibernateCastUtil.list(query);
		//loop through them creating a node for each nodeId
		HierarchyTreeNode root = new HierarchyTreeNode();
		// HashMap accepts a null key. Mapping null to the hidden root lets top-level values, whose
		// parent id is null, attach to it.
		workingMap.put(null, root);
		for (HierarchyPossibleValue hierarchyPossibleValue : possibleValues) {
			HierarchyTreeNode newNode = new HierarchyTreeNode(hierarchyPossibleValue.getValue(), hierarchyPossibleValue.getDefault());
			workingMap.put(hierarchyPossibleValue.getNodeId(), newNode);
		}
		//loop through them again adding children to parents, finding the parent by its nodeId in the map
		for (HierarchyPossibleValue hierarchyPossibleValue : possibleValues) {
			HierarchyTreeNode retrievedNode = workingMap.get(hierarchyPossibleValue.getNodeId());
			if (retrievedNode != null) {
				HierarchyTreeNode parentNode = workingMap.get(hierarchyPossibleValue.getParentNodeId());
				retrievedNode.setParent(parentNode);
			}
		}
		return root;
	}

	private void deleteHierarchyForProperty(long propertyId) {
		Query q = getSession().createQuery("from HierarchyPossibleValue WHERE propertyId = :propertyId")
				.setParameter("propertyId", propertyId);

		List<HierarchyPossibleValue> values = HibernateCastUtil.list(q);
        for (HierarchyPossibleValue value : values) {
            delete(value);
        }
	}

	/**
	 * Persist a HierarchyProperty object to the database, replacing its stored
	 * categories and tree of values.
	 * 
	 * @param hierarchyProperty Hierarchy Property object to persist.
	 */
	public void persistHierarchyProperty(HierarchyProperty hierarchyProperty) {
		// The property is saved first so that a new property's id is available before its id block
		// is derived from it.
		getSession().saveOrUpdate(hierarchyProperty);

		persistHierarchyTree(hierarchyProperty.getRootNode(), hierarchyProperty.getCategory(), hierarchyProperty.getId());
	}
	
	private void persistHierarchyTree(HierarchyTreeNode root, List<String> categories, long propertyId) {
		// We'll delete and replace the hierarchy objects for the parent property.
		deleteHierarchyForProperty(propertyId);

		// Each property gets its own block of 100000000 ids. For example, property 7 numbers its
		// rows from 700000000 upward: categories first, then tree values. The product only fits in
		// a long while propertyId stays below about 92233720368.
		AtomicLong childId = new AtomicLong(propertyId * CATEGORY_ID_MULTIPLICATOR);

		List<HierarchyPossibleValue> listForPersist = new ArrayList<>();

		// Persist the list of categories
		listForPersist.addAll(buildCategoryList(categories, childId, propertyId));

		// Persist the options
		listForPersist.addAll(buildHierarchyPossibleValueListForPersist(root, childId, null, propertyId));

		for (HierarchyPossibleValue t : listForPersist) {
			save(t);
		}
	}

	@SuppressWarnings("unchecked")
	public List<HierarchyListItemDTO> retrieveHierarchyValues(
	        Long parentNodeId,
	        long propertyId,
	        List<String> values,
	        boolean scenarioOverWrite) {
		List<HierarchyPossibleValue> possibleValues = getHierarchyPossibleValues(parentNodeId, propertyId);
		List<HierarchyListItemDTO> hierarchyValueMap = new ArrayList<>();

		for (HierarchyPossibleValue possibleValue : possibleValues) {
			// The parent queries do not filter out categories. The first category has a null
			// parent and each later category is the child of the one before, so categories come
			// back here and must be skipped.
			if (!possibleValue.getCategory()) {
				boolean defaultValue;
				// Values passed in win. If none are passed and the scenario does not overwrite,
				// the stored default applies. Otherwise the value is not selected.
				if (values.contains(possibleValue.getValue())) {
					defaultValue = true;
				} else if (values.isEmpty() && !scenarioOverWrite) {
					defaultValue = possibleValue.getDefault();
				} else {
					defaultValue = false;
				}

				hierarchyValueMap.add(new HierarchyListItemDTO(possibleValue.getNodeId(),
				                                               possibleValue.getValue(),
				                                               defaultValue));
			}
		}
		return hierarchyValueMap;
	}

	@SuppressWarnings("unchecked")
	private List<HierarchyPossibleValue> getHierarchyPossibleValues(Long parentNodeId, long propertyId) {
		// A null parent selects the top level of the property, including the first category row. A
		// non-null parent is matched on node id alone.
		if (parentNodeId == null) {
			Query query = getSession().createQuery(HQL_GET_HIERARCHY_PROPERTY_BY_PARENT_ID_IS_NULL)
					.setParameter("propertyId", propertyId);
			return HibernateCastUtil.list(query);
		} else {
			Query query = getSession().createQuery(HQL_GET_HIERARCHY_PROPERTY_BY_PARENT_ID)
					.setParameter("nodeId", parentNodeId);
			return HibernateCastUtil.list(query);
		}
	}

	@SuppressWarnings("unchecked")
	public List<String> retrieveHierarchyCategories(long propertyId) {
		NativeQuery query = getSession().createNativeQuery(SQL_GET_HIERARCHY_CATEGORY_NAMES_BY_PROPERTY_ID);
		// This names the table the native query reads, so Hibernate flushes pending changes to it
		// before the query runs. Rows just saved by persistHierarchyTree are then visible.
		query.addSynchronizedQuerySpace("HIERARCHY_POSSIBLE_VALUES");
		query.addScalar("value", StandardBasicTypes.STRING);
		query.setParameter("propertyId", propertyId);
		return HibernateCastUtil.list(query);
	}

    public List<Property> retrievePropertiesByPersonProfileId(GwtFriendlyUuid profileId) {
        Query query = getSession().createQuery(HSQL_GET_PROPERTIES_BY_PERSON_PROFILE_ID).setParameter("profileId", profileId);
		return HibernateCastUtil.list(query);
    }
    
    public List<Property> findPersonPropertiesByName(long orgId, String searchText, int limit) {
    	// Wildcard characters in the search text are escaped so they match literally. This pairs
    	// with the ESCAPE clause in the query.
    	searchText = HibernateQueryUtil.escapeDBWildcardCharacters(searchText);
    	Query q = getSession().createQuery(HQL_FIND_PERSON_PROPERTIES_BY_NAME);
		q.setParameter("searchTerm", searchText);
		q.setParameter("orgId", orgId);
		// A limit of zero or less means no cap on results.
		if (limit > 0) q.setMaxResults(limit);
		
		 return HibernateCastUtil.list(q);
	
    }
}
