/*
 * Declares node bootstrap setup: accessors for the configuration and the node property file,
 * initialize, a node id lookup per connection, and a check for whether database failover is
 * configured.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.config.Configuration;

public interface NodeBootstrapConfiguration {

    void initialize();

    long getNodeId(int connection);

    boolean isDatabaseFailoverConfigured();

    Configuration getNodeBootstrapConfiguration();

    void setNodeBootstrapConfiguration(Configuration nodeBootstrapConfiguration);

    String getNodePropertyFile();

    void setNodePropertyFile(String nodePropertyFile);
}
