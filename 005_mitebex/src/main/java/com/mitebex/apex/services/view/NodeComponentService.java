/*
 * Declares lookup, creation, storage, removal and status updates for node components, plus
 * system-wide counts of running or active components. A node's components are returned as a
 * SortedSet, so their order follows the set's ordering rather than insertion order. Component ids
 * are strings here, while the ids passed to the thread counters are longs.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.DeviceEngineCategoryType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.location.Node;

import java.util.SortedSet;

public interface NodeComponentService {

    public SortedSet<NodeComponentModel> getAllComponentsForNode(Node node);

    public NodeComponentModel getNodeComponentById(String id);

    public NodeComponentModel createNodeComponent(String name);

    public void saveOrUpdate(NodeComponentModel nodeComponent);

    public void remove(NodeComponentModel nodeComponent);

    /**
     * Takes an array of ComponentType, so a single call can cover several types.
     */
    public int getSystemRunningComponentCount(ComponentType[] componentType);
    
    public int getSystemDeviceEngineCount();

    /**
     * The category-based counters return boxed Integer, while the voice, text, SIP and BES
     * counters below return int.
     */
    public Integer getSystemActiveDeviceEngineCount(DeviceEngineCategoryType type);

    public Integer getSystemActiveDeviceEngineThreadCount(DeviceEngineCategoryType text, long nodeId);

    public int getSystemActiveVoiceEngineCount();

    public int getSystemActiveVoiceEngineThreadCount(long id);

    public int getSystemActiveTextEngineCount();

    public int getSystemActiveTextEngineThreadCount(long id);

    public int getSystemActiveSIPEngineCount();

    public int getSystemActiveSIPEngineThreadCount(long id);

    public int getSystemActiveBESEngineCount();

    public int getSystemActiveBESEngineThreadCount(long id);

    public void updateStatus(NodeComponentModel nodeComponentModel, ActivityStatus status);

}
