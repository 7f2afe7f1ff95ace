/*
 * Declares a configurable node view. It extends Node with a default configuration, its own
 * qualified parameter map and the component views whose maps join getAllConfiguration. It also has
 * calls that write the requested activity status and a default phone class into the node's
 * settings, and it is Comparable so views can be sorted.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.model.location.Node;

/**
 * A node as the web pages configure it: the node with its own configuration and the
 * configuration views of some of its components.
 */
public interface NodeView extends Node, Comparable<Object> {

	void setDefaultConfiguration(Configuration defaultConfiguration);

	Configuration getDefaultConfiguration();

	void setConfigurationMap(QualifiedConfigurationParameterMap configuration);

	QualifiedConfigurationParameterMap getConfigurationMap();

	/**
	 * The node's configuration together with the configuration of every component view added
	 * through {@link #addComponentConfiguration(NodeComponentView)}.
	 */
	QualifiedConfigurationParameterMap getAllConfiguration();

	void addComponentConfiguration(NodeComponentView component);

	void setRequestedActivityStatus(ActivityStatus activityStatus);

	/**
	 * Adds the default phone class to the node's configuration unless a phone class is already
	 * configured.
	 */
	void addDefaultPhoneClass();

	void stop();
}
