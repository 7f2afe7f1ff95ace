/*
 * Reads, writes and counts node component records through Hibernate, using the template and
 * session inherited from HibernateDaoSupport. Lookups, saves and deletes of single objects go
 * through the template. Counts, status changes and removals by node build HQL or native SQL on the
 * current session. Status updates run as bulk statements and then copy the new value onto the
 * passed object, so the object in memory matches its row.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.Node;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class NodeComponentDAOImpl extends HibernateDaoSupport implements NodeComponentDAO {

	private static final String QUERY_ALL_COMPONENTS = "from com.mitebex.apex.component.node.NodeComponentImpl component ";

	private static final String QUERY_ALL_COMPONENTS_FOR_NODE = "from com.mitebex.apex.component.node.NodeComponentImpl component where component.node = ?";

	private static final String SQL_QUERY_COUNT_COMPONENTS = "select count(1) as cnt from NODE_COMPONENTS ";

	private static final String QUERY_COUNT_DEVICE_ENGINES = "select count(1) as cnt from NODE_COMPONENTS where TYPE in (:deviceEngineTypes)";

	private static final String QUERY_COUNT_COMPONENTS_WITH_TYPE = "select count(c) from com.mitebex.apex.model.NodeComponentModelImpl c where c.type in (:componentTypes)";

	/**
	 * The ACTIVE and STARTED strings come from the enums when the class loads, so the running
	 * count covers only components that are both ACTIVE and STARTED.
	 */
	private static final String QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE = "select count(c) from com.mitebex.apex.model.NodeComponentModelImpl c where c.type in (:componentTypes)"
					+ "and c.status = '" + Status.ACTIVE.toString() + "' "
					+ "and c.activityStatus = '" + ActivityStatus.STARTED.toString() + "' ";

	private static final String UPDATE_STATUS = "update com.mitebex.apex.model.NodeComponentModelImpl component set activityStatus = :status where component = :component ";
	
	private static final String REMOVE_COMPONENTS_BY_NODE = "delete com.mitebex.apex.model.NodeComponentModelImpl component where component.node = :node";
	
	@SuppressWarnings("unchecked")
	@Override
	public List<NodeComponentModel> getAllComponentsForNode(Node node) {
		// The positional parameter is bound to the node entity, so Hibernate compares by its
		// identifier. The raw result list is cast unchecked.
		return (List<NodeComponentModel>) getHibernateTemplate().find(QUERY_ALL_COMPONENTS_FOR_NODE, node);
	}

	@Override
	public NodeComponentModel getNodeComponentById(Long nodeComponentId) {
		// Returns null when no row has this id, because get does not throw for a missing row.
		return (NodeComponentModel) getHibernateTemplate().get(NodeComponentModelImpl.class, nodeComponentId);
	}

	@Override
	public void saveOrUpdate(NodeComponentModel nodeComponent) {
		// The assert only fires when the JVM runs with assertions enabled; otherwise a null value
		// goes straight to Hibernate.
		assert nodeComponent != null;
		getHibernateTemplate().saveOrUpdate(nodeComponent);
	}

	@Override
	public void remove(NodeComponentModel nodeComponent) {
		assert nodeComponent != null;
		getHibernateTemplate().delete(nodeComponent);
	}

	@Override
	public int getSystemDeviceEngineCount() {
		SQLQuery query = getSession().createSQLQuery(QUERY_COUNT_DEVICE_ENGINES);
		// Mapping cnt as an Integer scalar lets the unique result be cast directly to Integer.
		query.addScalar("cnt", Hibernate.INTEGER);
		query.setParameterList("deviceEngineTypes", ComponentType.DEVICE_ENGINES);
		return (Integer) query.uniqueResult();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public int getSystemActiveComponentCount(ComponentType[] types) {
		Query query = getSession().createQuery(QUERY_COUNT_COMPONENTS_WITH_TYPE);
		query.setParameterList("componentTypes", types);		
		// An HQL count returns Long, so the first element is narrowed with intValue, and an empty
		// list gives 0. Only the type filter applies here; status is not checked.
		List<Long> result = query.list();
		
		if (result.size() > 0)
			return result.get(0).intValue();
		
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getSystemRunningComponentCount(ComponentType[] types) {
		Query query = getSession().createQuery(QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE);
		query.setParameterList("componentTypes", types);
		List<Long> result = query.list();
		
		if (result.size() > 0)
			return result.get(0).intValue();
		
		return 0;
	}

	@Override
	public void updateStatus(NodeComponentModel component, ActivityStatus status) {	
		Query query = getSession().createQuery(UPDATE_STATUS);
		query.setString("status", status.toString());
		query.setParameter("component", component);
		// The bulk update bypasses the session, so a component that is already loaded would keep
		// its old value; the setter below brings it in line.
		query.executeUpdate();
		component.setActivityStatus(status);
	}

	@Override
	public void removeAllComponentsForNode(Node node) {
		// Runs as one bulk delete, so components already loaded in the session are not evicted and
		// no cascades fire.
		getSession().createQuery(REMOVE_COMPONENTS_BY_NODE).setParameter("node", node).executeUpdate();
	}
}
