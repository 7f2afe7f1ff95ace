package com.mitebex.apex.web.services;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.DeviceEngineCategoryType;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.web.view.NodeComponentView;
import com.mitebex.apex.web.view.NodeView;
import com.mitebex.apex.web.view.PhoneDeviceEngineViewImpl;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

/**
 * Interface defining the functions for node component view services.
 * 
 */
public interface NodeComponentServiceView {

    /**
     * Get the list of node components for the specified node.
     * 
     * @param node
     *            The node for which to find all node components.
     * @return list of node component views for the specified node.
     */
    public SortedSet<NodeComponentView> getAllComponentsForNode(Node node);

    /**
     * Get the list of PhoneDeviceEngines for the specified node.
     * 
     * @param node
     *            The node for which to find all phone device engine components.
     * @return list of PhoneDeviceEngineViews for the specified node.
     */
    public List<PhoneDeviceEngineViewImpl> getPhoneComponentsForNode(Node node);

    /**
     * Checks whether the given phone class is in use by a phone device engine.
     * 
     * @param phoneClass
     *            The phone class qualified class name.
     * @param node
     *            The node for which to check usage
     * @return True if the device class is in use, and false otherwise.
     */
    public boolean isPhoneClassInUse(String phoneClass, Node node);

    /**
     * Create a node component view which defines the attributes for a node
     * component on the node defined in the given view.
     * 
     * @param view
     *            The node view which defines the node to which the new component
     *            applies
     * @param name
     *            The name which will be assigned to the new component
     * @return The node component view (which contains the new component ID)
     */
    public NodeComponentView createNodeComponent(NodeView view, String name);

    /**
     * Save or update a node component view to the database.
     * 
     * @param newNodeComponent
     *            The node component view to save or update in the database.
     */
    public void saveOrUpdate(NodeComponentView newNodeComponent);

    /**
     * Removes the specified node component view (and the associated component
     * from the node which it is bound to, if any).
     * 
     * @param nodeComponentView
     *            The node component view that should be removed.
     */
    public void remove(NodeComponentView nodeComponentView);

    /**
     * Removes the node component with the specified ID.
     * 
     * @param id
     *            the ID of the node component to remove.
     */
    public void remove(String id);

    /**
     * Removes the node components with the specified IDs.
     * 
     * @param ids
     *            the IDs of the node components to remove.
     */
    public void removeAll(Collection<String> ids);

    /**
     * Get the node component view with the specified ID.
     */
    public NodeComponentView getNodeComponentById(String id);

    /**
     * Get the unconfigured node component view with the specified ID.
     */
    public NodeComponentView getUnconfiguredNodeComponentById(String id);

    /**
     * Start the node component specified by the supplied ID.
     * 
     * @param id
     *            the ID of the node component to start.
     * @param nodeComponentType
     *            The node component type to send as a mark.
     */
    public void startNodeComponent(String id, ComponentType nodeComponentType);

    /**
     * Stop the node component specified by the supplied ID.
     * 
     * @param id
     *            the ID of the node component to stop.
     */
    public void stopNodeComponent(String id);

    /**
     * Returns the total number of device engines in the system. This call
     * includes inactive device engines.
     * 
     * @return the total number, or device engine count, including inactive
     *         device engines.
     */
    public int getSystemDeviceEngineCount();

    /**
     * Returns the number of active device engines in the system.
     * 
     * @param category
     *            if the category type is not provided then return all, else
     *            return the category type requested. For example, BES, PHONE.
     * @return the number of device engines that are currently running. This is
     *         system-wide, including all nodes.
     */
    public Integer getSystemActiveDeviceEngineCount(DeviceEngineCategoryType category);

    /**
     * Return the number of active device engines on a specific node. If the
     * category is not supplied then return all.
     * 
     * @param nodeId
     *            The node identifier.
     * @param category
     *            The category of device engines to return.
     * @return the number of active device threads.
     */
    public Integer getSystemActiveDeviceEngineThreadCount(DeviceEngineCategoryType category, long nodeId);

    /**
     * Returns the number of active phone and sip device engines in the system.
     * 
     * @return the number of voice device engines.
     */
    public int getSystemActiveVoiceEngineCount();

    /**
     * Return the number of active phone device engines on a specific node.
     * 
     * @param nodeId
     *            The node identifier.
     * @return the number of active voice engine threads.
     */
    public int getSystemActiveVoiceEngineThreadCount(long nodeId);

    /**
     * Returns the number of active text device engines in the system.
     * 
     * @return the number of text device engines.
     */
    public int getSystemActiveTextEngineCount();

    /**
     * Return the number of active text device engines on a specific node.
     * 
     * @param nodeId
     *            The node identifier.
     * @return the number of active text engine threads.
     */
    public int getSystemActiveTextEngineThreadCount(long nodeId);

    /**
     * Returns the number of active voice over IP device engines in the system.
     * 
     * @return the number of voice over IP device engines.
     */
    public int getSystemActiveSIPEngineCount();

    /**
     * Return the number of active SIP device engines on a specific node.
     * 
     * @param nodeId
     *            The node identifier.
     * @return the number of active SIP engine threads.
     */
    public int getSystemActiveSIPEngineThreadCount(long nodeId);

    /**
     * Returns the number of active Broadcast device engines in the system.
     * 
     * @return the number of Broadcast device engines.
     */
    public int getSystemActiveBESEngineCount();

    /**
     * Return the number of active Broadcast device engines on a specific node.
     * 
     * @param nodeId
     *            The node identifier.
     * @return the number of active Broadcast engine threads.
     */
    public int getSystemActiveBESEngineThreadCount(long nodeId);

    /**
     * Returns the UTC date timestamp.
     * 
     * @return The current UTC date.
     */
    public Timestamp getUTCDate();

}
