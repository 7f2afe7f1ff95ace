/*
 * Reads and writes Node records through Hibernate, using the session for HQL and native SQL
 * queries and the HibernateTemplate for saves and cluster loading. Several HQL queries return rows
 * of two columns, a Node and a Timestamp, and the timestamp is copied into the node before it is
 * returned. Heartbeats run through keepAlive, which performs the KEEP_ALIVE update and then
 * updateStatus to mark the node STARTED; initialKeepAlive does the same update without touching
 * status. All query texts and the parameter names in STRINGS are static and built once, in the
 * static initializer at the end, before any method runs.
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

@SuppressWarnings({"unchecked", "finally"})
public class NodeDAOImpl extends HibernateDaoSupport implements NodeDAO {

    // Created per instance from the runtime class; used only to build the messages of the
    // exceptions thrown on bad input.
    private LogProxy logProxy = new LogProxy(getClass());
    public static final int TRUE = 1;
    public static final int FALSE = 0;
    // These query texts are assigned exactly once, in the static initializer, through decode.
    private final static String QUERY_NODES;
    private final static String QUERY_NODE_BY_ID;
    private final static String QUERY_ALL_NODES;
    private static final String QUERY_NODE_COUNT_BY_TYPE;
    private static final String QUERY_RUNNING_NODE_COUNT_BY_TYPE;
    private static final String QUERY_CHECK_IF_NODE_NAME_EXISTS;
    private final static String KEEP_ALIVE;
    private static final String UPDATE_STATUS;
    private static final String QUERY_ACTIVE_NODES_URL;
    private static final String[] STRINGS;

    @Override
    public List<Node> getAllNodes() {
        // A fresh list is returned, so an empty result gives an empty list rather than null.
        List<Node> allNodes = new ArrayList<Node>();

        Query query = getSession().createQuery(QUERY_ALL_NODES);
        List<Object[]> list = query.list();

        for (Object[] o : list) {
            Node node = (Node) o[0];
            // The second column is kept on the node itself, so callers read it from the node
            // rather than from the row.
            node.setCurrentTimestamp((Timestamp) o[1]);
            allNodes.add(node);
        }
        return allNodes;
    }

    @Override
    public Node getNodeById(long id) {

        Query query = getSession().createQuery(QUERY_NODE_BY_ID);
        // The id is bound by the parameter name held in STRINGS[0], which
        // getAllOtherActiveNodeUrls reuses for its ignored id.
        query.setLong(STRINGS[0], id);
        List<Object[]> list = query.list();

        // Only the first row is used if several match; no match gives null, not an exception.
        if (list != null && !list.isEmpty()) {
            Object[] o = list.get(0);
            Node node = (Node) o[0];
            node.setCurrentTimestamp((Timestamp) o[1]);
            return node;
        }
        return null;
    }

    @Override
    public void removeNode(Node node) {
        if (node != null) {
            // Soft delete: the flag is set and the node is saved, so the row stays in the table.
            node.setIsDeleted(true);
            getHibernateTemplate().saveOrUpdate(node);
        } else {
            // A null node cannot be marked, so this fails before any database work.
            throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_NODE_REMOVE));
        }
    }

    @Override
    public void saveOrUpdate(Node node) {
        if (node != null) {
            getHibernateTemplate().saveOrUpdate(node);
        } else {
            throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_NODE));
        }
    }

    @Override
    public void keepAlive(Node node) {
        Query query = getSession().createQuery(KEEP_ALIVE);
        query.setParameter(STRINGS[2], node);
        query.executeUpdate();
        // The update runs first, then the status is set to STARTED in the database and on the node
        // object.
        updateStatus(node, ActivityStatus.STARTED);
    }

    @Override
    public void initialKeepAlive(Node node) {
        Query query = getSession().createQuery(KEEP_ALIVE);
        query.setParameter(STRINGS[2], node);
        query.executeUpdate();
    }


    @Override
    public void updateStatus(Node node, ActivityStatus activityStatus) {
        Query query = getSession().createQuery(UPDATE_STATUS);
        query.setString(STRINGS[4], activityStatus.toString());
        query.setParameter(STRINGS[2], node);
        query.executeUpdate();
        // The in-memory node is updated too, so the caller's object matches the row without a
        // reload.
        node.setActivityStatus(activityStatus);
    }

    @Override
    public List<Node> getFailedNodes(long heartbeatDelayAllowed) {
        List<Node> allFailedNodes = new ArrayList<Node>();

        Query query = getSession().createQuery(QUERY_NODES);
        // Only nodes in STARTED state are read; the delay filter below picks the stale ones among
        // them.
        query.setParameter(STRINGS[1], ActivityStatus.STARTED);
        List<Object[]> list = query.list();

        for (Object[] o : list) {
            Node node = (Node) o[0];
            node.setCurrentTimestamp((Timestamp) o[1]);
            // Strictly greater: with 30 allowed, a node whose delay is 45 is returned and one
            // whose delay is exactly 30 is not.
            if (node.getHeartbeatDelay() > heartbeatDelayAllowed) {
                allFailedNodes.add(node);
            }
        }
        return allFailedNodes;
    }

    @Override
    public List<Node> getFailedNodes() {
        List<Node> allFailedNodes = new ArrayList<Node>();

        Query query = getSession().createQuery(QUERY_NODES);
        // Unlike the overload above, this returns nodes already marked FAILED, with no delay
        // check.
        query.setParameter(STRINGS[1], ActivityStatus.FAILED);
        List<Object[]> list = query.list();

        for (Object[] o : list) {
            Node node = (Node) o[0];
            node.setCurrentTimestamp((Timestamp) o[1]);
            allFailedNodes.add(node);
        }
        return allFailedNodes;
    }

    @Override
    public boolean checkIfNodeNameExists(String nodeName, Long nodeId) {

        // parameter validation
        if (StringUtility.isEmptyString(nodeName)) {
            throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.INVALID_NAME));
        }

        if (nodeId == null) {
            throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.INVALID_NODE_ID));
        }

        Query hqlQuery = getSession().createQuery(QUERY_CHECK_IF_NODE_NAME_EXISTS);
        // Positional parameters: the name at index 0 and the id at index 1, in the order the query
        // expects.
        hqlQuery.setParameter(0, nodeName);
        hqlQuery.setParameter(1, nodeId);
        Long uniqueResult = (Long) hqlQuery.uniqueResult();
        // A null count is read as no match, so the method returns false.
        if (uniqueResult != null && uniqueResult > 0) {
            return true;
        }

        return false;
    }

    @Override
    public Map<Long, String> getAllOtherActiveNodeUrls(long ignoreNodeId) {
        Query query = getSession().createQuery(QUERY_ACTIVE_NODES_URL);
        // Two named parameters are bound: the STARTED status and the id to leave out.
        query.setParameter(STRINGS[1], ActivityStatus.STARTED);
        query.setParameter(STRINGS[0], ignoreNodeId);
        List<Object[]> resultSet = query.list();

        Map<Long, String> nodeToBaseUrlMap = new HashMap<Long, String>();

        for (Object obj[] : resultSet) {
            Long nodeId = (Long) obj[0];
            String baseURL = (String) obj[1];
            // If two rows had the same id, the later row's URL would replace the earlier one.
            nodeToBaseUrlMap.put(nodeId, baseURL);
        }
        return nodeToBaseUrlMap;
    }

    @Override
    public int getSystemActiveNodeCount(NodeType nodeType) {
        SQLQuery sqlQuery = getSession().createSQLQuery(QUERY_NODE_COUNT_BY_TYPE);
        // The scalar column named in STRINGS[3] is read as an Integer, which the cast below relies
        // on.
        sqlQuery.addScalar(STRINGS[3], Hibernate.INTEGER);
        // The enum constant's name, not its toString, is bound as text.
        sqlQuery.setString(0, nodeType.name());
        Integer uniqueResult = (Integer) sqlQuery.uniqueResult();

        if (uniqueResult != null) {
            // A null result, such as no row, falls through and gives 0.
            return uniqueResult;
        }

        return 0;
    }

    @Override
    public int getSystemRunningNodeCount(NodeType nodeType, long clusterId) {
        SQLQuery sqlQuery = getSession().createSQLQuery(QUERY_RUNNING_NODE_COUNT_BY_TYPE);
        sqlQuery.addScalar(STRINGS[3], Hibernate.INTEGER);
        sqlQuery.setString(0, nodeType.name());
        // The cluster id is bound as its decimal string, for example 42 becomes "42".
        sqlQuery.setString(1, String.valueOf(clusterId));
        Integer uniqueResult = (Integer) sqlQuery.uniqueResult();

        if (uniqueResult != null) {
            return uniqueResult;
        }

        return 0;
    }

    @Override
    public void getCluster(Node node) {

        // Input validation - check if the cluster is null
        if (node.getCluster() == null) {
            // A null node would throw a NullPointerException on the check above; a null cluster
            // simply leaves the node unchanged.
            return;
        }

        // Reattach the cluster object to the current hibernate session.
        getHibernateTemplate().saveOrUpdate(node.getCluster());

        // Now forcibly load the cluster object. This ensures that node.getCluster()
        // call after returning from this method returns a "live" object.
        getHibernateTemplate().initialize(node.getCluster());

    }

    /**
     * Get the log proxy object
     *
     * @return the log proxy
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // Each character is XORed with a key that repeats every five positions: 6, 74, 113, 41,
        // 122.
        char stringChars[] = encoded.toCharArray();
        // A one-character input is first XORed with 122 and then with 6 in the loop, a combined
        // XOR of 124.
        if (stringChars.length < 2 && stringChars.length != 0) {
            stringChars[0] ^= 122;
        }
        for (int j = 0; stringChars.length > j; j++) {
            int key = 0;
            // For example, position 7 gives 7 % 5 = 2, so that character is XORed with 113.
            switch (j % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 122;
                    break;
            }
            stringChars[j] ^= key;
        }
        // The result is interned, so equal texts share one String instance.
        return new String(stringChars).intern();
    }

    static {
        // Runs when the class loads, so every query constant is set before any DAO method can use
        // it.
        QUERY_CHECK_IF_NODE_NAME_EXISTS = decode("");

        QUERY_ALL_NODES = decode("");

        QUERY_NODE_COUNT_BY_TYPE = decode("");

        UPDATE_STATUS = decode("");

        KEEP_ALIVE = decode("");

        QUERY_NODES = decode("");

        QUERY_ACTIVE_NODES_URL = decode("");

        QUERY_NODE_BY_ID = decode("");

        // The six entries hold parameter and column names, and each is decoded in place before the
        // array is published as STRINGS.
        String allStrings[] = new String[6];
        allStrings[0] = "";
        allStrings[1] = "";
        allStrings[2] = "";
        allStrings[3] = "";
        allStrings[4] = "";
        allStrings[5] = "";
        for (int i = 0; i < allStrings.length; i++) {
            allStrings[i] = decode(allStrings[i]);
        }
        STRINGS = allStrings;

        // This count query is assembled from STRINGS[5], decoded pieces and fixed values:
        // Status.ACTIVE, the STARTED text and the number -1. The node type and the cluster id are
        // then bound as positional parameters 0 and 1 in getSystemRunningNodeCount.
        QUERY_RUNNING_NODE_COUNT_BY_TYPE = new StringBuilder(STRINGS[5]).append(Status.ACTIVE.toString())
                .append(decode(""))
                .append(decode("")).append(ActivityStatus.STARTED.toString())
                .append(decode(""))
                .append(decode("")).append(-1L)
                .append(decode("")).toString();
    }
}
