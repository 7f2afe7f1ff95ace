/*
 * Declares what a web page needs from a node component beyond NodeComponentModel: a description, a
 * default configuration and a qualified parameter map, a thread count, file logging, and start and
 * stop. Comparable<Object> lets the views be sorted, and each implementation chooses how they
 * compare.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;

/**
 * A node component (device engine, dispatcher, hub, ...) with its configuration, as the web pages edit it.
 */
public interface NodeComponentView extends NodeComponentModel, Comparable<Object> {

	String getDescription();

	void setDescription(String description);

	void setDefaultConfiguration(Configuration defaultConfiguration);

	QualifiedConfigurationParameterMap getConfigurationMap();

	void setConfigurationMap(QualifiedConfigurationParameterMap configuration);

	String getRequestedActivityStatus();

	Integer getMaximumThreadCount();

	void setMaximumThreadCount(Integer threadCount);

	boolean isFileLoggingEnabled();

	void setFileLoggingEnabled(boolean enabled);

	void start();

	void stop();
}
