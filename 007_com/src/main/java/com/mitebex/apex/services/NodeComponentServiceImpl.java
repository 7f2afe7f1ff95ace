/*
 * Serves node component queries and updates by passing them to DAOs that are set from outside.
 * Lookups, saves, removals, status changes and engine counts go to the node component DAO.
 * Configured thread counts for a node come from the configuration DAO. The two category methods
 * map a device engine category to a per-category method, which builds the array of component types
 * for that category and passes it to a DAO. The DAOs are set through setters and read through
 * getters, so they must be set before any service method runs.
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
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * @see NodeComponentService
 *
 */
public class NodeComponentServiceImpl implements NodeComponentService {
    /**
     * Backs every lookup, save, removal, status update and running or active component count in
     * this class.
     */
    private NodeComponentDAO nodeComponentDAO;
    private NodeComponentDAO nodeComponentJDBCDAO;
    /**
     * Used only to read configured thread counts for a given node.
     */
    private ConfigurationDAO configurationDAO;

    @SuppressWarnings("unchecked")
    @Override
    public SortedSet<NodeComponentModel> getAllComponentsForNode(Node node) {

        // The DAO returns a raw list, and the unchecked suppression above covers passing it into
        // the typed TreeSet.
        List components = getNodeComponentDAO().getAllComponentsForNode(node);

        //Sort the components by their natural order.
        SortedSet<NodeComponentModel> sortedComponents = new TreeSet<NodeComponentModel>(components);

        // The TreeSet orders by the models' compareTo, so models that compare equal collapse to
        // one entry, and an empty list gives an empty set.
        return sortedComponents;
    }

    @Override
    public NodeComponentModel getNodeComponentById(String id) {
        // The id must parse as a decimal long; text such as "abc", or null, throws
        // NumberFormatException before the DAO is reached.
        Long lid = new Long(id);
        return getNodeComponentDAO().getNodeComponentById(lid);
    }

    @Override
    public void saveOrUpdate(NodeComponentModel transientInstance) {
        getNodeComponentDAO().saveOrUpdate(transientInstance);
    }

    @Override
    public void remove(NodeComponentModel detachedInstance) {
        getNodeComponentDAO().remove(detachedInstance);
    }

    @Override
    public NodeComponentModel createNodeComponent(String componentTypeName) {
        return null;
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

    public void setNodeComponentJDBCDAO(
            NodeComponentDAO nodeComponentJDBCDAO) {
        this.nodeComponentJDBCDAO = nodeComponentJDBCDAO;
    }

    public ConfigurationDAO getConfigurationDAO() {
        return configurationDAO;
    }

    public void setConfigurationDAO(ConfigurationDAO configurationDAO) {
        this.configurationDAO = configurationDAO;
    }

    @Override
    public int getSystemRunningComponentCount(ComponentType[] type) {
        return getNodeComponentDAO().getSystemRunningComponentCount(type);
    }

    @Override
    public int getSystemDeviceEngineCount() {
		return getNodeComponentDAO().getSystemDeviceEngineCount();
	}

	@Override
    public Integer getSystemActiveDeviceEngineCount(DeviceEngineCategoryType type) {
        // Switching on a null category throws NullPointerException. A category not listed here
        // yields null, which is why the return type is Integer; the int results of the branches
        // are boxed.
        switch(type) {
            case VOICE:
                return getSystemActiveVoiceEngineCount();
            case TEXT:
                return getSystemActiveTextEngineCount();
            case SIP:
                return getSystemActiveSIPEngineCount();
            case BES:
                return getSystemActiveBESEngineCount();
            default:
                return null;
        }
    }

	@Override
	public Integer getSystemActiveDeviceEngineThreadCount(DeviceEngineCategoryType type, long nodeId) {
		// Dispatches the same way as the active count method above, but each branch reads the
		// configured thread count for the given node.
		switch(type) {
			case VOICE:
				return getSystemActiveVoiceEngineThreadCount(nodeId);
			case TEXT:
				return getSystemActiveTextEngineThreadCount(nodeId);
			case SIP:
				return getSystemActiveSIPEngineThreadCount(nodeId);
			case BES:
				return getSystemActiveBESEngineThreadCount(nodeId);
			default:
				return null;
		}
	}
    @Override
    public int getSystemActiveVoiceEngineCount() {
        // Voice engines are counted as the single phone device engine type.
        return getNodeComponentDAO().getSystemActiveComponentCount(new ComponentType[]{ComponentType.PHONE_DEVICE_ENGINE});
    }

    /**
     * Copies the text device engine types into a typed array in the order toArray returns them;
     * for example, two types fill indices 0 and 1 of a length-two array. Each element is cast, so
     * an element that is not a ComponentType would throw ClassCastException.
     */
    private ComponentType[] getTextComponentsArray(){
        ComponentType[] cTypeArray = new ComponentType[ComponentType.TEXT_DEVICE_ENGINES.toArray().length];
        int index = 0;
        for(Object comp:ComponentType.TEXT_DEVICE_ENGINES.toArray()){
            cTypeArray[index++] =  (ComponentType)comp;
        }
        return(cTypeArray);
    }
    @Override
    public int getSystemActiveTextEngineCount() {
        ComponentType[] componentArray = getTextComponentsArray();
        // All text engine types go to the DAO in one call, so the result is a single total across
        // them.
        return getNodeComponentDAO().getSystemActiveComponentCount(componentArray);
    }
    @Override
    public int getSystemActiveSIPEngineCount() {
        return getNodeComponentDAO().getSystemActiveComponentCount(new ComponentType[]{ComponentType.SIP_DEVICE_ENGINE});
    }
    @Override
    public int getSystemActiveBESEngineCount() {
        return getNodeComponentDAO().getSystemActiveComponentCount(new ComponentType[]{ComponentType.BES_DEVICE_ENGINE});
    }
	@Override
	public int getSystemActiveVoiceEngineThreadCount(long nodeId) {
		// The node id limits the count to that node's configuration, and voice again maps to the
		// phone device engine type.
		return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[]{ComponentType.PHONE_DEVICE_ENGINE},nodeId);
	}
	@Override
	public int getSystemActiveTextEngineThreadCount(long nodeId) {
		// Rebuilds the text type array on each call, from the same source as the active count
		// method, so both cover the same types.
		return getConfigurationDAO().getConfiguredThreadCountForTypes(getTextComponentsArray(), nodeId);
	}
	@Override
	public int getSystemActiveSIPEngineThreadCount(long nodeId) {
		return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[]{ComponentType.SIP_DEVICE_ENGINE}, nodeId);
	}
	@Override
	public int getSystemActiveBESEngineThreadCount(long nodeId) {
		return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[]{ComponentType.BES_DEVICE_ENGINE}, nodeId);
	}

    @Override
    public void updateStatus(NodeComponentModel component, ActivityStatus status) {
        // Storing the new status is left entirely to the DAO.
        getNodeComponentDAO().updateStatus(component, status);
    }
}
