/*
 * Service layer over node component data. Lookups, saves, removals, status updates and system-wide
 * counts go to the NodeComponentDAO, while per-node thread counts come from the ConfigurationDAO.
 * The DAOs arrive through setters after the no-argument constructor, so they must be set before
 * any method runs; until then every delegating call throws NullPointerException. The category
 * methods dispatch on DeviceEngineCategoryType to one count method per engine kind. Each of those
 * passes an array of that kind's ComponentType values, and the text kind passes every value in
 * TEXT_DEVICE_ENGINES.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.DeviceEngineCategoryType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.services.view.NodeComponentService;

import java.util.List;

public class NodeComponentServiceImpl implements NodeComponentService {

	/**
	 * Backs every delegating lookup, save, remove and count here; null until setNodeComponentDAO
	 * is called.
	 */
	private NodeComponentDAO nodeComponentDAO;
	private NodeComponentDAO nodeComponentJDBCDAO;
	/**
	 * Source of the configured thread counts used by the per-node thread-count methods.
	 */
	private ConfigurationDAO configurationDAO;
	
	public NodeComponentServiceImpl() {
		super();
	}

	@Override
	public List<NodeComponentModel> getAllComponentsForNode(Node node) {
		return getNodeComponentDAO().getAllComponentsForNode(node);
	}

	@Override
	public NodeComponentModel getNodeComponentById(String nodeComponentId) {
		// The id is parsed with Long.valueOf, so a null or non-numeric string throws
		// NumberFormatException before the DAO is reached.
		return getNodeComponentDAO().getNodeComponentById(Long.valueOf(nodeComponentId));
	}

	@Override
	public NodeComponentModel createNodeComponent(String type) {
		return null;
	}

	@Override
	public void saveOrUpdate(NodeComponentModel nodeComponent) {
		getNodeComponentDAO().saveOrUpdate(nodeComponent);
	}

	@Override
	public void remove(NodeComponentModel nodeComponent) {
		getNodeComponentDAO().remove(nodeComponent);
	}

	public NodeComponentDAO getNodeComponentDAO() {
		return nodeComponentDAO;
	}

	public void setNodeComponentDAO(NodeComponentDAO nodeComponentDAO) {
		this.nodeComponentDAO = nodeComponentDAO;
	}

	public NodeComponentDAO getNodeComponentJDBCDAO() {
		return nodeComponentJDBCDAO;
	}

	public void setNodeComponentJDBCDAO(NodeComponentDAO nodeComponentJDBCDAO) {
		this.nodeComponentJDBCDAO = nodeComponentJDBCDAO;
	}

    public ConfigurationDAO getConfigurationDAO() {
        return configurationDAO;
    }

    public void setConfigurationDAO(ConfigurationDAO configurationDAO) {
        this.configurationDAO = configurationDAO;
    }

    @Override
    public int getSystemRunningComponentCount(ComponentType[] types) {
        return getNodeComponentDAO().getSystemRunningComponentCount(types);
    }

    @Override
    public int getSystemDeviceEngineCount() {
        return getNodeComponentDAO().getSystemDeviceEngineCount();
    }

    @Override
    public String getDeviceEngineHealthMonitorStatus(ComponentType type, long nodeId) {
        return getNodeComponentDAO().getDeviceEngineHealthMonitorStatus(type, nodeId);
    }

    @Override
    public String getDeviceEngineFailureMessage(ComponentType componentType, long nodeId) {
        return getNodeComponentDAO().getDeviceEngineFailureMessage(componentType, nodeId);
    }

    @Override
    public int getDeviceEngineMonitorThreshold(ComponentType componentType,  long nodeId) {
        return getNodeComponentDAO().getDeviceEngineMonitorThreshold(componentType, nodeId);
    }

    @Override
    public List<ComponentType> getSystemRunningComponentTypes() {
        return getNodeComponentDAO().getSystemRunningComponentTypes();
    }

    @Override
    public Integer getSystemActiveDeviceEngineCount(DeviceEngineCategoryType engineType) {
        // A null engineType throws NullPointerException at the switch; a category not listed falls
        // through to null, so callers that unbox the Integer must check for it.
        switch(engineType) {
            case TEXT:
                return getSystemActiveTextEngineCount();
            case SIP:
                return getSystemActiveSIPEngineCount();
            case BES:
                return getSystemActiveBESEngineCount();
            case APPLE_PUSH:
                return getSystemActiveAppleEngineCount();
            case HTTP_CLIENT:
                return getSystemActiveHTTPEngineCount();
        }
        return null;
    }

    @Override
    public Integer getSystemActiveDeviceEngineThreadCount(DeviceEngineCategoryType engineType, long nodeId) {
        // Same mapping as above, but for configured thread counts on the given node; unlisted
        // categories also yield null.
        switch(engineType) {
            case TEXT:
                return getSystemActiveTextEngineThreadCount(nodeId);
            case SIP:
                return getSystemActiveSIPEngineThreadCount(nodeId);
            case BES:
                return getSystemActiveBESEngineThreadCount(nodeId);
            case APPLE_PUSH:
                return getSystemActiveAppleEngineThreadCount(nodeId);
            case HTTP_CLIENT:
                return getSystemActiveHTTPEngineThreadCount(nodeId);
        }
        return null;
    }

    @Override
    public int getSystemActiveTextEngineCount() {
        // All text engine types go to the DAO in one call, so if TEXT_DEVICE_ENGINES holds two
        // types, both are counted together.
        return getNodeComponentDAO().getSystemActiveComponentCount(getTextComponentsArray());
    }

    @Override
    public int getSystemActiveTextEngineThreadCount(long nodeId) {
        // Configured thread count for all text engine types on nodeId, taken from configuration
        // rather than from running components.
        return getConfigurationDAO().getConfiguredThreadCountForTypes(getTextComponentsArray(), nodeId);
    }

    @Override
    public int getSystemActiveSIPEngineCount() {
        // A single-element array; the SIP, BES, Apple and HTTP methods below follow this same
        // pattern, each with its own engine type.
        return getNodeComponentDAO().getSystemActiveComponentCount(new ComponentType[] {ComponentType.SIP_DEVICE_ENGINE});
    }

    @Override
    public int getSystemActiveSIPEngineThreadCount(long nodeId) {
        return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[] {ComponentType.SIP_DEVICE_ENGINE}, nodeId);
    }

    @Override
    public int getSystemActiveBESEngineCount() {
        return getNodeComponentDAO().getSystemActiveComponentCount(new ComponentType[] {ComponentType.BES_DEVICE_ENGINE});
    }

    @Override
    public int getSystemActiveBESEngineThreadCount(long nodeId) {
        return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[] {ComponentType.BES_DEVICE_ENGINE}, nodeId);
    }

    @Override
    public int getSystemActiveAppleEngineCount() {
        return getNodeComponentDAO().getSystemActiveComponentCount(new ComponentType[] {ComponentType.APPLE_PUSH_DEVICE_ENGINE});
    }

    @Override
    public int getSystemActiveAppleEngineThreadCount(long nodeId) {
        return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[] {ComponentType.APPLE_PUSH_DEVICE_ENGINE}, nodeId);
    }

    @Override
    public int getSystemActiveHTTPEngineCount() {
        return getNodeComponentDAO().getSystemActiveComponentCount(new ComponentType[] {ComponentType.HTTP_CLIENT_DEVICE_ENGINE});
    }

    @Override
    public int getSystemActiveHTTPEngineThreadCount(long nodeId) {
        return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[] {ComponentType.HTTP_CLIENT_DEVICE_ENGINE}, nodeId);
    }

    @Override
    public void updateStatus(NodeComponentModel component, ActivityStatus status) {
        getNodeComponentDAO().updateStatus(component, status);
    }

    /**
     * toArray() with no argument returns Object[], so the elements are cast one by one into a
     * typed array, in the collection's iteration order; an element that is not a ComponentType
     * would throw ClassCastException.
     */
    private ComponentType[] getTextComponentsArray() {
        Object[] rawArray = ComponentType.TEXT_DEVICE_ENGINES.toArray();
        ComponentType[] textComponents = new ComponentType[rawArray.length];
        for(int x = 0; x < rawArray.length; x++) {
            textComponents[x] = (ComponentType) rawArray[x];
        }
        return textComponents;
    }
}
