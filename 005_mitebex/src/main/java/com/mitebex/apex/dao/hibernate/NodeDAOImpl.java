/*
 * Persists and queries nodes: loading them together with the database's current UTC time, soft
 * deletion, heartbeat and activity-status updates, failure detection, name checks and counts by
 * type. Each query that loads nodes selects getutcdate() beside the entity, and the result is
 * stored on the node with setCurrentTimestamp, so every returned node carries a timestamp taken by
 * the database. keepAlive stamps lastAlive and marks the node STARTED. getFailedNodes(long) then
 * reports STARTED nodes whose heartbeat delay is above a threshold. Null or blank inputs are
 * rejected with unchecked project exceptions whose messages are built by the LogProxy.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.NodeDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class NodeDAOImpl extends HibernateDaoSupport implements NodeDAO {
	private LogProxy logProxy = new LogProxy(this.getClass());
	public static final int TRUE = 1;
	public static final int FALSE = 0;

	/**
	 * Pairs each node that has the given activity status with the database's current UTC time. The
	 * status is bound per call.
	 */
	private static final String QUERY_NODES = "select node, getutcdate() from com.mitebex.apex.model.location.NodeImpl node "
					+ "where activityStatus = :activityStatus ";

	private static final String QUERY_NODE_BY_ID = "select node, getutcdate() from com.mitebex.apex.model.location.NodeImpl node "
					+ "where node.id = :nodeId ";

	private static final String QUERY_ALL_NODES = "select node, getutcdate()" +
			"from com.mitebex.apex.model.location.NodeImpl node ";

	/**
	 * Counts the rows of one node type whose DELETED_ID is -1, whatever their status.
	 */
	private static final String QUERY_NODE_COUNT_BY_TYPE = "select count(1) as cnt from NODES where TYPE = ? and DELETED_ID = -1";

	/**
	 * Counts the nodes of one type that are STARTED and either ACTIVE or INACTIVE. It leaves out
	 * rows whose DELETED_ID is not -1 and the node whose id is bound as the second parameter.
	 */
	private static final String QUERY_RUNNING_NODE_COUNT_BY_TYPE = "select count(1) as cnt from NODES where TYPE = ? and ((STATUS = '"
		+ Status.ACTIVE.toString() + "' " + "and ACTIVITY_STATUS = '"
					+ ActivityStatus.STARTED.toString() + "') " + "or (STATUS = '" + Status.INACTIVE.toString() + "' " + "and ACTIVITY_STATUS = '"
					+ ActivityStatus.STARTED.toString() + "')) " + "and DELETED_ID = -1" + " and NODE_ID <> ? ";

	/**
	 * Queries the node view rather than the entity, counting rows that have the given name but a
	 * different id.
	 */
	private static final String QUERY_CHECK_IF_NODE_NAME_EXISTS = " select count(node) as cnt " +
			" from com.mitebex.apex.web.view.NodeViewImpl as node " +
			" where node.name = ? " +
			" and node.id != ? ";

	private static final String KEEP_ALIVE = "update com.mitebex.apex.model.location.NodeImpl node "
					+ "set lastAlive = getutcdate() where node = :node";

	private static final String UPDATE_STATUS = "update com.mitebex.apex.model.location.NodeImpl node "
					+ "set activityStatus = :status where node = :node";

	/**
	 * Selects id and URL pairs for STARTED nodes other than the caller.
	 */
	private static final String QUERY_ACTIVE_NODES_URL = "select id, URL from com.mitebex.apex.model.location.NodeImpl node "
					+ "where activityStatus = :activityStatus and id <> :nodeId ";

	@SuppressWarnings("unchecked")
	@Override
	public List<Node> getAllNodes() {
		List<Node> nodes = new ArrayList<Node>();
		Query query = getSession().createQuery(QUERY_ALL_NODES);
		List<Object[]> rows = query.list();
		// Each row is an Object[] holding the node and the timestamp; the timestamp is set on the
		// node before the node is added.
		for (Object[] row : rows) {
			Node node = (Node) row[0];
			Timestamp currentTimestamp = (Timestamp) row[1];
			node.setCurrentTimestamp(currentTimestamp);
			nodes.add(node);
		}
		return nodes;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Node getNodeById(long nodeId) {
		Query query = getSession().createQuery(QUERY_NODE_BY_ID);
		query.setLong("nodeId", nodeId);
		List<Object[]> results = query.list();
		// A missing id gives an empty list, and the method then returns null; otherwise only the
		// first row is used.
		if (results != null && !results.isEmpty()) {
			Object[] result = results.get(0);
			Node node = (Node) result[0];
			Timestamp currentTimestamp = (Timestamp) result[1];
			node.setCurrentTimestamp(currentTimestamp);
			return node;
		}
		return null;
	}

	@Override
	public void removeNode(Node node) {
		if (node == null)
			throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_NODE_REMOVE));
		// Removal is a soft delete: the node is flagged and saved, and its row stays in the table.
		node.setIsDeleted(true);
		getHibernateTemplate().saveOrUpdate(node);
	}

	@Override
	public void saveOrUpdate(Node node) {
		// A null node throws TelviRoCouldNotRemoveException here as well.
		if (node == null)
			throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_NODE));
		getHibernateTemplate().saveOrUpdate(node);
	}

	@Override
	public void keepAlive(Node node) {
		Query query = getSession().createQuery(KEEP_ALIVE);
		query.setParameter("node", node);
		query.executeUpdate();
		// After stamping lastAlive, this also marks the node STARTED. initialKeepAlive below
		// stamps the time without changing the status.
		updateStatus(node, ActivityStatus.STARTED);
	}

	@Override
	public void initialKeepAlive(Node node) {
		Query query = getSession().createQuery(KEEP_ALIVE);
		query.setParameter("node", node);
		query.executeUpdate();
	}

	@Override
	public void updateStatus(Node node, ActivityStatus status) {
		Query query = getSession().createQuery(UPDATE_STATUS);
		query.setString("status", status.toString());
		query.setParameter("node", node);
		query.executeUpdate();
		// The bulk update does not touch the loaded entity, so the passed node is updated by hand
		// to match its row.
		node.setActivityStatus(status);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Node> getFailedNodes(long keepAliveThreshold) {
		List<Node> failedNodes = new ArrayList<Node>();
		Query query = getSession().createQuery(QUERY_NODES);
		query.setParameter("activityStatus", ActivityStatus.STARTED);
		List<Object[]> rows = query.list();
		for (Object[] row : rows) {
			Node node = (Node) row[0];
			Timestamp currentTimestamp = (Timestamp) row[1];
			node.setCurrentTimestamp(currentTimestamp);
			// Only STARTED nodes are checked. A node counts as failed only when its delay is
			// strictly greater than the threshold, so a delay equal to the threshold still passes.
			if (node.getHeartbeatDelay() > keepAliveThreshold)
				failedNodes.add(node);
		}
		return failedNodes;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Node> getFailedNodes() {
		List<Node> failedNodes = new ArrayList<Node>();
		Query query = getSession().createQuery(QUERY_NODES);
		// Unlike the threshold overload, this returns the nodes already marked FAILED and does no
		// delay check.
		query.setParameter("activityStatus", ActivityStatus.FAILED);
		List<Object[]> rows = query.list();
		for (Object[] row : rows) {
			Node node = (Node) row[0];
			Timestamp currentTimestamp = (Timestamp) row[1];
			node.setCurrentTimestamp(currentTimestamp);
			failedNodes.add(node);
		}
		return failedNodes;
	}

	@Override
	public boolean checkIfNodeNameExists(String name, Long nodeId) {
		if (StringUtility.isEmptyString(name))
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
		if (nodeId == null)
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NODE_ID));
		Query query = getSession().createQuery(QUERY_CHECK_IF_NODE_NAME_EXISTS);
		query.setParameter(0, name);
		query.setParameter(1, nodeId);
		Long result = (Long) query.uniqueResult();
		// Only a count of exactly 1 gives true. If the name "A" is held by one other node, the
		// count is 1 and the result is true; zero matches give false, and so do two or more.
		if (result != null && result.longValue() == 1)
			return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<Long, String> getAllOtherActiveNodeUrls(long callerNodeId) {
		Query query = getSession().createQuery(QUERY_ACTIVE_NODES_URL);
		query.setParameter("activityStatus", ActivityStatus.STARTED);
		query.setParameter("nodeId", callerNodeId);
		List<Object[]> qResult = query.list();

		// Returns an empty map when no other node is STARTED.
		Map<Long, String> result = new HashMap<Long, String>();
		for (Object[] obj : qResult) {
			result.put((Long) obj[0], (String) obj[1]);
		}
		return result;
	}

	@Override
	public int getSystemActiveNodeCount(NodeType nodeType) {
		SQLQuery query = getSession().createSQLQuery(QUERY_NODE_COUNT_BY_TYPE);
		query.addScalar("cnt", Hibernate.INTEGER);
		// The enum name, not toString, is bound as the TYPE value. A null count result maps to 0.
		query.setString(0, nodeType.name());
		Integer result = (Integer) query.uniqueResult();
		if (result != null)
			return result;
		return 0;
	}

	@Override
	public int getSystemRunningNodeCount(NodeType nodeType, long nodeId) {
		SQLQuery query = getSession().createSQLQuery(QUERY_RUNNING_NODE_COUNT_BY_TYPE);
		query.addScalar("cnt", Hibernate.INTEGER);
		query.setString(0, nodeType.name());
		// The node id is bound as a string for the NODE_ID comparison, which leaves the conversion
		// to the database.
		query.setString(1, String.valueOf(nodeId));
		Integer result = (Integer) query.uniqueResult();
		if (result != null)
			return result;
		return 0;
	}

	@Override
	public void getCluster(Node node) {
		// Returns nothing. A cluster that is present is saved or updated and then initialized so
		// its lazy data is loaded; a node without a cluster is left untouched.
		if (node.getCluster() == null)
			return;
		getHibernateTemplate().saveOrUpdate(node.getCluster());
		getHibernateTemplate().initialize(node.getCluster());
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}
}
