package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.panel.PanelSectionItem;
import com.quabelor.reb.client.personprofile.PersonProfile;
import com.quabelor.reb.client.personprofile.PersonProfileSectionItem;
import com.quabelor.reb.client.properties.HierarchyListItemDTO;
import com.quabelor.reb.client.properties.HierarchyProperty;
import com.quabelor.reb.client.properties.HierarchyTreeNode;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.HiLoGenerator;
import com.quabelor.reb.services.scenario.RebScenarioDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * DAO for creation and retrieval of property definitions.
 *
 */
public class PropertyDAO extends HibernateDaoSupport {

	/**
	 * Sorting on upper(name) makes the order case-insensitive, so "alpha" and "Beta" sort as if
	 * both were upper case.
	 */
	private static final String HSQL_GET_PROPERTIES_BY_APPLICATION_ID = "FROM "
			+ Property.class.getName()
			+ " property WHERE property.applicationId = ? "
			+ "ORDER BY upper(property.name) ASC";

	private static final String HSQL_GET_PROPERTIES_BY_PROFILE_ID = "FROM "
			+ Property.class.getName()
			+ " property WHERE property.personProfileId = ? "
			+ "ORDER BY upper(property.name) ASC";

	/**
	 * Same as the query above, but rows flagged system = 'N' are the only ones returned.
	 */
	private static final String HSQL_GET_NON_SYSTEM_PROPERTIES_BY_APPLICATION_ID = "FROM "
			+ Property.class.getName()
			+ " property "
			+ "WHERE property.applicationId = ? and property.system = 'N' "
			+ "ORDER BY upper(property.name) ASC";

	/**
	 * Both sides are trimmed and lower-cased, so " Region" and "region" count as the same name.
	 * Excluding the property's own id lets an existing property be re-saved under its current name
	 * without clashing with itself.
	 */
	private static final String HQL_IS_PROPERTY_NAME_UNIQUE_FOR_APPLICATION = "FROM "
			+ Property.class.getName()
			+ " property WHERE"
			+ " trim(lower(property.name)) = trim(lower(?)) "
			+ "AND property.applicationId = ? " + "AND property.id != ?";

	/**
	 * Same rule as the application check, scoped to the person profile instead of the application.
	 */
	private static final String HQL_IS_PROPERTY_NAME_UNIQUE_FOR_PROFILE = "FROM "
			+ Property.class.getName()
			+ " property WHERE"
			+ " trim(lower(property.name)) = trim(lower(?)) "
			+ "AND property.personProfileId = ? " + "AND property.id != ?";

	/** hibernate query for retrieving properties' possible values */
	private static final String HQL_GET_HIERARCHY_PROPERTY_BY_PROPERTY_ID = "from "
			+ HierarchyPossibleValue.class.getName()
			+ " hr where hr.isCategory=false and hr.propertyId=? "
			+ "order by hr.nodeId";

	/** hibernate query for retrieving properties' possible values */
	private static final String HQL_GET_HIERARCHY_CATEGORIES_PROPERTY_ID = "from "
			+ HierarchyPossibleValue.class.getName()
			+ " hr where isCategory=true and hr.propertyId=? "
			+ "order by hr.nodeId";

	/** hibernate query for retrieving properties' possible values */
	private static final String HQL_GET_HIERARCHY_PROPERTY_BY_PARENT_ID = "from "
			+ HierarchyPossibleValue.class.getName()
			+ " hr where hr.parentNodeId = ? " + "order by hr.value ";

	/** hibernate query for retrieving properties' possible values */
	private static final String HQL_GET_HIERARCHY_PROPERTY_BY_PARENT_ID_IS_NULL = "from "
			+ HierarchyPossibleValue.class.getName()
			+ " hr where hr.parentNodeId is null and hr.propertyId=? "
			+ "order by hr.value ";

	/** hibernate hql query for deleting hierarchy possible values */
	private static final String HQL_DELETE_HIERARCHY_FOR_PROPERTY = "DELETE FROM "
			+ HierarchyPossibleValue.class.getName()
			+ " WHERE propertyId=:propertyId";

	/**
	 * Any returned row means the property is used. Only panel section items are checked here.
	 * Person profile usage is found through getPersonProfilesByProperty.
	 */
	private static final String HQL_IS_PROPERTY_IN_USE = "SELECT 1 FROM "
			+ PanelSectionItem.class.getSimpleName()
			+ " WHERE property.id = ?";

	/**
	 * distinct keeps a panel with several items referencing the property from appearing once per
	 * item.
	 */
	private static final String HQL_GET_PANELS_BY_PROPERTY = "SELECT distinct mp "
			+ "FROM MessagePanel mp, "
			+ PanelSectionItem.class.getSimpleName()
			+ " psi "
			+ "WHERE mp.id = psi.panelSection.messagePanelId "
			+ "and psi.property.id = :propertyId";

	private static final String HQL_GET_PERSON_PROFILES_BY_PROPERTY = "SELECT distinct ppsi.personProfileSection.personProfile FROM "
			+ PersonProfileSectionItem.class.getSimpleName()
			+ " ppsi where ppsi.property.id = :propertyId ";

	private RebScenarioDAO rebScenarioDAO;

	/**
	 * Creates a new PropertyDAO
	 */
	public PropertyDAO() {
		super();
	}

	/**
	 * sets reb scenario dao
	 *
	 * @param rebScenarioDAO
	 *            the dao
	 */
	public void setRebScenarioDAO(final RebScenarioDAO rebScenarioDAO) {
		this.rebScenarioDAO = rebScenarioDAO;
	}

	/**
	 * gets reb scenario dao
	 *
	 * @return reb scenario dao
	 */
	public RebScenarioDAO getRebScenarioDAO() {
		return rebScenarioDAO;
	}

	/**
	 * Gets a property from the database through it's default ID generator.
	 * May be called by application.
	 *
	 * @param propertyId
	 *            - The HiLo ID of the property
	 *
	 * @return The property requested or <code>null</code> if it does not exist.
	 * If the situation were to be a hierarchy property, full property defintion will be returned.
	 */
	public Property getById(final long propertyId) {
        // get returns null for an unknown id. instanceof is false for null, so null is returned
        // without further queries.
        final Property property = getHibernateTemplate().get(Property.class, propertyId);
        if(property instanceof HierarchyProperty) {
            final HierarchyProperty hierarchyProperty = (HierarchyProperty)property;
            // Categories and the value tree are stored as separate possible-value rows, not on the
            // property row, so they are loaded here with two extra queries.
            hierarchyProperty.setCategories(retrieveHierarchyCategories(propertyId));
            hierarchyProperty.setRootNode(retrieveHierarchyTree(propertyId));
        }
		return property;
	}

	/**
	 * Gets a property from the database in a new session, bypassing the session cache.
	 *
	 * @param propertyId
	 *            - The HiLo ID of the property
	 *
	 * @return The property requested or <code>null</code> if it does not exist.
	 * Hierarchy values and categories are not loaded.
	 */
	public Property getByIdNoCache(final long propertyId) {

		// A new session means the result is not the instance held in the current session's cache.
		// It reflects what is stored in the database.
		return getHibernateTemplate().executeWithNewSession(
				new HibernateCallback<Property>() {
					@Override
                    public Property doInHibernate(final Session session)
							throws HibernateException, SQLException {

						return (Property) session.get(Property.class,
								propertyId);

					}
				});
	}

	/**
	 * Deletes a given property.
	 *
	 * @param property
	 *            The property to delete
	 */
	public void delete(final Property property) {
		getHibernateTemplate().delete(property);
	}

	/**
	 * Gets a property from the database through it's default ID generator.
	 * Then deletes it.
	 *
	 * @param propertyId
	 *            - The ID of the property to delete
	 */
	public void deleteById(final long propertyId) {
		// Unknown ids are ignored rather than reported.
		final Property property = getById(propertyId);
		if (property != null) {
			getHibernateTemplate().delete(property);
		}
	}

	/**
	 * Retrieve all panels that have a section item referencing the supplied property.
	 * NOTE: Order is not guaranteed.
	 *
	 * @param propertyId the property to search for
	 *
	 * @return the panels that are using the property
	 */
	public List<MessagePanel> getPanelsByProperty(final long propertyId) {
		Query query = getSession().createQuery(HQL_GET_PANELS_BY_PROPERTY);
		query.setLong("propertyId", propertyId);
		return query.list();
	}

	public List<PersonProfile> getPersonProfilesByProperty(final long propertyId) {
		Query query = getSession().createQuery(HQL_GET_PERSON_PROFILES_BY_PROPERTY);
		query.setLong("propertyId", propertyId);
		return query.list();
	}

	/**
	 * Determine if a property is used by a panel.
	 * If the property is being used, it should not be deleted.
	 *
	 * @param propertyId	The id of the property to check
	 * @return <b>True</b>if it being used.
	 */
	public boolean isPropertyInUse(final long propertyId) {

		// The query selects a constant, so only whether the list is empty matters.
		final List<?> propList = getHibernateTemplate().find(
				HQL_IS_PROPERTY_IN_USE, Long.valueOf(propertyId));

		return !propList.isEmpty();

	}

	/**
	 * Retrieves all properties defined for an application, excluding System properties.
	 *
	 * @param applicationId - HiLo ID generated for Application BusinessEntity
	 * @return A filled or empty list of Property objects
	 */
	public List<Property> retrievePropertiesByApplicationId(
			final long applicationId) {

		// This overload always leaves out system properties.
		return retrievePropertiesByApplicationId(applicationId, true);
	}

	/**
	 * Retrieves all properties defined for an application, optionally including System properties.
	 *
	 * @param applicationId - HiLo ID generated for Application BusinessEntity
	 * @param excludeSystemProperties - whether System properties are left out
	 * @return A filled or empty list of Property objects
	 */

	public List<Property> retrievePropertiesByApplicationId(final long applicationId, final boolean excludeSystemProperties){

		final String strSQL = (excludeSystemProperties) ? HSQL_GET_NON_SYSTEM_PROPERTIES_BY_APPLICATION_ID : HSQL_GET_PROPERTIES_BY_APPLICATION_ID;

		return (List) getHibernateTemplate().find(strSQL, Long.valueOf(applicationId));
	}

    /**
     * Only non-system properties are returned. Each hierarchy property costs two more queries to
     * fill its categories and tree.
     */
    public List<Property> retrieveFullPropertiesByApplicationId(final long applicationId) {
        final List<Property> properties = retrievePropertiesByApplicationId(applicationId, true);
        for (final Property property : properties) {
            if (property instanceof HierarchyProperty) {
                HierarchyProperty hierarchyProperty = (HierarchyProperty) property;
                hierarchyProperty.setCategories(retrieveHierarchyCategories(property.getId()));
                hierarchyProperty.setRootNode(retrieveHierarchyTree(property.getId()));
            }
        }
        return properties;
    }

	/**
	 * Persists a non-hierarchy property.  Hierarchy properties are rejected.
	 * Use {@linkplain #persistHierarchyProperty(HierarchyProperty)}
	 */
	public Property persist(Property property) {
		// Hierarchy properties must go through persistHierarchyProperty so their possible-value
		// rows are rewritten along with the property.
		if (property instanceof HierarchyProperty) {
			throw new IllegalArgumentException(
					"HierarchyProperty is invalid type for this method");
		}

		// A new property is saved. An existing one is merged, and merge returns the
		// session-managed copy, so callers must use the returned object rather than the one passed
		// in.
		final Property existingProperty = getById(property.getId());
		if (existingProperty == null) {
			getHibernateTemplate().save(property);
		} else {
			property = getHibernateTemplate().merge(property);
		}

		return property;
	}

	/**
	 * Clear all persistent objects from the session cache.
	 */
	public void clear() {
		getHibernateTemplate().clear();
	}

	/**
	 * Determine if name is unique for this application.
	 *
	 * @param property the property to check
	 * @return true if name is unique
	 */
	public boolean isPropertyNameUniqueForApplication(final Property property) {
		// A null result from find is treated as not unique.
		boolean isUnique = false;
		final Object[] queryParams = new Object[3];
		queryParams[0] = property.getName();
		queryParams[1] = property.getApplicationId();
		queryParams[2] = property.getId();

		final List<?> list = getHibernateTemplate().find(HQL_IS_PROPERTY_NAME_UNIQUE_FOR_APPLICATION, queryParams);

		if (list != null && list.isEmpty()) {
			isUnique = true;
		}

		return isUnique;

	}

	/**
	 * Determine if name is unique for this profile.
	 *
	 * @param property the property to check
	 * @return true if name is unique
	 */
	public boolean isPropertyNameUniqueForProfile(final Property property) {
		boolean isUnique = false;
		final Object[] queryParams = new Object[3];
		queryParams[0] = property.getName();
		queryParams[1] = property.getPersonProfileId();
		queryParams[2] = property.getId();

		final List<?> list = getHibernateTemplate().find(HQL_IS_PROPERTY_NAME_UNIQUE_FOR_PROFILE, queryParams);

		if (list != null && list.isEmpty()) {
			isUnique = true;
		}

		return isUnique;

	}


	/**
	 * retrieve the hierarchy tree of a property
	 *
	 * @param propertyId	the property Id
	 * @return a hierarchy tree node
	 */
	public HierarchyTreeNode retrieveHierarchyTree(final long propertyId) {

		// Keys are node ids. The null key maps to the root, so rows whose parent id is null become
		// top-level children. The query leaves out category rows.
		final Map<Long, HierarchyTreeNode> workingMap = new HashMap<Long, HierarchyTreeNode>();
		final List<?> rawList = getHibernateTemplate().find(
				HQL_GET_HIERARCHY_PROPERTY_BY_PROPERTY_ID,
				Long.valueOf(propertyId));
		final List<HierarchyPossibleValue> possibleValues = new ArrayList<HierarchyPossibleValue>((List) rawList);

		final HierarchyTreeNode root = new HierarchyTreeNode();
		// HashMap allows a null key, which makes the root lookup work with no special case.
		workingMap.put(null, root);

		for (final HierarchyPossibleValue hierarchyPossibleValue : possibleValues) {
			final HierarchyTreeNode newNode = new HierarchyTreeNode(hierarchyPossibleValue.getValue(), hierarchyPossibleValue.getDefault());
			workingMap.put(hierarchyPossibleValue.getNodeId(), newNode);
		}

		// Parents are linked in a second pass, after every node exists. A parent that appears
		// later in node-id order is still found this way.
		for (final HierarchyPossibleValue hierarchyPossibleValue : possibleValues) {
			final HierarchyTreeNode retrievedNode = workingMap.get(hierarchyPossibleValue.getNodeId());
			if(retrievedNode != null) {	// eliminates finding parent of root node ID
				final HierarchyTreeNode parentNode = workingMap.get(hierarchyPossibleValue.getParentNodeId());
				retrievedNode.setParent(parentNode);
			}
		}

		return root;
	}

	private void deleteHierarchyForProperty(final long propertyId) {

		// A bulk HQL delete runs directly in the database and does not update objects already
		// loaded in the session.
		final Query hqlDelete = getSession().createQuery(HQL_DELETE_HIERARCHY_FOR_PROPERTY);
		hqlDelete.setLong("propertyId", propertyId);
		hqlDelete.executeUpdate();

	}

	/**
	 * Recursively build a list of persistable nodes
	 * @param treeNode	A node of the tree
	 * @param generator	the ID generator to use
	 * @param parentId the parent node id
	 * @param propertyId the property Id
	 * @return list of hierarchy possible values
	 */
	private static List<HierarchyPossibleValue> buildHierarchyPossibleValueListForPersist(
			final HierarchyTreeNode treeNode,
			final HiLoGenerator generator,
			final Long parentId, final long propertyId) {

		// The root itself is never stored. Its children get a null parent id, which is what the
		// is-null query reads back as top level. Ids are taken parent-first: for root→A→B, A is
		// given an id with parent null, then B with A's id as its parent.
		final List<HierarchyPossibleValue> possibleValues = new ArrayList<HierarchyPossibleValue>();
		final Long currentNodeId;
		if (treeNode.getParent() == null) { // is root node
			currentNodeId = null;
		} else {
			currentNodeId = generator.next();
			final HierarchyPossibleValue newPossibleValue = new HierarchyPossibleValue(
					currentNodeId.longValue(), parentId, false, propertyId, treeNode.getValue(), treeNode.isDefault());
			possibleValues.add(newPossibleValue);
		}

		for (final HierarchyTreeNode childNode : treeNode.getChildNodes()) {
			final List<HierarchyPossibleValue> tempList = buildHierarchyPossibleValueListForPersist(childNode, generator, currentNodeId, propertyId);
			possibleValues.addAll(tempList);
		}

		return possibleValues;

	}

	public void persistHierarchyProperty(final HierarchyProperty hierarchyProperty) {
        // The property row is saved first so its id is available to the possible-value rows built
        // next.
        getHibernateTemplate().saveOrUpdate(hierarchyProperty);
		persistHierarchyTree(hierarchyProperty.getRootNode(), hierarchyProperty.getCategory(), hierarchyProperty.getId());
	}

	/**
	 * persist hierarchy tree, replacing the stored values of the property
	 *
	 * @param root				the root node
	 * @param categories		the list of categories
	 * @param propertyId		the property Id
	 */
	private void persistHierarchyTree(final HierarchyTreeNode root, final List<String> categories, final long propertyId) {
		// The stored tree is replaced, not updated. Every save deletes all rows and hands out
		// fresh node ids, so node ids obtained before a save no longer match afterwards.
		// Categories take ids before the tree nodes.
		deleteHierarchyForProperty(propertyId);
		final HiLoGenerator idGenerator = new HiLoGenerator(propertyId);
		final List<HierarchyPossibleValue> listForPersist = new ArrayList<HierarchyPossibleValue>();
		final List<HierarchyPossibleValue> categoryList = buildCategoryList(categories, idGenerator, propertyId);
		listForPersist.addAll(categoryList);
		final List<HierarchyPossibleValue> hierarchyPossibleValues = buildHierarchyPossibleValueListForPersist(root, idGenerator, null, propertyId);
		listForPersist.addAll(hierarchyPossibleValues);
		for (Object possibleValue : listForPersist) { getHibernateTemplate().saveOrUpdate(possibleValue); }
	}

	/**
	 * retrieve a list of hierarchy values by parent node id
	 *
	 * @param parentNodeId		the parent node id
	 * @param propertyId		the property Id
	 * @param values			the selected values
	 * @param scenarioOverWrite	whether the defaults are overwritten by a scenario
	 * @return list of values one level down the hierarchy
	 */
	public List<HierarchyListItemDTO> retrieveHierarchyValues(final Long parentNodeId, final long propertyId, final List<String> values, final boolean scenarioOverWrite) {
		final List<HierarchyPossibleValue> possibleValues;
		// A null parent means the top level of the property. Otherwise rows are matched on parent
		// node id alone.
		if (parentNodeId == null) {
			possibleValues = (List) getHibernateTemplate().find(HQL_GET_HIERARCHY_PROPERTY_BY_PARENT_ID_IS_NULL, Long.valueOf(propertyId));
		} else {
			possibleValues = (List) getHibernateTemplate().find(HQL_GET_HIERARCHY_PROPERTY_BY_PARENT_ID, parentNodeId);
		}
		final List<HierarchyListItemDTO> hierarchyValueMap = new ArrayList<HierarchyListItemDTO>();

		for (final HierarchyPossibleValue possibleValue : possibleValues) {
			// Categories are chained by parent id, and the first one has a null parent, so the
			// queries above can return category rows. Those are skipped here.
			if (!possibleValue.getCategory()) {
				final boolean defaultValue;
				// A value listed in values is selected. If nothing was supplied and no scenario
				// overwrites the defaults, the stored default is used. Otherwise the value is
				// unselected. For example, values ["B"] selects only B, even if A is the default.
				if (values.contains(possibleValue.getValue())) {
					defaultValue = true;
				} else if (values.isEmpty() && !scenarioOverWrite) {
					defaultValue = possibleValue.getDefault();
				} else {
					defaultValue = false;
				}
				hierarchyValueMap.add(new HierarchyListItemDTO(Long.valueOf(possibleValue.getNodeId()), possibleValue.getValue(), defaultValue));
			}

		}
		return hierarchyValueMap;
	}

	/**
	 * build list of the categories
	 *
	 * @param categories		the list of categories
	 * @param generator			the id generator
	 * @param propertyId		the property Id
	 *
	 * @return the list of hierarchy category entities
	 */
	private static List<HierarchyPossibleValue> buildCategoryList(final List<String> categories, final HiLoGenerator generator, final long propertyId) {

		final List<HierarchyPossibleValue> possibleValues = new ArrayList<HierarchyPossibleValue>();
		// Each category's parent is the previous category. For ["Country", "City"], Country gets a
		// null parent and City gets Country's id.
		Long parentId = null;
		for (final String category : categories) {
			final long categoryId = generator.next();
			possibleValues.add(new HierarchyPossibleValue(categoryId, parentId, true, propertyId, category, false));
			parentId = Long.valueOf(categoryId);
		}

		return possibleValues;

	}

	/**
	 * this will retrieve all of the categories
	 *
	 * @param propertyId	the Id of the property
	 * @return list of categories
	 */
	public List<String> retrieveHierarchyCategories(final long propertyId) {
		// Rows come back in node-id order.
		final List<HierarchyPossibleValue> categoryPossibleValues = (List) getHibernateTemplate().find(
				HQL_GET_HIERARCHY_CATEGORIES_PROPERTY_ID,
				Long.valueOf(propertyId));
		final List<String> categories = new ArrayList<String>();
		for (final HierarchyPossibleValue category : categoryPossibleValues) {
			categories.add(category.getValue());
		}
		return categories;
	}

	/**
	 * Retrieves the properties for the specified person profile Id
	 *
	 * @param personProfileId the person profile Id
	 * @return a list of properties associated with the person profile Id
	 */
	public List<Property> retrievePropertiesByPersonProfileId(final GwtFriendlyUuid personProfileId) {
		return (List) getHibernateTemplate().find(HSQL_GET_PROPERTIES_BY_PROFILE_ID, personProfileId);
	}
}
