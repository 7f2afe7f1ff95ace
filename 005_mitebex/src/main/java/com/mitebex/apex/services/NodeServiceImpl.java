/*
 * Node-cluster service that forwards node, configuration, message and event operations to four
 * DAOs. The DAOs are injected through setters and read back through getters, so each must be set
 * before any method that uses it is called. Most methods only delegate. Own logic covers building
 * unsaved nodes by type, failover in which the calling node takes over work from failed peers,
 * filtering remote bus URLs by requested activity status, and collecting node URLs into sets.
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

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeServiceImpl implements NodeService {
       /**
        * Each DAO stays null until its setter runs, and every call that needs it would then throw
        * NullPointerException through the getter.
        */
       private NodeDAO nodeDAO;
      private ConfigurationDAO configurationDAO;
      private MessageDAO messageDAO;
      private EventDAO eventDAO;

      /**
       * {@inheritDoc}
       */
      public List<Node> getAllNodes() {
         return getNodeDAO().getAllNodes();
      }

      /**
       * {@inheritDoc}
       */
      public Node getNodeById(long nodeId) {
         return getNodeDAO().getNodeById(nodeId);
      }

      /**
       * {@inheritDoc}
       */
      public Node createNode(String type) {
         // NodeType.valueOf throws IllegalArgumentException for a name that is not a constant. Any
         // constant not matched by a case returns null. The new node is not stored; the caller has
         // to pass it to saveOrUpdate.
         Node newNode = null;
         NodeType nodeType = NodeType.valueOf(type);
         switch (nodeType) {
            case APPLICATION_SERVER:
               newNode = new ApplicationServerNodeImpl();
               break;
            case NOTIFICATION_SERVER:
               newNode = new NotificationServerNodeImpl();
               break;
         }
         return newNode;
      }

      /**
       * {@inheritDoc}
       */
      public void removeNode(Node node) {
         getNodeDAO().removeNode(node);
      }

      /**
       * {@inheritDoc}
       */
      public void saveOrUpdate(Node node) {
         getNodeDAO().saveOrUpdate(node);
      }

      /**
       * {@inheritDoc}
       */
      public void updateStatus(final Node node, final ActivityStatus activityStatus) {
         getNodeDAO().updateStatus(node, activityStatus);
      }

      public void keepAlive(final Node thisNode) {
         getNodeDAO().keepAlive(thisNode);
      }

      public void initialKeepAlive(final Node thisNode) { getNodeDAO().initialKeepAlive(thisNode);}

      /**
       * The DAO picks the failed nodes for this timeout. Each one other than the caller is marked
       * FAILED and saved, and its messages and events move to the calling node. For example,
       * failed nodes with ids 3 and 7, called with thisNode id 7, mark node 3 as failed, move its
       * work to node 7, and return only node 3.
       */
      public List<Node> failoverIfNecessary(final Node thisNode, final long timeout) {
         List<Node> failedNodes = getNodeDAO().getFailedNodes(timeout);
         Node nodeToRemove = null;
         for(Node failedNode : failedNodes) {
            if (failedNode.getId() == thisNode.getId()) {
               nodeToRemove = failedNode;
            } else {
               failedNode.setActivityStatus(ActivityStatus.FAILED);
               getNodeDAO().saveOrUpdate(failedNode);
               getMessageDAO().reposessMessages(failedNode.getId(), thisNode.getId());
               getEventDAO().reposessEvents(failedNode, thisNode);
            }
         }
         
         // The caller is taken out of the returned list so it is never reported as failed to
         // itself. This relies on the DAO returning a mutable list.
         if (nodeToRemove != null) {
            failedNodes.remove(nodeToRemove);
         }
         return failedNodes;
      }

      public List<Node> getFailedNodes() {
         return getNodeDAO().getFailedNodes();
      }

      /**
       * Starts from a map of node id to URL for active nodes other than the caller. It then drops
       * every node whose requested node-manager ACTIVITY_STATUS is a stopped one. With {2: u2, 5:
       * u5} and a stopped request for node 5, the result is [u2].
       */
      public Collection<String> getRemoteBuses(long callerNodeId) {
         Map<Long, String> allOtherActiveNodeUrls = getNodeDAO().getAllOtherActiveNodeUrls(callerNodeId);
         QualifiedConfigurationParameterMap nodeManagerParamMap = getConfigurationDAO().loadAllNodManagerRequestedActivities();
         for (QualifiedConfigurationParameter parameter: nodeManagerParamMap.values()) {
            if (parameter.getKey().getParameterKey() == ConfigurationParameterKey.ACTIVITY_STATUS) {
               // A stored value that does not name an ActivityStatus constant makes valueOf throw.
               ActivityStatus requestedActivityStatus = ActivityStatus.valueOf(parameter.getValue());
               if (requestedActivityStatus.isStopped()) {
                  allOtherActiveNodeUrls.remove(parameter.getKey().getNodeId());
               }
            }
         }
         // The values view of the map is returned directly.
         return allOtherActiveNodeUrls.values();
      }

      public Configuration loadBootstrapConfiguration(String nodeName) {
         return getConfigurationDAO().loadBootstrapConfiguration(nodeName);
      }

      public QualifiedConfigurationParameterMap loadConfiguration (Long nodeId) {
         return getConfigurationDAO().loadConfiguration(nodeId);
      }
      
      public void saveOrUpdate(QualifiedConfigurationParameter configParam) {
         getConfigurationDAO().saveOrUpdate(configParam);
      }
      
      public void savePostedMessage(MessageBusMessage message) {
         getMessageDAO().savePostedMessage(message);
      }

      public void saveUnpostedMessage(MessageBusMessage message) {
         getMessageDAO().saveUnpostedMessage(message);
      }

      public void delete(long messageBusMsgId) {
         getMessageDAO().delete(messageBusMsgId);
      }

      public void delete(Set<Long> messageBusMsgIds) {
         getMessageDAO().delete(messageBusMsgIds);
      }

      public void reposessMessages(long failedMessageBusId, long promotedMessageBusId) {
         // Boxes the promoted id, while failoverIfNecessary passes the raw long for the same DAO
         // call.
         getMessageDAO().reposessMessages(failedMessageBusId, new Long(promotedMessageBusId));
      }

      public void reposessEvents(Node failedNode, Node adopterNode) {
         getEventDAO().reposessEvents(failedNode, adopterNode);
      }

      /**
       * Orphaned events are claimed first, using the timeout. Orphaned messages are claimed
       * afterwards, and that call takes no timeout.
       */
      public void adoptOrphans(Node node, long timeout) {
         getEventDAO().adoptOrphanedEvents(node.getId(), timeout);
         getMessageDAO().adoptOrphanedMessages(node.getId());
      }

      public List<MessageBusMessage> getUnpostedMessagesByBusId(long messageBusId, int marker) {
         return getMessageDAO().getUnpostedMessagesByBusId(messageBusId, marker);
      }

      public void unpostMessages(long messageBusId) {
         getMessageDAO().unpostMessages(messageBusId);
      }

      public int getSystemActiveNodeCount(NodeType nodeType) {
         return getNodeDAO().getSystemActiveNodeCount(nodeType);
      }

      /**
       * Shortcut for counting active nodes of type APPLICATION_SERVER.
       */
      public int getSystemActiveASNodeCount() {
         return getSystemActiveNodeCount(NodeType.APPLICATION_SERVER);
      }

      /**
       * Shortcut for counting active nodes of type NOTIFICATION_SERVER.
       */
      public int getSystemActiveNSNodeCount() {
         return getSystemActiveNodeCount(NodeType.NOTIFICATION_SERVER);
      }

      public boolean checkIfNodeNameExists(String name,Long nodeId) {
         return getNodeDAO().checkIfNodeNameExists(name,nodeId);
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
       * Reads only the NODE_MANAGER component configuration. It returns null if no map exists or
       * if no ACTIVITY_STATUS entry is present. Otherwise it returns the first such entry met in
       * the map's iteration order. The variable result is never reassigned, so the final return is
       * always null.
       */
      private ActivityStatus getRequestedActivityStatus(long nodeId) {
         ActivityStatus result = null;

         QualifiedConfigurationParameterMap qualifiedConfigurationParameterMap =
               getConfigurationDAO().loadConfiguration(nodeId, ComponentType.NODE_MANAGER);
         if(qualifiedConfigurationParameterMap == null)
            return null;
         
         for(QualifiedConfigurationParameter configParam : qualifiedConfigurationParameterMap.values()) {
             if (configParam.getKey().getParameterKey() == ConfigurationParameterKey.ACTIVITY_STATUS) {
               return ActivityStatus.valueOf(configParam.getValue());
            }
         }
         
         return result;
      }

      /**
       * Returns nothing; any effect is what the DAO does with the passed node.
       */
      public void getCluster (Node node) {
         getNodeDAO().getCluster(node);
      }

      /**
       * Only DEPLOYED nodes count. The HashSet folds duplicate URLs into one and keeps no order.
       */
      public Set<String> getDeployedNodeUrls () {
         Set<String> urls = new HashSet<String>();

         List<Node> allNodes = getNodeDAO().getAllNodes();
         for (Node node : allNodes) {
            if(node.getDeploymentStatus() == DeploymentStatus.DEPLOYED)
               urls.add(node.getURL());
         }
         
         return urls;
      }

      /**
       * Unlike getDeployedNodeUrls, this takes every node whatever its deployment status, again
       * without duplicates.
       */
      public Set<String> getAllNodeUrls () {
         Set<String> urls = new HashSet<String>();

         List<Node> allNodes = getNodeDAO().getAllNodes();
         for (Node node : allNodes) {
            urls.add(node.getURL());
         }

         return urls;
      }
}
