/*
 * Loads, saves and counts nodes through Hibernate and tracks whether they are alive. Node reads
 * fetch the database's UTC time in the same query and store it on each node, and the failure check
 * runs only after that time is set. Heartbeats stamp lastAlive and set the activity status with
 * bulk updates; the status is then copied onto the in-memory node. Native-SQL counts by type skip
 * rows whose DELETED_ID is not -1. Removal marks a node deleted instead of removing its row.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class NodeDAOImpl extends HibernateDaoSupport implements NodeDAO {
        /**
         * Builds the messages for the exceptions thrown on invalid input.
         */
        private LogProxy logProxy = new LogProxy(this.getClass());
        public static final int TRUE = 1;
        public static final int FALSE = 0;
        // Get all nodes, and their DB timestamp so they can calculate the necessary clockdrift correction
        private static final String QUERY_NODES = "select node, getutcdate() from "
                + "com.mitebex.apex.model.location.NodeImpl node where activityStatus = :activityStatus ";
        /**
         * Returns one two-element row per match: the node and the database's UTC time.
         */
        private static final String QUERY_NODE_BY_ID = "select node, getutcdate() from "
                + "com.mitebex.apex.model.location.NodeImpl node where node.id = :nodeId ";
        private static final String QUERY_ALL_NODES = "select node, getutcdate() from "
                + "com.mitebex.apex.model.location.NodeImpl node ";
        private static final String QUERY_UTC_TIMESTAMP = "select getutcdate() from Organization ";
        /**
         * Native SQL with a positional type parameter; a DELETED_ID of -1 marks a node that has
         * not been deleted.
         */
        private static final String QUERY_NODE_COUNT_BY_TYPE = "select count(1) as cnt from NODES where TYPE = ? "
                        + "and DELETED_ID = -1";
        /**
         * Counts non-deleted nodes of one type that are STARTED with status ACTIVE or INACTIVE,
         * leaving out the caller's own node. Parameter 0 is the type name and parameter 1 is the
         * caller's node id.
         */
        private static final String QUERY_RUNNING_NODE_COUNT_BY_TYPE = new StringBuilder(
                        "select count(1) as cnt from NODES where TYPE = ? "
                        + "and ((STATUS = '")
                        .append(Status.ACTIVE.toString()).append("' ").append("and ACTIVITY_STATUS = '")
                        .append(ActivityStatus.STARTED.toString()).append("') ")
                        .append("or (STATUS = '").append(Status.INACTIVE.toString()).append("' ")
                        .append("and ACTIVITY_STATUS = '").append(ActivityStatus.STARTED.toString()).append("')) ")
                        .append("and DELETED_ID = ").append(-1L).append(" and NODE_ID <> ? ")
                        .toString();
        /**
         * Counts node views with the given name, leaving out the node being edited, so a node that
         * keeps its own name does not match itself.
         */
        private static final String QUERY_CHECK_IF_NODE_NAME_EXISTS
                        = " select count(node) as cnt "
                        + " from com.mitebex.apex.web.view.NodeViewImpl as node "
                        + " where node.name = ? "
                        + " and node.id != ? ";

        /**
         * lastAlive takes the database's UTC time, not the caller's clock.
         */
        private static final String KEEP_ALIVE = "update com.mitebex.apex.model.location.NodeImpl node "
                + "set lastAlive = getutcdate() where node = :node";
        private static final String UPDATE_STATUS = "update com.mitebex.apex.model.location.NodeImpl node "
                + "set activityStatus = :status where node = :node";
        private static final String QUERY_ACTIVE_NODES_URL = "select id, URL from "
                + "com.mitebex.apex.model.location.NodeImpl node "
                + "where activityStatus = :activityStatus and id <> :nodeId ";

    @SuppressWarnings("unchecked")
    public List<Node> getAllNodes() {
        final List<Node> nodes = new ArrayList<Node>();
        final Query query = this.getSession().createQuery(QUERY_ALL_NODES);
        final List<Object[]> rows = query.list();
        // Each row is the node plus the database time from the same select.
        for (Object[] row : rows) {
            final Node node = (Node)row[0];
            final Timestamp currentTimestamp = (Timestamp)row[1];
            // Set the current time to the node's database time, NOT the time on the machine executing the query.
            node.setCurrentTimestamp(currentTimestamp);
            nodes.add(node);
        }
        return nodes;
    }

    public Node getNodeById(long nodeId) {
        final Query query = this.getSession().createQuery(QUERY_NODE_BY_ID);
        query.setLong("nodeId", nodeId);
        final List<Object[]> results = query.list();

        // No match yields null; when rows exist, only the first is used.
        if (results == null || results.isEmpty()) {
            return null;
        }

        final Object[] result = results.get(0);
        final Node node = (Node)result[0];
        final Timestamp currentTimestamp = (Timestamp)result[1];
        // Set the current time to the node's database time, NOT the time on the machine executing the query.
        node.setCurrentTimestamp(currentTimestamp);
        return node;
    }

        public void removeNode(Node node) {
            if (node == null) {
                    throw new TelviRoCouldNotRemoveException(this.getLogProxy().logString(LogMessages.INVALID_NODE_REMOVE));
            }
            // Soft delete: the flag is set and the node is saved, so the row stays in place. A
            // null node throws before anything is written.
            node.setIsDeleted(true);
            this.getHibernateTemplate().saveOrUpdate(node);
        }

    public void saveOrUpdate(Node node) {
        if (node == null) {
            throw new TelviRoCouldNotRemoveException(this.getLogProxy().logString(LogMessages.INVALID_NODE));
        }
        this.getHibernateTemplate().saveOrUpdate(node);
    }

    public void keepAlive(Node node) {
        final Query query = this.getSession().createQuery(KEEP_ALIVE);
        query.setParameter("node", node);
        query.executeUpdate();
        // After lastAlive is stamped, the node is marked STARTED. getFailedNodes(long) and the
        // running counts select on that status.
        this.updateStatus(node, ActivityStatus.STARTED);
    }

    public void initialKeepAlive(Node node) {
        final Query query = this.getSession().createQuery(KEEP_ALIVE);
        query.setParameter("node", node);
        // Stamps lastAlive only and leaves the activity status as it is.
        query.executeUpdate();
    }

    public void updateStatus(Node node, ActivityStatus status) {
        final Query query = this.getSession().createQuery(UPDATE_STATUS);
        query.setString("status", status.toString());
        query.setParameter("node", node);
        query.executeUpdate();
        // Bulk updates don't touch the node already loaded in the session, so the status is set on
        // the object as well.
        node.setActivityStatus(status);
    }

    @SuppressWarnings("unchecked")
    public List<Node> getFailedNodes(long keepAliveThreshold) {
        final List<Node> failedNodes = new ArrayList<Node>();
        final Query query = this.getSession().createQuery(QUERY_NODES);
        query.setParameter("activityStatus", ActivityStatus.STARTED);
        final List<Object[]> rows = query.list();
        for (Object[] row : rows) {
            final Node node = (Node)row[0];
            final Timestamp currentTimestamp = (Timestamp)row[1];
            // Set the current time to the node's database time, NOT the time on the machine executing the query.
            node.setCurrentTimestamp(currentTimestamp);
            // Only STARTED nodes are checked. A node fails when its heartbeat delay is strictly
            // above keepAliveThreshold, so with a threshold of 30 a delay of 30 passes and 31
            // fails.
            if (node.getHeartbeatDelay() > keepAliveThreshold) {
                failedNodes.add(node);
            }
        }
        return failedNodes;
    }

    @SuppressWarnings("unchecked")
    public List<Node> getFailedNodes() {
        final List<Node> failedNodes = new ArrayList<Node>();
        final Query query = this.getSession().createQuery(QUERY_NODES);
        // Lists nodes already marked FAILED, with no delay check.
        query.setParameter("activityStatus", ActivityStatus.FAILED);
        final List<Object[]> rows = query.list();
        for (Object[] row : rows) {
            final Node node = (Node)row[0];
            final Timestamp currentTimestamp = (Timestamp)row[1];
            // Set the current time to the node's database time, NOT the time on the machine executing the query.
            node.setCurrentTimestamp(currentTimestamp);
            failedNodes.add(node);
        }
        return failedNodes;
    }

    @SuppressWarnings("unchecked")
        public boolean checkIfNodeNameExists(final String name, final Long nodeId) {
                // Empty names and null ids are rejected before any query runs.
                if (StringUtility.isEmptyString(name)) {
                        throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.INVALID_NAME));
                }

                if (nodeId == null) {
                        throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.INVALID_NODE_ID));
                }

                final Query query = this.getSession().createQuery(QUERY_CHECK_IF_NODE_NAME_EXISTS);
                query.setParameter(0, name);
                query.setParameter(1, nodeId);
                final Long result = (Long)query.uniqueResult();
                // Returns true only when the count equals one; a null result or any other count
                // gives false.
                if (result != null && result.longValue() == 1L) {
                    return true;
                }
                else {
                    return false;
                }
        }

    public Map<Long, String> getAllOtherActiveNodeUrls(long callerNodeId) {
        final Query query = this.getSession().createQuery(QUERY_ACTIVE_NODES_URL);
        query.setParameter("activityStatus", ActivityStatus.STARTED);
        query.setParameter("nodeId", callerNodeId);
        final List<Object[]>  qResult = query.list();
        final Map<Long, String> result = new HashMap<Long, String>();
        // Each row is (id, URL); the map is empty when no other node is STARTED.
        for (Object [] obj : qResult) {
            result.put((Long)obj[0], (String)obj[1]);
        }
        return result;
    }

    public int getSystemActiveNodeCount(NodeType nodeType) {
        final SQLQuery query = this.getSession().createSQLQuery(QUERY_NODE_COUNT_BY_TYPE);
        query.addScalar("cnt", Hibernate.INTEGER);
        // The enum constant's name is the stored TYPE value. This counts every non-deleted node of
        // the type, whatever its status.
        query.setString(0, nodeType.name());
        final Integer result = (Integer)query.uniqueResult();
        if (result != null) {
            return result.intValue();
        }
        return 0;
    }

    public int getSystemRunningNodeCount(NodeType nodeType, long callerNodeId) {
        final SQLQuery query = this.getSession().createSQLQuery(QUERY_RUNNING_NODE_COUNT_BY_TYPE);
        query.addScalar("cnt", Hibernate.INTEGER);
        query.setString(0, nodeType.name());
        query.setLong(1, callerNodeId);
        // A null result is treated as zero.
        final Integer result = (Integer)query.uniqueResult();
        if (result != null) {
            return result.intValue();
        }
        return 0;
    }

    public void getCluster(Node node) {
        // A node without a cluster is left alone. Otherwise the cluster is saved or updated, then
        // initialized so its lazy state is loaded while the session is open.
        if (node.getCluster() == null) {
            return;
        }
        this.getHibernateTemplate().saveOrUpdate(node.getCluster());
        this.getHibernateTemplate().initialize(node.getCluster());
    }

    public long getNodeToDatabaseClockDrift() {
        // Uses the first Organization row only to read the database's UTC time; with an empty
        // table there is no row to read from, so it throws.
        final Iterator it = this.getSession().createQuery(QUERY_UTC_TIMESTAMP).setMaxResults(1).iterate();
        if (!it.hasNext()) {
            throw new IllegalStateException("Invalid database (contains no organizations)");
        }
        final Timestamp dbTime = (Timestamp)it.next();
        // The drift is unsigned: a database three seconds ahead or three seconds behind gives 3000
        // either way.
        return Math.abs(dbTime.getTime() - System.currentTimeMillis());
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }
}
