package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;

/**
 * Interface that allows different instances to obtain their configuration
 * parameter settings.
 * 
 */
public interface NodeConfigurator {

	/**
	 * Allow any class to register for configuration activity change.
	 * 
	 * @param listener
	 *            the registered instance
	 * @return the current settings
	 */
	public Configuration registerForConfigurationActivity(
			ConfigurationActivityListener listener);

	/**
	 * Allow any class to register for configuration activity change for the
	 * given component type.
	 * 
	 * @param listener
	 *            the registered instance
	 * @param componentType
	 *            the type of component to register for.
	 * @return the current settings for the given component type.
	 */
	public Configuration registerForConfigurationActivity(
			ConfigurationActivityListener listener, ComponentType componentType);

	/**
	 * Allow any class to deregister for configuration activity change.
	 * 
	 * @param listener
	 *            the registered instance
	 */
	public void deregisterForConfigurationActivity(
			ConfigurationActivityListener listener);

	/**
	 * Method for handling configuration activity event.
	 */
	public void onCheckConfigurationActivityEvent();

	/**
	 * Apply a new parameter to the configuration.
	 * 
	 * @param param
	 *            the new param
	 */
	public void updateParameter(QualifiedConfigurationParameter param);

	/**
	 * Return the bootstrap node ID.
	 */
	public long getBootstrapNodeId();

}
