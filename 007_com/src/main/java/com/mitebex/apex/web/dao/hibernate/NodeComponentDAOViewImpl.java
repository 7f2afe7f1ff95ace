/*
 * Reads, writes and counts node component records through Hibernate, using a web-layer view of
 * each component. Per-node lookups and the bulk delete use HQL, while system-wide counts run
 * native SQL against NODE_COMPONENTS and read a single integer scalar named cnt. Single-entity
 * get, save, delete and merge go through the inherited HibernateTemplate, and the other queries
 * are built on the session from getSession(). Null input to remove, and null or empty input to
 * removeAll, raise TelviRoCouldNotRemoveException before any Hibernate call, and
 * mergeNodeComponent raises the same exception on null.
 */
package com.mitebex.apex.web.dao.hibernate;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.web.dao.NodeComponentDAOView;
import com.mitebex.apex.web.view.NodeComponentView;
import com.mitebex.apex.web.view.NodeComponentViewImpl;
import com.mitebex.apex.web.view.PhoneDeviceEngineViewImpl;

import java.sql.Timestamp;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView.
 */
public class NodeComponentDAOViewImpl extends HibernateDaoSupport implements NodeComponentDAOView {

	/**
	 * The single positional placeholder is bound to the node passed to getAllComponentsForNode,
	 * matching on the node association.
	 */
	private static final String QUERY_ALL_COMPONENTS_FOR_NODE = "from com.mitebex.apex.web.view.NodeComponentViewImpl component where component.node = ?";

	/**
	 * Both named parameters, node and componentType, are bound in getPhoneComponentsForNode.
	 */
	private static final String QUERY_PHONE_COMPONENTS_FOR_NODE = "from com.mitebex.apex.web.view.NodeComponentViewImpl component where component.node = :node and component.type = :componentType ";

	/**
	 * The ncid list parameter expands into one bound value per id in the array passed to
	 * removeAll.
	 */
	private static final String DELETE_ALL_COMPONENTS_BY_ID = "delete com.mitebex.apex.web.view.NodeComponentViewImpl where id in (:ncid)";

	private static final String SQL_QUERY_COUNT_COMPONENTS =
		"select count(1) as cnt from NODE_COMPONENTS ";

	/**
	 * The device engine types are bound as an IN list, so the count covers every type in
	 * ComponentType.DEVICE_ENGINES.
	 */
	private static final String QUERY_COUNT_DEVICE_ENGINES =
		"select count(1) as cnt from NODE_COMPONENTS where TYPE in (:deviceEngineTypes)";

	/**
	 * QUERY_COUNT_COMPONENTS_WITH_TYPE used by getSystemActiveComponentCount
	 */
	private static final String QUERY_COUNT_COMPONENTS_WITH_TYPE =
		"select count(1) as cnt from NODE_COMPONENTS where TYPE in (:componentTypes)";

	/**
	 * QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE is used by getSystemRunningComponentCount
	 */
	private static final String QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE =
		new StringBuilder("select count(1) as cnt from NODE_COMPONENTS ").
		append("where TYPE in (:componentTypes)").
		append("and STATUS = '").append(Status.ACTIVE.toString()).append("' ").
		append("and ACTIVITY_STATUS = '").append(ActivityStatus.STARTED.toString()).append("' ").
		append("and DELETED_ID = ").append(-1L).toString();

	/**
	 * This selects the database function getutcdate() once per NodeImpl row, and getUTCDate uses
	 * only the first result.
	 */
	private static final String QUERY_UTC_DATE = "select getutcdate()"
			+ "from com.mitebex.apex.model.location.NodeImpl";

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#getAllComponentsForNode(com.mitebex.apex.model.location.Node
	 *      )
	 */
	@SuppressWarnings("unchecked")
	public List<NodeComponentView> getAllComponentsForNode(final Node node) {
		// The unchecked cast is needed because HibernateTemplate.find returns a raw List.
		return (List<NodeComponentView>)getHibernateTemplate().find(
			QUERY_ALL_COMPONENTS_FOR_NODE, node);
	}

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#getPhoneComponentsForNode(com.mitebex.apex.model.location.Node
	 *      )
	 */
	public List<PhoneDeviceEngineViewImpl> getPhoneComponentsForNode(final Node node) {

		Query query = getSession().createQuery(QUERY_PHONE_COMPONENTS_FOR_NODE);
		query.setParameter("node", node);
		// Only PHONE_DEVICE_ENGINE rows match, and the raw list from query.list() is returned as
		// the declared element type without a check.
		query.setParameter("componentType", ComponentType.PHONE_DEVICE_ENGINE);
		return query.list();
	}

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#getNodeComponentById(Long)
	 */
	public NodeComponentView getNodeComponentById(final Long nodeComponentId) {

		// HibernateTemplate.get returns null when no row has this id, rather than throwing.
		return (NodeComponentView)getHibernateTemplate().get(NodeComponentViewImpl.class,
			nodeComponentId);
	}

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#saveOrUpdate
	 *          (com.mitebex.apex.web.view.NodeComponentView)
	 */
	public void saveOrUpdate(final NodeComponentView nodeComponent) {

		// Hibernate inserts a transient entity and updates one that already has an identifier.
		getHibernateTemplate().saveOrUpdate(nodeComponent);
	}

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#remove
	 *          (NodeComponentView)
	 */
	public void remove(final NodeComponentView nodeComponent) {

		// A null argument fails here with the module's own exception instead of a Hibernate error.
		if (nodeComponent == null) {
			throw new TelviRoCouldNotRemoveException("Cannot remove a NULL Node Component.");
		}
		// Removes one component from the database
		getHibernateTemplate().delete(nodeComponent);
	}

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#removeAll
	 *          (Long[])
	 */
	public void removeAll(final Long[] nodeComponentIds) {

		// A null or empty id array is rejected before any query is built.
		if (nodeComponentIds == null || nodeComponentIds.length < 1) {
			throw new TelviRoCouldNotRemoveException("No components to remove.");
		}

		// Removes a list of components from the database
		Query query = getSession().createQuery(DELETE_ALL_COMPONENTS_BY_ID);
		// The array expands into the IN list, so ids {4, 9} bind as in (4, 9).
		query.setParameterList("ncid", nodeComponentIds);

		// Perform Delete
		int deletedEntities = query.executeUpdate();

		// The method throws only when none of the ids matched; for ids {4, 9} where only 4 exists,
		// one row is deleted and it returns normally.
		if (deletedEntities == 0) {
			throw new TelviRoCouldNotRemoveException("No components were removed.");
		}
	}

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#mergeNodeComponent
	 *          (NodeComponentView)
	 */
	public NodeComponentView mergeNodeComponent(final NodeComponentView unmergedNodeComponent) {

		if (unmergedNodeComponent == null) {
			throw new TelviRoCouldNotRemoveException(
				"Cannot merge the given Node Component into this Hibernate Session.");
		}
		// Merge copies the detached state onto a persistent instance and returns that instance, so
		// callers must use the return value.
		return getHibernateTemplate().merge(unmergedNodeComponent);
	}

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#getSystemDeviceEngineCount()
	 */
	public int getSystemDeviceEngineCount() {

		SQLQuery query =
			getSession().createSQLQuery(QUERY_COUNT_DEVICE_ENGINES);
		// This maps the cnt column to an Integer, which the cast below relies on.
		query.addScalar("cnt", Hibernate.INTEGER);
		query.setParameterList("deviceEngineTypes", ComponentType.DEVICE_ENGINES);
		return ((Integer)query.uniqueResult()).intValue();
	}

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#getSystemActiveComponentCount(com.mitebex.apex.component.ComponentType[])
	 */
	public int getSystemActiveComponentCount(final ComponentType[] types) {

		SQLQuery query =
			getSession().createSQLQuery(QUERY_COUNT_COMPONENTS_WITH_TYPE);
		query.addScalar("cnt", Hibernate.INTEGER);
		query.setParameterList("componentTypes", types);
		return ((Number)query.uniqueResult()).intValue();
	}

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#getSystemRunningComponentCount(com.mitebex.apex.component.ComponentType[])
	 */
	public int getSystemRunningComponentCount(final ComponentType[] types) {

		// Only rows that are ACTIVE, STARTED and have DELETED_ID -1 are counted; those values are
		// fixed in the SQL text, and only the type list is bound.
		SQLQuery query =
			getSession().createSQLQuery(QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE);
		query.addScalar("cnt", Hibernate.INTEGER);
		query.setParameterList("componentTypes", types);
		return ((Number)query.uniqueResult()).intValue();
	}

	/**
	 * @copydoc com.mitebex.apex.web.dao.NodeComponentDAOView#getUTCDate()
	 */
	public Timestamp getUTCDate() {
		List<?> results = getHibernateTemplate().find(
			QUERY_UTC_DATE);
		
		// With no NodeImpl rows the query yields no result row, so null is returned.
		if (results == null || results.isEmpty()) {
			return null;
		}
		
		return (Timestamp) ( results.get(0) ) ;
	}
}
