/*
 * Loads a node's bootstrap settings from a property file through a configuration cipher. It then
 * reports which node id belongs to the primary or the secondary database connection, and whether
 * both exist so failover is possible. The cipher must be set before initialize(), which stores the
 * loaded Configuration. Every query afterwards reads the NODE_ID parameter's value list from that
 * stored Configuration.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.hibernate.ConfigurationCipher;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.List;

public class NodeBootstrapConfigurationImpl extends TelviRoObject implements NodeBootstrapConfiguration {

    /**
     * Indices into the NODE_ID value list: index 0 holds the primary connection's node id and
     * index 1 holds the secondary's.
     */
    public static final int PRIMARY_CONNECTION = 0;
    public static final int SECONDARY_CONNECTION = 1;
    
    private ConfigurationCipher nodeConfigurationCipher;
    private Configuration nodeBootstrapConfiguration;
    private String nodePropertyFile;

    /**
     * Loads the node bootstrap configuration.
     */
    public void initialize() {
        // Must run after setNodeConfigurationCipher, because a null cipher makes this line throw
        // NullPointerException; until it runs, every query below sees a null configuration.
        this.setNodeBootstrapConfiguration(this.getNodeConfigurationCipher().loadBootstrapConfiguration(this.getNodePropertyFile()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getNodeId(int connection) {
        // Any connection value other than 1, including out-of-range numbers, falls through to
        // index 0. With NODE_ID values ["101", "202"], SECONDARY_CONNECTION gives 202 and anything
        // else gives 101. A non-numeric value makes Long.parseLong throw NumberFormatException.
        if (connection == SECONDARY_CONNECTION) {
            return Long.parseLong((String) getNodeConfig(ConfigurationParameterKey.NODE_ID).getValues().get(1));
        } else {
            return Long.parseLong((String) getNodeConfig(ConfigurationParameterKey.NODE_ID).getValues().get(0));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDatabaseFailoverConfigured() {
        // Failover is only configured when there are two non-null node ids.
        if (!this.getNodeBootstrapConfiguration().containsKey(ConfigurationParameterKey.NODE_ID)) {
            return false;
        } else {
            List<String> nodeIds = getNodeConfig(ConfigurationParameterKey.NODE_ID).getValues();
            // Fewer than two values means there is no secondary node id, so failover is reported
            // as off.
            if (nodeIds.size() < 2) {
                return false;
            }
            // The non-short-circuit | reads both entries, which is fine here because the size
            // check above guarantees that indices 0 and 1 exist.
            if (nodeIds.get(PRIMARY_CONNECTION) == null | nodeIds.get(SECONDARY_CONNECTION) == null) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * @return the nodeBootstrapConfiguration
     */
    @Override
    public Configuration getNodeBootstrapConfiguration() {
        return nodeBootstrapConfiguration;
    }

    /**
     * @param nodeBootstrapConfiguration
     *            the nodeBootstrapConfiguration to set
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
     * @param nodeConfigurationCipher
     *            the nodeConfigurationCipher to set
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
     * @param nodePropertyFile
     *            the nodePropertyFile to set
     */
    public void setNodePropertyFile(String nodePropertyFile) {
        this.nodePropertyFile = nodePropertyFile;
    }
    
    /**
     * Get the specified node configuration
     * 
     * @param key Key requested to get.
     * @return The requested ConfigurationParameter
     */
    private ConfigurationParameter getNodeConfig(ConfigurationParameterKey key) {
        return this.getNodeBootstrapConfiguration().get(key);
    }
}
