package com.mitebex.apex.dao;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;

import java.util.Collection;

/**
 * Loads, saves and deletes configuration parameters at global, default, node and node-component
 * level.
 */
public interface ConfigurationDAO {
    
    public Configuration loadBootstrapConfiguration(String configurationName);
    
    public QualifiedConfigurationParameterMap loadConfiguration();
    
    /**
     * The loaders take a boxed Long nodeId, so null can reach them. The delete methods take a
     * primitive long, so it cannot.
     */
    public QualifiedConfigurationParameterMap loadConfiguration(Long nodeId);
    
    public QualifiedConfigurationParameterMap loadConfiguration(Long nodeId, ComponentType componentType);
    
    public void saveOrUpdate(QualifiedConfigurationParameter param);
    
    public void deleteConfigurationByNodeId(long nodeId);
    
    public void delete(QualifiedConfigurationParameter param);

    public void deleteConfigurationByNodeComponent(long nodeId, ComponentType componentType); 
    
    public QualifiedConfigurationParameterMap getGlobalConfiguration();
        
    public QualifiedConfigurationParameterMap getDefaultConfiguration();
    
    public QualifiedConfigurationParameterMap getNodeConfiguration(Long nodeId);
    
    public QualifiedConfigurationParameterMap getNodeComponentConfiguration(Long nodeId, ComponentType componentType);
    
    /**
     * This overload takes a collection of component types, unlike the single-type
     * getNodeComponentConfiguration.
     */
    public QualifiedConfigurationParameterMap getNodeConfiguration(Long nodeId, Collection<ComponentType> componentType);
    
    public QualifiedConfigurationParameterMap getAllNodeConfiguration(Long nodeId);

    public QualifiedConfigurationParameterMap getAllConfiguration();
    
    /**
     * The parameter is named encryptionRequired although the method says used. It sets state on
     * the DAO instead of being passed on each call.
     */
    public void setEncryptionUsed(boolean encryptionRequired);
    
    /**
     * The SIP thread counts are returned as long, while getConfiguredThreadCountForTypes returns
     * int.
     */
    public long getActiveSipDeviceEngineThreads();
    
    public long getActiveSipDeviceEngineInboundThreads();

    /**
     * This method will take in an array of componentTypes and aggregate the amount of threads configured for 
     * all of the components listed and return that count. It will accept in one component also.
     * 
     * @param componentTypes, nodeId
     * @return - int (the sum total of threads configured for a specific node for the list of components specified.)
     */
    public int getConfiguredThreadCountForTypes(ComponentType[] componentTypes, long nodeId);

    /**
     * The name is spelled as it stands.
     */
    public QualifiedConfigurationParameterMap loadAllNodManagerRequestedActivities();
}
