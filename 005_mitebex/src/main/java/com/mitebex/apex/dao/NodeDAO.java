package com.mitebex.apex.dao;

import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeType;

import java.util.List;
import java.util.Map;

/**
 * Data access for Node models. Status changes go through updateStatus, not saveOrUpdate.
 * getFailedNodes relies on keepAlive having been called to decide whether a node checked in
 * recently. getCluster returns void, so a caller gets no cluster value back from that call.
 */
public interface NodeDAO {
    List<Node> getAllNodes();

    /**
     * This takes a primitive id, so no null id can be passed here, unlike the Long nodeId of
     * checkIfNodeNameExists.
     */
    Node getNodeById(long nodeId);

    /**
     * NodeComponentDAO offers removeAllComponentsForNode for a node's components. This signature
     * does not state whether removeNode removes them as well.
     */
    void removeNode(Node node);

    /**
     * Used to persist a {@link Node} model. To change the status use {@link #updateStatus(Node, ActivityStatus)}.
     *
     * @param node Node
     */
    void saveOrUpdate(Node node);

    /**
     * Updates the status of the node REMARK: Do not attempt to update ActivityStatus directly, instead use this method.
     *
     * @param node Node
     * @param status ActivityStatus
     */
    void updateStatus(Node node, ActivityStatus status);

    /**
     * This method will update the <code>lastKeepAlive</code> field of the specified {@link Node}.
     *
     * @param node
     *            The node to update the <code>lastKeepAlive</code> field of
     */
    void keepAlive(Node node);

    /**
     * Performs an initial keep alive for the provided node.
     * 
     * @param node
     *            Node
     */
    void initialKeepAlive(Node node);

    /**
     * This method will return the list of nodes that have not checked in (via KeepAliveUpdates)
     * recently
     *
     * @param lastKeepAliveTime
     *            The keep alive time used to decide whether the node has checked in recently
     * @return List of failed nodes
     */
    List<Node> getFailedNodes(long lastKeepAliveTime);

    /**
     * Returns all failed nodes.
     *
     * @return List of failed nodes
     */
    List<Node> getFailedNodes();

    /**
     * Checks to see if the specified name is not already used by another node.
     *
     * @param nodeName The node name to check
     * @param nodeId The node id of the node to check the name for, so a node may keep its own name.
     * @return True of the name is already used by another node.
     */
    boolean checkIfNodeNameExists(String nodeName, Long nodeId);

    /**
     * This method will return a map of our urls for all the other nodes that aren't offline.
     *
     * @param thisNodeId - the unique identifier of the node that calls this method.  Used to ensure we don't include this node in the call to all 'other' active nodes.
     * @return Map<Long, String> - key is the Node ID and value is the url
     */
    public Map<Long, String> getAllOtherActiveNodeUrls(long thisNodeId);

    /**
     * This method will return the number of the specified type of nodes that are in a correctly
     * configured and running state.
     *
     * @param nodeType
     *            The specified type of node
     * @return int number of the specified type of nodes that are in a correctly configured and
     *         running state.
     */
    int getSystemActiveNodeCount(NodeType nodeType);

    /**
     * This method will return the number of the specified type of nodes that are in a running and startup
     * state.
     *
     * @param nodeType
     *            The specified type of node
     * @param connectionId
     *            long
     * @return int number of the specified type of nodes that are in a running and startup state.
     */
    int getSystemRunningNodeCount(NodeType nodeType, long connectionId);
    
    /**
     * @param node Node
     */
    public void getCluster(Node node);
}
