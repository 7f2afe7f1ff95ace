/*
 * Keeps one node's configuration in memory and notifies registered listeners when the stored copy
 * changes. initialize resolves the node id from the bootstrap data and the connection's config
 * index, then loads the node's stored parameters through the node service. It writes the bootstrap
 * log and script log directories to the store when they are missing, then merges the bootstrap
 * values on top. Each listener is recorded with an optional component type and gets the effective
 * parameters for that type as a baseline. A later check event reloads the store, merges the
 * bootstrap values again and passes listeners the delta for their type.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.dao.DatabaseConnection;
import com.mitebex.apex.dao.NodeBootstrapConfiguration;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.services.view.NodeService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NodeConfiguratorImpl extends NodeSubcomponentImpl implements NodeConfigurator {

	/**
	 * Source of the bootstrap configuration and of the node id lookup; it must be set before
	 * initialize runs.
	 */
	private NodeBootstrapConfiguration nodeInfo;
	private DatabaseConnection connectionInfo;
	/**
	 * Merged map of stored and bootstrap parameters. initialize and each check event replace the
	 * whole map rather than editing it, so a check event can keep the previous instance to compare
	 * against.
	 */
	private QualifiedConfigurationParameterMap nodeConfiguration;
	/**
	 * Each listener is paired with the component type it filters on. The list is created in
	 * initialize, so registration must come after initialize.
	 */
	private List<RegisteredConfigurationActivityListener> registeredListeners;
	private NodeService nodeService;
	private long nodeId;

	/**
	 * The node id is set first because both persist helpers build their keys from getNodeId().
	 */
	public synchronized void initialize() {
		Configuration bootstrapConfig = getNodeInfo().getNodeBootstrapConfiguration();
		setNodeId(getBootstrapNodeId());

		QualifiedConfigurationParameterMap loadedConfig = getNodeService().loadConfiguration(getNodeId());

		// Both lookups run against the stored map before the bootstrap values are merged in.
		persistLogDirectoryIfNecessary(bootstrapConfig, loadedConfig);
		persistScriptLogDirectoryIfNecessary(bootstrapConfig, loadedConfig);

		// bootstrap values are merged over the values loaded for this node
		loadedConfig.add(bootstrapConfig.values());
		setNodeConfiguration(loadedConfig);
		// A fresh list replaces any earlier one, so calling initialize again drops existing
		// registrations.
		setRegisteredListeners(new ArrayList<RegisteredConfigurationActivityListener>());
	}

	// stores the bootstrap log directory for this node when none has been stored yet
	private void persistLogDirectoryIfNecessary(Configuration bootstrapConfig, QualifiedConfigurationParameterMap loadedConfig) {
		QualifiedConfigurationParameterKey lmLogDirKey = new QualifiedConfigurationParameterKey();
		lmLogDirKey.setNodeId(getNodeId());
		lmLogDirKey.setParameterKey(ConfigurationParameterKey.LM_LOG_DIRECTORY);

		QualifiedConfigurationParameter loadedLmLogDir = loadedConfig.get(lmLogDirKey);

		if (loadedLmLogDir != null) {
			return;
		}
		String lmLogDirValue = bootstrapConfig.get(ConfigurationParameterKey.LM_LOG_DIRECTORY).getString();
		loadedLmLogDir = new QualifiedConfigurationParameter(lmLogDirKey, lmLogDirValue);

		// Only the store is written here; the value reaches the in-memory map through the
		// bootstrap merge that follows in initialize.
		getNodeService().saveOrUpdate(loadedLmLogDir);
	}

	// stores the bootstrap script log directory for this node when none has been stored yet
	private void persistScriptLogDirectoryIfNecessary(Configuration bootstrapConfig, QualifiedConfigurationParameterMap loadedConfig) {
		QualifiedConfigurationParameterKey scriptLogDirKey = new QualifiedConfigurationParameterKey();
		scriptLogDirKey.setNodeId(getNodeId());
		scriptLogDirKey.setParameterKey(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY);

		QualifiedConfigurationParameter loadedScriptLogDir = loadedConfig.get(scriptLogDirKey);

		if (loadedScriptLogDir != null) {
			return;
		}

		String scriptLogDirValue = bootstrapConfig.get(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY).getString();
		loadedScriptLogDir = new QualifiedConfigurationParameter(scriptLogDirKey, scriptLogDirValue);
		// As above, loadedConfig itself is not changed by this save.
		getNodeService().saveOrUpdate(loadedScriptLogDir);
	}

	@Override
	public synchronized Configuration registerForConfigurationActivity(ConfigurationActivityListener listener) {
		// Registers with a null component type.
		return registerForConfigurationActivity(listener, null);
	}

	@Override
	public synchronized Configuration registerForConfigurationActivity(ConfigurationActivityListener listener, ComponentType listeningComponentType) {
		RegisteredConfigurationActivityListener reqListener = new RegisteredConfigurationActivityListener(listener, listeningComponentType);
		getRegisteredListeners().add(reqListener);
		// The returned configuration is the listener's baseline; later deltas for its type are
		// computed against the map that is current at each check.
		return getNodeConfiguration().getEffectiveParameters(getNodeId(), listeningComponentType);
	}

	@Override
	public synchronized void deregisterForConfigurationActivity(ConfigurationActivityListener listener) {
		int flowFlag = NodeManager.z;
		Iterator<RegisteredConfigurationActivityListener> itr = getRegisteredListeners().iterator();
		// when the flag is set, the first element is taken without checking hasNext
		boolean skipCheck = flowFlag != 0;
		while (skipCheck || itr.hasNext()) {
			skipCheck = false;
			RegisteredConfigurationActivityListener regisListener = itr.next();
			if (regisListener.getListener() == listener) {
				itr.remove();
			}
		}
	}

	@Override
	public synchronized void onCheckConfigurationActivityEvent() {
		int flowFlag = NodeManager.z;
		QualifiedConfigurationParameterMap loadedConfig = getNodeService().loadConfiguration(getNodeId());
		QualifiedConfigurationParameterMap oldConfig = getNodeConfiguration();
		loadedConfig.add(getNodeInfo().getNodeBootstrapConfiguration().values());
		setNodeConfiguration(loadedConfig);
		Iterator<RegisteredConfigurationActivityListener> itr = getRegisteredListeners().iterator();
		// when the flag is set, the first element is taken without checking hasNext
		boolean skipCheck = flowFlag != 0;
		while (skipCheck || itr.hasNext()) {
			skipCheck = false;
			RegisteredConfigurationActivityListener regisListener = itr.next();
			ComponentType listeningComponentType = regisListener.getComponentType();
			Configuration oldSubsetConfig = oldConfig.getEffectiveParameters(getNodeId(), listeningComponentType);
			Configuration newSubsetConfig = loadedConfig.getEffectiveParameters(getNodeId(), listeningComponentType);
			Configuration deltaSubsetConfig = oldSubsetConfig.getDelta(newSubsetConfig);
			// listeners are only told about changes that affect their component type
			if (flowFlag != 0 || !deltaSubsetConfig.isEmpty()) {
				regisListener.getListener().updateConfiguration(deltaSubsetConfig);
			}
		}
	}

	@Override
	public synchronized void updateParameter(QualifiedConfigurationParameter parameter) {
		QualifiedConfigurationParameter dbParam = getNodeConfiguration().get(parameter.getKey());
		if (dbParam != null) {
			dbParam.setValues(parameter.getValues());
			getNodeService().saveOrUpdate(dbParam);
			getNodeConfiguration().put(dbParam.getKey(), dbParam);
			if (NodeManager.z == 0) {
				return;
			}
		}
		// Used for keys not yet in the map; the caller's own object is saved and stored.
		getNodeService().saveOrUpdate(parameter);
		getNodeConfiguration().put(parameter.getKey(), parameter);
	}

	/**
	 * Removes the key only from memory and notifies no listener. If the store still holds the key,
	 * the next check event's reload brings it back.
	 */
	public synchronized void clearParameter(QualifiedConfigurationParameter parameter) {
		getNodeConfiguration().remove(parameter.getKey());
	}

	public NodeService getNodeService() {
		return nodeService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	private long getNodeId() {
		return nodeId;
	}

	private void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	private QualifiedConfigurationParameterMap getNodeConfiguration() {
		return nodeConfiguration;
	}

	private void setNodeConfiguration(QualifiedConfigurationParameterMap nodeConfiguration) {
		this.nodeConfiguration = nodeConfiguration;
	}

	private List<RegisteredConfigurationActivityListener> getRegisteredListeners() {
		return registeredListeners;
	}

	private void setRegisteredListeners(List<RegisteredConfigurationActivityListener> registeredListeners) {
		this.registeredListeners = registeredListeners;
	}

	public NodeBootstrapConfiguration getNodeInfo() {
		return nodeInfo;
	}

	public void setNodeInfo(NodeBootstrapConfiguration nodeInfo) {
		this.nodeInfo = nodeInfo;
	}

	public DatabaseConnection getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(DatabaseConnection connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	@Override
	public long getBootstrapNodeId() {
		return getNodeInfo().getNodeId(getConnectionInfo().getConfigIndex());
	}
}
