package com.mitebex.apex.component.node;

import com.mitebex.apex.component.LogManager;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.foundation.FoundationObject;

import java.util.Iterator;

/**
 * Base implementation of NodeComponent.
 */
public abstract class NodeComponentImpl extends FoundationObject implements
		NodeComponent {

	// Default pool size for handling processing of messages.
	private static final int DEFAULT_MESSAGE_PROCESSING_THREAD_POOL_SIZE = 10;

	// Directory for script log files
	private String scriptLogDir;

	private NodeComponentModel nodeComponentModel;
	private LogManager logManager;
	private NodeComponentContext nodeComponentContext;

	// Number of threads to use for processing.
	private int messageProcessingThreadPoolSize = DEFAULT_MESSAGE_PROCESSING_THREAD_POOL_SIZE;

	public NodeComponentImpl() {
	}

	/**
	 * Get the component id, which is based on the type of the component.
	 * 
	 * @return the bean name of the type of component
	 */
	@Override
	public String getComponentId() {
		return getNodeComponentModel().getType().springBeanName();
	}

	/**
	 * Apply a delta update to local configuration and sub-components.
	 * 
	 * @param config
	 *            the delta configuration
	 */
	@Override
	public void updateConfiguration(Configuration config) {
		// Log each item that is changing, so operator knows what actually
		// changed.
		logConfigurationChange(config);

		// apply this delta update locally.
		this.getConfiguration().applyDelta(config);

		// reconfigure any changes in log settings.
		this.getLogManager().reconfigure(config);

		// check for directory containing script files
		setScriptLogDir(config);

		// start or stop this component if running state changed.
		processActivityStatus(config);
	}

	// log each parameter and value that is changing in the configuration.
	private void logConfigurationChange(Configuration config) {
		Iterator<ConfigurationParameter> it = config.values().iterator();
		while (it.hasNext()) {
			ConfigurationParameter nextParam = it.next();

			// A parameter without values has been removed from the
			// configuration
			if ((nextParam.getValues() == null)
					|| (nextParam.getValues().size() == 0)) {
				logInfo(LogMessages.COMPONENT_CONFIGURATION_REMOVED, nextParam
						.getKey().toString(), getComponentId());
			} else {
				logInfo(LogMessages.COMPONENT_CONFIGURATION_UPDATED, nextParam
						.getKey().toString(), getComponentId(), nextParam
						.getValues());
			}
		}
	}

	/**
	 * Record the script log directory if the configuration contains a
	 * non-empty one, and notify subclasses of it.
	 */
	protected void setScriptLogDir(Configuration config) {
		if (!config
				.containsKey(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY)) {
			return;
		}

		ConfigurationParameter param = config
				.get(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY);
		if (param == null) {
			return;
		}

		String newDirectory = param.getValue();
		if (newDirectory != null && newDirectory.length() != 0) {
			// record the new script log dir in this node.
			setScriptLogDir(newDirectory);

			// let subclasses react to the new script log directory.
			onScriptLogDirChanged(newDirectory);
		}
	}

	// Start, stop or leave the current run state of this component, based on
	// configuration and current run state.
	private void processActivityStatus(Configuration config) {
		if (!config.containsKey(ConfigurationParameterKey.ACTIVITY_STATUS)) {
			return;
		}

		ConfigurationParameter activityStatusParam = config
				.get(ConfigurationParameterKey.ACTIVITY_STATUS);
		if (null == activityStatusParam) {
			return;
		}

		if (activityStatusParam.quantity() <= 0) {
			return;
		}

		ActivityStatus activityStatus = ActivityStatus
				.valueOf(activityStatusParam.getValue());
		if (null == activityStatus) {
			return;
		}

		if (activityStatus == ActivityStatus.STARTED) {
			if (false == isComponentStarted()) {
				start();
			}
		}

		if (activityStatus == ActivityStatus.STOPPED) {
			if (true == isComponentStarted()) {
				stop();
			}
		}
	}

	protected Configuration getConfiguration() {
		return getNodeComponentContext().getConfiguration();
	}

	protected void setConfiguration(Configuration configuration) {
		getNodeComponentContext().setConfiguration(configuration);
	}

	/**
	 * @return the nodeComponentContext
	 */
	public NodeComponentContext getNodeComponentContext() {
		return nodeComponentContext;
	}

	/**
	 * @param nodeComponentContext
	 *            the nodeComponentContext to set
	 */
	public void setNodeComponentContext(
			NodeComponentContext nodeComponentContext) {
		this.nodeComponentContext = nodeComponentContext;
	}

	public LogManager getLogManager() {
		return logManager;
	}

	public void setLogManager(LogManager logManager) {
		this.logManager = logManager;
	}

	public String getLogFileSuffix() {
		return getLogManager().getLogFileSuffix();
	}

	public void setLogFileSuffix(String logFileSuffix) {
		getLogManager().setLogFileSuffix(logFileSuffix);
	}

	public String getLoggerName() {
		return getLogManager().getLoggerName();
	}

	public void setLoggerName(String loggerName) {
		getLogManager().setLoggerName(loggerName);
	}

	@Override
	public NodeComponentModel getNodeComponentModel() {
		return nodeComponentModel;
	}

	@Override
	public void setNodeComponentModel(NodeComponentModel nodeComponentModel) {
		this.nodeComponentModel = nodeComponentModel;
		getNodeComponentContext().setNodeComponentModel(nodeComponentModel);
	}

	/**
	 * To be called after a component has started so that its status can be
	 * updated
	 */
	public void started() {
		getNodeComponentModel().setActivityStatus(ActivityStatus.STARTED);
		getNodeComponentContext().activityStatusChanged(
				getNodeComponentModel());
	}

	/**
	 * To be called after a component has stopped so that its status can be
	 * updated
	 */
	public void stopped() {
		getNodeComponentModel().setActivityStatus(ActivityStatus.STOPPED);
		getNodeComponentContext().activityStatusChanged(
				getNodeComponentModel());
	}

	@Override
	public boolean isComponentStarted() {
		if (null == getNodeComponentModel()) {
			return false;
		}

		return (getNodeComponentModel().getActivityStatus() == ActivityStatus.STARTED) ? true
				: false;
	}

	@Override
	public boolean isDeviceEngineComponent() {
		return getNodeComponentModel().isDeviceEngine();
	}

	public int getMessageProcessingThreadPoolSize() {
		return messageProcessingThreadPoolSize;
	}

	public void setMessageProcessingThreadPoolSize(
			int messageProcessingThreadPoolSize) {
		this.messageProcessingThreadPoolSize = messageProcessingThreadPoolSize;
	}

	protected void onScriptLogDirChanged(String newFolder) {
		// subclasses may react to a new script log directory
	}

	public synchronized String getScriptLogDir() {
		return scriptLogDir;
	}

	private synchronized void setScriptLogDir(String newFolder) {
		this.scriptLogDir = newFolder;
	}
}
