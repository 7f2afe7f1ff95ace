package com.mitebex.apex.dao;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.location.Node;

import java.util.List;

/**
 * Provides various RDMS CRUD operations and some aggregate information about node components.
 *
 */
public interface NodeComponentDAO {
    /**
     * Retrieves the list of components for the specified node.
     *
     * @param node The node to retrieve info for
     * @return List of NodeComponents that the model for the node supports
     */
    List<NodeComponentModel> getAllComponentsForNode(Node node);

    /**
     * Get's a component by Id.
     *
     * @param id
     *            Long
     * @return NodeComponentModel
     */
    NodeComponentModel getNodeComponentById(Long id);

    /**
     * Save/update NodeComponentModel.
     *
     * @param nodeComponentModel NodeComponentModel
     */
    void saveOrUpdate(NodeComponentModel nodeComponentModel);

    /**
     * Remove NodeComponentModel.
     *
     * @param nodeComponentModel NodeComponentModel
     */
    void remove(NodeComponentModel nodeComponentModel);

    /**
     * This method will return the number of DEs that a System has.
     *
     * @return int - number of DEs in a System
     */
    int getSystemDeviceEngineCount();

    /**
     * This method will return the number of active components that a System supports for the
     * specified <code>componentTypes</code>
     *
     * @param componentTypes
     *            All the component types you wish to count for
     * @return int - number of active components in a System
     */
    int getSystemActiveComponentCount(ComponentType[] componentTypes);

    /**
     * This method will return the number of running components that a System supports for the
     * specified <code>componentTypes</code>
     *
     * @param componentTypes
     *            All the component types you wish to count for
     * @return int number of components running in a System
     */
    int getSystemRunningComponentCount(ComponentType[] componentTypes);

    /**
     * This method will update the status of the specified <code>component</code> to the specified
     * <code>activityStatus</code>.
     *
     * @param component
     *            The component whose status needs upating
     * @param activityStatus
     *            The status to update to
     */
    void updateStatus(NodeComponentModel component, ActivityStatus activityStatus);

    /**
     * This method will remove all NodeComponentModels associated to the specified
     * <code>node</code>.
     *
     * @param node
     *            The node to remove all associated components to.
     */
    void removeAllComponentsForNode(Node node);
}
