/*
 * Serves node components by delegating lookup, save, removal and status updates to
 * NodeComponentDAO, and reports device-engine figures for the whole system. Active engine counts
 * come from the node component DAO, while per-node thread counts come from the configuration DAO,
 * so the two numbers have different sources. The two category dispatchers map TEXT, VOICE, SIP and
 * BES onto one component type each, except text, which covers every type in
 * ComponentType.TEXT_DEVICE_ENGINES. The DAOs are set through setters and must be in place before
 * use.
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

public class NodeComponentServiceImpl implements NodeComponentService {
    private NodeComponentDAO nodeComponentDAO;
    private NodeComponentDAO nodeComponentJDBCDAO;
    private ConfigurationDAO configurationDAO;

    public SortedSet<NodeComponentModel> getAllComponentsForNode(Node node) {
        List nodeComponents = getNodeComponentDAO().getAllComponentsForNode(node);

        // Copies the raw DAO list into a TreeSet, which orders by NodeComponentModel's natural
        // ordering. Elements that compare as equal collapse into one, and a non-Comparable element
        // makes construction throw ClassCastException.
        return new TreeSet<NodeComponentModel>(nodeComponents);
    }

    public NodeComponentModel getNodeComponentById(String nodeComponentId) {
        // Parses the ID as a decimal long; null or non-numeric text throws NumberFormatException
        // before the DAO is reached.
        return getNodeComponentDAO().getNodeComponentById(new Long(nodeComponentId));
    }

    public NodeComponentModel createNodeComponent(String type) {
        return null;
    }

    public void saveOrUpdate(NodeComponentModel nodeComponent) {
        getNodeComponentDAO().saveOrUpdate(nodeComponent);
    }
    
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


    public int getSystemRunningComponentCount(ComponentType[] types) {
        return getNodeComponentDAO().getSystemRunningComponentCount(types);
    }


    public int getSystemDeviceEngineCount() {
        return getNodeComponentDAO().getSystemDeviceEngineCount();
    }


    public Integer getSystemActiveDeviceEngineCount(DeviceEngineCategoryType engineType) {

        // Switching on a null category throws NullPointerException. A category outside the four
        // cases falls through and the method returns null, which the Integer return type allows;
        // the int results of the branches are boxed.
        switch (engineType) {

            case TEXT: return getSystemActiveTextEngineCount();
            case VOICE: return getSystemActiveVoiceEngineCount();
            case SIP: return getSystemActiveSIPEngineCount();
            case BES: return getSystemActiveBESEngineCount();
        }

        // Didn't recognize the given type
        return null;
    }

    public Integer getSystemActiveDeviceEngineThreadCount(DeviceEngineCategoryType engineType, long nodeId ) {
        // Dispatches the same way as the count method, but each branch reads the thread figure for
        // the given node.
        switch (engineType) {

            case TEXT: return getSystemActiveTextEngineThreadCount(nodeId);
            case VOICE: return getSystemActiveVoiceEngineThreadCount(nodeId);
            case SIP: return getSystemActiveSIPEngineThreadCount(nodeId);
            case BES: return getSystemActiveBESEngineThreadCount(nodeId);
        }

        // Didn't recognize the given type
        return null;
    }



    public int getSystemActiveVoiceEngineCount() {
        // Wraps the single phone engine type in an array so the array-based DAO count method
        // serves every category.
        return getNodeComponentDAO().getSystemActiveComponentCount(new ComponentType[] {ComponentType.PHONE_DEVICE_ENGINE});
    }

    public int getSystemActiveVoiceEngineThreadCount(long nodeId) {
        // Reads the thread figure for this node from the configuration DAO, not from the node
        // component DAO used by the count methods.
        return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[] {ComponentType.PHONE_DEVICE_ENGINE},nodeId);
    }

    public int getSystemActiveTextEngineCount() {
        return getNodeComponentDAO().getSystemActiveComponentCount(getTextComponentsArray());
    }

    public int getSystemActiveTextEngineThreadCount(long nodeId) {
        return getConfigurationDAO().getConfiguredThreadCountForTypes(getTextComponentsArray(),nodeId);
    }

    public int getSystemActiveSIPEngineCount() {
        return getNodeComponentDAO().getSystemActiveComponentCount(new ComponentType[] {ComponentType.SIP_DEVICE_ENGINE});
    }

    public int getSystemActiveSIPEngineThreadCount(long nodeId) {
        return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[] {ComponentType.SIP_DEVICE_ENGINE},nodeId);
    }

    public int getSystemActiveBESEngineCount() {
        return getNodeComponentDAO().getSystemActiveComponentCount(new ComponentType[] {ComponentType.BES_DEVICE_ENGINE});
    }

    public int getSystemActiveBESEngineThreadCount(long nodeId) {
        return getConfigurationDAO().getConfiguredThreadCountForTypes(new ComponentType[] {ComponentType.BES_DEVICE_ENGINE},nodeId);
    }

    public void updateStatus(NodeComponentModel component, ActivityStatus status) {
        getNodeComponentDAO().updateStatus(component, status);
    }

    /**
     * This method returns the text components in the component types returned by <I>ComponentType.TEXT_DEVICE_ENGINES</I>.
     *
     * @return the array of ComponentTypes that corresponds to the text devices
     */
    private ComponentType[] getTextComponentsArray() {
        // Copies the TEXT_DEVICE_ENGINES collection into a newly built typed array on each call,
        // casting every element; an empty collection yields an empty array.
        Object[] objArray = ComponentType.TEXT_DEVICE_ENGINES.toArray();
        ComponentType[] ctArray = new ComponentType[objArray.length];
        for (int x = 0; x < objArray.length; x++) {
            ctArray[x] = (ComponentType)objArray[x];
        }
        return ctArray;
    }
}
