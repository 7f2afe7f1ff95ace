/*
 * A service facade for cluster nodes. Almost every call is forwarded to one of four DAOs, for
 * nodes, configuration, messages and events, which are set through setters and read through
 * getters. A few methods add logic of their own. Failover marks other nodes that missed the
 * keep-alive threshold as failed and gives their messages and events to the calling node. The
 * remote bus lookup drops nodes whose node-manager configuration requests a stopped status. The
 * URL helpers filter or match node URLs. The DAOs must be injected before any method that uses
 * them is called, since none is checked for null.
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
import com.mitebex.apex.model.location.NodeType;
import com.mitebex.apex.model.location.NotificationServerNodeImpl;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is a session facade providing services associated with managing nodes.
 * 
 */
public class NodeServiceImpl implements NodeService
{
    /**
     * The four DAOs are the only state this class holds, and the service methods reach storage
     * only through them.
     */
    private NodeDAO nodeDAO;
    private ConfigurationDAO configurationDAO;
    private MessageDAO messageDAO;
    private EventDAO eventDAO;
    
    /**
     * This method is used to load all the nodes.
     * 
     * @return a collection of nodes with details.
     */
    public List<Node> getAllNodes()
    {
        return getNodeDAO().getAllNodes();
    }
    
    /**
     * This method is used to get Node by given id.
     * 
     * @param nodeId the id of the node
     * @return the node with the given id
     */
    public Node getNodeById(long nodeId)
    {
        return getNodeDAO().getNodeById(nodeId);
    }
    
    /**
     * This method is used to create a new node of the given type.
     * 
     * @return an instance of the node, or null for an unsupported type
     */
    public Node createNode(String type)
    {
        // NodeType.valueOf matches the exact constant name, case-sensitively. It throws
        // IllegalArgumentException for an unknown name and NullPointerException for null, so the
        // null result below only comes from a declared type that has no case here.
        NodeType nodeType = NodeType.valueOf(type);
        Node newNode;
        switch (nodeType)
        {
            case APPLICATION_SERVER:
                newNode = new ApplicationServerNodeImpl();
                break;
            case NOTIFICATION_SERVER:
                newNode = new NotificationServerNodeImpl();
                break;
            default:
                newNode = null;
                break;
        }
        return newNode;
    }

    /**
     * This method is used to remove an existing node.
     * 
     * @param node the node to be removed
     */
    public void removeNode(Node node)
    {
        getNodeDAO().removeNode(node);
    }
    
    public void saveOrUpdate(Node node)
    {
        getNodeDAO().saveOrUpdate(node);
    }
    
    public void updateStatus(Node node, ActivityStatus status)
    {
        getNodeDAO().updateStatus(node, status);
    }
    
    public void keepAlive(Node thisNode)
    {
        getNodeDAO().keepAlive(thisNode);
    }
    
    public void initialKeepAlive(Node thisNode)
    {
        getNodeDAO().initialKeepAlive(thisNode);
    }
    
    /**
     * Example: the DAO reports nodes 3, 7 and 9 as failed and thisNode has id 7. Nodes 3 and 9 are
     * saved as FAILED, and their messages and events are moved to node 7. The returned list is [3,
     * 9].
     */
    public List<Node> failoverIfNecessary(Node thisNode, long keepAliveThreshold)
    {
        List<Node> failedNodes = getNodeDAO().getFailedNodes(keepAliveThreshold);
        Node nodeToRemove = null;
        for (Node failedNode : failedNodes)
        {
            // The calling node may itself be among the failed nodes. It is neither marked failed
            // nor made to adopt its own work, and it is left out of the result.
            if (failedNode.getId() == thisNode.getId())
            {
                nodeToRemove = failedNode;
            }
            else
            {
                failedNode.setActivityStatus(ActivityStatus.FAILED);
                getNodeDAO().saveOrUpdate(failedNode);
                
                getMessageDAO().reposessMessages(failedNode.getId(), thisNode.getId());
                getEventDAO().reposessEvents(failedNode, thisNode);
            }
        }
        
        // The removal happens after the loop because removing inside the for-each loop would break
        // iteration over most list types with a ConcurrentModificationException.
        if (nodeToRemove != null)
        {
            failedNodes.remove(nodeToRemove);
        }
        return failedNodes;
    }
    
    public List<Node> getFailedNodes()
    {
        return getNodeDAO().getFailedNodes();
    }
    
    /**
     * Starts from the URLs of active nodes other than the caller, keyed by node id. Example: {2:
     * "u2", 5: "u5"} with node 5 requesting a stopped status yields ["u2"].
     */
    public Collection<String> getRemoteBuses(long callerNodeId)
    {
        Map<Long, String> nodes = getNodeDAO().getAllOtherActiveNodeUrls(callerNodeId);
        
        //remove any whose requested status is stopped.
        QualifiedConfigurationParameterMap configuration = getConfigurationDAO().loadAllNodManagerRequestedActivities();
        for (QualifiedConfigurationParameter parameter : configuration.values())
        {
            // Only ACTIVITY_STATUS entries count. The map covers node-manager entries for all
            // nodes, and removing an id that is not among the active URLs leaves the map
            // unchanged.
            if (parameter.getKey().getParameterKey() == ConfigurationParameterKey.ACTIVITY_STATUS)
            {
                ActivityStatus status = ActivityStatus.valueOf(parameter.getValue());
                if (status.isStopped())
                {
                    nodes.remove(parameter.getKey().getNodeId());
                }
            }
        }
        // values() returns a view backed by the DAO's map rather than a separate copy.
        return nodes.values();
    }
    
    public Configuration loadBootstrapConfiguration(String propertyFile) 
    {
        return getConfigurationDAO().loadBootstrapConfiguration(propertyFile);
    }
    
    public QualifiedConfigurationParameterMap loadConfiguration(Long nodeId) 
    {
        return getConfigurationDAO().loadConfiguration(nodeId);
    }
    
    public void saveOrUpdate(QualifiedConfigurationParameter parameter)
    {
        getConfigurationDAO().saveOrUpdate(parameter);
    }

    public void savePostedMessage(MessageBusMessage message)
    {
        getMessageDAO().savePostedMessage(message);
    }
    
    public void saveUnpostedMessage(MessageBusMessage message)
    {
        getMessageDAO().saveUnpostedMessage(message);
    }

    public void delete(long messageId)
    {
        getMessageDAO().delete(messageId);
    }
    
    public void delete(Set<Long> messageIds)
    {
        getMessageDAO().delete(messageIds);
    }
    
    /**
     * Moves the messages of a failed message bus over to the promoted message bus.
     * 
     * @param failedMessageBusId id of the message bus that failed
     * @param promotedMessageBusId id of the message bus taking over
     */
    public void reposessMessages(long failedMessageBusId, long promotedMessageBusId) 
    {
        getMessageDAO().reposessMessages(failedMessageBusId, new Long(promotedMessageBusId));
    }
    
    public void reposessEvents(Node failedNode, Node adopterNode)
    {
        getEventDAO().reposessEvents(failedNode, adopterNode);
    }
    
    /**
     * adopting orphaned events with the given time-out and orphaned messages
     */
    public void adoptOrphans(Node node, long timeout)
    {
        // The timeout applies only to event adoption; messages are adopted without one.
        getEventDAO().adoptOrphanedEvents(node.getId(), timeout);
        
        getMessageDAO().adoptOrphanedMessages(node.getId());
    }
    
    public List<MessageBusMessage> getUnpostedMessagesByBusId(long messageBusId, int batchSize)
    {
        return getMessageDAO().getUnpostedMessagesByBusId(messageBusId, batchSize);
    }

    public void unpostMessages(long restartedMessageBusId)
    {
        getMessageDAO().unpostMessages(restartedMessageBusId);
    }

    public int getSystemActiveNodeCount(NodeType nodeType)
    {
        return getNodeDAO().getSystemActiveNodeCount(nodeType);
    }

    /**
     * A fixed-type shortcut; the NS variant below does the same for notification servers.
     */
    public int getSystemActiveASNodeCount()
    {
        return getSystemActiveNodeCount(NodeType.APPLICATION_SERVER);
    }

    public int getSystemActiveNSNodeCount()
    {
        return getSystemActiveNodeCount(NodeType.NOTIFICATION_SERVER);
    }
    
    public boolean checkIfNodeNameExists(String name, Long nodeId)
    {
        return getNodeDAO().checkIfNodeNameExists(name, nodeId);
    }

    public NodeDAO getNodeDAO()
    {
        return nodeDAO;
    }

    public void setNodeDAO(NodeDAO nodeDAO)
    {
        this.nodeDAO = nodeDAO;
    }

    public ConfigurationDAO getConfigurationDAO()
    {
        return configurationDAO;
    }

    public void setConfigurationDAO(ConfigurationDAO configurationDAO)
    {
        this.configurationDAO = configurationDAO;
    }

    public MessageDAO getMessageDAO()
    {
        return messageDAO;
    }

    public void setMessageDAO(MessageDAO messageDAO)
    {
        this.messageDAO = messageDAO;
    }

    public EventDAO getEventDAO()
    {
        return eventDAO;
    }

    public void setEventDAO(EventDAO eventDAO)
    {
        this.eventDAO = eventDAO;
    }
    
    /**
     * reads the activity status requested for the node from its node manager configuration
     */
	public ActivityStatus getRequestedActivityStatus(Node hotStandbyNode) 
	{
		long nodeId = hotStandbyNode.getId();
		return getRequestedActivityStatus(nodeId);
	}
	
	/**
	 * Returns null both when the node has no node-manager configuration and when that
	 * configuration has no ACTIVITY_STATUS entry, so callers cannot tell these cases apart. The
	 * first ACTIVITY_STATUS entry met during iteration decides the result.
	 */
	private ActivityStatus getRequestedActivityStatus(long nodeId) 
	{
		 QualifiedConfigurationParameterMap configuration =  getConfigurationDAO().loadConfiguration(Long.valueOf(nodeId), ComponentType.NODE_MANAGER);
		 if (configuration == null)
		 {
			 return null;
		 }
        for (QualifiedConfigurationParameter parameter : configuration.values())
        {
            if (parameter.getKey().getParameterKey() == ConfigurationParameterKey.ACTIVITY_STATUS)
            {
                return ActivityStatus.valueOf(parameter.getValue());
            }
        }
		return null;
	}
	
	public void getCluster(Node hotStandbyNode) 
	{
		getNodeDAO().getCluster(hotStandbyNode);
	}
	
	/**
	 * The HashSet collapses duplicates, so two deployed nodes that share a URL give a single
	 * entry, and the order of the URLs is unspecified.
	 */
	public Set<String> getDeployedNodeUrls()
	{
		Set<String> urls = new HashSet<String>();
		for (Node node : getNodeDAO().getAllNodes())
		{
			if (node.getDeploymentStatus() == DeploymentStatus.DEPLOYED)
			{
				urls.add(node.getURL());
			}
		}
		return urls;
	}

	/**
	 * Same as getDeployedNodeUrls but without the DEPLOYED filter, so nodes in any deployment
	 * status contribute their URL.
	 */
	public Set<String> getAllNodeUrls()
	{
        Set<String> urls = new HashSet<String>();
        for (Node node : getNodeDAO().getAllNodes())
        {
            urls.add(node.getURL());
        }
        return urls;
	}
	
    /**
     * Reads the field directly instead of calling getNodeDAO, so an override of that getter in a
     * subclass does not affect this call.
     */
    public long getNodeToDatabaseClockDrift()
    {
        return nodeDAO.getNodeToDatabaseClockDrift();
    }

    public boolean isNodeActive(String url)
    {
        // Only the argument is normalized; stored URLs are compared as they come from the DAO.
        // Input that normalizes to null counts as inactive.
        url = StringUtility.normalize(url);
        
        if (url == null)
        {
            return false;
        }

        Map<Long, String> activeNodeUrls = getNodeDAO().getAllOtherActiveNodeUrls(-1L);
        for (String activeNodeUrl : activeNodeUrls.values())
        {
            if (activeNodeUrl.equalsIgnoreCase(url))
            {
                return true;
            }
        }
        return false;
    }
    
	public Date getLatestExpectActiveTime()
	{
		return getMessageDAO().getLatestExpectActiveTime();
	}
}
