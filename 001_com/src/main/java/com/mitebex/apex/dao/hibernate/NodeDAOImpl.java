/*
 * Reads and maintains node records through the Hibernate session. The node-loading queries select
 * the database's UTC time alongside each node and store it on the node, so every returned node
 * carries the database time of the query. getNodeToDatabaseClockDrift measures how far that clock
 * is from the local one. Removal flags the node as deleted and saves it. The native count queries
 * only count rows whose DELETED_ID is -1. Null nodes, empty names and null ids are rejected with
 * exceptions whose messages are formatted through the log proxy.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.NodeDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.database.HibernateCastUtil;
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

import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

/**
 * The Class NodeDAOImpl is the implementation of NodeDAO Interface .
 */
public class NodeDAOImpl extends GenericDAOImpl implements NodeDAO {

	/**
	 * Formats the messages placed in the exceptions this class throws.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());

	/**
	 * Constant to signify True state.
	 */
	public static final int TRUE = 1;
	/**
	 * Constant to signify False state.
	 */
	public static final int FALSE = 0;

	private static final String QUERY_NODES = "select node, getutcdate() from com.mitebex.apex.model.location.NodeImpl node "
			+ "where activityStatus = :activityStatus ";
	private static final String QUERY_NODE_BY_ID = "select node, getutcdate() from com.mitebex.apex.model.location.NodeImpl node "
			+ "where node.id = :nodeId ";
	private static final String QUERY_ALL_NODES = "select node, getutcdate() from com.mitebex.apex.model.location.NodeImpl node ";
	private static final String QUERY_UTC_TIMESTAMP = "select getutcdate() utc ";
	private static final String QUERY_NODE_COUNT_BY_TYPE = "select count(1) as cnt from NODES "
			+ "where TYPE = :type and DELETED_ID = -1";
	/**
	 * Matches STARTED nodes of the type whose status is ACTIVE or INACTIVE, skipping the given id.
	 * With node A ACTIVE/STARTED, node B INACTIVE/STARTED, node C ACTIVE/FAILED, and A's id
	 * passed, only B is counted, giving 1.
	 */
	private static final String QUERY_RUNNING_NODE_COUNT_BY_TYPE = "select count(1) as cnt from NODES "
			+ "where TYPE = :type and "
			+ "((STATUS = '"
			+ Status.ACTIVE.toString()
			+ "' and "
			+ "ACTIVITY_STATUS = '"
			+ ActivityStatus.STARTED.toString()
			+ "') "
			+ "or (STATUS = '"
			+ Status.INACTIVE.toString()
			+ "' and "
			+ "ACTIVITY_STATUS = '"
			+ ActivityStatus.STARTED.toString()
			+ "')) "
			+ "and DELETED_ID = -1 "
			+ "and NODE_ID <> :id ";

	/**
	 * Reads from the node view rather than the node entity. It excludes the node's own id, so a
	 * node keeping its current name does not count as a clash.
	 */
	private static final String QUERY_CHECK_IF_NODE_NAME_EXISTS = " select count(node) as cnt " +

			" from com.mitebex.apex.web.view.NodeViewImpl as node " +

			" where node.name = :name " +

			" and node.id != :id ";

	private static final String UPDATE_STATUS = "update com.mitebex.apex.model.location.NodeImpl node set activityStatus = :status where node = :node";
	private static final String QUERY_ACTIVE_NODES_URL = "select id, URL from com.mitebex.apex.model.location.NodeImpl node "
			+ "where activityStatus = :activityStatus and id <> :nodeId ";
	private static final String QUERY_NODE_NAME_BY_ID = "select name from nodes where node_id = :nodeId";

	@Override
	public List<Node> getAllNodes() {
		List<Node> nodes = new ArrayList<Node>();
		Query q = getSession().createQuery(QUERY_ALL_NODES);

		// Each row is node then database UTC time; the time is copied onto the node before it is
		// returned.
		List<Object[]> rows = HibernateCastUtil.list(q);
		for (Object[] row : rows) {
			Node node = (Node) row[0];
			Timestamp currentTimestamp = (Timestamp) row[1];
			node.setCurrentTimestamp(currentTimestamp);
			nodes.add(node);
		}
		return nodes;
	}

	/** {@inheritDoc} **/
	@Override
	public Node getNodeById(long nodeId) {
		// Only the first match is read; an unknown id returns null rather than throwing.
		Query q = getSession().createQuery(QUERY_NODE_BY_ID).setParameter("nodeId", nodeId).setFetchSize(
				1).setMaxResults(1);
		List<Object[]> results = HibernateCastUtil.list(q);
		if (!results.isEmpty()) {
			Object[] result = results.get(0);
			Node node = (Node) result[0];
			Timestamp currentTimestamp = (Timestamp) result[1];
			node.setCurrentTimestamp(currentTimestamp);
			return node;
		} else {
			// Node not found
			return null;
		}
	}

	/** {@inheritDoc} **/
	@Override
	public void removeNode(Node node) {
		if (node == null) {
			throw new TelviRoCouldNotRemoveException(this.getLogProxy().format(
			        LogMessages.INVALID_NODE_REMOVE));
		}
		// The row is kept and only flagged, then persisted through saveOrUpdate below, which
		// repeats the null check.
		node.setIsDeleted(true);
		saveOrUpdate(node);

	}

	/**
	 * Save or update.
	 * 
	 * @param node the node
	 */
	@Override
	public void saveOrUpdate(Node node) {
		if (node == null) {
			// A null node raises TelviRoCouldNotRemoveException with the INVALID_NODE message,
			// both for direct saves and for removals.
			throw new TelviRoCouldNotRemoveException(this.getLogProxy().format(
			        LogMessages.INVALID_NODE));
		}

		super.saveOrUpdate(node);
	}

	/** {@inheritDoc} **/
	@Override
	public void updateStatus(Node node, ActivityStatus status) {
		Query q = getSession().createQuery(UPDATE_STATUS);
		q.setParameter("status", status.toString());
		q.setParameter("node", node);
		// The bulk update bypasses the session's copy, so the node object is updated afterwards to
		// match the row.
		q.executeUpdate();
		node.setActivityStatus(status);
	}

	/** {@inheritDoc} **/
	@Override
	public List<Node> getFailedNodes(long keepAliveThreshold) {

		List<Node> failedNodes = new ArrayList<Node>();

		Query q = getSession().createQuery(QUERY_NODES);
		q.setParameter("activityStatus", ActivityStatus.STARTED);

		List<Object[]> rows = HibernateCastUtil.list(q);
		for (Object[] row : rows) {
			Node node = (Node) row[0];
			Timestamp currentTimestamp = (Timestamp) row[1];
			node.setCurrentTimestamp(currentTimestamp);
			// getHeartbeatDelay is consulted only after the row's database time is set on the
			// node. A node is reported only when the delay is strictly above the threshold.
			if (node.getHeartbeatDelay() > keepAliveThreshold) {
				failedNodes.add(node);
			}
		}

		return failedNodes;

	}

	/** {@inheritDoc} */
	@Override
	public List<Node> getFailedNodes() {

		List<Node> failedNodes = new ArrayList<Node>();

		Query q = getSession().createQuery(QUERY_NODES);
		// Unlike the overload, this returns nodes already marked FAILED, with no heartbeat check.
		q.setParameter("activityStatus", ActivityStatus.FAILED);

		List<Object[]> rows = HibernateCastUtil.list(q);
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
		if (StringUtility.isEmptyString(name)) {
			throw new TelviRoInvalidDataException(this.getLogProxy().format(LogMessages.INVALID_NAME));
		}
		if (nodeId == null) {
			throw new TelviRoInvalidDataException(this.getLogProxy().format(LogMessages.INVALID_NODE_ID));
		}
		Query query = getSession().createQuery(QUERY_CHECK_IF_NODE_NAME_EXISTS).setParameter("name", name)
				.setParameter("id", nodeId);

		Long result = (Long) query.uniqueResult();
		// True when at least one other node has this name. A count of zero gives false.
		return ((result != null) && (result > 0));

	}

	@Override
	public Map<Long, String> getAllOtherActiveNodeUrls(long callerNodeId) {
		Query q = getSession().createQuery(QUERY_ACTIVE_NODES_URL);
		q.setParameter("activityStatus", ActivityStatus.STARTED);
		q.setParameter("nodeId", callerNodeId);
		List<Object[]> qResult = HibernateCastUtil.list(q);
		Map<Long, String> result = new HashMap<>();
		for (Object[] obj : qResult) {
			// Each row holds the id and then the URL; if an id repeated, the later URL would
			// replace the earlier one in the map.
			result.put((Long) obj[0], (String) obj[1]);
		}
		return result;
	}

	@Override
	public int getSystemActiveNodeCount(NodeType nodeType) {

		NativeQuery q = getSession().createNativeQuery(QUERY_NODE_COUNT_BY_TYPE);
		q.addScalar("cnt", StandardBasicTypes.INTEGER);
		// NodeType is bound by its name() string for comparison with the TYPE column.
		q.setParameter("type", nodeType.name());

		Integer result = (Integer) q.uniqueResult();
		if (result != null) {
			return result;
		}
		return 0;
	}

	@Override
	public int getSystemRunningNodeCount(NodeType nodeType, long nodeId) {

		NativeQuery q = getSession().createNativeQuery(QUERY_RUNNING_NODE_COUNT_BY_TYPE);
		q.addScalar("cnt", StandardBasicTypes.INTEGER);
		q.setParameter("type", nodeType.name());
		q.setParameter("id", nodeId);

		Integer result = (Integer) q.uniqueResult();
		if (result != null) {
			return result;
		}
		return 0;
	}

	@Override
	public long getNodeToDatabaseClockDrift() {
		// getutcdate() is read through the UTC user type so that it is comparable with
		// System.currentTimeMillis.
		Timestamp dbTime = (Timestamp) getSession().createNativeQuery(QUERY_UTC_TIMESTAMP).addScalar("utc",
				TimestampUTCUserType.INSTANCE).uniqueResult();
		// With a database time of 10,000 ms and a local time of 9,750 ms the result is 250. The
		// sign is dropped, so the result is the same whichever clock is ahead.
		return Math.abs(dbTime.getTime() - System.currentTimeMillis());
	}

	@Override
	public String getNodeNameById(long nodeId) {
		NativeQuery query = getSession().createNativeQuery(QUERY_NODE_NAME_BY_ID);
		query.setParameter("nodeId", nodeId);
		// Returns null when no row has this id.
		return (String) query.uniqueResult();
	}

	/**
	 * Gets the log proxy.
	 * 
	 * @return the log proxy
	 */
	private LogProxy getLogProxy() {
		return this.logProxy;
	}
}
