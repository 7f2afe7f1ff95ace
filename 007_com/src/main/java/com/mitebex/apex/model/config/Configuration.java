package com.mitebex.apex.model.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Configuration
   extends HashMap<ConfigurationParameterKey, ConfigurationParameter>
{
	private static final long serialVersionUID = 1L;

	public Configuration() {}

	public Configuration getDelta(Configuration newConfig)
	{
		Configuration delta = new Configuration();

		/*
		 * The delta includes items that have been added or changed.
		 */
		for (ConfigurationParameterKey key : newConfig.keySet())
		{
			if (!containsKey(key))
			{
				delta.put(key, newConfig.get(key));
			} 
			else
			{
				if (!get(key).getValues().equals(newConfig.get(key).getValues()))
				{
					delta.put(key, newConfig.get(key));
				}
			}
		}

		/*
		 * The delta includes items that have been removed.
		 */
		for (ConfigurationParameterKey key : keySet())
		{
			if (!newConfig.containsKey(key))
			{
				ArrayList<String> values = new ArrayList<String>();
				delta.put(key, new ConfigurationParameter(key, values));
			}
		}

		return delta;
	}

	public void applyDelta(Configuration delta) 
	{
		putAll(delta);
	}

	/**
	 * Apply the delta to the configuration.  Remove the keys if they 
	 * are marked for deletion.  Add the key-value pair to the configuration
	 * if they are not marked for deletion.
	 * @param delta
	 */
	public void applyDeltaWithRemove(Configuration delta) 
	{
		Map<ConfigurationParameterKey, ConfigurationParameter> removedParams = 
				new HashMap<ConfigurationParameterKey, ConfigurationParameter>();

		/*
		 * If the new value is null, or empty, then it is marked for deletion and should be removed.
		 */
		for (ConfigurationParameterKey key : delta.keySet())
		{
			ConfigurationParameter param = delta.get(key);
			if (param == null || param.getValues() == null || param.getValues().size() == 0)
			{
				removedParams.put(key, param);
				remove(key);
			}
		}

		for (ConfigurationParameterKey removedKey : removedParams.keySet())
		{
			delta.remove(removedKey);
		}

		putAll(delta);
	}

}
