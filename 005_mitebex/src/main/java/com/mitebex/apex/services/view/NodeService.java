/*
 * Declares node lifecycle, heartbeat, failover and configuration loading, plus storage and
 * hand-over of message bus messages between nodes. Nodes are created from a type string and are
 * then saved, removed or status-updated through this interface. failoverIfNecessary takes a node
 * with its previous ping time and returns a list of nodes. Messages and events move from one node
 * or bus id to another through the reposess and adopt methods.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeType;
import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface NodeService {

    public List<Node> getAllNodes();

    public Node getNodeById(long id);

    public Node createNode(String type);

    public void removeNode(Node node);

    public void saveOrUpdate(Node node);

    public void updateStatus(Node node, ActivityStatus status);

    public void keepAlive(Node node);

    public void initialKeepAlive(Node node);

    public List<Node> failoverIfNecessary(Node node, long oldPingTime);

    public Configuration loadBootstrapConfiguration(String processName);

    public QualifiedConfigurationParameterMap loadConfiguration(Long nodeId);

    public void saveOrUpdate(QualifiedConfigurationParameter config);

    public void savePostedMessage(MessageBusMessage msg);

    public void saveUnpostedMessage(MessageBusMessage msg);

    /**
     * Comes in two forms: one deletes a single long id, the other deletes a set of Long ids.
     */
    public void delete(long orphanId);

    public void delete(Set<Long> selectedIds);

    /**
     * Messages move between long bus ids, while events move between Node objects in the method
     * below.
     */
    public void reposessMessages(long oldId, long newId);

    public void reposessEvents(Node old, Node newNode);

    /**
     * maxResults bounds how many unposted messages for the old bus id are returned.
     */
    public List<MessageBusMessage> getUnpostedMessagesByBusId(long oldId, int maxResults);

    public void adoptOrphans(Node newNode, long processNameId);

    public void unpostMessages(long myBusId);

    public boolean checkIfNodeNameExists(String nodeName, Long nodeId);

    public int getSystemActiveNodeCount(NodeType nodeType);

    public int getSystemActiveASNodeCount();

    public int getSystemActiveNSNodeCount();

    public List<Node> getFailedNodes();

    public ActivityStatus getRequestedActivityStatus(Node node);

    public void getCluster(Node node);

    public Collection<String> getRemoteBuses(long id);

    /**
     * Both this method and getAllNodeUrls return URLs as a set of strings.
     */
    public Set<String> getDeployedNodeUrls();

    public Set<String> getAllNodeUrls();
}
