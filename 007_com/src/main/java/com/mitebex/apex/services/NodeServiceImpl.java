/*
 * Exposes node, configuration, message and event persistence behind one NodeService facade, mostly
 * by forwarding each call to one of four injected DAOs. The DAOs must be set through the setters
 * before any service call, since every service method reads them through the getters. The few
 * methods with logic of their own combine DAO results. Failover hands dormant nodes' messages and
 * events to the calling node, remote-bus lookup filters active node URLs by requested activity
 * status, and the URL sets are built from the full node list.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.NodeDAO;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;
import com.mitebex.apex.model.location.DeploymentStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeImpl;
import com.mitebex.apex.model.location.NodeType;
import com.mitebex.apex.model.location.NotificationServerNodeImpl;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeServiceImpl implements NodeService {
   
    private NodeDAO nodeDAO;
    private ConfigurationDAO configurationDAO;
    private MessageDAO messageDAO;
    private EventDAO eventDAO;
    
    public List<Node> getAllNodes() {
        return getNodeDAO().getAllNodes();
    }

    public Node getNodeById(long id) {
        return getNodeDAO().getNodeById(id);
    }
    
    /**
     * The type string must match a NodeType constant name exactly, or valueOf throws
     * IllegalArgumentException. Only APPLICATION_SERVER and NOTIFICATION_SERVER get a new node,
     * any other constant returns null, and nothing is persisted here.
     */
    public Node createNode(String type) {
        NodeImpl node = null;
        NodeType nodeType = NodeType.valueOf(type);

        switch (nodeType) {
            case APPLICATION_SERVER:
                node = new ApplicationServerNodeImpl();
                break;
            case NOTIFICATION_SERVER:
                node = new NotificationServerNodeImpl();
                break;
        }
        return node;
    }

    public void removeNode(Node node) {
        getNodeDAO().removeNode(node);
    }

    public void saveOrUpdate(Node node) {
        getNodeDAO().saveOrUpdate(node);
    }

    public void updateStatus(Node node, ActivityStatus status) {
        getNodeDAO().updateStatus(node, status);
    }

    public void keepAlive(Node node) {
        getNodeDAO().keepAlive(node);
    }

    public void initialKeepAlive(Node node)  {
        getNodeDAO().initialKeepAlive(node);
    }

    /**
     * Asks the DAO for the nodes it reports as failed under notRespondingSecs. The calling node
     * can be among them if its own keep-alive lapsed; it is matched by id and skipped, so it never
     * takes over its own work.
     */
    public List<Node> failoverIfNecessary(Node thisNode, long notRespondingSecs) {
        List<Node> dormantNodes = getNodeDAO().getFailedNodes(notRespondingSecs);

        Node thisOne = null;
        for (Node node : dormantNodes) {
            if (node.getId() == thisNode.getId()) {
                thisOne = node;
                continue;
            }

            // FAILOVER THE EVENTS
            node.setActivityStatus(ActivityStatus.FAILED);
            getNodeDAO().saveOrUpdate(node);

            getMessageDAO().reposessMessages((node.getId()), thisNode.getId());
            getEventDAO().reposessEvents(node, thisNode);
        }
        // The calling node is dropped from the returned list, so callers get only the nodes whose
        // work was taken over; an empty list means nothing failed over.
        if (thisOne != null) {
            dormantNodes.remove(thisOne);
        }
        return dormantNodes;
    }

    public List<Node> getFailedNodes() {
        return getNodeDAO().getFailedNodes();
    }

    public Collection<String> getRemoteBuses(long wellKnownPort) {

        // Starts from the URLs of active nodes other than this one, keyed by node id, and then
        // removes any node whose node-manager request is a stopped activity status. A status
        // string that names no ActivityStatus makes valueOf throw.
        Map<Long,String> urls = getNodeDAO().getAllOtherActiveNodeUrls(wellKnownPort);
        for (QualifiedConfigurationParameter p : getConfigurationDAO().loadAllNodManagerRequestedActivities().values()) {
            if (p.getKey().getParameterKey() == ConfigurationParameterKey.ACTIVITY_STATUS &&
                ActivityStatus.valueOf(p.getValue()).isStopped()) {
                // Removing an id that is not in the map does nothing, so stop requests for nodes
                // that are not active have no effect.
                urls.remove(p.getKey().getNodeId());
            }
        }
        return urls.values();
    }

    public Configuration loadBootstrapConfiguration(String uaddress) {
        return getConfigurationDAO().loadBootstrapConfiguration(uaddress);
    }

    public QualifiedConfigurationParameterMap loadConfiguration(Long id) {
        return getConfigurationDAO().loadConfiguration(id);
    }

    public void saveOrUpdate(QualifiedConfigurationParameter param) {
        getConfigurationDAO().saveOrUpdate(param);
    }

    public void savePostedMessage(MessageBusMessage msg) {
        getMessageDAO().savePostedMessage(msg);
    }

    public void saveUnpostedMessage(MessageBusMessage msg) {
        getMessageDAO().saveUnpostedMessage(msg);
    }

    public void delete(long msgID) {
        getMessageDAO().delete(msgID);
    }

    public void delete(Set<Long> msgIDs) {
        getMessageDAO().delete(msgIDs);
    }

    public void reposessMessages(long fromThisNodeId, long toThisNodeId) {
        getMessageDAO().reposessMessages(fromThisNodeId, toThisNodeId);
    }
    
    public void reposessEvents(Node fromThisNode, Node toThisNode) {
        getEventDAO().reposessEvents(fromThisNode, toThisNode);
    }
    
    public void adoptOrphans(Node thisNode, long notRespondingSecs) {
        // Events are adopted using the not-responding threshold, while messages are adopted with
        // only this node's id.
        getEventDAO().adoptOrphanedEvents(thisNode.getId(), notRespondingSecs);
        getMessageDAO().adoptOrphanedMessages(thisNode.getId());
    }

    public List<MessageBusMessage> getUnpostedMessagesByBusId(long busID, int limit) {
        return getMessageDAO().getUnpostedMessagesByBusId(busID, limit);
    }

    public void unpostMessages(long msgID) {
        getMessageDAO().unpostMessages(msgID);
    }
    
    public int getSystemActiveNodeCount(NodeType type) {
        return getNodeDAO().getSystemActiveNodeCount(type);
    }

    public int getSystemActiveASNodeCount() {
        return getSystemActiveNodeCount(NodeType.APPLICATION_SERVER);
    }

    public int getSystemActiveNSNodeCount() {
        return getSystemActiveNodeCount(NodeType.NOTIFICATION_SERVER);
    }

    public boolean checkIfNodeNameExists(String nodeName, Long nodeId) {
        return getNodeDAO().checkIfNodeNameExists(nodeName, nodeId);
    }

    public NodeDAO getNodeDAO() {
        return nodeDAO;
    }

    public void setNodeDAO(NodeDAO nodeDAO) {
        this.nodeDAO = nodeDAO;
    }

    public ConfigurationDAO getConfigurationDAO() {
        return configurationDAO;
    }

    public void setConfigurationDAO(ConfigurationDAO configurationDAO) {
        this.configurationDAO = configurationDAO;
    }

    public MessageDAO getMessageDAO() {
        return messageDAO;
    }

    public void setMessageDAO(MessageDAO messageDAO) {
        this.messageDAO = messageDAO;
    }

    public EventDAO getEventDAO() {
        return eventDAO;
    }

    public void setEventDAO(EventDAO eventDAO) {
        this.eventDAO = eventDAO;
    }
    
	public ActivityStatus getRequestedActivityStatus(Node node) {
		return getRequestedActivityStatus(node.getId());
	}

	
	/**
	 * Returns the first ACTIVITY_STATUS value in the node's NODE_MANAGER configuration. It returns
	 * null when there is no configuration or no such parameter, and a value naming no
	 * ActivityStatus makes valueOf throw.
	 */
	private ActivityStatus getRequestedActivityStatus(long nodeId) {

		QualifiedConfigurationParameterMap configMap = getConfigurationDAO().loadConfiguration(nodeId, ComponentType.NODE_MANAGER);
		if (configMap == null) {
			return null;
		}

		for (QualifiedConfigurationParameter p : configMap.values()) {
			if (p.getKey().getParameterKey() == ConfigurationParameterKey.ACTIVITY_STATUS) {
				return ActivityStatus.valueOf(p.getValue());
			}
		}

		return null;
	}
	
	public void getCluster(Node iNode) {
        getNodeDAO().getCluster(iNode);
	}

    public Set<String> getDeployedNodeUrls() {
        // A set is used, so nodes sharing a URL give one entry; only nodes whose status is
        // DEPLOYED count.
        Set<String> urls = new HashSet<String>();
        for (Node node : getNodeDAO().getAllNodes()) {
            if (node.getDeploymentStatus() == DeploymentStatus.DEPLOYED) {
                urls.add(node.getURL());
            }
        }
        return urls;
    }
    
    public Set<String> getAllNodeUrls() {
        // Same as the deployed set but unfiltered, so every node's URL is included once.
        Set<String> urls = new HashSet<String>();
        for (Node node : getNodeDAO().getAllNodes()) {
            urls.add(node.getURL());
        }
        return urls;
    }

}
