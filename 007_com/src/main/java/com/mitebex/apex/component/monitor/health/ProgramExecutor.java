package com.mitebex.apex.component.monitor.health;

/**
 * Wrapper for executing an executable file as a separate program.
 */
public interface ProgramExecutor 
{
	/**
	 * Execute a program as specified by the ConfigurationParameterKey.HM_EXECUTABLE configuration parameter.
	 * If the parameter is not set or cannot be used as a program then the method will return false.
	 * @return true if the program was executed, false if it was not.
	 */
	public boolean executeProgram();
}
