/*
 * Reads and changes node component records through the Hibernate session that GenericDAOImpl
 * supplies, mixing HQL, one native SQL count, and plain entity get, save and delete. Component
 * counts filter on sets of ComponentType. The "running" queries also require status ACTIVE and
 * activity status STARTED, and both values are written into the query text when the class loads.
 * Three getters share one configuration lookup keyed by component type, parameter key and node id.
 * They differ only in the key and in how an absent value becomes a result.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.location.Node;

import java.util.List;

import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

/**
 * The Class NodeComponentDAOImpl.
 */
public class NodeComponentDAOImpl extends GenericDAOImpl implements NodeComponentDAO {

	private static final String QUERY_ALL_COMPONENTS_FOR_NODE = "from NodeComponentModelImpl where node = :node";
	private static final String SQL_QUERY_COUNT_COMPONENTS = "select count(1) as cnt from NODE_COMPONENTS ";
	/**
	 * Native SQL on the NODE_COMPONENTS table; the list parameter expands to one placeholder for
	 * each element of ComponentType.DEVICE_ENGINES.
	 */
	private static final String QUERY_COUNT_DEVICE_ENGINES = SQL_QUERY_COUNT_COMPONENTS
			+ "where TYPE in (:deviceEngineTypes)";
	private static final String QUERY_COUNT_COMPONENTS_WITH_TYPE = "select count(c) from com.mitebex.apex.model.NodeComponentModelImpl c "
			+ "where c.type in (:componentTypes)";
	/**
	 * Appends the status conditions to the type-filter query, so callers bind componentTypes just
	 * as for the plain count.
	 */
	private static final String QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE = QUERY_COUNT_COMPONENTS_WITH_TYPE
			+ "and c.status = '"
			+ Status.ACTIVE.toString()
			+ "' and c.activityStatus = '"
			+ ActivityStatus.STARTED.toString() + "' ";
	private static final String UPDATE_STATUS = "update com.mitebex.apex.model.NodeComponentModelImpl component set activityStatus = :status where component = :component ";
	private static final String REMOVE_COMPONENTS_BY_NODE = "delete com.mitebex.apex.model.NodeComponentModelImpl component where component.node = :node";
	/**
	 * The lookup key is the triple of component type, parameter key and node id; uniqueResult
	 * throws if more than one row matches a triple and returns null if none does.
	 */
	private static final String GET_QCP_BY_TYPE_AND_KEY = "from QualifiedConfigurationParameter configParam where configParam.key.componentType = :type and configParam.key.parameterKey =:key and configParam.key.nodeId = :nodeId";
	private static final String QUERY_RUNNING_COMPONENTS_TYPES = "select c.type from com.mitebex.apex.model.NodeComponentModelImpl c "
			+ "where c.status = '"
			+ Status.ACTIVE.toString()
			+ "' and c.activityStatus = '"
			+ ActivityStatus.STARTED.toString() + "' ";

	@Override
	public List<NodeComponentModel> getAllComponentsForNode(Node asNode) {
		Query q = getSession().createQuery(QUERY_ALL_COMPONENTS_FOR_NODE).setParameter(
				"node", asNode);

		return HibernateCastUtil.list(q);
	}

	/** {@inheritDoc} **/
	@Override
	public NodeComponentModel getNodeComponentById(Long nodeComponentId) {
		return get(NodeComponentModelImpl.class, nodeComponentId);
	}

	/** {@inheritDoc} **/
	@Override
	public void saveOrUpdate(NodeComponentModel nodeComponent) {
		assert nodeComponent != null;
		super.saveOrUpdate(nodeComponent);
	}

	/** {@inheritDoc} **/
	@Override
	public void remove(NodeComponentModel nodeComponent) {
		assert nodeComponent != null;
		delete(nodeComponent);
	}

	@Override
	public int getSystemDeviceEngineCount() {

		NativeQuery q = getSession().createNativeQuery(QUERY_COUNT_DEVICE_ENGINES);
		// Typing the scalar as INTEGER makes uniqueResult yield an Integer whatever numeric type
		// the driver returns for count, so the cast below holds.
		q.addScalar("cnt", StandardBasicTypes.INTEGER);
		q.setParameterList("deviceEngineTypes", ComponentType.DEVICE_ENGINES);

		Integer cnt = (Integer) q.uniqueResult();
		return cnt;
	}

	/** {@inheritDoc} **/
	@Override
	public String getDeviceEngineHealthMonitorStatus(ComponentType type, long nodeId) {

		Query q = getSession().createQuery(GET_QCP_BY_TYPE_AND_KEY);

		q.setParameter("type", type);
		q.setParameter("key", ConfigurationParameterKey.HEALTH_CHECK);
		q.setParameter("nodeId", nodeId);

		QualifiedConfigurationParameter param = (QualifiedConfigurationParameter) q
		        .uniqueResult();
		// An absent parameter row yields an empty string rather than null.
		String value = "";
		if (param != null)
			value = param.getValue();
		return value;

	}

	/** {@inheritDoc} **/
	@Override
	public int getDeviceEngineMonitorThreshold(ComponentType componentType, long nodeId) {
		Query q = getSession().createQuery(GET_QCP_BY_TYPE_AND_KEY);

		q.setParameter("type", componentType);
		q.setParameter("key", ConfigurationParameterKey.SIP_HEARTBEAT_THRESHOLD);
		q.setParameter("nodeId", nodeId);

		QualifiedConfigurationParameter param = (QualifiedConfigurationParameter) q
		        .uniqueResult();
		String value = "";
		if (param != null)
			value = param.getValue();
		try {
			// A stored "12" gives 12. A missing row leaves "", and parseInt throws on that, as it
			// does on " 12" with a leading space.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Missing or non-numeric value: fall back to a threshold of 5
			return 5;
		}
	}

	@Override
	public String getDeviceEngineFailureMessage(ComponentType componentType, long nodeId) {
		Query q = getSession().createQuery(GET_QCP_BY_TYPE_AND_KEY);

		q.setParameter("type", componentType);
		q.setParameter("key", ConfigurationParameterKey.HM_ERR_MESSAGE);
		q.setParameter("nodeId", nodeId);

		QualifiedConfigurationParameter param = (QualifiedConfigurationParameter) q
		        .uniqueResult();
		String value = "";
		if (param != null)
			value = param.getValue();
		return value;
	}

	@Override
	public int getSystemActiveComponentCount(ComponentType[] componentTypes) {

		// Counts every component whose type is in the array, with no condition on status or
		// activity status.
		Query q = getSession().createQuery(QUERY_COUNT_COMPONENTS_WITH_TYPE);
		q.setParameterList("componentTypes", componentTypes);

		// An HQL count comes back as a Long; reading it through Number avoids relying on that
		// exact type.
		Number num = (Number) q.uniqueResult();
		return num.intValue();

	}

	@Override
	public int getSystemRunningComponentCount(ComponentType[] componentTypes) {

		Query q = getSession().createQuery(QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE);
		q.setParameterList("componentTypes", componentTypes);

		Number num = (Number) q.uniqueResult();
		return num.intValue();

	}

	@Override
	public List<ComponentType> getSystemRunningComponentTypes() {
		// No distinct is applied, so a type appears once for each running component of that type.
		Query q = getSession().createQuery(QUERY_RUNNING_COMPONENTS_TYPES);
		return HibernateCastUtil.list(q);
	}

	@Override
	public void updateStatus(NodeComponentModel component, ActivityStatus status) {
		Query q = getSession().createQuery(UPDATE_STATUS);
		// The activity status is bound as the enum's string form.
		q.setParameter("status", status.toString());
		q.setParameter("component", component);
		// The bulk update goes straight to the database and bypasses the session's copy of the
		// entity, so the in-memory object is set afterwards to keep both in step.
		q.executeUpdate();
		component.setActivityStatus(status);
	}

	@Override
	public void removeAllComponentsForNode(Node node) {
		// Bulk HQL delete of all component rows for the node, run without loading the entities.
		Query q = getSession().createQuery(REMOVE_COMPONENTS_BY_NODE).setParameter(
				"node",
				node);
		q.executeUpdate();
	}
}
