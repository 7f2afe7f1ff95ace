/*
 * Starts the program named by the HM_EXECUTABLE configuration parameter and reports whether it was
 * started. Runtime.exec splits the value on whitespace into a command and its arguments, and the
 * call returns true without waiting for the process to finish. An IOException on start yields
 * false.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.io.IOException;

public class ProgramExecutorImpl extends NodeSubcomponentImpl implements ProgramExecutor
{
	public boolean executeProgram()
	{
		Configuration config;
		try {
			config = getNodeComponentContext().getConfiguration();
			if (!config.containsKey(ConfigurationParameterKey.HM_EXECUTABLE))
			{
				return false;
			}
			ConfigurationParameter param = config.get(ConfigurationParameterKey.HM_EXECUTABLE);
			if (param.getValue() == null)
			{
				return false;
			}
			else
			{
				Runtime.getRuntime().exec(param.getValue());
				return true;
			}

		} catch (IOException e) {
			// logged by the ExceptionLogging aspect
		}
		return false;
		
	}

}
