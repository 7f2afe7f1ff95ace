package com.mitebex.apex.web.services;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.DeviceEngineCategoryType;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.model.config.PhoneLine;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.services.view.NodeComponentService;
import com.mitebex.apex.web.dao.NodeComponentDAOView;
import com.mitebex.apex.web.view.NodeComponentView;
import com.mitebex.apex.web.view.NodeComponentViewImpl;
import com.mitebex.apex.web.view.NodeView;
import com.mitebex.apex.web.view.PhoneDeviceEngineViewImpl;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class NodeComponentServiceViewImpl implements NodeComponentServiceView {
  
  /**
   * Node component dao.
   */
  private NodeComponentDAOView nodeComponentDAO;
  
  /**
   * Configuration Dao.
   */
  private ConfigurationDAO configurationDAO;
  
  /**
   * Node component service.
   */
  private NodeComponentService nodeComponentService;
  
  


  /**
   * Returns the NodeComponentView for the given nodeComponentId, populated with its configuration.
   * 
   * @param nodeComponentId
   * @return NodeComponentView
   */
  public NodeComponentView getNodeComponentById(String nodeComponentId) {
    
    // Configuration is read separately from the component itself, and
    // getUnconfiguredNodeComponentById skips this step.
    NodeComponentView nodeComponent = getUnconfiguredNodeComponentById(nodeComponentId);
    
    configureNodeComponent(nodeComponent);
    
    return nodeComponent;
  }

  /**
   * Returns the NodeComponentView for the given nodeComponentId, without populating its configuration.
   * 
   * @param nodeComponentId
   * @return NodeComponentView
   */
  public NodeComponentView getUnconfiguredNodeComponentById(String nodeComponentId) {
    // The id must be a decimal long. Null or non-numeric text throws NumberFormatException before
    // the DAO is called.
    return getNodeComponentDAOView().getNodeComponentById(new Long(nodeComponentId));
    
  }

  /**
   * Returns all the device engines attached to the given node.
   * 
   * @param node
   * @return Set of DeviceEngineView
   */
  public SortedSet<NodeComponentView> getAllComponentsForNode(Node node) {
    // Only device engine types are kept, and each is configured before it is added. The TreeSet
    // orders by natural ordering, so components that compare equal are kept once.
    List nodeComponents = getNodeComponentDAOView().getAllComponentsForNode(node);
    SortedSet sortedComponents = new TreeSet();

    Iterator iterator = nodeComponents.iterator();
    while (iterator.hasNext()) {
      NodeComponentView comp = (NodeComponentView) iterator.next();
      if (comp.getType().isDeviceEngine()) {
        configureNodeComponent(comp);
        sortedComponents.add(comp);
      }
    }
    return sortedComponents;
  }

  /**
   * Returns a list of {@link PhoneDeviceEngineViewImpl} entities associated to the given {@link Node}
   * 
   * @param node
   *          the {@link Node} parent
   * @return List of {@link PhoneDeviceEngineViewImpl} entities
   */
  public List<PhoneDeviceEngineViewImpl> getPhoneComponentsForNode(Node node) {
    return getNodeComponentDAOView().getPhoneComponentsForNode(node);
  }
  
  
  /**
   * Returns true/false if the Phone Line Class type is used by any Phone Line on the given node.
   * 
   * @param phoneClass
   * @param node
   * @return boolean
   */
  public boolean isPhoneClassInUse(String phoneClass, Node node) {
    List phoneComponents = getPhoneComponentsForNode(node);    
    // This returns on the first match. The component's default line class is checked before its
    // individual lines, and configuration is applied first so both are read after it is loaded.
    for (Iterator iterator = phoneComponents.iterator(); iterator.hasNext(); ) {
      
      PhoneDeviceEngineViewImpl phoneComponent = (PhoneDeviceEngineViewImpl) iterator.next();
      
      configureNodeComponent(phoneComponent);
      
      String defualtPhoneClass = phoneComponent.getDefaultPhoneLineClass();
      if (defualtPhoneClass.equals(phoneClass)) {
        return true;
      } else {      
        Iterator lineIterator =  phoneComponent.getPhoneLines().iterator();
        PhoneLine phoneLine;
        while (lineIterator.hasNext()) {
          phoneLine = (PhoneLine) lineIterator.next();
          if (phoneLine.getPhoneLineClass().equals(phoneClass)) {
            return true;
          } 
        }
      }
    }
    return false;
  }
  
  /**
   * Starts given node component engine.
   * 
   * @param nodeComponentId
   */
  public void startNodeComponent(String nodeComponentId, ComponentType type) {
    // The configured view is loaded, not the bare one, because saveOrUpdate rewrites stored
    // configuration from the view's map. A view without that map would lose its stored entries on
    // save.
    NodeComponentView nodeComponent = getNodeComponentById(nodeComponentId);
    
    nodeComponent.start();
    
    saveOrUpdate(nodeComponent);    
  }
  
  
  /**
   * Stops given node component engine.
   * 
   * @param nodeComponentId
   */
  public void stopNodeComponent(String nodeComponentId) {
    NodeComponentView nodeComponent = getNodeComponentById(nodeComponentId);
    
    nodeComponent.stop();
    
    saveOrUpdate(nodeComponent);
  }
  
  

  
  /**
   * Saves or updates a given node component.
   * 
   * @param nodeComponentView
   */
  public void saveOrUpdate(NodeComponentView nodeComponentView) {
    
    getNodeComponentDAOView().saveOrUpdate(nodeComponentView);
    
    // From each configuration on the view, save to database.
    saveOrUpdateConfiguration(nodeComponentView);

  }

  /**
   * Persists only the configuration
   * 
   * @param nodeComponentView
   */
  public void saveOrUpdateConfiguration(NodeComponentView nodeComponentView) {
    // Stored configuration is keyed only by node id and component type, so two components of the
    // same type on one node read and write the same entries.
    Long nodeId = nodeComponentView.getNodeId();
    ComponentType nodeComponentType = nodeComponentView.getType();

    QualifiedConfigurationParameterMap existingConfiguration =
        getConfigurationDAO().getNodeComponentConfiguration(nodeId, nodeComponentType);

    QualifiedConfigurationParameterMap configuration = nodeComponentView.getConfigurationMap();

    // process those already in the database
    for (Iterator iter = existingConfiguration.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();

      if (!configuration.containsKey(entry.getKey())) {
        // existing configuration item not in the set to persist, so remove from database.
        getConfigurationDAO().delete((QualifiedConfigurationParameter) entry.getValue());
      }
    }

    // add/update any entries to persist

    QualifiedConfigurationParameter parameter = null;
    QualifiedConfigurationParameter existingParam = null;
    for (Iterator iter = configuration.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      parameter = (QualifiedConfigurationParameter) entry.getValue();

      existingParam =
          existingConfiguration.get(entry.getKey());

      // An existing entry keeps its persisted object and only takes the new values, so it is
      // updated rather than inserted a second time. Keys not yet stored are saved from the view's
      // own parameter.
      if (existingParam != null) {
        existingParam.setValues(parameter.getValues());
        getConfigurationDAO().saveOrUpdate(existingParam);
      } else {
        getConfigurationDAO().saveOrUpdate(parameter);
      }
    }
  }


  
  /**
   * Removes the node component from the database, along with its configuration.
   * 
   * @param nodeComponent
   * @return void
   */
  public void remove(NodeComponentView nodeComponent) {
    // The merged instance is used for the rest of the removal. Its node id and type select the
    // configuration, which is deleted before the component itself is.
    NodeComponentView persistedDeviceEngine = getNodeComponentDAOView().mergeNodeComponent(nodeComponent);
    
    // remove configuration
      getConfigurationDAO().deleteConfigurationByNodeComponent(persistedDeviceEngine.getNodeId(), persistedDeviceEngine.getType());
    
    getNodeComponentDAOView().remove(persistedDeviceEngine);
  }

  /**
   * Remove the device engine for the given device engineId.
   * 
   * @param nodeComponentId
   * @return void
   */
  public void remove(String nodeComponentId) {
    NodeComponentView nodeComponent = getNodeComponentById(nodeComponentId);
    remove(nodeComponent);
  }

  
  /**
   * Remove the node components with the given ids.
   * @param nodeComponentIds
   */
  @SuppressWarnings("unchecked")
  public void removeAll(Collection<String> nodeComponentIds) {
    // A null collection is rejected, while an empty one removes nothing. Each id is removed on its
    // own, so a failure part way leaves earlier removals in place within this method.
    if (nodeComponentIds == null) {
      throw new TelviRoCouldNotRemoveException("Nothing to remove.");
    }

    for (int i = 0; i < nodeComponentIds.size(); i++) {
      remove((String) nodeComponentIds.toArray()[i]);
    }
  }
  
  

  
  /**
   * Creates an empty NodeComponent of the type specified.
   * 
   * @param type
   * @return NodeComponentView
   */
  public NodeComponentView createNodeComponent(NodeView node, String type) {
    // get all configuration for defaults and apply to component.
    QualifiedConfigurationParameterMap allParameters = getConfigurationDAO().getAllConfiguration();
    
    // The factory may return null. In that case no defaults are applied and null is returned to
    // the caller.
    NodeComponentView nodeComponent = NodeComponentViewImpl.createNodeComponent(type);
    
    if (nodeComponent != null) {
      nodeComponent.setNode(node);
      
      // get defaults for specific component, and pass to getEffectiveParameters to resolve. We use
      // a null nodeId here for default configuration.
      QualifiedConfigurationParameterMap defaults = allParameters.getConfigurationMapDefaults(ComponentType.valueOf(type));
      nodeComponent.setDefaultConfiguration(defaults.getEffectiveParameters(null, ComponentType.valueOf(type)));

      // by default, set file logging on
      nodeComponent.setFileLoggingEnabled(true);
    }
    
    return nodeComponent;
  }
  
  
  
  
  /**
   * Get count of all device engines.
   * 
   * @return int
   */
  public int getSystemDeviceEngineCount() {
    return getNodeComponentDAOView().getSystemDeviceEngineCount();
  }
  
  

  /**
   * The result is an Integer so that categories other than TEXT, VOICE, SIP and BES can return
   * null. Callers unboxing it must handle that.
   */
  public Integer getSystemActiveDeviceEngineCount(DeviceEngineCategoryType engineType) {
    
    switch (engineType) {
      case TEXT:
        return getSystemActiveTextEngineCount();
      case VOICE:
        return getSystemActiveVoiceEngineCount();
      case SIP:
        return getSystemActiveSIPEngineCount();
      case BES:
        return getSystemActiveBESEngineCount();
      default:
        return null;
    }
  }
  
  /**
   * Thread counts are limited to the given node, while the engine counts above cover the whole
   * system.
   */
  public Integer getSystemActiveDeviceEngineThreadCount(DeviceEngineCategoryType engineType, long nodeId) {
    
    switch (engineType) {
      case TEXT:
        return getSystemActiveTextEngineThreadCount(nodeId);
      case VOICE:
        return getSystemActiveVoiceEngineThreadCount(nodeId);
      case SIP:
        return getSystemActiveSIPEngineThreadCount(nodeId);
      case BES:
        return getSystemActiveBESEngineThreadCount(nodeId);
      default:
        return null;
    }
  }
  
  /**
   * Gets count of all enabled voice device engines for a the system.
   * 
   * @return int
   */
  public int getSystemActiveVoiceEngineCount() {
    return getNodeComponentDAOView().getSystemActiveComponentCount(new ComponentType[] {ComponentType.PHONE_DEVICE_ENGINE} );
  }
  
  
  /**
   * Gets total count of configured threads for all enabled voice device engines for the
   * system.
   * 
   * @param nodeId
   * @return int
   */
  public int getSystemActiveVoiceEngineThreadCount(long nodeId) {
    return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[] {ComponentType.PHONE_DEVICE_ENGINE}, nodeId);
  }
  
  
  /**
   * Gets count of all enabled text device engines for the system.
   * 
   * @return int 
   */
  public int getSystemActiveTextEngineCount() {
    return getNodeComponentDAOView().getSystemActiveComponentCount(getTextComponentsArray());
  }
  
  /**
   * Gets total count of configured threads for all enabled text device engines for the
   * system for the node.
   * 
   * @param nodeId
   * @return int 
   */
  public int getSystemActiveTextEngineThreadCount(long nodeId) {
    return getConfigurationDAO().getConfiguredThreadCountForTypes(getTextComponentsArray(), nodeId);
  }
  
  /**
   * Gets count of all enabled SIP device engines for the system.
   * 
   * @return int 
   */
  public int getSystemActiveSIPEngineCount() {
    return getNodeComponentDAOView().getSystemActiveComponentCount(new ComponentType[] {ComponentType.SIP_DEVICE_ENGINE});
  }
  
  /**
   * Gets total count of configured threads for all enabled SIP device engines for the
   * system for the node.
   * 
   * @param nodeId
   * @return int 
   */
  public int getSystemActiveSIPEngineThreadCount(long nodeId) {
    return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[] {ComponentType.SIP_DEVICE_ENGINE}, nodeId);
  }
  
  
  /**
   * Gets count of all enabled BES device engines for the system.
   * 
   * @return int 
   */
  public int getSystemActiveBESEngineCount() {
    return getNodeComponentDAOView().getSystemActiveComponentCount(new ComponentType[] {ComponentType.BES_DEVICE_ENGINE});
  }
  
  /**
   * Gets total count of configured threads for all enabled BES device engines for the
   * system for the node.
   * 
   * @param nodeId
   * @return int 
   */
  public int getSystemActiveBESEngineThreadCount(long nodeId) {
    return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[] {ComponentType.BES_DEVICE_ENGINE}, nodeId);
  } 

  public NodeComponentDAOView getNodeComponentDAOView() {
    return nodeComponentDAO;
  }
  public void setNodeComponentDAOView(NodeComponentDAOView nodeComponentDAO) {
    this.nodeComponentDAO = nodeComponentDAO;
  }
  public ConfigurationDAO getConfigurationDAO() {
    return configurationDAO;
  }
  public void setConfigurationDAO(ConfigurationDAO configurationDAO) {
    this.configurationDAO = configurationDAO;
  }

  public NodeComponentService getNodeComponentService() {
    return nodeComponentService;
  }

  public void setNodeComponentService(NodeComponentService nodeComponentService) {
    this.nodeComponentService = nodeComponentService;
  }
  
  
  
  /**
   * Helper method that populates the component with configuration.
   * @param component
   */
  private void configureNodeComponent(NodeComponentView component) {
    // All configuration is fetched on every call, so callers looping over components repeat this
    // read per component.
    Long id = component.getNodeId();
    ComponentType type = component.getType();
    
    // get all configuration for defaults and apply to component.
    QualifiedConfigurationParameterMap allParameters = getConfigurationDAO().getAllConfiguration();

    // get defaults for specific component, and pass to getEffectiveParameters to resolve. We use
    // a null nodeId here for default configuration.
    QualifiedConfigurationParameterMap defaults = allParameters.getConfigurationMapDefaults(type);
    // Defaults are resolved with a null node id, so no node-specific value takes part. The node's
    // own entries are held separately in the configuration map.
    component.setDefaultConfiguration(defaults.getEffectiveParameters(null, type));

    
    QualifiedConfigurationParameterMap config = allParameters.getConfigurationMap(id, type);
    component.setConfigurationMap(config);
    
  }
  
  
  private ComponentType[] getTextComponentsArray() {
    // The typed array follows the iteration order of TEXT_DEVICE_ENGINES. With three text types,
    // for example, it holds three elements in that order.
    Object[] rawArray = ComponentType.TEXT_DEVICE_ENGINES.toArray();
    
    ComponentType[] textComponents = new ComponentType[rawArray.length];
    
    for (int x=0;x<rawArray.length;x++) {
      textComponents[x] = (ComponentType) rawArray[x];
    }
    
    return textComponents;
  }
  
  public Timestamp getUTCDate() {
    return nodeComponentDAO.getUTCDate();
    
  }

}
