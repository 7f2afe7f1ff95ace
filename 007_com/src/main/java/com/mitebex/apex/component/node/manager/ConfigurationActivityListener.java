package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.model.config.Configuration;

/**
 * Interface implemented by any class, including NodeComponents and
 * NodeSubcomponents, that is a listener for calls made after configuration
 * activity. This allows a class to obtain its latest parameter settings.
 * 
 */
public interface ConfigurationActivityListener {

	/**
	 * Apply the given configuration.
	 * 
	 * @param config
	 *            the configuration
	 */
	public void updateConfiguration(Configuration config);

}
