package com.mitebex.apex.dao;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.hibernate.ConfigurationCipher;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.List;

/**
 * Handles access for loading and storing the bootstrap configuration for a Node.
 *
 */
public class NodeBootstrapConfigurationImpl extends TelviRoObject implements NodeBootstrapConfiguration {
    /**
     * The primary connection.
     * 
     */
    public static final int PRIMARY_CONNECTION = 0;
    /**
     * The secondary "failover" connection.
     */
    public static final int SECONDARY_CONNECTION = 1;
    
    private ConfigurationCipher nodeConfigurationCipher;
    private Configuration nodeBootstrapConfiguration;
    private String nodePropertyFile;
    
    /** 
     * Loads the node bootstrap configuration from the property file.
     */
    public void initialize() {
        setNodeBootstrapConfiguration(getNodeConfigurationCipher().loadBootstrapConfiguration(getNodePropertyFile()));
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.dao.NodeBootstrapConfiguration#getNodeId(int)
     */
    @SuppressWarnings("unchecked") 
    public long getNodeId(int connection) { 
        if (connection == SECONDARY_CONNECTION) {
            return Long.parseLong(getNodeConfig(ConfigurationParameterKey.NODE_ID)
                    .getValues().get(SECONDARY_CONNECTION));
        } else {
            return Long.parseLong(getNodeConfig(ConfigurationParameterKey.NODE_ID)
                            .getValues().get(PRIMARY_CONNECTION));
        }        
    }
    
    /**
	 * {@inheritDoc}
	 * 
	 * @see com.mitebex.apex.dao.NodeBootstrapConfiguration#isDatabaseFailoverConfigured()
	 */
	@SuppressWarnings("unchecked") 
	public boolean isDatabaseFailoverConfigured() { 
		if (!getNodeBootstrapConfiguration().containsKey(ConfigurationParameterKey.NODE_ID)) {
		    return false;
		}
		
		List<String> nodeIds = getNodeConfig(ConfigurationParameterKey.NODE_ID).getValues();

		// invalid configuration
		if ( nodeIds.size() < 2) { 
			return false;
		}
		
		if ( ( (nodeIds.get(PRIMARY_CONNECTION) == null) | (nodeIds.get(SECONDARY_CONNECTION) == null) ) ) {
		    // one of the keys is null
		    // only a single node ID has been configured
		    return false;
		}
		
		return true;
	}	
    
    /**
     * @return the nodeBootstrapConfiguration
     */
    public Configuration getNodeBootstrapConfiguration() {
        return nodeBootstrapConfiguration;
    }

    /**
     * @param nodeBootstrapConfiguration the nodeBootstrapConfiguration to set
     */
    public void setNodeBootstrapConfiguration(Configuration nodeBootstrapConfiguration) {
        this.nodeBootstrapConfiguration = nodeBootstrapConfiguration;
    }

    /**
     * @return the nodeConfigurationCipher
     */
    public ConfigurationCipher getNodeConfigurationCipher() {
        return nodeConfigurationCipher;
    }

    /**
     * @param nodeConfigurationCipher the nodeConfigurationCipher to set
     */
    public void setNodeConfigurationCipher(ConfigurationCipher nodeConfigurationCipher) {
        this.nodeConfigurationCipher = nodeConfigurationCipher;
    }

    /**
     * @return the nodePropertyFile
     */
    public String getNodePropertyFile() {
        return nodePropertyFile;
    }

    /**
     * @param nodePropertyFile the nodePropertyFile to set
     */
    public void setNodePropertyFile(String nodePropertyFile) {
        this.nodePropertyFile = nodePropertyFile;
    }
    
    private ConfigurationParameter getNodeConfig(ConfigurationParameterKey key) {
        return getNodeBootstrapConfiguration().get(key);
    }
}
