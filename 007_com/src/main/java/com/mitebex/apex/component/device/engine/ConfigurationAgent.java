package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;

public interface ConfigurationAgent
{

	/** createEngineSettings
	 * Will take a configuration and given the parameters within, 
	 * will initialize all the settings for a device engine.
	 * 
	 * 
	 * @param configuration
	 * @return
	 */
	public abstract EngineSetting createEngineSettings(
			Configuration configuration);

	/** updateEngineSettings
	 * Will parse the provided configuration and if the changes are valid,
	 * will update the engine's configuration.
	 * 
	 * @param configuration
	 */
	public abstract void updateEngineSettings(Configuration configuration);

	/** start
	 * Serves as a notification to the configuration agent that the 
	 * device engine is about to be brought up.
	 * 
	 */
	public abstract void start();

	/** stop
	 * Serves as a notification to the configuration agent that the
	 * device engine is about to be brought down.
	 * 
	 */
	public abstract void stop();

	/** getMaxConcurrentThread
	 * Returns the maximum number of threads allowed to be used at
	 * this point in time.
	 * 
	 * @return
	 */
	public abstract int getMaxConcurrentThread();
	
	/**
	 * Get the current settings for the engine
	 * @return The current settings, null if not present
	 */
	public EngineSetting getCurrentSettings();
	
	/**
	 * Set the current settings of the engine
	 * @param engineSettings The settings to set
	 */
	public void setCurrentSettings(EngineSetting engineSettings);
	
}
