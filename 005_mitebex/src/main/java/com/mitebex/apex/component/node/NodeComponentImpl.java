/*
 * Holds the shared behavior of node components: identity, logging delegation, configuration
 * updates and start/stop state. Configuration lives in the NodeComponentContext.
 * updateConfiguration merges an incoming delta into it, then lets the log manager, the script log
 * directory and the activity status react to the same delta. Activity state is kept on the
 * NodeComponentModel: started() and stopped() write it and report it to the context, and
 * isComponentStarted reads it back. The context must be set before setNodeComponentModel or
 * getConfiguration is used.
 */
package com.mitebex.apex.component.node;

import com.mitebex.apex.component.LogManager;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.foundation.FoundationObject;

public abstract class NodeComponentImpl extends FoundationObject implements NodeComponent
{
	/**
	 * Holds the activity status that isComponentStarted checks; while it is null the component
	 * reports itself as not started.
	 */
	private NodeComponentModel nodeComponentModel;
	private LogManager logManager;
	private NodeComponentContext nodeComponentContext;
	/**
	 * These thread pool settings are only stored and returned here; nothing in this class reads
	 * them itself.
	 */
	private int messageProcessingThreadPoolSize;
	private int messageProcessingMaxThreadPoolSize;
	private long messageProcessingIdleThreadTimeout;

	/**
	 * Guarded by this object's lock through the synchronized accessors; stays null until a
	 * configuration update carries a non-empty directory.
	 */
	private String scriptLogDir;

	/**
	 * The id is the model type's bean name, so the model must be set before this is called; the
	 * configuration log messages include it.
	 */
	@Override
	public String getComponentId()
	{
		return getNodeComponentModel().getType().springBeanName();
	}

	/**
	 * Order matters: changes are logged against the incoming delta before it is merged. The log
	 * manager, script directory and activity status each receive the delta rather than the merged
	 * configuration, so they react only to keys present in this update.
	 */
	@Override
	public void updateConfiguration(Configuration configuration)
	{
		logConfigurationChange(configuration);
		this.getConfiguration().applyDelta(configuration);
		getLogManager().reconfigure(configuration);
		setScriptLogDir(configuration);
		processActivityStatus(configuration);
	}

	private void logConfigurationChange(Configuration configuration)
	{
		for ( ConfigurationParameter parameter: configuration.values() )
		{
			// A parameter whose value list is null or empty is logged as a removal; any other
			// parameter is logged as an update with its new values.
			if ( parameter.getValues() == null || parameter.getValues().size() == 0 )
				logInfo(LogMessages.COMPONENT_CONFIGURATION_REMOVED, new Object[]{parameter.getKey().toString(), this.getComponentId()});
			else
			logInfo(LogMessages.COMPONENT_CONFIGURATION_UPDATED, new Object[]{parameter.getKey().toString(), this.getComponentId(),parameter.getValues()});
		}
	}

	/**
	 * Ignores the update when the key is absent, maps to null, or holds an empty value, so the
	 * stored directory is never cleared this way. Otherwise the new value is stored before
	 * subclasses are notified.
	 */
	protected void setScriptLogDir(Configuration configuration) 
	{
		if(!configuration.containsKey(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY))return;
		ConfigurationParameter scriptLogDirConfig = (ConfigurationParameter) configuration.get(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY);
		if(scriptLogDirConfig == null)return;
		String dir = scriptLogDirConfig.getValue();
		if(dir==null || dir.length()==0)
		{
			return;
		}
		setScriptLogDir(dir);
		// allow subclass implementations to receive a change notification
		onScriptLogDirChanged(dir);
	}
	

	/*
	 * Start or stop the component based on a new activity status configuration.
	 * @param configuration the new configuration
	 */
	private void processActivityStatus(Configuration configuration)
	{
		if ( !configuration.containsKey(ConfigurationParameterKey.ACTIVITY_STATUS) ) return;
		
		ConfigurationParameter activityStatusParameter = (ConfigurationParameter) configuration.get(ConfigurationParameterKey.ACTIVITY_STATUS);
		if ( activityStatusParameter == null ) return;
		// A parameter that is present but has no values leaves the state unchanged.
		if ( activityStatusParameter.quantity() <= 0 ) return;
		
		ActivityStatus activityStatus = ActivityStatus.valueOf(activityStatusParameter.getValue());
		if ( activityStatus == null ) return;
		
		// Only transitions act: a STARTED request for a running component, or a STOPPED request
		// for a stopped one, does nothing.
		if ( activityStatus == ActivityStatus.STARTED && !isComponentStarted() ) start();
		if ( activityStatus == ActivityStatus.STOPPED && isComponentStarted() ) stop();
	}

	
	protected Configuration getConfiguration()
	{
		return getNodeComponentContext().getConfiguration();
	}

	protected void setConfiguration(Configuration configuration) 
	{
		getNodeComponentContext().setConfiguration(configuration);
	}
	

	public NodeComponentContext getNodeComponentContext()
	{
		return nodeComponentContext;
	}

	public void setNodeComponentContext(NodeComponentContext nodeComponentContext)
	{
		this.nodeComponentContext = nodeComponentContext;
	}
	

	public LogManager getLogManager()
	{
		return logManager;
	}
	public void setLogManager(LogManager logManager)
	{
		this.logManager = logManager;
	}
	
	/**
	 * Suffix and logger name live in the LogManager, not here, so the log manager must be set
	 * before these accessors are used.
	 */
	public String getLogFileSuffix()
	{
		return getLogManager().getLogFileSuffix();
	}

	public void setLogFileSuffix(String logFileSuffix)
	{
		getLogManager().setLogFileSuffix(logFileSuffix);
	}
	
	public String getLoggerName()
	{
		return getLogManager().getLoggerName();
	}

	public void setLoggerName(String loggerName)
	{
		getLogManager().setLoggerName(loggerName);
	}


	@Override
	public NodeComponentModel getNodeComponentModel()
	{
		return nodeComponentModel;
	}

	@Override
	public void setNodeComponentModel(NodeComponentModel nodeComponent)
	{
		// Also hands the model to the context, so the context must already be set or this call
		// fails.
		this.nodeComponentModel = nodeComponent;
		getNodeComponentContext().setNodeComponentModel(nodeComponent);
	}

	/**
	 * Records STARTED on the model and tells the context; isComponentStarted returns true from
	 * then on until stopped() is called.
	 */
	public void started()
	{
	   getNodeComponentModel().setActivityStatus(ActivityStatus.STARTED);
	   getNodeComponentContext().activityStatusChanged(getNodeComponentModel());
	}

	public void stopped()
	{
		getNodeComponentModel().setActivityStatus(ActivityStatus.STOPPED);
		getNodeComponentContext().activityStatusChanged(getNodeComponentModel());
	}
	
	/**
	 * A missing model counts as not started, and any status other than STARTED also returns false.
	 */
	@Override
	public boolean isComponentStarted()
	{
		if ( getNodeComponentModel() == null ) return false;
		if ( getNodeComponentModel().getActivityStatus() == ActivityStatus.STARTED ) return true;
		return false;
	}

	@Override
	public boolean isDeviceEngineComponent()
	{
		return getNodeComponentModel().isDeviceEngine();
	}

	public int getMessageProcessingThreadPoolSize()
	{
		return messageProcessingThreadPoolSize;
	}

	public int getMessageProcessingMaxThreadPoolSize()
	{
		return messageProcessingMaxThreadPoolSize;
	}

	public long getMessageProcessingIdleThreadTimeout()
	{
		return messageProcessingIdleThreadTimeout;
	}

	public void setMessageProcessingThreadPoolSize(int messageProcessingThreadPoolSize)
	{
		this.messageProcessingThreadPoolSize = messageProcessingThreadPoolSize;
	}

	public void setMessageProcessingMaxThreadPoolSize(int messageProcessingMaxThreadPoolSize)
	{
		this.messageProcessingMaxThreadPoolSize = messageProcessingMaxThreadPoolSize;
	}

	public void setMessageProcessingIdleThreadTimeout(long messageProcessingIdleThreadTimeout)
	{
		this.messageProcessingIdleThreadTimeout = messageProcessingIdleThreadTimeout;
	}

	/**
	 * Runs after a new script log directory has been stored; the base version does nothing.
	 */
	protected void onScriptLogDirChanged(String scriptLogDir)
	{
	}

	public synchronized String getScriptLogDir()
	{
		return scriptLogDir;
	}

	private synchronized void setScriptLogDir(String scriptLogDir)
	{
		this.scriptLogDir = scriptLogDir;
	}
	
}
