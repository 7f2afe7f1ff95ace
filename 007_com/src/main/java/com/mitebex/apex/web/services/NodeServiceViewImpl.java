/*
 * Builds and maintains cluster nodes for the web layer by combining a node DAO with configuration,
 * cluster, message, event and component DAOs that are injected through setters. Read methods
 * either return nodes as stored or pass them through configureNode, which loads the whole
 * configuration map and attaches node-level defaults, the node's own parameters and per-component
 * settings. Write methods first merge or save the node and then reconcile its configuration
 * parameters against what the configuration DAO holds, deleting, updating or adding rows. Creating
 * a node only builds it in memory, with default components and stopped statuses; nothing is saved
 * there.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.ClusterDAO;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.DeploymentStatus;
import com.mitebex.apex.model.location.NodeImpl;
import com.mitebex.apex.model.location.NodeType;
import com.mitebex.apex.web.dao.NodeDAOView;
import com.mitebex.apex.web.view.ApplicationServerNodeViewImpl;
import com.mitebex.apex.web.view.NodeComponentView;
import com.mitebex.apex.web.view.NodeComponentViewImpl;
import com.mitebex.apex.web.view.NodeView;
import com.mitebex.apex.web.view.NotificationServerNodeViewImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.hibernate.ObjectNotFoundException;

public class NodeServiceViewImpl implements NodeServiceView {

	/**
	 * Collaborators are set through setters, and every method reaches them through the getters, so
	 * each one must be set before the matching method is called.
	 */
	private NodeDAOView nodeDAOView;
	private ConfigurationDAO configurationDAO;
	private ClusterDAO clusterDAO;
	private MessageDAO messageDAO;
	private EventDAO eventDAO;
    private NodeComponentDAO nodeComponentDAO;

	/**
	 * Copying into a TreeSet orders the nodes by their natural ordering; two nodes that compare as
	 * equal collapse into a single element.
	 */
	public SortedSet<NodeView> getAllNodes() {
		return new TreeSet<NodeView>( getNodeDAOView().getAllNodes() );
	}

	/**
	 * Each node is configured in place, and configureNode reloads the full configuration map once
	 * per node.
	 */
	public SortedSet<NodeView> getAllConfiguredNodes(){

		SortedSet<NodeView> nodes = new TreeSet<NodeView>( getNodeDAOView().getAllNodes() );
		
		for ( NodeView node : nodes ){
			configureNode(node);
		}
		
		return nodes;
	}

	/**
	 * A missing node surfaces as the ObjectNotFoundException thrown by getUnconfiguredNodeById
	 * before any configuration is loaded.
	 */
	public NodeView getNodeById(String nodeId){
		NodeView node = getUnconfiguredNodeById(nodeId);
		configureNode(node);
		return node;
	}
	
	public int getApplicationServerNodeCount(){
		return getNodeCountOfType(NodeType.APPLICATION_SERVER);
	}
	private int getNodeCountOfType(NodeType nodeType){
		return getNodeDAOView().getNodeCountOfType( nodeType );
	}

	/**
	 * nodeId must be decimal text: "12" is looked up as 12L, while null or non-numeric text makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public NodeView getUnconfiguredNodeById(String nodeId){
		NodeView node = getNodeDAOView().getNodeById( Long.parseLong(nodeId));
		if ( node == null ){
			// A null result from the DAO becomes Hibernate's ObjectNotFoundException, naming the
			// id and the NodeImpl class.
			throw new ObjectNotFoundException( nodeId, NodeImpl.class.toString() );
		}
		return node;
	}

	/**
	 * The returned node is new and unsaved; persistNode is the method that stores it.
	 */
	public NodeView createNode( String type ){
		return createNodeByType(type);
	}

	public void stopNode( NodeView node ){
		// The stop and the configuration write are applied to the merged instance returned by the
		// DAO, not to the object the caller passed in.
		NodeView persistedNode = getNodeDAOView().mergeNode(node);
		persistedNode.stop();
		
		// This is the two-argument form with newNode false, so existing parameter keys keep their
		// node ids.
		saveOrUpdateConfiguration( persistedNode );
	}

	public void stopNode( long nodeId ){
		// The node is configured before it is stopped, so the reconciliation in stopNode(NodeView)
		// works from the stored parameters.
		NodeView node = getNodeDAOView().getNodeById(nodeId);
		configureNode(node);
		this.stopNode(node);
	}

	public void removeNode( NodeView node ){
		// Messages and events are repossessed, with null as the second argument, and the
		// configuration and components are deleted before the node itself is removed.
		NodeView persistentNode = getNodeDAOView().mergeNode( node );
		
		getMessageDAO().reposessMessages( persistentNode.getId(), null );
		getEventDAO().reposessEvents( persistentNode, null );
		getConfigurationDAO().deleteConfigurationByNodeId( persistentNode.getId() );
        getNodeComponentDAO().removeAllComponentsForNode(persistentNode);
        getNodeDAOView().removeNode(persistentNode);
	}

	/**
	 * Only the configuration and the node are removed here; messages, events and components are
	 * left as they are, unlike in removeNode.
	 */
	public void removeNodeById( long nodeId ){
		getConfigurationDAO().deleteConfigurationByNodeId( nodeId );
		getNodeDAOView().removeNodeById(nodeId);
	}

	public void attachNode( NodeView node ){
		getNodeDAOView().saveOrUpdate(node);
	}

	/**
	 * clusterId must parse as a long. newNode is read before saveOrUpdate so the steps that follow
	 * use the state from before the save. The cluster is set before saving for a new node and
	 * after saving for an existing one. The configuration write then gets the same flag so a new
	 * node's parameter keys receive its id.
	 */
	public void persistNode( NodeView node, String clusterId ){
		
		boolean newNode = node.isNew();
		
		Cluster cluster = getClusterDAO().getClusterById( Long.parseLong(clusterId) );
		
		if (newNode) node.setCluster(cluster);
		getNodeDAOView().saveOrUpdate(node);		
		if (!newNode) node.setCluster(cluster);
		
		saveOrUpdateConfiguration( node, newNode );
	}

	public void saveOrUpdateConfiguration( NodeView node ){
		saveOrUpdateConfiguration( node, false );
	}

	/**
	 * Reconciliation runs in two passes. The first deletes stored parameters whose key is missing
	 * from the node's map. The second saves each node parameter, reusing the stored entity when
	 * the key matches. For example, with stored keys {a, b} and node keys {b, c}, a is deleted,
	 * the stored b takes the node's values and c is saved as a new row.
	 */
	public void saveOrUpdateConfiguration( NodeView node, boolean newNode ){
		
		Long nodeId = new Long(node.getId());
		
		QualifiedConfigurationParameterMap existingConfiguration = getConfigurationDAO().getNodeConfiguration( nodeId );
		QualifiedConfigurationParameterMap configuration = node.getAllConfiguration();
		
//		First find parameters in the existing configuration that have been removed
		Iterator<Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter>> iterator = existingConfiguration.entrySet().iterator(); 
		while( iterator.hasNext() ){
			Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> entry = iterator.next();
			if (! configuration.containsKey(entry.getKey()) ){
				// existing parameter no longer exists, remove from DB
				getConfigurationDAO().delete( entry.getValue() );
			}
		}
		
		// handle new parameters and update existing parameters
		iterator = configuration.entrySet().iterator();
		
		while( iterator.hasNext() ){
			Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> entry = iterator.next();
			QualifiedConfigurationParameter parameter = entry.getValue();
			
			// Keys are given the node's current id only for a new node; for an existing node they
			// are left unchanged.
			if ( newNode ){
				// set the new node id
				parameter.getKey().setNodeId( nodeId );
			}
			
			QualifiedConfigurationParameter existingParam = existingConfiguration.get(entry.getKey());
			// When a stored parameter matches, the stored entity is kept and only the values are
			// copied onto it before it is saved.
			if ( existingParam != null ){
				// update with the node's value
				existingParam.setValues( parameter.getValues() );
				getConfigurationDAO().saveOrUpdate(existingParam);
			} else {	
				getConfigurationDAO().saveOrUpdate(parameter);
			}
		}
	}

	public int getUnpostedMessageCount( NodeView node ){
		return getMessageDAO().getUnpostedMessageCount( node.getId() );
	}
	
	public ConfigurationDAO getConfigurationDAO(){
		return configurationDAO;
	}
	public void setConfigurationDAO(ConfigurationDAO configurationDAO){
		this.configurationDAO = configurationDAO;
	}
	public NodeDAOView getNodeDAOView() {
		return nodeDAOView;
	}
	public void setNodeDAOView(NodeDAOView nodeDAO) {
		this.nodeDAOView = nodeDAO;
	}
	public ClusterDAO getClusterDAO() {
		return clusterDAO;
	}
	public void setClusterDAO(ClusterDAO clusterDAO) {
		this.clusterDAO = clusterDAO;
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

	/**
	 * NodeType.valueOf throws IllegalArgumentException for an unknown name. Any valid type other
	 * than APPLICATION_SERVER gets a notification server view. configureNode runs on the unsaved
	 * node, and all three statuses start as not deployed or stopped.
	 */
	private NodeView createNodeByType( String type) {
		
		NodeView node;
		if ( NodeType.valueOf(type) == NodeType.APPLICATION_SERVER ){
			node = new ApplicationServerNodeViewImpl();
		} else {
			node = new NotificationServerNodeViewImpl();
		}
		
		configureNode(node);
		node.setDeploymentStatus( DeploymentStatus.NOT_DEPLOYED );
		node.setActivityStatus( ActivityStatus.STOPPED );
		node.setRequestedActivityStatus( ActivityStatus.STOPPED );
		
		node.setComponents(getDefaultNodeComponents(node));
        node.addDefaultPhoneClass();
				
		return node;
	}

	/**
	 * Application server nodes get eight components (five specific ones plus three common ones);
	 * every other type gets the three common ones. Components that are equal collapse in the
	 * HashSet.
	 */
	private Set<NodeComponentModel> getDefaultNodeComponents(NodeView node) {
		Set<NodeComponentModel> components = new HashSet<NodeComponentModel>();
		
		if (node.getType() == NodeType.APPLICATION_SERVER){
			components.add(createComponent( node, ComponentType.HUB));
			components.add(createComponent( node, ComponentType.PROCESS_BROKER));
			components.add(createComponent( node, ComponentType.NOTIFICATION_RESOLUTION_ENGINE));
			components.add(createComponent( node, ComponentType.NOTIFICATION_RSP_PROCESSOR));
			components.add(createComponent( node, ComponentType.NOTIFICATION_DISPATCHER));
		}
		
		components.add(createComponent( node, ComponentType.HEALTH_MONITOR));
		components.add(createComponent( node, ComponentType.NODE_MANAGER));
		components.add(createComponent( node, ComponentType.RESOURCE_BROKER));
		return components;
	}

	/**
	 * The component's name is the enum constant's toString value, and it starts stopped and linked
	 * to the given node.
	 */
	private NodeComponentModel createComponent(NodeView node, ComponentType type) {
		NodeComponentModel component = new NodeComponentModelImpl();
		component.setName(type.toString());
		component.setType(type);
		component.setNode(node);
		component.setActivityStatus( ActivityStatus.STOPPED );
		return component;
	}

	private void configureNode(NodeView node) {
		
		Long nodeId = new Long( node.getId() ); 
		// The full configuration map is loaded once per call and shared by both the node-level and
		// the component-level lookups.
		QualifiedConfigurationParameterMap allParameters = getConfigurationDAO().getAllConfiguration();
		
		QualifiedConfigurationParameterMap defaults = allParameters.getConfigurationMapDefaults();
		// Node-level defaults are resolved with null for both arguments; the component-level code
		// passes the component type as the second argument.
		node.setDefaultConfiguration( defaults.getEffectiveParameters(null, null) );
		
		QualifiedConfigurationParameterMap config = allParameters.getConfigurationMap(nodeId);
		node.setConfigurationMap(config);
		
		// Only these four types get configuration attached. Other components created in
		// getDefaultNodeComponents, such as PROCESS_BROKER, get none here.
		HashSet<ComponentType> types = new HashSet<ComponentType>();
        types.add( ComponentType.HUB );
        types.add( ComponentType.NODE_MANAGER );
        types.add( ComponentType.HEALTH_MONITOR );
        types.add( ComponentType.NOTIFICATION_DISPATCHER );
		
		configureNodeComponentTypes(node, types, allParameters);		
	}

	/**
	 * Each type gets a fresh component view from the factory, linked to the node, with
	 * type-specific defaults and this node's type-specific map, and is then added to the node.
	 * HashSet iteration order is unspecified, so the order of the addComponentConfiguration calls
	 * is not fixed.
	 */
	private void configureNodeComponentTypes(NodeView node, HashSet<ComponentType> types, QualifiedConfigurationParameterMap allParameters) {
		
		
		Long nodeId = new Long( node.getId() );
		
		Iterator<ComponentType> typeItr = types.iterator();
		while ( typeItr.hasNext() ){
			ComponentType type = typeItr.next();
			NodeComponentView component = NodeComponentViewImpl.createNodeComponent( type );
			
			component.setNode(node);
			
			// process default configuration
			
	 		QualifiedConfigurationParameterMap defaults = allParameters.getConfigurationMapDefaults( type );
			component.setDefaultConfiguration( defaults.getEffectiveParameters(null, type) );
			
			// process configuration
			
			QualifiedConfigurationParameterMap config = allParameters.getConfigurationMap( nodeId,type );
			component.setConfigurationMap(config);
			
			node.addComponentConfiguration( component );
			
		}
		
	}

	// true only when every node reports itself stopped
    public boolean isAllNodesStopped(){
    	// The loop returns at the first node that is not stopped, and an empty node list yields
    	// true.
    	Iterator i = this.getAllNodes().iterator();
    	while (i.hasNext()){
    		NodeView node = (NodeView)i.next();
    		if (!node.isStopped())
    			return false;
    	}
    	return true;
    }


    public NodeComponentDAO getNodeComponentDAO() {
        return nodeComponentDAO;
    }

    public void setNodeComponentDAO(NodeComponentDAO nodeComponentDAO) {
        this.nodeComponentDAO = nodeComponentDAO;
    }

}
