package com.mitebex.apex.dao;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.hibernate.ConfigurationCipher;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.List;
import java.util.Properties;

/**
 * The node bootstrap configuration.
 */
public class NodeBootstrapConfigurationImpl extends TelviRoObject implements NodeBootstrapConfiguration {
    /**
     * Indicator for primary connection, node id property index 0.
     */
    public static final int PRIMARY_CONNECTION = 0;
    /**
     * Indicator for secondary connection, node id property index 1.
     */
    public static final int SECONDARY_CONNECTION = 1;
    /**
     * Property names, kept in scrambled form and recovered at class load.
     */
    private static final String[] TEXT = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /**
     * An injectable cipher to parse nodeBootstrapConfiguration.
     */
    private ConfigurationCipher nodeConfigurationCipher;
    /**
     * Parsed encrypted or decrypted node config.
     */
    private Configuration nodeBootstrapConfiguration;
    /**
     * Encrypted or decrypted properties file for bootstrapping the app.
     */
    private String nodePropertyFile;

    /**
     * Recovers a text stored in XOR-scrambled form.
     */
    private static String decode(String scrambled) {
        char[] chars = scrambled.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 50;
                    break;
                default:
                    mask = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Loads the node configuration from the property file, or from system properties when no file is set.
     */
    public void initialize() {
        String propFile = getNodePropertyFile();
        if(propFile == null) {
            Properties p = new Properties();
            p.put(TEXT[11], System.getProperty(TEXT[10]));
            p.put(TEXT[7], System.getProperty(TEXT[0]));
            p.put(TEXT[9], System.getProperty(TEXT[5]));
            p.put(TEXT[6], System.getProperty(TEXT[2]));
            p.put(TEXT[1], System.getProperty(TEXT[3]));
            p.put(TEXT[4], System.getProperty(TEXT[8]));
            setNodeBootstrapConfiguration(getNodeConfigurationCipher().parseProperties(p));
        } else {
            setNodeBootstrapConfiguration(getNodeConfigurationCipher().loadBootstrapConfiguration(propFile));
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public long getNodeId(int connectionIndex) {
        if(connectionIndex == SECONDARY_CONNECTION) {
            return Long.parseLong((String) getNodeConfig(ConfigurationParameterKey.NODE_ID).getValues().get(SECONDARY_CONNECTION));
        } else {
            return Long.parseLong((String) getNodeConfig(ConfigurationParameterKey.NODE_ID).getValues().get(PRIMARY_CONNECTION));
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDatabaseFailoverConfigured() {
        if(!getNodeBootstrapConfiguration().containsKey(ConfigurationParameterKey.NODE_ID)) {
            return false;
        }
        List<String> values = getNodeConfig(ConfigurationParameterKey.NODE_ID).getValues();
        if(values.size() < 2 || values.get(0) == null | values.get(1) == null) {
            return false;
        }
        return true;
	}
	/**
     * Returns the parsed node configuration.
     * @return the nodeBootstrapConfiguration
     */
    @Override
    public Configuration getNodeBootstrapConfiguration() {
        return nodeBootstrapConfiguration;
    }

    /**
     * Sets the parsed node configuration.
     * @param nodeBootstrapConfiguration the nodeBootstrapConfiguration to set
     */
    public void setNodeBootstrapConfiguration(Configuration nodeBootstrapConfiguration) {
        this.nodeBootstrapConfiguration = nodeBootstrapConfiguration;
    }

    /**
     * A common cipher to be used across several clients to extract encrypted configuration.
     * @return the nodeConfigurationCipher
     */
    public ConfigurationCipher getNodeConfigurationCipher() {
        return nodeConfigurationCipher;
    }

    /**
     * A common cipher to be used across several clients to extract encrypted configuration.
     * @param nodeConfigurationCipher the nodeConfigurationCipher to set
     */
    public void setNodeConfigurationCipher(ConfigurationCipher nodeConfigurationCipher) {
        this.nodeConfigurationCipher = nodeConfigurationCipher;
    }

    /**
     * File name to read node bootstrap properties from.
     * @return the nodePropertyFile
     */
    public String getNodePropertyFile() {
        return nodePropertyFile;
    }

    /**
     * File name to read node bootstrap properties from.
     * @param nodePropertyFile the nodePropertyFile to set
     */
    public void setNodePropertyFile(String nodePropertyFile) {
        this.nodePropertyFile = nodePropertyFile;
    }

    /**
     * Returns the bootstrap parameter registered under the given key.
     */
    private ConfigurationParameter getNodeConfig(ConfigurationParameterKey key) {
        return getNodeBootstrapConfiguration().get(key);
    }

}
